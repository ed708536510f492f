/*
 * Holds the client's in-memory model of projects, apps, files, app versions, workunits and
 * results, each item linked back to its owning Project by reference. init() builds the model in a
 * fixed order: account files first, then client_state.xml, whose entries attach only to projects
 * that already have an account. do_something() runs one pass of the poll loop: suspension checks,
 * transfer sets, the single scheduler operation, task start and finish, file transfers, garbage
 * collection and the result state machine. Every change calls set_client_state_dirty.
 * write_state_file_if_needed then rewrites the state file at most once per pass, through a
 * temporary file and a rename.
 */
package jp.co.renriza.cell.boinc;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.Date;
import java.util.Vector;

/**
 * The client's whole state: projects and their apps, files, workunits and results, the transfer
 * and task sets, host info and preferences. init() reads it from the account files and
 * client_state.xml, do_something() moves everything on by one step, and the state file is written
 * again whenever set_client_state_dirty has been called.
 */
public class Client_State {
	/**
	 * Attached projects. Every item in the vectors below points back to one of these, and all
	 * lookups compare that pointer with ==, so a Project must not be replaced by an equal copy.
	 */
	private Vector projects = new Vector();
	private Vector apps = new Vector();
	/**
	 * Files of all projects together; a name is unique only within its project, so
	 * lookup_file_info needs both the project and the name.
	 */
	private Vector file_infos = new Vector();
	private Vector app_versions = new Vector();
	private Vector workunits = new Vector();
	/**
	 * Results move NEW, FILES_DOWNLOADING, FILES_DOWNLOADED, COMPUTE_DONE, FILES_UPLOADING,
	 * FILES_UPLOADED through update_results, app_finished and report_result_error.
	 */
	private Vector results = new Vector();

	/**
	 * The four transfer sets form a stack, each built on the one below (see the constructor); only
	 * net_xfers gets the rate limits from the preferences.
	 */
	private Net_Xfer_Set net_xfers;
	private Http_Op_Set http_ops;
	private File_Xfer_Set file_xfers;
	private Pers_File_Xfer_Set pers_file_xfers;
	private Active_Task_Set active_tasks;
	/**
	 * Carries the benchmark figures; p_calculated of 0 means the benchmarks never ran, and init
	 * uses it to decide whether to run them.
	 */
	private Host_Info host_info = new Host_Info();
	private Global_Prefs global_prefs = new Global_Prefs();
	private Time_Stats time_stats = new Time_Stats();
	private Net_Stats net_stats = new Net_Stats();
	/**
	 * Empty means no venue; it selects the section of the global preferences used and is replaced
	 * whenever a scheduler reply names a different one.
	 */
	private String host_venue = "";

	/**
	 * Sent in each scheduler request and written to the state file, but never read back:
	 * parse_state_file skips the core_client_ tags.
	 */
	private int core_client_major_version = Macro.MAJOR_VERSION;
	private int core_client_minor_version = Macro.MINOR_VERSION;
	/**
	 * Transfer retry settings, exposed here only through their getters.
	 */
	private int file_xfer_giveup_period = Macro.PERS_GIVEUP;
	private int pers_retry_delay_min = Macro.PERS_RETRY_DELAY_MIN;
	private int pers_retry_delay_max = Macro.PERS_RETRY_DELAY_MAX;

	/**
	 * Cleared before the write is tried, so a failed write is not retried until something marks
	 * the state dirty again.
	 */
	private boolean client_state_dirty = false;
	private boolean requested_exit = false;
	private boolean exit_before_upload = false;
	/**
	 * ALWAYS ignores batteries and hours, NEVER suspends everything, and any other value applies
	 * the preferences; it is saved in the state file.
	 */
	private int user_run_request = Macro.USER_RUN_REQUEST_AUTO;
	private boolean activities_suspended = false;
	/**
	 * The previous pass's value, so that check_suspend_activities suspends or resumes tasks only
	 * on a change and not on every pass.
	 */
	private boolean previous_activities_suspended = false;
	/**
	 * Volatile because the benchmark run sets and clears it while the poll loop reads it in
	 * check_suspend_activities.
	 */
	private volatile boolean benchmarks_running = false;
	/**
	 * Stays false until restart_tasks has run once; reset_project uses it to tell whether the
	 * tasks in the set have processes yet.
	 */
	private boolean tasks_restarted = false;

	// proxy settings
	private boolean use_http_proxy = false;
	/**
	 * Proxy settings come from the state file and can then be overwritten by parse_env_vars;
	 * start_http_op copies them into each scheduler request.
	 */
	private boolean use_http_proxy_auth = false;
	private String proxy_server_name = "";
	private int proxy_server_port = 80;
	private String proxy_user = "";
	private String proxy_pass = "";

	// command-line requests, carried out on the first pass of do_something
	private boolean cmdline_done = false;
	/**
	 * Set by parse_cmdline and carried out once by do_cmdline_actions.
	 */
	private boolean show_projects = false;
	private boolean add_new_project = false;
	private boolean run_cpu_benchmarks = false;
	private String detach_project_url = null;
	private String reset_project_url = null;
	private String update_prefs_url = null;

	// the scheduler operation in progress
	private int sched_op_state = Macro.SCHEDULER_OP_STATE_IDLE;
	private Project sched_project = null;
	private Http_Op sched_http_op = null;

	// seconds each benchmark runs for
	private static final double BENCHMARK_SECS = 2.0;

	/**
	 * Builds the transfer stack from the bottom up, because each set is handed the one beneath it.
	 */
	public Client_State() {
		net_xfers = new Net_Xfer_Set();
		http_ops = new Http_Op_Set(net_xfers);
		file_xfers = new File_Xfer_Set(http_ops);
		pers_file_xfers = new Pers_File_Xfer_Set(file_xfers);
		active_tasks = new Active_Task_Set();
	}

	// read the account files and the state file, and make the directories.
	public int init() {
		PublicFunctions.msg_printf(null, Macro.MSG_INFO, "Starting client version " + Macro.VERSION);
		PublicFunctions.clear_host_info(host_info);
		parse_account_files();
		int retval = parse_state_file();
		if (retval != 0) {
			PublicFunctions.msg_printf(null, Macro.MSG_ERROR, "Couldn't parse the state file: " + retval);
		}
		// a proxy in http_proxy takes the saved one's place
		parse_env_vars();
		// setProxy is called only when a proxy came from the state file or the environment.
		if (use_http_proxy) {
			PublicFunctions.setProxy(proxy_server_name, proxy_server_port);
		}
		PublicFunctions.get_host_info(host_info);
		parse_global_prefs();

		for (int i = 0; i < projects.size(); i++) {
			Project p = (Project) projects.elementAt(i);
			PublicFunctions.make_project_dir(p);
			p.parse_preferences_for_user_files();
		}
		// Pre-creates slots 0 to max_cpus-1; with max_cpus of 2 that is slot 0 and slot 1.
		// start_apps also makes the slot it picks.
		for (int i = 0; i < global_prefs.getMax_cpus(); i++) {
			PublicFunctions.make_slot_dir(i);
		}
		// Runs the benchmarks when they never ran or when the last run is older than
		// BENCHMARK_PERIOD, comparing dtime() with p_calculated.
		if (host_info.getP_calculated() == 0
				|| PublicFunctions.dtime() - host_info.getP_calculated() > Macro.BENCHMARK_PERIOD) {
			fork_run_cpu_benchmarks();
		}
		// Forces one write at start-up, so that the file reflects the merged account data and the
		// host info just gathered.
		set_client_state_dirty("init");
		write_state_file_if_needed();
		return 0;
	}

	// read global_prefs.xml for the host venue; the transfer limits follow it.
	private void parse_global_prefs() {
		global_prefs.parse_file(host_venue);
		net_xfers.setMax_bytes_sec_up(global_prefs.getMax_bytes_sec_up());
		net_xfers.setMax_bytes_sec_down(global_prefs.getMax_bytes_sec_down());
	}

	// read each account_*.xml of the working directory into a project.
	private void parse_account_files() {
		String[] names = new File(".").list();
		if (names == null) {
			return;
		}
		Arrays.sort(names);
		for (int i = 0; i < names.length; i++) {
			// Only names that is_account_file accepts and that end in .xml count.
			if (!PublicFunctions.is_account_file(names[i]) || !names[i].endsWith(".xml")) {
				continue;
			}
			Project p = new Project();
			try {
				RandomAccessFile f = new RandomAccessFile(names[i], "r");
				int retval = p.parse_account(f);
				f.close();
				if (retval != 0) {
					PublicFunctions.msg_printf(null, Macro.MSG_ERROR, "Couldn't parse account file " + names[i]);
					continue;
				}
			} catch (IOException e) {
				continue;
			}
			// Keeps the first project for a URL and drops later duplicates.
			if (lookup_project(p.getMaster_url()) == null) {
				projects.add(p);
			}
		}
	}

