/*
 * Holds a set of general preferences that start from built-in standalone defaults and can be
 * overwritten from a preferences file read line by line. parse_file opens the file in the working
 * directory and hands it to parse, which resets every setting, then copies each recognised tag's
 * value into its field. A venue section whose name equals the host venue replaces any top-level
 * values read before it, and its closing tag ends parsing. A few values are clamped while parsing,
 * and the getters and setters expose the fields directly.
 */
package jp.co.renriza.cell.boinc;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Fields change only through init, parse and the setters; parse_file leaves them untouched when it
 * has to create a missing file instead of reading one.
 */
public class Global_Prefs { 
    // the default values are for standalone operation
    private int mod_time;   // time when prefs were last written to disk
    private boolean run_on_batteries;    // run while on batteries
    private boolean run_if_user_active;  // run even if user is active
    private int  start_hour;     // run only after this hour (0-24) 
    private int end_hour;       // run only before this hour (0-24)
    private boolean confirm_before_connecting; // ask user before
                             // each connect to srvr
    private boolean run_minimized;     // run minimized
    private boolean run_on_startup;    // run when machine boots
    private boolean hangup_if_dialed;  // hangup if we dialed it
    private double work_buf_max_days; // max days of work in buffer
    private double work_buf_min_days; // Some activities are paused until
                             // there is more than a
                             // scheduler request interval's worth of work
                             // queued up.  This is the user's minimum number
                             // of days of work in the buffer.
    private int max_cpus;         // use no more than this many cpus
    /**
     * parse clamps a negative value to 0.
     */
    private double disk_interval; // write state file this often (seconds)
    private double disk_max_used_gb;  // use no more than this many GB
    private double disk_max_used_pct; // use no more than this % of total
    private double disk_min_free_gb;  // always leave at least this much
                             // free space on disk
                             //
    private double idle_time_to_run;  // check for idle when this number of minutes
                             // or less remains to compute time slice
    private double max_bytes_sec_up;
    /**
     * Like max_bytes_sec_up, a parsed value of zero or less is replaced by 1e12, while init starts
     * both at 1e9.
     */
    private double max_bytes_sec_down;
    private int max_memory_mbytes;
    private int proc_priority;
    private int cpu_affinity; // -1 means no affinity set
    private boolean confirm_executable;
    
    /**
     * Nothing is read here; the fields hold the init defaults until parse or parse_file is called.
     */
    public Global_Prefs(){
       init();
    }
    
    /**
     * Resets every setting except mod_time; parse calls it before reading and again on entering
     * the matching venue, which is what leaves flags absent from the chosen section false.
     */
    public void init() {
       run_on_batteries = false;
       run_if_user_active = false;
       start_hour = 0;
       end_hour = 0;
       run_minimized = false;
       run_on_startup = false;
       confirm_before_connecting = false;
       hangup_if_dialed = false;
       work_buf_max_days = 3.0;
       work_buf_min_days = 1.0;
       max_cpus = 1;
       disk_interval = 60;
       disk_max_used_gb = 1.0;
       disk_max_used_pct = .50;
       disk_min_free_gb = .1;
       idle_time_to_run = 3;
       max_bytes_sec_up = 1e9;
       max_bytes_sec_down= 1e9;
       max_memory_mbytes=128;
       proc_priority=1;
       cpu_affinity=-1;
       confirm_executable=false;
    }
    
