/*
 * Runs one application task for a result and keeps its state. init (or parse, which restores a
 * task from saved state) supplies result, wup and app_version. setSlot_dir must name the slot
 * directory before start. start writes the init data, graphics and fd init files into the slot,
 * links or copies the app, input, output and user files, then launches an AppProcess that shares
 * the App_Client_Shm. The client then polls get_status_msg, the limit checks and
 * check_graphics_mode_ack, and can suspend, abort or stop the process. write and parse save and
 * restore the task across client restarts.
 */
package jp.co.renriza.cell.boinc;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.util.Date;

import jp.co.renriza.cell.org.AppProcess;

/**
 * pid_handle and thread_handle both hold the AppProcess that start creates. Stopping goes through
 * pid_handle; suspend, resume and painting go through thread_handle. Methods that use them must
 * run only after a successful start or a matching setter call.
 */
public class Active_Task {
	private AppProcess pid_handle;
	private AppProcess thread_handle;

	private Result result = null;
	private WorkUnit wup = null;
	private App_Version app_version = null;
	private int pid = 0;
	private int slot = 0;
	/**
	 * start sets PROCESS_RUNNING or PROCESS_COULDNT_START and abort sets PROCESS_ABORT_PENDING or
	 * PROCESS_ABORTED. setState changes only this field and never the result's copy.
	 */
	private int state = Macro.PROCESS_UNINITIALIZED;
	private int exit_status = 0;
	private int signal = 0;
	private double fraction_done;
	private double frac_rate_of_change;
	/**
	 * last_frac_done, recent_change and last_frac_update make up the sampling window of
	 * estimate_frac_rate_of_change. A last_frac_update of zero means no sample has been taken yet.
	 */
	private double last_frac_done;
	private double recent_change;
	private double last_frac_update;
	/**
	 * starting_cpu_time is the checkpoint value at launch and is passed to the app as wu_cpu_time.
	 * checkpoint_cpu_time is what write saves. current_cpu_time is what check_max_cpu_exceeded
	 * compares.
	 */
	private double starting_cpu_time;
	private double checkpoint_cpu_time;
	private double current_cpu_time;
	private double working_set_size;
	private String slot_dir = "";
	private double max_cpu_time;
	private double max_disk_usage;
	private double max_mem_usage;
	private App_Client_Shm app_client_shm;
	private Date last_status_msg_time;
	/**
	 * graphics_requested_mode is set when a mode is sent. graphics_acked_mode changes only when
	 * the app answers. MODE_UNSUPPORTED stays until the first answer, so supports_graphics reports
	 * false until then.
	 */
	private int graphics_requested_mode = Macro.MODE_HIDE_GRAPHICS;
	private Date graphics_request_time = new Date();

	private int graphics_acked_mode = Macro.MODE_UNSUPPORTED;
	private int graphics_mode_before_ss = Macro.MODE_HIDE_GRAPHICS;

	/** コンストラクタ */
	public Active_Task() {
		// Every progress and CPU counter starts at zero. That makes the first
		// estimate_frac_rate_of_change call take its first-sample branch.
		working_set_size = 0.0;
		current_cpu_time = 0.0;
		fraction_done = 0.0;
		frac_rate_of_change = 0.0;
		last_frac_done = 0.0;
		recent_change = 0.0;
		last_frac_update = 0.0;
		starting_cpu_time = 0.0;
		checkpoint_cpu_time = 0.0;
		current_cpu_time = 0.0;
		working_set_size = 0.0;
	}

	/** 初期化 */
	public int init(Result rp) {
		result = rp;
		wup = rp.getWup();
		app_version = wup.getAvp();
		// The CPU limit is the work unit's operation bound divided by the host's per-second rate.
		// For example, a bound of 1e13 on a host rated 1e9 gives 10000 seconds. A zero host rate
		// makes this Infinity in double arithmetic, and then no finite CPU time exceeds it.
		max_cpu_time = rp.getWup().getRsc_fpops_bound()
				/ PublicVariables.gstate.getHost_Info().getP_fpops();
		max_disk_usage = rp.getWup().getRsc_disk_bound();
		max_mem_usage = rp.getWup().getRsc_memory_bound();

		return 0;
	}

	/** プロジェクトのユーザファイルをslotディレクトリへリンク */
	public int link_user_files() {
		Project project = wup.getProject();
		String link_path = "";
		String buf = "";
		String file_path = "";
		_String _file_path = new _String();
		int retval;
		File_Ref fref;
		File_Info fip;

		// Stops at the first invalid name or failed link and returns that code, so the user files
		// after it stay unlinked.
		for (int i = 0; i < project.getUser_files().size(); i++) {
			fref = (File_Ref) project.getUser_files().get(i);
			fip = fref.getFile_info();
			// Only user files that are present are linked; all others are skipped silently.
			if (fip.getStatus() != Macro.FILE_PRESENT) {
				continue;
			} else {
				PublicFunctions.get_pathname(fip, _file_path);
				file_path = _file_path.value;
			}

			// A non-empty open name wins over the stored file name. With open name "" and file
			// name "prefs.xml" the link is slot_dir plus separator plus "prefs.xml".
			String link_name = fref.getOpen_name().length() > 0 ? fref
					.getOpen_name() : fip.getName();
			if (!is_slot_relative_name(link_name)) {
				PublicFunctions.msg_printf(project, Macro.MSG_ERROR,
						"Invalid file name " + link_name);
				return Macro.ERR_FOPEN;
			}
			link_path = slot_dir + Macro.PATH_SEPARATOR + link_name;
			buf = file_path;
			retval = PublicFunctions.boinc_link(buf, link_path);

			if (retval != 0)
				return retval;
		}
		return 0;
	}