	/**
	 * Reads the file line by line; each nested parse consumes lines up to its own closing tag. The
	 * project variable holds the last project block, and the items after it attach to it. An app
	 * must come before its app versions, versions before workunits and workunits before results,
	 * because linking looks up items already added. A missing file returns 0, which is a fresh
	 * start.
	 */
	private int parse_state_file() {
		RandomAccessFile f;
		if (PublicFunctions.is_file(Macro.STATE_FILE_NAME) == 0) {
			return 0;
		}
		try {
			f = new RandomAccessFile(Macro.STATE_FILE_NAME, "r");
		} catch (IOException e) {
			return Macro.ERR_FOPEN;
		}
		Project project = null;
		_String _temp_str = new _String();
		_int _temp_int = new _int();
		try {
			String buf;
			while ((buf = f.readLine()) != null) {
				if (PublicFunctions.match_tag(buf, "</client_state>")) {
					break;
				} else if (PublicFunctions.match_tag(buf, "<client_state>")) {
					continue;
				} else if (PublicFunctions.match_tag(buf, "<project>")) {
					Project temp = new Project();
					temp.parse_state(f);
					// A project with no account file leaves project null, so its apps, files,
					// versions, workunits and results are parsed and dropped.
					project = lookup_project(temp.getMaster_url());
					if (project != null) {
						// Saved run-time fields are merged into the Project built from the account
						// file, rather than replacing it.
						project.copy_state_fields(temp);
					} else {
						PublicFunctions.msg_printf(null, Macro.MSG_ERROR, "Project " + temp.getMaster_url()
								+ " is in the state file but has no account file");
					}
				} else if (PublicFunctions.match_tag(buf, "<app>")) {
					App app = new App();
					app.parse(f);
					if (project != null) {
						app.setProject(project);
						apps.add(app);
					}
				} else if (PublicFunctions.match_tag(buf, "<file_info>")) {
					File_Info fip = new File_Info();
					fip.parse(f, false);
					if (project != null) {
						fip.setProject(project);
						file_infos.add(fip);
						// A transfer that was in progress when the file was saved is restored.
						// Files generated locally restart as uploads and the others as downloads.
						Pers_File_Xfer pfx = fip.getPers_file_xfer();
						if (pfx != null) {
							pfx.init(fip, fip.isGenerated_locally());
							pers_file_xfers.insert(pfx);
						}
					}
				} else if (PublicFunctions.match_tag(buf, "<app_version>")) {
					App_Version avp = new App_Version();
					avp.parse(f);
					if (project != null && link_app_version(project, avp) == 0) {
						app_versions.add(avp);
					}
				} else if (PublicFunctions.match_tag(buf, "<workunit>")) {
					WorkUnit wup = new WorkUnit();
					wup.parse(f);
					if (project != null && link_workunit(project, wup) == 0) {
						workunits.add(wup);
					}
				} else if (PublicFunctions.match_tag(buf, "<result>")) {
					Result rp = new Result();
					rp.parse_state(f);
					if (project != null && link_result(project, rp) == 0) {
						results.add(rp);
					}
				} else if (PublicFunctions.match_tag(buf, "<host_info>")) {
					host_info.parse(f);
				} else if (PublicFunctions.match_tag(buf, "<time_stats>")) {
					time_stats.parse(f);
				} else if (PublicFunctions.match_tag(buf, "<net_stats>")) {
					net_stats.parse(f);
				} else if (PublicFunctions.match_tag(buf, "<active_task_set>")) {
					// Gets this client state as well, for the tasks it reads.
					active_tasks.parse(f, this);
				} else if (PublicFunctions.parse_str(buf, "<host_venue>", _temp_str)) {
					host_venue = _temp_str.value;
				} else if (PublicFunctions.parse_int(buf, "<user_run_request>", _temp_int)) {
					user_run_request = _temp_int.value;
				} else if (PublicFunctions.match_tag(buf, "<use_http_proxy/>")) {
					use_http_proxy = true;
				} else if (PublicFunctions.parse_str(buf, "<proxy_server_name>", _temp_str)) {
					proxy_server_name = _temp_str.value;
				} else if (PublicFunctions.parse_int(buf, "<proxy_server_port>", _temp_int)) {
					proxy_server_port = _temp_int.value;
				} else if (PublicFunctions.match_tag(buf, "<use_http_proxy_auth/>")) {
					use_http_proxy_auth = true;
				} else if (PublicFunctions.parse_str(buf, "<proxy_user>", _temp_str)) {
					proxy_user = _temp_str.value;
				} else if (PublicFunctions.parse_str(buf, "<proxy_pass>", _temp_str)) {
					proxy_pass = _temp_str.value;
				} else if (PublicFunctions.match_tag(buf, "<core_client_")) {
					continue;
				} else {
					// An unknown line is logged and skipped, not treated as an error.
					PublicFunctions.msg_printf(null, Macro.MSG_ERROR, "CLIENT_STATE::parse_state_file: unrecognized: " + buf);
				}
			}
			f.close();
		} catch (IOException e) {
			return Macro.ERR_FREAD;
		}
		return 0;
	}

	// write the state to a temporary file, then rename it over client_state.xml.
	public int write_state_file() {
		try {
			PrintStream out = new PrintStream(new FileOutputStream(Macro.STATE_FILE_TEMP), false,
					Macro.ENCODE_TYPE);
			PublicFunctions.fprintf(out, "<client_state>\n");
			host_info.write(out);
			time_stats.write(out, false);
			net_stats.write(out, false);
			for (int i = 0; i < projects.size(); i++) {
				Project p = (Project) projects.elementAt(i);
				p.write_state(out);
				for (int j = 0; j < apps.size(); j++) {
					App app = (App) apps.elementAt(j);
					if (app.getProject() == p) app.write(out);
				}
				for (int j = 0; j < file_infos.size(); j++) {
					File_Info fip = (File_Info) file_infos.elementAt(j);
					if (fip.getProject() == p) fip.write(out, false);
				}
				for (int j = 0; j < app_versions.size(); j++) {
					App_Version avp = (App_Version) app_versions.elementAt(j);
					if (avp.getProject() == p) avp.write(out);
				}
				for (int j = 0; j < workunits.size(); j++) {
					WorkUnit wup = (WorkUnit) workunits.elementAt(j);
					if (wup.getProject() == p) wup.write(out);
				}
				for (int j = 0; j < results.size(); j++) {
					Result rp = (Result) results.elementAt(j);
					if (rp.getProject() == p) rp.write(out, false);
				}
			}
			active_tasks.write(out);
			// Left out when empty, which leaves the parsed default of "" on the next read.
			if (host_venue.length() > 0) {
				PublicFunctions.fprintf(out, "<host_venue>" + host_venue + "</host_venue>\n");
			}
			// Proxy name, port, user and password are always written; the two proxy flags appear
			// as empty tags only when true, because parse_state_file sets them only when it sees
			// the tag.
			PublicFunctions.fprintf(out,
					"<core_client_major_version>" + core_client_major_version + "</core_client_major_version>\n"
					+ "<core_client_minor_version>" + core_client_minor_version + "</core_client_minor_version>\n"
					+ "<user_run_request>" + user_run_request + "</user_run_request>\n"
					+ (use_http_proxy ? "<use_http_proxy/>\n" : "")
					+ "<proxy_server_name>" + proxy_server_name + "</proxy_server_name>\n"
					+ "<proxy_server_port>" + proxy_server_port + "</proxy_server_port>\n"
					+ (use_http_proxy_auth ? "<use_http_proxy_auth/>\n" : "")
					+ "<proxy_user>" + proxy_user + "</proxy_user>\n"
					+ "<proxy_pass>" + proxy_pass + "</proxy_pass>\n"
					+ "</client_state>\n");
			out.close();
			// PrintStream does not throw on write errors, so checkError after close is the only
			// sign of one; returning here skips the rename and keeps the old file.
			if (out.checkError()) {
				return Macro.ERR_FWRITE;
			}
		} catch (IOException e) {
			e.printStackTrace();
			return Macro.ERR_FOPEN;
		}
		if (PublicFunctions.boinc_rename(Macro.STATE_FILE_TEMP, Macro.STATE_FILE_NAME) != 0) {
			return Macro.ERR_RENAME;
		}
		return 0;
	}

	/**
	 * The source text only goes to the DEBUG_STATE log; any caller just sets the flag.
	 */
	public void set_client_state_dirty(String source) {
		PublicVariables.log_messages.printf(ClientMessages.DEBUG_STATE,
				"set dirty: " + source + "\n");
		client_state_dirty = true;
	}

	private void write_state_file_if_needed() {
		if (client_state_dirty) {
			client_state_dirty = false;
			int retval = write_state_file();
			if (retval != 0) {
				PublicFunctions.msg_printf(null, Macro.MSG_ERROR, "Couldn't write state file: " + retval);
			}
		}
	}

