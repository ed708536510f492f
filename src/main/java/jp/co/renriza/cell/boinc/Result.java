package jp.co.renriza.cell.boinc;

import java.io.IOException;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.util.Vector;

public class Result {

/**
 * The result's application.
 */
	private App app;
//the workunit this result belongs to
	private WorkUnit wup;
//the project this result belongs to
	private Project project; 

	private String name;
	private String wu_name;
	private int report_deadline; // report results by this time
	private Vector output_files=new Vector();
	private boolean is_active; // a job is running for this result
	private int state; // state of this result
	private boolean ready_to_report; // we're ready to report this result to the server;
						// either computation is done and all the files are uploaded
						// or there was an error
	private boolean got_server_ack; // we've successfully reported this result to the server
	private double final_cpu_time; // the CPU time reported to the server
	private int exit_status; // the exit status reported by the application
	private int active_task_state; // state information from the application
	private int signal;
	private String stderr_out; // some stderr output from the client
	public void clear() {
		name="";
		wu_name="";
		report_deadline=0;
		output_files.clear();
		is_active=false;
		state=0;
		ready_to_report=false;
		got_server_ack=false;
		final_cpu_time=0;
		exit_status=0;
		active_task_state=0;
		signal=0;
		stderr_out="";
		app=null;
		wup=null;
		project=null;
	}

	/**
	 * Reads lines until </result_ack> and returns 0; running out of input or an IOException
	 * returns ERR_XML_PARSE. Only <name> is kept, and any earlier name is wiped first.
	 */
	public int parse_ack(RandomAccessFile in)
	{
		String buf="";
		name="";

	try {
		  while ((buf = in.readLine()) != null) {
			  // A fresh holder per line, so a failed parse cannot carry a value over from the
			  // previous line.
			  _String _name=new _String();
		if ( PublicFunctions.match_tag(buf, "</result_ack>") ) return 0;
		else if (PublicFunctions.parse_str(buf, "<name>", _name)) {name=_name.value;continue;}
			else PublicFunctions.msg_printf(null, Macro.MSG_ERROR, "RESULT::parse(): unrecognized: "+buf+"\n");
		  }
	} catch (IOException e) {
		e.printStackTrace();}
		return Macro.ERR_XML_PARSE;
	}

	// parse a <result> element from scheduling server
	public int parse_server(RandomAccessFile in){
	String buf="";

	clear();
	// The holders are seeded after clear(), so they start from the empty name and a zero deadline.
	_String _name=new _String(name);_String _wu_name=new _String(wu_name);
	_int _report_deadline=new _int(report_deadline);
	try {
	while ((buf = in.readLine()) != null) {
		if ( PublicFunctions.match_tag(buf, "</result>") ) return 0;
		if (PublicFunctions.parse_str(buf, "<name>", _name)){name=_name.value;}
		else if (PublicFunctions.parse_str(buf, "<wu_name>", _wu_name)){wu_name=_wu_name.value;}
		else if (PublicFunctions.parse_int(buf, "<report_deadline>", _report_deadline)){report_deadline=_report_deadline.value;}
		else if (PublicFunctions.match_tag(buf, "<file_ref>") ) { 
		File_Ref file_ref=new File_Ref();
		// The nested file reference consumes its own lines from the same stream before this loop
		// resumes.
		file_ref.parse(in); 
		output_files.add(file_ref); 
		}
		else PublicFunctions.msg_printf(null, Macro.MSG_ERROR, "RESULT::parse(): unrecognized: "+buf+"\n");	
	}
	} catch (IOException e) {
		e.printStackTrace();
	}
			
		return Macro.ERR_XML_PARSE;
		}
		