    /**
     * Reads until end of input, the closing global_preferences tag, or the end of the host's venue
     * section, whichever comes first, and returns 0 when the loop ends normally; host_venue must
     * not be null, because its length is read after the loop.
     */
    public int parse(
        RandomAccessFile in,
        String host_venue
    ) {
        // in_venue tracks being inside any venue section, in_correct_venue whether that section is
        // the host's, and found_venue whether the host's section was ever seen, which only chooses
        // the closing log message.
        boolean in_venue = false;
        boolean in_correct_venue = false;
        boolean found_venue = false;
        
        init();
        
        String buf = "";
        // Each wrapper is seeded from the field's default, filled by the parse helpers, and copied
        // back into its field only when the helper reports a match.
        _int mod_time_ref = new _int(mod_time);
        _int start_hour_ref = new _int(start_hour);
        _int end_hour_ref = new _int(end_hour);
        _double work_buf_max_days_ref = new _double(work_buf_max_days);
        _double work_buf_min_days_ref = new _double(work_buf_min_days);
        _int max_cpus_ref = new _int(max_cpus);
        _double disk_interval_ref = new _double(disk_interval); 
        _double disk_max_used_gb_ref = new _double(disk_max_used_gb);
        _double disk_max_used_pct_ref = new _double(disk_max_used_pct);
        _double disk_min_free_gb_ref = new _double(disk_min_free_gb);
        _double idle_time_to_run_ref = new _double(idle_time_to_run);
        _double max_bytes_sec_up_ref = new _double(max_bytes_sec_up);
        _double max_bytes_sec_down_ref = new _double(max_bytes_sec_down);
        _int max_memory_mbytes_ref = new _int(max_memory_mbytes);
        _int proc_priority_ref = new _int(proc_priority);
        _int cpu_affinity_ref = new _int(cpu_affinity);
        
        _String venue_name = new _String();
        
        try {
           // Each line is tried against the tags in turn; a recognised line ends its pass with
           // continue, so only unmatched lines reach the final log branch.
           while((buf = in.readLine()) != null) {
              if (in_venue) {
                 if (PublicFunctions.match_tag(buf, "</venue>")){
                    // Ending at the host's closing venue tag keeps the venue's values final, so
                    // any top-level tags that follow cannot overwrite them.
                    if (in_correct_venue){
                       break;
                    }
                 // Either this isn't the venue we want,
                 // or we didn't find the venue we want
                 //
                    in_venue = false;
                    continue;
                 }
                 // Lines of another host's venue are dropped here, so that venue's values never
                 // reach the fields.
                 if (!in_correct_venue) continue;
                 // if we're in the correct venue, drop through
                 // to the big if/else if block below
              }else if (PublicFunctions.match_tag(buf, "<venue")) {
                 in_venue = true;
                 // venue_name is reused for every venue tag, so each comparison sees only the name
                 // parsed from the current line.
                 PublicFunctions.parse_attr(buf, "name", venue_name);
                 // For example, with a top-level max_cpus of 4 followed by a venue "home" holding
                 // max_cpus 2, host_venue "home" resets to 1 here, then reads 2 and stops at the
                 // closing tag; host_venue "work" skips that section and keeps 4.
                 if (venue_name.value.equals(host_venue)) {
                    // matches our venue, so leave 
                    // the current set of prefs loaded
                    // (which will be the defaults from init())
                    //
                    init();
                    
                    in_correct_venue = true;
                    found_venue = true;
                 } else {
                    in_correct_venue = false;
                 }
                 continue;
              }
               
              // These container tags carry no value and are passed over without being logged as
              // unrecognised.
              if (PublicFunctions.match_tag(buf, "<global_preferences>")
                    || PublicFunctions.match_tag(buf, "<source_project>")
                    || PublicFunctions.match_tag(buf, "<source_scheduler>")
                    ) {
                 continue;
              }else if (PublicFunctions.parse_int(buf, "<mod_time>", mod_time_ref)) {
                 mod_time = mod_time_ref.value;
                 continue;
              }else if (PublicFunctions.match_tag(buf, "</global_preferences>")) {
                 // Nothing after this tag is read, including any venue section placed later in the
                 // file.
                 break;
              }else if (PublicFunctions.match_tag(buf, "<run_on_batteries/>")) {
                 // Flag tags turn a setting on; a flag whose tag is missing stays off.
                 run_on_batteries = true;
                 continue;
              }else if (PublicFunctions.match_tag(buf, "<run_if_user_active/>")) {
                 run_if_user_active = true;
                 continue;
              }else if (PublicFunctions.parse_int(buf, "<start_hour>", start_hour_ref)) {
                 start_hour = start_hour_ref.value;
                 continue;
              }else if (PublicFunctions.parse_int(buf, "<end_hour>", end_hour_ref)) {
                 end_hour = end_hour_ref.value;
                 continue;
              }else if (PublicFunctions.match_tag(buf, "<confirm_before_connecting/>")) {
                 confirm_before_connecting = true;
                 continue;
              }else if (PublicFunctions.match_tag(buf, "<hangup_if_dialed/>")) {
                 hangup_if_dialed = true;
                 continue;
              }else if (PublicFunctions.match_tag(buf, "<run_minimized/>")) {
                 run_minimized = true;
                 continue;
              }else if (PublicFunctions.match_tag(buf, "<run_on_startup/>")) {
                 run_on_startup = true;
                 continue;
              }else if (PublicFunctions.parse_double(buf, "<work_buf_max_days>", work_buf_max_days_ref)) {
                 work_buf_max_days = work_buf_max_days_ref.value;
                 continue;
              }else if (PublicFunctions.parse_double(buf, "<work_buf_min_days>", work_buf_min_days_ref)) {
                 work_buf_min_days = work_buf_min_days_ref.value;
                 continue;
              }else if (PublicFunctions.parse_int(buf, "<max_cpus>", max_cpus_ref)) {
                 max_cpus = max_cpus_ref.value;
                 // A value of 0 or -3 becomes 1, so at least one CPU is always allowed after
                 // parsing.
                 if(max_cpus < 1) 
                    max_cpus = 1;
                 continue;
              }else if (PublicFunctions.parse_double(buf, "<disk_interval>", disk_interval_ref)) {
                 disk_interval = disk_interval_ref.value;
                 // For example -10 becomes 0, while any positive interval is kept as given.
                 if (disk_interval < 0) disk_interval = 0;
                 continue;
              }else if (PublicFunctions.parse_double(buf, "<disk_max_used_gb>", disk_max_used_gb_ref)) {
                 disk_max_used_gb = disk_max_used_gb_ref.value;
                 continue;
              }else if (PublicFunctions.parse_double(buf, "<disk_max_used_pct>", disk_max_used_pct_ref)) {
                 disk_max_used_pct = disk_max_used_pct_ref.value;
                 continue;
              }else if (PublicFunctions.parse_double(buf, "<disk_min_free_gb>", disk_min_free_gb_ref)) {
                 disk_min_free_gb = disk_min_free_gb_ref.value;
                 continue;
              }else if (PublicFunctions.parse_double(buf, "<idle_time_to_run>", idle_time_to_run_ref)) {
                 idle_time_to_run = idle_time_to_run_ref.value;
                 continue;
              }else if (PublicFunctions.parse_double(buf, "<max_bytes_sec_up>", max_bytes_sec_up_ref)) {
                 max_bytes_sec_up = max_bytes_sec_up_ref.value;
                 // Zero or a negative rate, such as -5, becomes 1e12 rather than being stored as a
                 // limit that would stop transfers.
                 if (max_bytes_sec_up <= 0){
                   max_bytes_sec_up = 1e12;
                 }
                 continue;
              }else if (PublicFunctions.parse_double(buf, "<max_bytes_sec_down>", max_bytes_sec_down_ref)) {
                 max_bytes_sec_down = max_bytes_sec_down_ref.value;
                 if (max_bytes_sec_down <= 0){
                   max_bytes_sec_down = 1e12; 
                 }
                 continue;
              }else if (PublicFunctions.parse_int(buf, "<max_memory_mbytes>", max_memory_mbytes_ref)) {
                 max_memory_mbytes = max_memory_mbytes_ref.value;
                 continue;
              }else if (PublicFunctions.parse_int(buf, "<proc_priority>", proc_priority_ref)) {
                 proc_priority = proc_priority_ref.value;
                 continue;
              }else if (PublicFunctions.parse_int(buf, "<cpu_affinity>", cpu_affinity_ref)) {
                 cpu_affinity = cpu_affinity_ref.value;
                 continue;
              }else if (PublicFunctions.match_tag(buf, "<confirm_executable/>")) {
                 confirm_executable = true;
                 continue;
              }else{
                 // An unrecognised line is only logged at info level; parsing carries on with the
                 // next line.
                 PublicFunctions.msg_printf(null, Macro.MSG_INFO,
                 "GLOBAL_PREFS::parse: unrecognized: " + buf + "\n");
              }
           }// End of while
           
           // Only a non-empty host_venue produces a venue-specific message; found_venue picks
           // between the matched and not-found wording.
           if (host_venue.length() > 0){
              if (found_venue){
                 PublicFunctions.msg_printf(null, Macro.MSG_INFO,
                 "Using your general preferences for " + host_venue + "\n");
              }
              else{
                 PublicFunctions.msg_printf(null, Macro.MSG_INFO,
           "General preferences for " + host_venue + " not found; using your default preferences\n");
              }
           }else{
               PublicFunctions.msg_printf(null, Macro.MSG_INFO,
                    "Using your default general preferences\n");
           }
           
           return 0;
        }catch (IOException e) {
           e.printStackTrace();
        }
        return 0;
     }
    
    
    /**
     * Reads global_prefs.xml relative to the working directory. Returns the parse result, 0 after
     * creating an empty file in place of a missing one, or ERR_FOPEN when the file exists but could not
     * be read or cannot be created.
     */
    public int parse_file(String host_venue) {
       int retval=0;
       
       try{
       // Opening with "r" requires the file to exist, so a missing file raises
       // FileNotFoundException, an IOException, and lands in the catch below.
       RandomAccessFile f = new RandomAccessFile(Macro.GLOBAL_PREFS_FILE_NAME, "r");
       retval = parse(f, host_venue);
       // If close fails after a successful parse, control still goes to the catch, where the file
       // already exists and the result becomes ERR_FOPEN.
       f.close();
       
       return retval;
       }catch(IOException e){
          e.printStackTrace();
          // no readable prefs file: create an empty one
          File file = new File(Macro.GLOBAL_PREFS_FILE_NAME);
          try{
             // createNewFile returns false when the file is already there, for example present but
             // unreadable, which yields ERR_FOPEN; true yields 0 with the fields left as they
             // were.
             if(!file.createNewFile()){
                return Macro.ERR_FOPEN;
             }else{
                return 0;
             }
          }catch (Exception ef){
             ef.printStackTrace();
             return Macro.ERR_FOPEN;
          }
       }
    }

