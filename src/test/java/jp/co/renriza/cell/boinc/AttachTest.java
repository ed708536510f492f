/*
 * Drives Client_State through attaching and scheduler replies. Some tests run the client loop
 * against a StandInServer, while others write a reply file and call handle_scheduler_reply
 * directly. The attach, run_until and run_capturing helpers from ClientTestBase handle the setup
 * and loop, and the checks cover a success, a wrong key, an unreachable host, backoff after a
 * failed contact, duplicate and broken replies, cleanup after acks, and preferences.
 */
package jp.co.renriza.cell.boinc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;

import org.junit.Test;

import server.StandInServer;

public class AttachTest extends ClientTestBase {
	@Test
	public void attach_gets_names_credit_and_work() throws Exception {
		start_server("server-data");
		// attach runs init and add_project, so the project is tentative until its first scheduler
		// reply has been handled.
		final Project p = attach(StandInServer.DEFAULT_KEY);
		assertTrue(p.isTentative());
		_String account = new _String();
		PublicFunctions.get_account_filename(p.getMaster_url(), account);
		assertTrue(new File(account.value).exists());
		// The flags file is written after init, so read_log_flags has to run again before
		// sched_op_debug takes effect.
		write(Macro.LOG_FLAGS_FILE, "<log_flags>\n<sched_op_debug/>\n</log_flags>\n");
		PublicFunctions.read_log_flags();
		// run_capturing makes a new message sink after redirecting System.out, so the debug lines
		// end up in the returned text.
		String log = run_capturing(() -> cs.getResults().size() > 0, 30);
		assertTrue(log, log.contains("[DEBUG_SCHED_OP   ] CLIENT_STATE::start_scheduler_op(): request to "
				+ server.getUrl() + "scheduler, work_req_seconds 0"));
		assertTrue(log, log.contains("scheduler reply from " + server.getUrl() + ", retval 0"));

		// A handled reply clears tentative here and also in the account file, as the check on
		// <tentative/> below confirms.
		assertFalse(p.isTentative());
		assertEquals(server.getUrl() + "scheduler", p.getScheduler_urls().get(0));
		assertEquals(StandInServer.PROJECT_NAME, p.getProject_name());
		assertEquals(StandInServer.DEFAULT_USER, p.getUser_name());
		assertTrue(p.getHostid() > 0);
		Result r = (Result) cs.getResults().get(0);
		assertNotNull(r.getWup().getAvp());
		assertEquals("<color>blue</color>", p.getProject_specific_prefs().trim());
		String state = read(Macro.STATE_FILE_NAME);
		assertTrue(state.contains("<scheduler_url>" + server.getUrl() + "scheduler</scheduler_url>"));
		assertTrue(state.contains("<name>" + r.getName() + "</name>"));
		assertTrue(state.contains("<app_name>primes</app_name>"));
		assertFalse(read(account.value).contains("<tentative/>"));

		// Update (the project pop-up) makes a new contact at once
		int seqno = p.getRpc_seqno();
		// A pending request with a minimum time of now is due at once, so the loop must raise
		// rpc_seqno and then clear the pending flag.
		p.setSched_rpc_pending(true);
		p.setMin_rpc_time(new java.util.Date());
		assertTrue(run_until(() -> p.getRpc_seqno() > seqno && !p.isSched_rpc_pending(), 10));
	}

	@Test
	public void wrong_key_fails_to_log_in_and_detaches() throws Exception {
		start_server("server-data");
		// With a wrong key, the project is dropped from the list and its account_ file is deleted.
		attach("not-the-key");
		String out = run_capturing(() -> cs.getProjects().size() == 0, 20);
		assertTrue(out, out.contains("failed to log in"));
		assertEquals(0, new File(".").list((d, n) -> n.startsWith("account_")).length);
	}

	@Test
	public void no_server_means_no_main_page() throws Exception {
		// This takes a free port and closes it again, so nothing is listening there when the
		// client connects.
		ServerSocket s = new ServerSocket(0);
		int port = s.getLocalPort();
		s.close();
		write_benchmarked_state();
		cs.init();
		assertEquals(0, cs.add_project("127.0.0.1:" + port, "k"));
		assertEquals(Macro.ERR_ALREADY_ATTACHED, cs.add_project("http://127.0.0.1:" + port + "/", "k"));
		String out = run_capturing(() -> cs.getProjects().size() == 0, 30);
		assertTrue(out, out.contains("couldn't get main page"));
	}