	// one pass over everything; true if anything happened.
	public boolean do_something() {
		_int actions = new _int();
		ScopeMessages scope_messages = new ScopeMessages(PublicVariables.log_messages,
				ClientMessages.DEBUG_POLL);

		check_suspend_activities();
		if (!cmdline_done) {
			cmdline_done = true;
			do_cmdline_actions();
		}
		// The second argument says whether work may run on this pass.
		time_stats.update(true, !activities_suspended);
		if (activities_suspended) {
			write_state_file_if_needed();
			return false;
		}
		// The counters are sampled before the transfers are polled on this pass.
		net_stats.poll(net_xfers);
		// Each POLL_ACTION adds to actions when its poll reports that something happened.
		Macro.POLL_ACTION("net_xfers", net_xfers.poll(), actions, scope_messages);
		Macro.POLL_ACTION("http_ops", http_ops.poll(), actions, scope_messages);
		Macro.POLL_ACTION("file_xfers", file_xfers.poll(), actions, scope_messages);
		Macro.POLL_ACTION("active_tasks", active_tasks.poll(), actions, scope_messages);
		Macro.POLL_ACTION("scheduler_rpc", scheduler_rpc_poll(), actions, scope_messages);
		Macro.POLL_ACTION("start_apps", start_apps(), actions, scope_messages);
		// Polled before handle_pers_file_xfers, so a transfer that finishes now is collected on
		// the same pass.
		Macro.POLL_ACTION("pers_file_xfers", pers_file_xfers.poll(), actions, scope_messages);
		// Runs before update_results, so a task that ends now moves from COMPUTE_DONE to
		// FILES_UPLOADING on the same pass.
		Macro.POLL_ACTION("handle_finished_apps", handle_finished_apps(), actions, scope_messages);
		Macro.POLL_ACTION("handle_pers_file_xfers", handle_pers_file_xfers(), actions, scope_messages);
		Macro.POLL_ACTION("garbage_collect", garbage_collect(), actions, scope_messages);
		Macro.POLL_ACTION("update_results", update_results(), actions, scope_messages);
		write_state_file_if_needed();
		// False means nothing changed on this pass.
		return actions.value > 0;
	}

	// suspend or resume the tasks when the run mode, batteries or hours say so.
	private void check_suspend_activities() {
		int reason = 0;
		switch (user_run_request) {
		case Macro.USER_RUN_REQUEST_ALWAYS:
			break;
		case Macro.USER_RUN_REQUEST_NEVER:
			reason |= Macro.SUSPEND_REASON_USER_REQ;
			break;
		default:
			if (!global_prefs.isRun_on_batteries() && PublicFunctions.host_is_running_on_batteries()) {
				reason |= Macro.SUSPEND_REASON_BATTERIES;
			}
			if (!PublicFunctions.now_between_two_hours(global_prefs.getStart_hour(),
					global_prefs.getEnd_hour())) {
				reason |= Macro.SUSPEND_REASON_TIME_OF_DAY;
			}
		}
		if (benchmarks_running) {
			reason |= Macro.SUSPEND_REASON_BENCHMARKS;
		}
		// Tasks are suspended or resumed only when the state flips, so repeated passes in the same
		// state send nothing.
		previous_activities_suspended = activities_suspended;
		activities_suspended = (reason != 0);
		if (activities_suspended && !previous_activities_suspended) {
			String why = "";
			if ((reason & Macro.SUSPEND_REASON_BATTERIES) != 0) why += " - on batteries";
			if ((reason & Macro.SUSPEND_REASON_USER_REQ) != 0) why += " - user request";
			if ((reason & Macro.SUSPEND_REASON_TIME_OF_DAY) != 0) why += " - time of day";
			if ((reason & Macro.SUSPEND_REASON_BENCHMARKS) != 0) why += " - running CPU benchmarks";
			PublicFunctions.msg_printf(null, Macro.MSG_INFO, "Suspending activity" + why);
			active_tasks.suspend_all();
		} else if (!activities_suspended && previous_activities_suspended) {
			PublicFunctions.msg_printf(null, Macro.MSG_INFO, "Resuming activity");
			active_tasks.unsuspend_all();
		}
	}

	// options that print_options lists; any other prints the usage.
	public void parse_cmdline(int argc, String[] argv) {
		boolean show_options = false;
		for (int i = 0; i < argc; i++) {
			if (Macro.ARG(argv[i], "version")) {
				System.out.println(Macro.VERSION);
				System.exit(0);
			} else if (Macro.ARG(argv[i], "show_projects")) {
				show_projects = true;
			} else if (Macro.ARG(argv[i], "detach_project") && i + 1 < argc) {
				detach_project_url = argv[++i];
			} else if (Macro.ARG(argv[i], "reset_project") && i + 1 < argc) {
				reset_project_url = argv[++i];
			} else if (Macro.ARG(argv[i], "update_prefs") && i + 1 < argc) {
				update_prefs_url = argv[++i];
			} else if (Macro.ARG(argv[i], "attach_project")) {
				add_new_project = true;
			} else if (Macro.ARG(argv[i], "run_cpu_benchmarks")) {
				run_cpu_benchmarks = true;
			} else {
				System.out.println("Unknown option: " + argv[i]);
				show_options = true;
			}
		}
		if (show_options) {
			PublicFunctions.print_options("cell_client");
			System.exit(0);
		}
	}

	/**
	 * show_projects, detach_project and reset_project each end the process, so only the first of
	 * them given runs. update_prefs sets min_rpc_time to now so the project is eligible for an RPC
	 * on this very pass. Every path that does not exit ends in restart_tasks.
	 */
	private void do_cmdline_actions() {
		if (show_projects) {
			System.out.println("projects:");
			for (int i = 0; i < projects.size(); i++) {
				Project p = (Project) projects.elementAt(i);
				System.out.println(p.get_project_name() + " " + p.getMaster_url());
			}
			System.exit(0);
		}
		if (detach_project_url != null) {
			Project p = cmdline_project(detach_project_url);
			if (p != null) detach_project(p);
			System.exit(0);
		}
		if (reset_project_url != null) {
			Project p = cmdline_project(reset_project_url);
			if (p != null) reset_project(p);
			System.exit(0);
		}
		if (update_prefs_url != null) {
			Project p = cmdline_project(update_prefs_url);
			if (p != null) {
				p.setSched_rpc_pending(true);
				p.setMin_rpc_time(new Date());
			}
		}
		if (add_new_project) {
			PublicFunctions.add_new_project();
			// The count before re-reading marks where new projects start in projects, so only they
			// get a directory.
			int nprojects = projects.size();
			parse_account_files();
			for (int i = nprojects; i < projects.size(); i++) {
				PublicFunctions.make_project_dir((Project) projects.elementAt(i));
			}
		}
		if (run_cpu_benchmarks) {
			fork_run_cpu_benchmarks();
		}
		restart_tasks();
	}

	// the attached project with the URL given on the command line, or null with a message.
	private Project cmdline_project(String master_url) {
		_String url = new _String(master_url);
		PublicFunctions.canonicalize_master_url(url);
		Project p = lookup_project(url.value);
		if (p == null) {
			System.out.println("project " + url.value + " not found");
		}
		return p;
	}

	// take a proxy from the http_proxy (or HTTP_PROXY) variable.
	public void parse_env_vars() {
		String p = System.getenv("http_proxy");
		if (p == null || p.length() == 0) {
			p = System.getenv("HTTP_PROXY");
		}
		if (p == null || p.length() == 0) {
			return;
		}
		_String host = new _String();
		_int port = new _int();
		_String file = new _String();
		int start = p.indexOf("://") < 0 ? 0 : p.indexOf("://") + 3;
		int at = p.lastIndexOf('@');
		use_http_proxy_auth = at >= start;
		if (use_http_proxy_auth) {
			String auth = p.substring(start, at);
			p = p.substring(at + 1);
			int colon = auth.indexOf(':');
			use_http_proxy_auth = true;
			proxy_user = colon >= 0 ? auth.substring(0, colon) : auth;
			proxy_pass = colon >= 0 ? auth.substring(colon + 1) : "";
		}
		PublicFunctions.parse_url(p, host, port, file);
		use_http_proxy = true;
		proxy_server_name = host.value;
		proxy_server_port = port.value;
	}

	/*******************************************************************
	 * projects
	 ******************************************************************/

	// attach to a new project: write its account file and add it as tentative.
	public synchronized int add_project(String master_url, String authenticator) {
		_String url = new _String(master_url.trim());
		PublicFunctions.canonicalize_master_url(url);
		if (lookup_project(url.value) != null) {
			PublicFunctions.msg_printf(null, Macro.MSG_ERROR, "Already attached to " + url.value);
			return Macro.ERR_ALREADY_ATTACHED;
		}
		Project p = new Project();
		p.setMaster_url(url.value);
		p.setAuthenticator(authenticator.trim());
		p.setTentative(true);
		int retval = p.write_account_file();
		if (retval != 0) {
			return retval;
		}
		retval = p.parse_account_file();
		if (retval != 0) {
			return retval;
		}
		PublicFunctions.make_project_dir(p);
		projects.add(p);
		set_client_state_dirty("add_project");
		return 0;
	}

