/*
 * Keeps a list of Net_Xfer objects and limits upload and download to a byte budget that is
 * refilled once per wall-clock second. do_select refills the budgets, counts the transfers that
 * may proceed, and sleeps for the timeout when none may. Otherwise it collects byte counts from
 * each active transfer thread, wakes that thread and debits the matching budget; transfers without
 * do_file_io are only flagged io_ready. poll repeats do_select with no timeout until the second
 * changes or no bytes move, and net_sleep runs one do_select with a timeout and then calls poll.
 * check_active reports which directions were active and clears the flags that do_select sets.
 */
package jp.co.renriza.cell.boinc;

import java.net.HttpURLConnection;
import java.util.Date;
import java.util.Vector;

public class Net_Xfer_Set {

    /**
     * @uml.property  name="net_xfers"
     * @uml.associationEnd  multiplicity="(0 -1)" elementType="jp.co.renriza.cell.boinc.Net_Xfer"
     */
    private Vector net_xfers;
    /**
     * Allowance in bytes added to the matching budget at each new second; a connected transfer is
     * served only while its budget is above zero, so a limit of 0 leaves that budget at 0.
     */
    private double max_bytes_sec_up = 0;
    private double max_bytes_sec_down = 0;
    /**
     * Remaining allowance for the current second; it can drop below zero because bytes are counted
     * after the thread has moved them. It is refilled only while below the limit, by adding the
     * limit. For example, with a limit of 1000, a budget of -300 becomes 700 and a budget of 200
     * becomes 1200.
     */
    private double bytes_left_up = 0;
    private double bytes_left_down = 0;
    private double bytes_up = 0;
    private double bytes_down = 0;
    /**
     * Set by do_select when a thread reports bytes, and cleared by check_active.
     */
    private boolean up_active = false;
    private boolean down_active = false;
    private Date last_time;

    public Net_Xfer_Set() {
        net_xfers = new Vector();
        // Epoch start guarantees that the first do_select sees a new second and refills both
        // budgets.
        last_time = new Date(0);
    }

    public int insert(Net_Xfer nxp) {
        // The transfer is added only if open_server returns 0; otherwise its error code is
        // returned and the list is unchanged.
        int retval = nxp.open_server();
        if (retval != 0) return retval;
        net_xfers.add(nxp);
        return 0;
    }
    public int remove(Net_Xfer nxp) {
        // The socket is closed even when the transfer is not in the list; in that case 1 is
        // returned after an error message.
        nxp.close_socket();
        if (net_xfers.remove(nxp)) return 0;
        PublicFunctions.msg_printf(null, Macro.MSG_ERROR, "NET_XFER_SET::remove(): not found\n");
        return 1;
    }


    /**
     * Returns true if at least one pass moved bytes. It stops on an error, on a pass that moves
     * nothing, or when the whole-second value of the clock differs from the start, so it runs
     * within at most one budget period.
     */
    public boolean poll() {
        double bytes_xferred = 0;
        _double bytes_xferred_holder = new _double(bytes_xferred);
        Date t = new Date();
        boolean action = false;
        while (true) {
            int retval = do_select(bytes_xferred_holder, 0.0);
            bytes_xferred = bytes_xferred_holder.value;
            if (retval != 0) break;
            if(bytes_xferred == 0) break;
            action = true;
            Date ta = new Date();
            if (ta.getTime()/1000 != t.getTime()/1000) break;
        }
        return action;
    }

    /**
     * Returns the do_select error if there is one; if bytes moved, poll drains further work, and 1
     * is returned when poll moves nothing more.
     */
    public int net_sleep(double x) {
        double bytes_xferred = 0;
        _double bytes_xferred_holder = new _double(bytes_xferred);
        bytes_xferred = bytes_xferred_holder.value;
        int retval = do_select(bytes_xferred_holder, x);
        bytes_xferred = bytes_xferred_holder.value;
        if (retval != 0) return retval;
        if (bytes_xferred != 0) {
            if (poll()) return 0;
            else return 1;
        } else {
            return 0;
        }
    }


