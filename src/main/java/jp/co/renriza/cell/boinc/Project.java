/*
 * Keeps the client-side state of one attached project and moves it between three text forms: the
 * per-project account file, the <project> element of the client state file, and the
 * project-specific preferences. write_account_file, parse_account and parse_account_file
 * round-trip the account file, whose path is derived from master_url, so master_url must be set
 * before writing or opening it. write_state and parse_state round-trip the state element.
 * min_rpc_time is kept in milliseconds in memory and in seconds on disk.
 * parse_preferences_for_user_files turns the project-specific prefs captured by parse_account into
 * File_Ref entries backed by File_Info objects registered in the shared global state. min_rpc_time
 * and min_report_min_rpc_time together gate scheduler contact and limit how often the deferral
 * message is printed.
 */
package jp.co.renriza.cell.boinc;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.util.Date;
import java.util.Vector;

public class Project {

    /**
     * Identifies the project: get_account_filename derives the account file path from it,
     * parse_account canonicalizes it when reading, and get_project_name returns it when no name is
     * known.
     */
    private String master_url;
	public String getMaster_url() {
		return master_url;
	}
	public void setMaster_url(String master_url) {
		this.master_url = master_url;
	}

	private String authenticator;
	public String getAuthenticator() {
		return authenticator;
	}
	public void setAuthenticator(String authernticator) {
		this.authenticator = authernticator;
	}

	private String project_prefs;
	public String getProject_prefs() {
		return project_prefs;
	}
	public void setProject_prefs(String project_prefs) {
		this.project_prefs = project_prefs;
	}

	private String project_specific_prefs;      // contents of <project_specific> tag
	public String getProject_specific_prefs() {
		return project_specific_prefs;
	}
	public void setProject_specific_prefs(String project_specific_prefs) {
		this.project_specific_prefs = project_specific_prefs;
	}

    /**
     * Calling init here leaves every String field non-null and both Date fields at epoch zero,
     * which get_project_name, write_state and waiting_until_min_rpc_time rely on because they call
     * methods on those fields directly.
     */
    public Project() {
        init();
    }

    /**
     * Resets nearly all state to defaults but leaves user_files as it is; scheduler_urls gets a
     * new Vector rather than being cleared, so a Vector previously shared with another Project
     * keeps its entries.
     */
    public void init() {
            master_url = "";
            authenticator = "";
            project_specific_prefs = "";    // contents of <project_specific> tag
            resource_share = 100;

            project_name = "";                  // in the account file
            user_name = "";
            team_name = "";
            user_total_credit=0;
            user_expavg_credit= 0;
            user_create_time= 0;
            rpc_seqno= 0;
            hostid= 0;
            host_total_credit= 0;
            host_expavg_credit= 0;
            host_create_time= 0;

            exp_avg_cpu= 0;
            exp_avg_mod_time= 0;
            code_sign_key= "";                // public key of code-signing authority
            nrpc_failures= 0;                 // # of consecutive times scheduler RPC failed
            // Epoch zero means no deferral, because waiting_until_min_rpc_time returns false for
            // any now later than the epoch.
            min_rpc_time = new Date();   // earliest time to contact project
            min_rpc_time.setTime(0);
            // Zero here makes the first deferral check print its message at once.
            min_report_min_rpc_time = new Date();   // last time  we reported that deferring comms.
            min_report_min_rpc_time.setTime(0);
            master_fetch_failures= 0;
            resource_debt= 0;
            debt_order= 0;

            master_url_fetch_pending= false;  // need to fetch and parse the master URL
            sched_rpc_pending= false;         // contact this project to get work or report finished results

            tentative= false;                 // we're in the process of attaching this project

            scheduler_urls = new Vector();
            project_prefs = "";
    }

