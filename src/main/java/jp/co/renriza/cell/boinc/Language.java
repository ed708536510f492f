package jp.co.renriza.cell.boinc;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Translations of the window's texts, read from language.ini: "[SECTION]" lines open a section,
 * "key=value" lines give the text shown for key. A key with no entry is shown as it is.
 */
public class Language {
	// "SECTION\nkey" -> translation
	private Hashtable contents = new Hashtable();

	// read the file; its bytes are kept as they are until contents2sjis decodes them.
	public int read_language_file(String path) {
		String text;
		try {
			// ISO-8859-1 maps each byte to one char and back, so the raw Shift_JIS bytes survive
			// until contents2sjis decodes them.
			text = new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.ISO_8859_1);
		} catch (IOException e) {
			return Macro.ERR_FOPEN;
		}
		String section = "";
		String[] lines = text.split("\r?\n");
		for (int i = 0; i < lines.length; i++) {
			String line = lines[i].trim();
			// Blank lines and lines starting with ';' or '#' are skipped.
			if (line.length() == 0 || line.startsWith(";") || line.startsWith("#")) {
				continue;
			}
			if (line.startsWith("[") && line.endsWith("]")) {
				section = line.substring(1, line.length() - 1).trim();
				continue;
			}
			int eq = line.indexOf('=');
			// A line without '=' or with an empty key (starting with '=') is ignored. A later
			// duplicate key replaces the earlier one.
			if (eq > 0) {
				contents.put(section + "\n" + line.substring(0, eq).trim(),
						line.substring(eq + 1).trim());
			}
		}
		return 0;
	}

	// decode the texts read from the file as Shift_JIS (Windows-31J), so Japanese shows correctly.
	public void contents2sjis() {
		Hashtable decoded = new Hashtable();
		Enumeration e = contents.keys();
		while (e.hasMoreElements()) {
			String key = (String) e.nextElement();
			// Keys are decoded too, so Japanese section or key names still match in
			// get_translation. Call this only once after reading, because a second call would
			// decode already decoded text again.
			decoded.put(sjis(key), sjis((String) contents.get(key)));
		}
		contents = decoded;
	}

	private static String sjis(String raw) {
		try {
			return new String(raw.getBytes("iso-8859-1"), Macro.ENCODE_TYPE);
		} catch (UnsupportedEncodingException e) {
			// If the encoding is unsupported, the text stays as it was read.
			return raw;
		}
	}

	// the translation of key in section, or key itself where the file has none.
	public void get_translation(String section, String key, _String result, int flags) {
		String value = (String) contents.get(section + "\n" + key);
		result.value = (value != null) ? value : key;
	}
}
