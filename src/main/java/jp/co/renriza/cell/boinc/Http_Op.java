/*
 * Sets up one HTTP transfer for the poll loop in Http_Op_Set. Each init_* method parses the URL
 * into hostname, port and filename, points the inherited Net_Xfer at the proxy or the origin
 * server, and records the op type and the CONNECTING state. It then opens the inherited httpCon
 * for the full URL with the method and headers that type needs. init_proxy runs last in each
 * init_*: it installs the proxy credentials and, for https URLs, an SSL socket factory.
 * Http_Op_Set reads and advances the op through the accessors below, and calls init_* again on a
 * redirect.
 */
package jp.co.renriza.cell.boinc;

import java.io.File;
import java.io.IOException;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.ProtocolException;
import java.net.Proxy;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import jp.co.renriza.cell.org.ReadReplyThread;

import java.util.Base64;

/**
 * One HTTP transfer (HEAD, GET, POST or POST2) run as a state machine by Http_Op_Set. Each init_*
 * call sets the type, puts the op in HTTP_STATE_CONNECTING and opens a new connection; the later
 * HTTP_STATE_* values follow the request and the reply until HTTP_STATE_DONE.
 */
public class Http_Op extends Net_Xfer {
	private String hostname = "";
	int port;
	protected String filename = "";
	/**
	 * For POST2, the text sent before the file; once the reply body is read, Http_Op_Set stores
	 * that body here.
	 */
	protected String req1 = null;
	private String infile = "";
	private String outfile = "";
	/**
	 * Body size in bytes for POST and POST2: the whole input file for POST, or the file from
	 * file_offset plus req1 for POST2.
	 */
	private int content_length = 0;
	/**
	 * Byte position to resume from: the Range start for GET, or the seek position in the input
	 * file for POST2.
	 */
	private double file_offset = 0;
	private String request_header = "";
	/**
	 * Re-initialized by Http_Op_Set before each reply header is read, so one object serves every
	 * redirect hop.
	 */
	private Http_Reply_Header hrh;
	private int http_op_state = 0;
	private int http_op_type = 0;
	/**
	 * 0 on success; otherwise a Macro error code or the HTTP status that ended the op.
	 */
	private int http_op_retval = 0;
	private boolean use_http_proxy = false;
	private int proxy_server_port = 0;
	private String proxy_server_name = "";
	private boolean use_http_proxy_auth;
	private String proxy_user;
	private String proxy_pass;
	private Base64.Encoder encoder;
	/**
	 * Reply-reading thread managed by Http_Op_Set.poll; null whenever no read is in progress.
	 */
	ReadReplyThread rthd;
	
	/**
	 * Proxy authentication stays off with empty credentials until the setters change it.
	 */
	public Http_Op()
	{
		hrh = new Http_Reply_Header();
		use_http_proxy_auth = false;
		proxy_user = "";
		proxy_pass = "";
		encoder = Base64.getEncoder();
	}
	
	/**
	 * Answers every credential request with the same user and password once installed as the
	 * default Authenticator.
	 */
	private class MyAuthenticator extends Authenticator
	{
		private String user="";
		private String pass="";
		protected MyAuthenticator(String user, String pass)
		{
			this.user = user;
			this.pass = pass;
		}
		protected PasswordAuthentication getPasswordAuthentication()
		{
			return new PasswordAuthentication(user, pass.toCharArray());
		}
	}
	
	//Only get the http header information
	public int init_head(String url){
		// Holder objects let parse_url return three values; they are seeded with the current
		// fields, so any part the URL lacks keeps its old value.
		_String _hostname = new _String(hostname);
		_String _filename = new _String(filename);
		_int _port = new _int(port);
		PublicFunctions.parse_url(url, _hostname , _port, _filename);
		hostname = _hostname.value;
		filename = _filename.value;
		port = _port.value;
		// Net_Xfer connects to the proxy when one is enabled, otherwise to the host parsed from
		// the URL.
		super.init(use_http_proxy?proxy_server_name:hostname,
				use_http_proxy?proxy_server_port:port,
				Macro.HTTP_BLOCKSIZE);
		http_op_type = Macro.HTTP_OP_HEAD;
		http_op_state = Macro.HTTP_STATE_CONNECTING;
		String request_url;
		if(use_http_proxy)
			request_url = "http://"+hostname+":"+port+"/"+filename;
		else
			request_url = "/"+filename;
		
		try {
			// openConnection does not contact the server, so the method and headers can still be
			// set afterwards.
			httpCon = open_connection(url);
			httpCon.setRequestMethod("HEAD");
			init_proxy(httpCon);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			// Both failures map to ERR_IO, but the state is already CONNECTING.
			return Macro.ERR_IO;
		} catch (IOException e) {
			e.printStackTrace();
			return Macro.ERR_IO;
		}
		return 0;
	}
	