    // copy state fields from another project,
    // without touching master URL, authenticator or preferences
    //
    public void copy_state_fields(Project p) {
        // Fields are assigned by reference, so afterwards both projects share the same
        // scheduler_urls Vector and min_rpc_time Date, and a later parse_state on either clears
        // the shared list. resource_share, tentative, min_report_min_rpc_time, user_files and the
        // debt fields are not copied either.
        scheduler_urls = p.getScheduler_urls();
        project_name = p.getProject_name();

        user_name = p.getUser_name();
        team_name = p.getTeam_name();
        user_total_credit=p.getUser_total_credit();
        user_expavg_credit=p.getUser_expavg_credit();
        user_create_time=p.getUser_create_time();
        rpc_seqno=p.getRpc_seqno();
        hostid=p.getHostid();
        host_total_credit=p.getHost_total_credit();
        host_expavg_credit=p.getHost_expavg_credit();
        host_create_time=p.getHost_create_time();
        exp_avg_cpu=p.getExp_avg_cpu();
        exp_avg_mod_time=p.getExp_avg_mod_time();
        nrpc_failures=p.getNrpc_failures();
        master_fetch_failures=p.getMaster_fetch_failures();
        min_rpc_time=p.getMin_rpc_time();
        master_url_fetch_pending=p.isMaster_url_fetch_pending();
        sched_rpc_pending=p.isSched_rpc_pending();
        code_sign_key=p.getCode_sign_key();
    }

    /**
     * Falls back to master_url while project_name is empty, so before the account file supplies
     * <project_name> the master URL is what callers see; project_name must not be null.
     */
    public String get_project_name() { if(project_name.length()>0){return project_name;} else{return master_url;} }

    // write contents of this object to account file
    //
    public int write_account_file() {
        // Writes to a temporary file first, and only the final rename touches the account path.
        // Returns 0 on success, ERR_FOPEN if the temp file cannot be opened, ERR_RENAME if the
        // rename fails, or ERR_WRITE on any IOException.
        try{
        _String _path = new _String();
        // The rename target is computed from master_url before anything is written, so master_url
        // must already be set.
        PublicFunctions.get_account_filename(master_url, _path);
        String path = _path.value;
        RandomAccessFile p = PublicFunctions.boinc_fopen(Macro.TEMP_FILE_NAME, "w");
        if (p == null) return Macro.ERR_FOPEN;
        // Wraps the temp file's descriptor in an autoflushing PrintStream using the Windows-31J
        // charset, so non-ASCII text in the fields is encoded in that charset.
        PrintStream f = new PrintStream( new FileOutputStream(p.getFD()),true,"Windows-31J");
        PublicFunctions.fprintf(f,
            "<account>\n" +
            "    <master_url>"+master_url+"</master_url>\n" +
            "    <authenticator>"+authenticator+"</authenticator>\n"
        );
        // Both the name and <tentative/> are optional: an empty name or a false flag writes
        // nothing, and parse_account then leaves that field at the value it held before.
        if (project_name.length() != 0) {
            PublicFunctions.fprintf(f, "    <project_name>"+project_name+"</project_name>\n");
        }
        if (tentative) {
            PublicFunctions.fprintf(f, "    <tentative/>\n");
        }
        // project_prefs is written verbatim between the tags, and parse_account reads that section
        // line by line with the same tag checks it uses for the rest of the file.
        PublicFunctions.fprintf(f,
            "<project_preferences>\n"+project_prefs+"</project_preferences>\n"
        );
        PublicFunctions.fprintf(f, "</account>\n");
        // The PrintStream is closed before the RandomAccessFile, and both are closed before the
        // rename, so every written byte is in the file when it is moved.
        f.close();
        p.close();
        int retval = PublicFunctions.boinc_rename(Macro.TEMP_FILE_NAME, path);
        if (retval != 0) return Macro.ERR_RENAME;
        return 0;
        }catch(IOException e){
            e.printStackTrace();
        }
        return Macro.ERR_WRITE;
    }



