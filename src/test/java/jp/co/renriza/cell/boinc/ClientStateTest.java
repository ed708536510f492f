/*
 * Tests Client_State's reading of account and state files, covering how items are linked, how
 * state is written back and read by a second client, and how items are dropped. Further tests
 * cover run modes, benchmarks, log flags, Language lookups and a few PublicFunctions helpers, each
 * in the empty directory that ClientTestBase prepares.
 */
package jp.co.renriza.cell.boinc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Calendar;

import org.junit.Test;

public class ClientStateTest extends ClientTestBase {
	/**
	 * Port 9 is never contacted, since these tests only read and write files.
	 */
	static final String URL = "http://127.0.0.1:9/";

	/**
	 * p_calculated is set to now so that init runs no benchmarks. The workunit's rsc_fpops_est of
	 * 4e9 divided by the p_fpops of 2e9 gives the 2.0 seconds that estimate_cpu_time returns
	 * below.
	 */
	static final String STATE = "<client_state>\n"
			+ "<host_info>\n<p_fpops>2000000000</p_fpops>\n<p_calculated>" + (System.currentTimeMillis() / 1000)
			+ "</p_calculated>\n</host_info>\n"
			+ "<project>\n<scheduler_url>" + URL + "scheduler</scheduler_url>\n<master_url>" + URL + "</master_url>\n"
			+ "<project_name>P</project_name>\n<user_name>u</user_name>\n<user_total_credit>12.5</user_total_credit>\n"
			+ "<hostid>7</hostid>\n</project>\n"
			+ "<app>\n<name>a</name>\n</app>\n"
			+ "<file_info>\n<name>a.class</name>\n<status>1</status>\n</file_info>\n"
			+ "<file_info>\n<name>in</name>\n<status>1</status>\n</file_info>\n"
			+ "<file_info>\n<name>out</name>\n<generated_locally/>\n<upload_when_present/>\n</file_info>\n"
			+ "<app_version>\n<app_name>a</app_name>\n<version_num>100</version_num>\n"
			+ "<file_ref>\n<file_name>a.class</file_name>\n<main_program/>\n</file_ref>\n</app_version>\n"
			+ "<workunit>\n<name>wu</name>\n<app_name>a</app_name>\n<version_num>100</version_num>\n"
			+ "<rsc_fpops_est>4000000000</rsc_fpops_est>\n"
			+ "<file_ref>\n<file_name>in</file_name>\n<open_name>in</open_name>\n</file_ref>\n</workunit>\n"
			+ "<result>\n<name>r</name>\n<wu_name>wu</wu_name>\n<state>1</state>\n"
			+ "<file_ref>\n<file_name>out</file_name>\n</file_ref>\n</result>\n"
			+ "<host_venue>home</host_venue>\n<user_run_request>3</user_run_request>\n"
			+ "</client_state>\n";

	private void write_account() throws Exception {
		// The master_url has neither scheme nor trailing slash and is read as the URL with both.
		// The tentative tag leaves the master page fetch pending.
		write("account_127.0.0.1_9.xml", "<account>\n<master_url>127.0.0.1:9</master_url>\n"
				+ "<authenticator>key1</authenticator>\n<tentative/>\n</account>\n");
	}

	@Test
	public void account_files_are_read_as_projects() throws Exception {
		write_account();
		// A file named account_ that does not parse is ignored, so only one project is read.
		write("account_bad.txt", "not an account");
		write_benchmarked_state();
		cs.init();
		assertEquals(1, cs.getProjects().size());
		Project p = (Project) cs.getProjects().get(0);
		assertEquals(URL, p.getMaster_url());
		assertEquals("key1", p.getAuthenticator());
		assertTrue(p.isTentative());
		assertTrue(p.isMaster_url_fetch_pending());
		// init makes a project directory named after the host and port, plus slot 0.
		assertTrue(new File("projects/127.0.0.1_9").isDirectory());
		assertTrue(new File("slots/0").isDirectory());
	}

