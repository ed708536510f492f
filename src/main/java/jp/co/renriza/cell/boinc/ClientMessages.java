/*
 * Supplies the base Messages class, built here on System.out, with a fixed-width label and an
 * on/off switch for each of the nine client debug kinds (0 to 8). Whether a kind is wanted is read
 * live from the shared PublicVariables.log_flags, so changing a flag there takes effect on the
 * next message.
 */
package jp.co.renriza.cell.boinc;

public class ClientMessages extends Messages{

	private int debug_level;

	public ClientMessages(){
		super(System.out);
	}

	// Kinds of debug messages which may be sent
	public static final int DEBUG_STATE		= 0;
	public static final int DEBUG_TASK		= 1;
	public static final int DEBUG_FILE_XFER	= 2;
	public static final int DEBUG_SCHED_OP	= 3;
	public static final int DEBUG_HTTP		= 4;
	public static final int DEBUG_TIME		= 5;
	public static final int DEBUG_NET_XFER	= 6;
	public static final int DEBUG_MEASUREMENT  = 7;
	public static final int DEBUG_POLL		= 8;

	@Override
	protected String v_format_kind(int kind){
		// Each label is padded with spaces to 17 characters, the length of DEBUG_MEASUREMENT, so
		// the text that follows lines up in one column.
		switch (kind)
		{
		case DEBUG_STATE:
			return "DEBUG_STATE      ";

		case DEBUG_TASK:
			return "DEBUG_TASK       ";

		case DEBUG_FILE_XFER:
			return "DEBUG_FILE_XFER  ";

		case DEBUG_SCHED_OP:
			return "DEBUG_SCHED_OP   ";

		case DEBUG_HTTP:
			return "DEBUG_HTTP       ";

		case DEBUG_TIME:
			return "DEBUG_TIME       ";

		case DEBUG_NET_XFER:
			return "DEBUG_NET_XFER   ";

		case DEBUG_MEASUREMENT:
			return "DEBUG_MEASUREMENT";

		case DEBUG_POLL:
			return "DEBUG_POLL       ";
		}
		// Any kind outside 0 to 8 reaches here and gets this text instead of an exception, so the
		// message is still printed.
		return "*** internal error: invalid MessageKind ***";
	}

	@Override
	protected boolean v_message_wanted(int kind){
		// each kind is wanted only if its log flag is set
		switch (kind)
		{
		case DEBUG_STATE:
			return PublicVariables.log_flags.isState_debug();

		case DEBUG_TASK:
			return PublicVariables.log_flags.isTask_debug();

		case DEBUG_FILE_XFER:
			return PublicVariables.log_flags.isFile_xfer_debug();

		case DEBUG_SCHED_OP:
			return PublicVariables.log_flags.isSched_op_debug();

		case DEBUG_HTTP:
			return PublicVariables.log_flags.isHttp_debug();

		case DEBUG_TIME:
			return PublicVariables.log_flags.isTime_debug();

		case DEBUG_NET_XFER:
			return PublicVariables.log_flags.isNet_xfer_debug();

		case DEBUG_MEASUREMENT:
			return PublicVariables.log_flags.isMeasurement_debug();

		case DEBUG_POLL:
			return PublicVariables.log_flags.isPoll_debug();
		}
		// Unknown kinds are never wanted, so they are dropped rather than printed.
		return false;
	}
}
