/*
 * Gathers the client's shared constants, grouped by topic (states, error codes, file names,
 * limits, retry delays, images), together with four small static helpers. ARG builds the "-name"
 * and "--name" forms and hands them to ARGX2 for command-line matching. safe_strcpy and
 * POLL_ACTION return their results through mutable holder objects (_String, _int) rather than
 * return values. Most fields are static final, but MAX_BLOCKSIZE, MAX_HDD_TOTAL_SPACE and the
 * three algorithm-name strings are plain static fields that any code may reassign at run time.
 */
package jp.co.renriza.cell.boinc;

import java.io.File;

public class Macro {

	/**
	 * Stores a new String equal to source in target.value, so the caller sees the result through
	 * the holder it passed in. A null source makes the String constructor throw
	 * NullPointerException, and a null target fails on the assignment.
	 */
	public static void safe_strcpy(_String target,String source) {
        target.value = new String(source);
    }	

    /**
     * The match is exact and case-sensitive against either form. For example, argv "--help" with
     * short_opt "-help" and long_opt "--help" returns true, while "-h" returns false. A null argv
     * throws NullPointerException.
     */
    public static boolean ARGX2(String argv,String short_opt,String long_opt) {
    	if (!argv.equals(short_opt) && !argv.equals(long_opt)){
    		return false;
    	} else {
    		return true;
    	}
    }
    
    /**
     *	retval の結果が true のとき、アクティブなタスク数を増やしてログに出力する。
     */
    public static void POLL_ACTION(String method,boolean retval,_int actions,ScopeMessages scope_messages){
    	if (retval){
    		// The count lives in the caller's _int holder, so repeated calls in one pass
    		// accumulate. For example, three calls with retval true, false, true raise
    		// actions.value by 2 and print two lines.
    		actions.value++;
    		scope_messages.printf("CLIENT_STATE::do_something(): active task: " + method + "\n");
    	}
    }
	
	/**
	 * Prefixes name with one and with two hyphens, so ARG(arg, "version") accepts "-version" and
	 * "--version" but no single-letter short form. name is neither trimmed nor lower-cased.
	 */
	public static boolean ARG(String argv,String name) {
		return (ARGX2(argv,"-"+name,"--"+name));
	}

	
    /**
     * This is a Java charset name, not a file name. Passing it to String.getBytes(String) or an
     * InputStreamReader throws an unsupported-encoding or unsupported-charset exception on a
     * runtime that lacks the charset.
     */
    public static final String ENCODE_TYPE = "Windows-31J";
	
    /**
     * These are bare image file names with no directory part, so each must be resolved against a
     * base path or the class path by the code that loads it.
     */
    public static final String IMG_ICON = "icon.png";

    public static final String IMG_PROJECT_TAB_ICON = "proj.png";
    public static final String IMG_RESULT_TAB_ICON = "result.png";
    public static final String IMG_TRANSFER_TAB_ICON = "xfer.png";
    public static final String IMG_MESSAGE_TAB_ICON = "mess.png";
    public static final String IMG_HDD_TAB_ICON = "usage.png";
    
    public static final String IMG_ABOUT_DIALOG_ICON = "boincsm.png";
    public static final String IMG_DEFAULT_GRAPHIC = "default.png";
    public static final String IMG_LOGO = "renriza.png";

    // ----- for cell splash -----
    public static final String IMG_SPLASH = "splash.gif";
    public static final String IMG_ABOUT_CELL = "header_logo.gif";
    /**
     * Has the same file name as IMG_ABOUT_DIALOG_ICON, so both names load one image; change both
     * if they must stay equal.
     */
    public static final String IMG_ABOUT = "boincsm.png";
	