	@Test
	public void state_file_is_read_linked_and_written_back() throws Exception {
		write_account();
		write(Macro.STATE_FILE_NAME, STATE);
		cs.init();

		Project p = cs.lookup_project(URL);
		assertEquals("P", p.getProject_name());
		assertEquals(12.5, p.getUser_total_credit(), 0);
		assertEquals(7, p.getHostid());
		assertEquals("home", cs.getHost_venue());
		assertEquals(3, cs.getUser_run_request());
		Result r = cs.lookup_result(p, "r");
		// assertSame checks that the links point to the very objects that the lookups return, not
		// to copies.
		assertSame(cs.lookup_workunit(p, "wu"), r.getWup());
		assertSame(cs.lookup_app(p, "a"), r.getApp());
		assertSame(cs.lookup_app_version(r.getApp(), 100), r.getWup().getAvp());
		assertSame(cs.lookup_file_info(p, "in"), ((File_Ref) r.getWup().getInput_files().get(0)).getFile_info());
		assertSame(r, cs.lookup_file_info(p, "out").getResult());
		assertEquals(2.0, cs.estimate_cpu_time(r.getWup()), 0);

		// a second client reads back what the first wrote
		cs.setUser_run_request(1);
		// These settings are written to the state file and must come back in a second
		// Client_State, which is made gstate before its init.
		cs.setUse_http_proxy(true);
		cs.setProxy_server_name("proxy.example");
		cs.setProxy_server_port(3128);
		cs.setProxy_user("user");
		assertEquals(0, cs.write_state_file());
		// Once write_state_file returns, the temporary file must be gone.
		assertFalse(new File(Macro.STATE_FILE_TEMP).exists());
		Client_State again = new Client_State();
		PublicVariables.gstate = again;
		again.init();
		Project p2 = again.lookup_project(URL);
		assertEquals("P", p2.getProject_name());
		assertEquals(1, again.getUser_run_request());
		assertTrue(again.isUse_http_proxy() && !again.isUse_http_proxy_auth());
		assertEquals("proxy.example:3128 user", again.getProxy_server_name() + ":"
				+ again.getProxy_server_port() + " " + again.getProxy_user());
		assertEquals("proxy.example", System.getProperty("http.proxyHost"));
		// Reading the state file sets the http.proxyHost property, so it is reset here to keep it
		// out of later tests.
		PublicFunctions.setProxy("", 80);
		assertEquals(2000000000, again.getHost_Info().getP_fpops(), 0);
		assertNotNull(again.lookup_result(p2, "r").getWup().getAvp());
		assertEquals("P", ((Project) again.getProjects().get(0)).get_project_name());
	}

	@Test
	public void items_of_a_project_without_account_file_are_dropped() throws Exception {
		// Without an account file, the project and every result and file_info from the state file
		// are dropped.
		write(Macro.STATE_FILE_NAME, STATE);
		cs.init();
		assertEquals(0, cs.getProjects().size());
		assertEquals(0, cs.getResults().size());
		assertEquals(0, cs.getFile_infos().size());
	}

	@Test
	public void run_modes_suspend_and_resume() throws Exception {
		write_benchmarked_state();
		cs.init();
		cs.setUser_run_request(Macro.USER_RUN_REQUEST_NEVER);
		// In never mode do_something reports that it did nothing. previous_activities_suspended
		// catches up one call later.
		assertFalse(cs.do_something());
		assertTrue(cs.isActivities_suspended());
		assertFalse(cs.isPrevious_activities_suspended());
		cs.do_something();
		assertTrue(cs.isPrevious_activities_suspended());
		assertTrue(read(Macro.STATE_FILE_NAME).contains("<user_run_request>3</user_run_request>"));

		cs.setUser_run_request(Macro.USER_RUN_REQUEST_ALWAYS);
		cs.do_something();
		assertFalse(cs.isActivities_suspended());

		// by preferences: outside the hours of the global preferences
		int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		// The hours run from one to two hours ahead, so the current hour falls outside them. For
		// example, at hour 23 they give start 0 and end 1. The second file starts at the current
		// hour, so work resumes.
		write(Macro.GLOBAL_PREFS_FILE_NAME, "<global_preferences>\n<start_hour>" + (hour + 1) % 24
				+ "</start_hour>\n<end_hour>" + (hour + 2) % 24 + "</end_hour>\n</global_preferences>\n");
		cs.getGlobal_prefs().parse_file("");
		cs.setUser_run_request(Macro.USER_RUN_REQUEST_AUTO);
		cs.do_something();
		assertTrue(cs.isActivities_suspended());
		write(Macro.GLOBAL_PREFS_FILE_NAME, "<global_preferences>\n<start_hour>" + hour
				+ "</start_hour>\n<end_hour>" + (hour + 1) % 24 + "</end_hour>\n</global_preferences>\n");
		cs.getGlobal_prefs().parse_file("");
		cs.do_something();
		assertFalse(cs.isActivities_suspended());
	}