	/** slotディレクトリ内に収まる相対ファイル名かどうかを判定する */
	private static boolean is_slot_relative_name(String name) {
		// Rejects names that could place a file outside the slot directory: null, empty, absolute
		// paths, and names that start with either slash.
		if (name == null || name.length() == 0
				|| new java.io.File(name).isAbsolute()
				|| name.startsWith("/") || name.startsWith("\\"))
			return false;
		// Splits on both separators so either style is checked. "a/../b" gives a, .., b and is
		// rejected. "sub\x.txt" passes, and so does "..x", because only a segment equal to ".."
		// fails.
		String[] parts = name.split("[/\\\\]");
		for (int i = 0; i < parts.length; i++) {
			if (parts[i].equals(".."))
				return false;
		}
		return true;
	}

	/** slotディレクトリへinit_data.xmlを作成する */
	public int write_app_init_file(App_Init_Data aid) {
		String init_data_path = "";
		int retval;

		// A fresh object replaces the argument, so every value written comes from this method and
		// the caller's object is never filled in.
		aid = new App_Init_Data();

		aid.setApp_name(wup.getApp().getName());
		aid.setUser_name(wup.getProject().getUser_name());
		aid.setTeam_name(wup.getProject().getTeam_name());

		// project specific preferencesをaidに入れる
		if (wup.getProject().getProject_specific_prefs().length() > 0) {
			aid.setApp_preferences(wup.getProject().getProject_specific_prefs());
		}

		aid.setUser_total_credit(wup.getProject().getUser_total_credit());
		aid.setUser_expavg_credit(wup.getProject().getUser_expavg_credit());
		aid.setHost_total_credit(wup.getProject().getHost_total_credit());
		aid.setHost_expavg_credit(wup.getProject().getHost_expavg_credit());
		aid.setCheckpoint_period(PublicVariables.gstate.getGlobal_prefs()
				.getDisk_interval());
		aid.setFraction_done_update_period(1.0);
		aid.setShm_key(0);
		// The app learns how much CPU time earlier runs already used. start sets starting_cpu_time
		// before calling here, so the order of those steps matters.
		aid.setWu_cpu_time(starting_cpu_time);

		try {
			init_data_path = slot_dir + Macro.PATH_SEPARATOR + Macro.INIT_DATA_FILE;
			RandomAccessFile raf = PublicFunctions.boinc_fopen(init_data_path,
					"rw");
			// Truncating first stops a shorter new file from leaving the tail of an older, longer
			// one behind.
			raf.setLength(0);
			// The PrintStream flushes automatically and encodes text as Windows-31J over the
			// RandomAccessFile's descriptor. It is closed before the RandomAccessFile.
			PrintStream f = new PrintStream(new FileOutputStream(raf.getFD()),
					true, "Windows-31J");
			if (f == null) {
				PublicFunctions.msg_printf(wup.getProject(), Macro.MSG_ERROR,
						"Failed to open core-to-app prefs file "
								+ init_data_path);
				return Macro.ERR_FOPEN;
			}

			// The slot number is appended so tasks in different slots get distinct names; slot 3
			// gives "cell_conputing_3".
			aid.setComm_obj_name("cell_conputing_" + slot);
			// init_data.xmlをslotディレクトリへ作成する
			retval = PublicFunctions.write_init_data_file(f, aid);
			f.close();
			raf.close();
			return retval;
		} catch (IOException e) {
			e.printStackTrace();
			return Macro.ERR_FOPEN;
		}
	}