    /**
     * Every getter returns the stored field as last set by init, parse or a setter; none of them
     * reads the file again.
     */
    public boolean isConfirm_before_connecting() {
       return confirm_before_connecting;
    }

    public boolean isConfirm_executable() {
       return confirm_executable;
    }

    public int getCpu_affinity() {
       return cpu_affinity;
    }

    public double getDisk_interval() {
       return disk_interval;
    }

    public double getDisk_max_used_gb() {
       return disk_max_used_gb;
    }

    public double getDisk_max_used_pct() {
       return disk_max_used_pct;
    }

    public double getDisk_min_free_gb() {
       return disk_min_free_gb;
    }

    public int getEnd_hour() {
       return end_hour;
    }

    public boolean isHangup_if_dialed() {
       return hangup_if_dialed;
    }

    public double getIdle_time_to_run() {
       return idle_time_to_run;
    }

    public double getMax_bytes_sec_down() {
       return max_bytes_sec_down;
    }

    public double getMax_bytes_sec_up() {
       return max_bytes_sec_up;
    }

    public int getMax_cpus() {
       return max_cpus;
    }

    public int getMax_memory_mbytes() {
       return max_memory_mbytes;
    }

    /**
     * Because init skips mod_time, a new instance reports 0 here until a parsed file supplies the
     * tag.
     */
    public int getMod_time() {
       return mod_time;
    }

