package jp.co.renriza.cell.boinc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

import server.StandInServer;

public class ComputeTest extends ClientTestBase {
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
}
