package jp.co.renriza.cell.boinc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Graphics;
import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.IntSupplier;

import org.junit.Test;

import jp.co.renriza.cell.org.AppClassLoader;
import jp.co.renriza.cell.org.AppProcess;
import jp.co.renriza.cell.org.BoincApplication;
import jp.co.renriza.cell.util.CellSecurityManager;
import server.StandInServer;

public class ComputeTest extends ClientTestBase {
	// an application that ends at once with status 3
	public static class ExitingApp extends BoincApplication {
		public void start(App_Client_Shm shm, String[] cmdline) throws Exception {
			boinc_init(false, shm);
			boinc_finish(3);
		}

		public void boinc_paint(Graphics g) {
		}
	}

	// an application that uses a lambda, which the JDK links with a privileged reflective call,
	// and then tries to write outside its slot
	public static class LambdaApp extends BoincApplication {
		public void start(App_Client_Shm shm, String[] cmdline) throws Exception {
			IntSupplier status = () -> 5;
			try {
				new java.io.FileOutputStream("outside.txt").close();
				boinc_finish(6);
			} catch (SecurityException e) {
				boinc_finish(status.getAsInt());
			}
		}

		public void boinc_paint(Graphics g) {
		}
	}

	// what PrimeApp must compute for the stand-in's input file of the workunit
	static String primes(String input) {
		String[] r = input.trim().split(" ");
		long count = 0, sum = 0;
		for (long n = Long.parseLong(r[0]); n < Long.parseLong(r[1]); n++) {
			boolean prime = n > 1 && (n % 2 != 0 || n == 2);
			for (long d = 3; prime && d * d <= n; d += 2) {
				prime = n % d != 0;
			}
			if (prime) {
				count++;
				sum += n;
			}
		}
		return count + " " + sum + "\n";
	}

	// attach to a stand-in whose workunits hold ranges of this many numbers; the first result
	private Result first_result(long range) throws Exception {
		start_server("server-data");
		server.range = range;
		attach(StandInServer.DEFAULT_KEY);
		assertTrue(run_until(() -> cs.getResults().size() > 0, 20));
		return (Result) cs.getResults().get(0);
	}

	@Test
	public void result_is_computed_uploaded_reported_and_cleaned_up() throws Exception {
		final Result r = first_result(600000);
		final Project p = r.getProject();
		final String wu_in = ((File_Ref) r.getWup().getInput_files().get(0)).getFile_info().getName();
		final String out = ((File_Ref) r.getOutput_files().get(0)).getFile_info().getName();
		assertTrue(run_until(() -> r.isGot_server_ack() && !cs.getResults().contains(r)
				&& cs.getResults().size() > 0, 60));
		assertEquals(primes(read("server-data/download/" + wu_in)), read("server-data/upload/" + out));
		assertTrue(p.getUser_total_credit() > 0);
		assertEquals(null, cs.lookup_file_info(p, out));
		_String dir = new _String();
		PublicFunctions.get_project_dir(p, dir);
		assertTrue(!new File(dir.value, out).exists() && !new File(dir.value, wu_in).exists());
		assertTrue(new File(dir.value, "primes_100.class").exists());
	}

	@Test
	public void task_without_its_output_is_an_error() throws Exception {
		final Result r = first_result(20000);
		((File_Ref) r.getOutput_files().get(0)).setOpen_name("elsewhere");
		assertTrue(run_until(() -> r.isReady_to_report(), 30));
		assertEquals(Macro.RESULT_COMPUTE_DONE, r.getState());
		assertEquals(Macro.ERR_FOPEN, r.getExit_status());
		assertTrue(r.getStderr_out(), r.getStderr_out().contains("absent"));
		assertTrue(run_until(() -> r.isGot_server_ack(), 30));
	}