    /**
     * The 1 to 10 range in these comments is the range of java.lang.Thread priorities
     * (MIN_PRIORITY 1, MAX_PRIORITY 10), and PRI_MAIN equals Thread.NORM_PRIORITY.
     * Thread.setPriority throws IllegalArgumentException for a value outside that range.
     */
    public static final int PRI_MAIN = 5; //Max = 10   Min = 1
    public static final int PRI_SPLASH = 10; //Max = 10   Min = 1
    public static final int PRI_APP_PROCESS = 3; //Max = 10   Min = 1
    public static final int PRI_READ_REPLY_THREAD = 6; //Max = 10   Min = 1
    public static final int PRI_BENCHMARK_THREAD = 4; //Max = 10   Min = 1
    public static final int PRI_XFER_THREAD= 4; //Max = 10   Min = 1

    public static final int MASTER_FETCH_PERIOD = 10;       // seconds
    public static final int RETRY_BASE_PERIOD = 1;          // seconds
    public static final int RETRY_CAP = 10;                 // seconds
    public static final int MASTER_FETCH_RETRY_CAP = 3;     // seconds
    /**
     * 86400 * 14 = 1,209,600 seconds, which is fourteen days and the same value as PERS_GIVEUP. It
     * is computed in int and stays far below Integer.MAX_VALUE.
     */
    public static final int MASTER_FETCH_INTERVAL = 86400 * 14;

    // retry math for scheduler RPC
    //
    public static final int SCHED_RETRY_DELAY_MIN = 60;     // 1 minute
    /**
     * Equals PERS_RETRY_DELAY_MAX (60*60*4 = 14400), just as SCHED_RETRY_DELAY_MIN equals
     * PERS_RETRY_DELAY_MIN. The two pairs are separate constants, so changing one pair does not
     * move the other.
     */
    public static final int SCHED_RETRY_DELAY_MAX = 14400;  // 4 hours

    // sched RPC op states
    public static final int SCHEDULER_OP_STATE_IDLE      = 0;
    public static final int SCHEDULER_OP_STATE_GET_MASTER= 1;
    public static final int SCHEDULER_OP_STATE_RPC       = 2;

    // possible http reply status codes
    //
    public static final int HTTP_STATUS_OK = 200;
    /**
     * These are standard HTTP status codes; 416 means Range Not Satisfiable, returned when the
     * requested byte range cannot be served.
     */
    public static final int HTTP_STATUS_RANGE_REQUEST_ERROR = 416;
    public static final int HTTP_STATUS_MOVED_PERM = 301;
    public static final int HTTP_STATUS_MOVED_TEMP = 302;
    public static final int HTTP_STATUS_NOT_FOUND = 404;
    public static final int HTTP_STATUS_PROXY_AUTH_REQ = 407;

    /**
     * The op codes skip 3 (NONE 0, GET 1, POST 2, HEAD 4, POST2 5). Code must compare against
     * these names rather than assume a contiguous range or use the codes as array indexes.
     */
    public static final int HTTP_OP_NONE= 0;
    public static final int HTTP_OP_GET= 1;
    public static final int HTTP_OP_POST= 2;
    public static final int HTTP_OP_HEAD= 4;
    public static final int HTTP_OP_POST2= 5;
    
    // http op states
    //
    public static final int HTTP_STATE_IDLE          = 0;
    /**
     * States 0 to 7 are contiguous and rise in the order connect, request header, request body,
     * reply header, reply body, done.
     */
    public static final int HTTP_STATE_CONNECTING    = 1;
    public static final int HTTP_STATE_REQUEST_HEADER= 2;
    public static final int HTTP_STATE_REQUEST_BODY1 = 3;
    public static final int HTTP_STATE_REQUEST_BODY  = 4;
    public static final int HTTP_STATE_REPLY_HEADER  = 5;
    public static final int HTTP_STATE_REPLY_BODY    = 6;
    public static final int HTTP_STATE_DONE          = 7;

    // message kinds
    public static final int MSG_INFO = 1;
    /**
     * Used as the kind of a message, as Net_Stats.parse does with MSG_ERROR through
     * PublicFunctions.msg_printf. The kinds start at 1.
     */
    public static final int MSG_ERROR = 2;
    public static final int MSG_WARNING = 3;