	// stop the project's work and remove its results, workunits, apps and files.
	public synchronized int reset_project(Project project) {
		PublicFunctions.msg_printf(project, Macro.MSG_INFO, "Resetting project");
		if (!tasks_restarted) {
			// tasks read from the state file have no process until restart_tasks()
			remove_project_items(active_tasks.getActive_tasks(), project);
		}
		active_tasks.abort_project(project);
		// Drops the project's in-flight scheduler op, so that its reply is never applied to the
		// emptied state.
		if (sched_project == project) {
			http_ops.remove(sched_http_op);
			sched_op_state = Macro.SCHEDULER_OP_STATE_IDLE;
			sched_project = null;
		}
		Vector pfxs = pers_file_xfers.getPers_file_xfers();
		// Walks backwards because matching entries are removed during the walk.
		for (int i = pfxs.size() - 1; i >= 0; i--) {
			Pers_File_Xfer pfx = (Pers_File_Xfer) pfxs.elementAt(i);
			if (pfx.getFip().getProject() == project) {
				pfx.suspend();
				pfx.getFip().setPers_file_xfer(null);
				pers_file_xfers.remove(pfx);
			}
		}
		remove_project_items(results, project);
		remove_project_items(workunits, project);
		remove_project_items(app_versions, project);
		remove_project_items(apps, project);
		for (int i = file_infos.size() - 1; i >= 0; i--) {
			File_Info fip = (File_Info) file_infos.elementAt(i);
			if (fip.getProject() == project) {
				fip.delete_file();
				file_infos.remove(i);
			}
		}
		// Clears the user files too, so garbage_collect no longer counts them as used.
		project.getUser_files().clear();
		project.setSched_rpc_pending(true);
		project.setMin_rpc_time(new Date(0));
		set_client_state_dirty("reset_project");
		write_state_file_if_needed();
		return 0;
	}

	/**
	 * Walks backwards so removals do not shift entries not yet visited. Any item that is not an
	 * Active_Task, Result, WorkUnit or App_Version is cast to App, so the vector must hold only
	 * these types.
	 */
	private static void remove_project_items(Vector items, Project project) {
		for (int i = items.size() - 1; i >= 0; i--) {
			Object item = items.elementAt(i);
			Project p = (item instanceof Active_Task) ? ((Active_Task) item).getResult().getProject()
					: (item instanceof Result) ? ((Result) item).getProject()
					: (item instanceof WorkUnit) ? ((WorkUnit) item).getProject()
					: (item instanceof App_Version) ? ((App_Version) item).getProject()
					: ((App) item).getProject();
			if (p == project) {
				items.remove(i);
			}
		}
	}

	// reset the project, delete its account file and directory, and forget it.
	public synchronized int detach_project(Project project) {
		reset_project(project);
		_String path = new _String();
		PublicFunctions.get_account_filename(project.getMaster_url(), path);
		PublicFunctions.boinc_delete_file(path.value);
		PublicFunctions.remove_project_dir(project);
		projects.remove(project);
		PublicFunctions.msg_printf(project, Macro.MSG_INFO, "Detached from " + project.getMaster_url());
		set_client_state_dirty("detach_project");
		write_state_file_if_needed();
		return 0;
	}

	/*******************************************************************
	 * scheduler operations
	 ******************************************************************/

	// start, or finish, a master page fetch or a scheduler RPC; true if anything happened.
	private boolean scheduler_rpc_poll() {
		switch (sched_op_state) {
		case Macro.SCHEDULER_OP_STATE_IDLE:
			return start_scheduler_op();
		default:
			// An op still running is not counted as an action.
			if (!sched_http_op.http_op_done()) {
				return false;
			}
			http_ops.remove(sched_http_op);
			Project p = sched_project;
			int retval = sched_http_op.getHttp_op_retval();
			boolean master = (sched_op_state == Macro.SCHEDULER_OP_STATE_GET_MASTER);
			PublicVariables.log_messages.printf(ClientMessages.DEBUG_SCHED_OP, "CLIENT_STATE::scheduler_rpc_poll(): "
					+ (master ? "master file" : "scheduler reply") + " from " + p.getMaster_url() + ", retval " + retval + "\n");
			// The operation state is cleared before the reply is handled, so the next pass may
			// start a new operation.
			sched_op_state = Macro.SCHEDULER_OP_STATE_IDLE;
			sched_project = null;
			sched_http_op = null;
			if (master) {
				master_fetch_done(p, retval);
			} else {
				if (retval == 0) {
					retval = handle_scheduler_reply(p);
				} else {
					PublicFunctions.msg_printf(p, Macro.MSG_ERROR, "Scheduler request failed: error " + retval);
				}
				if (retval != 0) {
					scheduler_rpc_failed(p);
				}
				if (p.isTentative()) {
					if (retval != 0 || p.getProject_name().length() == 0) {
						PublicFunctions.project_add_failed(p);
					} else {
						p.setTentative(false);
						p.write_account_file();
					}
				}
			}
			set_client_state_dirty("scheduler_rpc_poll");
			return true;
		}
	}

	/**
	 * Master page fetches go first, then at most one scheduler RPC, for the first project in order
	 * that has scheduler URLs, no pending master fetch, a reason to call (pending RPC, results to
	 * report or work wanted) and no backoff. If the request file can't be written it returns
	 * false, and the same project is tried on the next pass.
	 */
	private boolean start_scheduler_op() {
		Date now = new Date();
		for (int i = 0; i < projects.size(); i++) {
			Project p = (Project) projects.elementAt(i);
			if (p.isMaster_url_fetch_pending() && !p.waiting_until_min_rpc_time(now)) {
				PublicFunctions.msg_printf(p, Macro.MSG_INFO, "Fetching master file");
				return start_http_op(p, Macro.SCHEDULER_OP_STATE_GET_MASTER, p.getMaster_url());
			}
		}
		for (int i = 0; i < projects.size(); i++) {
			Project p = (Project) projects.elementAt(i);
			if (p.getScheduler_urls().size() == 0 || p.isMaster_url_fetch_pending()) {
				continue;
			}
			boolean report = has_results_to_report(p);
			if (!p.isSched_rpc_pending() && !report && work_needed_secs(p) == 0) {
				continue;
			}
			if (p.waiting_until_min_rpc_time(now)) {
				continue;
			}
			int retval = make_scheduler_request(p);
			if (retval != 0) {
				PublicFunctions.msg_printf(p, Macro.MSG_ERROR, "Couldn't write scheduler request: " + retval);
				return false;
			}
			// Failures rotate through the scheduler URLs: with two URLs and three failures the
			// index is 3 % 2 = 1. After a success nrpc_failures is 0 again, so the first URL is
			// used.
			String url = (String) p.getScheduler_urls().elementAt(p.getNrpc_failures() % p.getScheduler_urls().size());
			PublicVariables.log_messages.printf(ClientMessages.DEBUG_SCHED_OP, "CLIENT_STATE::start_scheduler_op(): request to "
					+ url + ", work_req_seconds " + PublicFunctions.format(work_needed_secs(p)) + "\n");
			PublicFunctions.msg_printf(p, Macro.MSG_INFO, "Sending request to scheduler: " + url
					+ (report ? " (reporting results)" : ""));
			return start_http_op(p, Macro.SCHEDULER_OP_STATE_RPC, url);
		}
		return false;
	}

	/**
	 * GET saves the master page to MASTER_FILE_NAME; POST sends SCHED_OP_REQUEST_FILE and stores
	 * the reply in SCHED_OP_RESULT_FILE. These fixed names are one reason only one operation may
	 * run at a time. On failure the state stays IDLE.
	 */
	private boolean start_http_op(Project p, int state, String url) {
		Http_Op op = new Http_Op();
		if (use_http_proxy) {
			op.setUse_http_proxy(true);
			op.setProxy_server_name(proxy_server_name);
			op.setProxy_server_port(proxy_server_port);
			op.setUse_http_proxy_auth(use_http_proxy_auth);
			op.setProxy_user(proxy_user);
			op.setProxy_pass(proxy_pass);
		}
		int retval;
		if (state == Macro.SCHEDULER_OP_STATE_GET_MASTER) {
			retval = op.init_get(url, Macro.MASTER_FILE_NAME, true, 0);
		} else {
			retval = op.init_post(url, Macro.SCHED_OP_REQUEST_FILE, Macro.SCHED_OP_RESULT_FILE);
		}
		if (retval == 0) {
			retval = http_ops.insert(op);
		}
		if (retval != 0) {
			PublicFunctions.msg_printf(p, Macro.MSG_ERROR, "Couldn't contact " + url + ": error " + retval);
			return false;
		}
		sched_op_state = state;
		sched_project = p;
		sched_http_op = op;
		return true;
	}

