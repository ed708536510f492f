/*
 * Static helpers plus the client's entry point `main`, sharing state through `PublicVariables`:
 * the window `g_myWnd`, the client state `gstate`, the benchmark flag and timer, and the log
 * objects. Results go back to callers through holder objects (`_String`, `_int`, `_double`,
 * `_boolean`) whose `value` field is overwritten, and many methods also return 0 or a `Macro`
 * error code. The parsers read one line at a time from `RandomAccessFile`, and the writers produce
 * the matching XML-like lines. Path helpers turn a project master URL into the account file name
 * and project directory, and the directory walkers recurse through `dir_open` and `dir_scan`.
 * Benchmarks run until `run_benchmark` turns false after `set_benchmark_timer` arms a timer.
 * Downloaded files are checked by digest or RSA signature. `main` takes a file lock, builds the
 * log and client state, installs the security manager and signal handlers, then loops on
 * `do_something` until an exit is due.
 */
package jp.co.renriza.cell.boinc;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.security.DigestInputStream;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Timer;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import jp.co.renriza.cell.org.RSAeuro;
import jp.co.renriza.cell.util.CellSecurityManager;

/**
 * Every member is static, so the class acts as a function library; the only state it keeps itself
 * is `held_lock`, and everything else shared lives in `PublicVariables`.
 */
public class PublicFunctions {

	// create a curtain. (nothing to do)
	public static void create_curtain() {

	}

	// delete a curtain. (nothing to do)
	public static void delete_curtain() {

	}

	// call OnBenchmarksBegin of the window, if there is one.
	public static void guiOnBenchmarksBegin() {
		// With no window open the call does nothing, so benchmark code can call it the same way in
		// console and windowed runs.
		if (PublicVariables.g_myWnd != null) {
			PublicVariables.g_myWnd.OnBenchmarksBegin();
		}
	}

	// call OnBenchmarksEnd of the window, if there is one.
	public static void guiOnBenchmarksEnd() {
		if (PublicVariables.g_myWnd != null) {
			PublicVariables.g_myWnd.OnBenchmarksEnd();
		}
	}

