package jp.co.renriza.cell.boinc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import server.StandInServer;

public class ProjectCommandsTest extends ClientTestBase {
	private Project with_work() throws Exception {
		start_server("server-data");
		final Project p = attach(StandInServer.DEFAULT_KEY);
		assertTrue(run_until(() -> cs.getResults().size() > 0
				&& ((Result) cs.getResults().get(0)).getState() >= Macro.RESULT_FILES_DOWNLOADED, 30));
		return p;
	}

	private String project_dir(Project p) {
		_String dir = new _String();
		PublicFunctions.get_project_dir(p, dir);
		return dir.value;
	}

	private String account_file(Project p) {
		_String path = new _String();
		PublicFunctions.get_account_filename(p.getMaster_url(), path);
		return path.value;
	}

	@Test
	public void reset_clears_the_work_and_asks_for_more() throws Exception {
		final Project p = with_work();
		final Result old = (Result) cs.getResults().get(0);
		cs.reset_project(p);
		assertEquals(0, cs.getResults().size());
		assertEquals(0, cs.getFile_infos().size());
		assertEquals(0, cs.getActive_tasks().getActive_tasks().size());
		assertEquals(0, new File(project_dir(p)).list().length);
		assertTrue(new File(account_file(p)).exists());
		assertTrue(cs.getProjects().contains(p));
		assertTrue(run_until(() -> cs.getResults().size() > 0 && !cs.getResults().contains(old), 20));
	}

	@Test
	public void detach_removes_the_project_and_its_files() throws Exception {
		Project p = with_work();
		cs.detach_project(p);
		assertEquals(0, cs.getProjects().size());
		assertEquals(0, cs.getResults().size());
		assertEquals(0, cs.getPers_file_xfers().getPers_file_xfers().size());
		assertFalse(new File(account_file(p)).exists());
		assertFalse(new File(project_dir(p)).exists());
		assertFalse(read(Macro.STATE_FILE_NAME).contains("<project>"));
	}

	@Test
	public void command_line_options_act_on_the_project() throws Exception {
		final Project p = with_work();
		// a task saved as Ctrl-C leaves it
		assertTrue(run_until(() -> ((Result) cs.getResults().get(0)).isIs_active(), 20));
		cs.write_state_file();
		cs.getActive_tasks().exit_tasks(null);
		assertTrue(read(Macro.STATE_FILE_NAME).contains("<active_task>"));

		String out = CommandLineTest.run_client("-reset_project", "http://127.0.0.1:1/");
		assertTrue(out, out.contains("not found"));
		CommandLineTest.run_client("-reset_project", p.getMaster_url());
		assertFalse(read(Macro.STATE_FILE_NAME).contains("<result>"));
		assertFalse(read(Macro.STATE_FILE_NAME).contains("<active_task>"));
		assertEquals(0, new File(project_dir(p)).list().length);
		assertTrue(new File(account_file(p)).exists());
		CommandLineTest.run_client("-detach_project", p.getMaster_url());
		assertFalse(new File(account_file(p)).exists());
		assertFalse(read(Macro.STATE_FILE_NAME).contains("<project>"));

		// -update_prefs contacts the project at once
		cs = new Client_State();
		PublicVariables.gstate = cs;
		final Project again = attach(StandInServer.DEFAULT_KEY);
		assertTrue(run_until(() -> !again.isTentative(), 20));
		cs.write_state_file();
		cs.getActive_tasks().exit_tasks(null);
		final int seqno = again.getRpc_seqno();
		cs = new Client_State();
		PublicVariables.gstate = cs;
		cs.init();
		final Project read_back = cs.lookup_project(again.getMaster_url());
		read_back.setMin_rpc_time(new java.util.Date(System.currentTimeMillis() + 1000000));
		cs.parse_cmdline(2, new String[] { "-update_prefs", again.getMaster_url() });
		assertTrue(run_until(() -> read_back.getRpc_seqno() > seqno, 20));
	}

	@Test
	public void transfers_and_scheduler_go_through_the_proxy() throws Exception {
		final List<String> seen = Collections.synchronizedList(new ArrayList<String>());
		HttpServer proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		proxy.createContext("/", ex -> {
			seen.add(ex.getRequestMethod() + " " + ex.getRequestURI() + " "
					+ ex.getRequestHeaders().getFirst("Proxy-Authorization"));
			HttpURLConnection c = (HttpURLConnection) ex.getRequestURI().toURL().openConnection(Proxy.NO_PROXY);
			c.setRequestMethod(ex.getRequestMethod());
			if (ex.getRequestHeaders().getFirst("Range") != null) {
				c.setRequestProperty("Range", ex.getRequestHeaders().getFirst("Range"));
			}
			if (ex.getRequestMethod().equals("POST")) {
				c.setDoOutput(true);
				OutputStream body = c.getOutputStream();
				body.write(ex.getRequestBody().readAllBytes());
				body.close();
			}
			int status = c.getResponseCode();
			InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream();
			byte[] data = in == null ? new byte[0] : in.readAllBytes();
			ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
			ex.getResponseBody().write(data);
			ex.close();
		});
		proxy.start();
		try {
			start_server("server-data");
			final Project p = attach(StandInServer.DEFAULT_KEY);
			assertTrue(run_until(() -> !p.isTentative(), 20));
			assertEquals(0, seen.size());

			cs.setUse_http_proxy(true);
			cs.setProxy_server_name("127.0.0.1");
			cs.setProxy_server_port(proxy.getAddress().getPort());
			cs.setUse_http_proxy_auth(true);
			cs.setProxy_user("user");
			cs.setProxy_pass("secret");
			p.setSched_rpc_pending(true);
			p.setMin_rpc_time(new java.util.Date());
			assertTrue(run_until(() -> cs.getResults().size() > 0
					&& ((Result) cs.getResults().get(0)).getState() >= Macro.RESULT_FILES_DOWNLOADED, 30));
			String auth = "Basic " + Base64.getEncoder().encodeToString("user:secret".getBytes());
			assertTrue(seen.toString(), seen.contains("POST " + server.getUrl() + "scheduler " + auth));
			assertTrue(seen.toString(), seen.contains("GET " + server.getUrl() + "download/primes_100.class " + auth));
		} finally {
			proxy.stop(0);
		}
	}
}
