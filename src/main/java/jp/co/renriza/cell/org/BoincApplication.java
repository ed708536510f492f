/*
 * Base class for applications: a subclass implements start and boinc_paint, and calls the
 * protected boinc_* helpers from its start thread. boinc_init reads the init data, links the
 * graphics panel and starts a java.util.Timer. Each tick counts down to checkpoint readiness and
 * periodically sends progress XML over shared memory. The boinc_time_to_checkpoint,
 * boinc_checkpoint_completed and boinc_finish calls close that cycle. Other threads control the
 * application through the synchronized stop, suspend and resume, whose volatile flags the
 * application sees at susppoint and boinc_time_to_checkpoint. CPU time here is wall-clock seconds
 * since boinc_init, minus seconds spent suspended.
 */
package jp.co.renriza.cell.org;

import java.awt.Graphics;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.renriza.cell.boinc.App_Client_Shm;
import jp.co.renriza.cell.boinc.App_Init_Data;
import jp.co.renriza.cell.boinc.Macro;
import jp.co.renriza.cell.boinc.PublicFunctions;
import jp.co.renriza.cell.boinc.PublicVariables;
import jp.co.renriza.cell.boinc._double;

public abstract class BoincApplication {
	
	private volatile boolean susp_flag = false;
	private volatile boolean stop_flag = false;
	protected AppGraphicsPanel graphicPanel;
	private volatile boolean showGraphic = false;
	
	// メソッド
	public abstract void start(App_Client_Shm shm_in, String[] cmdline) throws Exception;
	/**
	 * notify wakes an application thread waiting in susppoint, so a suspended application returns
	 * from there and can see the stop request.
	 */
	public final synchronized void stop() {stop_flag = true; notify();};
	public final synchronized void suspend() {susp_flag = true; suspend_start_time = now();};
	/**
	 * Adds the paused seconds to suspend_period. For example, suspended at 100 s and resumed at
	 * 130 s adds 30, which boinc_thread_cpu_time subtracts.
	 */
	public final synchronized void resume() {susp_flag = false; notify(); suspend_period += (now() - suspend_start_time);};
	public final synchronized boolean isNeedStop() {return stop_flag;};
	/**
	 * Blocks the calling application thread while suspended, until resume or stop calls notify.
	 */
	protected final synchronized void susppoint() {// wait()メソッドを実行する唯一のメソッド
		// If resume arrives before the application reaches this point, the flag is already false
		// and no wait happens.
		if (susp_flag) {
			try {wait();} catch (InterruptedException e) {e.printStackTrace();}
		}
	}
	public static final String APPDIR = Macro.SLOTS_DIR + Macro.PATH_SEPARATOR
				+ "0" + Macro.PATH_SEPARATOR;	// スレッドを使わない上では、スレッド番号は0で固定
	
	// 以下、BOINC_UTILからの移行
	
	// 変数
	private App_Init_Data aid = new App_Init_Data();
	/**
	 * Seconds between timer ticks. 0.02 makes set_timer fire every 20 ms, and each tick subtracts
	 * 0.02 from both countdowns, so a 60 s checkpoint period takes about 3000 ticks.
	 */
	private double timer_period = 0.02;
	private double time_until_checkpoint;
	private double time_until_fraction_done_update;
	private double fraction_done = 0;
	private double last_checkpoint_cpu_time;
	private volatile boolean ready_to_checkpoint = false;
	/**
	 * False between boinc_child_start and boinc_child_done, which pauses the periodic progress
	 * updates.
	 */
	private volatile boolean this_process_active;
	private boolean time_to_quit = false;
	private volatile double last_wu_cpu_time;
	private boolean standalone = false;
	private double initial_wu_cpu_time;
	/**
	 * Set by boinc_trickle and cleared by the next update_app_progress that adds the trickle tag.
	 */
	private volatile boolean have_new_trickle = false;
	private volatile int exit_status = 0;
	private App_Client_Shm app_client_shm;
	private Thread worker_thread_handle;
	private long start_time = 0;	// 全く同じ名前ではないにせよ、boinc_initなどからセットされる変数の初期化
	private long suspend_start_time = 0;
	private long suspend_period = 0;
	private java.util.Timer timer;
	private OnTimerTask on;

	// メソッド
	
	protected final boolean boinc_is_standalone() {return standalone;}
	