    // error numbers
    public static final int ERR_SELECT = -100;
    /**
     * The error codes run without gaps from -100 (ERR_SELECT) to -159 (ERR_DB_CANT_INIT), sixty
     * values in all. All are negative, so none equals the 0 that methods such as Net_Stats.write
     * and parse return on success. A new code should take -160 to keep them unique.
     */
    public static final int ERR_MALLOC = -101;
    public static final int ERR_READ = -102;
    public static final int ERR_WRITE = -103;
    public static final int ERR_FREAD = -104;
    public static final int ERR_FWRITE = -105;
    public static final int ERR_IO = -106;
    public static final int ERR_CONNECT = -107;
    public static final int ERR_FOPEN = -108;
    public static final int ERR_RENAME = -109;
    public static final int ERR_UNLINK = -110;
    public static final int ERR_OPENDIR = -111;
    public static final int ERR_XML_PARSE = -112;
    public static final int ERR_GETHOSTBYNAME = -113;
    public static final int ERR_GIVEUP_DOWNLOAD = -114;
    public static final int ERR_GIVEUP_UPLOAD = -115;
    public static final int ERR_NULL = -116;
    public static final int ERR_NEG = -117;
    public static final int ERR_BUFFER_OVERFLOW = -118;
    public static final int ERR_MD5_FAILED = -119;
    public static final int ERR_RSA_FAILED = -120;
    public static final int ERR_OPEN = -121;
    public static final int ERR_DUP2 = -122;
    public static final int ERR_NO_SIGNATURE = -123;
    public static final int ERR_THREAD = -124;
    public static final int ERR_SIGNAL_CATCH = -125;
    public static final int ERR_QUIT_REQUEST = -126;
    public static final int ERR_UPLOAD_TRANSIENT = -127;
    public static final int ERR_UPLOAD_PERMANENT = -128;
    public static final int ERR_IDLE_PERIOD = -129;
    public static final int ERR_ALREADY_ATTACHED = -130;
    public static final int ERR_FILE_TOO_BIG = -131;
    public static final int ERR_GETRUSAGE = -132;

    public static final int ERR_BENCHMARK_FAILED = -133;
    public static final int ERR_BAD_HEX_FORMAT = -134;
    public static final int ERR_USER_REJECTED = -135;
    public static final int ERR_DB_NOT_FOUND = -136;
    public static final int ERR_DB_NOT_UNIQUE = -137;
    public static final int ERR_DB_CANT_CONNECT = -138;
    public static final int ERR_GETS = -139;
    public static final int ERR_SCANF = -140;
    public static final int ERR_STRCHR = -141;
    public static final int ERR_STRSTR = -142;
    public static final int ERR_READDIR = -143;
    public static final int ERR_SHMGET = -144;
    public static final int ERR_SHMCTL = -145;
    public static final int ERR_SHMAT = -146;
    public static final int ERR_FORK = -147;
    public static final int ERR_EXEC = -148;
    public static final int ERR_NOT_EXITED = -149;
    public static final int ERR_NOT_IMPLEMENTED = -150;
    public static final int ERR_GETHOSTNAME = -151;
    public static final int ERR_NETOPEN = -152;
    public static final int ERR_SOCKET = -153;
    public static final int ERR_FCNTL = -154;

    public static final int ERR_AUTHENTICATOR = -155;
    public static final int ERR_SCHED_SHMEM = -156;
    public static final int ERR_ASYNCSELECT = -157;
    public static final int ERR_BAD_RESULT_STATE = -158;
    public static final int ERR_DB_CANT_INIT = -159;

    // directory names

    public static final String PROJECTS_DIR = "projects";

    /**
     * These are relative names, so java.io.File resolves them against the process working
     * directory unless code joins them to another base.
     */
    public static final String SLOTS_DIR = "slots";

    // file names

    public static final String STATE_FILE_TEMP= "state_file_temp.xml";
    public static final String STATE_FILE_NAME= "client_state.xml";
    public static final String GLOBAL_PREFS_FILE_NAME= "global_prefs.xml";
    public static final String MASTER_FILE_NAME= "master.html";