		// parse a <result> element from state file
	public int parse_state(RandomAccessFile in)
	{
		String buf="";

		clear();
		_String _name=new _String(name);_String _wu_name=new _String(wu_name);
		_int _report_deadline=new _int(report_deadline);_double _final_cpu_time=new _double(final_cpu_time);
		_int _exit_status=new _int(exit_status);_int _state=new _int(state);
	    try {
		  while ((buf = in.readLine()) != null) {
			  
		if ( PublicFunctions.match_tag(buf, "</result>") ) {
		    // A result that was acknowledged or is ready to report is forced to RESULT_FILES_UPLOADED, whatever
		    // a <state> line earlier in the element set.
		    if (got_server_ack || ready_to_report) {
		        state = Macro.RESULT_FILES_UPLOADED;
		    }
		    return 0;
		}
		if (PublicFunctions.parse_str(buf, "<name>", _name)) {name=_name.value; }
		else if (PublicFunctions.parse_str(buf, "<wu_name>", _wu_name)) {wu_name=_wu_name.value;} 
		else if (PublicFunctions.parse_int(buf, "<report_deadline>", _report_deadline)){report_deadline=_report_deadline.value; }
		else if (PublicFunctions.match_tag(buf, "<file_ref>")) {
		    File_Ref file_ref=new File_Ref();
		    file_ref.parse(in);
		    output_files.add(file_ref); 
		}
		else if (PublicFunctions.parse_double(buf, "<final_cpu_time>", _final_cpu_time)){final_cpu_time=_final_cpu_time.value; } 
		else if (PublicFunctions.parse_int(buf, "<exit_status>", _exit_status)){exit_status=_exit_status.value; } 
		else if (PublicFunctions.match_tag(buf, "<got_server_ack/>")) got_server_ack = true; 
		else if (PublicFunctions.match_tag(buf, "<ready_to_report/>")) ready_to_report = true; 
		else if (PublicFunctions.parse_int(buf, "<state>", _state)){state=_state.value; } 
		else if (PublicFunctions.match_tag(buf, "<stderr_out>")){
			// Collects every line up to the closing tag, appending a newline after each; if the
			// stream ends first, the loop stops with what was read and the outer loop then sees
			// null.
			while ((buf = in.readLine()) != null && !PublicFunctions.match_tag(buf, "</stderr_out>")){stderr_out = stderr_out.concat(buf).concat("\n");}
		}
		else PublicFunctions.msg_printf(null, Macro.MSG_ERROR, "RESULT::parse(): unrecognized: "+buf+"\n"); 
			}
	    } catch (IOException e) {
			e.printStackTrace();}
	    return Macro.ERR_XML_PARSE;	
	}

	/**
	 * Only files flagged for upload count; one that has already failed is skipped, so a failure
	 * never blocks completion. An empty file list yields true.
	 */
	public boolean is_upload_done() {
	    _int retval=new _int();

	    for (int i=0;i<output_files.size();i++){
	    	File_Ref frp=(File_Ref) output_files.get(i);
	    	File_Info fip=frp.getFile_info();
	        if (!fip.isUpload_when_present()) continue;
	        if (fip.had_failure(retval)) continue;
	        if (!fip.isUploaded()) return false;
	    }
	    return true;
	}

	public void get_app_version_string(_String str) {
	    // The version number is in hundredths, e.g. 512 gives "5.12" and 100 gives "1".
	    String buf=PublicFunctions.format(wup.getVersion_num()/100.0);

	    str.value=app.getName()+buf;
	}