    // parses contents of account file
    //
    public int parse_account(RandomAccessFile in) {
        // Reads the account file line by line and returns 0 only on </account>. End of stream, an
        // IOException or a failed <project_specific> copy gives ERR_XML_PARSE. Both pending flags
        // are set on entry, so a loaded project starts with a master URL fetch and a scheduler RPC
        // pending. master_url and authenticator are blanked so that their values come only from
        // the file.
        String buf = "";
        String venue = "";
        String temp = "";
        boolean got_venue_prefs = false;

        _String _venue = new _String();
        _String _temp = new _String();
        _String _master_url = new _String(master_url);
        _String _authenticator = new _String(authenticator);
        _double _resource_share = new _double(resource_share);
        _String _project_name = new _String(project_name);
        _String _project_specific_prefs = new _String(project_specific_prefs);


        master_url_fetch_pending = true;
        sched_rpc_pending = true;

        master_url = "";
        authenticator = "";

        try{
        while ((buf = in.readLine()) != null) {
            if (PublicFunctions.match_tag(buf, "<account>")) continue;
            if (PublicFunctions.match_tag(buf, "<project_preferences>")) continue;
            if (PublicFunctions.match_tag(buf, "</project_preferences>")) continue;
            if (PublicFunctions.match_tag(buf, "</venue>")) continue;
            if (PublicFunctions.match_tag(buf, "</account>")) {
                // With a host venue set, a message appears here only if no matching <venue> was
                // seen, because a match already printed its own message. With no host venue, the
                // default-prefs message is printed.
                if (PublicVariables.gstate.getHost_venue().length() > 0) {
                    if (!got_venue_prefs) {
                        PublicFunctions.msg_printf(this, Macro.MSG_INFO,
                            "Project preferences for "+PublicVariables.gstate.getHost_venue() +" not found; using your default preferences"
                        );
                    }
                } else {
                    PublicFunctions.msg_printf(this, Macro.MSG_INFO,
                        "Using your default project preferences"
                    );
                }
                return 0;
            }
            // For the host's venue, only a message is printed and the loop carries on, so the tags
            // inside that venue are parsed like top-level ones. Any other venue is consumed up to
            // </venue> into a buffer that is never used.
            if (PublicFunctions.match_tag(buf, "<venue")) {
                PublicFunctions.parse_attr(buf, "name", _venue);
                venue = _venue.value;
                if (venue.equals(PublicVariables.gstate.getHost_venue())) {
                    PublicFunctions.msg_printf(this, Macro.MSG_INFO,
                        "Using your project preferences for "+PublicVariables.gstate.getHost_venue()
                    );
                    got_venue_prefs = true;
                } else {
                    PublicFunctions.copy_element_contents(in, "</venue>", _temp);
                    temp = _temp.value;
                }
                continue;
            }

            if (PublicFunctions.parse_str(buf, "<master_url>", _master_url)) {
                // Canonicalized before it is stored, so the value later given to
                // get_account_filename is the canonical form.
                PublicFunctions.canonicalize_master_url(_master_url);
                master_url = _master_url.value;
                continue;
            }

            if (PublicFunctions.parse_str(buf, "<authenticator>", _authenticator)) {
                authenticator = _authenticator.value;
                continue;
            }

            // When the tag is absent, resource_share keeps the value it had before this call,
            // because parse_account never resets it.
            if (PublicFunctions.parse_double(buf, "<resource_share>", _resource_share)) {
                resource_share = _resource_share.value;
                continue;
            }
            if (PublicFunctions.parse_str(buf, "<project_name>", _project_name)) {
                 project_name = _project_name.value;
                continue;
            }

            if (PublicFunctions.match_tag(buf, "<tentative/>")) {
                tentative = true;
                continue;
            }

            // the time of the project preferences, sent with each scheduler request
            if (PublicFunctions.match_tag(buf, "<mod_time>")) {
                // The whole line replaces project_prefs rather than being appended, so if several
                // <mod_time> lines appear the last one wins; write_account_file writes it back
                // inside <project_preferences>.
                project_prefs = buf + "\n";
                continue;
            }

            if (PublicFunctions.match_tag(buf, "<project_specific>")) {
                // Copies everything up to </project_specific> into project_specific_prefs, which
                // parse_preferences_for_user_files later scans. The partial value is stored even
                // when the copy fails and ERR_XML_PARSE is returned.
                int retval = PublicFunctions.copy_element_contents(in, "</project_specific>",_project_specific_prefs);
                project_specific_prefs = _project_specific_prefs.value;
                if (retval != 0) return Macro.ERR_XML_PARSE;
                 continue;
             }

            // Unknown lines are logged with no project attached and skipped, instead of failing
            // the parse.
            PublicFunctions.msg_printf(null, Macro.MSG_ERROR,
                "PROJECT::parse_account(): unrecognized: " + buf + "\n"
            );
        }
        }catch(IOException e){
            e.printStackTrace();
        }
        return Macro.ERR_XML_PARSE;
    }

