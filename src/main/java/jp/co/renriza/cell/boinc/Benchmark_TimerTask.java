/*
 * Timer task that calls stop_benchmark with 0 when it fires.
 */
package jp.co.renriza.cell.boinc;

import java.util.TimerTask;

public class Benchmark_TimerTask extends TimerTask {

	@Override
	public void run() {
		PublicFunctions.stop_benchmark(0);
	}

}