	// take the scheduler URLs from master.html.
	private void master_fetch_done(Project p, int retval) {
		Vector urls = new Vector();
		if (retval == 0) {
			_String page = new _String();
			PublicFunctions.read_file_string(Macro.MASTER_FILE_NAME, page);
			String[] lines = page.value.split("\n");
			_String url = new _String();
			for (int i = 0; i < lines.length; i++) {
				if (PublicFunctions.parse_str(lines[i], "<scheduler>", url) && !urls.contains(url.value)) {
					urls.add(url.value);
				}
			}
		}
		if (urls.size() == 0) {
			p.setMaster_fetch_failures(p.getMaster_fetch_failures() + 1);
			PublicFunctions.msg_printf(p, Macro.MSG_ERROR, "Couldn't get the scheduler's address from the master page");
			if (p.isTentative()) {
				PublicFunctions.project_add_failed(p);
				return;
			}
			int backoff = (p.getMaster_fetch_failures() >= Macro.MASTER_FETCH_RETRY_CAP)
					? Macro.MASTER_FETCH_INTERVAL
					: PublicFunctions.calculate_exponential_backoff("master fetch",
							p.getMaster_fetch_failures(), Macro.SCHED_RETRY_DELAY_MIN,
							Macro.SCHED_RETRY_DELAY_MAX, 1.0);
			// Backoff is in seconds; 60 seconds becomes 60000 ms added to the current time.
			p.set_min_rpc_time(new Date(System.currentTimeMillis() + backoff * 1000L));
			return;
		}
		p.setScheduler_urls(urls);
		p.setMaster_url_fetch_pending(false);
		p.setMaster_fetch_failures(0);
		p.setSched_rpc_pending(true);
		p.setMin_rpc_time(new Date(0));
	}

	// back off after a failed scheduler RPC; fetch the master page again after many.
	private void scheduler_rpc_failed(Project p) {
		p.setNrpc_failures(p.getNrpc_failures() + 1);
		if (p.getNrpc_failures() % Macro.MASTER_FETCH_PERIOD == 0) {
			p.setMaster_url_fetch_pending(true);
		}
		int backoff = PublicFunctions.calculate_exponential_backoff("scheduler rpc",
				Math.min(p.getNrpc_failures(), Macro.RETRY_CAP), Macro.SCHED_RETRY_DELAY_MIN,
				Macro.SCHED_RETRY_DELAY_MAX, Macro.RETRY_BASE_PERIOD);
		p.set_min_rpc_time(new Date(System.currentTimeMillis() + backoff * 1000L));
		PublicFunctions.msg_printf(p, Macro.MSG_INFO, "Scheduler RPC failed; backing off "
				+ PublicFunctions.timediff_format(backoff * 1000L));
	}

	/**
	 * Ready results stay counted until the server acknowledges them; garbage_collect removes them
	 * only after that.
	 */
	private boolean has_results_to_report(Project p) {
		for (int i = 0; i < results.size(); i++) {
			Result rp = (Result) results.elementAt(i);
			if (rp.getProject() == p && rp.isReady_to_report() && !rp.isGot_server_ack()) {
				return true;
			}
		}
		return false;
	}

	// seconds of work to ask for: the preferences' minimum buffer when the project has none left.
	private double work_needed_secs(Project p) {
		if (p.isTentative()) {
			return 0;
		}
		for (int i = 0; i < results.size(); i++) {
			Result rp = (Result) results.elementAt(i);
			if (rp.getProject() == p && rp.getState() < Macro.RESULT_COMPUTE_DONE && !rp.isReady_to_report()) {
				return 0;
			}
		}
		return global_prefs.getWork_buf_min_days() * Macro.SECONDS_PER_DAY;
	}

	/**
	 * rpc_seqno goes up before the file is opened, so a failed write still uses a number. The
	 * results sent use the same test as has_results_to_report and stay until the reply
	 * acknowledges them.
	 */
	public int make_scheduler_request(Project p) {
		p.setRpc_seqno(p.getRpc_seqno() + 1);
		_int prefs_mod_time = new _int();
		PublicFunctions.parse_int(p.getProject_prefs(), "<mod_time>", prefs_mod_time);
		try {
			PrintStream out = new PrintStream(new FileOutputStream(Macro.SCHED_OP_REQUEST_FILE), false,
					Macro.ENCODE_TYPE);
			PublicFunctions.fprintf(out, "<scheduler_request>\n"
					+ "    <authenticator>" + p.getAuthenticator() + "</authenticator>\n"
					+ "    <hostid>" + p.getHostid() + "</hostid>\n"
					+ "    <rpc_seqno>" + p.getRpc_seqno() + "</rpc_seqno>\n"
					+ "    <platform_name>" + Macro.HOSTTYPE + "</platform_name>\n"
					+ "    <core_client_major_version>" + core_client_major_version + "</core_client_major_version>\n"
					+ "    <core_client_minor_version>" + core_client_minor_version + "</core_client_minor_version>\n"
					+ "    <work_req_seconds>" + PublicFunctions.format(work_needed_secs(p)) + "</work_req_seconds>\n"
					+ "    <prefs_mod_time>" + prefs_mod_time.value + "</prefs_mod_time>\n");
			host_info.write(out);
			time_stats.write(out, true);
			net_stats.write(out, true);
			for (int i = 0; i < results.size(); i++) {
				Result rp = (Result) results.elementAt(i);
				if (rp.getProject() == p && rp.isReady_to_report() && !rp.isGot_server_ack()) {
					rp.write(out, true);
				}
			}
			PublicFunctions.fprintf(out, "</scheduler_request>\n");
			out.close();
		} catch (IOException e) {
			return Macro.ERR_FOPEN;
		}
		return 0;
	}

	// apply the reply in sched_reply.xml to the project and the state.
	public int handle_scheduler_reply(Project project) {
		Scheduler_Reply sr = new Scheduler_Reply();
		int retval;
		try {
			RandomAccessFile f = new RandomAccessFile(Macro.SCHED_OP_RESULT_FILE, "r");
			retval = sr.parse(f, project);
			f.close();
		} catch (IOException e) {
			return Macro.ERR_FOPEN;
		}
		if (retval != 0) {
			return retval;
		}
		if (sr.getMessage().length() > 0) {
			// A priority of "high" maps to level 2 and any other text to 1.
			PublicFunctions.msg_printf(project, sr.getMessage_priority().equals("high") ? 2 : 1,
					"Message from server: " + sr.getMessage());
		}
		if (sr.getProject_name().length() > 0) {
			project.setProject_name(sr.getProject_name());
		}
		if (sr.getUser_name().length() > 0) {
			project.setUser_name(sr.getUser_name());
			project.setTeam_name(sr.getTeam_name());
			project.setUser_total_credit(sr.getUser_total_credit());
			project.setUser_expavg_credit(sr.getUser_expavg_credit());
			project.setUser_create_time(sr.getUser_create_time());
		}
		if (sr.getHostid() != 0) {
			project.setHostid(sr.getHostid());
			project.setHost_total_credit(sr.getHost_total_credit());
			project.setHost_expavg_credit(sr.getHost_expavg_credit());
			project.setHost_create_time(sr.getHost_create_time());
		}
		boolean reread_prefs = false;
		// A venue change alone is enough to re-read the preferences, even when the reply sends no
		// new preferences.
		if (!sr.getHost_venue().equals(host_venue)) {
			host_venue = sr.getHost_venue();
			reread_prefs = true;
		}
		if (sr.getGlobal_prefs_xml().length() > 0) {
			try {
				PrintStream out = new PrintStream(new FileOutputStream(Macro.GLOBAL_PREFS_FILE_NAME), false,
						Macro.ENCODE_TYPE);
				PublicFunctions.fprintf(out, "<global_preferences>\n" + sr.getGlobal_prefs_xml()
						+ "</global_preferences>\n");
				out.close();
			} catch (IOException e) {
				return Macro.ERR_FOPEN;
			}
			reread_prefs = true;
		}
		// Every project's tasks are asked to re-read, not only this one's, because the global
		// preferences are shared.
		if (reread_prefs) {
			parse_global_prefs();
			for (int i = 0; i < projects.size(); i++) {
				active_tasks.request_reread_prefs((Project) projects.elementAt(i));
			}
		}
		if (sr.getProject_prefs_xml().length() > 0) {
			String prefs = sr.getProject_prefs_xml();
			project.setProject_prefs(prefs);
			// For "<a/><project_specific>X</project_specific>" the text saved is "X"; without both
			// tags in order it is "".
			int start = prefs.indexOf("<project_specific>");
			int end = prefs.indexOf("</project_specific>");
			project.setProject_specific_prefs((start >= 0 && end > start)
					? prefs.substring(start + "<project_specific>".length(), end) : "");
			project.write_account_file();
			project.parse_preferences_for_user_files();
		}
		// The first key is taken as sent. A later change is kept only when its signature verifies
		// against the key already held; otherwise the old key stays.
		if (sr.getCode_sign_key().length() > 0 && !sr.getCode_sign_key().equals(project.getCode_sign_key())) {
			_boolean verified = new _boolean();
			if (project.getCode_sign_key().length() == 0) {
				project.setCode_sign_key(sr.getCode_sign_key());
			} else if (PublicFunctions.verify_string2(sr.getCode_sign_key(), sr.getCode_sign_key_signature(),
					project.getCode_sign_key(), verified) == 0 && verified.value) {
				project.setCode_sign_key(sr.getCode_sign_key());
			} else {
				PublicFunctions.msg_printf(project, Macro.MSG_ERROR, "New code signing key doesn't validate");
			}
		}

		for (int i = 0; i < sr.getApps().size(); i++) {
			App app = (App) sr.getApps().elementAt(i);
			if (lookup_app(project, app.getName()) == null) {
				app.setProject(project);
				apps.add(app);
			}
		}
		for (int i = 0; i < sr.getFile_infos().size(); i++) {
			File_Info fip = (File_Info) sr.getFile_infos().elementAt(i);
			if (lookup_file_info(project, fip.getName()) == null) {
				fip.setProject(project);
				file_infos.add(fip);
			}
		}
		for (int i = 0; i < sr.getApp_versions().size(); i++) {
			App_Version avp = (App_Version) sr.getApp_versions().elementAt(i);
			App app = lookup_app(project, avp.getApp_name());
			if (app != null && lookup_app_version(app, avp.getVersion_num()) == null
					&& link_app_version(project, avp) == 0) {
				app_versions.add(avp);
			}
		}
		for (int i = 0; i < sr.getWorkunits().size(); i++) {
			WorkUnit wup = (WorkUnit) sr.getWorkunits().elementAt(i);
			if (lookup_workunit(project, wup.getName()) == null && link_workunit(project, wup) == 0) {
				workunits.add(wup);
			}
		}
		for (int i = 0; i < sr.getResults().size(); i++) {
			Result rp = (Result) sr.getResults().elementAt(i);
			if (lookup_result(project, rp.getName()) == null && link_result(project, rp) == 0) {
				// Results start as NEW whatever state the reply carried, so update_results drives
				// them from the beginning.
				rp.setState(Macro.RESULT_NEW);
				results.add(rp);
			}
		}
		for (int i = 0; i < sr.getResult_acks().size(); i++) {
			Result ack = (Result) sr.getResult_acks().elementAt(i);
			Result rp = lookup_result(project, ack.getName());
			if (rp != null) {
				rp.setGot_server_ack(true);
			} else {
				PublicFunctions.msg_printf(project, Macro.MSG_ERROR, "Got ack for result " + ack.getName() + " that we don't have");
			}
		}

		// Success clears the failure count and backoff; a positive request_delay then puts
		// min_rpc_time that many seconds ahead.
		project.setNrpc_failures(0);
		project.setMin_rpc_time(new Date(0));
		if (sr.getRequest_delay() > 0) {
			project.set_min_rpc_time(new Date(System.currentTimeMillis() + sr.getRequest_delay() * 1000L));
		}
		project.setSched_rpc_pending(false);
		set_client_state_dirty("handle_scheduler_reply");
		return 0;
	}