	/**
	 * slotディレクトリに初期化ファイルとリンクを用意し、アプリケーションを起動する
	 */
	public int start(boolean first_time) {
		Graphics_Info gi = new Graphics_Info();
		App_Init_Data aid = new App_Init_Data();
		String exec_name = "";
		String file_path = "";
		String link_path = "";
		String exec_path = "";
		int retval;
		RandomAccessFile f;
		ScopeMessages scope_messages = new ScopeMessages(
				PublicVariables.log_messages, ClientMessages.DEBUG_TASK);

		scope_messages.printf("ACTIVE_TASK::start(first_time=" + first_time
				+ ")\n");
		try {
			// A fresh run counts CPU from zero. A restart continues from the checkpoint restored
			// by parse or reported by the app. Both counters are set before the init file is
			// written, because that file carries starting_cpu_time.
			if (first_time) {
				checkpoint_cpu_time = 0;
			}

			current_cpu_time = checkpoint_cpu_time;
			starting_cpu_time = checkpoint_cpu_time;
			fraction_done = 0;

			// The graphics file always gets 800 by 600 with a 0.1 refresh period.
			gi.setXsize(800);
			gi.setYsize(600);
			gi.setRefresh_period(0.1);

			// The init file comes first; if it fails, nothing else in the slot is touched and no
			// process starts.
			if ((retval = write_app_init_file(aid)) != 0)
				return retval;

			String graphics_data_path = slot_dir + Macro.PATH_SEPARATOR
					+ Macro.GRAPHICS_DATA_FILE;
			f = PublicFunctions.boinc_fopen(graphics_data_path, "w");
			if (f == null) {
				PublicFunctions.msg_printf(wup.getProject(), Macro.MSG_ERROR,
						"Failed to open core-to-app graphics prefs file "
								+ graphics_data_path);
				return Macro.ERR_FOPEN;
			}
			f.setLength(0);
			retval = PublicFunctions.write_graphics_file(f, gi);
			f.close();

			String fd_init_path = slot_dir + Macro.PATH_SEPARATOR
					+ Macro.FD_INIT_FILE;
			// The fd init file collects every input or output file that has no open name. The app
			// reaches those files through their descriptor entries instead of slot links.
			f = PublicFunctions.boinc_fopen(fd_init_path, "w");
			if (f == null) {
				PublicFunctions.msg_printf(wup.getProject(), Macro.MSG_ERROR,
						"Failed to open init file " + fd_init_path);
				return Macro.ERR_FOPEN;
			}
			f.setLength(0);

			for (int i = 0; i < app_version.getApp_files().size(); i++) {
				File_Ref fref = (File_Ref) app_version.getApp_files().get(i);
				File_Info fip = fref.getFile_info();

				_String _file_path = new _String();
				PublicFunctions.get_pathname(fip, _file_path);
				file_path = _file_path.value;
				// The main program's path becomes the executable; if several are flagged, the last
				// one wins, and with none exec_path stays empty.
				if (fref.isMain_program()) {
					exec_name = fip.getName();
					exec_path = file_path; // 実行プログラムのパス
				}

				// Links are made only on the first run; a restart reuses the links already in the
				// slot.
				if (first_time) {
					String link_name = fref.getOpen_name().length() != 0 ? fref
							.getOpen_name() : fip.getName();
					if (!is_slot_relative_name(link_name)) {
						PublicFunctions.msg_printf(wup.getProject(), Macro.MSG_ERROR,
								"Invalid file name " + link_name);
						f.close();
						return Macro.ERR_FOPEN;
					}
					link_path = slot_dir + Macro.PATH_SEPARATOR + link_name;
					String buf = file_path;
					retval = PublicFunctions.boinc_link(buf, link_path);
					scope_messages.printf("ACTIVE_TASK::start(): Linking "
							+ file_path + " to " + link_path + "\n");
					if (retval != 0) {
						PublicFunctions.msg_printf(wup.getProject(),
								Macro.MSG_ERROR, "Can't link " + file_path
										+ " to " + link_path);
						f.close();
						return retval;
					}
				}
			}

			for (int i = 0; i < wup.getInput_files().size(); i++) {
				File_Ref file_ref = (File_Ref) wup.getInput_files().get(i);

				_String _file_path = new _String();
				PublicFunctions.get_pathname(file_ref.getFile_info(),
						_file_path);
				file_path = _file_path.value;

				// Inputs with an open name are copied or linked into the slot on the first run.
				// The rest get an fd entry whose last flag is true, while the output loop below
				// passes false.
				if (file_ref.getOpen_name().length() != 0) {
					if (first_time) {
						if (!is_slot_relative_name(file_ref.getOpen_name())) {
							PublicFunctions.msg_printf(wup.getProject(), Macro.MSG_ERROR,
									"Invalid file name "
											+ file_ref.getOpen_name());
							f.close();
							return Macro.ERR_FOPEN;
						}
						link_path = slot_dir + Macro.PATH_SEPARATOR
								+ file_ref.getOpen_name();
						String buf = file_path;
						scope_messages.printf("ACTIVE_TASK::start(): link "
								+ file_path + " to " + link_path + "\n");

						if (file_ref.isCopy_file()) {
							if ((retval = PublicFunctions.boinc_copy(file_path,
									link_path)) != 0) {
								PublicFunctions.msg_printf(wup.getProject(),
										Macro.MSG_ERROR, "Can't copy "
												+ file_path + " to "
												+ link_path);
								f.close();
								return retval;
							}
						} else {
							if ((retval = PublicFunctions.boinc_link(buf,
									link_path)) != 0) {
								PublicFunctions.msg_printf(wup.getProject(),
										Macro.MSG_ERROR, "Can't link "
												+ file_path + " to "
												+ link_path);
								f.close();
								return retval;
							}
						}
					}
				} else {
					String buf = file_path;
					retval = PublicFunctions.write_fd_init_file(f, buf,
							file_ref.getFd(), true);
					if (retval != 0) {
						f.close();
						return retval;
					}
				}
			}

			// Output files are only ever linked, never copied, so the app writes straight to the
			// file's project path.
			for (int i = 0; i < result.getOutput_files().size(); i++) {
				File_Ref file_ref = (File_Ref) result.getOutput_files().get(i);

				_String _file_path = new _String();
				PublicFunctions.get_pathname(file_ref.getFile_info(),
						_file_path);
				file_path = _file_path.value;
				if (file_ref.getOpen_name().length() > 0) {
					if (first_time) {
						if (!is_slot_relative_name(file_ref.getOpen_name())) {
							PublicFunctions.msg_printf(wup.getProject(), Macro.MSG_ERROR,
									"Invalid file name "
											+ file_ref.getOpen_name());
							f.close();
							return Macro.ERR_FOPEN;
						}
						link_path = slot_dir + Macro.PATH_SEPARATOR
								+ file_ref.getOpen_name();
						String buf = file_path;
						scope_messages.printf("ACTIVE_TASK::start(): link "
								+ file_path + " to " + link_path + "\n");

						if ((retval = PublicFunctions.boinc_link(buf,
								link_path)) != 0) {
							PublicFunctions.msg_printf(wup.getProject(),
									Macro.MSG_ERROR, "Can't link " + file_path
											+ " to " + link_path);
							f.close();
							return retval;
						}
					}
				} else {
					String buf = file_path;
					retval = PublicFunctions.write_fd_init_file(f, buf,
							file_ref.getFd(), false);
					if (retval != 0) {
						f.close();
						return retval;
					}
				}
			}
			// The fd file must be closed before launch. Each early return above closes it as well.
			f.close();

			// プロジェクトのユーザファイルをslotディレクトリへリンクする
			link_user_files();

			// Each start makes a new shared-memory object. get_status_msg, the graphics methods
			// and request_reread_prefs all use this one afterwards.
			app_client_shm = new App_Client_Shm();
			app_client_shm.reset_msgs();

			// String.split(" ") keeps empty pieces between consecutive spaces: "a  b" gives a, "",
			// b. An empty command line gives one empty argument.
			String[] cmd_line = wup.getCommand_line().split(" ");
			_String _slotdirpath = new _String();
			PublicFunctions.full_path(slot_dir, _slotdirpath);
			String slotdirpath = _slotdirpath.value;
			AppProcess ap = new AppProcess(exec_path, app_client_shm,
					new Object[] { cmd_line });
			// A launch failure sets PROCESS_COULDNT_START and returns ERR_EXEC.
			try {
				ap.startProcess();
			} catch (IllegalThreadStateException e) {
				e.printStackTrace();
				state = Macro.PROCESS_COULDNT_START;
				result.setActive_task_state(Macro.PROCESS_COULDNT_START);
				PublicFunctions.msg_printf(wup.getProject(), Macro.MSG_ERROR,
						"CreateProcess: " + app_version.getApp_name() + "\n"
								+ e);
				return Macro.ERR_EXEC;
			}
			// The handles are assigned only after a successful launch, so a failed start leaves
			// them as they were.
			pid_handle = ap;
			thread_handle = ap;
			state = Macro.PROCESS_RUNNING;
			result.setActive_task_state(Macro.PROCESS_RUNNING);
		} catch (IOException e) {
			e.printStackTrace();
			return Macro.ERR_FWRITE;
		}
		return 0;
	}