    /* check all the transfers currently in play.
     * If none of them can proceed, sleep for timeout seconds.
     *
     * return code:
     * -100: error
     *  0: otherwise
     */
    public int do_select(_double bytes_transferred_holder, double timeout) {
        ScopeMessages scope_messages = new ScopeMessages(PublicVariables.log_messages, ClientMessages.DEBUG_NET_XFER);

        int n;
        Date t = new Date();

        // Seconds are compared as millisecond time divided by 1000, so a refill happens at most
        // once per whole second.
        if (t.getTime()/1000 != last_time.getTime()/1000) {
            last_time = t;
            if (bytes_left_up < max_bytes_sec_up) bytes_left_up += max_bytes_sec_up;
            if (bytes_left_down < max_bytes_sec_down) bytes_left_down += max_bytes_sec_down;
        }

        bytes_transferred_holder.value = 0;
        int nsocks_queried = 0;
        try {
            // Transfers that are not connected are always counted; connected ones are counted only
            // while their direction's budget is positive, and connected ones with neither
            // direction set are not counted.
            for (int i=0; i<net_xfers.size(); i++) {
                Net_Xfer nxp = (Net_Xfer)net_xfers.elementAt(i);
                if (!nxp.isIs_connected()) {
                    nsocks_queried++;
                } else if (nxp.isWant_download()) {
                    if (bytes_left_down > 0) {
                        nsocks_queried++;
                    } else {
                        scope_messages.printf("NET_XFER_SET::do_select(): Throttling download\n");
                    }
                } else if (nxp.isWant_upload()) {
                    if (bytes_left_up > 0) {
                        nsocks_queried++;
                    } else {
                        scope_messages.printf("NET_XFER_SET::do_select(): Throttling upload\n");
                    }
                }
            }

            // With nothing ready, the holder stays 0 and the call blocks for timeout seconds; a
            // timeout of 0 returns at once.
            if (nsocks_queried == 0) {
                PublicFunctions.boinc_sleep(timeout);
                return 0;
            }

            // The ready count is fixed at 1, so the checks below always pass on to the service
            // loop.
            n = 1;

            scope_messages.printf(
                    "NET_XFER_SET::do_select(): queried " + nsocks_queried + ", returned " + n + "\n"
            );
            if (n == 0) return 0;
            if (n < 0) return Macro.ERR_SELECT;

            // We have something to read.
            for (int i=0; i<net_xfers.size(); i++) {
                Net_Xfer nxp = (Net_Xfer)net_xfers.elementAt(i);
                // a connected transfer whose budget is used up waits, as it was not counted ready
                if (nxp.isIs_connected() && (nxp.isWant_download() ? bytes_left_down <= 0
                        : nxp.isWant_upload() && bytes_left_up <= 0)) continue;

                if (nxp.isDo_file_io()) {
                    // 転送は別スレッドで行う
                    if (nxp.xt.isAlive()) {
                        n = 1;
                        Date now = new Date();
                        while (true) {
                            // Each pass adds the thread's latest count to the caller's total and
                            // wakes the thread to continue.
                            n = nxp.xt.getTransferredBytes();
                            bytes_transferred_holder.value += n;
                            // 転送スレッドを起こす
                            synchronized (nxp.xt) {
                                nxp.xt.notify();
                            }
                            // Counts from a transfer that is not a download are charged to the
                            // upload budget.
                            if (nxp.isWant_download()) {
                                down_active = true;
                                bytes_left_down -= n;
                                bytes_down += n;
                            } else {
                                up_active = true;
                                bytes_left_up -= n;
                                bytes_up += n;
                            }
                            // An upload keeps collecting while it reports positive counts within
                            // the same millisecond; a download collects once per do_select.
                            if (nxp.isWant_upload()) {
                                if(n<=0)break;
                                Date ta = new Date();
                                if (ta.getTime() != now.getTime())
                                    break;
                            } else {
                                break;
                            }
                        }
                    }
                    else {
                        // スレッドが未開始なら開始する
                        nxp.xt.start();
                    }
                } else {
                    // Flags the transfer for the caller to service.
                    nxp.setIo_ready(true);
                }
            }
        } catch(Exception e) {
            // Bytes already added to the holder stay there, but the call reports ERR_SELECT.
            e.printStackTrace();
            return Macro.ERR_SELECT;
        }
        scope_messages = null;
        return 0;
    }


    public Net_Xfer lookup_fd(HttpURLConnection fd) {
        for (int i=0; i<net_xfers.size(); i++) {
            // Matches the first transfer whose connection equals fd; transfers without a
            // connection are skipped, and null is returned when there is no match.
            HttpURLConnection hcon = ((Net_Xfer)net_xfers.elementAt(i)).getHttpCon();
            if (hcon!=null && hcon.equals(fd)) return (Net_Xfer)net_xfers.elementAt(i);
        }
        return null;
    }