	// called on client when a result is completed
	public int write(PrintStream out, boolean to_server) {
		int retval;
	    PublicFunctions.fprintf(out, "<result>\n    <name>"+name+"</name>\n");
		PublicFunctions.fprintf(out, "    <final_cpu_time>"+PublicFunctions.format(final_cpu_time)+"</final_cpu_time>\n    <exit_status>"+exit_status+"</exit_status>\n    <state>"+state+"</state>\n");

		// An empty stderr_out skips the whole element, which also keeps charAt(n - 1) from being
		// reached with n equal to 0.
		int n=stderr_out.length();
		if (n > 0) {
	        PublicFunctions.fprintf(out,"<stderr_out>\n");
	        if (to_server) {
	            // send the core client and app version IDs
	            	PublicFunctions.fprintf(out,"<app_version>"+wup.getVersion_num()+"</app_version>\n");
	            PublicFunctions.fprintf(out,
	                "<core_client_version>"+PublicVariables.gstate.getCore_client_major_version()+"."
	                +PublicVariables.gstate.getCore_client_minor_version()+"</core_client_version>\n"
	            );
	        }PublicFunctions.fprintf(out,stderr_out);
	        // stderr text may not end in newline,
	        // but our parser needs one before </stderr_out>,
	        // so add one here if needed
	        if (stderr_out.charAt(n - 1) != '\n') {
	            PublicFunctions.fprintf(out, "\n");
	        }
	        PublicFunctions.fprintf(out,"</stderr_out>\n");
	    }
	    if (!to_server) {
	        if (got_server_ack) PublicFunctions.fprintf(out, "    <got_server_ack/>\n");
	        if (ready_to_report) PublicFunctions.fprintf(out, "    <ready_to_report/>\n");
	        PublicFunctions.fprintf(out,"    <wu_name>"+wu_name+"</wu_name>\n    <report_deadline>"+report_deadline+"</report_deadline>\n");
	        for (int i=0;i<output_files.size();i++)
	        {
	        	File_Ref frp=(File_Ref) output_files.get(i);
	        	retval=frp.write(out);
	        	// Returns at once, leaving the <result> element unclosed in the output.
	        	if(retval!=0) return retval;
	        }
	    } else {
	        for (int i=0;i<output_files.size();i++)
	        {
	        	File_Ref frp=(File_Ref) output_files.get(i);
	        	File_Info fip=frp.getFile_info();
	        	if(fip.isUploaded())
	        	{
	        		retval=fip.write(out,to_server);
	        		if(retval!=0) return retval;
	        	}
	        }

	    }
	    PublicFunctions.fprintf(out,"</result>\n");
	    return 0;
	}

	public int getActive_task_state() {
		return active_task_state;
	}

	public App getApp() {
		return app;
	}

	public int getExit_status() {
		return exit_status;
	}

	public double getFinal_cpu_time() {
		return final_cpu_time;
	}

	public boolean isGot_server_ack() {
		return got_server_ack;
	}

	public boolean isIs_active() {
		return is_active;
	}

	public String getName() {
		return name;
	}

	public Vector getOutput_files() {
		return output_files;
	}

	public Project getProject() {
		return project;
	}

	public boolean isReady_to_report() {
		return ready_to_report;
	}

	public int getReport_deadline() {
		return report_deadline;
	}

	public int getSignal() {
		return signal;
	}

	public int getState() {
		return state;
	}

	public String getStderr_out() {
		return stderr_out;
	}

	public String getWu_name() {
		return wu_name;
	}

	public WorkUnit getWup() {
		return wup;
	}

	public void setActive_task_state(int active_task_state) {
		this.active_task_state = active_task_state;
	}

	public void setApp(App app) {
		this.app = app;
	}

	public void setExit_status(int exit_status) {
		this.exit_status = exit_status;
	}

	public void setFinal_cpu_time(double final_cpu_time) {
		this.final_cpu_time = final_cpu_time;
	}

	public void setGot_server_ack(boolean got_server_ack) {
		this.got_server_ack = got_server_ack;
	}

	public void setIs_active(boolean is_active) {
		this.is_active = is_active;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setOutput_files(Vector output_files) {
		this.output_files = output_files;
	}

	public void setProject(Project project) {
		this.project = project;
	}

	public void setReady_to_report(boolean ready_to_report) {
		this.ready_to_report = ready_to_report;
	}

	public void setReport_deadline(int report_deadline) {
		this.report_deadline = report_deadline;
	}

	public void setSignal(int signal) {
		this.signal = signal;
	}

	public void setState(int state) {
		this.state = state;
	}

	public void setStderr_out(String stderr_out) {
		this.stderr_out = stderr_out;
	}

	public void setWu_name(String wu_name) {
		this.wu_name = wu_name;
	}

	public void setWup(WorkUnit wup) {
		this.wup = wup;
	}
	
}
