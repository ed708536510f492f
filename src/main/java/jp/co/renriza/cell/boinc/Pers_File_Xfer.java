/*
 * Drives one file's upload or download across repeated attempts. poll waits until
 * next_request_time, then start_xfer builds a File_Xfer, registers it in the global transfer set
 * and keeps it in fxp. Later polls add up elapsed time and, once the File_Xfer reports done,
 * record success or send failures through handle_xfer_failure, which either gives up or rotates
 * URLs and backs off. fip must be set, normally by init, before poll, start_xfer or parse run,
 * since their paths dereference it. write and parse store and reload the retry count and timing
 * fields as one-tag-per-line text.
 */
package jp.co.renriza.cell.boinc;

import java.io.IOException;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.util.Date;

public class Pers_File_Xfer {
	// class that represents a persistent file transfer
	//
	private int nretry;
	/**
	 * Whole seconds since the epoch when this object was created; handle_xfer_failure measures the
	 * give-up period from it.
	 */
	private int first_request_time;
	/**
	 * Earliest epoch second at which poll may start a new attempt; it starts equal to the creation
	 * time, so the first poll can start at once.
	 */
	private int next_request_time;
	/**
	 * Seconds spent polling an active transfer, counting only gaps of at most 2 seconds between
	 * polls.
	 */
	double time_so_far;
	private boolean is_upload; // else download
	File_Info fip;
	/**
	 * Set on success, on giving up, or when a download is already present; once true, poll does
	 * nothing.
	 */
	private boolean xfer_done;
	File_Xfer fxp; // non-null if transfer in progress
	/**
	 * dtime() value at the previous poll, used to measure the gap added to time_so_far.
	 */
	double last_time;

	public Pers_File_Xfer() {
		fip = null;
		fxp = null;
		nretry = 0;
		time_so_far = 0;

		first_request_time = (int) (System.currentTimeMillis() / 1000L);
		next_request_time = first_request_time;
	}

	/**
	 * Only clears fip's back-reference to this object; any active fxp is left alone.
	 */
	public void delete_Pers_File_Xfer() {
		if (fip != null) {
			fip.setPers_file_xfer(null);
		}
	}

	/**
	 * Clears the active transfer and done flag but leaves nretry and the request times unchanged;
	 * always returns 0.
	 */
	public int init(File_Info file_info, boolean is_file_upload) {
		fxp = null;
		fip = file_info;
		is_upload = is_file_upload;
		xfer_done = false;
		return 0;
	}

	// Returns true if a transfer was started or has finished

	public boolean poll(Date now) {
		ScopeMessages scope_messages = new ScopeMessages(
				PublicVariables.log_messages, ClientMessages.DEBUG_FILE_XFER);
		String direction = null;
		if (xfer_done) {
			return false;
		}

		if (fxp == null) {
			// Compares whole seconds: with next_request_time 1000, a now of 999.5 s gives 999 and
			// the poll waits.
			if (now.getTime() / 1000L < next_request_time) {
				return false;
			}
			last_time = PublicFunctions.dtime();
			fip.setUpload_offset(-1.0);
			int retval = start_xfer();

			// start_xfer also returns 0 when an existing download verified and its permissions
			// were set, so that case counts as action too.
			if (retval == 0) {
				return true;
			}
			return false;
		}
		// A long gap, such as a paused client, is not counted: last_time 100.0 and now 101.5 adds
		// 1.5, but now 105.0 adds nothing.
		if (PublicFunctions.dtime() - last_time <= 2.0) {
			time_so_far += PublicFunctions.dtime() - last_time;
		}
		last_time = PublicFunctions.dtime();

		if (fxp.isFile_xfer_done()) {
			scope_messages.printf("PERS_FILE_XFER::poll(): file transfer status "
					+ fxp.getFile_xfer_retval() + "\n");
			direction = (is_upload) ? "upload"
					: "download";
			if (fxp.getFile_xfer_retval() == 0) {
				if (PublicVariables.log_flags.isFile_xfer()) {
					PublicFunctions.msg_printf(fip.getProject(),
							Macro.MSG_INFO, "Finished " + direction + " of "
									+ fip.getName());
					PublicFunctions.msg_printf(fip.getProject(),
							Macro.MSG_INFO, "Approximate throughput "
									+ fxp.getXfer_speed() + " bytes/sec");
				}
				xfer_done = true;
			} else if (fxp.getFile_xfer_retval() == Macro.ERR_UPLOAD_PERMANENT) {
				if (PublicVariables.log_flags.isFile_xfer()) {
					PublicFunctions.msg_printf(fip.getProject(),
							Macro.MSG_INFO, "Permanently failed " + direction
									+ " of " + fip.getName());
				}
				giveup();
			} else {
				if (PublicVariables.log_flags.isFile_xfer()) {
					if (fip.getError_msg() != null
							&& (!fip.getError_msg().equals(""))) {
						PublicFunctions.msg_printf(fip.getProject(),
								Macro.MSG_INFO, "Failed " + direction + " of "
										+ fip.getName() + ": "
										+ fip.getError_msg());
					} else {
						PublicFunctions.msg_printf(fip.getProject(),
								Macro.MSG_INFO, "Failed " + direction + " of "
										+ fip.getName());
					}
				}
				// Every other nonzero result goes through the HTTP-status checks, the give-up
				// period, and retry or backoff.
				handle_xfer_failure();
			}
			// All three outcomes drop the finished File_Xfer; with fxp null, the next poll takes
			// the start path again unless xfer_done was set.
			PublicVariables.gstate.getFile_xfers().remove(fxp);
			fxp.delete_File_Xfer();

			fxp = null;

			return true;
		}
		scope_messages = null;

		return false;
	}

