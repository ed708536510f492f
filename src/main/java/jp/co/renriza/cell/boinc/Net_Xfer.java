/*
 * Keeps the state of one HTTP transfer: the direction flags, the RandomAccessFile that supplies or
 * receives the bytes, the done and error flags, byte counters and a smoothed speed. init resets
 * all of this and must run before do_xfer, because it allocates the upload buffer. open_server
 * marks the transfer connected and attaches an XferThread bound to this object. do_xfer moves one
 * block between the connection stream and the file, and reports the end of the transfer or a
 * failure only through io_done and error. close_socket disconnects, then clears the thread's
 * want_trans flag and either starts or wakes the thread.
 */
package jp.co.renriza.cell.boinc;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.nio.ByteBuffer;

import jp.co.renriza.cell.org.XferThread;

/**
 * class Net_Xfer:
 * BOINC が使用する接続を管理するクラス.
 * 通信には http を使用する。
 */
public class Net_Xfer {

    protected int net_xfer_state;
    protected HttpURLConnection httpCon;
    /**
     * Set true by open_server; Net_Xfer_Set counts a transfer that is not connected as ready
     * without checking any byte budget.
     */
    protected boolean is_connected;
    /**
     * When both direction flags are set, do_xfer and Net_Xfer_Set handle the transfer as a
     * download.
     */
    protected boolean want_download;
    protected boolean want_upload;
    /**
     * When true, Net_Xfer_Set drives the transfer through xt; otherwise it only sets io_ready and
     * leaves the I/O to the caller.
     */
    protected boolean do_file_io;
    /**
     * Set at end of stream, on any caught exception, or by got_error; error then holds the reason.
     */
    protected boolean io_done;
    protected RandomAccessFile file;
    protected boolean io_ready;
    protected int error;
    protected String hostname;
    protected int port;
    protected int blocksize;
    protected double xfer_speed;
    protected double last_speed_update;
    protected double bytes_xferred;
    /**
     * Upload staging buffer; when file_read_buf_offset equals file_read_buf_len it holds no
     * pending bytes and do_xfer refills it from the file.
     */
    protected byte[] file_read_buf;
    protected int file_read_buf_offset;
    protected int file_read_buf_len;
    /**
     * Created by open_server only if absent, and dropped by close_socket.
     */
    protected XferThread xt;

    public Net_Xfer() {
    }

    /**
     * Resets every flag and counter, so a reused object starts with no pending upload bytes and no
     * error.
     */
    public void init(String host, int p, int b) {
        is_connected = false;
        want_download = false;
        want_upload = false;
        do_file_io = false;
        io_done = false;
        file = null;
        io_ready = false;
        error = 0;

        // safe_strcpy writes its result into a _String holder, so the copy is read back from the
        // holder.
        _String hostname_holder = new _String(hostname);
        Macro.safe_strcpy(hostname_holder, host);
        hostname = hostname_holder.value;

        port = p;
        // A requested block size above MAX_BLOCKSIZE is clamped to it; smaller values are kept as
        // given.
        blocksize = (b > Macro.MAX_BLOCKSIZE) ? Macro.MAX_BLOCKSIZE : b;
        xfer_speed = 0.0;
        // Starting the clock here makes the first update_speed call measure the time since init.
        last_speed_update = PublicFunctions.dtime();
        file_read_buf_offset = 0;
        file_read_buf_len = 0;
        bytes_xferred = 0.0;
        file_read_buf = new byte[Macro.MAX_BLOCKSIZE];
    }

    /**
     * hostnameからInetAddressを得る.
     */
    public int get_ip_addr(String hostname, _InetAddress ip_addr) {
        try {
            // The address is returned through the holder; on any lookup exception the holder is
            // left unchanged and ERR_GETHOSTBYNAME is returned after logging.
            ip_addr.value = InetAddress.getByName(hostname);
        } catch (Exception e) {
            String msg = "Can't resolve hostname " + hostname + "\n";
            PublicFunctions.msg_printf(null, Macro.MSG_ERROR, msg);
            return Macro.ERR_GETHOSTBYNAME;
        }

        return 0;
    }

    /**
     * Opens no network connection itself; the connection must already be supplied through
     * setHttpCon.
     */
    public int open_server() {
        int fd = 0;
        int retval = 0;
        try{
            httpCon = httpCon;
            is_connected = true;
        } catch(Exception e) {
            e.printStackTrace();
            System.err.println("Net_Xfer.open_server():connect error.hostname:" + hostname + " . port:" + port);
            return Macro.ERR_CONNECT;
        }
        // A repeated call keeps the existing thread instead of creating a second one.
        if (xt == null) {
            xt = new XferThread(this);
        }
        return 0;
    }

