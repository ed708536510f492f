/*
 * The stand-in project's application, handed out by StandInServer as primes_100.class and run by
 * the client. It reads a range "FROM TO" from its input file, counts the primes in it and writes
 * "count sum" to its output file, checkpointing as it goes and drawing its progress.
 */
package server;

import java.awt.Color;
import java.awt.Graphics;
import java.io.IOException;
import java.io.RandomAccessFile;

import jp.co.renriza.cell.boinc.App_Client_Shm;
import jp.co.renriza.cell.boinc.PublicFunctions;
import jp.co.renriza.cell.boinc._String;
import jp.co.renriza.cell.org.BoincApplication;

public class PrimeApp extends BoincApplication {
	private volatile long from, to, next, count, sum;

	public void start(App_Client_Shm shm, String[] cmdline) throws Exception {
		boinc_init(false, shm);
		String[] range = read(APPDIR + "in").trim().split("\\s+");
		from = Long.parseLong(range[0]);
		to = Long.parseLong(range[1]);
		next = from;
		String checkpoint = read(APPDIR + "checkpoint");
		if (checkpoint.length() > 0) {
			String[] c = checkpoint.trim().split("\\s+");
			next = Long.parseLong(c[0]);
			count = Long.parseLong(c[1]);
			sum = Long.parseLong(c[2]);
		}
		while (next < to) {
			susppoint();
			long end = Math.min(to, next + 2000);
			for (; next < end; next++) {
				if (is_prime(next)) {
					count++;
					sum += next;
				}
			}
			boinc_fraction_done((double) (next - from) / (to - from));
			panelPaint();
			if (boinc_time_to_checkpoint()) {
				write(APPDIR + "checkpoint", next + " " + count + " " + sum + "\n");
				boinc_checkpoint_completed();
			}
			if (isNeedStop()) {
				return;
			}
		}
		write(APPDIR + "out", count + " " + sum + "\n");
		boinc_fraction_done(1.0);
		boinc_finish(0);
	}

	static boolean is_prime(long n) {
		if (n < 2) return false;
		if (n % 2 == 0) return n == 2;
		for (long d = 3; d * d <= n; d += 2) {
			if (n % d == 0) return false;
		}
		return true;
	}

	public void boinc_paint(Graphics g) {
		double done = (to > from) ? (double) (next - from) / (to - from) : 0;
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 400, 120);
		g.setColor(Color.BLUE);
		g.fillRect(20, 40, (int) (360 * done), 30);
		g.setColor(Color.BLACK);
		g.drawRect(20, 40, 360, 30);
		g.drawString("primes from " + from + " to " + to + ": " + count + " so far ("
				+ (int) (done * 100) + "%)", 20, 30);
	}

	// the contents of the file the name resolves to, or "" if there is none.
	private static String read(String name) throws IOException {
		_String path = new _String();
		PublicFunctions.boinc_resolve_filename(name, path);
		try {
			RandomAccessFile f = new RandomAccessFile(path.value, "r");
			byte[] data = new byte[(int) f.length()];
			f.readFully(data);
			f.close();
			return new String(data, "ISO-8859-1");
		} catch (java.io.FileNotFoundException e) {
			return "";
		}
	}

	private static void write(String name, String text) throws IOException {
		_String path = new _String();
		PublicFunctions.boinc_resolve_filename(name, path);
		RandomAccessFile f = new RandomAccessFile(path.value, "rw");
		f.setLength(0);
		f.write(text.getBytes("ISO-8859-1"));
		f.close();
	}
}