	/**
	 * del_old_file removes the output file first; off is the byte count already on disk, for
	 * resuming.
	 */
	public int init_get(String url, String out, boolean del_old_file, double off){
		if(del_old_file){
			try {
				File file = new File(out);
				// File.delete returns false rather than throwing when the file is absent.
				file.delete();
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		file_offset = off;
	
		_String _hostname = new _String(hostname);
		_String _filename = new _String(filename);
		_int _port = new _int(port);
		PublicFunctions.parse_url(url, _hostname  , _port, _filename);

		hostname = _hostname.value;
		port = _port.value;
		filename = _filename.value;

		super.init(use_http_proxy ? proxy_server_name : hostname,
			use_http_proxy ? proxy_server_port : port, Macro.HTTP_BLOCKSIZE);

		_String _outfile = new _String(outfile);
		Macro.safe_strcpy(_outfile, out);
		outfile = _outfile.value;
		
		// Progress starts at the resume point, so off 4096 gives bytes_xferred 4096 and a
		// "bytes=4096-" Range header.
		if(off != 0)
			bytes_xferred = off;

		http_op_type = Macro.HTTP_OP_GET;
		http_op_state = Macro.HTTP_STATE_CONNECTING;

		String request_url;
		if (use_http_proxy) {
			request_url = "http://" + hostname + ":" + 
			port + "/" + filename;
		} else {
			request_url = "/" + filename;
		}
		try {
			httpCon = open_connection(url);
			httpCon.setDoInput(true);
			httpCon.setRequestMethod("GET");
			//http connection header request
			httpCon.setRequestProperty("USER-AGENT", "BOINC Client");
			httpCon.setRequestProperty("Connection", "close");
			httpCon.setRequestProperty("Accept", "*");
			// The int cast drops the fraction, so an offset of 1500.7 requests "bytes=1500-", and
			// any offset below 1 requests the whole file.
			if((int)file_offset != 0){
				httpCon.setRequestProperty("Range", "bytes="+(int)file_offset+"-");
			}
			init_proxy(httpCon);
		} catch (ProtocolException e) {
			e.printStackTrace();
			return Macro.ERR_IO;
		} catch (IOException e) {
			e.printStackTrace();
			return Macro.ERR_IO;
		}

		return 0;
	}
	
	/**
	 * The body is the whole input file, and the reply is written to out.
	 */
	public int init_post(String url, String in, String out){
		new ScopeMessages(PublicVariables.log_messages, ClientMessages.DEBUG_HTTP);
		
		_String _hostname = new _String(hostname);
		_int _port = new _int(port);
		_String _filename = new _String(filename);
		PublicFunctions.parse_url(url, _hostname, _port, _filename);
		hostname = _hostname.value;
		port = _port.value;
		filename = _filename.value;
		
		super.init(use_http_proxy ? proxy_server_name : hostname,
				use_http_proxy ? proxy_server_port : port, Macro.HTTP_BLOCKSIZE);
		
		_String _infile = new _String(infile);
		_String _outfile = new _String(outfile);
		Macro.safe_strcpy(_infile, in);
		Macro.safe_strcpy(_outfile, out);
		infile = _infile.value;
		outfile = _outfile.value;
		
		_double _size = new _double();
		int retval = PublicFunctions.file_size(infile, _size);
		double size = _size.value;
		// A size failure returns before the type and state change, so the op keeps its previous
		// state.
		if (retval != 0) return retval;
		
		// Truncated to int; Http_Op_Set streams the file itself.
		content_length = (int) size;
		http_op_type = Macro.HTTP_OP_POST;
		http_op_state = Macro.HTTP_STATE_CONNECTING;
		
		String request_url;
		if(use_http_proxy)
			request_url = "http://" + hostname + ":" + port + "/" + filename;
		else
			request_url = "/" + filename;

		try {
			httpCon = open_connection(url);
			httpCon.setDoOutput(true);
			httpCon.setRequestMethod("POST");
			httpCon.setRequestProperty("Pragma", "no-cache");
			httpCon.setRequestProperty("Cache-Control", "no-cache");
			httpCon.setRequestProperty("Connection", "close");
			httpCon.setRequestProperty("Content-Type", "application/octet-stream");
			init_proxy(httpCon);
		} catch (ProtocolException e) {
			e.printStackTrace();
			return Macro.ERR_IO;
		} catch (IOException e) {
			e.printStackTrace();
			return Macro.ERR_IO;
		}
		return 0;
	}

	// Posts r1 followed by the input file (if any) from the given offset
	public int init_post2(String url, String r1, String in, double offset){
		_String _hostname = new _String(hostname);
		_int _port = new _int(port);
		_String _filename = new _String(filename);
		PublicFunctions.parse_url(url, _hostname, _port, _filename);
		hostname = _hostname.value;
		port = _port.value;
		filename = _filename.value;
		
		super.init(use_http_proxy ? proxy_server_name : hostname,
				use_http_proxy ? proxy_server_port : port, Macro.HTTP_BLOCKSIZE);
		
		req1 = r1;
		
		// With no input file, the body is r1 alone.
		if(in != null){
			_String _infile = new _String(in); 
			Macro.safe_strcpy(_infile, in);
			infile = _infile.value;
			file_offset = offset;
			
			_double _size = new _double();
			int retval = PublicFunctions.file_size(infile, _size);
			double size = _size.value;
			if (retval != 0) {
				System.out.print("HTTP::init_post2: couldn't get file size\n");
				return retval;
			}
			// Only the part of the file after offset is sent, e.g. size 10000 with offset 2500
			// gives 7500.
			content_length = (int) size - (int) offset;
		} else {
			content_length = 0;
		}
		
		// r1 is counted as well; a 200-character r1 with the example above gives 7700.
		content_length += r1.length();
		http_op_type = Macro.HTTP_OP_POST2;
		http_op_state = Macro.HTTP_STATE_CONNECTING;
		
		String request_url;
		if(use_http_proxy)
			request_url = "http://" + hostname + ":" + port + "/" + filename;
		else
			request_url = "/" + filename;
		try {
			httpCon = open_connection(url);
			httpCon.setDoOutput(true);
			httpCon.setRequestMethod("POST");
			httpCon.setRequestProperty("USER-AGENT", "BOINC Client");
			httpCon.setRequestProperty("Pragma", "no-cache");
			httpCon.setRequestProperty("Cache-Control", "no-cache");
			httpCon.setRequestProperty("Connection", "close");
			httpCon.setRequestProperty("Content-Type", "application/octet-stream");
			init_proxy(httpCon);
		} catch (ProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return 0;
	}

	
	// open the connection, through the HTTP proxy when one is set.
	private HttpURLConnection open_connection(String url) throws IOException {
		// All traffic, https included, is routed through the HTTP proxy at
		// proxy_server_name:proxy_server_port.
		if (use_http_proxy) {
			return (HttpURLConnection) new URL(url).openConnection(new Proxy(Proxy.Type.HTTP,
					new InetSocketAddress(proxy_server_name, proxy_server_port)));
		}
		return (HttpURLConnection) new URL(url).openConnection();
	}

	/**
	 * True once Http_Op_Set has moved the op to HTTP_STATE_DONE, whether it succeeded or failed.
	 */
	public boolean http_op_done(){
		if(http_op_state == Macro.HTTP_STATE_DONE) return true;
		else return false;
	}
	
	/**
	 * Called at the end of each init_*; it always returns true, and errors are only printed.
	 */
	private boolean init_proxy (HttpURLConnection hcon){
		
		try {
			if(use_http_proxy_auth)
			{
				// The Basic scheme sends user:pass in Base64, encoded from the platform default
				// charset.
				httpCon.setRequestProperty("Proxy-Authorization", "Basic "
						+ encoder.encodeToString((proxy_user+":"+proxy_pass).getBytes()));
				// Authenticator.setDefault is JVM-wide, so this choice, or the null that clears it
				// below, applies to every connection in the process.
				Authenticator.setDefault(new MyAuthenticator(proxy_user, proxy_pass));
			}
			else
				Authenticator.setDefault(null);
		}catch(Exception e){
			e.printStackTrace();
		}
		
		// The scheme is read from the connection URL, so plain http connections keep the default
		// socket factory.
		if(hcon.getURL().toString().startsWith("https")){
			try {
				 SSLSocketFactory sslsf =null;
				 // Null key managers mean no client certificate is presented.
				 KeyManager[] km = null;

	             try {
	             	SSLContext sslContext =
						SSLContext.getInstance("SSL");
	             	// null trust managers: the platform defaults verify the server certificate
	           		sslContext.init(km, null, new SecureRandom());
	           		sslsf = sslContext.getSocketFactory();
	           		((HttpsURLConnection)hcon).setSSLSocketFactory(sslsf);
				} catch (KeyManagementException e1) {
					e1.printStackTrace();
				} catch (NoSuchAlgorithmException e1) {
					e1.printStackTrace();
				}
	    	} catch (Exception e) {
	    		e.printStackTrace();
	    		PublicFunctions.msg_printf(null, Macro.MSG_WARNING, "Can't cast https. Recomands use HTTPS server.");
	    	}
		}
		return true;
	}

	/**
	 * Accessors used by Http_Op_Set to drive the state machine; they return the fields as they
	 * are.
	 */
	public int getContent_length() {
		return content_length;
	}

	public double getFile_offset() {
		return file_offset;
	}

	public String getFilename() {
		return filename;
	}

	public String getHostname() {
		return hostname;
	}

	public Http_Reply_Header getHrh() {
		return hrh;
	}

	public int getHttp_op_retval() {
		return http_op_retval;
	}

	public int getHttp_op_state() {
		return http_op_state;
	}

	public int getHttp_op_type() {
		return http_op_type;
	}

	public String getInfile() {
		return infile;
	}

	public String getOutfile() {
		return outfile;
	}

	public int getPort() {
		return port;
	}

	public String getProxy_server_name() {
		return proxy_server_name;
	}

	public int getProxy_server_port() {
		return proxy_server_port;
	}

	public String getReq1() {
		return req1;
	}

	public String getRequest_header() {
		return request_header;
	}

	public boolean isUse_http_proxy() {
		return use_http_proxy;
	}

	
	/**
	 * Proxy settings are read only when init_* runs, so changes apply from the next init_* call.
	 */
	public void setProxy_pass(String proxy_pass) {
		this.proxy_pass = proxy_pass;
	}

	public void setProxy_user(String proxy_user) {
		this.proxy_user = proxy_user;
	}

	public void setUse_http_proxy_auth(boolean use_http_proxy_auth) {
		this.use_http_proxy_auth = use_http_proxy_auth;
	}

	public void setContent_length(int content_length) {
		this.content_length = content_length;
	}

	public void setFile_offset(double file_offset) {
		this.file_offset = file_offset;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public void setHostname(String hostname) {
		this.hostname = hostname;
	}

	public void setHrh(Http_Reply_Header hrh) {
		this.hrh = hrh;
	}

	public void setHttp_op_retval(int http_op_retval) {
		this.http_op_retval = http_op_retval;
	}

	/**
	 * Any value is accepted; Http_Op_Set relies on it being one of the Macro HTTP_STATE_* values.
	 */
	public void setHttp_op_state(int http_op_state) {
		this.http_op_state = http_op_state;
	}

	public void setHttp_op_type(int http_op_type) {
		this.http_op_type = http_op_type;
	}

	public void setInfile(String infile) {
		this.infile = infile;
	}

	public void setOutfile(String outfile) {
		this.outfile = outfile;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public void setProxy_server_name(String proxy_server_name) {
		this.proxy_server_name = proxy_server_name;
	}

	public void setProxy_server_port(int proxy_server_port) {
		this.proxy_server_port = proxy_server_port;
	}

	public void setReq1(String req1) {
		this.req1 = req1;
	}

	public void setRequest_header(String request_header) {
		this.request_header = request_header;
	}

	public void setUse_http_proxy(boolean use_http_proxy) {
		this.use_http_proxy = use_http_proxy;
	}

}