	/**
	 * Synchronized on this task. It stops the process, then resumes it so it is not left
	 * suspended, and yields so other threads can run. kill_task performs the same steps.
	 */
	public synchronized int request_exit() {
		pid_handle.stopProcess();
		pid_handle.resumeProcess();
		Thread.yield();
		return 0;
	}

	public synchronized int kill_task() {
		pid_handle.stopProcess();
		pid_handle.resumeProcess();
		Thread.yield();
		return 0;
	}

	public boolean task_exited() {
		try {
			// An IllegalThreadStateException while checking liveness is treated as the process
			// having exited.
			return !pid_handle.isAlive();
		} catch (IllegalThreadStateException e) {
			e.printStackTrace();
			return true;
		}
	}

	/** CPU時間の上限を超えていれば中止する */
	public boolean check_max_cpu_exceeded() {
		// Strictly greater: with a limit of 10000 seconds, exactly 10000 does not abort, while
		// 10000.5 does.
		if (current_cpu_time > max_cpu_time) {
			PublicFunctions.msg_printf(
					result.getProject(),
					Macro.MSG_INFO,
					"Aborting result "
							+ result.getName()
							+ ": exceeded CPU time limit "
							+ PublicFunctions.format(max_cpu_time) + "\n");
			abort();
			return true;
		}
		return false;
	}