	@Test
	public void failed_rpc_backs_off() throws Exception {
		start_server("server-data");
		final Project p = attach(StandInServer.DEFAULT_KEY);
		assertTrue(run_until(() -> !p.isTentative(), 20));
		server.stop();
		// Setting server to null stops the @After method from stopping the server a second time.
		server = null;
		p.setSched_rpc_pending(true);
		// A minimum time of Date(0) makes the request due on the first pass of the loop.
		p.setMin_rpc_time(new java.util.Date(0));
		long before = System.currentTimeMillis();
		assertTrue(run_until(() -> p.getNrpc_failures() == 1, 30));
		// The new minimum time has to be at least SCHED_RETRY_DELAY_MIN seconds after the start,
		// less one second of slack for rounding.
		assertTrue(p.getMin_rpc_time().getTime() >= before + Macro.SCHED_RETRY_DELAY_MIN * 1000L - 1000);
		assertTrue(p.isSched_rpc_pending());
	}

	static final String REPLY_HEAD = "<scheduler_reply>\n<project_name>P</project_name>\n<user_name>u</user_name>\n"
			+ "<user_total_credit>3</user_total_credit>\n<hostid>5</hostid>\n";
	/**
	 * This holds one app, three file_infos, an app_version whose main program is a.class, one
	 * workunit reading in, and one result writing out. Its URLs point at port 9, which is never
	 * contacted.
	 */
	static final String WORK = "<app>\n<name>a</name>\n</app>\n"
			+ "<file_info>\n<name>a.class</name>\n<url>http://127.0.0.1:9/a.class</url>\n</file_info>\n"
			+ "<file_info>\n<name>in</name>\n<url>http://127.0.0.1:9/in</url>\n</file_info>\n"
			+ "<file_info>\n<name>out</name>\n<generated_locally/>\n<upload_when_present/>\n</file_info>\n"
			+ "<app_version>\n<app_name>a</app_name>\n<version_num>1</version_num>\n"
			+ "<file_ref>\n<file_name>a.class</file_name>\n<main_program/>\n</file_ref>\n</app_version>\n"
			+ "<workunit>\n<name>wu</name>\n<app_name>a</app_name>\n<version_num>1</version_num>\n"
			+ "<file_ref>\n<file_name>in</file_name>\n</file_ref>\n</workunit>\n"
			+ "<result>\n<name>r</name>\n<wu_name>wu</wu_name>\n<file_ref>\n<file_name>out</file_name>\n</file_ref>\n</result>\n";

	/**
	 * The account file is written before init so the project exists. The reply goes in the file
	 * that handle_scheduler_reply reads.
	 */
	private Project project_with_reply(String reply) throws Exception {
		write("account_127.0.0.1_9.xml", "<account>\n<master_url>http://127.0.0.1:9/</master_url>\n"
				+ "<authenticator>k</authenticator>\n</account>\n");
		write_benchmarked_state();
		cs.init();
		write(Macro.SCHED_OP_RESULT_FILE, reply);
		return cs.lookup_project("http://127.0.0.1:9/");
	}

	@Test
	public void reply_items_are_added_once_and_linked() throws Exception {
		Project p = project_with_reply(REPLY_HEAD + WORK + "<request_delay>100</request_delay>\n</scheduler_reply>\n");
		assertEquals(0, cs.handle_scheduler_reply(p));
		// Handling the same reply twice still leaves one result and three file_infos, so items
		// already known are not added again.
		assertEquals(0, cs.handle_scheduler_reply(p));
		assertEquals(1, cs.getResults().size());
		assertEquals(3, cs.getFile_infos().size());
		Result r = cs.lookup_result(p, "r");
		assertEquals("wu", r.getWup().getName());
		assertEquals(1, r.getWup().getAvp().getVersion_num());
		assertEquals(5, p.getHostid());
		assertEquals(3.0, p.getUser_total_credit(), 0);
		// A request_delay of 100 seconds must push the minimum time past now plus 90 seconds,
		// which leaves 10 seconds of slack.
		assertTrue(p.getMin_rpc_time().getTime() > System.currentTimeMillis() + 90000);
		assertTrue(p.waiting_until_min_rpc_time(new java.util.Date()));

		// a workunit whose app version is missing is not added
		write(Macro.SCHED_OP_RESULT_FILE, REPLY_HEAD + "<workunit>\n<name>wu2</name>\n<app_name>a</app_name>\n"
				+ "<version_num>9</version_num>\n</workunit>\n</scheduler_reply>\n");
		// The reply still counts as handled, but the workunit that asks for version 9 is dropped.
		assertEquals(0, cs.handle_scheduler_reply(p));
		assertNull(cs.lookup_workunit(p, "wu2"));

		// a reply that isn't one is an error
		write(Macro.SCHED_OP_RESULT_FILE, "<html>busy</html>\n");
		// Text that is not a scheduler_reply must return a nonzero code.
		assertTrue(cs.handle_scheduler_reply(p) != 0);
	}

