/*
 * Holds process-wide static fields that the rest of the client reads and writes directly: the
 * global client state, log settings, a shared random source and timer, network dial timestamps and
 * the command-line arguments.
 */
package jp.co.renriza.cell.boinc;

import java.util.Random;
import java.util.Timer;

import jp.co.renriza.cell.boinc.gui.JMainWindow;

public class PublicVariables {
	public static Random rand=new Random();
	public static Client_State gstate;
	public static Log_Flags log_flags;
	public static ClientMessages log_messages;
	public static int errno=0;
	public static final int PROCESS_IDLE_PRIORITY=19;
	public static boolean debug_fake_exponential_backoff=false;
	public static double debug_total_exponential_backoff=0.0;
	public static int count_debug_fake_exponential_backoff=0;
	public static final int max_debug_fake_exponential_backoff=1000;
	public static String failed_file="";
	/**
	 * Both values are in seconds: 60*60 is one hour and 6*60*60 is 21600, six hours.
	 */
	public static int SECONDS_BEFORE_REPORTING_MIN_RPC_TIME_AGAIN=60*60;
	public static int SECONDS_BEFORE_REPORT_DEADLINE_TO_REPORT=6*60*60;
	
	/**
	 * Thirty days in seconds, 30*24*60*60 = 2,592,000, held as a float.
	 */
	public static final float ALPHA=30.0f*24.0f*60.0f*60.0f;
	public static final int SECONDS_PER_DAY=24*60*60;
	/**
	 * A per-second rate, so 86400 seconds of elapsed time multiplied by it gives exactly 1.
	 */
	public static final double EXP_DECAY_RATE=1.0/SECONDS_PER_DAY;
	
	/**
	 * Declared volatile so that a write from one thread is seen by other threads that read it.
	 */
	public static volatile boolean run_benchmark;
	public static Timer timer;
	public static final int MAX_HEADER_SIZE=1024;
	
	/**
	 * Five tags in a fixed order; any lookup by index 0 to 4 depends on that order.
	 */
	public static String xml_graphics_modes[]={
			"<mode_unsupported/>",
			"<mode_hide_graphics/>",
			"<mode_window/>",
			"<mode_fullscreen/>",
			"<mode_blankscreen/>" };
	public static int net_ref_count=-1;
	public static double net_last_req_time=0.0;
	public static double net_last_dial_time=0.0;
	public static double net_close_time=0.0;
	public static boolean dialed=false;
	public static boolean already_exited;
	public static String []argv;
	public static int argc;
	public static JMainWindow g_myWnd;
}