    /**
     * The file name is derived from the current master_url, so master_url must be set before this
     * is called. Any open or read failure returns ERR_FOPEN; otherwise the result of parse_account is
     * returned. If parsing throws, the file is not closed.
     */
    public int parse_account_file() {
        String path = "";
        _String _path = new _String();

        try{
            PublicFunctions.get_account_filename(master_url, _path);
            path = _path.value;
            RandomAccessFile f = new RandomAccessFile(path, "r");
            int retval = parse_account(f);
            f.close();
            return retval;
        }catch(FileNotFoundException e){
            e.printStackTrace();
            return Macro.ERR_FOPEN;
        }catch(IOException e){
            e.printStackTrace();
            return Macro.ERR_FOPEN;
        }
    }

    /**
     * Reads one <project> element from the state file. It returns 0 at </project>, or ERR_XML_PARSE if the
     * stream ends first. The listed fields are reset before parsing, while credits, hostid,
     * rpc_seqno and code_sign_key keep their old values when their tags are absent. The scheduler
     * list is emptied in place, so any object sharing that Vector, for example through
     * copy_state_fields, loses its entries too.
     */
    public int parse_state(RandomAccessFile in) {
            String buf = "";

            project_name = "";
            user_name = "";
            team_name = "";
            // No state tag restores resource_share, so after this call it holds 100 until
            // parse_account or setResource_share sets it again.
            resource_share = 100;
            exp_avg_cpu = 0;
            exp_avg_mod_time = 0;
            // Fresh Date objects are assigned instead of resetting the old ones, so a Date shared
            // with another project through copy_state_fields is not modified.
            min_rpc_time = new Date(0);
            min_report_min_rpc_time = new Date(0);
            nrpc_failures = 0;
            master_url_fetch_pending = false;
            sched_rpc_pending = false;
            scheduler_urls.clear();

            _String _string = new _String();
            _String _master_url = new _String();
            _String _project_name = new _String();
            _String _user_name = new _String();
            _String _team_name = new _String();
            _double _user_total_credit = new _double();
            _double _user_expavg_credit = new _double();
            _int _user_create_time = new _int();
            _int _rpc_seqno = new _int();
            _int _hostid = new _int();
            _double _host_total_credit = new _double();
            _double _host_expavg_credit = new _double();
            _int _host_create_time = new _int();

            _double _exp_avg_cpu = new _double();
            _int _exp_avg_mod_time = new _int();
            _String _code_sign_key = new _String();
            _int _nrpc_failures = new _int();
            _int _master_fetch_failures = new _int();
            _int _min_rpc_time = new _int();

        try{
            while ((buf=in.readLine()) != null) {
                // Checked first so that the closing tag ends the element before any other test
                // runs.
                if (PublicFunctions.match_tag(buf, "</project>")) return 0;
                if (PublicFunctions.parse_str(buf, "<scheduler_url>",_string)){
                    String scheduler_url = _string.value;
                    // Each <scheduler_url> line appends to the list, keeping file order and any
                    // duplicates.
                    scheduler_urls.add(scheduler_url);
                    continue;
                }
                if (PublicFunctions.parse_str(buf, "<master_url>",_master_url)) {
                    master_url = _master_url.value;
                    continue;
                }
                if (PublicFunctions.parse_str(buf, "<project_name>",_project_name)) {
                    project_name = _project_name.value;
                    continue;
                }
                // User and team names are read with parse_str2 rather than parse_str; write_state
                // XML-escapes them on output.
                if (PublicFunctions.parse_str2(buf, "<user_name>",_user_name)) {
                    user_name = _user_name.value;
                    continue;
                }
                if (PublicFunctions.parse_str2(buf, "<team_name>",_team_name)) {
                    team_name = _team_name.value;
                    continue;
                }
                if (PublicFunctions.parse_double(buf, "<user_total_credit>",_user_total_credit)) {
                    user_total_credit = _user_total_credit.value;
                    continue;
                }
                if (PublicFunctions.parse_double(buf, "<user_expavg_credit>",_user_expavg_credit)) {
                    user_expavg_credit = _user_expavg_credit.value;
                    continue;
                }

                if (PublicFunctions.parse_int(buf, "<user_create_time>",_user_create_time)) {
                    user_create_time = _user_create_time.value;
                    continue;
                }
                if (PublicFunctions.parse_int(buf, "<rpc_seqno>",_rpc_seqno)) {
                    rpc_seqno = _rpc_seqno.value;
                    continue;
                }

                if (PublicFunctions.parse_int(buf, "<hostid>",_hostid)) {
                    hostid = _hostid.value;
                    continue;
                }
                if (PublicFunctions.parse_double(buf, "<host_total_credit>",_host_total_credit)) {
                    host_total_credit = _host_total_credit.value;
                    continue;
                }
                if (PublicFunctions.parse_double(buf, "<host_expavg_credit>",_host_expavg_credit)) {
                    host_expavg_credit = _host_expavg_credit.value;
                    continue;
                }
                if (PublicFunctions.parse_int(buf, "<host_create_time>",_host_create_time)) {
                    host_create_time = _host_create_time.value;
                    continue;
                }

                if (PublicFunctions.parse_double(buf, "<exp_avg_cpu>",_exp_avg_cpu)) {
                    exp_avg_cpu = _exp_avg_cpu.value;
                    continue;
                }
                if (PublicFunctions.parse_int(buf, "<exp_avg_mod_time>",_exp_avg_mod_time)) {
                    exp_avg_mod_time = _exp_avg_mod_time.value;
                    continue;
                }
                if (PublicFunctions.match_tag(buf, "<code_sign_key>")) {
                    // The key spans several lines, so its contents up to </code_sign_key> are
                    // copied straight from the stream, matching write_state, which puts the key on
                    // lines of its own.
                    PublicFunctions.copy_element_contents(in, "</code_sign_key>",_code_sign_key);
                    code_sign_key = _code_sign_key.value;
                    continue;
                }

                if (PublicFunctions.parse_int(buf, "<nrpc_failures>",_nrpc_failures)) {
                    nrpc_failures = _nrpc_failures.value;
                    continue;
                }

                if (PublicFunctions.parse_int(buf, "<master_fetch_failures>",_master_fetch_failures)) {
                    master_fetch_failures = _master_fetch_failures.value;
                    continue;
                }

                // The cast to long happens before the multiplication by 1000, so large second
                // counts do not overflow int: 2,000,000,000 seconds becomes 2,000,000,000,000 ms
                // instead of wrapping.
                if (PublicFunctions.parse_int(buf, "<min_rpc_time>",_min_rpc_time)) {
                    // stored in seconds
                    min_rpc_time = new Date((long)_min_rpc_time.value*1000);
                    continue;
                }

                // Both flags are written only when true, so a missing tag leaves the false set at
                // the top.
                if (PublicFunctions.match_tag(buf, "<master_url_fetch_pending/>")) {
                    master_url_fetch_pending = true;
                    continue;
                }

                if (PublicFunctions.match_tag(buf, "<sched_rpc_pending/>")) {
                    sched_rpc_pending = true;
                    continue;
                }

                // Unknown lines are logged and skipped, so an unexpected tag does not stop
                // loading.
                PublicFunctions.msg_printf(null, Macro.MSG_ERROR,
                    "PROJECT::parse_state(): unrecognized: " + buf + "\n"
                );
            }
        }catch(IOException e){
            e.printStackTrace();
        }
        return Macro.ERR_XML_PARSE;
    }