	/*******************************************************************
	 * linking
	 ******************************************************************/

	private int link_file_refs(Project p, Vector file_refs) {
		for (int i = 0; i < file_refs.size(); i++) {
			File_Ref fref = (File_Ref) file_refs.elementAt(i);
			File_Info fip = lookup_file_info(p, fref.getFile_name());
			if (fip == null) {
				PublicFunctions.msg_printf(p, Macro.MSG_ERROR, "File info " + fref.getFile_name() + " not found");
				return Macro.ERR_NULL;
			}
			fref.setFile_info(fip);
		}
		return 0;
	}

	/**
	 * The app must already be in apps, so an app version that comes before its app in the input is
	 * dropped.
	 */
	private int link_app_version(Project p, App_Version avp) {
		App app = lookup_app(p, avp.getApp_name());
		if (app == null) {
			PublicFunctions.msg_printf(p, Macro.MSG_ERROR, "App " + avp.getApp_name() + " not found");
			return Macro.ERR_NULL;
		}
		avp.setProject(p);
		avp.setApp(app);
		return link_file_refs(p, avp.getApp_files());
	}

	/**
	 * Needs the exact version_num of the app; a workunit naming a missing version is rejected.
	 */
	private int link_workunit(Project p, WorkUnit wup) {
		App app = lookup_app(p, wup.getApp_name());
		App_Version avp = (app == null) ? null : lookup_app_version(app, wup.getVersion_num());
		if (avp == null) {
			PublicFunctions.msg_printf(p, Macro.MSG_ERROR, "App version for workunit " + wup.getName() + " not found");
			return Macro.ERR_NULL;
		}
		wup.setProject(p);
		wup.setApp(app);
		wup.setAvp(avp);
		return link_file_refs(p, wup.getInput_files());
	}

	/**
	 * Output files get a pointer back to the result only when every output file linked.
	 */
	private int link_result(Project p, Result rp) {
		WorkUnit wup = lookup_workunit(p, rp.getWu_name());
		if (wup == null) {
			PublicFunctions.msg_printf(p, Macro.MSG_ERROR, "Workunit " + rp.getWu_name() + " not found");
			return Macro.ERR_NULL;
		}
		rp.setProject(p);
		rp.setWup(wup);
		rp.setApp(wup.getApp());
		int retval = link_file_refs(p, rp.getOutput_files());
		for (int i = 0; retval == 0 && i < rp.getOutput_files().size(); i++) {
			((File_Ref) rp.getOutput_files().elementAt(i)).getFile_info().setResult(rp);
		}
		return retval;
	}

	/**
	 * Linear searches; the model is searched anew on each call, with no index to keep in step.
	 */
	public Project lookup_project(String master_url) {
		for (int i = 0; i < projects.size(); i++) {
			Project p = (Project) projects.elementAt(i);
			if (p.getMaster_url().equals(master_url)) return p;
		}
		return null;
	}

	public App lookup_app(Project p, String name) {
		for (int i = 0; i < apps.size(); i++) {
			App app = (App) apps.elementAt(i);
			if (app.getProject() == p && app.getName().equals(name)) return app;
		}
		return null;
	}

	public File_Info lookup_file_info(Project p, String name) {
		for (int i = 0; i < file_infos.size(); i++) {
			File_Info fip = (File_Info) file_infos.elementAt(i);
			if (fip.getProject() == p && fip.getName().equals(name)) return fip;
		}
		return null;
	}

	/**
	 * Matches the App by reference, so a version is found only through the same App object it was
	 * linked to.
	 */
	public App_Version lookup_app_version(App app, int version_num) {
		for (int i = 0; i < app_versions.size(); i++) {
			App_Version avp = (App_Version) app_versions.elementAt(i);
			if (avp.getApp() == app && avp.getVersion_num() == version_num) return avp;
		}
		return null;
	}

	public WorkUnit lookup_workunit(Project p, String name) {
		for (int i = 0; i < workunits.size(); i++) {
			WorkUnit wup = (WorkUnit) workunits.elementAt(i);
			if (wup.getProject() == p && wup.getName().equals(name)) return wup;
		}
		return null;
	}

	public Result lookup_result(Project p, String name) {
		for (int i = 0; i < results.size(); i++) {
			Result rp = (Result) results.elementAt(i);
			if (rp.getProject() == p && rp.getName().equals(name)) return rp;
		}
		return null;
	}

	public Active_Task lookup_active_task_by_result(Result rp) {
		return active_tasks.lookup_result(rp);
	}

	/*******************************************************************
	 * file transfers
	 ******************************************************************/

	// may this transfer start now?  Only a few run at once per project.
	public boolean start_new_file_xfer(Pers_File_Xfer pfx) {
		int n = 0;
		Vector pfxs = pers_file_xfers.getPers_file_xfers();
		for (int i = 0; i < pfxs.size(); i++) {
			Pers_File_Xfer other = (Pers_File_Xfer) pfxs.elementAt(i);
			if (other != pfx && other.getFxp() != null
					&& other.getFip().getProject() == pfx.getFip().getProject()) {
				n++;
			}
		}
		return n < Macro.MAX_TRANSFERS_PER_PROJECT;
	}

	// create transfers for files to fetch or send, and finish those that are done.
	private boolean handle_pers_file_xfers() {
		boolean action = false;
		for (int i = 0; i < file_infos.size(); i++) {
			File_Info fip = (File_Info) file_infos.elementAt(i);
			if (fip.getPers_file_xfer() != null || fip.isApproval_pending()) {
				continue;
			}
			boolean download = fip.getStatus() == Macro.FILE_NOT_PRESENT && !fip.isGenerated_locally()
					&& fip.getUrls().size() > 0;
			boolean upload = fip.getStatus() == Macro.FILE_PRESENT && fip.isUpload_when_present()
					&& !fip.isUploaded() && fip.getUrls().size() > 0;
			if (download || upload) {
				Pers_File_Xfer pfx = new Pers_File_Xfer();
				pfx.init(fip, upload);
				fip.setPers_file_xfer(pfx);
				pers_file_xfers.insert(pfx);
				action = true;
			}
		}
		Vector pfxs = pers_file_xfers.getPers_file_xfers();
		for (int i = pfxs.size() - 1; i >= 0; i--) {
			Pers_File_Xfer pfx = (Pers_File_Xfer) pfxs.elementAt(i);
			if (!pfx.isXfer_done()) {
				continue;
			}
			File_Info fip = pfx.getFip();
			_int failnum = new _int();
			if (!fip.had_failure(failnum)) {
				if (pfx.isIs_upload()) {
					fip.setUploaded(true);
				} else if (!download_done(pfx)) {
					continue;
				}
			}
			fip.setPers_file_xfer(null);
			pers_file_xfers.remove(pfx);
			action = true;
		}
		if (action) {
			set_client_state_dirty("handle_pers_file_xfers");
		}
		return action;
	}

