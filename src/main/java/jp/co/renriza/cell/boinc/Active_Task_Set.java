/*
 * Tracks the application processes the client is running, as a list of Active_Task objects. Tasks
 * enter through insert (new work) or parse followed by restart_tasks (work saved by write), and
 * leave through remove or abort_project. Each poll first looks for exited processes, then for CPU
 * or disk limits, and only then reads status messages, stopping after the first step that acts.
 * Shutdown goes through exit_tasks: ask, wait, kill, wait. The graphics methods pair up:
 * save_app_modes records each task's mode so restore_apps can bring it back after hide_apps.
 */
package jp.co.renriza.cell.boinc;

import java.io.IOException;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.util.Date;
import java.util.Vector;

public class Active_Task_Set {
	/**
	 * Holds Active_Task objects in insertion order. get_free_slot reads their slot numbers, and
	 * getActive_tasks hands out this same Vector, so callers' changes alter the set.
	 */
	private Vector active_tasks;
	/**
	 * Starts at the epoch so the first call to check_rsc_limits_exceeded always includes a disk
	 * check.
	 */
	private Date last_disk_check_time = new Date(0);

	public Active_Task_Set() {
		active_tasks = new Vector();
	}

	/**
	 * The slot directory is derived from the task's slot number and emptied before start(true).
	 * The task joins the set only if start returns 0; otherwise the set is unchanged and start's
	 * error code is returned.
	 */
	public int insert(Active_Task atp) {
		int retval;
		_String _slot_dir = new _String();
		PublicFunctions.get_slot_dir(atp.getSlot(),_slot_dir);
		atp.setSlot_dir(_slot_dir.value);
		PublicFunctions.clean_out_dir(atp.getSlot_dir());
		retval = atp.start(true);
		if (retval!=0)
			return retval;
		active_tasks.add(atp);
		return 0;
	}

	// Checks for completion (successful or not)
	// of any active tasks.
	public boolean poll() {
		boolean action;
		//
		// check if any active tasks have exited
		//
		action = check_app_exited();
		// An early return leaves the limit checks and status reads to the next poll. A status
		// change marks client state dirty but still returns false.
		if (action) return true;

		//
		// check if any tasks have exceeded resource limits
		//
		action = check_rsc_limits_exceeded();
		if (action) return true;

		//
		// get status messages from any running tasks
		//
		if (get_status_msgs()) {
			PublicVariables.gstate.set_client_state_dirty("ACTIVE_TASK_SET::poll");
		}
		return false;
	}

	/**
	 * Handles each task whose process is no longer alive, then returns whether any was found.
	 * Tasks stay in the set; only their state and result are updated.
	 */
	public boolean check_app_exited(){
		int i;
		int exit_code;
		Active_Task atp;
		ScopeMessages scope_messages = new ScopeMessages(
				PublicVariables.log_messages,ClientMessages.DEBUG_TASK);
		boolean found = false;
		
		exit_code = 0;

		for (i = 0; i < active_tasks.size(); i++) {
			atp = (Active_Task) active_tasks.get(i);
			if (!atp.getPid_handle().isAlive()) {
				// the status the application gave boinc_finish, or ERR_EXEC if it never loaded
				exit_code = atp.getPid_handle().getIns() == null ? Macro.ERR_EXEC
						: atp.getPid_handle().getIns().getExit_status();
				// The last status message is read first, since it can update the checkpoint CPU
				// time that becomes the result's final CPU time.
				atp.get_status_msg();
				atp.getResult().setFinal_cpu_time(atp.getCheckpoint_cpu_time());
				found = true;
				// An abort requested by the client is reported as an abort and its exit code is
				// not stored. Otherwise a nonzero code is reported in decimal and hex; for example
				// 255 gives "code 255 (0xff)" and -1 gives "(0xffffffff)".
				if (atp.getState() == Macro.PROCESS_ABORT_PENDING) {
					atp.setState(Macro.PROCESS_ABORTED);
					atp.getResult().setActive_task_state(Macro.PROCESS_ABORTED);
					PublicVariables.gstate.report_result_error(atp.getResult(), 0,
							"process was aborted by core client");
				} else {
					atp.setState(Macro.PROCESS_EXITED);
					atp.setExit_status(exit_code);
					atp.getResult().setExit_status(atp.getExit_status());
					atp.getResult().setActive_task_state(Macro.PROCESS_EXITED);
					if(exit_code != 0){
						PublicVariables.gstate.report_result_error(atp.getResult(), 0,
						"process exited with code " + exit_code + " (0x" +
						Integer.toHexString(exit_code) + ")");
					}
				}
				atp.read_stderr_file();
				PublicFunctions.clean_out_dir(atp.getSlot_dir());
			}
		}
			scope_messages = null;
		
		if(found)
			return true;
		else
			return false;
	}