    /**
     * Writes one <project> element that parse_state reads back, and always returns 0. Only
     * user_name and team_name are XML-escaped. min_rpc_time is turned into whole seconds by
     * integer division, so 1,699 ms is written as 1 and up to 999 ms is dropped on each round
     * trip.
     */
    public int write_state(PrintStream out) {
        _String buf = new _String();
        String user = user_name;
        String team = team_name;

        // The same holder receives both escaped results, so user is copied out before team is
        // escaped into it.
        PublicFunctions.xml_escape(user, buf);
        user = buf.value;
        PublicFunctions.xml_escape(team, buf);
        team = buf.value;
        buf = null;

        PublicFunctions.fprintf(out, "<project>\n");
        // Each scheduler URL gets its own element in Vector order, and parse_state appends them
        // back in that same order.
        for(int i = 0; i<scheduler_urls.size(); i++){
            PublicFunctions.fprintf(out, "    <scheduler_url>"+scheduler_urls.get(i)+"</scheduler_url>\n");
        }

        String tmp = "";
        tmp =
            "    <master_url>"+master_url+"</master_url>\n" +
            "    <project_name>"+project_name+"</project_name>\n" +
            "    <user_name>"+user+"</user_name>\n" +
            "    <team_name>"+team+"</team_name>\n" +
            "    <user_total_credit>"+user_total_credit+"</user_total_credit>\n" +
            "    <user_expavg_credit>"+user_expavg_credit+"</user_expavg_credit>\n" +
            "    <user_create_time>"+user_create_time+"</user_create_time>\n" +
            "    <rpc_seqno>"+rpc_seqno+"</rpc_seqno>\n" +
            "    <hostid>"+hostid+"</hostid>\n"+

            "    <host_total_credit>"+host_total_credit+"</host_total_credit>\n" +
            "    <host_expavg_credit>"+host_expavg_credit+"</host_expavg_credit>\n" +
            "    <host_create_time>"+host_create_time+"</host_create_time>\n" +
            "    <exp_avg_cpu>"+exp_avg_cpu+"</exp_avg_cpu>\n" +
            "    <exp_avg_mod_time>"+exp_avg_mod_time+"</exp_avg_mod_time>\n" +
            "    <nrpc_failures>"+nrpc_failures+"</nrpc_failures>\n" +
            "    <master_fetch_failures>"+master_fetch_failures+"</master_fetch_failures>\n" +
            "    <min_rpc_time>"+min_rpc_time.getTime()/1000+"</min_rpc_time>\n";

        if(master_url_fetch_pending){
            tmp += "    <master_url_fetch_pending/>\n";
        }
        if(sched_rpc_pending){
            tmp += "    <sched_rpc_pending/>\n" ;
        }
        PublicFunctions.fprintf(out, tmp);

        // Omitted when the key is empty, in which case parse_state keeps whatever key the object
        // already had.
        if (code_sign_key.length() > 0) {
            PublicFunctions.fprintf(out,"    <code_sign_key>\n"+code_sign_key+"</code_sign_key>\n");
        }

        PublicFunctions.fprintf(out, "</project>\n");
        return 0;
    }