    /**
     * A direction is reported active if do_select moved bytes in it since the last call, or if any
     * connected file-I/O transfer currently uses it; the flags are then cleared so the next call
     * reflects only new activity.
     */
    public void check_active(_boolean up_holder, _boolean down_holder) {
        up_holder.value = up_active;
        down_holder.value = down_active;
        for (int i=0; i<net_xfers.size(); i++) {
            Net_Xfer nxp = (Net_Xfer)net_xfers.elementAt(i);
            if (nxp.isIs_connected() && nxp.isDo_file_io()) {
                if (nxp.isWant_download()) {
                    down_holder.value = true;
                } else {
                    up_holder.value = true;
                }
            }
        }
        up_active = false;
        down_active = false;
    }
    /**
     * @return  Returns the net_xfers.
     * @uml.property  name="net_xfers"
     */
    public Vector getNet_xfers() {
        // Returns the list itself, so changes made through it alter this set.
        return net_xfers;
    }
    /**
     * @return  Returns the bytes_down.
     * @uml.property  name="bytes_down"
     */
    public double getBytes_down() {
        return bytes_down;
    }
    /**
     * @return  Returns the bytes_left_down.
     * @uml.property  name="bytes_left_down"
     */
    public double getBytes_left_down() {
        return bytes_left_down;
    }
    /**
     * @return  Returns the bytes_left_up.
     * @uml.property  name="bytes_left_up"
     */
    public double getBytes_left_up() {
        return bytes_left_up;
    }
    /**
     * @return  Returns the bytes_up.
     * @uml.property  name="bytes_up"
     */
    public double getBytes_up() {
        return bytes_up;
    }
    /**
     * @return  Returns the down_active.
     * @uml.property  name="down_active"
     */
    public boolean isDown_active() {
        return down_active;
    }
    /**
     * @return  Returns the last_time.
     * @uml.property  name="last_time"
     */
    public Date getLast_time() {
        return last_time;
    }
    /**
     * @return  Returns the max_bytes_sec_down.
     * @uml.property  name="max_bytes_sec_down"
     */
    public double getMax_bytes_sec_down() {
        return max_bytes_sec_down;
    }
    /**
     * @return  Returns the max_bytes_sec_up.
     * @uml.property  name="max_bytes_sec_up"
     */
    public double getMax_bytes_sec_up() {
        return max_bytes_sec_up;
    }
    /**
     * @return  Returns the up_active.
     * @uml.property  name="up_active"
     */
    public boolean isUp_active() {
        return up_active;
    }
    /**
     * @param bytes_down  The bytes_down to set.
     * @uml.property  name="bytes_down"
     */
    public void setBytes_down(double bytes_down) {
        this.bytes_down = bytes_down;
    }
    /**
     * @param bytes_left_down  The bytes_left_down to set.
     * @uml.property  name="bytes_left_down"
     */
    public void setBytes_left_down(double bytes_left_down) {
        this.bytes_left_down = bytes_left_down;
    }
    /**
     * @param bytes_left_up  The bytes_left_up to set.
     * @uml.property  name="bytes_left_up"
     */
    public void setBytes_left_up(double bytes_left_up) {
        this.bytes_left_up = bytes_left_up;
    }
    /**
     * @param bytes_up  The bytes_up to set.
     * @uml.property  name="bytes_up"
     */
    public void setBytes_up(double bytes_up) {
        this.bytes_up = bytes_up;
    }
    /**
     * @param down_active  The down_active to set.
     * @uml.property  name="down_active"
     */
    public void setDown_active(boolean down_active) {
        this.down_active = down_active;
    }
    /**
     * @param last_time  The last_time to set.
     * @uml.property  name="last_time"
     */
    public void setLast_time(Date last_time) {
        this.last_time = last_time;
    }
    /**
     * @param max_bytes_sec_down  The max_bytes_sec_down to set.
     * @uml.property  name="max_bytes_sec_down"
     */
    public void setMax_bytes_sec_down(double max_bytes_sec_down) {
        this.max_bytes_sec_down = max_bytes_sec_down;
    }
    /**
     * @param max_bytes_sec_up  The max_bytes_sec_up to set.
     * @uml.property  name="max_bytes_sec_up"
     */
    public void setMax_bytes_sec_up(double max_bytes_sec_up) {
        this.max_bytes_sec_up = max_bytes_sec_up;
    }
    /**
     * @param up_active  The up_active to set.
     * @uml.property  name="up_active"
     */
    public void setUp_active(boolean up_active) {
        this.up_active = up_active;
    }



}