	public boolean check_rsc_limits_exceeded() {
		int i;
		boolean action;
		// Every running task gets a disk check once disk_interval seconds have passed since the
		// last one.
		boolean disk_check = new Date().getTime() > last_disk_check_time.getTime() +
				1000 * PublicVariables.gstate.getGlobal_prefs().getDisk_interval();
		// The time is reset before the loop. If an early return cuts the scan short, the remaining
		// tasks get no disk check until the next interval; with disk_interval 60 that means after
		// 60000 ms.
		if (disk_check) last_disk_check_time = new Date();
		Active_Task atp;
		for (i = 0; i < active_tasks.size(); i++) {
			atp = (Active_Task) active_tasks.get(i);
			// only running tasks; one being aborted already is left to exit
			if (atp.getState() != Macro.PROCESS_RUNNING) continue;
			// The first task over a CPU or disk limit ends the scan with true.
			action = atp.check_max_cpu_exceeded();
			if (action) return true;

			// The disk check is expensive.
			// Do it only periodically.
			//
			if (disk_check) {
				action = atp.check_max_disk_exceeded();
				if (action) return true;
			}
		}
		return false;
	}

	/**
	 * Matches tasks by identity of their result's project.
	 */
	public void request_reread_prefs(Project project) {
		int i;
		Active_Task atp;
		for (i = 0; i < active_tasks.size(); i++) {
			atp = (Active_Task) active_tasks.get(i);
			if (atp.getResult().getProject() == project) {
				atp.request_reread_prefs();
			}
		}
	}

	// attempt to exit all applications for "proj",
	// or all applications if "proj" == null.
	// Wait 1 second for applications to exit
	//
    public synchronized int exit_tasks(Project proj) {
        int retval;
        request_tasks_exit(proj);
        retval = wait_for_exit(1, proj);
        // If some task outlives the first second, it is killed and given one more second. Final
        // status messages are then collected, and 0 is returned either way.
        if (retval != 0) kill_tasks(proj);
        wait_for_exit(1, proj);
        get_status_msgs();
        return 0;
    }

	/**
	 * Waits in ten equal sleeps; for example, wait_time 1 sleeps 0.1 s between checks. Returns 0
	 * once every matching task has exited, or ERR_NOT_EXITED if any is still running after the tenth check.
	 */
	public int wait_for_exit(double wait_time, Project proj) {
		int i,n;
		Active_Task atp;

		// loop 10 times over wait_time seconds waiting for all
		// applications of interest to exit
		//
		for (i = 0; i < 10; i++) {
			boolean all_exited = true;
			for (n = 0; n < active_tasks.size(); n++) {
				atp = (Active_Task) active_tasks.get(n);
				// A null proj matches every task.
				if (proj!=null && atp.getWup().getProject() != proj) continue;
				if (! atp.task_exited()) {
					all_exited = false;
					break;
				}
			}
			if (all_exited)
				return 0;

			PublicFunctions.boinc_sleep(wait_time/10);
		}
		return Macro.ERR_NOT_EXITED;
	}

	/**
	 * Matching here is by the result's project; exit_tasks matches by the workunit's project.
	 * Returns 0 in every case.
	 */
	public int abort_project(Project project) {
		exit_tasks(project);
		Active_Task atp;
		// walk backwards so removals don't skip the following task
		for (int i = active_tasks.size() - 1; i >= 0; i--) {
			atp = (Active_Task) active_tasks.get(i);
			if (atp.getResult().getProject() == project)
				active_tasks.remove(i);
		}
		return 0;
	}

	/**
	 * Returns the first task with this pid, or null.
	 */
	public Active_Task lookup_pid(int pid) {
		int i;
		Active_Task atp;
		for (i = 0; i < active_tasks.size(); i++) {
			atp = (Active_Task) active_tasks.get(i);
			if (atp.getPid() == pid) return atp;
		}
		return null;
	}

	public Active_Task lookup_result(Result result) {
		int i;
		Active_Task atp;
		for (i = 0; i != active_tasks.size(); i++) {
			atp = (Active_Task) active_tasks.get(i);
			if (atp.getResult() == result) return atp;
		}
		return null;
	}

	/**
	 * A task that fails to suspend is logged and the loop goes on to the rest.
	 */
	public void suspend_all(){
		int i;
		Active_Task atp;
		for (i = 0; i < active_tasks.size(); i++) {
			atp = (Active_Task)active_tasks.get(i);
			if(atp.suspend()!=0){
				PublicFunctions.msg_printf(atp.getWup().getProject(), Macro.MSG_ERROR,"ACTIVE_TASK_SET::suspend_all(): could not suspend active_task");
			}
		}
	}
	
