/*
 * Runs one application class on its own thread. setMethod records the class file path, shared
 * memory and arguments. run first loads every other class file in the same directory so that
 * dependencies resolve, then loads the target, fills the start/stop/suspend/resume table and calls
 * start with the shared memory prepended to the arguments. The instance sits in a volatile field
 * so that other threads see it: stopProcess, suspendProcess and resumeProcess poll every 10 ms
 * until it appears or the thread dies.
 */
package jp.co.renriza.cell.org;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Vector;

import jp.co.renriza.cell.boinc.App_Client_Shm;
import jp.co.renriza.cell.boinc.Macro;

public class AppProcess extends Thread {
	private AppClassLoader acl = null;
	private String run_clsname;
	private App_Client_Shm run_shm;
	private Object[] run_cmdline;
	private Method[] mthds;
	private volatile BoincApplication ins;
	
	public AppProcess() {
		super("AppProcess-" + Thread.activeCount());
		setPriority(Macro.PRI_APP_PROCESS);
	}
	
	public AppProcess(String clsfilename, App_Client_Shm shm, Object[] cmdline) {
		super("AppProcess-" + Thread.activeCount());
		setPriority(Macro.PRI_APP_PROCESS);
		setMethod(clsfilename, shm, cmdline);
	}

	public void setMethod(String clsfilename, App_Client_Shm shm, Object[] cmdline) {
		run_clsname = clsfilename;
		run_shm = shm;
		run_cmdline = cmdline;
	}
	
	public void loadMethods() {
		String dirpath = "";
		if (acl == null) acl = new AppClassLoader();
		// Takes the directory part of the path. A path with no separator makes lastIndexOf return
		// -1, and substring then throws.
		dirpath = run_clsname.substring(0,run_clsname.lastIndexOf(Macro.PATH_SEPARATOR));
		loadCurrentClasses(dirpath);
		mthds = new Method[4];
		// The cast needs the loaded class to extend BoincApplication; otherwise a
		// ClassCastException ends this thread.
		ins = (BoincApplication)acl.loadAppMethods(run_clsname, mthds);
	}
	
	// 同じディレクトリ内の他のクラスファイルを、すべてロードできるまで繰り返しロードする
	private void loadCurrentClasses(String dirpath) {
		File dir = null;
		File clsFile = null;
		Class cls = null;
		Vector cls_files = null;
		boolean loaded[] = null;
		int i = 0, j = 0, loaded_cls = 0;

		dir = new File(dirpath);
		if (dir == null || !dir.isDirectory()) return;
		File[] files = dir.listFiles();
		cls_files = new Vector();
		for (i = 0; i < files.length; i++)
			if (files[i].isFile() && files[i].getName().endsWith(".class") && !files[i].getPath().equals(run_clsname)) cls_files.add(files[i]);
		// Indexes here follow cls_files, which never has more entries than files, so the array is
		// large enough.
		loaded = new boolean[files.length];
		for (j = 0; j < loaded.length; j++) loaded[j] = false;
		i = 0;
		int loaded_before = 0;
		// Classes whose dependencies are not yet defined fail and are retried on the next pass.
		// For example, with B extends A listed as B then A, pass one loads only A and pass two
		// loads B, so loaded_cls reaches 2 and the loop ends. An empty list skips the loop
		// entirely.
		while (loaded_cls < cls_files.size()) {
			if (!loaded[i]) {				 
				clsFile = (File)cls_files.get(i);
				cls = acl.loadAppClass(clsFile.getPath());
				if (cls != null) {
					loaded[i] = true;
					loaded_cls++;
				}
			}
			if (++i >= cls_files.size()) {
				i = 0;
				// a whole pass that loads nothing more ends the loop
				if (loaded_cls == loaded_before) break;
				loaded_before = loaded_cls;
			}
		}
	}
	
	public void run() {
		// run_cmdline must be non-null. Because start takes (App_Client_Shm, String[]),
		// run_cmdline must hold exactly one element, a String[], or invokeApp refuses the call on
		// arity.
		Object arg[] = new Object[run_cmdline.length + 1];
		arg[0] = run_shm;
		for (int k = 0; k < run_cmdline.length; k++) arg[1 + k] = (Object)run_cmdline[k];
		loadMethods();
		// メソッドの実行 (a class that could not be loaded has no instance to run)
		if (ins != null) acl.invokeApp(ins,mthds[0],arg);
	}
	
	/**
	 * A Thread can be started only once, so a second call throws IllegalThreadStateException.
	 */
	public synchronized void startProcess() {
		this.start();
	}
	/**
	 * Waits until run has created the instance, so it can be called right after startProcess; if
	 * the thread ends without one, nothing is done. wait lets go of this thread's lock, which the
	 * ending thread needs.
	 */
	public synchronized void stopProcess() {
		while (ins == null && isAlive()) try {wait(10);} catch (InterruptedException e) {e.printStackTrace();}
		if (ins != null) ins.stop();
	}
	public synchronized void suspendProcess() {
		while (ins == null && isAlive()) try {wait(10);} catch (InterruptedException e) {e.printStackTrace();}
		if (ins != null) ins.suspend();
	}
	public synchronized void resumeProcess() {
		while (ins == null && isAlive()) try {wait(10);} catch (InterruptedException e) {e.printStackTrace();}
		if (ins != null) ins.resume(); 
		}
	
	/**
	 * Has an effect only before run begins, since run copies run_shm into its argument array at
	 * the start.
	 */
	public void setShm(App_Client_Shm shm) {run_shm = shm;}
	
	public BoincApplication getIns() {return ins;}

}
