/*
 * Runs PublicFunctions' main in a separate JVM with the test's classpath, from the test's working
 * directory. start_client discards the output and hands back the running process, while run_client
 * returns everything the client prints to standard output once it exits. The tests check the
 * version and usage text, a benchmark run that the test ends by stopping the process, and the
 * project listing.
 */
package jp.co.renriza.cell.boinc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * The command-line client run as its user runs it, in the test's working directory.
 */
public class CommandLineTest extends ClientTestBase {
	static Process start_client(String... args) throws IOException {
		List<String> cmd = new ArrayList<String>(Arrays.asList(
				new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"), PublicFunctions.class.getName()));
		cmd.addAll(Arrays.asList(args));
		return new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.DISCARD)
				.redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
	}

	static String run_client(String... args) throws IOException, InterruptedException {
		List<String> cmd = new ArrayList<String>(Arrays.asList(
				new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"), PublicFunctions.class.getName()));
		cmd.addAll(Arrays.asList(args));
		Process p = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.DISCARD).start();
		// Closing stdin gives the client an ended input at once, and stdout is read completely
		// before waitFor.
		p.getOutputStream().close();
		InputStream in = p.getInputStream();
		// The output is read as ISO-8859-1, which maps each byte to one character.
		String out = new String(in.readAllBytes(), "ISO-8859-1");
		p.waitFor();
		return out;
	}

	@Test
	public void version_and_usage() throws Exception {
		assertEquals(Macro.VERSION, run_client("-version").trim());
		String usage = run_client("-bogus");
		assertTrue(usage, usage.contains("Unknown option: -bogus"));
		assertTrue(usage, usage.contains("-run_cpu_benchmarks    run the CPU benchmarks"));
	}

	@Test
	public void benchmarks_run_without_a_window_and_sigterm_ends_the_client() throws Exception {
		write_benchmarked_state();
		// write_benchmarked_state set p_fpops to 1000000000, so the loop polls the state file for
		// up to 30 seconds until that value changes.
		Process p = start_client("-run_cpu_benchmarks");
		long end = System.currentTimeMillis() + 30000;
		String state = read(Macro.STATE_FILE_NAME);
		while (System.currentTimeMillis() < end && state.contains("<p_fpops>1000000000</p_fpops>")) {
			Thread.sleep(200);
			// the file is briefly absent while a new one is renamed over it
			try {
				state = read(Macro.STATE_FILE_NAME);
			} catch (IOException e) {
				continue;
			}
		}
		assertTrue(state, state.matches("(?s).*<p_fpops>[0-9]+</p_fpops>.*")
				&& !state.contains("<p_fpops>1000000000</p_fpops>"));
		// destroy ends the process normally, which the test's name calls SIGTERM, and the client
		// is expected to exit with 0 within 10 seconds.
		p.destroy();
		assertTrue(p.waitFor(10, java.util.concurrent.TimeUnit.SECONDS));
		assertEquals(0, p.exitValue());
	}

	@Test
	public void show_projects_lists_the_attached_ones() throws Exception {
		// -show_projects reads this account file and prints the project name and its URL.
		write("account_127.0.0.1_9.xml", "<account>\n<master_url>http://127.0.0.1:9/</master_url>\n"
				+ "<authenticator>k</authenticator>\n<project_name>Nine</project_name>\n</account>\n");
		write_benchmarked_state();
		String out = run_client("-show_projects");
		assertTrue(out, out.contains("Nine http://127.0.0.1:9/"));
	}
}