    public void close_socket() {
        if (httpCon != null) {
            httpCon.disconnect();
            httpCon = null;
        }
        if (xt != null) {
            // notify requires holding the thread's monitor, which is why want_trans is changed and
            // the thread is signalled inside this block.
            synchronized (xt) {
                xt.setWant_trans(false);
                try {
                    if(!xt.isAlive()) {
                        xt.start();
                    } else {
                        xt.notify();
                    }
                } catch (IllegalThreadStateException e) {
                    e.printStackTrace();
                }
                // After this, getXferThread returns null until open_server creates a new thread.
                xt = null;
            }
        }
    }

    /* do actual file transfer. */
    public int do_xfer(_int nbytes_transferred) {
        int n = 0;
        int m = 0;
        int nleft = 0;
        ByteBuffer buf = ByteBuffer.allocate(Macro.MAX_BLOCKSIZE);
        // Reset so that the holder reports only the bytes moved by this call.
        nbytes_transferred.value = 0;

        ScopeMessages scope_messages = new ScopeMessages(PublicVariables.log_messages, ClientMessages.DEBUG_NET_XFER);

        try {

            // A download performs one read of at most MAX_BLOCKSIZE bytes; -1 means end of stream,
            // so the transfer is marked done and no longer counts as a download.
            if (want_download) {
                byte[] bytes = new byte[Macro.MAX_BLOCKSIZE];
                n = httpCon.getInputStream().read(bytes);
                buf.put(bytes);
                scope_messages.printf(
                        "NET_XFER::do_xfer(): read " + n + " bytes from socket " + httpCon.toString() + "\n"
                );
                if (n == -1) {
                    io_done = true;
                    want_download = false;
                }
                else if (n < -1) {
                    io_done = true;
                    error = Macro.ERR_READ;
                }
                else {
                    nbytes_transferred.value += n;
                    bytes_xferred += n;
                    // The whole array was put, so flip sets the limit to MAX_BLOCKSIZE; only the
                    // first n bytes are written. For example, a read of 100 bytes writes 100 bytes
                    // at the file's current position.
                    buf.flip();
                    byte[] buf_ = new byte[buf.limit()];
                    buf.get(buf_, 0, buf.limit());
                    file.write(buf_, 0, n);
                }
            }
            else if (want_upload) {
                // Upload.
                if (file_read_buf_len == file_read_buf_offset) {
                    // Fill the file_read_buf
                    m = file.read(file_read_buf);
                    // End of file closes the output stream, which completes the request body
                    // before the transfer is marked done.
                    if (m == -1) {
                        want_upload = false;
                        io_done = true;
                        httpCon.getOutputStream().close();
                        return 0;
                    } else if (m < 0) {
                        io_done = true;
                        error = Macro.ERR_FREAD;
                        return 0;
                    }
                    // The buffer now holds m fresh bytes, starting at offset 0.
                    file_read_buf_len = m;
                    file_read_buf_offset = 0;
                }

                // Pending bytes; for example, a 4096-byte read with offset 0 gives nleft 4096.
                nleft = file_read_buf_len - file_read_buf_offset;
                buf = ByteBuffer.wrap(file_read_buf, 0, nleft);
                /* 書き込み */
                while (nleft > 0) {
                    httpCon.getOutputStream().write(file_read_buf, 0, nleft);
                    httpCon.getOutputStream().flush();

                    n = nleft;
                    if (n < 0) { n = 0; }
                    scope_messages.printf("NET_XFER::do_xfer(): wrote " + n + " bytes to socket " + httpCon.toString() + "\n");
                    // Moving the offset up to the buffer length makes the next call read more data
                    // from the file.
                    file_read_buf_offset += n;
                    nbytes_transferred.value += n;
                    bytes_xferred += n;
                    if (n < nleft) {
                        // Couldn't write everything
                        return 0;
                    }
                    nleft -= n;
                }
            }
        } catch(FileNotFoundException fnfe) {
            System.err.println("Net_Xfer.do_xfer():File not found");
            io_done = true;
            error = Macro.ERR_WRITE;
        } catch(IOException ie) {
            System.err.println("Net_Xfer.do_xfer():IOException ");
            ie.printStackTrace();
            io_done = true;
            error = Macro.ERR_WRITE;
        } catch(Exception e) {
            System.err.println("Net_Xfer.do_xfer():Exception occurred!");
            e.printStackTrace();
            io_done = true;
            error = Macro.ERR_WRITE;
        }
        return 0;
    }