	public boolean check_max_disk_exceeded() {
		_double _disk_usage = new _double();
		int retval = current_disk_usage(_disk_usage);
		double disk_usage = _disk_usage.value;
		// If disk usage cannot be measured, the failure is logged and false is returned without
		// aborting.
		if (retval != 0) {
			PublicFunctions.msg_printf(null, Macro.MSG_ERROR,
					"Can't get application disk usage");
		} else if (disk_usage > max_disk_usage) {
			PublicFunctions.msg_printf(
					result.getProject(),
					Macro.MSG_INFO,
					"Aborting result " + result.getName()
							+ ": exceeded disk limit: "
							+ PublicFunctions.format(disk_usage) + " > "
							+ PublicFunctions.format(max_disk_usage) + "\n");
			abort();
			return true;
		}
		return false;
	}

	public int abort() {
		// Only a running task is killed and moves to PROCESS_ABORT_PENDING, which is also recorded
		// on the result. Any other state becomes PROCESS_ABORTED locally, and the result is left untouched.
		if (state == Macro.PROCESS_RUNNING) {
			state = Macro.PROCESS_ABORT_PENDING;
			result.setActive_task_state(Macro.PROCESS_ABORT_PENDING);
			kill_task();
		} else {
			state = Macro.PROCESS_ABORTED;
		}
		return 0;
	}

	/** stderr.txtの内容を結果に設定する */
	public boolean read_stderr_file() {
		String stderr_file = "";
		String path = "";
		try {
			path = slot_dir + Macro.PATH_SEPARATOR + Macro.STDERR_FILE;
			RandomAccessFile f = new RandomAccessFile(path, "r");
			// A missing file (FileNotFoundException), an empty file, or a file whose lines join to
			// nothing all return false and leave the result's stderr unchanged.
			if (f.length() <= 0) {
				f.close();
				return false;
			}

			String line;
			// RandomAccessFile.readLine maps each byte to one char, so multi-byte text is not
			// decoded. Lines are joined with "\n"; lines "a" and "b" give
			// "<stderr_txt>\na\nb\n</stderr_txt>\n".
			while ((line = f.readLine()) != null) {
				if (stderr_file.length() > 0)
					stderr_file += "\n";
				stderr_file += line;
			}
			f.close();
			if (stderr_file.length() <= 0)
				return false;
			String buf = "";
			buf += "<stderr_txt>\n";
			buf += stderr_file;
			buf += "\n</stderr_txt>\n";
			result.setStderr_out(buf);
			return true;
		} catch (FileNotFoundException e) {
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}

	}

	public int request_reread_prefs() {
		int retval;

		// The user files are relinked and the init file is rewritten before the app is told to
		// reread its preferences, so it reads the new files. app_client_shm must already exist
		// from start.
		link_user_files(); // make sure project prefs are in client dir

		App_Init_Data aid = new App_Init_Data();
		if ((retval = write_app_init_file(aid)) != 0)
			return retval;

		app_client_shm.send_graphics_msg(Macro.CORE_APP_GFX_SEG, Macro.GRAPHICS_MSG_REREAD_PREFS, 0);
		return 0;
	}

	public void request_graphics_mode(int mode) {
		app_client_shm.send_graphics_msg(Macro.CORE_APP_GFX_SEG, Macro.GRAPHICS_MSG_SET_MODE, mode);
		// The requested mode is stored as soon as it is sent. The acked mode changes only when
		// check_graphics_mode_ack sees the app's reply. graphics_request_time is not updated here.
		graphics_requested_mode = mode;
	}

	public void check_graphics_mode_ack() {
		_int _msg = new _int();
		_int _mode = new _int();
		// Reads from the app-to-core graphics segment; messages other than SET_MODE change no
		// fields.
		if (app_client_shm.get_graphics_msg(Macro.APP_CORE_GFX_SEG, _msg, _mode)) {
			int msg = _msg.value;
			int mode = _mode.value;
			if (msg == Macro.GRAPHICS_MSG_SET_MODE) {
				graphics_acked_mode = mode;
				// Full screen is never stored as the pre-screensaver mode, so leaving it can return
				// to the last other mode.
				if (mode != Macro.MODE_FULLSCREEN) {
					graphics_mode_before_ss = mode;
				}
			}
		}
	}

	public int suspend() {
		thread_handle.suspendProcess();

		return 0;
	}

	public int unsuspend() {
		thread_handle.resumeProcess();
		return 0;
	}

	/** 進捗率の変化速度を指数移動平均で推定する */
	public void estimate_frac_rate_of_change(double now) {
		// Keeps a smoothed progress rate per time unit of now, using only the first call to set
		// the baseline.
		if (last_frac_update == 0) {
			// Initialize values during first task run
			last_frac_update = now;
			last_frac_done = fraction_done;
			recent_change = 0;
		} else {
			recent_change += fraction_done - last_frac_done;
			// The elapsed time is truncated to an int. If less than one unit has passed, the
			// change keeps accumulating and the timestamps stay put until a later call.
			int tdiff = (int) (now - last_frac_update);

			if (tdiff > 0) {
				// Progress that went backwards counts as a zero rate, and recent_change is still
				// cleared below.
				double recent_frac_rate_of_change = Math.max(0, recent_change)
						/ tdiff;
				if (frac_rate_of_change == 0) {
					frac_rate_of_change = recent_frac_rate_of_change;
				} else {
					// x = 2^(-1/20) ≈ 0.9659, so an old estimate's weight halves after 20 updates.
					// Old rate 0.001 and a change of 0.006 over 3 units give 0.002, and the blend
					// is 0.001*0.9659 + 0.002*0.0341 ≈ 0.001034.
					double x = Math.exp(-1.0 * Math.log(2) / 20.0);
					frac_rate_of_change = frac_rate_of_change * x
							+ recent_frac_rate_of_change * (1.0 - x);
				}
				last_frac_update = now;
				last_frac_done = fraction_done;
				recent_change = 0;
			}
		}
	}