	// show a warning (a dialog in the window) and detach the project.
	public static void project_add_failed(Project project) {
		// Declared `final` so the anonymous `Runnable` below can capture it for the dialog.
		final String buf;
		// The message depends on whether any scheduler URLs were learned for the project: with
		// some, the login step is reported as failing; with none, fetching the main page is.
		if (project.getScheduler_urls().size() != 0) {
			buf = "BOINC failed to log in to " + project.getMaster_url()
					+ ".\n" + "Please check your account ID and try again.";
		} else {
			buf = "BOINC couldn't get main page for "
					+ project.getMaster_url() + ".\n"
					+ "Please check the URL and try again.";
		}

		// Without a window the warning goes to standard output and the project is detached through
		// the client state directly, because there is no GUI to refresh.
		if (PublicVariables.g_myWnd == null) {
			fprintf(System.out, buf + "\n");
			PublicVariables.gstate.detach_project(project);
			return;
		}
		// the caller holds the client state lock, which the event thread takes for its refresh, so
		// the project is detached now and the event thread shows the warning without being waited for
		PublicVariables.g_myWnd.DetachProject(project);
		PublicVariables.g_myWnd.RequestUpdateGUI();

		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				JOptionPane.showMessageDialog(PublicVariables.g_myWnd, buf,
						"Boinc_gui", JOptionPane.WARNING_MESSAGE);
			}
		});
	}

	// check if a specific tag is included in the buf.
	// buf: strings
	// tag: tags(specific strings)
	// return: return true if is included.
	public static boolean match_tag(String buf, String tag) {
		// A plain substring test, so the tag may sit anywhere in the line; for example
		// `"<app_preferences>"` also matches a line that has other text around it.
		if (buf.indexOf(tag) >= 0) {
			return true;
		} else {
			return false;
		}
	}

	// parsing atributes.
	// buf: strings
	// name: tag
	// dest: parsed string.
	public static void parse_attr(String buf, String name, _String dest) {
		// `dest` is cleared first, so every early return leaves it as an empty string rather than
		// a stale value.
		dest.value = "";
		int ip = buf.indexOf(name);
		if (ip == -1) {
			return;
		}
		ip += buf.substring(ip).indexOf('"');
		if (ip == -1) {
			return;
		}
		int iq = ip + buf.substring(ip + 1).indexOf('"');
		if (iq == -1) {
			return;
		}
		if (iq < ip) {
			return;
		}
		// The result is the text between the first two double quotes after `name`; for the input
		// `<a name="abc">` the opening quote is at index 8, `iq` becomes 11 and substring(9, 12)
		// yields `abc`.
		dest.value = buf.substring(ip + 1, iq + 1);
	}

	// parsing integers
	// buf: strings
	// tag: tag
	// dest: parsed value.
	// return: return false if failed, or return true.
	public static boolean parse_int(String buf, String tag, _int dest) {
		int length, i;
		int start_index, end_index;

		// When the tag is absent, `dest` is left untouched and false is returned; only a found tag
		// resets `dest` to 0 below.
		int ip = buf.indexOf(tag);
		if (ip == -1) {
			return false;
		}

		dest.value = 0;
		String p = buf.substring(buf.indexOf(tag) + tag.length());

		length = p.length();
		end_index = start_index = length;
		// The first character that is a digit or `-` marks the start, and the next character after
		// it that is neither ends the number; leading non-numeric text such as a closing `>` is
		// skipped. For `"123</shm_key>"` the start is 0 and the end is 3.
		for (i = 0; i < length - 1; i++) {
			if (p.substring(i, i + 1).matches("[0-9-]")) {
				if (start_index > i) {
					start_index = i;
				}
			} else {
				if (end_index > i && start_index < end_index) {
					end_index = i;
					break;
				}
			}
		}

		try {
			// If no digit was found, `start_index` and `end_index` both stay at the length, the
			// substring is empty and `parseInt` throws, so false is returned.
			dest.value = Integer.parseInt(p.substring(start_index, end_index));
			return true;
		} catch (NumberFormatException e) {
			System.out.println("Can't parse String:" + dest.value + " <" + tag
					+ ">");
			e.printStackTrace();
			return false;
		}
	}

	// parsing double
	// buf:strings
	// tag: tag
	// dest: parsed value.
	// return:return false if failed, or return true.
	public static boolean parse_double(String buf, String tag, _double dest) {
		int length, i;
		boolean point;
		int start_index, end_index;

		int ip = buf.indexOf(tag);
		if (ip == -1) {
			return false;
		}

		dest.value = 0.0;
		String p = buf.substring(buf.indexOf(tag) + tag.length());
		length = p.length();
		end_index = start_index = length;
		point = false;
		for (i = 0; i < length - 1; i++) {
			// Only digits start a number here; a `-` directly before the first digit is pulled in
			// by moving the start back one. For `"-2.5<"` the start is 0 and the end is 4.
			if (p.substring(i, i + 1).matches("[0-9]")) {
				if (start_index > i) {
					start_index = i;
					if (i > 0 && p.charAt(i - 1) == '-') {
						--start_index;
					}
				}
			} else if (p.charAt(i) == '.') {
				// A second `.` ends the number, so `"1.2.3"` parses as 1.2.
				if (point) {
					end_index = i;
					break;
				} else {
					point = true;
				}
			} else {
				if (end_index > i && start_index < end_index) {
					end_index = i;
					break;
				}
			}
		}

		// When no digit was seen, or a second dot came before any digit, the end is not after the
		// start and false is returned without attempting a parse.
		if (start_index >= end_index) {
			return false;
		}

		try {
			p = p.substring(start_index, end_index);
			dest.value = Double.parseDouble(p);
			return true;
		} catch (NumberFormatException e) {
			e.printStackTrace();
			return false;
		}

	}

	// find a field between <tag> and </tag> in the buf and set the dest string
	// to it.
	// return true if success, return false if failed.
	public static boolean parse_str(String buf, String tag, _String dest) {
		int i, ip, iq;

		int pp = buf.indexOf(tag);
		if (pp == -1) {
			return false;
		}
		// The value starts after the first `>` following the tag and ends at the next `<`, with
		// spaces (but not tabs) trimmed at both ends; `"<app_name> demo </app_name>"` gives
		// `"demo"`.
		String p = buf.substring(buf.indexOf(tag));
		ip = p.indexOf(">") + 1;
		p = p.substring(ip);

		for (i = 0; p.substring(i, i + 1).matches(" "); i++) // skip spaces
		{
		}
		ip = i; // 先頭
		p = p.substring(i);

		iq = p.indexOf("<");
		if (iq == -1) {
			return false;
		}

		for (i = iq; i - 1 >= 0 && p.substring(i - 1, i).matches(" "); i--) { // remove
																				// trailing
																				// spaces
		}
		iq = i; // 終端
		p = p.substring(0, iq);
		try {
			// `RandomAccessFile.readLine` turns each byte into one char, so encoding back to
			// ISO-8859-1 recovers the raw bytes, which are then decoded with `Macro.ENCODE_TYPE`.
			// On failure the undecoded text is kept.
			p = new String(p.getBytes("iso-8859-1"), Macro.ENCODE_TYPE);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		dest.value = p;
		return true;
	}

	// parsing urls
	// url: url
	// host: parsed host that included in url.
	// file: parsed file that included in url.
	// port: parsed port that included in url.
	public static void parse_url(String url, _String host, _int port,
			_String file) {
		int p = 0;
		String buf = new String();

		_String copy = new _String();
		// Only the scheme prefix is stripped; what remains is split as host[:port][/file], and
		// `file` never includes the leading slash.
		if (url.startsWith("http://")) {
			Macro.safe_strcpy(copy, url.substring("http://".length()));
		} else if (url.startsWith("https://")) {
			Macro.safe_strcpy(copy, url.substring("https://".length()));
		} else {
			Macro.safe_strcpy(copy, url);
		}

		buf = copy.value;
		p = buf.indexOf('/');

		if (p != -1) {
			// Everything after the first `/` is the file part; for the remainder `h:8080/x/y` the
			// file is `x/y` and the host part becomes `h:8080`.
			file.value = buf.substring(p + 1);
			buf = buf.substring(0, p);
		} else {
			file.value = "";
		}

		p = buf.indexOf(':');

		if (p != -1) {
			String str = buf.substring(p + 1);
			int i = 0;
			// Collects the run of digits right after the colon, so `8080abc` yields 8080; a colon
			// with no digits gives an empty string, `parseInt` throws, and the port falls back to
			// 80.
			while (i < str.length()
					&& !str.substring(i, i + 1).matches("[^0-9]"))
				i++;
			str = buf.substring(p + 1, p + 1 + i);
			try {
				port.value = Integer.parseInt(str);
			} catch (NumberFormatException e) {
				e.printStackTrace();
				port.value = 80;
			}
			buf = buf.substring(0, p);
		} else {
			// With no explicit port, the scheme decides: 443 for https, 80 otherwise.
			port.value = url.startsWith("https://") ? 443 : 80;
		}

		host.value = buf;
	}

	// read lines from the file into contents until a line containing end_tag.
	// the line with end_tag is not included in contents.
	public static int copy_element_contents(RandomAccessFile in,
			String end_tag, _String contents) {
		String buf = "";
		contents.value = "";

		try {
			while ((buf = in.readLine()) != null) {
				// On a match the method returns with the file pointer just past the end-tag line,
				// so the caller continues reading after the element. Each collected line gets a
				// `"\n"` appended.
				if (buf.lastIndexOf(end_tag) != -1) {
					return 0;
				} else {
					contents.value = (contents.value).concat(buf + "\n");
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return Macro.ERR_XML_PARSE;
		} catch (IOException e) {
			e.printStackTrace();
			return Macro.ERR_XML_PARSE;
		}

		// Reaching end of file without seeing the end tag is treated as a parse error, and the
		// lines read so far stay in `contents`.
		fprintf(System.err,
				"copy_element_contents(): no end tag\n");
		return Macro.ERR_XML_PARSE;
	}

	// get time
	// return Year + "-" + Month + "-" + Date + Time + Minute + Second.
	public static String timestamp() {
		// `Calendar.getInstance()` uses the default time zone and locale, so the stamp is local
		// time.
		Calendar calendar = Calendar.getInstance();

		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH) + 1; // MONTH is zero-based
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minite = calendar.get(Calendar.MINUTE);
		int second = calendar.get(Calendar.SECOND);

		// Each field below 10 gets a leading zero, giving the fixed-width form YYYY-MM-DD hh:mm:ss
		// on a 24-hour clock.
		String buf = year + "";
		if (month < 10) {
			buf += "-0" + month;
		} else {
			buf += "-" + month;
		}

		if (day < 10) {
			buf += "-0" + day;
		} else {
			buf += "-" + day;
		}

		if (hour < 10) {
			buf += " 0" + hour;
		} else {
			buf += " " + hour;
		}

		if (minite < 10) {
			buf += ":0" + minite;
		} else {
			buf += ":" + minite;
		}

		if (second < 10) {
			buf += ":0" + second;
		} else {
			buf += ":" + second;
		}

		return buf;
	}

	// show the message unless it is null.
	public static void msg_printf(Project p, int priority, String msg) {
		// A null message is dropped here, so `show_message` never receives null text.
		if (msg == null) {
			return;
		}
		show_message(p, msg, priority);
	}

	// messages for user
	//
	public static void show_message(Project p, String msg, int priority) {
		String name;

		if (p != null) {
			// Messages without a project are labelled with a fixed default name.
			name = p.get_project_name();
		} else {
			name = "BOINC";
		}
		if (PublicVariables.g_myWnd != null) {
			PublicVariables.g_myWnd.MessageUser(name, msg, priority);
		}

		// Priority 1 goes to standard output; every other priority goes to standard error. The
		// window, when present, gets the message either way.
		if (priority == 1) {
			fprintf(System.out, name + ": " + msg + "\n");
		} else {
			fprintf(System.err, name + ": " + msg + "\n");
		}
	}

	// random backoff in [MIN, min(MAX, factor * e^n)).
	public static int calculate_exponential_backoff(String debug_descr, int n,
			double MIN, double MAX, double factor) {
		double rmax;
		double expected_backoff;
		// Used only to print the running total in fake mode, with one decimal place.
		DecimalFormat df = new DecimalFormat("##############.0");

		// Avoid overflow
		rmax = Math.min(MAX, factor * Math.exp(n));

		// may want to fake exponential_backup when testing
		// if flag is false, do real backoff.
		if (PublicVariables.debug_fake_exponential_backoff) {
			// Instead of a random backoff, accumulate expected value
			// to see if it falls in min-max range
			expected_backoff = MIN > rmax ? MIN : (rmax - MIN) / 2;
			// Fake mode returns 0 and adds an expected value to a running total instead: MIN when
			// MIN exceeds rmax, else (rmax - MIN) / 2. With MIN = 60 and rmax = 443.3 it adds
			// 191.65.
			PublicVariables.debug_total_exponential_backoff += expected_backoff;
			PublicVariables.count_debug_fake_exponential_backoff++;
			fprintf(System.err, "## calculate_exponential_backoff(): #"
					+ PublicVariables.count_debug_fake_exponential_backoff
					+ " descr=\"" + debug_descr + "\", n=" + n + ", MIN=" + MIN
					+ ", MAX=" + MAX + ", factor=" + factor + "; rand_range ["
					+ MIN + ',' + rmax + "); " + "total expected backoff="
					+ df.format(PublicVariables.debug_total_exponential_backoff)
					+ '\n');
			// Once the call count reaches the configured maximum, the whole process exits with
			// status 1.
			if (PublicVariables.count_debug_fake_exponential_backoff >= PublicVariables.max_debug_fake_exponential_backoff) {

				fprintf(System.err,
						"## calculate_exponential_backoff(): reached max_debug_fake_exponential_backoff\n");
				System.exit(1);
			}
			return 0;
		} else { // real backoff
			// For n = 2, factor = 60, MIN = 60 and MAX = 3600, rmax is 60 * e^2 ≈ 443.3, and the
			// result is a random value in [60, 443.3) truncated to an int. A large n makes
			// `Math.exp` return infinity, which `Math.min` reduces to MAX.
			return (int) rand_range(MIN, rmax);
		}
	}

	// random value in [rmin, rmax), or rmin if the range is empty.
	public static double rand_range(double rmin, double rmax) {
		double real_backoff;
		// For rmin = 10 and rmax = 20 the result is uniform in [10, 20); an empty or reversed
		// range returns rmin.
		if (rmin < rmax) {
			real_backoff = Math.random() * (rmax - rmin) + rmin;
		} else {
			real_backoff = rmin;
		}
		return real_backoff;
	}

	// just print.
	public static void fprintf(PrintStream stream, String string) {
		stream.print(string);
	}

	// remove leading and trailing spaces.
	public static void trim(_String dest) 
			throws ArrayIndexOutOfBoundsException {
		int i;
		String str = dest.value;
		
		// Only the space character counts as blank here: tabs and newlines are kept. Leading
		// spaces are counted from the left, then trailing ones from the right of the remainder.
		for (i = 0; str.substring(i, i + 1).matches(" "); i++) {
		}
		String p = dest.value.substring(i);
		int ip = i;

		for (i = p.length(); p.substring(i - 1, i).matches(" "); i--) {
		}
		int iq = i;

		dest.value = p.substring(0, iq);
	}

	// Construct GET request header.
	public static void http_get_request_header(_String buf, String host,
			int port, String file, double offset) {
		String offset_info;

		// A nonzero offset adds a Range header so the server resumes from that byte; an offset of
		// 1024.0 becomes `"Range: bytes=1024-"`.
		if (offset != 0) {
			offset_info = "Range: bytes=" + (long) offset + "-\r\n";
		} else {
			offset_info = "";
		}

		// The request is HTTP/1.0 with `Connection: close`, so each request uses its own
		// connection, and the blank line at the end terminates the header block.
		buf.value = "GET " + file + " HTTP/1.0\r\n"
				+ "User-Agent: BOINC client\r\n" + "Host:" + host + ":" + port
				+ "\r\n" + offset_info + "Connection: close\r\n"
				+ "Accept: */*\r\n" + "\r\n";
	}

	// Construct HEAD request header.
	public static void http_head_request_header(_String buf, String host,
			int port, String file) {
		buf.value = "HEAD " + file + " HTTP/1.0\r\n"
				+ "User-Agent: BOINC client\r\n" + "Host: " + host + ":" + port
				+ "\r\n" + "Connection: close\r\n" + "Accept: */*\r\n"
				+ "\r\n";
	}

	// get time in seconds (including specific date). NOT including milli ones.
	public static double dtime() {
		// `getTime() / 1000` is long division, so the fraction is dropped before widening to
		// double; 1500 ms becomes 1.0.
		return (new Date().getTime() / 1000);
	}

	// get the file size and parse it to the size.
	public static int file_size(String path, _double size) {
		File file = new File(path);
		// A missing path returns -1 and leaves `size` unchanged.
		if (!file.exists()) {
			return -1;
		}
		size.value = file.length();
		return 0;
	}

	// Construct POST request header.
	public static void http_post_request_header(_String buf, String host,
			int port, String file, int size) {
		// Content-Length is the caller's `size`, which must match the body the caller sends
		// afterwards.
		buf.value = "POST " + file + " HTTP/1.0\r\n" + "Pragma: no-cache\r\n"
				+ "Cache-Control: no-cache\r\n" + "Host: " + host + ":" + port
				+ "\r\n" + "Connection: close\r\n"
				+ "Content-Type: application/octet-stream\r\n"
				+ "Content-Length: " + size + "\r\n" + "\r\n";
	}

	// drop the scheme from the URL and replace other characters than
	// alphanumerics, '.', '_' and '-' with '_'.
	public static void escape_url_readable(String in, _String out) {

		String temp = in.intern();

		int x = in.indexOf("://");
		if (x != -1) {
			temp = in.substring(x + "://".length());
		}
		out.value = temp.replaceAll("[^0-9a-zA-Z._-]", "_");
	}

	// escape_url_readable without a trailing '_'.
	//
	public static void escape_project_url(String in, _String out) {
		escape_url_readable(in, out);
		// A master URL ends in `/` after `canonicalize_master_url`, which escapes to a trailing
		// `_`; dropping one trailing underscore turns `"h/p/"` into `"h_p"`.
		if (out.value.endsWith("_")) {
			out.value = out.value.substring(0, out.value.length() - 1);
		}
	}

	// name of the account file for the master URL.
	//
	public static void get_account_filename(String master_url,
			_String path) {
		_String escaped = new _String();
		escape_project_url(master_url, escaped);
		// The account file name and the project directory (`get_project_dir`) use the same escaped
		// form, so `filename_to_project_dirname` can map one to the other.
		path.value = "account_" + escaped.value + ".xml";
	}

	//
	// remove the file that located in the path.
	//
	public static int boinc_delete_file(String path) {
		File file = new File(path);
		// A path that is already gone counts as success, so repeated deletes are harmless.
		if (!file.exists()) {
			return 0;
		}
		if (!file.delete()) {
			_String failed = new _String();
			Macro.safe_strcpy(failed, path);
			// The failing path is stored globally for the caller to report; only the most recent
			// failure is kept.
			PublicVariables.failed_file = failed.value;
			return Macro.ERR_UNLINK;
		}
		return 0;
	}

	// Delete all contents (files and subfolders) of a project dir..
	//
	public static int remove_project_dir(Project p) {
		_String dir = new _String();

		// The return codes of the cleanup and the removal are not checked, so this always reports
		// 0.
		get_project_dir(p, dir);
		// First delete all files and subdirs
		clean_out_dir(dir.value);
		// Finally remove the now empty dir
		boinc_rmdir(dir.value);

		return 0;
	}

	// project의 directory path를 계산해서 path의 argument로 전달한다.
	public static void get_project_dir(Project p, _String path) {
		_String escaped = new _String();

		escape_project_url(p.getMaster_url(), escaped);

		// Projects live in subdirectories of `PROJECTS_DIR` named by the escaped master URL, for
		// example `PROJECTS_DIR` + separator + `"h_p"`.
		path.value = Macro.PROJECTS_DIR + Macro.PATH_SEPARATOR + escaped.value;
	}

	// 해당 디렉터리 안에 있는 모든 파일을 삭제한다. ..와 .은 삭제하지 않는다.
	// 해당 디렉터리 안의 하위 디렉터리를 호출해서 그 동작을 계속 수행한다.
	public static int clean_out_dir(String dirpath) {
		// `dir_open` rejects files and paths ending in a separator, and a missing path fails the
		// `isDirectory` check, so both cases return `ERR_OPENDIR`.
		File dirp = dir_open(dirpath);
		if (dirp == null) {
			return Macro.ERR_OPENDIR;
		}
		
		if (!dirp.isDirectory()) {
			return Macro.ERR_OPENDIR;
		}

		File[] file_list = dirp.listFiles();
		_int index = new _int(0);
		_String filename = new _String();

		while (index.value < file_list.length) {
			int retval;
			retval = dir_scan(filename, file_list, index);
			if (retval != 0) {
				break;
			}
			String path = dirpath + File.separator + filename.value;
			// Each entry is first cleaned as if it were a directory (which fails harmlessly for a
			// file), then removed as a directory, then deleted as a file. A directory removed by
			// `boinc_rmdir` is already gone when `boinc_delete_file` runs, which then returns 0.
			clean_out_dir(path);

			// Remove current directory
			boinc_rmdir(path);
			retval = boinc_delete_file(path);
			dirp = null;

			// The first entry that cannot be deleted stops the walk and its error code is
			// returned; entries after it are left in place.
			if (retval != 0) {
				return retval;
			}
		}
		dirp = null;
		return 0;
	}

	// 다음 파일 이름을 filename에 넣는다. '.'로 시작하는 디렉터리는 건너뛴다.
	// 더 이상 파일이 없으면 -143을 반환한다.
	public static int dir_scan(_String filename, File[] file_list, _int index) {
		while (index.value < file_list.length) {
			// Only directories whose names start with `.` are skipped; dot-files are returned like
			// any other name. `index` moves past each entry it examines, so repeated calls walk
			// the array once.
			if (file_list[index.value].getName().startsWith(".")
					&& file_list[index.value].isDirectory()) {
				index.value++;
				continue;
			}
			
			Macro.safe_strcpy(filename, file_list[index.value].getName());
			index.value++;
			return 0;
		}
		return Macro.ERR_READDIR;
	}

	//
	// if success, return 0, failure, return -1.
	//
	public static int boinc_rmdir(String path) {
		File dir = new File(path);
		// `File.delete` removes a directory only when it is empty, so callers empty it first, as
		// `remove_project_dir` does with `clean_out_dir`.
		if (!dir.isDirectory()) {
			return -1;
		}

		if (dir.delete()) {
			return 0;
		} else {
			return -1;
		}
	}

	//
	// Create a directory entry named path
	// The call will fail if any parent dir don't exist
	//
	public static int boinc_mkdir(String path) {
		File dir = new File(path);
		// `File.mkdir` also returns false when the directory already exists, so -1 does not always
		// mean an error; callers here ignore the result for that reason.
		if (dir.mkdir()) {
			return 0;
		} else {
			return -1;
		}
	}

	//
	// set values in the host struct to the empty string and zero.
	//
	public static void clear_host_info(Host_Info host) {
		host.setTimezone(0);
		host.setDomain_name("");
		host.setSerialnum("");
		host.setIp_addr("");
		host.setP_ncpus(0);
		host.setP_vendor("");
		host.setP_model("");
		host.setP_fpops(0);
		host.setP_iops(0);
		host.setP_membw(0);
		host.setP_fpop_err(0);
		host.setP_iop_err(0);
		host.setP_membw_err(0);
		host.setP_calculated(0);
		host.setOs_name("");
		host.setOs_version("");
		host.setM_nbytes(0);
		host.setM_cache(0);
		host.setM_swap(0);
		host.setD_total(0);
		host.setD_free(0);
	}

	// 소수자리수까지 맞춰서 double값을 String으로 변환시켜준다. (소수자리수는 소수자리가 0아닌것까지만)
	public static String format(double x) {
		// Up to 29 fractional digits are printed and trailing zeros are dropped, so 2.0 becomes
		// `"2"` and 0.25 becomes `"0.25"`.
		DecimalFormat df = new DecimalFormat("#.#############################");
		return df.format(x);
	}

	// compute the full project file path and record in path.
	public static void get_pathname(File_Info file_info, _String path) {
		Project p = file_info.getProject();
		_String buf = new _String();

		if (p != null) {
			get_project_dir(p, buf);
			String candidate = buf.value + Macro.PATH_SEPARATOR
					+ file_info.getName();
			// A name such as `"../x"` resolves outside the project directory, so `path` is set to
			// empty instead; callers must treat an empty path as unusable.
			if (is_inside_dir(buf.value, candidate)) {
				path.value = candidate;
			} else {
				path.value = "";
			}
		} else {
			// Files without a project are taken relative to the working directory, unchecked.
			path.value = file_info.getName();
		}
	}

	// does the path resolve to a location below dir?
	private static boolean is_inside_dir(String dir, String path) {
		try {
			String base = new File(dir).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			// The separator is appended so that a sibling such as `proj2` does not pass for
			// `proj`, and the directory itself does not count as inside. Any canonicalization
			// failure answers false.
			return target.startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	// slot 디렉터리의 경로를 얻어온다.
	public static void get_slot_dir(int slot, _String path) {
		// The slot number itself is the directory name, for example `SLOTS_DIR` + separator +
		// `"3"`.
		path.value = Macro.SLOTS_DIR + Macro.PATH_SEPARATOR + slot;
	}

	// 파일을 링크한다.
	public static int boinc_link(String existing, String new_link) {
		try {
			// Rather than a filesystem link, a small XML file naming the target is written;
			// `boinc_resolve_filename` reads it back to find the real file.
			PrintStream fp = new PrintStream(new FileOutputStream(new_link));
			fprintf(fp, "<soft_link>" + existing + "</soft_link>\n");
			fp.close();
			return 0;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return Macro.ERR_FOPEN;
		}
	}

	// open a file with a C-like mode; read modes are retried once after 3 seconds.
	public static RandomAccessFile boinc_fopen(String path, String fmode) {
		RandomAccessFile raf = null;
		String mode = fmode;
		try {
			// `RandomAccessFile` has no write-only or append modes, so `w`, `wb` and `a` are
			// opened as read-write, and truncation or seeking to the end is applied below.
			if (mode.equals("w") || mode.equals("wb") || mode.equals("a")) {
				mode = "rw";
			}
			raf = new RandomAccessFile(path, mode);
			// any recoverable errors?
			if (raf == null) {
				if (mode.indexOf('r') != -1) { // only for read mode
					boinc_sleep(3); // wait 3 sec
					raf = new RandomAccessFile(path, mode);
				}
			}
		} catch (FileNotFoundException e) {
			// After the mapping, the write modes are also `rw`, which contains `r`, so they get
			// the retry too; when the second attempt also fails, null is returned.
			if (mode.indexOf('r') != -1) {
				try {
					boinc_sleep(3);
					raf = new RandomAccessFile(path, mode);
				} catch (FileNotFoundException e1) {
				}
			}
		}
		try {
			// Append mode positions the pointer at the current end, so later writes add to the
			// file.
			if (raf != null && fmode.equals("a"))
				raf.seek(raf.length());
			// append mode
			if (raf != null && fmode.startsWith("w"))
				raf.setLength(0);
			// write mode starts an empty file
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		return raf;
	}

	// 특정 초 만큼 sleep한다. 소수 단위까지 연산한다.
	public static void boinc_sleep(double seconds) {
		try {
			// Fractions are kept to the millisecond, so 0.25 sleeps 250 ms. An interrupt ends the
			// sleep early and is not rethrown.
			Thread.sleep((long) (1000 * seconds));
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	// ファイルの複写
	// 0
	public static int boinc_copy(String orig, String newf) {
		// Both streams are closed by try-with-resources even when copying fails; the destination
		// is created or truncated on open.
		try (FileInputStream orgfile = new FileInputStream(orig);
				FileOutputStream newfile = new FileOutputStream(newf)) {
			byte[] buf = new byte[4096];
			int n;
			while ((n = orgfile.read(buf)) != -1) {
				newfile.write(buf, 0, n);
			}

			return 0;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return Macro.ERR_FOPEN;
		} catch (IOException e) {
			e.printStackTrace();
			return Macro.ERR_FOPEN;
		}
	}

	// ファイルのリネーム
	// 0
	public static int boinc_rename(String old, String newf) {
		File oldfile = new File(old);
		File newfile = new File(newf);

		boolean ret;

		// delete existed file. for Windows
		newfile.delete();

		// rename
		ret = oldfile.renameTo(newfile);

		if (ret) {
			return 0;
		} else {
			return 1;
		}
	}

	// 文字列置き換え
	//
	public static void replace_string(_String target, String src, String dest,
			int start) {
		int p;
		// `start` moves past the inserted text, so a replacement is not scanned again. Replacing
		// `"//"` with `"/"` in `"a//b//c"` matches at 1 (giving `"a/b//c"`, start 2), then at 3
		// (giving `"a/b/c"`).
		while ((p = target.value.indexOf(src, start)) != -1) {
			String temp = target.value.substring(0, p);
			temp += dest;
			temp += target.value.substring(p + src.length());
			target.value = temp;
			start = p + dest.length();
		}
	}

	//
	//
	//
	public static void canonicalize_master_url(_String url) {
		// canonicalize the URL

		// make sure it starts with http://
		if (!url.value.startsWith("http")) {
			url.value = "http://" + url.value;
		}

		// lower case chars before "://"
		int p = url.value.indexOf("://");
		if (p != -1) {
			url.value = url.value.substring(0, p).toLowerCase()
					+ url.value.substring(p);
			p += 3;
		} else {
			p = 0;
		}

		// remove duplicate '/'s (except in http://).
		replace_string(url, "//", "/", p);
		if (!url.value.endsWith("/")) {
			url.value += '/';
		}
	}
	
	// format a time difference in milliseconds as weeks, days, hours, minutes and seconds.
	//
	public static String timediff_format(long tdiff) {

		String buf = "";

		// Input is milliseconds. Each step peels off one unit, and the method returns as soon as
		// the larger units are all zero.
		tdiff /= 1000;
		long sex = tdiff % 60; // second
		tdiff /= 60;
		if (tdiff == 0) {
			buf = sex + " seconds";
			return (buf);
		}
		long min = tdiff % 60;
		tdiff /= 60;
		if (tdiff == 0) {
			buf = min + " minutes and " + sex + " seconds";
			return (buf);
		}
		long hours = tdiff % 24;
		tdiff /= 24;
		if (tdiff == 0) {
			buf = hours + " hours, " + min + " minutes, and " + sex
					+ " seconds";
			return (buf);
		}
		long days = tdiff % 7;
		tdiff /= 7;
		if (tdiff == 0) {
			buf = days + " days, " + hours + " hours, " + min + " minutes, and "
					+ sex + " seconds";
			return (buf);
		}
		// 90061000 ms gives 90061 s, then 1 s with 1501 min left, 1 min with 25 h left, 1 h with 1
		// day left, and 1 day with 0 weeks, so the earlier branch returns `"1 days, 1 hours, 1
		// minutes, and 1 seconds"`.
		buf = tdiff + " weeks, " + days + " days, " + hours + " hours, " + min
				+ " minutes, and " + sex + " seconds";
		return (buf);
	}

	// write the app init data as XML.
	public static int write_init_data_file(PrintStream out,
			App_Init_Data init_data) {
		String raw = "";
		_String escaped = new _String();

		// Empty strings are omitted entirely. Only the team and user names are XML-escaped, and
		// `parse_init_data_file` undoes that through `parse_str2`.
		if (init_data.getApp_name().length() > 0) {
			fprintf(out, "<app_name>" + init_data.getApp_name() + "</app_name>\n");
		}
		if (init_data.getApp_preferences().length() > 0) {
			fprintf(out, "<app_preferences>\n" + init_data.getApp_preferences()
					+ "</app_preferences>\n");
		}
		if (init_data.getTeam_name().length() > 0) {
			raw = init_data.getTeam_name();
			xml_escape(raw, escaped);
			fprintf(out, "<team_name>" + escaped.value + "</team_name>\n");
		}
		if (init_data.getUser_name().length() > 0) {
			raw = init_data.getUser_name();
			xml_escape(raw, escaped);
			fprintf(out, "<user_name>" + escaped.value + "</user_name>\n");
		}
		if (init_data.getComm_obj_name().length() > 0) {
			fprintf(out, "<comm_obj_name>" + init_data.getComm_obj_name()
					+ "</comm_obj_name>\n");
		}
		
		// The numeric fields are written on every call, using Java's default number-to-string
		// form.
		fprintf(out, "<wu_cpu_time>" + init_data.getWu_cpu_time() + "</wu_cpu_time>\n"
				+ "<user_total_credit>" + init_data.getUser_total_credit() + "</user_total_credit>\n"
				+ "<user_expavg_credit>" + init_data.getUser_expavg_credit() + "</user_expavg_credit>\n"
				+ "<host_total_credit>" + init_data.getHost_total_credit() + "</host_total_credit>\n"
				+ "<host_expavg_credit>" + init_data.getHost_expavg_credit() + "</host_expavg_credit>\n"
				+ "<shm_key>" + init_data.getShm_key() + "</shm_key>\n" + "<checkpoint_period>"
				+ init_data.getCheckpoint_period() + "</checkpoint_period>\n"
				+ "<fraction_done_update_period>"
				+ init_data.getFraction_done_update_period()
				+ "</fraction_done_update_period>\n");

		return 0;
	}

	/**
	 * Reads once into the whole array and returns the byte count: -1 at end of stream, or 0 if an
	 * exception was caught.
	 */
	public static int recv(HttpURLConnection connection, byte[] buf, 
							int len, int flag) {
		ByteBuffer bbuff;
		int n = 0;
		bbuff = ByteBuffer.wrap(buf);
		try {
			n = connection.getInputStream().read(buf);
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("[PublicFunction.recv] error occurred.");
		}
		return n;
	}

	/**
	 * Writes the whole array and returns its length, or 0 when the write throws.
	 */
	public static int send(HttpURLConnection connection, byte[] buf, int len, 
							int flag) {
		ByteBuffer bbuff;
		int m = 0;
		bbuff = ByteBuffer.wrap(buf);
		try {
			connection.getOutputStream().write(buf);
			m = buf.length;
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("[PublicFunction.send] error occurred. " + connection.toString());
		}
		return m;
	}

	/**
	 * Reads the format produced by `write_init_data_file`. Each line is tested against the tags in
	 * a fixed order; the first match wins and the loop moves on.
	 */
	public static int parse_init_data_file(RandomAccessFile file,
			App_Init_Data init_data) {
		String buf;


		if (init_data == null)
			init_data = new App_Init_Data();

		_String app_name = new _String(), user_name = new _String(), team_name = new _String(), comm_obj_name = new _String();
		_double user_total_credit = new _double(), user_expavg_credit = new _double(), host_total_credit = new _double(), host_expavg_credit = new _double(), wu_cpu_time = new _double();
		_int shm_key = new _int();
		_double checkpoint_period = new _double(), fraction_done_update_period = new _double();

		try {
			while ((buf = file.readLine()) != null) {
				
				// contained <app_preferences> tag??
				if (match_tag(buf, "<app_preferences>")) {
					// Preferences span several lines up to the closing tag. They are joined
					// without their line breaks, and the closing-tag line itself is consumed.
					init_data.setApp_preferences("");
					while ((buf = file.readLine()) != null) {
						if (match_tag(buf, "</app_preferences>"))
							break;
						init_data.setApp_preferences(init_data
								.getApp_preferences().concat(buf));
					}
					continue;
				}
				// get correspond string.
				if (parse_str(buf, "<app_name>", app_name)) {
					init_data.setApp_name(app_name.value);
					continue;
				}

				// User and team names use `parse_str2`, which unescapes XML entities and trims all
				// whitespace, matching the escaping done on write.
				if (parse_str2(buf, "<user_name>", user_name)) {
					init_data.setUser_name(user_name.value);
					continue;
				}
				
				if (parse_str2(buf, "<team_name>", team_name)) {
					init_data.setTeam_name(team_name.value);
					continue;
				}
				
				if (parse_str(buf, "<comm_obj_name>", comm_obj_name)) {
					init_data.setComm_obj_name(comm_obj_name.value);
					continue;
				}

				if (parse_double(buf, "<user_total_credit>", user_total_credit)) {
					init_data.setUser_total_credit(user_total_credit.value);
					continue;
				}
				
				if (parse_double(buf, "<user_expavg_credit>", user_expavg_credit)) {
					init_data.setUser_expavg_credit(user_expavg_credit.value);
					continue;	
				}
				
				if (parse_double(buf, "<host_total_credit>", host_total_credit)) {
					init_data.setHost_total_credit(host_total_credit.value);
					continue;	
				}

				if (parse_double(buf, "<host_expavg_credit>", host_expavg_credit)) {
					init_data.setHost_expavg_credit(host_expavg_credit.value);
					continue;
				}

				if (parse_double(buf, "<wu_cpu_time>", wu_cpu_time)) {
					init_data.setWu_cpu_time(wu_cpu_time.value);
					continue;
				}
				
				if (parse_int(buf, "<shm_key>", shm_key)) {
					init_data.setShm_key(shm_key.value);
					continue;
				}

				if (parse_double(buf, "<checkpoint_period>", checkpoint_period)) {
					init_data.setCheckpoint_period(checkpoint_period.value);
					continue;
				}
				if (parse_double(buf,
						"<fraction_done_update_period>", fraction_done_update_period)) {
					init_data.setFraction_done_update_period(fraction_done_update_period.value);
					continue;
				}

				// Lines that match no tag, including the outer wrapper lines, are only reported on
				// standard error.
				fprintf(System.err, "parse_init_data_file: unrecognized "
						+ buf);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		// A read error stops parsing early, but 0 is still returned.
		return 0;
	}

	// write_fd_init_file
	// write the file name and descriptor of an input or output file as XML.
	public static int write_fd_init_file(RandomAccessFile file, String file_name,
			int fdesc, boolean input_file) {
		PrintStream ps;
		
		try {
			// The stream writes through the same descriptor as `file`, so the text lands at that
			// file's current position.
			ps = new PrintStream(new FileOutputStream(file.getFD()));
		
			if (input_file) {
				fprintf(ps, "<fdesc_dup_infile>" + file_name + "</fdesc_dup_infile>\n");
				fprintf(ps, "<fdesc_dup_innum>" + fdesc + "</fdesc_dup_innum>\n");
			} else {
				fprintf(ps, "<fdesc_dup_outfile>" + file_name + "</fdesc_dup_outfile>\n");
				fprintf(ps, "<fdesc_dup_outnum>" + fdesc + "</fdesc_dup_outnum>\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		return 0;
	}

	// redirect standard input and output to the files named in the fd init file.
	public static int parse_fd_init_file(RandomAccessFile file) {
		String buf;

		_String filename = new _String();
		_int filedesc = new _int();
		PrintStream ps;
		
		try {
			while ((buf = file.readLine()) != null) {
				// Each file-name line must be followed directly by its number line; the number
				// only confirms the pair and is not used afterwards.
				if (parse_str(buf, "<fdesc_dup_infile>", filename)) {
					if ((buf = file.readLine()) != null) {
						if (parse_int(buf, "<fdesc_dup_innum>", filedesc)) {
							// This replaces the standard input or output of the whole JVM, not
							// just of one task.
							System.setIn(new FileInputStream(filename.value));
							fprintf(System.err, "opened input file " + filename.value + '\n');
						}
					}
				} else if (parse_str(buf, "<fdesc_dup_outfile>", filename)) {
					if ((buf = file.readLine()) != null) {
						if (parse_int(buf, "<fdesc_dup_outnum>", filedesc)) {
							ps = new PrintStream(new FileOutputStream(filename.value));
							System.setOut(ps);
							fprintf(System.err, "opened output file " + filename.value + '\n');
						}
					}
				} else {
					fprintf(System.err, "parse_fd_init_file: unrecognized " + buf);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}


		return 0;
	}

	// write the graphics info as XML.
	public static int write_graphics_file(RandomAccessFile file, Graphics_Info info) {
		String buf = "";
		PrintStream ps;
		
		try {
			ps = new PrintStream(new FileOutputStream(file.getFD()));
		
			// The refresh period goes through `format`, so 0.5 is written as `"0.5"` with no
			// trailing zeros; `parse_graphics_file` reads these three fields back.
			buf = "<graphics_info>\n" + "    <graphics_xsize>" + info.getXsize()
					+ "</graphics_xsize>\n" + "    <graphics_ysize>" + info.getYsize()
					+ "</graphics_ysize>\n"
					+ "    <graphics_refresh_period>" + format(info.getRefresh_period())
					+ "</graphics_refresh_period>\n" + "</graphics_info>\n";
	
			fprintf(ps, buf);
		} catch (IOException e) {
			e.printStackTrace();
		}

		return 0;
	}

	// read the graphics info; fails if </graphics_info> is missing.
	//
	public static int parse_graphics_file(RandomAccessFile file, Graphics_Info info) {
		String buf;
		_int xsize = new _int(), ysize = new _int();
		_double refresh_period = new _double();

		try {
			while ((buf = file.readLine()) != null) {
				if (match_tag(buf, "<graphics_info>")) {
					continue;
				}
				else if (match_tag(buf, "</graphics_info>")) {
					// Only the closing tag yields success; end of file before it gives
					// `ERR_XML_PARSE`, though fields read so far are already stored in `info`.
					return 0;
				}
				else if (parse_int(buf, "<graphics_xsize>", xsize)) {
					info.setXsize(xsize.value);
					continue;
				}
				else if (parse_int(buf, "<graphics_ysize>", ysize)) {
					info.setYsize(ysize.value);
					continue;
				}
				else if (parse_double(buf, "<graphics_refresh_period>", refresh_period)) {
					info.setRefresh_period(refresh_period.value);
					continue;
				}
				else {
					fprintf(System.err, "parse_graphics_file: unrecognized " + buf);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			return Macro.ERR_XML_PARSE;
		}

		return Macro.ERR_XML_PARSE;
	}

	// 指定パスが通常のファイルかどうか（そうなら1，違えば0）
	public static int is_file(String path) {
		File file = new File(path);
		return (file.isFile() ? 1 : 0);
	}

	//
	//
	public static int is_dir(String path) {
		File file = new File(path);
		return (file.isDirectory() ? 1 : 0);
	}

	//
	//
	public static int make_project_dir(Project p) {
		// Uses the same escaped master URL as the account file; see `get_project_dir`.
		_String buf = new _String();

		// Create the top level project directory if needed
		boinc_mkdir(Macro.PROJECTS_DIR);

		get_project_dir(p, buf);
		boinc_mkdir(buf.value);
		return 0;
	}

	//
	//
	public static int make_slot_dir(int slot) {
		_String buf = new _String();
		// A negative slot would give a directory name with a minus sign, so it is refused before
		// anything is created.
		if (slot < 0) {
			msg_printf(null, Macro.MSG_ERROR,
					"make_slot_dir(): negative slot\n");
			return Macro.ERR_NEG;
		}

		// Create the top level directory if needed
		boinc_mkdir(Macro.SLOTS_DIR);

		get_slot_dir(slot, buf);
		boinc_mkdir(buf.value);
		return 0;
	}

	//
	//
	public static boolean maybe_rename_old_filename_format(_String holder) {
		// old->new file_info.xml conversion: any file called *_.xml
		// has its trailing _ removed
		//
		String filename = holder.value;
		if (ends_with(filename, "_.xml")) {
			// Strips `"_.xml"` and appends `".xml"`, so `"account_h_.xml"` becomes
			// `"account_h.xml"`.
			String newfilename = (filename.substring(0, filename.length()
					- "_.xml".length()) + ".xml");
			msg_printf(null, Macro.MSG_INFO, "Renaming " + filename + " to "
					+ newfilename);
			if (boinc_rename(filename, newfilename) != 0) {
				msg_printf(null, Macro.MSG_ERROR, "Couldn't rename "
						+ filename + " to " + newfilename);
				// True is returned only when the file rename fails; a successful rename, or a name
				// without the suffix, returns false.
				return true;
			}

			String newproject_dir = "";
			String oldproject_dir = newproject_dir + '_';
			msg_printf(null, Macro.MSG_INFO, "Renaming " + oldproject_dir
					+ " to " + newproject_dir);
			if (boinc_rename(oldproject_dir, newproject_dir) != 0) {
				msg_printf(null, Macro.MSG_ERROR, "Couldn't rename "
						+ oldproject_dir + " to " + newproject_dir);
			}

			filename = newfilename;
		}
		return false;
	}

	//
	//
	public static void print_options(String prog) {
		System.out
				.println("Usage: "
						+ prog
						+ " [options]\n"
						+ "    -version               show version info\n"
						+ "    -show_projects         show attached projects\n"
						+ "    -detach_project URL    detach from a project\n"
						+ "    -reset_project URL     reset (clear) a project\n"
						+ "    -attach_project        attach to a project (will prompt for URL, account key)\n"
						+ "    -update_prefs URL      contact a project to update preferences\n"
						+ "    -run_cpu_benchmarks    run the CPU benchmarks\n");
	}
	
	//
	//
	public static void quit_client(int a){
		// Only sets a flag; `main` checks `isRequested_exit` once per loop pass and then runs
		// `cleanup_and_exit`.
		PublicVariables.gstate.setRequested_exit(true);
	}
	//
	//
	public static void susp_client( int a){
		// Called from the TSTP handler installed by `catch_signal`; `resume_client` is its CONT
		// counterpart.
		PublicVariables.gstate.getActive_tasks().suspend_all();
		msg_printf(null, Macro.MSG_INFO, "Suspending activity - user request");
	}
	//
	//
	public static void resume_client( int a){
		PublicVariables.gstate.getActive_tasks().unsuspend_all();
		msg_printf(null, Macro.MSG_INFO, "Resuming activity");
	}

	// log_flags.xml があれば読み込む
	public static void read_log_flags()
	{
		RandomAccessFile file = null;
		
		try	{
			// The flags file is optional: when it cannot be opened, `boinc_fopen` returns null and
			// the defaults in `log_flags` stay as they are.
			file = boinc_fopen( Macro.LOG_FLAGS_FILE, "r" );
			if ( file != null )
			{
				PublicVariables.log_flags.parse(file);
				file.close();
			}			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Holds the lock taken by `lock_file` for the life of the process; a later call replaces it.
	 */
	private static FileLock held_lock;

	// return 1 if the file is already locked, otherwise 0.
	//
	public static int lock_file(String filename)
	{
		RandomAccessFile raf = null;
		FileChannel fc = null;
		FileLock lock = null;
		
		try {
			raf = new RandomAccessFile(filename, "rw");
			fc = raf.getChannel();
			// `tryLock` returns null when another process holds the lock. The file is opened
			// read-write, so it is created if it is missing.
			lock = fc.tryLock();
	
			if ( lock == null )
			{
				return 1;
			}
			// kept referenced, so the file is not closed (and the lock released) by the collector
			held_lock = lock;
			
		} catch (Exception e) {
			// Any exception, including failure to open the file, returns 0, and the caller goes on
			// as if no other copy held the lock.
			e.printStackTrace();
			return 0;
		}
		
		return 0;
	}
	
	// number of days(x)から時間を文字列化する
	public static int ndays_to_string(double x, int smallest_timescale,
			_String buf) {
		double years, days, hours, minutes, seconds;
		String year_buf, day_buf, hour_buf, min_buf, sec_buf;
		DecimalFormat df3 = new DecimalFormat("#0.000");
		DecimalFormat df2 = new DecimalFormat("#0.00");

		// A negative number of days or a null holder is refused with `ERR_NULL` before anything is
		// written.
		if (x < 0 || buf == null) {
			return Macro.ERR_NULL;
		}

		// `x` is in days. Each unit is the remainder at its scale, for example hours = (x * 24) %
		// 24; x = 1.5 gives days 1.5 and hours 12.
		years = x / 365.25;
		days = x % 365.25;
		hours = (x * 24) % 24;
		minutes = (x * 24 * 60) % 60;
		seconds = (x * 24 * 60 * 60) % 60;

		// The unit equal to `smallest_timescale` (4 years, 3 days, 2 hours, 1 minutes, 0 seconds)
		// is printed with decimals. Larger units are printed as whole numbers only when above 1,
		// and smaller ones are dropped. With x = 1.5 and scale 2 the text is `"1 days 12.00 hr "`.
		if (smallest_timescale == 4) {
			year_buf = df3.format(years) + " yr ";
		} else if (years > 1 && smallest_timescale < 4) {
			year_buf = (int) years + " yr ";
		} else {
			year_buf = "";
		}

		if (smallest_timescale == 3) {
			day_buf = df2.format(days) + " day" + (days > 1 ? "s" : "") + " ";
		} else if (days > 1 && smallest_timescale < 3) {
			day_buf = (int) days + " day"
					+ (days > 1 ? "s" : "") + " ";
		} else {
			day_buf = "";
		}

		if (smallest_timescale == 2) {
			hour_buf = df2.format(hours) + " hr ";
		} else if (hours > 1 && smallest_timescale < 2) {
			hour_buf = (int) hours + " hr ";
		} else {
			hour_buf = "";
		}

		if (smallest_timescale == 1) {
			min_buf = df2.format(minutes) + " min ";
		} else if (minutes > 1 && smallest_timescale < 1) {
			min_buf = (int) minutes + " min ";
		} else {
			min_buf = "";
		}

		if (smallest_timescale == 0) {
			sec_buf = df2.format(seconds) + " sec ";
		} else if (seconds > 1 && smallest_timescale < 0) {
			sec_buf = (int) seconds + " sec ";
		} else {
			sec_buf = "";
		}
		buf.value = year_buf + day_buf + hour_buf + min_buf + sec_buf;

		return 0;
	}
	
	//
	//
	public static void nbytes_to_string(double nbytes, double total_bytes, _String result) {
		// 1024^3 still fits in an int, but multiplying by 1024 again in int arithmetic would
		// overflow, so the last factor is applied to the double.
		double xTera = 1024 * 1024 * 1024;

		xTera *= 1024;
		double xGiga = 1024 * 1024 * 1024;
		double xMega = 1024 * 1024;
		double xKilo = 1024;
		DecimalFormat df = new DecimalFormat("#0.00");

		String buf;
		// With a total, both numbers use the unit chosen from the total: 524288 of 2097152 bytes
		// gives `"0.50/2.00 MB"`. Without one, the unit follows `nbytes`.
		if (total_bytes != 0) {
			if (total_bytes >= xTera) {
				buf = df.format(nbytes / xTera) + "/" + df.format(total_bytes / xTera) + " TB";
			} else if (total_bytes >= xGiga) {
				buf = df.format(nbytes / xGiga) + "/" + df.format(total_bytes / xGiga) + " GB";
			} else if (total_bytes >= xMega) {
				buf = df.format(nbytes / xMega) + "/" + df.format(total_bytes / xMega) + " MB";
			} else if (total_bytes >= xKilo) {
				buf = df.format(nbytes / xKilo) + "/" + df.format(total_bytes / xKilo) + " KB";
			} else {
				buf = df.format(nbytes) + "/" + df.format(total_bytes) + " bytes";
			}
		} else {
			if (nbytes >= xTera) {
				buf = df.format(nbytes / xTera) + " TB";
			} else if (nbytes >= xGiga) {
				buf = df.format(nbytes / xGiga) + " GB";
			} else if (nbytes >= xMega) {
				buf = df.format(nbytes / xMega) + " MB";
			} else if (nbytes >= xKilo) {
				buf = df.format(nbytes / xKilo) + " KB";
			} else {
				buf = df.format(nbytes) + " bytes";
			}
		}
		Macro.safe_strcpy(result, buf);
		return;
	}

	// is the current hour between start_hour and end_hour?
	// return true if between, or if both hours are equal.
	public static boolean now_between_two_hours(int start_hour, int end_hour) {
		Calendar tmp;
		int hour;

		// Equal hours mean the whole day is allowed.
		if (start_hour == end_hour) {
			return true;
		}

		tmp = Calendar.getInstance();

		hour = tmp.get(Calendar.HOUR_OF_DAY);

		// The window includes the start hour and excludes the end hour. With start 22 and end 6 it
		// wraps past midnight: hours 23 and 5 are inside and hour 6 is not.
		if (start_hour < end_hour) {

			if ((hour < start_hour) || (hour >= end_hour))
				return false;
			else
				return true;
		} else // start_hour > end_hour
		{
			if ((hour < end_hour) || (hour >= start_hour))
				return true;
			else
				return false;
		}
	}

	// split a command line into argv, honoring single and double quotes.
	// return the number of arguments.
	public static int parse_command_line(String p, String[] argv) {
		// `argv` must have room for every token; the count of filled slots is returned. The input
		// `a 'b c' "d"` fills `"a"`, `"b c"` and `"d"` and returns 3.
		char[] cp;
		int ip;
		int state, start, argc;

		start = argc = 0;
		state = Macro.NOT_IN_TOKEN;
		cp = p.toCharArray();
		for (ip = 0; ip < cp.length; ip++) {
			switch (state) {
			case Macro.NOT_IN_TOKEN:
				if (Character.isWhitespace(cp[ip])) {
					break;
				}
				// Quote characters delimit a token and are not part of it; a quote in the middle
				// of an unquoted token is kept as a literal character.
				if (cp[ip] == '\'') {
					state = Macro.IN_SINGLE_QUOTED_TOKEN;
					ip++;
					start = ip;
					break;
				}
				if (cp[ip] == '"') {
					state = Macro.IN_DOUBLE_QUOTED_TOKEN;
					ip++;
					start = ip;
					break;
				}
				state = Macro.IN_UNQUOTED_TOKEN;
				start = ip;
				break;
			case Macro.IN_SINGLE_QUOTED_TOKEN:
				if (cp[ip] == '\'') {
					argv[argc++] = p.substring(start, ip);
					state = Macro.NOT_IN_TOKEN;
				}
				break;
			case Macro.IN_DOUBLE_QUOTED_TOKEN:
				if (cp[ip] == '"') {
					argv[argc++] = p.substring(start, ip);
					state = Macro.NOT_IN_TOKEN;
				}
				break;
			case Macro.IN_UNQUOTED_TOKEN:
				if (Character.isWhitespace(cp[ip])) {
					argv[argc++] = p.substring(start, ip);
					state = Macro.NOT_IN_TOKEN;
				}
				break;
			}
		}
		// Only an unquoted token can run to the end of the string; a quoted token left open at the
		// end is not stored.
		if (state == Macro.IN_UNQUOTED_TOKEN) {
			argv[argc++] = p.substring(start);
		}
		return argc;
	}

	// read the whole file into result, adding '\n' at the end of each line.
	//
	public static int read_file_malloc(String pathname, _String result){
		
		RandomAccessFile file;
		String buf;
	
		try {
			file = new RandomAccessFile(pathname, "r");
			if (file == null) {
				return Macro.ERR_FOPEN;
			}
			
			// Lines come from `readLine`, one char per byte, and each gets `"\n"` back. A missing
			// file gives `ERR_FOPEN`; a later read error returns 0 with what was read so far.
			result.value = "";
	
			while ((buf = file.readLine()) != null) {
				strcatdup(result, buf.concat("\n"));
			}
	
			file.close();
			
		} catch (FileNotFoundException e) {
			return Macro.ERR_FOPEN;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return 0;
	}
	
	//
	//
	public static void strcatdup(_String target, String buf) {
		target.value = target.value.concat(buf);
	}
	
	// read the file line by line and concat the lines to result string.
	public static int read_file_string(String pathname, _String result) {
		RandomAccessFile file;
		String c;

		try {
			// Unlike `read_file_malloc`, lines are joined without separators, and a missing file
			// leaves `result` empty but still returns 0.
			result.value = "";
			file = new RandomAccessFile(pathname, "r");
			if (file == null) {
				return Macro.ERR_FOPEN;
			}
			while ((c = file.readLine()) != null) {
				result.value += c;
			}
			file.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return 0;
	}

	// replace the text between start and end with replacement.
	// like tag.
	public static void replace_element(_String holder, String start, String end, String replacement)
	{
		String buf = holder.value;
		// The start and end markers are both kept and only the text between the first start and
		// the next end is swapped. With start `"<a>"`, end `"</a>"` and replacement `"y"`, the
		// text `"<a>x</a>"` becomes `"<a>y</a>"`.
		int p = buf.indexOf(start);
		p += start.length();
		
		int q = buf.substring(p).indexOf(end);
		
		String temp = buf.substring(p+q);

		holder.value = buf.substring(0, p);
		holder.value = holder.value + replacement;
		holder.value = holder.value + temp;
		
		return;
	}
	
	/**
	 * Arms the benchmark timer, runs the floating-point loop with no iteration cap, then cancels
	 * the timer. The three steps must stay in this order because the test loop runs while
	 * `run_benchmark` is true.
	 */
	public static int run_double_prec_test(double num_secs, _double flops_per_sec) {
		int retval;

		if (num_secs < 0.0) {
			msg_printf(null, Macro.MSG_ERROR,
				"run_double_prec_test: negative num_secs\n");
			return Macro.ERR_NEG;
		}

		set_benchmark_timer(num_secs);
		retval = double_flop_test(0, flops_per_sec, 0);
		destroy_benchmark_timer();

		return retval;
	}

	/**
	 * Same timer pattern as `run_double_prec_test`, applied to the integer loop.
	 */
	public static int run_int_test(double num_secs, _double iops_per_sec) {
		int retval;

		if (num_secs < 0.0) {
			msg_printf(null, Macro.MSG_ERROR,
				"run_int_test: negative num_secs\n");
			return Macro.ERR_NEG;
		}

		set_benchmark_timer(num_secs);
		retval = int_op_test(0, iops_per_sec, 0);
		destroy_benchmark_timer();

		return retval;
	}

	// just run benchmark test and store the result to bytes_per_sec
	public static int run_mem_bandwidth_test(double num_secs, _double bytes_per_sec) {
		int retval;

		if (num_secs < 0.0) {
			msg_printf(null, Macro.MSG_ERROR,
				"run_mem_bandwidth_test: negative num_secs\n");
			return Macro.ERR_NEG;
		}

		// Same timer pattern as the other run_ tests: `bandwidth_test` is given 0 iterations, so
		// the timer rather than a count bounds the run.
		set_benchmark_timer(num_secs);
		retval = bandwidth_test(0, bytes_per_sec, 0);
		destroy_benchmark_timer();

		return retval;
	}

	// fgets like method: take the first line off in and put it in buf.
	// 
	public static String sgets(_String buf, _String in) {
		int p;

		// Without a newline, null is returned and both holders are left as they were, so a last
		// line with no trailing newline is never returned.
		p = in.value.indexOf("\n");
		if (p == -1) {
			return null;
		}

		buf.value = in.value.substring(0, p);
		in.value = in.value.substring(p + 1);
		return buf.value;
	}

	// 改行文字とスペースを除き詰める
	public static void strip_whitespace(_String holder) {
		char[] str = (holder.value).toCharArray();
		int read_pos = 0, write_pos = 0;
		while (true) {
			try {
				holder.value.charAt(read_pos);
			} catch (IndexOutOfBoundsException e) {
				break;
			}
			// Characters are copied only once the first non-whitespace character has been seen,
			// which drops leading whitespace; inner spaces and newlines are kept.
			if (write_pos > 0 || !Character.isWhitespace(str[read_pos])) {
				str[write_pos++] = str[read_pos];
			}

			++read_pos;
		}
		// Trailing whitespace is removed by backing up the write position, so `"  a b \n"` becomes
		// `"a b"`.
		while (write_pos > 0 && Character.isWhitespace(str[write_pos - 1])) {
			--write_pos;
		}
		holder.value = new String(str).substring(0, write_pos);
	}

	// does s end with suffix?
	public static boolean ends_with(String s, String suffix) {
		if (s.length() < suffix.length()) {
			return false;
		}
		if (s.substring(s.length() - suffix.length()).equals(suffix)) {
			return true;
		} else {
			return false;
		}
	}

	// read up to len - 1 bytes, one at a time, until the stream ends.
	public static int read_reply(HttpURLConnection connection, _String result, int len){
		int n, i;
		
		byte[] buf = new byte[len];
		byte[] temp_buf = new byte[1];
		String res = "";

		// At most len - 1 bytes are read. A read that does not return exactly one byte stops the
		// loop before `i` is counted, so the stale byte stored at `buf[i]` is excluded. With len 4
		// and a stream holding `"ab"`, `i` ends at 2 and the result is `"ab"`.
		for (i = 0; i < len-1; ++i) {
			n = 0;
			try {
				n = connection.getInputStream().read(temp_buf);
			} catch (IOException e) {
				e.printStackTrace();
			}
			buf[i] = temp_buf[0];
			if (n != 1)
				break;
		}
		
		// The bytes are decoded with the platform default charset.
		result.value = new String(buf, 0, i);

		return 0;
	}

	// copy the rest of in to out.
	public static void copy_stream(RandomAccessFile in, RandomAccessFile out) {
		byte[] buf = new byte[1024];
		int n = 0;

		do {
			try {
				n = in.read(buf, 0, 1024);
				if (n == -1) {
					return;
				}
				out.write(buf, 0, n);
			} catch (Exception e) {
				e.printStackTrace();
				System.out.println("PublicFunctions.copy_stream: error_occurred.\n"
						+ in.toString() + out.toString());
			}
		} while (n >= 1024);
	}

	// current time in whole seconds.
	public static double cpu_time() {
		// Wall-clock time, not process CPU time, truncated to whole seconds by the long division.
		return System.currentTimeMillis() / 1000L;
	}

	// difference between two cpu_time values, allowing for wraparound.
	public static double cpu_time_diff(double start, double end) {
		// When `end` is smaller than `start`, a fixed period is added until it is not, so the
		// difference is never negative.
		while (end < start) {
			end += 2.147483648E06;
		}
		return end - start;
	}

	// convert a decimal number string to upper case hex.
	public static void c2x(_String what) {
		// The input is a decimal code number and the output is at least two upper-case hex digits:
		// `"47"` gives `"2F"`, and 256 gives `"100"`.
		what.value = String.format("%02X", Integer.parseInt(what.value));
	}

	/**
	 * Logs each argument with its index under the task debug category, wrapped in `inc` and `dec`
	 * calls on the log.
	 */
	public static int debug_print_argv(String[] argv) {
		PublicVariables.log_messages.printf(ClientMessages.DEBUG_TASK, "Arguments:");
		PublicVariables.log_messages.inc();
		for (int i = 0; i < argv.length; i++) {
			PublicVariables.log_messages.printf(ClientMessages.DEBUG_TASK, "argv[" + i + "]: " + argv[i] + "\n");
		}
		PublicVariables.log_messages.dec();
		return 0;
	}

	// dtime return how many seconds from JAN. 1 1970 GMT.
	// set t to x milliseconds.
	public static void double_to_timeval(double x, Date t) {
		// `x` is taken as milliseconds since the epoch, not seconds.
		t.setTime((long) x);
	}

	// start benchmarks to run.
	// after num_secs, the bencmark stop.
	public static int set_benchmark_timer(double num_secs) {
		PublicVariables.run_benchmark = true;
		Benchmark_TimerTask timer_task = new Benchmark_TimerTask();
		// Each call creates a new `Timer` in the shared field, so `destroy_benchmark_timer` must
		// follow before the next call; cancelling also ends the timer's thread, which would
		// otherwise stay alive.
		PublicVariables.timer = new Timer();
		PublicVariables.timer.schedule(timer_task, (long) (num_secs * 1000));
		return 0;
	}

	// cancel the benchmark timer.
	public static int destroy_benchmark_timer() {
		// Fails if no timer was set first, because the field would still be null.
		PublicVariables.timer.cancel();
		return 0;
	}

	public static void dir_close(File dirp) {
	}

	// null if the path is a file or ends with a separator.
	public static File dir_open(String p) {
		File dir = new File(p);
		// A path that does not exist is still returned, so callers check `isDirectory` themselves.
		if (dir != null && dir.isFile()) {
			return null;
		}
		if (p.endsWith(Macro.PATH_SEPARATOR)) {
			return null;
		}
		return dir;
	}

	// total size of the files in the directory and its subdirectories.
	public static int dir_size(String dirpath, _double size) {
		_String filename = new _String();
		int retval = 0;
		_double x = new _double();

		size.value = 0.0;
		File dirp = dir_open(dirpath);
		if (dirp == null || !dirp.isDirectory()) {
			return Macro.ERR_OPENDIR;
		}

		_int index = new _int();
		File[] file_list = dirp.listFiles();
		while (true) {
			retval = dir_scan(filename, file_list, index);
			if (retval != 0) {
				break;
			}
			String subdir = dirpath + Macro.PATH_SEPARATOR + filename.value;

			// Each entry is first tried as a directory; if that fails it is sized as a file, and
			// an entry that is neither is skipped. A file of 10 bytes next to a subdirectory
			// holding a 5-byte file gives 15. Dot-named directories are skipped by `dir_scan` and
			// not counted.
			retval = dir_size(subdir, x);
			if (retval == 0) {
				size.value += x.value;
				continue;
			}
			retval = file_size(subdir, x);
			if (retval != 0) {
				continue;
			}
			size.value += x.value;
		}
		dir_close(dirp);
		return 0;
	}

	// iterations 0 means run until the benchmark timer stops.
	public static int double_flop_test(int iterations, _double flops_per_sec,
			int print_debug) {
		double dp;
		int i, j, n;
		double start, end, elapsed, actual_iters;
		int error = 0;
		final int logLen = Macro.NUM_DOUBLES;
		double[] a = new double[logLen];
		double[] b = new double[logLen];

		if (iterations < 0) {
			msg_printf(null, Macro.MSG_ERROR,
					"double_flop_test: negative iterations\n");
			return Macro.ERR_NEG;
		}

		// An iteration count of 0 sets the flag itself and uses a large cap, so the benchmark
		// timer is what really stops the loop.
		if (iterations == 0) {
			PublicVariables.run_benchmark = true;
			iterations = 200000000;
		}

		b[0] = 1;
		a[0] = 1;
		for (i = 1; i < logLen; ++i) {
			// `a` halves and `b` doubles, so `a[i] * b[i]` is exactly 1 for every i. The dot
			// product therefore sums to `logLen`, and dividing by `logLen` makes `dp` equal to 1.
			a[i] = a[i - 1] / 2;
			b[i] = b[i - 1] * 2;
		}

		actual_iters = 0;
		start = cpu_time();
		for (n = 0; n < iterations && PublicVariables.run_benchmark; ++n) {
			for (j = 0; j < Macro.D_LOOP_ITERS; j += 113) {
				dp = 0;
				for (i = 0; i < logLen; ++i) {
					dp += a[i] * b[i];
				}
				dp /= logLen;
				for (i = 0; i < logLen; ++i) {
					// Scaling by `dp`, which equals 1, leaves the arrays unchanged; the check
					// after the loop relies on `a[i]` still being 1 / 2^i.
					a[i] *= dp;
					b[i] *= dp;
				}
			}
			actual_iters++;
		}
		end = cpu_time();
		elapsed = cpu_time_diff(start, end);

		// The rate is one million times the completed outer iterations per second of elapsed wall
		// time.
		flops_per_sec.value = 1E6 * (double) actual_iters / elapsed;

		double temp = 1;
		// check whether a[i] == 1/(2^i)
		for (i = 0; i < logLen; ++i) {
			if (a[i] != (float) (temp)) {
				error = Macro.ERR_BENCHMARK_FAILED;
			}
			temp /= 2;
		}
		
		if (print_debug != 0) {
			for (i = 0; i < logLen; ++i) {
				System.out.println(i + ": " + a[i] + "\n");
			}
			return error;
		} else {
			return error;
		}
	}

	// iterations 0 means run until the benchmark timer stops.
	public static int int_op_test(int iterations, _double iops_per_sec,
			int print_debug) {
		int i, j, k, n, temp;
		final int logLen = Macro.NUM_INTS;
		int[] a = new int[logLen];
		double start, end, elapsed, actual_iters;
		int error = 0;

		if (iterations < 0) {
			msg_printf(null, Macro.MSG_ERROR,
					"int_op_test: negative iterations\n");
			return Macro.ERR_NEG;
		}

		if (iterations == 0) {
			PublicVariables.run_benchmark = true;
			iterations = 200000000;
		}

		a[0] = 1;
		for (i = 1; i < logLen; ++i) {
			// `a[i]` starts as 2^i, and each pass of the j loop restores that.
			a[i] = 2 * a[i - 1];
		}
		actual_iters = 0.0;

		start = cpu_time();
		for (n = 0; n < iterations && PublicVariables.run_benchmark; ++n) {
			for (j = 0; j < 3968; ++j) {
				for (k = 0; k < logLen; ++k) {
					// Multiply by 3, add 6, divide by 3 and subtract 2 return each element to its
					// value: 4 goes to 12, 18, 6 and back to 4.
					a[k] *= 3;
				}
				for (k = logLen - 1; k >= 0; --k) {
					a[k] += 6;
				}
				for (k = 0; k < logLen; ++k) {
					a[k] /= 3;
				}
				for (k = logLen - 1; k >= 0; --k) {
					a[k] -= 2;
				}
				for (k = logLen - 1; k > 0; --k) {
					// Subtracting neighbours turns 2^k into 2^(k-1), and the doubling loop below
					// rebuilds the powers; the division loop likewise yields 2 everywhere before
					// the next rebuild.
					a[k] -= a[k - 1];
				}
				for (k = 1; k < logLen; ++k) {
					a[k] = 2 * a[k - 1];
				}
				for (k = logLen - 1; k > 0; --k) {
					if (a[k - 1] == 0) {
						continue;
					}
					a[k] /= a[k - 1];
				}
				for (k = 1; k < logLen; ++k) {
					a[k] = 2 * a[k - 1];
				}
			}
			actual_iters++;
		}
		end = cpu_time();
		elapsed = cpu_time_diff(start, end);

		iops_per_sec.value = 1E6 * actual_iters / elapsed;

		temp = 1;
		// if a[i] is not 2^i, error code is set.
		for (i = 0; i < logLen; ++i) {
			// After the loops `a[i]` must again be 2^i; any difference marks the benchmark as
			// failed.
			if (a[i] != temp) {
				error = Macro.ERR_BENCHMARK_FAILED;
			}
			temp *= 2;
		}

		if (print_debug != 0) {
			for (i = 0; i < logLen; ++i) {
				System.out.println(i + ": " + a[i] + "\n");
			}
		}

		return error;
	}

	public static void downcase_string(_String w) {
		w.value = w.value.toLowerCase();
	}

	// read lines until one containing end_tag and put them in result.
	public static int dup_element_contents(RandomAccessFile in, String end_tag, _String result) {
		_String contents = new _String();
		String buf;

		try {
			while ((buf = in.readLine()) != null) {
				// Like `copy_element_contents`, but `result` is set only when the end tag is
				// found; on failure it keeps its old value.
				if (buf.indexOf(end_tag) != -1) {
					result.value = contents.value;
					return 0;
				}
				strcatdup(contents, buf);
				contents.value = contents.value.concat("\n");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		fprintf(System.err, "dup_element_contents(): no end tag\n");
		return Macro.ERR_XML_PARSE;
	}

	// escape characters other than alphanumerics as %XX and append to out.
	public static void escape_url(String in, _String out) {
		// Appends to `out` without clearing it first. Only letters and digits pass through, so `"a
		// b"` becomes `"a%20b"` (the space is code 32, which `c2x` turns into `"20"`).
		for (int x = 0; x < in.length(); x++) {
			if (String.valueOf(in.charAt(x)).matches("[0-9a-zA-Z]")) {
				out.value = out.value.concat(String.valueOf(in.charAt(x)));
			} else {
				out.value = out.value.concat("%");
				_String what = new _String(String.valueOf((int) in.charAt(x)));
				c2x(what);
				out.value = out.value.concat(what.value);
			}
		}
	}

	// find the record enclosed by <tag> and </tag> in field.
	public static boolean extract_xml_record(String field, String tag, _String record) {
		String end_tag = "/" + tag;
		int j = 0;
		int end_pos, start_pos;

		// find the end tag
		do {
			// Moves from `>` to `>` until the text before one ends with `"/tag"` followed by a
			// delimiter; `end_pos` then points at that `>`.
			j = field.indexOf(">", j + 1);
			end_pos = field.lastIndexOf(end_tag, j);
			if (end_pos != -1 && isxmldelim(field.charAt(end_pos + end_tag.length()))) {
				end_pos = j;
			}
		} while (end_pos == -1 && j != -1);
		if (end_pos == -1) {
			return false;
		}

		// find the matching start tag
		j = field.lastIndexOf("<", end_pos);
		do {
			j = field.lastIndexOf(">", j - 1);
			// Walks back from the closing tag to the nearest `tag` name that is not preceded by
			// `/` and is followed by a delimiter, then moves back to its `<`.
			start_pos = field.lastIndexOf(tag, j);
			if (start_pos != -1 && field.charAt(start_pos - 1) != '/'
					&& isxmldelim(field.charAt(start_pos + tag.length()))) {
				start_pos = field.lastIndexOf("<", start_pos);
			} else {
				start_pos = -1;
			}
		} while (start_pos == -1 && j != -1);
		if (start_pos == -1) {
			return false;
		}

		// The record keeps the start tag and the content but drops the end tag. For `"<a>x</a>"`
		// with tag `"a"`, `end_pos` is 7 and `start_pos` is 0, so the record is `"<a>x"`.
		record.value = field.substring(start_pos, end_pos - tag.length() - "</".length());
		return true;
	}

	/**
	 * The characters that may follow a tag name: space, newline, carriage return, comma, `<` and
	 * `>`.
	 */
	public static boolean isxmldelim(char c) {
		if (c != ' ' && c != '\n' && c != '\r' && c != ',' && c != '<' && c != '>') {
			return false;
		}
		return true;
	}

	// "account_XXX.xml" -> "projects" + separator + "XXX"
	public static String filename_to_project_dirname(String filename) {
		if (filename.startsWith("account_")) {
			filename.endsWith(".xml");
		}
		// 8 is the length of `"account_"`, so `"account_h_p.xml"` maps to `PROJECTS_DIR` +
		// separator + `"h_p"`, the inverse of `get_account_filename`.
		return Macro.PROJECTS_DIR + Macro.PATH_SEPARATOR
				+ filename.substring(8, filename.indexOf(".xml"));
	}

	public static boolean starts_with(String s, String prefix) {
		return s.startsWith(prefix);
	}

	// clamp f to [0, 1].
	public static double force_fraction(double f) {
		// Clamps to [0, 1]: -0.2 becomes 0.0, 1.3 becomes 1.0, and 0.4 is returned unchanged.
		if (f < 0.0) {
			return 0.0;
		}
		if (f > 1.0) {
			return 1.0;
		}
		return f;
	}

	// relname relative to the working directory.
	public static void full_path(String relname, _String path) {
		// The path is the JVM's working directory, so results depend on where the client was
		// started.
		path.value = System.getProperty("user.dir");
		path.value = path.value.concat(Macro.PATH_SEPARATOR + relname);
	}

	// report a fixed total space and a free space 5E8 bytes less.
	public static int get_filesystem_info(_double total_space, _double free_space) {
		total_space.value = Macro.MAX_HDD_TOTAL_SPACE;
		free_space.value = total_space.value - 5E08;
		return 0;
	}

	/**
	 * Fills the host record from JVM properties. The CPU count is fixed at 1, and memory and swap
	 * are both reported as twice the JVM's maximum heap. The return value is always 0.
	 */
	public static int get_host_info(Host_Info host) {
		host.setOs_name(System.getProperty("os.name"));
		host.setOs_version(System.getProperty("os.version"));
		host.setP_ncpus(1);
		host.setP_model(System.getProperty("os.arch"));

		_double total = new _double();
		_double free = new _double();
		get_filesystem_info(total, free);
		host.setD_total(total.value);
		host.setD_free(free.value);

		_String domain_name = new _String();
		_String ip_addr = new _String();
		get_local_ip_addr_str(ip_addr);
		get_local_domain_name(domain_name);
		host.setDomain_name(domain_name.value);
		host.setIp_addr(ip_addr.value);

		host.setTimezone(get_timezone());
		host.setM_nbytes(Runtime.getRuntime().maxMemory() * 2L);
		host.setM_swap(Runtime.getRuntime().maxMemory() * 2L);
		host.setP_vendor("cellcomputing JavaClient");
		host.setSerialnum(System.getProperty("java.version"));
		return 0;
	}

	/**
	 * Returns `ERR_GETHOSTBYNAME` when the local host name cannot be resolved; `get_host_info`
	 * ignores that code.
	 */
	public static int get_local_ip_addr_str(_String ip_addr) {
		try {
			ip_addr.value = InetAddress.getLocalHost().getHostAddress();
			return 0;
		} catch (UnknownHostException uhe) {
			uhe.printStackTrace();
			msg_printf(null, Macro.MSG_ERROR, "get_local_ip_addr(): gethostbyname failed\n");
			return Macro.ERR_GETHOSTBYNAME;
		}
	}

	/**
	 * The host name from the same local lookup; failures return `ERR_GETHOSTBYNAME` without a user
	 * message.
	 */
	public static int get_local_domain_name(_String p) {
		try {
			p.value = InetAddress.getLocalHost().getHostName();
			return 0;
		} catch (UnknownHostException uhe) {
			uhe.printStackTrace();
			return Macro.ERR_GETHOSTBYNAME;
		}
	}

	// offset of the default time zone in seconds.
	public static int get_timezone() {
		// The raw offset excludes daylight saving time; a zone nine hours ahead of UTC gives
		// 32400.
		return TimeZone.getDefault().getRawOffset() / 1000;
	}

	public static boolean host_is_running_on_batteries() {
		return false;
	}

	public static boolean is_account_file(String filename) {
		return filename.startsWith("account_");
	}

	/**
	 * Clearing this flag makes the benchmark loops stop at their next outer-iteration check.
	 */
	public static void stop_benchmark(int a) {
		PublicVariables.run_benchmark = false;
	}

	// two hex digits to a character.
	public static char x2c(String what) {
		// Two hex digits give one char, so `"41"` becomes `'A'`.
		int digit = Integer.parseInt(what, 16);
		return (char) digit;
	}

	// ask for a project URL and account key on the console and write the account file.
	public static int add_new_project() {
		BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
		try {
			Project project = new Project();
			System.out.print("Enter the URL of the project: ");
			project.setMaster_url(br.readLine());
			// Both answers are stored unchecked, and the project is marked tentative before the
			// account file is written.
			System.out.print("You should have already registered with the project\nand received an account key by email.\nPaste the account key here: ");
			project.setAuthenticator(br.readLine());
			project.setTentative(true);
			project.write_account_file();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return 0;
	}

	// follow a <soft_link> file; otherwise the physical name is the virtual name.
	public static int boinc_resolve_filename(String virtual_name, _String physical_name) {
		try {
			// `physical_name` defaults to the virtual name, so a missing file, or a first line
			// without `<soft_link>`, leaves it unchanged. An empty file returns 1.
			physical_name.value = virtual_name;
			RandomAccessFile fp = new RandomAccessFile(virtual_name, "r");
			if (fp == null) {
				return 1;
			}
			String buf = "";
			buf = fp.readLine();
			fp.close();
			if (buf == null) {
				return 1;
			}
			// Only the first line is read, matching the single line that `boinc_link` writes.
			parse_str(buf, "<soft_link>", physical_name);
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
			e.printStackTrace();
		}
		return 0;
	}

	public static void main(String[] args) {
		int retval;

		System.out.flush();
		// The lock is taken before any state is built, so a second copy exits with status 1
		// without touching files.
		if (lock_file(Macro.LOCK_FILE_NAME) != 0) {
			fprintf(System.err, "Another copy of BOINC is already running\n");
			System.exit(1);
		}

		PublicVariables.log_flags = new Log_Flags();
		PublicVariables.log_messages = new ClientMessages();
		// Log flags are read before the client state is created, so they are in effect during its
		// construction and `init`.
		read_log_flags();

		PublicVariables.gstate = new Client_State();
		// the application classes the client loads run inside the security manager
		System.setSecurityManager(new CellSecurityManager());
		// Handlers are installed before command-line parsing and `init`, so a signal during
		// startup already sets the exit flag.
		catch_signal("INT");
		catch_signal("TERM");
		catch_signal("TSTP");
		catch_signal("CONT");
		int argc = args.length;
		PublicVariables.gstate.parse_cmdline(argc, args);
		PublicVariables.gstate.parse_env_vars();
		retval = PublicVariables.gstate.init();
		if (retval != 0) {
			System.exit(retval);
		}

		while (true) {
			// The loop sleeps only when `do_something` reports that nothing was done; otherwise it
			// goes straight on to the approval and exit checks.
			if (!PublicVariables.gstate.do_something()) {
				double dt = dtime();
				PublicVariables.gstate.net_sleep(1.0);
				dt = dtime() - dt;
				PublicVariables.log_messages.printf(ClientMessages.DEBUG_TIME, "SLEPT " + format(dt) + " SECONDS\n");
				System.out.flush();
			}
			PublicVariables.gstate.approve_executables();
			if (PublicVariables.gstate.time_to_exit()) {
				msg_printf(null, Macro.MSG_INFO, "Time to exit");
				break;
			}
			if (PublicVariables.gstate.isRequested_exit()) {
				msg_printf(null, Macro.MSG_INFO, "Exit requested by signal");
				break;
			}
		}
		PublicVariables.gstate.cleanup_and_exit();
	}

	// route a signal to quit_client (INT, TERM), susp_client (TSTP) or resume_client (CONT).
	private static void catch_signal(final String name) {
		try {
			// A signal the platform does not support makes the `Signal` constructor or `handle`
			// throw `IllegalArgumentException`, which is reported without stopping startup.
			sun.misc.Signal.handle(new sun.misc.Signal(name), new sun.misc.SignalHandler() {
				public void handle(sun.misc.Signal sig) {
					if (name.equals("TSTP")) {
						susp_client(sig.getNumber());
					} else if (name.equals("CONT")) {
						resume_client(sig.getNumber());
					} else {
						quit_client(sig.getNumber());
					}
				}
			});
		} catch (IllegalArgumentException e) {
			msg_printf(null, Macro.MSG_ERROR, "Can't catch SIG" + name);
		}
	}

	// decode %XX sequences.
	public static void unescape_url(_String url) {
		String temp = "";
		for (int x = 0; x < url.value.length(); x++) {
			if (url.value.charAt(x) == '%') {
				// Every `%` must be followed by two hex digits; `x += 2` skips them, so `"%41b"`
				// decodes to `"Ab"`.
				temp = temp.concat(String.valueOf(x2c(url.value.substring(x + 1, x + 3))));
				x += 2;
			} else {
				temp = temp.concat(String.valueOf(url.value.charAt(x)));
			}
		}
		url.value = temp;
	}

	// measure access times for various sizes and strides to estimate the data cache sizes.
	public static int check_cache_size(int mem_size) {
		int i, n;

		if (mem_size < 0) {
			msg_printf(null, Macro.MSG_ERROR, "check_cache_size: negative mem_size\n");
			return Macro.ERR_NEG;
		}

		DecimalFormat df02f = new DecimalFormat("#.00");
		DecimalFormat df4f = new DecimalFormat("0000.0");
		DecimalFormat df7d = new DecimalFormat("0000000");
		DecimalFormat df4d = new DecimalFormat("0000");
		DecimalFormat df13f = new DecimalFormat("0.000");

		// `Integer.MAX_VALUE` in hex is `"7fffffff"`, 8 digits, so this is 4 bytes per int.
		final int sizeof_int = Integer.toHexString(Integer.MAX_VALUE).length() / 2;
		final double testTime = Macro.SECS_PER_RUN;
		final int maxSize = Macro.CACHE_MAX;
		final int minSize = Macro.CACHE_MIN;
		final int maxStride = Macro.STRIDE_MAX;
		final int minStride = Macro.STRIDE_MIN;

		// Estimate time to run
		int logStride = (int) (Math.log(maxStride) / Math.log(2)) + 1;
		int logCache = (int) (Math.log(maxSize / minSize) / Math.log(2)) + 1;

		System.out.print("Test will take about "
				+ df02f.format(testTime * logStride * logCache) + " seconds.\n");

		double[][] results = new double[logStride][];
		for (i = 0; i < logStride; ++i) {
			results[i] = new double[logCache];
			for (n = 0; n < logCache; ++n) {
				results[i][n] = 1;
			}
		}

		System.out.print("|");
		for (i = 0; i < logCache; ++i) {
			System.out.print("-");
		}
		System.out.print("|\n");

		// Indexes go up to `CACHE_MAX - STRIDE_MIN`, so `mem_size` must be at least that large.
		int[] memBlock = new int[mem_size];

		System.out.print(" ");

		int csize, cind, stride, sind;
		for (csize = minSize, cind = 0; csize <= maxSize; csize *= 2, ++cind) {
			for (stride = minStride, sind = 0; stride <= maxStride; stride *= 2, ++sind) {
				int limit = csize - stride + 1;
				int steps = 0;
				double start = cpu_time();
				do {
					for (i = 10 * stride; i != 0; --i) {
						for (int index = 0; index < limit; index += stride) {
							memBlock[index]++;
						}
					}
					++steps;
				} while (cpu_time_diff(start, cpu_time()) < testTime);
				double end = cpu_time();
				double elapsed = cpu_time_diff(start, end);

				// time the same loops without memory access and subtract it
				int tsteps = 0;
				// The second loop repeats the same number of steps with the memory access replaced
				// by arithmetic, so subtracting its time leaves roughly the cost of memory access.
				int temp = 0;
				start = cpu_time();
				do {
					for (i = 10 * stride; i != 0; --i) {
						for (int index = 0; index < limit; index += stride) {
							temp += index;
						}
					}
				} while (++tsteps < steps);
				end = cpu_time();
				elapsed -= cpu_time_diff(start, end);

				// The divisor is the number of accesses: per step, 10 * stride passes over ((limit
				// - 1) / stride + 1) indexes. A size of 8 with stride 2 gives limit 7 and indexes
				// 0, 2, 4 and 6, so 4 per pass.
				double nanosecs = elapsed * 1E9
						/ (steps * 10 * stride * ((limit - 1) / stride + 1));
				results[sind][cind] = nanosecs;
				if (stride == 1) {
					System.out.print("\n");
				}
				System.out.print("Size (bytes): "
						+ df7d.format(csize * sizeof_int)
						+ " Stride (bytes): "
						+ df4d.format(stride * sizeof_int) + " read+write: "
						+ df4f.format(nanosecs) + " ns, " + sind + " "
						+ cind + "\n");
			}
			System.out.print(".");
			System.out.flush();
		}
		System.out.print("\n");

		// Print results
		for (i = 0; i < logStride; ++i) {
			for (n = 0; n < logCache; ++n) {
				System.out.print(df4f.format(results[i][n]) + " ");
			}
			System.out.print("\n");
		}

		// ratio of each size to the previous one, averaged over the strides
		for (i = 0; i < logStride; ++i) {
			// Runs downward so that `results[i][n-1]` still holds the raw time when column n is
			// divided by it.
			for (n = logCache - 1; n > 0; --n) {
				results[i][n] /= results[i][n - 1];
			}
		}
		for (i = 0; i < logCache; ++i) {
			double temp2 = 0;
			for (n = 0; n < logStride; ++n) {
				temp2 += results[n][i];
			}
			// Row 0 is overwritten with the mean ratio across strides for each size.
			results[0][i] = temp2 / logStride;
		}

		// Print results
		System.out.print("\n");
		for (i = 0; i < logStride; ++i) {
			for (n = 1; n < logCache; ++n) {
				System.out.print(df13f.format(results[i][n]) + " ");
			}
			System.out.print("\n");
		}

		csize = minSize;
		i = 1;
		int not_found = 2;

		// find size of level 1 then level 2
		while (not_found != 0 && i < logCache) {
			// Tested before the level-1 check, so levels 1 and 2 are found on different sizes. At
			// index i, `csize` is minSize * 2^(i-1), the last size before the time ratio jumped by
			// more than 1.5.
			if (not_found == 1 && results[0][i] > 1.5) {
				System.out.print("Level 2 Data Cache is " + (csize * sizeof_int)
						/ 1024 + " KB.\n");
				not_found = 0;
			}
			if (not_found == 2 && results[0][i] > 1.5) {
				System.out.print("Level 1 Data Cache is " + (csize * sizeof_int)
						/ 1024 + " KB.\n");
				not_found = 1;
			}
			++i;
			csize *= 2;
		}

		return 0;
	}

	// test the bandwidth by copying arrays element by element
	public static int bandwidth_test(int iterations, _double bytes_per_sec,
			int print_debug) {
		int error = 0;
		int i, n;
		final int sizeof_double = 8;
		final int len = Macro.MEM_SIZE;
		double[] a = new double[len];
		double[] b = new double[len];
		double[] c = new double[len];
		double aVal, bVal;
		double start, end, elapsed, actual_iters;

		if (iterations < 0) {
			msg_printf(null, Macro.MSG_ERROR,
					"bandwidth_test: negative iterations\n");
			return Macro.ERR_NEG;
		}

		if (iterations == 0) {
			PublicVariables.run_benchmark = true;
			iterations = 200000000;
		}

		// Each element of `a` and `b` gets a distinct value; the double swap below must leave them
		// exactly as set here.
		aVal = -(2.0 / 3.0) * Math.pow(2, -341.0);
		bVal = (1.0 / 3.0) * Math.pow(2, 342.0);
		for (i = 0; i < len; ++i) {
			a[i] = aVal + i;
			b[i] = bVal + i;
			c[i] = 1;
		}

		actual_iters = 0;
		start = cpu_time();
		for (i = 0; i < iterations && PublicVariables.run_benchmark; ++i) {
			// Two swap passes per iteration exchange `a` and `b` twice, so after every iteration
			// both hold their starting values, which the final check relies on.
			for (n = 0; n < 2; ++n) {
				for (int j = 0; j < len; ++j) {
					c[j] = a[j];
					a[j] = b[j];
					b[j] = c[j];
				}
			}
			actual_iters++;
		}
		end = cpu_time();
		elapsed = cpu_time_diff(start, end);

		bytes_per_sec.value = 12 * 1.0E6 * (double) actual_iters
				* sizeof_double / elapsed;

		for (i = 0; i < len; ++i) {
			if (a[i] != (aVal + i) || b[i] != (bVal + i)) {
				error = Macro.ERR_BENCHMARK_FAILED;
			}
		}

		return error;
	}

	// compute the digest of a file and count its bytes.
	public static int md5_file(String path, byte[] output, _double nbytes) {
		nbytes.value = 0;
		DigestInputStream dis;
		byte[] res = new byte[output.length];
		
	    try {
	        // The algorithm comes from `Macro.MESSAGE_DIGEST_ALGORITHM`, and the stream is read
	        // one byte at a time so `nbytes` counts the file length.
	        dis = new DigestInputStream(new FileInputStream(path), MessageDigest.getInstance(Macro.MESSAGE_DIGEST_ALGORITHM));

	        while (dis.read() != -1) {
	        	(nbytes.value)++;
	        }
	        dis.close();
	        MessageDigest md = dis.getMessageDigest();
	        res = md.digest();

	        // Only as many bytes as both arrays hold are copied, so a longer `output` keeps its
	        // remaining bytes.
	        int length = (res.length<output.length?res.length:output.length);
	        for (int i=0; i<length; ++i) {
	        	output[i] = res[i];
	        }
	                
	        return 0;
	    } catch (FileNotFoundException e) {
	    	e.printStackTrace();
	        fprintf(System.err, "md5_file: can't open " + path + "\n");
			
			return Macro.ERR_FOPEN;
	    } catch (NoSuchAlgorithmException e) {
	        e.printStackTrace();
	    } catch (IOException e) {
			e.printStackTrace();
		}

	    return 0;
	}
	
	/**
	 * Uses a 16-byte buffer, so the hex text is 32 characters and any longer digest is cut to its
	 * first 16 bytes.
	 */
	public static int md5_file(String path, _String output, _double nbytes) {
		byte[] res = new byte[16];
		int ret = md5_file(path, res, nbytes);
		output.value = toHexString(res);
		return ret;
	}
	
	/**
	 * Always MD5 over the string's bytes in the default charset, and the hex digest is also
	 * printed to standard output.
	 */
	public static int md5_block(String str, byte[] output, _double nbytes) {
		nbytes.value = 0;
		byte[] res = new byte[output.length];
		
	    try {
	        MessageDigest md = MessageDigest.getInstance("MD5");
	        md.update(str.getBytes());
	        res = md.digest();

	        int length = (res.length<output.length?res.length:output.length);
	        for (int i=0; i<length; ++i) {
	        	output[i] = res[i];
	        }
	            
	        System.out.println(toHexString(res));
	            
	        return 0;
	    } catch (NoSuchAlgorithmException e) {
	        e.printStackTrace();
	    }
	    
	    return 0;
	}
	
	//
	//
	public static String toHexString(byte[] in) {
		// Two lower-case hex digits per byte: {0x0A, 0xFF} gives `"0aff"`.
		String ret = "";

		int n = 0;
		int i = 0;
		for (i = 0; i < in.length; ++i) {
			n = 0xff & in[i];
			if (n <= 0x0F) {
				ret += "0" + Integer.toHexString(n);
			} else {
				ret += Integer.toHexString(n);
			}
		}
		return ret;
	}

	//
	//
	public static byte[] toByteArray(String in) {
		// The inverse of `toHexString`; an odd trailing character is ignored because the length is
		// halved first.
		byte[] ret = new byte[in.length() / 2];

		int n = 0;
		int i = 0, j = 0;

		for (i = 0, j = 0; j < ret.length; ++j, i += 2) {
			n = Integer.parseInt(in.substring(i, i + 2), 16);
			ret[j] = (byte) n;
		}

		return ret;
	}

	//
	public static int verify_string2(String text, String signature_text,
			String key_text, _boolean answer) {
		// Only the first 16 bytes receive the MD5 digest and the rest stay zero, so the hex form
		// is 128 characters ending in zeros.
		byte[] md5 = new byte[64];

		_double file_length = new _double();

		try {
			md5_block(text, md5, file_length);

			if (key_text.indexOf("\n") != -1) {
				// Everything before the first newline is dropped, then the remaining newlines and
				// a trailing `.` are removed.
				key_text = key_text.substring(key_text.indexOf("\n"));
			}
			key_text = key_text.replaceAll("\n", "");

			if (key_text.endsWith("."))
				key_text = key_text.substring(0, key_text.length() - 1);

			int len = key_text.length();

			if (signature_text.endsWith("."))
				signature_text = signature_text.substring(0, signature_text
						.length() - 1);
			// The first half of the key text is the modulus and the second half the exponent, both
			// parsed here as decimal digit strings.
			String code_sign_key_mod = key_text.substring(0, len / 2);
			String code_sign_key_exp = key_text.substring(len / 2, len);

			BigInteger modulus = new BigInteger(code_sign_key_mod);
			BigInteger exponent = new BigInteger(code_sign_key_exp);

			RSAPublicKeySpec rsaKeySpec = new RSAPublicKeySpec(modulus,
					exponent);
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			PublicKey pubKey = keyFactory.generatePublic(rsaKeySpec);

			RSAPublicKey rsaPubKey = (RSAPublicKey) pubKey;
			byte[] decrypt = new byte[64];

			int retval = RSAeuro.RSAPublicDecrypt(decrypt, toByteArray(signature_text), rsaPubKey);

			if (retval != 0)
				return retval;

			String md5str = toHexString(md5);
			String decstr = new String(decrypt);

			// The decrypted text is cut at its first NUL and the hex digest is cut to the same
			// length before comparing; 32 characters before the NUL compare against the 16 digest
			// bytes.
			int j = decstr.indexOf("\0");
			md5str = md5str.substring(0, j);
			decstr = decstr.substring(0, j);

			answer.value = md5str.equals(decstr);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (InvalidKeySpecException e) {
			e.printStackTrace();
		}
		return 0;
	}

	//
	//
	public static int verify_file2(String path, String signature_text, 
			String key_text, _boolean answer)
	{
		// Same flow as `verify_string2`, but the digest comes from `md5_file` and the key halves
		// are hex bytes.
		byte[] md5 = new byte[64];

		_double file_length = new _double();

		try
		{
			md5_file(path, md5, file_length);
	
			if (key_text.indexOf("\n") != -1) {
				key_text = key_text.substring(key_text.indexOf("\n"));
			}
	
			key_text = key_text.replaceAll("\n", "");
	
			if (key_text.endsWith(".")) {
				key_text = key_text.substring(0, key_text.length() - 1);
			}
	
			int len = key_text.length();
	
			signature_text = signature_text.replaceAll("\n", "");

			if (signature_text.endsWith(".")) {
				signature_text = signature_text.substring(0,
									signature_text.length() - 1);
			}
			String code_sign_key_mod = key_text.substring(0, len / 2);
			String code_sign_key_exp = key_text.substring(len / 2, len);
	
			byte[] mod = toByteArray(code_sign_key_mod);
			byte[] exp = toByteArray(code_sign_key_exp);
	
			// The modulus bytes are read as an unsigned value; the exponent bytes are read as
			// signed two's complement.
			BigInteger modulus = new BigInteger(1, mod);
			BigInteger exponent = new BigInteger(exp);
	
			RSAPublicKeySpec rsaKeySpec = new RSAPublicKeySpec(modulus, exponent);
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			PublicKey pubKey = keyFactory.generatePublic(rsaKeySpec);
			RSAPublicKey rsaPubKey = (RSAPublicKey) pubKey;
			byte[] decrypt = new byte[64];
	
			int retval = RSAeuro.RSAPublicDecrypt(decrypt, toByteArray(signature_text), rsaPubKey);
	
			if (retval != 0)
				return retval;
	
			String md5str = toHexString(md5);
			String decstr = new String(decrypt);
	
			int j = decstr.indexOf("\0");
			md5str = md5str.substring(0, j);
			decstr = decstr.substring(0, j);
	
			answer.value = md5str.equals(decstr);
		}catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (InvalidKeySpecException e) {
			e.printStackTrace();
		}

		return 0;
	}

	//
	//
	public static int verify_downloaded_file(String pathname, File_Info file_info) {
		Project project = file_info.getProject();
		byte[] cksum = new byte[16];
		_boolean verified = new _boolean();
		int retval = 0;

		// A required signature overrides any checksum. Without a signature requirement or a
		// checksum, the file is accepted as is.
		if (file_info.isSignature_required()) {
			if (file_info.getFile_signature().equals("")) {
				fprintf(System.out, "ERROR: file " + file_info.getName()
						+ " missing signature\n");
				return Macro.ERR_NO_SIGNATURE;
			}

			retval = verify_file2(pathname, file_info.getFile_signature(), // signature text
					project.getCode_sign_key(), // project key text
					verified);

			if (retval != 0) {
				msg_printf(project, Macro.MSG_ERROR,
						"verify_downloaded_file(): " + pathname
								+ ": internal error\n");
				return Macro.ERR_RSA_FAILED;
			} else if (!verified.value) {
				msg_printf(project, Macro.MSG_ERROR,
						"verify_downloaded_file(): " + pathname
								+ ": file not verified\n");
				return Macro.ERR_RSA_FAILED;
			}
		} else if (file_info.getMd5_cksum().length() != 0) {

			_double nbytes = new _double();
			retval = md5_file(pathname, cksum, nbytes);
			// The byte count is stored even when the digest computation failed.
			file_info.setNbytes(nbytes.value);
			if (retval != 0) {
				msg_printf(project, Macro.MSG_ERROR,
						"verify_downloaded_file(): " + pathname
								+ ": MD5 computation failed: "
								+ retval + "\n");
				return retval;
			} else if (!toHexString(cksum).equals(file_info.getMd5_cksum())) {
				msg_printf(project, Macro.MSG_ERROR,
						"verify_downloaded_file(): " + pathname
								+ ": MD5 check failed\n");
				msg_printf(project, Macro.MSG_ERROR, "expected "
						+ file_info.getMd5_cksum() + ", got "
						+ toHexString(cksum) + "\n");
				return Macro.ERR_MD5_FAILED;
			}
		}
		return 0;
	}
	
	// language読み込み
	public static Language getLanguage(){
		File file = new File(Macro.LANGUAGE_FILE_NAME);
		Language language = new Language();
		
		// The language file is resolved against the working directory.
		language.read_language_file(file.getAbsolutePath());
		return language;
	}

	
	// get now time string
	public static String GetStrTime(Date date) {
		DateFormat f;
		if (date == null) {
			date = new Date();
		}

		// `kk` is the 1-24 hour field of `SimpleDateFormat`, so midnight prints as 24.
		f = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss");

		return f.format(date);
	}

	// escape '&' and '<' and set the result to out.
	public static void xml_escape(String in, _String out){
		out.value = in;
		// `&` is escaped first so the `&` in the inserted `&lt;` is not escaped again; `"a<b&c"`
		// becomes `"a&lt;b&amp;c"`.
		out.value = out.value.replaceAll("&", "&amp;");
		out.value = out.value.replaceAll("<", "&lt;");
	}
	
	//
	//
	public static void xml_unescape(String in, _String out){
		out.value = in;
		// `&lt;` is undone before `&amp;`, which makes literal text round-trip: `"&lt;"` escapes
		// to `"&amp;lt;"` and comes back as `"&lt;"`.
		out.value = out.value.replaceAll("&lt;", "<");
		out.value = out.value.replaceAll("&amp;", "&");
	}
	
	// <name>moo</name> に対してreturn moo
	// find start and end tag, strip the whitespace, and translate XML special characters.
	public static boolean parse_str2(String buf, String tag, _String dest) {
		_String str = new _String();
		int p, q;
		if ((buf == null) || (tag == null) || (tag.length() == 0))
			return false;

		// Unlike `parse_str`, all whitespace (not just spaces) is trimmed and entities are
		// unescaped: `"<user_name> a&amp;b </user_name>"` gives `"a&b"`.
		p = buf.indexOf(tag);
		if (p == -1)
			return false;

		p = buf.indexOf('>', p);
		p++;
		q = buf.indexOf('<', p);
		if (q == -1)
			return false;

		str.value = buf.substring(p, q);
		strip_whitespace(str);
		xml_unescape(str.value, dest);
		
		try {
			// As in `parse_str`, the chars are the raw file bytes, so they are re-encoded as
			// ISO-8859-1 and decoded with `Macro.ENCODE_TYPE`.
			dest.value = new String(dest.value.getBytes("iso-8859-1"), Macro.ENCODE_TYPE);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		return true;
	}

	// exponentially decaying average of credit per day, half-life one week.
	//
	public static void update_average_client(int credit_assigned_time, double credit, _double avg, _int avg_time)
	{
	    int now = (int) (new Date().getTime() / 1000);
		double diff, weight, dd;
	    double diff_days;

	    if( avg_time.value != 0 )
		{
	        diff = now - avg_time.value;
	
	        // A zero or negative gap is raised to one second so the per-day rate below stays
	        // finite.
	        if( diff <= 0 ) {
	            diff = 1;
	        }
	
	        diff_days = diff / 86400.0;
	        // 604800 seconds is one week, so the weight halves per week: a gap of one week gives
	        // 0.5, and with avg 10 and credit 70 over 7 days the new average is 10 * 0.5 + 0.5 *
	        // 10 = 10.
	        weight = Math.exp( -diff*Math.log(2.0)/604800.0 );
	        avg.value *= weight;
	        avg.value += (1.0 - weight)*(credit/diff_days);
	    }
	    else 
		{
	        // On the first update, the average is simply the credit divided by the days since it
	        // was assigned.
	        dd = (now - credit_assigned_time) / 86400.0;
	        avg.value = credit / dd;
	    }
	
	    // Stored as whole seconds, so the next call measures its gap from now.
	    avg_time.value = now;
	}

	//
	//
	public static boolean setProxy(String host, int port) {
		try {
			// System.setProperty() requires to specify port number as String class.
			String port_str = String.valueOf(port);
			
			// HTTP
			System.setProperty("http.proxyHost", host);
			System.setProperty("http.proxyPort", port_str);

			// HTTPS
			System.setProperty("https.proxyHost", host);
			System.setProperty("https.proxyPort", port_str);

			// The properties apply JVM-wide to connections opened later.
			return true;
		} catch (Exception e) {
			// `System.setProperty` throws on a null value, so a null host lands here; the proxy
			// settings are blanked and false is returned.
			System.setProperty("http.proxyHost", "");
			System.setProperty("http.proxyPort", "");
			System.setProperty("https.proxyHost", "");
			System.setProperty("https.proxyPort", "");
			
			return false;
		}
	}
}
