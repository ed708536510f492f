package jp.co.renriza.cell.boinc;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;

import server.StandInServer;

/**
 * Each test starts in an empty working directory (the client keeps its files there) with a fresh
 * client state, as the clients' main functions make it.
 */
public abstract class ClientTestBase {
	protected Client_State cs;
	protected StandInServer server;

	@Before
	public void fresh_client() throws IOException {
		// This deletes everything in the working directory, so tests must run in a scratch
		// directory.
		for (File f : new File(".").getAbsoluteFile().listFiles()) {
			delete(f);
		}
		// The client keeps its state in static fields shared by all tests in the JVM, so each is
		// reset here.
		PublicVariables.g_myWnd = null;
		PublicVariables.log_flags = new Log_Flags();
		PublicVariables.log_messages = new ClientMessages();
		cs = new Client_State();
		PublicVariables.gstate = cs;
	}

	@After
	public void stop_server() {
		if (server != null) {
			server.stop();
		}
		// Any app processes started are ended so they do not outlive the test.
		cs.getActive_tasks().exit_tasks(null);
	}

	static void delete(File f) {
		if (f.isDirectory()) {
			for (File c : f.listFiles()) {
				delete(c);
			}
		}
		// Children go first, because File.delete fails on a directory that is not empty.
		f.delete();
	}

	static void write(String path, String text) throws IOException {
		FileOutputStream out = new FileOutputStream(path);
		// Each char becomes one byte, and chars above U+00FF cannot be written this way.
		out.write(text.getBytes(StandardCharsets.ISO_8859_1));
		out.close();
	}

	static String read(String path) throws IOException {
		return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.ISO_8859_1);
	}

	// a state file with benchmark figures, so init() runs no benchmarks.
	static void write_benchmarked_state() throws IOException {
		write(Macro.STATE_FILE_NAME, "<client_state>\n<host_info>\n<p_fpops>1000000000</p_fpops>\n"
				+ "<p_calculated>" + (System.currentTimeMillis() / 1000) + "</p_calculated>\n</host_info>\n</client_state>\n");
	}

	protected void start_server(String dir) throws IOException {
		server = new StandInServer(new File(dir));
		server.range = 20000;
		server.start(0);
	}

	// attach to the stand-in server through the client's own add_project.
	protected Project attach(String key) throws IOException {
		write_benchmarked_state();
		cs.init();
		cs.add_project(server.getUrl(), key);
		return cs.lookup_project(server.getUrl());
	}

	// what the client prints, its debug messages included, while the loop runs
	protected String run_capturing(Condition c, double seconds) {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// Autoflush, so everything printed is in buf when it is read.
		System.setOut(new PrintStream(buf, true));
		PublicVariables.log_messages = new ClientMessages();
		try {
			assertTrue(run_until(c, seconds));
		} finally {
			// Restored even when the assertion fails.
			System.setOut(out);
		}
		return buf.toString();
	}

	interface Condition {
		boolean holds();
	}

	// run the client's loop, as the command-line client does, until the condition holds.
	protected boolean run_until(Condition c, double seconds) {
		long end = System.currentTimeMillis() + (long) (seconds * 1000);
		while (System.currentTimeMillis() < end) {
			if (c.holds()) {
				return true;
			}
			// do_something returns false when nothing was done. Sleeping then keeps the loop from
			// spinning.
			if (!cs.do_something()) {
				cs.net_sleep(0.05);
				PublicFunctions.boinc_sleep(0.02);
			}
		}
		// One last check, so a condition met on the final pass still counts.
		return c.holds();
	}
}