    public static final String SCHED_OP_REQUEST_FILE= "sched_request.xml";
    public static final String SCHED_OP_RESULT_FILE= "sched_reply.xml";
    public static final String LOG_FLAGS_FILE= "log_flags.xml";
    public static final String TEMP_FILE_NAME= "temp.xml";

    // constants

    public static final int MAX_STDERR_FILE_SIZE= (1024*1024);
    /**
     * 1024*1024 = 1,048,576, the same limit for both streams.
     */
    public static final int MAX_STDOUT_FILE_SIZE= (1024*1024);

    public static final String STDERR_FILE_NAME= "stderr.txt";
    public static final String STDOUT_FILE_NAME= "stdout.txt";

    public static final String CPU_BENCHMARKS_FILE_NAME= "cpu_benchmarks.xml";
    public static final String LOCK_FILE_NAME= "lockfile";
    public static final String INI_FILE_NAME		= "boinc.ini";
    public static final String LANGUAGE_FILE_NAME	= "language.ini";
    public static final String LIST_STATE_FILE_NAME	= "list.ini";

    // constants relating to the core/application interface

    public static final int HTTP_BLOCKSIZE= 16384;
    /**
     * This field is not final. It starts at 16384 (HTTP_BLOCKSIZE, 16 KiB), but any code may
     * reassign it and later readers see the new value, while HTTP_BLOCKSIZE stays fixed.
     */
    public static int MAX_BLOCKSIZE= HTTP_BLOCKSIZE;

    public static final int MAX_BLOB_LEN= 4096;

    public static final int FILE_NOT_PRESENT= 0;
    public static final int FILE_PRESENT= 1;

    /**
     * 86400 = 24 * 60 * 60, the same value as SECONDS_IN_DAY below.
     */
    public static final int SECONDS_PER_DAY= 86400;

    // result states
    public static final int RESULT_NEW                       = 0;
    public static final int RESULT_FILES_DOWNLOADING          = 1;
    public static final int RESULT_FILES_DOWNLOADED           = 2;
    public static final int RESULT_COMPUTE_DONE               = 3;
    public static final int RESULT_FILES_UPLOADING            = 4;
    public static final int RESULT_FILES_UPLOADED             = 5;

    // shared memory constants
    public static final int SHM_SEG_SIZE= 1024;
    public static final int NUM_SEGS= 4;
    public static final int CORE_APP_WORKER_SEG= 0;
    public static final int APP_CORE_WORKER_SEG= 1;
    public static final int CORE_APP_GFX_SEG= 2;
    public static final int APP_CORE_GFX_SEG= 3;
    /**
     * 4 segments * 1024 = 4096. The four segment indices 0 to 3 must stay below NUM_SEGS, and
     * adding a segment means raising NUM_SEGS, which grows this total by SHM_SEG_SIZE.
     */
    public static final int APP_CLIENT_SHMEM_SIZE= (NUM_SEGS*SHM_SEG_SIZE);

    public static final int DEFAULT_FRACTION_DONE_UPDATE_PERIOD= 1;
    public static final int DEFAULT_CHECKPOINT_PERIOD= (5*60);

    public static final String SHM_PREFIX= "shm_";
    public static final String QUIT_PREFIX= "quit_";

    public static final String REREAD_PREFS_MSG= "<reread_prefs/>";

    // graphics modes

    public static final int MODE_UNSUPPORTED      = 0;

    public static final int MODE_HIDE_GRAPHICS    = 1;
    public static final int MODE_WINDOW           = 2;
    public static final int MODE_FULLSCREEN       = 3;
    public static final int MODE_BLANKSCREEN      = 4;

    /**
     * Counts MODE_UNSUPPORTED (0) through MODE_BLANKSCREEN (4), so a mode m is in range when 0 <=
     * m < NGRAPHICS_MODES. A new mode needs this count raised too.
     */
    public static final int NGRAPHICS_MODES       = 5;

