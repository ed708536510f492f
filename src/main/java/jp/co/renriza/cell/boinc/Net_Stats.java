/*
 * Samples a Net_Xfer_Set on each poll, turning the elapsed time and its cumulative byte counts
 * into totals held in two Net_Info objects, one for upload and one for download. write reports
 * each one's throughput. parse discards both objects and seeds their starting throughput from
 * saved values, so stored rates start the new estimates.
 */
package jp.co.renriza.cell.boinc;

import java.io.IOException;
import java.io.PrintStream;
import java.io.RandomAccessFile;

/**
 * keeps track of network usage
 * and writes/reads it as net_stats XML
 */
public class Net_Stats {
    private double last_time = 0;

    private Net_Info    down = new Net_Info();
	private Net_Info	up   = new Net_Info();

    public  Net_Stats() {}

	public void poll(Net_Xfer_Set nxs) {
		double	dt,t;
		t = PublicFunctions.dtime();
	
	    // The first poll, and the first one after parse, has no earlier time, so dt is 0 and the
	    // call only records the byte baseline in each Net_Info.
	    if (last_time == 0) {
	        dt = 0;
	    } else {
	        dt = t-last_time;
	    }
	    last_time = t;
	
		_boolean _upload_active;
		_upload_active = new _boolean();
		_boolean _download_active;
		_download_active = new _boolean();
	
	    // check_active fills the two holders, and each flag decides whether that direction's time
	    // and bytes count toward its rate.
	    nxs.check_active(_upload_active,_download_active);
	    boolean upload_active   = _upload_active.value;
	    boolean download_active = _download_active.value;
	
	    up.update(dt, nxs.getBytes_up(),upload_active);
	    down.update(dt,nxs.getBytes_down(),download_active);
	}
    
    public int write(PrintStream out, boolean to_server) {
		PublicFunctions.fprintf(out,
            "<net_stats>\n" +
			 "    <bwup>" + PublicFunctions.format(up.throughput()) + "</bwup>\n"+
			 "    <bwdown>" + PublicFunctions.format(down.throughput()) + "</bwdown>\n"+
			 "</net_stats>\n");
	    return 0;
	}

    public int parse(RandomAccessFile in) {
		String	buf;
		_double		_bwup;
		_double		_bwdown;
	
		_bwup = new _double();
		_bwdown = new _double();
		
	    // This reset drops any measured totals, so after parse the throughput equals the parsed
	    // starting value until polls add time.
	    last_time = 0;
	    up   = new Net_Info();
	    down = new Net_Info();
	
	    try {
			while((buf = in.readLine()) != null){

		        // Returns 0 at the closing tag. Lines that match no tag are reported as errors and
		        // skipped rather than ending the parse.
		        if (PublicFunctions.match_tag(buf, "</net_stats>")) return 0;
		        else if (PublicFunctions.parse_double(buf, "<bwup>", _bwup)){
					double bwup = _bwup.value;
		            up.setStarting_throughput( bwup );
		        } else if (PublicFunctions.parse_double(buf, "<bwdown>", _bwdown)) {
					double bwdown = _bwdown.value;
		            down.setStarting_throughput( bwdown );
		        } else {
		            PublicFunctions.msg_printf(null, Macro.MSG_ERROR,
		                "NET_STATS::parse(): unrecognized: " + buf + "\n"
		            );
		        }
		    }
		} catch (IOException e) {
			e.printStackTrace();
		}
	
	    // Reached when the input ends, or an IOException stops reading, before the closing tag.
	    return 1;
	}

	public Net_Info getDown() {
		return this.down;
	}
	public double getLast_time() {
		return this.last_time;
	}
	public Net_Info getUp() {
		return this.up;
	}
	public void setDown(Net_Info down) {
		this.down = down;
	}
	public void setLast_time(double last_time) {
		this.last_time = last_time;
	}
	public void setUp(Net_Info up) {
		this.up = up;
	}
}