	// called after a file xfer failure
	//
	public void handle_xfer_failure() {
		Date now = new Date();

		// The local file is deleted, but there is no return, so the time-based retry or give-up
		// decision still follows.
		if (fxp != null && fxp.getFile_xfer_retval() == Macro.HTTP_STATUS_RANGE_REQUEST_ERROR) {
			fip.delete_file();
		}
		if (fxp != null && fxp.getFile_xfer_retval() == Macro.HTTP_STATUS_NOT_FOUND) {
			// don't retry if file is not on server
			//
			giveup();
			return;
		}

		// Example: first_request_time 1000 and a give-up period of 3600 means a failure at 4601
		// (3601 elapsed) gives up.
		if (now.getTime() / 1000L - first_request_time > PublicVariables.gstate
				.getFile_xfer_giveup_period()) {
			giveup();
		} else {
			retry_or_backoff();
		}
	}

	/**
	 * Steps to the next URL in the list; only when it wraps back to start_url does nretry grow and
	 * next_request_time move. Example: with three URLs and start_url 0, a current_url of 2 wraps
	 * to 0 and triggers backoff, while 0 to 1 leaves next_request_time as is, so the next poll may
	 * try URL 1 immediately.
	 */
	public void retry_or_backoff() {
		int backoff = 0;
		ScopeMessages scope_messages = new ScopeMessages(
				PublicVariables.log_messages, ClientMessages.DEBUG_FILE_XFER);

		Date now_dt = new Date();

		// circular list of URLs
		//
		fip.setCurrent_url((fip.getCurrent_url() + 1)
				% fip.getUrls().size());

		// If this is the last URL, back off.
		//
		if (fip.getCurrent_url() == fip.getStart_url()) {
			nretry++;

			// Delay in seconds, growing with nretry and bounded by the state's minimum and maximum
			// retry delays.
			backoff = PublicFunctions.calculate_exponential_backoff(
					"pers_file_xfer", nretry, PublicVariables.gstate
							.getPers_retry_delay_min(),
					PublicVariables.gstate.getPers_retry_delay_max(),
					1.0);

			next_request_time = (int) (now_dt.getTime() / 1000L)
					+ backoff;
		}

		// Printed even when only the URL rotated; backoff is then 0 and the message reports no
		// delay.
		PublicFunctions.msg_printf(fip.getProject(), Macro.MSG_INFO,
				"Backing off " + PublicFunctions.timediff_format(backoff * 1000)
						+ " on transfer of file " + fip.getName());
	}

	/**
	 * Sets the direction-specific error status and stops polling; fxp is not touched here, since
	 * poll removes it afterwards.
	 */
	public void giveup() {
		if (is_upload) {
			fip.setStatus(Macro.ERR_GIVEUP_UPLOAD);
		} else {
			fip.setStatus(Macro.ERR_GIVEUP_DOWNLOAD);
		}
		xfer_done = true;
		String direction = (is_upload) ? "upload"
				: "download";
		PublicFunctions.msg_printf(fip.getProject(), Macro.MSG_ERROR,
				"Giving up on " + direction + " of " + fip.getName());
	}

