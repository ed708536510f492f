/*
 * Thread that runs the global client state's CPU benchmarks. It is named from the current thread
 * count and runs at benchmark priority.
 */
package jp.co.renriza.cell.boinc;

public class Benchmark_Thread extends Thread {

    public Benchmark_Thread() {
        super("BenchmarkThread-"+Thread.activeCount());
        this.setPriority(Macro.PRI_BENCHMARK_THREAD);
    }

	@Override
	public void run() {
		PublicVariables.gstate.cpu_benchmarks();
	}
    

}