	public void unsuspend_all(){
		int i;
		Active_Task atp;
		for(i=0;i<active_tasks.size();i++){
			atp=(Active_Task)active_tasks.get(i);
			if(atp.unsuspend()!=0){
				PublicFunctions.msg_printf(atp.getWup().getProject(), Macro.MSG_ERROR, "ACTIVE_TASK_SET::unsuspend_all(): could not unsuspend active_task");
			}
		}
	}

    /**
     * Only sends exit requests; wait_for_exit does the waiting.
     */
    public synchronized void request_tasks_exit(Project proj) {
        int i;
        Active_Task atp;
        for (i = 0; i < this.active_tasks.size(); i++) {
            atp = (Active_Task)active_tasks.get(i);
            if (proj!=null && atp.getWup().getProject() != proj) continue;
            atp.request_exit();
        }
    }

	public void kill_tasks(Project proj) {
		int i;
		Active_Task atp;
		for (i = 0; i < active_tasks.size(); i++) {
			atp = (Active_Task)active_tasks.get(i);
			if (proj!=null && atp.getWup().getProject() != proj) continue;
			 atp.kill_task();
		}
	}

	/**
	 * Compares by identity. Logs and returns 1 if the task is not in the set.
	 */
	public int remove(Active_Task atp) {
		int iter;
		for(iter=0; iter!=active_tasks.size(); iter++){
			if(active_tasks.get(iter)==atp){
				active_tasks.remove(iter);
				return 0;
			}
		}
		PublicFunctions.msg_printf(null, Macro.MSG_ERROR,"ACTIVE_TASK_SET::remove(): not found\n");
		return 1;
	}

	/**
	 * Restarts tasks loaded by parse. Each is re-initialised from its own result, given its slot
	 * directory again, marked active and started with start(false); unlike insert, the slot
	 * directory is not emptied. A task that fails to start is reported and dropped from the set.
	 * Returns 0 in every case.
	 */
	public int restart_tasks() {
		_String _slot_dir = new _String();
		ScopeMessages scope_msgs = new ScopeMessages(PublicVariables.log_messages,ClientMessages.DEBUG_TASK);
		int retval;
		int iter;
		Active_Task atp;
		
		// iter advances only on success, because a removal shifts the next task into the current
		// index.
		for(iter=0; iter!=active_tasks.size();){
			atp=(Active_Task)active_tasks.get(iter);
			atp.init(atp.getResult());
			PublicFunctions.get_slot_dir(atp.getSlot(),_slot_dir);
			atp.setSlot_dir(_slot_dir.value);
			atp.getResult().setIs_active(true);
			PublicFunctions.msg_printf(atp.getWup().getProject(),Macro.MSG_INFO,
			"Restarting computation for result " + atp.getResult().getName() +
			" using " + atp.getApp_version().getApp().getName() + " version " +
			PublicFunctions.format(atp.getApp_version().getVersion_num()/100));
			retval=atp.start(false);
			if(retval!=0){
				PublicFunctions.msg_printf(atp.getWup().getProject(),Macro.MSG_ERROR,
				"ACTIVE_TASKS::restart_tasks(); restart failed: " + retval +"\n");
				atp.getResult().setActive_task_state(Macro.PROCESS_COULDNT_START);
				PublicVariables.gstate.report_result_error(atp.getResult(),retval,"Couldn't restart the app for this result: " + retval);
				active_tasks.remove(iter);
			continue;
			}
			iter++;
		}
	return 0;
	}

	/**
	 * Reads a status message from every task, using one shared time for the rate estimates.
	 * Returns true only if some task's checkpoint CPU time changed, meaning it checkpointed.
	 */
	public boolean get_status_msgs() {
		boolean action = false;
		boolean change;
		Active_Task atp;
		int i;
		double now = PublicFunctions.dtime();
		double old;
		for (i = 0; i < active_tasks.size(); i++) {
			atp = (Active_Task)active_tasks.get(i);
			old = atp.getCheckpoint_cpu_time();
			change = atp.get_status_msg();
			if (change) {
				atp.estimate_frac_rate_of_change(now);
				if (old != atp.getCheckpoint_cpu_time())
					action = true;
			}
		}
			
		return action;
	}