	/**
	 * Writes only the four counters, not the direction or file. Always returns 0, even after an
	 * IOException.
	 */
	public int write(PrintStream out) {
		try {
			out.write("    <persistent_file_xfer>\n".getBytes());
			out.write(("        <num_retries>" + nretry
					+ "</num_retries>\n")
					.getBytes());
			out
					.write(("        <first_request_time>"
							+ first_request_time + "</first_request_time>\n")
							.getBytes());
			out.write(("        <next_request_time>"
					+ next_request_time + "</next_request_time>\n")
					.getBytes());
			out.write(("        <time_so_far>"
					+ time_so_far + "</time_so_far>\n")
					.getBytes());
			out.write("    </persistent_file_xfer>\n".getBytes());
		} catch (IOException io) {
			System.out.println("[Pers_File_Xfer]write() error occurred");
			io.printStackTrace();
		}

		return 0;
	}

	/**
	 * Reads until the closing tag, which returns 0. End of file or an I/O error returns ERR_XML_PARSE. fip
	 * must already be set, because unknown lines are logged against its project.
	 */
	public int parse(RandomAccessFile fin) {
		String buf;
		_int tempInt = new _int();
		_double tempDouble = new _double();

		try {
			// Each line is tested against the tags in order and the first match wins; an
			// unrecognized line is logged and reading continues.
			while ((buf = fin.readLine()) != null) {
				if (PublicFunctions.match_tag(buf,
						"</persistent_file_xfer>"))
					return 0;
				else if (PublicFunctions.parse_int(buf,
						"<num_retries>", tempInt))
					nretry = tempInt.value;
				else if (PublicFunctions.parse_int(buf,
						"<first_request_time>",
						tempInt))
					first_request_time = tempInt.value;
				else if (PublicFunctions.parse_int(buf,
						"<next_request_time>",
						tempInt))
					next_request_time = tempInt.value;
				else if (PublicFunctions.parse_double(buf,
						"<time_so_far>",
						tempDouble))
					time_so_far = tempDouble.value;
				else
					PublicFunctions
							.msg_printf(
									fip.getProject(),
									Macro.MSG_ERROR,
									"PERS_FILE_XFER::parse(): unrecognized: "
											+ buf);
			}
		} catch (IOException ie) {
			System.out.println("[Pers_File_Xfer]parse() error occurred.");
			ie.printStackTrace();
		}
		// Reached on end of file without the closing tag, or after an IOException.
		return Macro.ERR_XML_PARSE;
	}