	// check a finished download; false if it must be fetched again.
	private boolean download_done(Pers_File_Xfer pfx) {
		File_Info fip = pfx.getFip();
		if (fip.getStatus() == Macro.FILE_PRESENT) {
			return true;
		}
		_String path = new _String();
		PublicFunctions.get_pathname(fip, path);
		int retval = PublicFunctions.verify_downloaded_file(path.value, fip);
		if (retval != 0) {
			PublicFunctions.msg_printf(fip.getProject(), Macro.MSG_ERROR, "Checksum or signature error for " + fip.getName());
			fip.delete_file();
			pfx.init(fip, false);
			pfx.handle_xfer_failure();
			return false;
		}
		if (fip.isExecutable() && global_prefs.isConfirm_executable()) {
			fip.setApproval_pending(true);
		} else {
			fip.setStatus(Macro.FILE_PRESENT);
		}
		return true;
	}

	// ask on the command line whether each downloaded executable may run.
	public void approve_executables() {
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (int i = 0; i < file_infos.size(); i++) {
			File_Info fip = (File_Info) file_infos.elementAt(i);
			if (!fip.isApproval_pending()) {
				continue;
			}
			System.out.print("Approve execution of " + fip.getName() + "? (y/n) ");
			String answer = null;
			try {
				answer = in.readLine();
			} catch (IOException e) {
				e.printStackTrace();
			}
			fip.setApproval_pending(false);
			if (answer != null && answer.trim().toLowerCase().startsWith("y")) {
				fip.setStatus(Macro.FILE_PRESENT);
			} else {
				fip.setStatus(Macro.ERR_USER_REJECTED);
			}
			set_client_state_dirty("approve_executables");
		}
	}

	/*******************************************************************
	 * results and tasks
	 ******************************************************************/

	private static boolean had_failure(Vector file_refs, _int failnum) {
		for (int i = 0; i < file_refs.size(); i++) {
			if (((File_Ref) file_refs.elementAt(i)).getFile_info().had_failure(failnum)) return true;
		}
		return false;
	}

	/**
	 * An empty list counts as present.
	 */
	private boolean files_present(Vector file_refs) {
		for (int i = 0; i < file_refs.size(); i++) {
			File_Info fip = ((File_Ref) file_refs.elementAt(i)).getFile_info();
			if (fip.getStatus() != Macro.FILE_PRESENT) return false;
		}
		return true;
	}

	// move each result on as its files arrive or are sent.
	private boolean update_results() {
		boolean action = false;
		_int failnum = new _int();
		for (int i = 0; i < results.size(); i++) {
			Result rp = (Result) results.elementAt(i);
			if (rp.isReady_to_report() && rp.getState() < Macro.RESULT_FILES_UPLOADED) {
				continue;
			}
			WorkUnit wup = rp.getWup();
			switch (rp.getState()) {
			case Macro.RESULT_NEW:
				rp.setState(Macro.RESULT_FILES_DOWNLOADING);
				action = true;
				break;
			case Macro.RESULT_FILES_DOWNLOADING:
				// A failure on any input or app file ends the result with that file's error code.
				if (wup.had_failure(failnum) || had_failure(wup.getAvp().getApp_files(), failnum)) {
					report_result_error(rp, failnum.value, "Couldn't get input files");
					action = true;
				} else if (files_present(wup.getInput_files()) && files_present(wup.getAvp().getApp_files())) {
					rp.setState(Macro.RESULT_FILES_DOWNLOADED);
					action = true;
				}
				break;
			case Macro.RESULT_COMPUTE_DONE:
				rp.setState(Macro.RESULT_FILES_UPLOADING);
				action = true;
				break;
			case Macro.RESULT_FILES_UPLOADING:
				if (rp.is_upload_done()) {
					rp.setState(Macro.RESULT_FILES_UPLOADED);
					rp.setReady_to_report(true);
					action = true;
				}
				break;
			}
		}
		if (action) {
			set_client_state_dirty("update_results");
		}
		return action;
	}

	// start a task for a result whose files are present, in a free slot.
	private boolean start_apps() {
		for (int i = 0; i < results.size(); i++) {
			Result rp = (Result) results.elementAt(i);
			if (rp.getState() != Macro.RESULT_FILES_DOWNLOADED || rp.isIs_active() || rp.isReady_to_report()) {
				continue;
			}
			int slot = active_tasks.get_free_slot(global_prefs.getMax_cpus());
			if (slot < 0) {
				return false;
			}
			PublicFunctions.make_slot_dir(slot);
			Active_Task atp = new Active_Task();
			atp.setSlot(slot);
			atp.init(rp);
			PublicFunctions.msg_printf(rp.getProject(), Macro.MSG_INFO, "Starting result " + rp.getName() + " using "
					+ rp.getApp().getName() + " version " + rp.getWup().getVersion_num());
			int retval = active_tasks.insert(atp);
			if (retval != 0) {
				report_result_error(rp, retval, "Couldn't start app: " + retval);
			} else {
				rp.setIs_active(true);
			}
			set_client_state_dirty("start_apps");
			return true;
		}
		return false;
	}

	// the tasks that have ended: check their outputs and take them out of the set.
	private boolean handle_finished_apps() {
		boolean action = false;
		Vector tasks = active_tasks.getActive_tasks();
		for (int i = tasks.size() - 1; i >= 0; i--) {
			Active_Task atp = (Active_Task) tasks.elementAt(i);
			int state = atp.getState();
			if (state != Macro.PROCESS_EXITED && state != Macro.PROCESS_WAS_SIGNALED
					&& state != Macro.PROCESS_ABORTED && state != Macro.PROCESS_COULDNT_START) {
				continue;
			}
			app_finished(atp);
			active_tasks.remove(atp);
			atp.getResult().setIs_active(false);
			action = true;
		}
		if (action) {
			set_client_state_dirty("handle_finished_apps");
		}
		return action;
	}

	/**
	 * An absent output file, or one over max_nbytes when that is above 0, ends the result with an
	 * error. Since report_result_error records only the first error, later files add no message.
	 * Good files get their size, MD5 and FILE_PRESENT.
	 */
	private void app_finished(Active_Task atp) {
		Result rp = atp.getResult();
		for (int i = 0; i < rp.getOutput_files().size(); i++) {
			File_Info fip = ((File_Ref) rp.getOutput_files().elementAt(i)).getFile_info();
			_String path = new _String();
			PublicFunctions.get_pathname(fip, path);
			_double size = new _double();
			if (PublicFunctions.file_size(path.value, size) != 0) {
				report_result_error(rp, Macro.ERR_FOPEN, "Output file " + fip.getName() + " absent");
				continue;
			}
			if (fip.getMax_nbytes() > 0 && size.value > fip.getMax_nbytes()) {
				report_result_error(rp, Macro.ERR_FILE_TOO_BIG, "Output file " + fip.getName()
						+ " exceeds size limit");
				continue;
			}
			_String md5 = new _String();
			PublicFunctions.md5_file(path.value, md5, size);
			fip.setNbytes(size.value);
			fip.setMd5_cksum(md5.value);
			fip.setStatus(Macro.FILE_PRESENT);
		}
		// Never moves a result back when it is already past COMPUTE_DONE.
		if (rp.getState() < Macro.RESULT_COMPUTE_DONE) {
			rp.setState(Macro.RESULT_COMPUTE_DONE);
		}
		PublicFunctions.msg_printf(rp.getProject(), Macro.MSG_INFO, "Computation for result " + rp.getName() + " finished");
	}

	// end the result with an error: it is reported with the message in its stderr text.
	public int report_result_error(Result rp, int err_num, String msg) {
		if (rp.isReady_to_report()) {
			return 0;
		}
		if (err_num != 0) {
			rp.setExit_status(err_num);
		}
		String text = "<message>\n" + msg + "\n</message>\n"
				+ "<exit_status>" + rp.getExit_status() + "</exit_status>\n";
		if (rp.getState() < Macro.RESULT_FILES_DOWNLOADED) {
			_String errors = new _String();
			rp.getWup().get_file_errors(errors);
			text += errors.value;
		} else if (rp.getState() == Macro.RESULT_FILES_DOWNLOADED) {
			rp.setState(Macro.RESULT_COMPUTE_DONE);
		}
		rp.setStderr_out(rp.getStderr_out() + text);
		rp.setReady_to_report(true);
		PublicFunctions.msg_printf(rp.getProject(), Macro.MSG_ERROR, "Unrecoverable error for result " + rp.getName()
				+ " (" + msg + ")");
		set_client_state_dirty("report_result_error");
		return 0;
	}