	@Test
	public void acks_end_results_and_their_files() throws Exception {
		Project p = project_with_reply(REPLY_HEAD + WORK + "</scheduler_reply>\n");
		cs.handle_scheduler_reply(p);
		Result r = cs.lookup_result(p, "r");
		cs.lookup_file_info(p, "in").setStatus(Macro.FILE_PRESENT);
		cs.lookup_file_info(p, "a.class").setStatus(Macro.FILE_PRESENT);
		r.setState(Macro.RESULT_FILES_UPLOADED);
		r.setReady_to_report(true);
		write(Macro.SCHED_OP_RESULT_FILE, REPLY_HEAD + "<result_ack>\n<name>r</name>\n</result_ack>\n</scheduler_reply>\n");
		cs.handle_scheduler_reply(p);
		assertTrue(r.isGot_server_ack());
		// The contact is pushed 100 seconds ahead, so do_something only cleans up and never tries
		// to reach port 9.
		p.setMin_rpc_time(new java.util.Date(System.currentTimeMillis() + 100000));
		cs.do_something();
		assertEquals(0, cs.getResults().size());
		// Once acked, the result, its workunit and the in and out files are removed, while
		// a.class, which the app version uses, stays.
		assertNull(cs.lookup_workunit(p, "wu"));
		assertNull(cs.lookup_file_info(p, "in"));
		assertNull(cs.lookup_file_info(p, "out"));
		assertNotNull(cs.lookup_file_info(p, "a.class"));
	}

	@Test
	public void preferences_from_the_reply_are_applied() throws Exception {
		// The home venue overrides work_buf_min_days, so the value becomes 4 rather than 2. The
		// app_file with open_name logo and timestamp 1 shows up as the file named logo_1.
		Project p = project_with_reply(REPLY_HEAD + "<host_venue>home</host_venue>\n<global_preferences>\n"
				+ "<work_buf_min_days>2</work_buf_min_days>\n<venue name=\"home\">\n<work_buf_min_days>4</work_buf_min_days>\n"
				+ "</venue>\n</global_preferences>\n<project_preferences>\n<mod_time>7</mod_time>\n<project_specific>\n"
				+ "<app_file>\n<timestamp>1</timestamp>\n<open_name>logo</open_name>\n<url>http://127.0.0.1:9/logo</url>\n"
				+ "</app_file>\n</project_specific>\n</project_preferences>\n</scheduler_reply>\n");
		assertEquals(0, cs.handle_scheduler_reply(p));
		assertEquals("home", cs.getHost_venue());
		assertTrue(read(Macro.GLOBAL_PREFS_FILE_NAME).contains("<work_buf_min_days>4"));
		assertEquals(4.0, cs.getGlobal_prefs().getWork_buf_min_days(), 0);
		assertTrue(read("account_127.0.0.1_9.xml").contains("<mod_time>7</mod_time>"));
		assertEquals(1, p.getUser_files().size());
		assertNotNull(cs.lookup_file_info(p, "logo_1"));
		// the preferences' time goes with each request, also after a new start
		Project back = new Project();
		// A fresh Project that reads only the account file must still send the prefs_mod_time of
		// 7.
		back.setMaster_url(p.getMaster_url());
		assertEquals(0, back.parse_account_file());
		cs.make_scheduler_request(back);
		assertTrue(read(Macro.SCHED_OP_REQUEST_FILE).contains("<prefs_mod_time>7</prefs_mod_time>"));
	}
}
