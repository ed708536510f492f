/*
 * Reads log_flags.xml into ten on/off message switches. parse reads one line at a time and uses
 * match_tag to test each line against the known empty tags. It turns a switch on at its tag, skips
 * the opening tag and stops at the closing one. A line that matches nothing is reported as an
 * error, and reading goes on. Callers then ask the is... getters whether a kind of message should
 * be shown.
 */
package jp.co.renriza.cell.boinc;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Which kinds of messages are shown. log_flags.xml holds one empty tag per flag that is on,
 * for example <state_debug/>; every flag is off by default.
 */
public class Log_Flags {
	/**
	 * Each field starts false and parse only ever sets fields to true, so calling parse again on
	 * the same object adds flags but never clears one.
	 */
	private boolean file_xfer;
	private boolean state_debug;
	private boolean task_debug;
	private boolean file_xfer_debug;
	private boolean sched_op_debug;
	private boolean http_debug;
	private boolean time_debug;
	private boolean net_xfer_debug;
	private boolean measurement_debug;
	private boolean poll_debug;

	// parse the contents of log_flags.xml; returns 0 at </log_flags> or at the end of the file.
	public int parse(RandomAccessFile in) {
		String buf;
		try {
			// RandomAccessFile.readLine turns each byte into one char, so a tag line matches only
			// if it is plain ASCII.
			while ((buf = in.readLine()) != null) {
				// The opening tag is skipped without being reported, so a file with or without it
				// parses the same way.
				if (PublicFunctions.match_tag(buf, "<log_flags>")) continue;
				// Returning here leaves the file pointer just after the closing tag, so any text
				// that follows is never read.
				if (PublicFunctions.match_tag(buf, "</log_flags>")) return 0;
				else if (PublicFunctions.match_tag(buf, "<file_xfer/>")) file_xfer = true;
				else if (PublicFunctions.match_tag(buf, "<state_debug/>")) state_debug = true;
				else if (PublicFunctions.match_tag(buf, "<task_debug/>")) task_debug = true;
				else if (PublicFunctions.match_tag(buf, "<file_xfer_debug/>")) file_xfer_debug = true;
				else if (PublicFunctions.match_tag(buf, "<sched_op_debug/>")) sched_op_debug = true;
				else if (PublicFunctions.match_tag(buf, "<http_debug/>")) http_debug = true;
				else if (PublicFunctions.match_tag(buf, "<time_debug/>")) time_debug = true;
				else if (PublicFunctions.match_tag(buf, "<net_xfer_debug/>")) net_xfer_debug = true;
				else if (PublicFunctions.match_tag(buf, "<measurement_debug/>")) measurement_debug = true;
				else if (PublicFunctions.match_tag(buf, "<poll_debug/>")) poll_debug = true;
				else PublicFunctions.msg_printf(null, Macro.MSG_ERROR, "LOG_FLAGS::parse: unrecognized: " + buf);
			}
		} catch (IOException e) {
			e.printStackTrace();
			// Flags already switched on before the read error stay on, although the call reports a
			// parse error.
			return Macro.ERR_XML_PARSE;
		}
		// A file that ends without </log_flags> still counts as a success, with whatever flags
		// were seen.
		return 0;
	}

	public boolean isFile_xfer() {
		return file_xfer;
	}
	public boolean isState_debug() {
		return state_debug;
	}
	public boolean isTask_debug() {
		return task_debug;
	}
	public boolean isFile_xfer_debug() {
		return file_xfer_debug;
	}
	public boolean isSched_op_debug() {
		return sched_op_debug;
	}
	public boolean isHttp_debug() {
		return http_debug;
	}
	public boolean isTime_debug() {
		return time_debug;
	}
	public boolean isNet_xfer_debug() {
		return net_xfer_debug;
	}
	public boolean isMeasurement_debug() {
		return measurement_debug;
	}
	public boolean isPoll_debug() {
		return poll_debug;
	}
}
