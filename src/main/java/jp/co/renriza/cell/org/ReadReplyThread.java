/*
 * Reads an HTTP reply on its own thread so the caller can give up after a time limit. The caller
 * starts the thread and polls isAliveEx until it returns false, then reads getRetval or getReq.
 * With a header object, run stores read_reply's status in retval. Without one, it fills a new
 * buffer and retval stays ERR_IO.
 */
package jp.co.renriza.cell.org;

import java.net.HttpURLConnection;
import java.util.Date;

import jp.co.renriza.cell.boinc.Http_Op;
import jp.co.renriza.cell.boinc.Http_Reply_Header;
import jp.co.renriza.cell.boinc.Macro;
import jp.co.renriza.cell.boinc.PublicFunctions;
import jp.co.renriza.cell.boinc._String;

public class ReadReplyThread extends Thread {

	private Http_Op ho;
	private Http_Reply_Header hrh;
	private _String buf;
	// stays an error unless the reply is read
	private int retval = Macro.ERR_IO;
	private int count = 0;
	// seconds to wait for the reply
	private final int limit = 20;
	/**
	 * The 20-second limit counts from construction, not from start().
	 */
	private final long start_time = System.currentTimeMillis();
		
	@SuppressWarnings("unused")
	private ReadReplyThread() {
	}
	
	public ReadReplyThread(Http_Op ho) {
		super("ReadReplyThread-" + Thread.activeCount());
		setPriority(Macro.PRI_READ_REPLY_THREAD);
		this.ho = ho;

	}

	public ReadReplyThread(Http_Op ho, Http_Reply_Header hrh) {
		super("ReadReplyThread-" + Thread.activeCount());
		setPriority(Macro.PRI_READ_REPLY_THREAD);
		this.ho = ho;
		this.hrh = hrh;
				
	}

	public void run() {
		HttpURLConnection hcon = ho.getHttpCon();
		if (hrh != null) {		
			retval = hrh.read_reply(hcon);
		} else {
			// getReq returns null until run reaches this line.
			buf = new _String();
			PublicFunctions.read_reply(hcon, buf, 256);
		}
	}

	public int getRetval() {
		return retval;
	}

	public _String getReq() {
		return buf;
	}

	/**
	 * Returns false once the thread has ended, or once more than 20000 ms have passed, after
	 * disconnecting the connection first; count is the number of polls that returned true, shown
	 * in the timeout message.
	 */
	public boolean isAliveEx() {
		boolean ret = isAlive();
		if (ret) {
			if (System.currentTimeMillis() - start_time > limit * 1000L) {
				System.err.println(new Date() + "Upload : ReadReplyError!! count=" + count + " method=" + (hrh != null ? "Http_Reply_Header.read_reply" : "PublicFunctions.read_reply"));
				ho.getHttpCon().disconnect();
				return false;
			} else {
				count++;
				return true;
			}
		} else {
			return false;
		}
	}
	
}