    /**
     * Rebuilds user_files from each <app_file> block in project_specific_prefs and returns 0 on
     * every path, including when a block lacks an element or its closing tag. Blocks handled
     * before that point stay in user_files. The file name joins open name and timestamp with an
     * underscore: open name logo.png with timestamp 42 gives logo.png_42.
     */
    public int parse_preferences_for_user_files() {
        String timestamp = "";
        String open_name = "";
        String url = "";
        String filename = "";

        _String _timestamp = new _String();
        _String _open_name = new _String();
        _String _url = new _String();

        String prefs_buf = project_specific_prefs;
        String p = prefs_buf;

        // Cleared first so the list reflects only the current preferences; File_Info objects
        // registered earlier in global state are not removed.
        user_files.clear();

        while (true) {
            int iq = p.indexOf("<app_file>");
            if(iq == -1){
                return 0;
            }
            // q runs from <app_file> up to just before </app_file>, while q2 keeps the rest of the
            // string starting at the closing tag, so the tag searches below see only this block.
            String q = p.substring(iq);

            int iq2 = q.indexOf("</app_file>");
            if(iq2 == -1){
                return 0;
            }
            String q2 = q.substring(iq2);
            q = q.substring(0,iq2);

            String buf = q;
            if (!PublicFunctions.parse_str(buf, "<timestamp>",_timestamp)) {
                return 0;
            }
            timestamp = _timestamp.value;

            if (!PublicFunctions.parse_str(buf, "<open_name>",_open_name)) {
                return 0;
            }
            open_name = _open_name.value;

            if (!PublicFunctions.parse_str(buf, "<url>",_url)) {
                break;
            }
            url = _url.value;
            String url_str = url;

            // make a private file info for the user file
            filename = open_name+"_"+timestamp;
            // An existing File_Info with this name for this project is reused, so repeated calls
            // with an unchanged timestamp add nothing to the global list; a new timestamp gives a
            // new name and therefore a new File_Info.
            File_Info fip = PublicVariables.gstate.lookup_file_info(this, filename);
            if (fip == null) {
                    fip = new File_Info();
                    fip.getUrls().add(url_str);
                    fip.setName(filename);
                    fip.setProject(this);
                    fip.setIs_user_file(true);
                PublicVariables.gstate.getFile_infos().add(fip);
            }
            // A new File_Ref is made on every pass, binding the open name to the possibly shared
            // File_Info.
            File_Ref fr = new File_Ref();
            fr.setFile_info(fip);
            fr.setOpen_name(open_name);
            user_files.add(fr);
            // Moves past the closing tag so the next indexOf finds the following block instead of
            // this one.
            p = q2.substring("</app_file>".length());
        }
    return 0;
    }