	// remove acknowledged results, then the workunits and files nothing uses any more.
	private boolean garbage_collect() {
		boolean action = false;
		for (int i = results.size() - 1; i >= 0; i--) {
			Result rp = (Result) results.elementAt(i);
			if (rp.isGot_server_ack() && !rp.isIs_active()) {
				results.remove(i);
				action = true;
			}
		}
		Vector used = new Vector();
		for (int i = 0; i < results.size(); i++) {
			Result rp = (Result) results.elementAt(i);
			used.add(rp.getWup());
			add_file_infos(used, rp.getOutput_files());
		}
		for (int i = workunits.size() - 1; i >= 0; i--) {
			WorkUnit wup = (WorkUnit) workunits.elementAt(i);
			if (!used.contains(wup)) {
				workunits.remove(i);
				action = true;
			} else {
				add_file_infos(used, wup.getInput_files());
			}
		}
		for (int i = 0; i < app_versions.size(); i++) {
			add_file_infos(used, ((App_Version) app_versions.elementAt(i)).getApp_files());
		}
		for (int i = 0; i < projects.size(); i++) {
			add_file_infos(used, ((Project) projects.elementAt(i)).getUser_files());
		}
		for (int i = file_infos.size() - 1; i >= 0; i--) {
			File_Info fip = (File_Info) file_infos.elementAt(i);
			if (!used.contains(fip) && !fip.isSticky() && fip.getPers_file_xfer() == null) {
				fip.delete_file();
				file_infos.remove(i);
				action = true;
			}
		}
		if (action) {
			set_client_state_dirty("garbage_collect");
		}
		return action;
	}

	/**
	 * Duplicates in used do no harm; it is only tested with contains.
	 */
	private static void add_file_infos(Vector used, Vector file_refs) {
		for (int i = 0; i < file_refs.size(); i++) {
			used.add(((File_Ref) file_refs.elementAt(i)).getFile_info());
		}
	}

	// CPU seconds the workunit will take on this host.
	public double estimate_cpu_time(WorkUnit wup) {
		double fpops = host_info.getP_fpops() > 0 ? host_info.getP_fpops() : Macro.DEFAULT_FPOPS;
		return wup.getRsc_fpops_est() / fpops;
	}

	// start the tasks read from the state file again, once.
	public synchronized void restart_tasks() {
		if (tasks_restarted) {
			return;
		}
		tasks_restarted = true;
		active_tasks.restart_tasks();
	}

	/*******************************************************************
	 * benchmarks
	 ******************************************************************/

	public void fork_run_cpu_benchmarks() {
		if (benchmarks_running) {
			return;
		}
		benchmarks_running = true;
		new Benchmark_Thread().start();
	}

	// run the benchmarks and keep the figures in the host info.
	public void cpu_benchmarks() {
		benchmarks_running = true;
		PublicFunctions.guiOnBenchmarksBegin();
		PublicFunctions.msg_printf(null, Macro.MSG_INFO, "Running CPU benchmarks");
		_double fpops = new _double();
		_double iops = new _double();
		_double membw = new _double();
		int retval = PublicFunctions.run_double_prec_test(BENCHMARK_SECS, fpops);
		if (retval == 0) retval = PublicFunctions.run_int_test(BENCHMARK_SECS, iops);
		if (retval == 0) retval = PublicFunctions.run_mem_bandwidth_test(BENCHMARK_SECS, membw);
		if (retval != 0) {
			PublicFunctions.msg_printf(null, Macro.MSG_ERROR, "CPU benchmarks failed: " + retval);
			fpops.value = Macro.DEFAULT_FPOPS;
			iops.value = Macro.DEFAULT_IOPS;
			membw.value = Macro.DEFAULT_MEMBW;
		}
		host_info.setP_fpops(fpops.value);
		host_info.setP_iops(iops.value);
		host_info.setP_membw(membw.value);
		host_info.setP_fpop_err(retval);
		host_info.setP_calculated(PublicFunctions.dtime());
		PublicVariables.log_messages.printf(ClientMessages.DEBUG_MEASUREMENT, "CLIENT_STATE::cpu_benchmarks(): p_fpops "
				+ PublicFunctions.format(fpops.value) + ", p_iops " + PublicFunctions.format(iops.value) + ", p_membw "
				+ PublicFunctions.format(membw.value) + ", error " + retval + "\n");
		PublicFunctions.msg_printf(null, Macro.MSG_INFO, "Benchmark results: " + PublicFunctions.format(fpops.value / 1e6)
				+ " million floating point ops/sec, " + PublicFunctions.format(iops.value / 1e6)
				+ " million integer ops/sec, " + PublicFunctions.format(membw.value / 1e6)
				+ " million bytes/sec memory bandwidth");
		// The write takes the object's lock, as the synchronized methods do. benchmarks_running is
		// cleared only after the write, so work stays suspended until the figures are saved.
		synchronized (this) {
			set_client_state_dirty("cpu_benchmarks");
			write_state_file_if_needed();
		}
		benchmarks_running = false;
		PublicFunctions.guiOnBenchmarksEnd();
	}

	/*******************************************************************
	 * exit
	 ******************************************************************/

	public int net_sleep(double x) {
		return net_xfers.net_sleep(x);
	}

	public boolean time_to_exit() {
		return false;
	}

	// keep stdout.txt and stderr.txt below their size limits.
	public void trunc_stderr_stdout() {
		_double size = new _double();
		try {
			if (PublicFunctions.file_size(Macro.STDOUT_FILE_NAME, size) == 0
					&& size.value > Macro.MAX_STDOUT_FILE_SIZE) {
				System.out.flush();
				System.setOut(new PrintStream(new FileOutputStream(Macro.STDOUT_FILE_NAME)));
			}
			if (PublicFunctions.file_size(Macro.STDERR_FILE_NAME, size) == 0
					&& size.value > Macro.MAX_STDERR_FILE_SIZE) {
				System.err.flush();
				System.setErr(new PrintStream(new FileOutputStream(Macro.STDERR_FILE_NAME)));
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// write the state file and stop the tasks; the command-line client then exits.
	public void cleanup_and_exit() {
		int retval = write_state_file();
		if (retval != 0) {
			PublicFunctions.msg_printf(null, Macro.MSG_ERROR, "Couldn't write state file: " + retval);
		}
		active_tasks.exit_tasks(null);
		PublicFunctions.msg_printf(null, Macro.MSG_INFO, "Exiting");
		if (PublicVariables.g_myWnd == null) {
			System.exit(0);
		}
	}

	/*******************************************************************
	 * accessors
	 ******************************************************************/

	public Vector getProjects() {
		return projects;
	}
	public Vector getResults() {
		return results;
	}
	public Vector getFile_infos() {
		return file_infos;
	}
	public Active_Task_Set getActive_tasks() {
		return active_tasks;
	}
	public Net_Xfer_Set getNet_xfers() {
		return net_xfers;
	}
	public File_Xfer_Set getFile_xfers() {
		return file_xfers;
	}
	public Pers_File_Xfer_Set getPers_file_xfers() {
		return pers_file_xfers;
	}
	public Global_Prefs getGlobal_prefs() {
		return global_prefs;
	}
	public Host_Info getHost_Info() {
		return host_info;
	}
	public String getHost_venue() {
		return host_venue;
	}
	public int getCore_client_major_version() {
		return core_client_major_version;
	}
	public int getCore_client_minor_version() {
		return core_client_minor_version;
	}
	public int getFile_xfer_giveup_period() {
		return file_xfer_giveup_period;
	}
	public int getPers_retry_delay_min() {
		return pers_retry_delay_min;
	}
	public int getPers_retry_delay_max() {
		return pers_retry_delay_max;
	}
	public boolean isExit_before_upload() {
		return exit_before_upload;
	}
	public boolean isRequested_exit() {
		return requested_exit;
	}
	public void setRequested_exit(boolean requested_exit) {
		this.requested_exit = requested_exit;
	}
	public int getUser_run_request() {
		return user_run_request;
	}
	/**
	 * Marks the state dirty so the new mode is saved; it takes effect at the next
	 * check_suspend_activities.
	 */
	public void setUser_run_request(int user_run_request) {
		this.user_run_request = user_run_request;
		set_client_state_dirty("setUser_run_request");
	}
	public boolean isActivities_suspended() {
		return activities_suspended;
	}
	public boolean isPrevious_activities_suspended() {
		return previous_activities_suspended;
	}
	public boolean isUse_http_proxy() {
		return use_http_proxy;
	}
	/**
	 * The proxy setters do not mark the state dirty; start_http_op reads the current values each
	 * time a scheduler operation starts.
	 */
	public void setUse_http_proxy(boolean use_http_proxy) {
		this.use_http_proxy = use_http_proxy;
	}
	public boolean isUse_http_proxy_auth() {
		return use_http_proxy_auth;
	}
	public void setUse_http_proxy_auth(boolean use_http_proxy_auth) {
		this.use_http_proxy_auth = use_http_proxy_auth;
	}
	public String getProxy_server_name() {
		return proxy_server_name;
	}
	public void setProxy_server_name(String proxy_server_name) {
		this.proxy_server_name = proxy_server_name;
	}
	public int getProxy_server_port() {
		return proxy_server_port;
	}
	public void setProxy_server_port(int proxy_server_port) {
		this.proxy_server_port = proxy_server_port;
	}
	public String getProxy_user() {
		return proxy_user;
	}
	public void setProxy_user(String proxy_user) {
		this.proxy_user = proxy_user;
	}
	public String getProxy_pass() {
		return proxy_pass;
	}
	public void setProxy_pass(String proxy_pass) {
		this.proxy_pass = proxy_pass;
	}
}