	/** slotディレクトリのtrickleファイルをプロジェクトディレクトリへ移動する */
	public int move_trickle_file() {
		String project_dir = "";
		String new_path = "";
		String old_path = "";

		_String _project_dir = new _String();
		PublicFunctions.get_project_dir(result.getProject(), _project_dir);
		project_dir = _project_dir.value;

		old_path = slot_dir + Macro.PATH_SEPARATOR + "trickle";

		// The suffix is the current time in milliseconds, so each trickle file for the same
		// result gets its own name. If the rename fails, the slot file is deleted and ERR_RENAME is
		// returned.
		new_path = project_dir + Macro.PATH_SEPARATOR + "trickle_"
				+ result.getName() + "_" + new Date().getTime();
		// The file is renamed from the slot into the project directory with the result name in its
		// name.
		int retval = PublicFunctions.boinc_rename(old_path, new_path);
		if (retval != 0) {
			PublicFunctions.boinc_delete_file(old_path);
			return Macro.ERR_RENAME;
		}
		return 0;
	}

	/** アプリケーションからの状態メッセージを読み取る */
	public boolean get_status_msg() {
		String msg_buf = "";

		_String _msg_buf = new _String();
		// Returns false and changes nothing when the worker segment has no message.
		if (app_client_shm.get_msg(_msg_buf, Macro.APP_CORE_WORKER_SEG)) {
			msg_buf = _msg_buf.value;

			// the following might be zero or missing

			checkpoint_cpu_time = 0;
			current_cpu_time = 0;
			fraction_done = 0;
			_double _fraction_done = new _double(fraction_done);
			_double _current_cpu_time = new _double(current_cpu_time);
			_double _checkpoint_cpu_time = new _double(checkpoint_cpu_time);
			_double _working_set_size = new _double(working_set_size);

			PublicFunctions.parse_double(msg_buf, "<fraction_done>",
					_fraction_done);
			fraction_done = _fraction_done.value;
			PublicFunctions.parse_double(msg_buf, "<current_cpu_time>",
					_current_cpu_time);
			current_cpu_time = _current_cpu_time.value;
			PublicFunctions.parse_double(msg_buf, "<checkpoint_cpu_time>",
					_checkpoint_cpu_time);
			checkpoint_cpu_time = _checkpoint_cpu_time.value;
			PublicFunctions.parse_double(msg_buf, "<working_set_size>",
					_working_set_size);
			working_set_size = _working_set_size.value;

			// When the message announces a trickle, it is moved at once; the return code of the
			// move is not checked.
			if (PublicFunctions.match_tag(msg_buf, "<have_new_trickle/>")) {
				move_trickle_file();
			}
			return true;
		}
		return false;
	}

	/**
	 * Returns -1 when fraction_done is outside (0, 1] or no positive rate exists. Otherwise it
	 * projects total CPU time from the fraction: 300 seconds at 0.25 gives 1200 - 300 = 900
	 * seconds to go, and fraction 1 gives 0.
	 */
	public double est_time_to_completion() {
		// can't compute it anyhow
		if (fraction_done <= 0 || fraction_done > 1 || frac_rate_of_change <= 0)
			return (-1);

		// return time to go
		return (current_cpu_time / (fraction_done) - current_cpu_time);
	}

	/** slotディレクトリと出力ファイルのディスク使用量を求める */
	public int current_disk_usage(_double size) {
		String path = "";
		_double _x = new _double();
		_String _path = new _String();
		// The slot directory's size is written into the caller's holder first. The size of each
		// output file whose size can be read is then added, so unreadable files are skipped and 0
		// is returned.
		int retval = PublicFunctions
				.dir_size(slot_dir, size);

		if (retval != 0)
			return retval;

		for (int i = 0; i < result.getOutput_files().size(); i++) {
			File_Info fip = ((File_Ref) result.getOutput_files().get(i))
					.getFile_info();
			PublicFunctions.get_pathname(fip, _path);
			path = _path.value;
			retval = PublicFunctions.file_size(path, _x);
			double x = _x.value;

			// With a slot of 5000 bytes, one output of 1000 and one missing output, the total is
			// 6000.
			if (retval == 0)
				size.value = size.value + x;
		}
		return 0;
	}