	@Test
	public void task_over_its_cpu_limit_is_aborted() throws Exception {
		final Result r = first_result(3000000);
		// the limit is the workunit's bound over the host's speed: here one second
		cs.getHost_Info().setP_fpops(r.getWup().getRsc_fpops_bound());
		assertTrue(run_until(() -> r.isReady_to_report(), 30));
		assertTrue(r.getStderr_out(), r.getStderr_out().contains("aborted"));
		assertEquals(0, cs.getActive_tasks().getActive_tasks().size());
	}

	@Test
	public void suspend_stops_the_task_and_run_always_resumes_it() throws Exception {
		final Result r = first_result(1500000);
		assertTrue(run_until(() -> r.isIs_active(), 20));
		final Active_Task atp = cs.lookup_active_task_by_result(r);
		cs.setUser_run_request(Macro.USER_RUN_REQUEST_NEVER);
		cs.do_something();
		PublicFunctions.boinc_sleep(0.5);
		double done = atp.getPid_handle().getIns().getFraction_done();
		PublicFunctions.boinc_sleep(1.0);
		assertEquals(done, atp.getPid_handle().getIns().getFraction_done(), 0);
		assertTrue(done < 1);
		cs.setUser_run_request(Macro.USER_RUN_REQUEST_ALWAYS);
		assertTrue(run_until(() -> r.getState() >= Macro.RESULT_COMPUTE_DONE, 30));
		assertEquals(0, r.getExit_status());
	}

	@Test
	public void saved_task_restarts_from_its_checkpoint() throws Exception {
		final Result r = first_result(1500000);
		// checkpoints every second
		write(Macro.GLOBAL_PREFS_FILE_NAME, "<global_preferences>\n<disk_interval>1</disk_interval>\n</global_preferences>\n");
		cs.getGlobal_prefs().parse_file("");
		assertTrue(run_until(() -> r.isIs_active(), 20));
		final Active_Task atp = cs.lookup_active_task_by_result(r);
		assertTrue(run_until(() -> new File("slots/0/checkpoint").exists() && atp.getCheckpoint_cpu_time() > 0, 30));
		// what cleanup_and_exit does, then a new start
		cs.write_state_file();
		cs.getActive_tasks().exit_tasks(null);
		String input = read("server-data/download/"
				+ ((File_Ref) r.getWup().getInput_files().get(0)).getFile_info().getName());
		assertTrue(read(Macro.STATE_FILE_NAME).contains("<result_name>" + r.getName() + "</result_name>"));

		cs = new Client_State();
		PublicVariables.gstate = cs;
		cs.init();
		cs.restart_tasks();
		final Result again = cs.lookup_result(cs.lookup_project(r.getProject().getMaster_url()), r.getName());
		Active_Task restarted = cs.lookup_active_task_by_result(again);
		assertTrue(restarted.getCheckpoint_cpu_time() > 0);
		final String out = ((File_Ref) again.getOutput_files().get(0)).getFile_info().getName();
		assertTrue(run_until(() -> new File("server-data/upload/" + out).exists(), 60));
		assertEquals(primes(input), read("server-data/upload/" + out));
	}

	@Test
	public void exit_status_of_the_app_is_reported_and_kept() throws Exception {
		start_server("server-data");
		Files.write(Paths.get("server-data/download/primes_100.class"),
				ComputeTest.class.getResourceAsStream("ComputeTest$ExitingApp.class").readAllBytes());
		attach(StandInServer.DEFAULT_KEY);
		assertTrue(run_until(() -> cs.getResults().size() > 0, 20));
		final Result r = (Result) cs.getResults().get(0);
		assertTrue(run_until(() -> r.isReady_to_report(), 30));
		assertEquals(3, r.getExit_status());
		assertTrue(r.getStderr_out(), r.getStderr_out().contains("exited with code 3"));
		cs.write_state_file();
		assertTrue(read(Macro.STATE_FILE_NAME).contains("</final_cpu_time>\n    <exit_status>3</exit_status>"));
	}

