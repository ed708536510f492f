/*
 * Keeps running fractions on_frac, connected_frac and active_frac, and reads and writes them as a
 * time_stats block. update is called repeatedly with the current connection and activity flags.
 * Each call blends the new state in with a weight that grows with the seconds since last_update.
 * parse restores saved fractions and last_update, and the next update call then decays them.
 */
package jp.co.renriza.cell.boinc;

import java.io.IOException;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.util.Date;

public class Time_Stats {
	private double last_update = 0.0;
    private boolean first = true;
    private double on_frac = 1.0;
    private double connected_frac = 1.0;
    private double active_frac = 1.0;
	
    public void update(boolean is_connected, boolean is_active){
    	Date now = new Date();
    	double w1, w2;
    	// A last_update of zero means no update has run and nothing was parsed. The fractions are
    	// set directly from this call, and the clock is recorded in whole seconds.
    	if(last_update == 0){
    		on_frac = 1.0;
    		connected_frac = is_connected?1:0;
    		active_frac = 1.0;
    		first = false;
    		last_update = now.getTime() / 1000;
    		return;
    	}
    	// elapsed seconds since the last update
    	long dt = now.getTime() / 1000 - (long)last_update;
    	// Calls within the same second, or after the clock went backwards, change nothing.
    	if (dt <=0) return;
    	// w1 is the weight of the new sample. For example, when dt equals ALPHA, w1 is about 0.632
    	// and w2 about 0.368.
    	w1 = 1. - Math.exp(-dt / PublicVariables.ALPHA);
    	w2 = 1. - w1;

    	// first is still true only if last_update was nonzero on the first call, for example after
    	// parse loaded a saved value. That call only decays the saved fractions by w2 and adds no
    	// new sample.
    	if (first) {
    		on_frac *= w2;
    		connected_frac *= w2;
    		active_frac *= w2;
    		first = false;
    	} else {
    		// on_frac always gains w1, while the other two gain it only when their flag is set and
    		// otherwise just decay. For example, on_frac 0.5 with w1 0.632 becomes 0.632 + 0.368 *
    		// 0.5 = 0.816.
    		on_frac = w1 + w2*on_frac;
    		connected_frac *= w2;
    		if (is_connected) connected_frac += w1;
    		active_frac *= w2;
    		if (is_active) active_frac += w1;
    	}
    	last_update = now.getTime()/1000;
    }

    public int write(PrintStream out, boolean to_server){
		PublicFunctions.fprintf(
    	        out,
    	        "<time_stats>\n" +
    	        "    <on_frac>"            + PublicFunctions.format(on_frac)            +"</on_frac>\n" +
    	        "    <connected_frac>"     + PublicFunctions.format(connected_frac)     +"</connected_frac>\n" +
    	        "    <active_frac>"        + PublicFunctions.format(active_frac)        +"</active_frac>\n"
    	);
    	// last_update is omitted when writing for the server, and write always returns 0.
    	if (false == to_server){
			PublicFunctions.fprintf(out, "    <last_update>"        + PublicFunctions.format(last_update)        +"</last_update>\n");
    	}
		PublicFunctions.fprintf(out, "</time_stats>\n");
    	return 0;
    }

    /**
     * Returns 0 on the closing time_stats line. At end of input or on an IOException it returns
     * ERR_XML_PARSE, and fields read before that point keep their values.
     */
    public int parse(RandomAccessFile in){
    	String buf = "";
    	_double _last_update = new _double();
    	_double _on_frac = new _double();
    	_double _connected_frac = new _double();
    	_double _active_frac = new _double();
    	try{
	        // Tags may appear in any order. Unrecognized lines are logged without a project and
	        // skipped, and first is left as it was.
	        while((buf = in.readLine()) != null){
	        	if (PublicFunctions.match_tag(buf, "</time_stats>")) return 0;
	            else if (PublicFunctions.parse_double(buf, "<last_update>", _last_update)){
	            	last_update = _last_update.value;
	            	continue;
	            }
	            else if (PublicFunctions.parse_double(buf, "<on_frac>", _on_frac)){
	            	on_frac = _on_frac.value;
	            	continue;
	            }
	            else if (PublicFunctions.parse_double(buf, "<connected_frac>", _connected_frac)){
	            	connected_frac = _connected_frac.value;
	            	continue;
	            }
	            else if (PublicFunctions.parse_double(buf, "<active_frac>", _active_frac)){
	            	active_frac = _active_frac.value;
	            	continue;
	            }
	            else PublicFunctions.msg_printf(null, Macro.MSG_ERROR, "TIME_STATS::parse(): unrecognized: "+buf+"\n");
	    
	        }
    	}
    	catch(IOException e){
    		e.printStackTrace();
    	}
    	return Macro.ERR_XML_PARSE;
    }


	/**
	 * @return the active_frac
	 */
	public double getActive_frac() {
		return active_frac;
	}


	/**
	 * @return the connected_frac
	 */
	public double getConnected_frac() {
		return connected_frac;
	}


	/**
	 * @return the first
	 */
	public boolean isFirst() {
		return first;
	}


	/**
	 * @return the last_update
	 */
	public double getLast_update() {
		return last_update;
	}


	/**
	 * @return the on_frac
	 */
	public double getOn_frac() {
		return on_frac;
	}


	/**
	 * @param active_frac the active_frac to set
	 */
	public void setActive_frac(double active_frac) {
		this.active_frac = active_frac;
	}


	/**
	 * @param connected_frac the connected_frac to set
	 */
	public void setConnected_frac(double connected_frac) {
		this.connected_frac = connected_frac;
	}


	/**
	 * @param on_frac the on_frac to set
	 */
	public void setOn_frac(double on_frac) {
		this.on_frac = on_frac;
	}
}