    /**
     * Stores the caller's Date by reference, so later changes to that object move the deferral.
     * The report time is zeroed in place, which anyone holding that Date from
     * getMin_report_min_rpc_time also sees, and this makes the next deferral check print its
     * message at once.
     */
    public void set_min_rpc_time(Date future_time) {
        min_rpc_time = future_time;
        min_report_min_rpc_time.setTime(0);
    }

    // returns true if we're not allowing a new rpc yet

    public boolean waiting_until_min_rpc_time(Date now) {
        // Returns true only while now is strictly before min_rpc_time, and false when the two are
        // equal. The message prints only once now reaches min_report_min_rpc_time, which is then
        // pushed forward. For example, now at 1,000,000 ms and min_rpc_time at 1,300,000 ms gives
        // true and passes a 300,000 ms difference to timediff_format.
        if (min_rpc_time.getTime() > now.getTime()) {
            // have we printed the "waiting to contact project" msg recently?
            if (now.getTime() >= min_report_min_rpc_time.getTime()) {
                // The interval constant is in seconds, hence the multiplication by 1000 to match
                // Date milliseconds.
                min_report_min_rpc_time.setTime(
                    now.getTime() + (PublicVariables.SECONDS_BEFORE_REPORTING_MIN_RPC_TIME_AGAIN*1000)
                );
                PublicFunctions.msg_printf(this, Macro.MSG_ERROR,
                    "Deferring communication with project for " + PublicFunctions.timediff_format(min_rpc_time.getTime() - now.getTime())
                );
            }
            return true;
        }
        return false;
    }







	/**
	 * Set to 100 by init and parse_state; parse_account can replace it from <resource_share>.
	 */
	private double resource_share;
	private String project_name;
	private String user_name;
	private String team_name;
	private double user_total_credit;
	private double user_expavg_credit;
	private int user_create_time;
	private int rpc_seqno;
	private int hostid;
	private double host_total_credit;
	private double host_expavg_credit;
	private int host_create_time;
	private double exp_avg_cpu;
	private int exp_avg_mod_time;
	private int nrpc_failures;          // # of consecutive times scheduler RPC failed
	private int master_fetch_failures;

	private boolean master_url_fetch_pending;  // need to fetch and parse the master URL
	private boolean sched_rpc_pending;         // contact this project to get work or report finished results
	private boolean tentative;                 // we're in the process of attaching this project

	private String code_sign_key;               // public key of code-signing authority

	/**
	 * Filled with String URLs by parse_state; after copy_state_fields it can be the same Vector as
	 * another Project's.
	 */
	private Vector scheduler_urls;

	/**
	 * Holds File_Ref objects built by parse_preferences_for_user_files; init does not reset it.
	 */
	private Vector user_files = new Vector();    // List of user_file_ref.

	private double resource_debt;
	private int debt_order;

