/*
 * Keeps the client's persistent transfers in a Vector. poll polls each one with a single shared
 * timestamp and marks client state dirty when any started or finished; suspend suspends each
 * active transfer.
 */
package jp.co.renriza.cell.boinc;

import java.util.Date;
import java.util.Vector;

public class Pers_File_Xfer_Set {
	// set of persistent file transfers
	//
	private File_Xfer_Set file_xfers;
	private Vector pers_file_xfers;

	public Pers_File_Xfer_Set(File_Xfer_Set file_xfers) {
		this.file_xfers = file_xfers;
		pers_file_xfers = new Vector();
	}

	public int insert(Pers_File_Xfer pfx) {
		pers_file_xfers.add(pfx);
		return 0;
	}

	/**
	 * Returns 1 and logs against the transfer's project when it is not in the set.
	 */
	public int remove(Pers_File_Xfer pfx) {
		if (pers_file_xfers.remove(pfx)) {
			return 0;
		} else {
			PublicFunctions
					.msg_printf(pfx.getFip().getProject(), Macro.MSG_ERROR,
							"PERS_FILE_XFER_SET::remove(): not found");
			return 1;
		}
	}

	// poll active transfers and initiate pending ones, if any
	//
	public boolean poll() {
		boolean action = false;

		Date now_dt = new Date();

		for (int i = 0; i < pers_file_xfers.size(); i++) {
			Pers_File_Xfer pfx = (Pers_File_Xfer) pers_file_xfers.elementAt(i);
			// The non-short-circuit |= still polls every transfer after one reports action.
			action |= pfx.poll(now_dt);
		}
		if (action) {
			PublicVariables.gstate
					.set_client_state_dirty("pers_file_xfer_set poll");
		}
		return action;
	}

	public void suspend() {
		for (int i = 0; i < pers_file_xfers.size(); i++) {
			Pers_File_Xfer pfx = (Pers_File_Xfer) pers_file_xfers.elementAt(i);
			pfx.suspend();
		}
	}

	public Vector getPers_file_xfers() {
		return pers_file_xfers;
	}

}