	/**
	 * Writes exactly the fields that parse reads back; together they identify the task and its
	 * saved CPU checkpoint.
	 */
	public int write(PrintStream fout) {
		PublicFunctions.fprintf(
				fout,
				"<active_task>\n"
						+ "    <project_master_url>"
						+ result.getProject().getMaster_url()
						+ "</project_master_url>\n"
						+ "    <result_name>"
						+ result.getName()
						+ "</result_name>\n"
						+ "    <app_version_num>"
						+ app_version.getVersion_num()
						+ "</app_version_num>\n"
						+ "    <slot>"
						+ slot
						+ "</slot>\n"
						+ "    <checkpoint_cpu_time>"
						+ PublicFunctions.format(checkpoint_cpu_time)
						+ "</checkpoint_cpu_time>\n" + "</active_task>\n");
		return 0;
	}

	public int parse(RandomAccessFile fin, Client_State cs) {
		int app_version_num = 0;
		String buf = "";
		String result_name = "";
		String project_master_url = "";

		_String _result_name = new _String(result_name);
		_String _project_master_url = new _String(project_master_url);
		_int _app_version_num = new _int(app_version_num);
		// slot and checkpoint are seeded with their current values and overwritten as soon as
		// their tags appear. The other fields are used only at the closing tag.
		_int _slot = new _int(slot);
		_double _checkpoint_cpu_time = new _double(checkpoint_cpu_time);

		try {
			// Tags may come in any order, but lookups happen only at the closing tag. Reaching end
			// of input without that tag returns ERR_XML_PARSE.
			while ((buf = fin.readLine()) != null) {
				if (PublicFunctions.match_tag(buf, "</active_task>")) {
					Project project = cs.lookup_project(project_master_url);
					if (project == null) {
						PublicFunctions.msg_printf(null, Macro.MSG_ERROR,
								"ACTIVE_TASK::parse(): project not found: "
										+ project_master_url + "\n");
						return Macro.ERR_NULL;
					}
					result = cs.lookup_result(project, result_name);
					if (result == null) {
						PublicFunctions.msg_printf(project, Macro.MSG_ERROR,
								"ACTIVE_TASK::parse(): result not found\n");
						return Macro.ERR_NULL;
					}

					// Only a downloaded result that is neither acknowledged by the server nor
					// ready to report may be restored as an active task. Anything else gives ERR_BAD_RESULT_STATE.
					if (result.isGot_server_ack()
							|| (result.isReady_to_report())
							|| (result.getState() != Macro.RESULT_FILES_DOWNLOADED)) {
						PublicFunctions
								.msg_printf(project, Macro.MSG_ERROR,
										"ACTIVE_TASK::parse(): result is in wrong state\n");
						return Macro.ERR_BAD_RESULT_STATE;
					}
					// The app version is found by the result's app plus the saved version number,
					// so a version that is no longer installed makes the restore fail.
					wup = result.getWup();
					app_version = cs.lookup_app_version(
							result.getApp(), app_version_num);
					if (app_version == null) {
						PublicFunctions.msg_printf(project, Macro.MSG_ERROR,
								"ACTIVE_TASK::parse(): app_version not found\n");
						return Macro.ERR_NULL;
					}

					return 0;
				} else if (PublicFunctions.parse_str(buf, "<result_name>",
						_result_name)) {
					result_name = _result_name.value;
				} else if (PublicFunctions.parse_str(buf,
						"<project_master_url>", _project_master_url)) {
					project_master_url = _project_master_url.value;
				} else if (PublicFunctions.parse_int(buf,
						"<app_version_num>", _app_version_num)) {
					app_version_num = _app_version_num.value;
				} else if (PublicFunctions.parse_int(buf, "<slot>", _slot)) {
					slot = _slot.value;
				} else if (PublicFunctions.parse_double(buf,
						"<checkpoint_cpu_time>", _checkpoint_cpu_time)) {
					checkpoint_cpu_time = _checkpoint_cpu_time.value;
				} else {
					PublicFunctions.msg_printf(null, Macro.MSG_ERROR,
							"ACTIVE_TASK::parse(): unrecognized " + buf + "\n");
				}
			}
			return Macro.ERR_XML_PARSE;
		} catch (IOException e) {
			e.printStackTrace();
			return Macro.ERR_XML_PARSE;
		}

	}

	public boolean supports_graphics() {
		// Any acknowledged mode other than MODE_UNSUPPORTED counts as graphics support.
		if (graphics_acked_mode != Macro.MODE_UNSUPPORTED)
			return true;
		return false;
	}

	public boolean onPaint() {
		// Goes straight to the app instance through thread_handle, so it needs a started task;
		// isShowGraphic is the only one of these three that checks for null.
		return thread_handle.getIns().onPaint();
	}

	public void offPaint() {
		thread_handle.getIns().offPaint();
	}

	public boolean isShowGraphic() {
		// Returns false until start has set thread_handle and the app instance exists.
		if (thread_handle == null || thread_handle.getIns() == null)
			return false;
		return thread_handle.getIns().isShowGraphic();
	}

	public App_Client_Shm getApp_client_shm() {
		return app_client_shm;
	}

	public App_Version getApp_version() {
		return app_version;
	}

	public double getCheckpoint_cpu_time() {
		return checkpoint_cpu_time;
	}