	/**
	 * Returns the lowest slot number below total_slots that no task holds. For example,
	 * total_slots 3 with tasks in slots 0 and 2 returns 1. Returns -1 when the set is already that
	 * large or every number is taken.
	 */
	public int get_free_slot(int total_slots) {
		if(active_tasks.size()>=total_slots){
			// if there are as many active tasks as slots, we're full
			return -1;
		}
		
		int j,i;
		Active_Task atp;
		boolean found;
		for(j=0; j<total_slots;j++){
			found=false;
			for(i=0; i<active_tasks.size();i++){
				atp=(Active_Task)active_tasks.get(i);
				if(atp.getSlot()==j){
					found=true;
					break;
				}
			}
			if(!found) return j;
		}
		return -1;
	}

	/**
	 * The first task whose write fails ends the output without the closing tag, and its code is
	 * returned.
	 */
	public int write(PrintStream fout) {
		int i, retval;
		Active_Task atp;
		PublicFunctions.fprintf(fout,"<active_task_set>\n");
		for (i = 0; i < active_tasks.size(); i++) {
			atp = (Active_Task)active_tasks.get(i);
			retval = atp.write(fout);
			if (retval != 0) return retval;
		}
		PublicFunctions.fprintf(fout,"</active_task_set>\n");
		return 0;
	}

	/**
	 * Each <active_task> line hands the following lines to Active_Task.parse. Tasks that fail to
	 * parse are dropped and unknown lines are logged. Returns 0 on the closing tag, at end of file
	 * and after an IOException.
	 */
	public int parse(RandomAccessFile fin, Client_State cs) {
		String buf;
		int retval;
		Active_Task atp;
		try {
			while ( (buf=fin.readLine()) !=null){
				if(PublicFunctions.match_tag(buf,"</active_task_set>")) return 0;
				else if(PublicFunctions.match_tag(buf,"<active_task>")){
					atp=new Active_Task();
					retval=atp.parse(fin, cs);
					if(retval==0){
						active_tasks.add(atp);
						}
					else atp=null;
					}
				else PublicFunctions.msg_printf(null,Macro.MSG_ERROR,"ACTIVE_TASK_SET::parse(): unrecognized " + buf + "\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * A task whose saved mode is MODE_WINDOW is preferred over one whose mode is MODE_HIDE_GRAPHICS;
	 * null means neither was found.
	 */
	public Active_Task get_graphics_capable_app(){
		int i;
		Active_Task atp;
		// Two passes, so a MODE_WINDOW task anywhere in the list wins over an earlier
		// MODE_HIDE_GRAPHICS one.
		for(i=0; i<active_tasks.size();i++){
			atp=(Active_Task)active_tasks.get(i);
			if(atp.getGraphics_mode_before_ss() == Macro.MODE_WINDOW){
				return atp;
			}
		}
		for(i=0;i<active_tasks.size();i++){
			atp=(Active_Task)active_tasks.get(i);
			if(atp.getGraphics_mode_before_ss() == Macro.MODE_HIDE_GRAPHICS){
				return atp;
			}
		}
		return null;
	}

	/**
	 * Returns the first task whose requested graphics mode equals req_mode, or null.
	 */
	public Active_Task get_app_requested(int req_mode){
		int i;
		Active_Task atp;
		for(i=0; i<active_tasks.size();i++){
			atp=(Active_Task)active_tasks.get(i);
			if(atp.getGraphics_requested_mode()==req_mode){
				return atp;
			}
		}
		return null;
	}

	/**
	 * Records each task's acknowledged mode, which restore_apps later requests again.
	 */
	public void save_app_modes() {
		int i;
		Active_Task atp;
		for (i = 0; i < active_tasks.size(); i++) {
			atp = (Active_Task)active_tasks.get(i);
			atp.setGraphics_mode_before_ss(atp.getGraphics_acked_mode());
		}
	}

	public void hide_apps() {
		int i;
		Active_Task atp;
		for (i = 0; i < active_tasks.size(); i++) {
			atp = (Active_Task)active_tasks.get(i);
			atp.request_graphics_mode(Macro.MODE_HIDE_GRAPHICS);
		}
	}

	public void restore_apps() {
		int i;
		Active_Task atp;
		for(i=0; i<active_tasks.size(); i++){
			atp=(Active_Task)active_tasks.get(i);
			// A request is sent only where the current request differs from the saved mode.
			if(atp.getGraphics_requested_mode() != atp.getGraphics_mode_before_ss()){
				atp.request_graphics_mode(atp.getGraphics_mode_before_ss());
			}
		}
	}

	public void check_graphics_mode_ack() {
		int i;
		Active_Task atp;
		for (i=0; i<active_tasks.size(); i++){
			atp=(Active_Task)active_tasks.get(i);
			atp.check_graphics_mode_ack();
		}
	}

	
	/**
	 * Returns the live Vector, not a copy.
	 */
	public Vector getActive_tasks() {
		return active_tasks;
	}

	
}