    public static final int GRAPHICS_MSG_SET_MODE= 1;
    public static final int GRAPHICS_MSG_REREAD_PREFS= 2;

    public static final String INIT_DATA_FILE= "init_data.xml";
    public static final String GRAPHICS_DATA_FILE= "graphics.xml";
    public static final String FD_INIT_FILE= "fd_init.xml";

    public static final String END_SS_MSG= "BOINC_SS_END";

    /**
     * Holds the same text as STDERR_FILE_NAME, so both names denote one file and a rename must
     * update both.
     */
    public static final String STDERR_FILE= "stderr.txt";

    public static final String STATFS= "statfs";

    // process states
    public static final int PROCESS_UNINITIALIZED   = 0;  // process doesn't exist yet
    public static final int PROCESS_RUNNING         = 1;  // process is running, as far as we know
    public static final int PROCESS_EXITED          = 2;  // process exited on its own
    public static final int PROCESS_WAS_SIGNALED    = 3;  // process was signaled
    public static final int PROCESS_EXIT_UNKNOWN    = 4;  // process may have exited, but we're not sure
    public static final int PROCESS_ABORT_PENDING   = 5;  // process exceeded limits; waiting for it to exit
    public static final int PROCESS_ABORTED         = 6;  // process was aborted
    public static final int PROCESS_COULDNT_START   = 7;  // process couldn't be started in the first place

    // Functional definitions
    //
    public static final int CLOCKS_PER_SEC= 1000;

    // Integer benchmark definitions
    //
    public static final int D_LOOP_ITERS= 1000000;
    public static final int I_LOOP_ITERS= 1000000;

    // Memory definitions
    //
    public static final int MEM_SIZE= 1000000;

    // Cache benchmark definitions
    //
    public static final int NUM_DOUBLES= 28;
    public static final int NUM_INTS= 28;

    public static final int CACHE_MIN= 1024;
    /**
     * 1024*512 = 524,288, so cache sizes span 1024 to 524,288 (512 times CACHE_MIN), with strides
     * from 1 to 128.
     */
    public static final int CACHE_MAX= (1024*512);
    public static final int STRIDE_MIN= 1;
    public static final int STRIDE_MAX= 128;

    public static final int SAMPLE= 10;
    public static final double SECS_PER_RUN= 0.2;

    // versions

    public static final int MAJOR_VERSION= 2;
    public static final int MINOR_VERSION= 19;

    /**
     * PACKAGE_VERSION and VERSION are separate string literals. They match MAJOR_VERSION and
     * MINOR_VERSION joined by a dot only as long as all four are kept in step by hand.
     */
    public static final String PACKAGE_VERSION = "2.19";

    public static final String VERSION = "2.19";
    public static final String CELL_VERSION= "1.0.1";

    // CPU benchmarks

    public static final int MAX_CPU_BENCHMARKS_SECONDS= 60;

    public static final int CPU_BENCHMARKS_RUNNING      = 0;
    public static final int CPU_BENCHMARKS_COMPLETE     = 1;
    public static final int CPU_BENCHMARKS_NOT_RUNNING  = 2;
    public static final int CPU_BENCHMARKS_ERROR        = 3;

    /**
     * File.separator is read once at class load and is the platform's name separator: "/" on
     * Unix-like systems and a backslash on Windows.
     */
    public static final String PATH_SEPARATOR = File.separator;

    /**
     * 604800 = 7 * 86400, one week in seconds, the same span as AVG_HALF_LIFE.
     */
    public static final double EXP_DECAY_RATE1= (1.0/604800);

    public static final String HOSTTYPE = "java.class";

    public static final int NOT_IN_TOKEN    = 0;
    /**
     * Four distinct states, 0 to 3: outside a token, or inside a single-quoted, double-quoted or
     * unquoted token.
     */
    public static final int IN_SINGLE_QUOTED_TOKEN = 1;
    public static final int IN_DOUBLE_QUOTED_TOKEN = 2;
    public static final int IN_UNQUOTED_TOKEN = 3;