	@Test
	public void stop_reaches_a_suspended_task() throws Exception {
		final Result r = first_result(1500000);
		assertTrue(run_until(() -> r.isIs_active(), 20));
		AppProcess ap = cs.lookup_active_task_by_result(r).getPid_handle();
		cs.setUser_run_request(Macro.USER_RUN_REQUEST_NEVER);
		cs.do_something();
		PublicFunctions.boinc_sleep(0.5);
		ap.stopProcess();
		ap.join(5000);
		assertFalse(ap.isAlive());
	}

	@Test(timeout = 20000)
	public void sandboxed_app_may_use_lambdas() throws Exception {
		new File("app").mkdir();
		Files.write(Paths.get("app/main.class"),
				ComputeTest.class.getResourceAsStream("ComputeTest$LambdaApp.class").readAllBytes());
		System.setSecurityManager(new CellSecurityManager());
		try {
			AppProcess ap = new AppProcess("app" + Macro.PATH_SEPARATOR + "main.class", null, new Object[] { new String[0] });
			ap.startProcess();
			ap.join(10000);
			assertEquals(5, ap.getIns().getExit_status());
		} finally {
			System.setSecurityManager(null);
		}
	}

	@Test(timeout = 20000)
	public void app_that_cannot_load_ends_and_can_be_stopped() throws Exception {
		new File("app").mkdir();
		write("app/broken.class", "not a class");
		assertNull(new AppClassLoader().loadAppMethods("app/main.class", new Method[4]));
		AppProcess ap = new AppProcess("app" + Macro.PATH_SEPARATOR + "main.class", null, new Object[] { new String[0] });
		ap.startProcess();
		ap.stopProcess();
		ap.join();
		assertNull(ap.getIns());
	}

	@Test
	public void slot_files_keep_their_bytes() throws Exception {
		byte[] b = { 'a', '\r', '\n', (byte) 0xff, 0, 'b' };
		Files.write(Paths.get("in.bin"), b);
		assertEquals(0, PublicFunctions.boinc_copy("in.bin", "copy.bin"));
		assertArrayEquals(b, Files.readAllBytes(Paths.get("copy.bin")));
		// a file opened for writing starts empty
		RandomAccessFile f = PublicFunctions.boinc_fopen("copy.bin", "w");
		f.write('x');
		f.close();
		assertEquals("x", read("copy.bin"));
		// the input file named in fd_init.xml becomes standard input, unchanged
		write("fd_init.xml", "<fdesc_dup_infile>in.bin</fdesc_dup_infile>\n<fdesc_dup_innum>0</fdesc_dup_innum>\n");
		InputStream in = System.in;
		f = PublicFunctions.boinc_fopen("fd_init.xml", "r");
		try {
			PublicFunctions.parse_fd_init_file(f);
			assertEquals('a', System.in.read());
		} finally {
			f.close();
			System.in.close();
			System.setIn(in);
		}
		assertArrayEquals(b, Files.readAllBytes(Paths.get("in.bin")));
	}

	@Test
	public void disk_limits_are_checked_for_every_task() throws Exception {
		write_benchmarked_state();
		cs.init();
		Active_Task_Set set = cs.getActive_tasks();
		for (int i = 0; i < 2; i++) {
			new File("slot" + i).mkdir();
			write("slot" + i + "/f", "0123456789");
			Active_Task atp = new Active_Task();
			atp.setState(1);
			atp.setSlot_dir("slot" + i);
			atp.setMax_cpu_time(1e9);
			atp.setMax_disk_usage(i == 0 ? 1e9 : 5);
			atp.setPid_handle(new AppProcess());
			atp.setResult(new Result());
			set.getActive_tasks().add(atp);
		}
		assertTrue(set.check_rsc_limits_exceeded());
		assertEquals(5, ((Active_Task) set.getActive_tasks().get(1)).getState());
		set.getActive_tasks().clear();
	}
}