    public int getProc_priority() {
       return proc_priority;
    }

    public boolean isRun_if_user_active() {
       return run_if_user_active;
    }

    public boolean isRun_minimized() {
       return run_minimized;
    }

    public boolean isRun_on_batteries() {
       return run_on_batteries;
    }

    public boolean isRun_on_startup() {
       return run_on_startup;
    }

    public int getStart_hour() {
       return start_hour;
    }

    public double getWork_buf_max_days() {
       return work_buf_max_days;
    }

    public double getWork_buf_min_days() {
       return work_buf_min_days;
    }

    /**
     * Each setter stores its argument as given, without the clamping parse applies.
     */
    public void setDisk_max_used_gb(double disk_max_used_gb) {
       this.disk_max_used_gb = disk_max_used_gb;
    }

    public void setDisk_max_used_pct(double disk_max_used_pct) {
       this.disk_max_used_pct = disk_max_used_pct;
    }

    public void setDisk_min_free_gb(double disk_min_free_gb) {
       this.disk_min_free_gb = disk_min_free_gb;
    }

    /**
     * For example setMax_cpus(0) stores 0, whereas parsing the same value would have raised it to
     * 1.
     */
    public void setMax_cpus(int max_cpus) {
       this.max_cpus = max_cpus;
    }

    public void setMax_bytes_sec_down(double max_bytes_sec_down) {
       this.max_bytes_sec_down = max_bytes_sec_down;
    }

    /**
     * Setting 0 here keeps 0, unlike parse, which turns a non-positive rate into 1e12.
     */
    public void setMax_bytes_sec_up(double max_bytes_sec_up) {
       this.max_bytes_sec_up = max_bytes_sec_up;
    }

    public void setRun_minimized(boolean run_minimized) {
      this.run_minimized = run_minimized;
    }

    public void setWork_buf_max_days(double work_buf_max_days) {
       this.work_buf_max_days = work_buf_max_days;
    }

    public void setRun_on_batteries(boolean run_on_batteries) {
       this.run_on_batteries = run_on_batteries;
    }

    public void setRun_if_user_active(boolean run_if_user_active) {
       this.run_if_user_active = run_if_user_active;
    }

    public void setIdle_time_to_run(double idle_time_to_run) {
       this.idle_time_to_run = idle_time_to_run;
    }

}
