/*
 * Drives a list of Http_Op objects through their states, one step per op on each poll call. Every
 * op is also registered with the Net_Xfer_Set, whose flags (connected, io_ready, io_done, error)
 * decide when an op may advance. Reply headers and POST2 reply bodies are read on a
 * ReadReplyThread; while one is starting or running, poll returns false at once, so ops later in
 * the list wait for a later poll. An op must be inserted before polling, and once it reaches DONE
 * the caller removes it.
 */
package jp.co.renriza.cell.boinc;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Vector;

import jp.co.renriza.cell.org.ReadReplyThread;

public class Http_Op_Set {
	/**
	 * Raw Vector of Http_Op; each element is also held by net_xfers.
	 */
	private Vector http_ops;
	private Net_Xfer_Set net_xfers;
	
	public Http_Op_Set(Net_Xfer_Set nxs){
		net_xfers = nxs;
		http_ops = new Vector();
	}
	/**
	 * Returns true if any op made progress in this pass. An early return while a reply thread is
	 * busy returns false, even if earlier ops progressed.
	 */
	public boolean poll(){
		// n is set only when req1 is sent; retval starts at -1 and is overwritten by the reply
		// thread's result.
		int retval = -1, n = 0;
		boolean action = false;
		Http_Op ho;
		ScopeMessages scope_messages = new ScopeMessages(PublicVariables.log_messages, ClientMessages.DEBUG_HTTP);
		
		for(int i=0;i<http_ops.size();i++){
			ho = (Http_Op)http_ops.elementAt(i);
			switch(ho.getHttp_op_state()){
			case Macro.HTTP_STATE_CONNECTING: // connecting
				//check if blocked or certainly not connected yet
				if(ho.getError() != 0){
					ho.setHttp_op_state(Macro.HTTP_STATE_DONE);
					ho.setHttp_op_retval(Macro.ERR_CONNECT);
					continue;
				}
				if(ho.isIs_connected()){
					ho.setHttp_op_state(Macro.HTTP_STATE_REQUEST_HEADER);
					// Wanting upload makes the network layer report io_ready for the request
					// phase.
					ho.setWant_upload(true);
					action = true;
				}
				break;
			case Macro.HTTP_STATE_REQUEST_HEADER: // write header
				// continue leaves this op unchanged for this pass and moves on to the next one.
				if(!ho.isIo_ready())
					continue;
				
				action = true;
				
				scope_messages.printf("HTTP_OP_SET::poll(): wrote HTTP header to socket "
						+ ho.getHttpCon().toString() + ": " 
						+ n + " bytes\n");
				scope_messages.printf_multiline(ho.getRequest_header(), 
						"HTTP_OP_SET::poll(): request header: ");
				ho.setIo_ready(false);

				// POST2 goes to REQUEST_BODY1 to send req1 before the file. GET and HEAD go straight to
				// reading the reply. POST streams infile as the body.
				switch(ho.getHttp_op_type()){
				case Macro.HTTP_OP_POST2:
					ho.setHttp_op_state(Macro.HTTP_STATE_REQUEST_BODY1);
					break;
				case Macro.HTTP_OP_GET:
				case Macro.HTTP_OP_HEAD:
					ho.getHrh().init();
					ho.setHttp_op_state(Macro.HTTP_STATE_REPLY_HEADER);
					ho.setWant_upload(false);
					ho.setWant_download(true);
					break;
				case Macro.HTTP_OP_POST:
					ho.setHttp_op_state(Macro.HTTP_STATE_REQUEST_BODY);

					try {
						// A failed open is only printed; the null check below then ends the op
						// with ERR_FOPEN.
						ho.setFile(new RandomAccessFile(ho.getInfile(),"r"));
					} catch (Exception e) {
						e.printStackTrace();
					}
					if(ho.getFile() == null){
						PublicFunctions.msg_printf(null, Macro.MSG_ERROR, "HTTP_OP_SET::"+
								"poll(): no input file "+ho.getInfile()+"\n");
						ho.setIo_done(true);
						ho.setHttp_op_retval(Macro.ERR_FOPEN);
						ho.setHttp_op_state(Macro.HTTP_STATE_DONE);
						continue;
					}
					// Lets the network layer stream the open file as the request body.
					ho.setDo_file_io(true);
					break;
				}
				break;
			case Macro.HTTP_STATE_REQUEST_BODY1: // write request
				if(!ho.isIo_ready())
					continue;
				action = true;
				 n = PublicFunctions.send(ho.getHttpCon(), ho.getReq1().getBytes(),ho.getReq1().getBytes().length,0);
				 ho.setHttp_op_state(Macro.HTTP_STATE_REQUEST_BODY);
				 // With no input file the body is req1 alone, so io_done is set now and REQUEST_BODY
				 // completes on the next pass.
				 if(ho.getInfile() != null && ho.getInfile().length()>0){
					 try {
						 			ho.setFile(new RandomAccessFile(ho.getInfile(),"r"));
			
									if (ho.getFile() == null) {
										PublicFunctions.msg_printf(null, Macro.MSG_ERROR,
												"HTTP_OP_SET::poll(): no input2 file "
														+ ho.getInfile() + "\n");
										ho.setIo_done(true);
										ho.setHttp_op_retval(Macro.ERR_FOPEN);
										ho.setHttp_op_state(Macro.HTTP_STATE_DONE);
										continue;
									}
									// Skips the bytes before file_offset, matching the
									// content_length computed in init_post2.
									ho.getFile().seek((long) ho.getFile_offset());
							
									ho.setDo_file_io(true);
							} catch (Exception e) {
								e.printStackTrace();
								System.out.println("[Http_Op_Set.poll()] error occurred.");
								ho.setIo_done(true);
								ho.setHttp_op_retval(Macro.ERR_FOPEN);
								ho.setHttp_op_state(Macro.HTTP_STATE_DONE);
								continue;
							}
				 } else {
					 ho.setIo_done(true);
					 ho.setDo_file_io(false);
				 }
				 ho.setIo_ready(false);
				 break;
			case Macro.HTTP_STATE_REQUEST_BODY: // write body
				// Waits for io_done, set by the network layer after streaming the file, or
				// directly in REQUEST_BODY1.
				if(!ho.isIo_done())
					continue;
				action = true;
				scope_messages.printf("HTTP_OP_SET::poll(): finished sending request body\n");
				ho.getHrh().init();
				ho.setHttp_op_state(Macro.HTTP_STATE_REPLY_HEADER);
				if(ho.getFile() != null){
					try{
						ho.getFile().close();
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						ho.setFile(null);
					}
				}
				// The flags are reset for the reply phase; clearing io_done makes REPLY_BODY wait
				// for the reply's own completion.
				ho.setDo_file_io(false);
				ho.setWant_upload(false);
				ho.setWant_download(true);
				ho.setIo_ready(false);
				ho.setIo_done(false);
				break;
			case Macro.HTTP_STATE_REPLY_HEADER: // read reply header
				if(!ho.isIo_ready())
					continue;
				action = true;
				scope_messages.printf("HTTP_OP_SET::poll(): reading reply header; io_ready " +
						ho.isIo_ready() + " io_done " + ho.isIo_done() + "\n");
				
				// The first pass starts the header read and ends the whole poll; later passes
				// check whether the thread has finished.
				if(ho.rthd == null){
					ho.rthd = new ReadReplyThread(ho, ho.getHrh());
					ho.rthd.start();
					return false;
				}
				
				if(ho.rthd.isAliveEx()){
					return false;
				}
				
				if(!ho.rthd.isAliveEx()){
					retval = ho.rthd.getRetval();
					// Clearing the thread lets the next read start a new one.
					ho.rthd = null;
				}
				
				// A failed header read (nothing listening, connection lost) ends the op with the
				// error.
				if(retval != 0){
					ho.setHttp_op_state(Macro.HTTP_STATE_DONE);
					ho.setHttp_op_retval(retval);
					continue;
				}
				// On a redirect the same op is set up again for the new location: GET restarts at
				// offset 0 without deleting the file, and POST2 keeps its file_offset. Each init_*
				// puts the state back to CONNECTING before open_server runs.
				if(ho.getHrh().getHttp_status() == Macro.HTTP_STATUS_MOVED_PERM ||
						ho.getHrh().getHttp_status() == Macro.HTTP_STATUS_MOVED_TEMP){
					ho.close_socket();
					 switch (ho.getHttp_op_type()) {
					    case Macro.HTTP_OP_GET:
					    	ho.init_get(ho.getHrh().getRedirect_location(), ho.getOutfile(), false, 0);
							break;
					    case Macro.HTTP_OP_HEAD:
					    	ho.init_head(ho.getHrh().getRedirect_location());
					    	break;
					    case Macro.HTTP_OP_POST2:
					    	ho.init_post2(ho.getHrh().getRedirect_location(), ho.getReq1(), ho.getInfile(), ho.getFile_offset());
							break;
					    case Macro.HTTP_OP_POST:
					    	ho.init_post(ho.getHrh().getRedirect_location(), ho.getInfile(), ho.getOutfile());
					    	break;
					 }
					retval = ho.open_server();
					if(retval != 0){
						ho.setHttp_op_state(Macro.HTTP_STATE_DONE);
						ho.setHttp_op_retval(retval);
					}
					continue;
				}
				if(ho.getHrh().getHttp_status() == Macro.HTTP_STATUS_PROXY_AUTH_REQ){
					ho.close_socket();
					ho.setHttp_op_state(Macro.HTTP_STATE_DONE);
					// The op's result is the proxy-auth status code itself.
					ho.setHttp_op_retval(ho.getHrh().getHttp_status());
					PublicFunctions.msg_printf(null, Macro.MSG_ERROR, "HTTP_OP_SET::poll(): Proxy Authentication Failed\n");
					continue;
				}
				// Rounds the status down to its hundred, e.g. 206 becomes 200, so any status in
				// the same hundred as HTTP_STATUS_OK passes.
				if(ho.getHrh().getHttp_status() / 100 * 100 != Macro.HTTP_STATUS_OK){
					ho.setHttp_op_state(Macro.HTTP_STATE_DONE);
					ho.setHttp_op_retval(ho.getHrh().getHttp_status());
					continue;
				}
				switch(ho.getHttp_op_type()){
				case Macro.HTTP_OP_GET:
					ho.setHttp_op_state(Macro.HTTP_STATE_REPLY_BODY);
					try{
						ho.setFile(new RandomAccessFile(ho.getOutfile(),"rw"));
						// The scheduler result file is emptied first; any other file is appended
						// to, so a resumed GET continues after the bytes already on disk.
						if(ho.getOutfile().equals(Macro.SCHED_OP_RESULT_FILE) && (ho.getFile().length()!=0)){
							ho.getFile().setLength(0);
						}
						ho.getFile().seek(ho.getFile().length());
					} catch (Exception e) {
						e.printStackTrace();
						System.out.println("[Http_Op_Set.poll()] error occurred.");
					}
					if(ho.getFile() == null){
						PublicFunctions.msg_printf(null, Macro.MSG_ERROR,
							"HTTP_OP_SET::poll(): can't open output file "
								+ho.getOutfile()+"\n");
						ho.setIo_done(true);
						ho.setHttp_op_state(Macro.HTTP_STATE_DONE);
						ho.setHttp_op_retval(Macro.ERR_FOPEN);
						continue;
					}
					ho.setDo_file_io(true);
					break;
				case Macro.HTTP_OP_POST2:
					ho.setHttp_op_state(Macro.HTTP_STATE_REPLY_BODY);
					// The POST2 reply body is read in REPLY_BODY into req1, so no output file is
					// opened.
					ho.setIo_ready(false);
					// io_done is set so REPLY_BODY goes straight to the threaded body read on the
					// next pass.
					ho.setIo_done(true);
					continue;
				case Macro.HTTP_OP_POST:
					// the reply replaces any previous output file
					File outfile = new File(ho.getOutfile());
					try{
						if(outfile.delete()) retval = 0;
						else retval = -1;
					} catch(Exception e){
						retval = -1;
					}
					ho.setHttp_op_state(Macro.HTTP_STATE_REPLY_BODY);
					try {
						ho.setFile(new RandomAccessFile(ho.getOutfile(), "rw"));
						if (ho.getOutfile().equals(Macro.SCHED_OP_RESULT_FILE)
								&& (ho.getFile().length() != 0)) {
							ho.getFile().setLength(0);
						}
						ho.getFile().seek(ho.getFile().length());
					} catch (Exception e) {
						e.printStackTrace();
						System.out
								.println("[Http_Op_Set.poll()] error occurred.");
					}
					if (ho.getFile() == null) {
						PublicFunctions.msg_printf(null, Macro.MSG_ERROR,
								"HTTP_OP_SET::poll(): can't open output file "
										+ ho.getOutfile() + "\n");
						ho.setIo_done(true);
						ho.setHttp_op_state(Macro.HTTP_STATE_DONE);
						ho.setHttp_op_retval(Macro.ERR_FOPEN);
						continue;
					}
					ho.setDo_file_io(true);
					break;
				case Macro.HTTP_OP_HEAD:
					ho.setHttp_op_state(Macro.HTTP_STATE_DONE);
					ho.setHttp_op_retval(0);
				}
				break;

			case Macro.HTTP_STATE_REPLY_BODY: // read body
				//wait until error or io_done
				if(ho.getError() != 0){
					action = true;
					scope_messages.printf("HTTP_OP_SET::poll(): net_xfer returned error "
							+ ho.getError() + "\n");
					ho.setHttp_op_state(Macro.HTTP_STATE_DONE);
					ho.setHttp_op_retval(ho.getError());
					if (ho.getFile() != null) {
						try {
							ho.getFile().close();
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							ho.setFile(null);
						}
					}
					continue;
				}
				if(ho.io_done){
					action = true;
					_String _temp_str = new _String();
					switch(ho.getHttp_op_type()){
					case Macro.HTTP_OP_POST2:
						// The POST2 reply body is read on its own thread and stored in req1 when
						// it finishes.
						if(ho.rthd == null){
							ho.rthd = new ReadReplyThread(ho);
							ho.rthd.start();
							return false;
						}
						if(ho.rthd.isAliveEx()){
							return false;
						}
						if(!ho.rthd.isAliveEx()){
							_temp_str = ho.rthd.getReq();
							ho.rthd = null;
						}
						ho.setReq1(_temp_str.value);
						break;
					default:
						// GET and POST close their output file; a HEAD op never reaches this
						// state.
						try{
							ho.getFile().close();
						} catch (Exception e) {
							e.printStackTrace();
							System.out.println("[Http_Op_Set.poll()] error occurred.");
						} finally {
							ho.setFile(null);
						}
					}
					scope_messages.printf("HTTP_OP_SET::poll(): got reply body\n");
					ho.setHttp_op_state(Macro.HTTP_STATE_DONE);
					ho.setHttp_op_retval(0);
				}
				break;
				
			default:
				break;
			}
		}
		scope_messages = null;
		return action;
	}
	
	/**
	 * The op joins net_xfers first; if that fails it is not listed here, so poll never sees it.
	 */
	public int insert(Http_Op ho){
		int retval = net_xfers.insert(ho);
		if(retval != 0) return retval;
		http_ops.add(ho);
		return 0;
	}
	/**
	 * The op is removed from net_xfers even when it is not in this list; 1 means it was not found
	 * here.
	 */
	public int remove(Http_Op op){
		net_xfers.remove(op);
		if(http_ops.remove(op)){
			return 0;
		} else {
			PublicFunctions.msg_printf(null, Macro.MSG_ERROR, "HTTP_OP_SET::remove(): not found\n");
			return 1;
		}
	}

}