	/**
	 * Returns ERR_IDLE_PERIOD without failure handling when the client state refuses a new
	 * transfer, so nretry and next_request_time stay unchanged.
	 */
	public int start_xfer() {
		ScopeMessages scope_messages = new ScopeMessages(
				PublicVariables.log_messages, ClientMessages.DEBUG_FILE_XFER);

		if (!PublicVariables.gstate.start_new_file_xfer(this)) {
			return Macro.ERR_IDLE_PERIOD;
		}

		// If download and it already exists, verify and return
		//
		if (!is_upload) {
			_String pathnameHolder = new _String();
			PublicFunctions.get_pathname(fip, pathnameHolder);
			String pathname = pathnameHolder.value;
			double existing_size = 0;
			_double existingSizeHolder = new _double();
			int size_retval = PublicFunctions.file_size(pathname,
					existingSizeHolder);
			existing_size = existingSizeHolder.value;
			// Only an exact size match is checked, so a shorter or longer file goes on to a normal
			// download; a failed verify also falls through to a download.
			if ((size_retval == 0) && (existing_size == fip.getNbytes())) {
				int retval = PublicFunctions.verify_downloaded_file(pathname,
						fip);
				if (retval == 0) {
					retval = fip.set_permissions();
					fip.setStatus(Macro.FILE_PRESENT);
					xfer_done = true;
					PublicFunctions.msg_printf(fip.getProject(),
							Macro.MSG_INFO, "File " + pathname
									+ " exists already, skipping download");
					// Returns set_permissions' result, but xfer_done is already true, so the
					// transfer counts as finished whatever that result is.
					return retval;
				} else {
					PublicFunctions.msg_printf(fip.getProject(),
							Macro.MSG_INFO, "File " + pathname
									+ "verify error!");
				}
			}
		}

		File_Xfer file_xfer = new File_Xfer();

		if (PublicVariables.gstate.isUse_http_proxy()) {
			file_xfer.setUse_http_proxy(true);
			_String proxyServerNameHolder = new _String();
			Macro.safe_strcpy(proxyServerNameHolder,
					PublicVariables.gstate.getProxy_server_name());
			file_xfer.setProxy_server_name(proxyServerNameHolder.value);
			file_xfer.setProxy_server_port(PublicVariables.gstate
					.getProxy_server_port());
			file_xfer.setUse_http_proxy_auth(PublicVariables.gstate
					.isUse_http_proxy_auth());
			file_xfer.setProxy_user(PublicVariables.gstate.getProxy_user());
			file_xfer.setProxy_pass(PublicVariables.gstate.getProxy_pass());
		}

		String direction = null;
		if (is_upload) {
			direction = "upload";
		} else {
			direction = "download";
		}
		int retval;
		if (is_upload) {
			// Ends the whole process before any upload begins.
			if (PublicVariables.gstate.isExit_before_upload()) {
				System.exit(0);
			}
			retval = file_xfer.init_upload(fip);
		} else {
			retval = file_xfer.init_download(fip);
		}
		if (retval != 0) {
			PublicFunctions.msg_printf(
					fip.getProject(),
					Macro.MSG_ERROR,
					"Couldn't start " + direction + " for " + fip.get_url()
							+ ": error " + retval);
			// fxp is still null on this path, so handle_xfer_failure skips its HTTP-status checks
			// and only applies the give-up period or retry and backoff.
			handle_xfer_failure();
			return retval;
		}

		retval = PublicVariables.gstate.getFile_xfers().insert(file_xfer);
		// Assigned before the insert result is checked so handle_xfer_failure can read the error
		// stored on it.
		fxp = file_xfer;
		if (retval != 0) {
			PublicFunctions.msg_printf(
					fip.getProject(),
					Macro.MSG_ERROR,
					"Couldn't start " + direction + " for " + fip.get_url()
							+ ": error " + retval);
			// Stores the insert error as the transfer result so handle_xfer_failure's HTTP-status
			// checks compare against it.
			fxp.setFile_xfer_retval(retval);
			handle_xfer_failure();
			fxp.delete_File_Xfer();
			fxp = null;
			return retval;
		}

		if (PublicVariables.log_flags.isFile_xfer()) {
			PublicFunctions.msg_printf(fip.getProject(), Macro.MSG_INFO,
					"Started " + direction + " of " + fip.getName());
		}
		scope_messages.printf("PERS_FILE_XFER::start_xfer(): URL: "
				+ fip.get_url() + "\n");
		return 0;
	}

	/**
	 * Closes the connection and file, then drops the transfer. xfer_done and next_request_time are
	 * kept, so an unfinished file restarts on a later poll once its time has come.
	 */
	public void suspend() {
		if (fxp != null) {
			if (fxp.getHttpCon() != null) {
				fxp.close_socket();
				fxp.setHttpCon(null);
			}
			if (fxp.getFile() != null) {
				try {
					fxp.getFile().close();
				} catch (Exception e) {
					System.out
							.println("[Pers_File_Xfer]suspend() error occurred.");
					e.printStackTrace();
				}
				fxp.setFile(null);
			}
			PublicVariables.gstate.getFile_xfers().remove(fxp);
			fxp.delete_File_Xfer();
			fxp = null;
		}
	}

	public int getFirst_request_time() {
		return first_request_time;
	}

	public boolean isIs_upload() {
		return is_upload;
	}

	public File_Info getFip() {
		return fip;
	}

	public boolean isXfer_done() {
		return xfer_done;
	}

	public void setFip(File_Info info) {
		fip = info;
	}

	public int getNretry() {
		return nretry;
	}

	public void setFirst_request_time(int first_request_time) {
		this.first_request_time = first_request_time;
	}

	public int getNext_request_time() {
		return next_request_time;
	}

	public double getTime_so_far() {
		return time_so_far;
	}

	public void setTime_so_far(double time_so_far) {
		this.time_so_far = time_so_far;
	}

	public void setFxp(File_Xfer xfer) {
		fxp = xfer;
	}

	public File_Xfer getFxp() {
		return fxp;
	}

	public void setNext_request_time(int next_request_time) {
		this.next_request_time = next_request_time;
	}
}
