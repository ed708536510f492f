package jp.co.renriza.cell.boinc;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * The status line and Location header of an HTTP reply.
 */
public class Http_Reply_Header {
	private int http_status;
	private String redirect_location;

	public void init() {
		http_status = 0;
		redirect_location = "";
	}

	// read the reply header; returns ERR_IO when no reply could be read.
	public int read_reply(HttpURLConnection hcon) {
		// Clears the previous reply first, so a failed read leaves status 0 and an empty location
		// instead of the last reply's values.
		init();
		try {
			http_status = hcon.getResponseCode();
			// getResponseCode returns -1 when no status code can be read from the response, and
			// that is treated like an I/O failure.
			if (http_status < 0) {
				return Macro.ERR_IO;
			}
			String location = hcon.getHeaderField("Location");
			if (location != null) {
				redirect_location = location;
			}
			PublicVariables.log_messages.printf(ClientMessages.DEBUG_HTTP,
					"HTTP_REPLY_HEADER::read_reply(): status " + http_status + "\n");
			return 0;
		} catch (IOException e) {
			PublicVariables.log_messages.printf(ClientMessages.DEBUG_HTTP,
					"HTTP_REPLY_HEADER::read_reply(): " + e + "\n");
			return Macro.ERR_IO;
		}
	}

	public int getHttp_status() {
		return http_status;
	}
	public String getRedirect_location() {
		return redirect_location;
	}
}