    // retry delays for persistent file transfers
    //
    public static final int PERS_RETRY_DELAY_MIN      = 60;    // 1 minute
    public static final int PERS_RETRY_DELAY_MAX      = 60*60*4; // 4 hours

    // give up on a permanently failing transfer
    //
    public static final int PERS_GIVEUP               = 60*60*24*14;         // 14 days

    /**
     * The values start at 1, so a zeroed int field matches none of the three requests.
     */
    public static final int USER_RUN_REQUEST_ALWAYS = 1;
    public static final int USER_RUN_REQUEST_AUTO   = 2;
    public static final int USER_RUN_REQUEST_NEVER  = 3;

    // values of suspend_reason (bit fields)
    //
    public static final int SUSPEND_REASON_BATTERIES    = 1;
    /**
     * Each reason is a distinct power of two, so several combine in one int with | and are tested
     * with &. For example, USER_REQ | TIME_OF_DAY = 4 | 8 = 12, and 12 & SUSPEND_REASON_BATTERIES
     * is 0. A new reason should take 32.
     */
    public static final int SUSPEND_REASON_USER_ACTIVE  = 2;
    public static final int SUSPEND_REASON_USER_REQ     = 4;
    public static final int SUSPEND_REASON_TIME_OF_DAY  = 8;
    public static final int SUSPEND_REASON_BENCHMARKS   = 16;

    public static final int MAX_TRANSFERS_PER_PROJECT= 2;

    public static final double DEFAULT_FPOPS= (1e7);
    public static final double DEFAULT_IOPS= (1e7);
    public static final double DEFAULT_MEMBW= (1e8);
    public static final double DEFAULT_CACHE= (1e6);

    // how many seconds between CPU benchmarks?
    //
    public static final int BENCHMARK_PERIOD= (30*86400);

    // enumeration for the "ids" of HTTP_OPs
    //
    public static final int PROJECT_ID   = 0;
    public static final int RESULT_ID = 1;
    public static final int XFER_ID = 2;
    public static final int MESSAGE_ID = 3;
    public static final int GRAPHICS_ID = 4;

    // lengths of strings
    public static final int MD5_LEN = 64;

    // cryptographic algorithms
    public static String MESSAGE_DIGEST_ALGORITHM= "MD5";
    /**
     * These are standard Java security algorithm names, as accepted by MessageDigest.getInstance,
     * KeyFactory or KeyPairGenerator.getInstance, and Signature.getInstance. The fields are not
     * final, so any code may replace them before use.
     */
    public static String KEY_PARAMETER_ALGORITHM= "RSA";
    public static String SIGNATURE_ALGORITHM= "MD5withRSA";

    /**
     * -1100 lies far outside the -100 to -159 error range, so it never equals one of the ERR_
     * codes.
     */
    public static final int EAGAIN= -1100;

    // GUI wait time
    public static final int GUI_WAIT = 1000;

    // progress bar values of the tabs
    public static final int PROJECT_TAB_PROGRESS_BAR = 4;
    public static final int RESULT_TAB_PROGRESS_BAR = 4;
    public static final int TRANS_TAB_PROGRESS_BAR = 2;

    // number of CPU
    public static final int MAX_CPUS = 1;

    // HDD space
    public static double MAX_HDD_TOTAL_SPACE = 2E10;
    public static final double USED_HDD_SPACE = 5E8;
    /**
     * Evaluated once at class initialization as 2E10 - 5E8 = 1.95E10. Because MAX_HDD_TOTAL_SPACE
     * is not final, a later change to it does not update this value.
     */
    public static final double FREE_HDD_SPACE = MAX_HDD_TOTAL_SPACE - USED_HDD_SPACE;
    // the maximum message lines 
    public static final int MAX_MES_LINES = 300;

    // seconds in day
    public static final int SECONDS_IN_DAY = SECONDS_PER_DAY;

	// exponential decay half life (86400 * 7)
    public static final int AVG_HALF_LIFE	= 7 * SECONDS_PER_DAY;
    
}