	public double getCurrent_cpu_time() {
		return current_cpu_time;
	}

	public int getExit_status() {
		return exit_status;
	}

	public double getFrac_rate_of_change() {
		return frac_rate_of_change;
	}

	public double getFraction_done() {
		return fraction_done;
	}

	public int getGraphics_acked_mode() {
		return graphics_acked_mode;
	}

	public int getGraphics_mode_before_ss() {
		return graphics_mode_before_ss;
	}

	public Date getGraphics_request_time() {
		return graphics_request_time;
	}

	public int getGraphics_requested_mode() {
		return graphics_requested_mode;
	}

	public double getLast_frac_done() {
		return last_frac_done;
	}

	public double getLast_frac_update() {
		return last_frac_update;
	}

	public Date getLast_status_msg_time() {
		// Only setLast_status_msg_time assigns this, so it is null until a caller sets it.
		return last_status_msg_time;
	}

	public double getMax_cpu_time() {
		return max_cpu_time;
	}

	public double getMax_disk_usage() {
		return max_disk_usage;
	}

	public double getMax_mem_usage() {
		return max_mem_usage;
	}

	public int getPid() {
		// pid is assigned only through setPid; start does not fill it.
		return pid;
	}

	public AppProcess getPid_handle() {
		return pid_handle;
	}

	public double getRecent_change() {
		return recent_change;
	}

	public Result getResult() {
		return result;
	}

	public int getSignal() {
		return signal;
	}

	public int getSlot() {
		return slot;
	}

	public String getSlot_dir() {
		return slot_dir;
	}

	public double getStarting_cpu_time() {
		return starting_cpu_time;
	}

	public int getState() {
		return state;
	}

	public double getWorking_set_size() {
		return working_set_size;
	}

	public WorkUnit getWup() {
		return wup;
	}

	public void setApp_client_shm(App_Client_Shm app_client_shm) {
		this.app_client_shm = app_client_shm;
	}

	public void setApp_version(App_Version app_version) {
		this.app_version = app_version;
	}

	public void setCheckpoint_cpu_time(double checkpoint_cpu_time) {
		this.checkpoint_cpu_time = checkpoint_cpu_time;
	}

	public void setCurrent_cpu_time(double current_cpu_time) {
		this.current_cpu_time = current_cpu_time;
	}

	public void setExit_status(int exit_status) {
		this.exit_status = exit_status;
	}

	public void setFrac_rate_of_change(double frac_rate_of_change) {
		this.frac_rate_of_change = frac_rate_of_change;
	}

	public void setFraction_done(double fraction_done) {
		this.fraction_done = fraction_done;
	}

	public void setGraphics_acked_mode(int graphics_acked_mode) {
		this.graphics_acked_mode = graphics_acked_mode;
	}

	public void setGraphics_mode_before_ss(int graphics_mode_before_ss) {
		this.graphics_mode_before_ss = graphics_mode_before_ss;
	}

	public void setGraphics_request_time(Date graphics_request_time) {
		this.graphics_request_time = graphics_request_time;
	}

	public void setGraphics_requested_mode(int graphics_requested_mode) {
		this.graphics_requested_mode = graphics_requested_mode;
	}

	public void setLast_frac_done(double last_frac_done) {
		this.last_frac_done = last_frac_done;
	}

	public void setLast_frac_update(double last_frac_update) {
		this.last_frac_update = last_frac_update;
	}

	public void setLast_status_msg_time(Date last_status_msg_time) {
		this.last_status_msg_time = last_status_msg_time;
	}

	public void setMax_cpu_time(double max_cpu_time) {
		this.max_cpu_time = max_cpu_time;
	}

	public void setMax_disk_usage(double max_disk_usage) {
		this.max_disk_usage = max_disk_usage;
	}

	public void setMax_mem_usage(double max_mem_usage) {
		this.max_mem_usage = max_mem_usage;
	}

	public void setPid(int pid) {
		this.pid = pid;
	}

	/**
	 * Sets only pid_handle; thread_handle, used by suspend and the paint calls, is unchanged.
	 */
	public void setPid_handle(AppProcess pid_handle) {
		this.pid_handle = pid_handle;
	}

	public void setRecent_change(double recent_change) {
		this.recent_change = recent_change;
	}

	public void setResult(Result result) {
		this.result = result;
	}

	public void setSignal(int signal) {
		this.signal = signal;
	}

	public void setSlot(int slot) {
		this.slot = slot;
	}

	/**
	 * Every slot path, the links and the disk usage are built from this value, so it must be set
	 * before start, read_stderr_file or current_disk_usage.
	 */
	public void setSlot_dir(String slot_dir) {
		this.slot_dir = slot_dir;
	}

	public void setStarting_cpu_time(double starting_cpu_time) {
		this.starting_cpu_time = starting_cpu_time;
	}

	public void setState(int state) {
		this.state = state;
	}

	public void setWorking_set_size(double working_set_size) {
		this.working_set_size = working_set_size;
	}

	public void setWup(WorkUnit wup) {
		this.wup = wup;
	}
}