	@Test
	public void benchmarks_are_stored_in_the_host_info() throws Exception {
		write(Macro.LOG_FLAGS_FILE, "<log_flags>\n<measurement_debug/>\n</log_flags>\n");
		PublicFunctions.read_log_flags();
		// This runs the benchmarks once and captures the measurement debug line that reports the
		// new p_fpops.
		String log = run_capturing(() -> { cs.cpu_benchmarks(); return true; }, 1);
		assertTrue(log, log.contains("[DEBUG_MEASUREMENT] CLIENT_STATE::cpu_benchmarks(): p_fpops "
				+ PublicFunctions.format(cs.getHost_Info().getP_fpops())));
		assertTrue(cs.getHost_Info().getP_fpops() > 0);
		assertTrue(cs.getHost_Info().getP_iops() > 0);
		assertTrue(cs.getHost_Info().getP_membw() > 0);
		assertTrue(cs.getHost_Info().getP_calculated() > 0);
		assertTrue(read(Macro.STATE_FILE_NAME).contains("<p_fpops>" + PublicFunctions.format(cs.getHost_Info().getP_fpops())));
	}

	@Test
	public void log_flags_turn_on_only_the_kinds_named() throws Exception {
		// Only the two named flags turn on, and a new Log_Flags has every flag off.
		write(Macro.LOG_FLAGS_FILE, "<log_flags>\n<state_debug/>\n<file_xfer/>\n</log_flags>\n");
		PublicFunctions.read_log_flags();
		assertTrue(PublicVariables.log_flags.isState_debug());
		assertTrue(PublicVariables.log_flags.isFile_xfer());
		assertFalse(PublicVariables.log_flags.isHttp_debug());
		assertFalse(new Log_Flags().isState_debug());
	}

	@Test
	public void language_lookups() throws Exception {
		_String out = new _String();
		Language none = new Language();
		// With no file, a lookup returns the key itself.
		none.read_language_file("missing.ini");
		none.get_translation("MENU-File", "Title", out, 0);
		assertEquals("Title", out.value);

		RandomAccessFile f = new RandomAccessFile("language.ini", "rw");
		// The keys are plain bytes and the Help title is in Windows-31J. contents2sjis decodes
		// them once read, and the spaces around = are trimmed.
		f.write("[MENU-File]\nTitle=File\nExit = Quit\n[MENU-Help]\nTitle=".getBytes("ISO-8859-1"));
		f.write("\u30d8\u30eb\u30d7\n".getBytes("Windows-31J"));
		f.close();
		Language lang = new Language();
		lang.read_language_file("language.ini");
		lang.contents2sjis();
		lang.get_translation("MENU-File", "Exit", out, 0);
		assertEquals("Quit", out.value);
		lang.get_translation("MENU-Help", "Title", out, 0);
		assertEquals("\u30d8\u30eb\u30d7", out.value);
		lang.get_translation("MENU-Help", "About...", out, 0);
		assertEquals("About...", out.value);
	}

	@Test
	public void command_line_records_files_and_credit_rules() throws Exception {
		String[] argv = new String[4];
		// The quoted 'b c' stays one argument, so three arguments fill the four slots.
		assertEquals(3, PublicFunctions.parse_command_line("-a 'b c' d", argv));
		assertEquals("d", argv[2]);
		_String record = new _String();
		assertTrue(PublicFunctions.extract_xml_record("<a>x</a>", "a", record));
		assertEquals(Macro.ERR_FOPEN, PublicFunctions.read_file_malloc("missing", record));

		// credit granted an hour ago averages to a day's rate
		_double avg = new _double();
		// 10 credits granted an hour ago make 10 per hour, or 10 × 24 = 240 per day, within 1.
		PublicFunctions.update_average_client((int) (System.currentTimeMillis() / 1000) - 3600, 10, avg, new _int());
		assertEquals(240, avg.value, 1);

		// a log file that cannot be opened leaves messages printable
		new Messages(new File("missing/log.txt")).printf(1, "still printed\n");
	}
}
