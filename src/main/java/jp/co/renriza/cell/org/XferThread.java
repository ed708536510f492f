/*
 * Runs one Net_Xfer step each time the thread is woken. run holds this object's monitor, transfers
 * while net_xfer has file I/O not yet done, records the count in _n and then waits. Another thread
 * must notify this object for each next step, and setWant_trans(false) takes effect only at that
 * wake-up.
 */
package jp.co.renriza.cell.org;

import jp.co.renriza.cell.boinc.Macro;
import jp.co.renriza.cell.boinc.Net_Xfer;
import jp.co.renriza.cell.boinc.PublicVariables;
import jp.co.renriza.cell.boinc._int;

public class XferThread extends Thread {

	private Net_Xfer net_xfer;
	private _int _n = new _int();
	private boolean want_trans = true;

	@SuppressWarnings("unused")
	private XferThread() {
	}
	

	public XferThread(Net_Xfer nx) {
		super("XferThread-"+activeCount());
		this.net_xfer = nx;
		setPriority(Macro.PRI_XFER_THREAD);
	}

	public synchronized void run() {
		while(true) {
			// Reset to 1 before each step, so a wake-up with nothing to transfer leaves 1 for
			// getTransferredBytes.
			_n.value = 1;
			if(!want_trans) {
				net_xfer = null;
				break;
			}
			if ( net_xfer.isDo_file_io() && ! net_xfer.isIo_done()) {
				net_xfer.do_xfer(_n);
				net_xfer.update_speed(_n.value);	
			}
			try {
				this.wait();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	// the bytes of the last finished transfer, counted once: waits while a transfer runs
	public int getTransferredBytes() {
		if (PublicVariables.g_myWnd != null) {
			PublicVariables.g_myWnd.RequestUpdateGUI();
		}
		// Reading and zeroing under the monitor returns each count once; the GUI request above is
		// made without holding it.
		synchronized (this) {
			int n = _n.value;
			_n.value = 0;
			return n;
		}
	}	
		
	public void setWant_trans(boolean want_trans) {
		this.want_trans = want_trans;
		
	}

}