    /**
     * Exponential average with a 3-second half-life: x = 2^(-delta_t/3). For delta_t = 3, x = 0.5
     * and the new speed is half the old speed plus half of nbytes.
     */
    public void update_speed(int nbytes) {
        double now, recent_bytes, delta_t, x;
        now = PublicFunctions.dtime();
        recent_bytes = nbytes;

        delta_t = now - last_speed_update;
        // A zero or backward time step is ignored; the timestamp stays unchanged, so the next call
        // measures from the older time.
        if (delta_t <= 0) return;
        x = Math.exp(- delta_t * Math.log(2.0) / 3);        // 3 = avg # seconds
        xfer_speed *= x;
        xfer_speed += recent_bytes * (1-x);
        last_speed_update = now;
    }

    /**
     * Marks the transfer finished with ERR_IO; the log line calls httpCon.toString, so httpCon
     * must be set.
     */
    public void got_error() {
        error = Macro.ERR_IO;
        io_done = true;
        PublicVariables.log_messages.printf(ClientMessages.DEBUG_NET_XFER,"IO error on httpconnect " + httpCon.toString() + "\n");
    }

    /**
     * @return Returns the hostname.
     */
    public String getHostname() {
        return hostname;
    }
    /**
     * @param string The hostname to set.
     */
    public void setHostname(String string) {
        hostname = string;
    }
    /**
     * @return Returns the port.
     */
    public int getPort() {
        return port;
    }
    /**
     * @param i The port to set.
     */
    public void setPort(int i) {
        port = i;
    }
    public HttpURLConnection getHttpCon() {
        return httpCon;
    }
    /**
     * @return Returns the error.
     */
    public int getError() {
        return error;
    }
    /**
     * @return Returns the io_done.
     */
    public boolean isIo_done() {
        return io_done;
    }
    /**
     * @param i The error to set.
     */
    public void setError(int i) {
        error = i;
    }
    /**
     * @param b The io_done to set.
     */
    public void setIo_done(boolean b) {
        io_done = b;
    }
    /**
     * @param file The file to set.
     */
    public void setFile(RandomAccessFile file) {
        this.file = file;
    }
    /**
     * @param b The want_download to set.
     */
    public void setWant_download(boolean b) {
        want_download = b;
    }
    /**
     * @param b The want_upload to set.
     */
    public void setWant_upload(boolean b) {
        want_upload = b;
    }
    /**
     * @return Returns the do_file_io.
     */
    public boolean isDo_file_io() {
        return do_file_io;
    }
    public boolean isIs_connected() {
        return is_connected;
    }
    /**
     * @return Returns the want_download.
     */
    public boolean isWant_download() {
        return want_download;
    }

    /**
     * @param httpcon The httpCon to set.
     */
    public void setHttpCon(HttpURLConnection httpcon) {
        // Must be called before do_xfer or got_error, since both use httpCon without a null check.
        this.httpCon = httpcon;
    }
    /**
     * @return Returns the want_upload.
     */
    public boolean isWant_upload() {
        return want_upload;
    }
    /**
     * @param b The is_connected to set.
     */
    public void setIs_connected(boolean b) {
        is_connected = b;
    }
    /**
     * @return Returns the io_ready.
     */
    public boolean isIo_ready() {
        return io_ready;
    }
    /**
     * @param b The io_ready to set.
     */
    public void setIo_ready(boolean b) {
        io_ready = b;
    }
    /**
     * @param b The do_file_io to set.
     */
    public void setDo_file_io(boolean b) {
        do_file_io = b;
    }
    /**
     * @param bytes_xferred The bytes_xferred to set.
     */
    public void setBytes_xferred(double bytes_xferred) {
        this.bytes_xferred = bytes_xferred;
    }
    /**
     * @return Returns the file.
     */
    public RandomAccessFile getFile() {
        return file;
    }
    /**
     * @return Returns the xfer_speed.
     */
    public double getXfer_speed() {
        return xfer_speed;
    }
    /**
     * @return Returns the bytes_xferred.
     */
    public double getBytes_xferred() {
        return bytes_xferred;
    }
    /**
     * @return Returns the xt.
     */
    public XferThread getXferThread() {
        return xt;
    }
}