	/**
	 * Held as a Date in milliseconds but written to the state file in seconds.
	 */
	private Date min_rpc_time;            // earliest time to contact project
	private Date min_report_min_rpc_time; // last time  we reported that deferring comms.
	/**
	 * Returns the live Vector rather than a copy, so a caller's changes affect this project.
	 */
	public Vector getScheduler_urls() {
		return scheduler_urls;
	}
	public void setScheduler_urls(Vector scheduler_urls) {
		this.scheduler_urls = scheduler_urls;
	}
	public String getCode_sign_key() {
		return code_sign_key;
	}
	public void setCode_sign_key(String code_sign_key) {
		this.code_sign_key = code_sign_key;
	}
	public int getDebt_order() {
		return debt_order;
	}
	public void setDebt_order(int debt_order) {
		this.debt_order = debt_order;
	}
	public double getExp_avg_cpu() {
		return exp_avg_cpu;
	}
	public void setExp_avg_cpu(double exp_avg_cpu) {
		this.exp_avg_cpu = exp_avg_cpu;
	}
	public int getExp_avg_mod_time() {
		return exp_avg_mod_time;
	}
	public void setExp_avg_mod_time(int exp_avg_mod_time) {
		this.exp_avg_mod_time = exp_avg_mod_time;
	}
	public int getHost_create_time() {
		return host_create_time;
	}
	public void setHost_create_time(int host_create_time) {
		this.host_create_time = host_create_time;
	}
	public double getHost_expavg_credit() {
		return host_expavg_credit;
	}
	public void setHost_expavg_credit(double host_expavg_credit) {
		this.host_expavg_credit = host_expavg_credit;
	}
	public double getHost_total_credit() {
		return host_total_credit;
	}
	public void setHost_total_credit(double host_total_credit) {
		this.host_total_credit = host_total_credit;
	}
	public int getHostid() {
		return hostid;
	}
	public void setHostid(int hostid) {
		this.hostid = hostid;
	}
	public int getMaster_fetch_failures() {
		return master_fetch_failures;
	}
	public void setMaster_fetch_failures(int master_fetch_failures) {
		this.master_fetch_failures = master_fetch_failures;
	}
	public boolean isMaster_url_fetch_pending() {
		return master_url_fetch_pending;
	}
	public void setMaster_url_fetch_pending(boolean master_url_fetch_pending) {
		this.master_url_fetch_pending = master_url_fetch_pending;
	}
	public Date getMin_report_min_rpc_time() {
		return min_report_min_rpc_time;
	}
	public void setMin_report_min_rpc_time(Date min_report_min_rpc_time) {
		this.min_report_min_rpc_time = min_report_min_rpc_time;
	}
	public Date getMin_rpc_time() {
		return min_rpc_time;
	}

	/**
	 * Unlike set_min_rpc_time, this replaces the report-time Date with a new one instead of
	 * zeroing it in place; both make the next deferral check print immediately.
	 */
	public void setMin_rpc_time(Date min_rpc_time) {
		this.min_rpc_time = min_rpc_time;
		this.min_report_min_rpc_time = new Date(0);
	}
	public int getNrpc_failures() {
		return nrpc_failures;
	}
	public void setNrpc_failures(int nrpc_failures) {
		this.nrpc_failures = nrpc_failures;
	}
	public String getProject_name() {
		return project_name;
	}
	public void setProject_name(String project_name) {
		this.project_name = project_name;
	}
	public double getResource_debt() {
		return resource_debt;
	}
	public void setResource_debt(double resource_debt) {
		this.resource_debt = resource_debt;
	}
	public double getResource_share() {
		return resource_share;
	}
	public void setResource_share(double resource_share) {
		this.resource_share = resource_share;
	}
	public int getRpc_seqno() {
		return rpc_seqno;
	}
	public void setRpc_seqno(int rpc_seqno) {
		this.rpc_seqno = rpc_seqno;
	}
	public boolean isSched_rpc_pending() {
		return sched_rpc_pending;
	}
	public void setSched_rpc_pending(boolean sched_rpc_pending) {
		this.sched_rpc_pending = sched_rpc_pending;
	}
	public String getTeam_name() {
		return team_name;
	}
	public void setTeam_name(String team_name) {
		this.team_name = team_name;
	}
	public boolean isTentative() {
		return tentative;
	}
	public void setTentative(boolean tentative) {
		this.tentative = tentative;
	}
	public int getUser_create_time() {
		return user_create_time;
	}
	public void setUser_create_time(int user_create_time) {
		this.user_create_time = user_create_time;
	}
	public double getUser_expavg_credit() {
		return user_expavg_credit;
	}
	public void setUser_expavg_credit(double user_expavg_credit) {
		this.user_expavg_credit = user_expavg_credit;
	}
	/**
	 * Returns the live list, which parse_preferences_for_user_files clears and refills.
	 */
	public Vector getUser_files() {
		return user_files;
	}
	public void setUser_files(Vector user_files) {
		this.user_files = user_files;
	}
	public String getUser_name() {
		return user_name;
	}
	public void setUser_name(String user_name) {
		this.user_name = user_name;
	}
	public double getUser_total_credit() {
		return user_total_credit;
	}
	public void setUser_total_credit(double user_total_credit) {
		this.user_total_credit = user_total_credit;
	}
}
