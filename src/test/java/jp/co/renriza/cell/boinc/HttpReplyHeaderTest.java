package jp.co.renriza.cell.boinc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class HttpReplyHeaderTest extends ClientTestBase {
	@Test
	public void status_and_location_are_read() throws Exception {
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", ex -> {
			ex.getResponseHeaders().set("Location", "http://127.0.0.1/elsewhere");
			ex.sendResponseHeaders(302, -1);
			ex.close();
		});
		http.start();
		try {
			HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:"
					+ http.getAddress().getPort() + "/x").openConnection();
			con.setInstanceFollowRedirects(false);
			Http_Reply_Header hrh = new Http_Reply_Header();
			assertEquals(0, hrh.read_reply(con));
			assertEquals(302, hrh.getHttp_status());
			assertEquals("http://127.0.0.1/elsewhere", hrh.getRedirect_location());
		} finally {
			http.stop(0);
		}
	}

	@Test
	public void no_reply_is_an_error() throws Exception {
		ServerSocket s = new ServerSocket(0);
		int port = s.getLocalPort();
		s.close();
		HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/").openConnection();
		Http_Reply_Header hrh = new Http_Reply_Header();
		assertTrue(hrh.read_reply(con) != 0);
	}
}