	/**
	 * If the file cannot be opened, standalone mode fills in default values and returns 0;
	 * otherwise it returns ERR_FOPEN. A parse failure returns its code in both modes.
	 */
	private final int boinc_parse_init_data_file() {
		int retval = 0;
		RandomAccessFile f = null;
		try {
			f = PublicFunctions.boinc_fopen(APPDIR + Macro.INIT_DATA_FILE, "r");
			try {
				retval = PublicFunctions.parse_init_data_file(f, aid);
			} finally {
				// A null handle from boinc_fopen makes this close throw a NullPointerException.
				// The catch below takes it, so it follows the same path as a failed open.
				f.close();
			}
			if (retval != 0) {
				PublicFunctions.fprintf(System.err,"boinc_parse_init_data_file(): can't parse init data file\n");
				return retval;
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (!standalone) {
				PublicFunctions.fprintf(System.err,"boinc_parse_init_data_file(): can't open init data file\n");
				return Macro.ERR_FOPEN;
			}
			// in standalone mode, assume we have everything
			//
			aid.setApp_preferences("");
			aid.setUser_name("Unknown user");
			aid.setTeam_name("Unknown team");
			aid.setWu_cpu_time(1000);
			aid.setUser_total_credit(1000);
			aid.setUser_expavg_credit(500);
			aid.setHost_total_credit(1000);
			aid.setHost_expavg_credit(500);
			aid.setCheckpoint_period(Macro.DEFAULT_CHECKPOINT_PERIOD);
			aid.setFraction_done_update_period(Macro.DEFAULT_FRACTION_DONE_UPDATE_PERIOD);
		}
		return 0;
	}
	
    /**
     * Returns 0 when there is no shared memory or the send fails, and 1 when it succeeds. The
     * values go out as XML elements, for example <fraction_done>0.5</fraction_done> followed by
     * the CPU, checkpoint and working-set lines.
     */
    private final int update_app_progress(double frac_done, double cpu_t, double cp_cpu_t, double ws_t) {
    	String msg_buf = "";
    	boolean buf = false;	// send_msgの戻り値を受け取る変数
    	
    	// クライアント<->アプリケーション共有メモリが初期化されていないのなら
    	//	ここで関数を抜ける
    	if (app_client_shm == null) return 0;
    	
    	// 伝えたい進捗状況を転送用のメッセージバッファに格納する。
    	//		合わせてXMLタグも付与して格納
    	msg_buf = ("<fraction_done>" + frac_done + "</fraction_done>\n"
    			+ "<current_cpu_time>" + cpu_t + "</current_cpu_time>\n"
    			+ "<checkpoint_cpu_time>" + cp_cpu_t + "</checkpoint_cpu_time>\n"
    			+ "<working_set_size>" + ws_t + "</working_set_size>\n");
    	
    	// トリックルメッセージが既に格納されている場合には、それも一緒に転送する。
    	if (have_new_trickle) {
    		msg_buf = msg_buf.concat("<have_new_trickle/>\n");
    		have_new_trickle = false;
    	}
    	
    	// メッセージバッファの送信を行う。
    	buf = app_client_shm.send_msg(msg_buf,Macro.APP_CORE_WORKER_SEG);

    	return (buf ? 1 : 0);
    }	
    
    protected final App_Init_Data boinc_get_init_data() {
        return aid;
    }
    
    private final int boinc_wu_cpu_time(_double cpu_t) {
    	cpu_t.value = last_wu_cpu_time;
    	return 0;
    }
    
    private final int boinc_thread_cpu_time(Thread thread_handle, _double cpu, _double ws) {
    	// Gives elapsed seconds minus suspended seconds. For example, init at 1000, now 1100 and
    	// 30 s suspended gives 70; the working set is always reported as 0.
    	cpu.value = (now() - start_time - suspend_period);
    	ws.value = 0;
    	return 0;
    }
    
    private final int boinc_worker_thread_cpu_time(_double cpu, _double ws) {
    	return boinc_thread_cpu_time(worker_thread_handle, cpu, ws);
    }
    
    private final int boinc_thread_cpu_time(_double cpu, _double ws) {
    	return boinc_thread_cpu_time(Thread.currentThread(), cpu, ws);
    }
    
    /**
     * Runs on the Timer's own thread, which is why the fields it shares with the application
     * thread are volatile.
     */
    private final void on_timer() {
    	_double cur_cpu;
    	_double cur_mem;
    	
    	// チェックポイントが作成されていない場合、
    	// 残り時間を減らす。その後、残り作成時間が0以下になったら
    	// チェックポンイントが作成されていつでも可能であることをフラグでセットする。
    	if (!ready_to_checkpoint) {
    		time_until_checkpoint -= timer_period;
    		if (time_until_checkpoint <= 0)
    			ready_to_checkpoint = true;
    	}
    	
    	// 自分が実行中の場合、
    	// 残りの時刻を減らし、0以下になったら随時、CPU時間を更新する。
    	if (this_process_active) {
    		time_until_fraction_done_update -= timer_period;
    		if (time_until_fraction_done_update <= 0) {
    			cur_cpu = new _double();
    			cur_mem = new _double();
    			boinc_worker_thread_cpu_time(cur_cpu, cur_mem);
    			// Adds the CPU time carried over from earlier runs, which comes from the init
    			// data.
    			last_wu_cpu_time = cur_cpu.value + initial_wu_cpu_time;
    			update_app_progress(fraction_done, last_wu_cpu_time, last_checkpoint_cpu_time, cur_mem.value);
    			time_until_fraction_done_update = aid.getFraction_done_update_period();
    		}
    	}
    }
    
    class OnTimerTask extends TimerTask {
    	public final void run() {
    		on_timer();
    	}
    }
    
    private final int set_timer(double period) {
    	int retval = 0;
    	this.timer = new java.util.Timer();
    	this.on = new OnTimerTask();
    	// The first tick comes after 1000 ms, then every period*1000 ms, so 0.02 gives 20 ms.
    	timer.schedule(on,1000L,(long)(period*1000.0));
    	return retval;
    }
    
	/**
	 * Must be called on the thread that will call the other helpers, because it records that
	 * thread as the worker. Returns the parse error code, ERR_IO on any other exception, or 0. The
	 * timer starts only after the init data has parsed.
	 */
	protected final int boinc_init(boolean standalone_, App_Client_Shm acs) {
		// このメソッドは、boinc_initがボランティアコンピューティングまたは、アプリケーションの
		// 単体実行のデータ準備初回起動時、のいずれの時にでも実行するものとする
		// したがって、メソッド内にて、standalone前提の初期化処理が含まれることに注意。
		
		// 関数が呼び出された時点を、start_timeとして退避。
		start_time = now(); 
		
    	try {
			// PublicVariables内のオブジェクトにセット (ウィンドウがある場合のみ)
			if (PublicVariables.g_myWnd != null) {
				// The window's panel must be an AppGraphicsPanel, or the cast throws and
				// boinc_init returns ERR_IO.
				graphicPanel = (AppGraphicsPanel) PublicVariables.g_myWnd.getAppGraphicPanel();
				graphicPanel.setApp(this);
			}
    		
    		// アプリケーション実行中の初期状態がグラフィックパネル表示状態であるならば
    		// 自動的に表示状態を有効化しておく。
    		if (graphicPanel != null && PublicVariables.g_myWnd.isGraphicTabOpened() && (PublicVariables.g_myWnd.isAutoGraphicDraw())) {
    			PublicVariables.g_myWnd.showAppGraphics();
    			showGraphic = true;
    		} else showGraphic = false;
    		
	    	worker_thread_handle = Thread.currentThread();
			// Must be set before the init data file is parsed, since the parse falls back to
			// default values only in standalone mode.
			standalone = standalone_;
			
			// INIT_DATA.XML関連の読み込み・格納処理
			// BOINCアプリケーションが必須で用いる内部変数への格納処理、
			// 特にCHECKPOINT_PERIOD, FRACTION_DONE_UPDATE_PERIOD,の値は
			// 後に使用する大事な変数である。このメソッドの呼び出し中にも
			// これらのメンバ変数への代入処理が働くので注意。
			int retval = boinc_parse_init_data_file();
			if (retval != 0) {
				return retval;
			}

		    initial_wu_cpu_time = aid.getWu_cpu_time();
		
		    // BOINCアプリケーションの単体実行を主に想定している機能。
			// opens the file containing the model for you.
			// this one's going to have to work for checkpointing,
			// where the file will already exist, so no need to
			// die if you can't open it.
			//
			RandomAccessFile f = PublicFunctions.boinc_fopen(APPDIR + Macro.FD_INIT_FILE, "r");
			if (f != null) {
				PublicFunctions.parse_fd_init_file(f);
				f.close();
			}
			
			// 進捗状況の通信ルーチンを起動
			//
			time_until_checkpoint = aid.getCheckpoint_period();
			last_checkpoint_cpu_time = aid.getWu_cpu_time();
			time_until_fraction_done_update = aid.getFraction_done_update_period();
			this_process_active = true;
			last_wu_cpu_time = aid.getWu_cpu_time();
			
			set_timer(timer_period);
			// 単体実行なら、共有メモリは常にnullであるが、ボランティアコンピューティングの場合は共有メモリをセットしておく。
			app_client_shm = acs;
    	} catch (Exception e) {
    		e.printStackTrace();
    		return Macro.ERR_IO;
    	}
		return 0;
	}
	
	protected final int boinc_trickle(String msg) {
		// Returns ERR_FOPEN if the file cannot be opened and ERR_WRITE if the write fails; have_new_trickle
		// is set only on success.
		RandomAccessFile f =  PublicFunctions.boinc_fopen(APPDIR + "trickle", "wb");
		if (f == null) return Macro.ERR_FOPEN;
		try {
			f.write(msg.getBytes());
		} catch (IOException e) {
			e.printStackTrace();
			return Macro.ERR_WRITE;
		} finally {
			try {f.close();} catch (IOException e) {e.printStackTrace();}
		}
		have_new_trickle = true;
		return 0;
	}
	
	/**
	 * Stops the timer and detaches the panel, if there is one. The status is kept as the exit status.
	 */
	protected final int boinc_finish(int status) {
		exit_status = status;
		// このメソッドが呼ばれる時点で終了時期
		_double _last_checkpoint_cpu_time = new _double(last_checkpoint_cpu_time);
		_double cur_mem = new _double();
		// The call overwrites the copied value with elapsed unsuspended seconds, and the
		// carried-over work-unit time is then added to it.
		boinc_thread_cpu_time(_last_checkpoint_cpu_time, cur_mem);
		last_checkpoint_cpu_time = _last_checkpoint_cpu_time.value;
		last_checkpoint_cpu_time += aid.getWu_cpu_time();
		update_app_progress(fraction_done, last_checkpoint_cpu_time, last_checkpoint_cpu_time, cur_mem.value);
		on.cancel();
		timer.cancel();
		if (graphicPanel != null) {
			PublicVariables.g_myWnd.showDefaultGraphics();
			graphicPanel.clearPanel();
			graphicPanel.setApp(null);
			graphicPanel = null;
		}
		// Afterwards isNeedStop reports true and boinc_time_to_checkpoint returns true.
		stop_flag = true;
		return 0;
	}
	
	protected final boolean boinc_time_to_checkpoint() {
		// 停止・中断された時点で、このメソッドを呼んだタイミングでチェックポイントの
		// 作成可否が決められる。したがって、チェックポイントが無い段階では中断・停止されない
		// ようにするのが筋
		if (stop_flag) time_to_quit = true;
		if (time_to_quit) return true;
		return ready_to_checkpoint;
	}

	/**
	 * Records the current CPU time as the checkpoint time, sends it and restarts the checkpoint
	 * countdown. If a quit is pending, it finishes with ERR_QUIT_REQUEST but still returns 0.
	 */
	protected final int boinc_checkpoint_completed() {
		_double _cur_cpu = new _double();
		_double _cur_mem = new _double();
		boinc_thread_cpu_time(_cur_cpu, _cur_mem);
		double cur_cpu;
		double cur_mem;
		cur_cpu = _cur_cpu.value;
		cur_mem = _cur_mem.value;
		last_wu_cpu_time = cur_cpu + aid.getWu_cpu_time();
		last_checkpoint_cpu_time = last_wu_cpu_time;
		update_app_progress(fraction_done, last_checkpoint_cpu_time, last_checkpoint_cpu_time, cur_mem);
		ready_to_checkpoint = false;
		time_until_checkpoint = aid.getCheckpoint_period();
		if (time_to_quit) {
			PublicFunctions.fprintf(System.err,"Received quit request from core client\n");
			boinc_finish(Macro.ERR_QUIT_REQUEST);
		}
		return 0;
	}
	
	protected final int boinc_fraction_done(double x) {
		fraction_done = x;
		return 0;
	}
	
	protected final int boinc_child_start() {
		this_process_active = false;
		return 0;
	}
	
	protected final int boinc_child_done(double cpu) {
		this_process_active = true;
		return 0;
	}
	
	// 経過時刻を秒単位で取得
	private final long now() {return System.currentTimeMillis() / 1000;}
	
	/**
	 * Fails when boinc_init found no window panel, or after boinc_finish has detached it.
	 */
	public final boolean onPaint() {
		if (graphicPanel == null) return false;
		
		showGraphic = true;
		return true;
	}
	
	public final void offPaint() {showGraphic = false;}
	
	/**
	 * The repaint later reaches boinc_paint through AppGraphicsPanel.paintComponent.
	 */
	public final void panelPaint() {if (showGraphic) graphicPanel.repaint();}
	
	public abstract void boinc_paint(Graphics g);
	
	// getter, setter
	public final boolean isShowGraphic() {return showGraphic;};
	public final int getExit_status() {return exit_status;}

    public double getFraction_done() {
		return fraction_done;
	}
}
