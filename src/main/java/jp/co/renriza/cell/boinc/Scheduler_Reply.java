/*
 * Reads a scheduler reply from a line-oriented stream, one tag per line, into scalar fields and
 * six Vectors. parse checks the opening tag and then loops over lines. Simple tags set a field
 * from that line. Preference and signature blocks, and nested app, file_info, app_version,
 * workunit, result and result_ack elements, hand the same stream to a helper or to the nested
 * object's own parse, which reads on past this line. After parse returns, the getters expose the
 * results, and the Vector getters hand out the live lists.
 */
package jp.co.renriza.cell.boinc;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Vector;

public class Scheduler_Reply {
	private int hostid;
    private double host_total_credit;
    private double host_expavg_credit;
    private int host_create_time;
    private int request_delay;
    private String message;
    private String message_priority;
    private String project_name;
    private String global_prefs_xml = "";
    private String project_prefs_xml = "";
    private String user_name;
    private String team_name;
    private double user_total_credit;
    private double user_expavg_credit;
    private String host_venue;
    private int user_create_time;

    /**
     * Raw Vectors filled only by parse, in stream order: apps holds App, file_infos File_Info,
     * app_versions App_Version and workunits WorkUnit, while both results and result_acks hold
     * Result objects.
     */
    private Vector apps;
    private Vector file_infos;
    private Vector app_versions;
    private Vector workunits;
    private Vector results;
    private Vector result_acks;
    
    private String code_sign_key = "";
    private String code_sign_key_signature = "";

    boolean trickle_ack; // got an ack for a trickle message

	/**
	 * Only the Vectors are created here. message, project_name, user_name, team_name, host_venue
	 * and message_priority stay null until parse runs, while the preference and key strings start
	 * empty.
	 */
	public Scheduler_Reply(){
		this.apps = new Vector();
		this.file_infos = new Vector();
		this.app_versions = new Vector();
		this.workunits = new Vector();
		this.results = new Vector();
		this.result_acks = new Vector();
	}
	
	
	/**
	 * Returns 0 only when the closing scheduler_reply line is seen; every failure returns ERR_XML_PARSE,
	 * including an empty file, a bad first line, a failed nested element copy, end of input before
	 * the close tag, and an IOException. Scalar fields are reset first, but the six Vectors are
	 * not cleared, so parsing twice into one object appends to them.
	 */
	public int parse(RandomAccessFile in, Project project){
		String buf;

        hostid = 0;
        host_total_credit = 0;
        host_expavg_credit = 0;
        host_create_time = 0;
        request_delay = 0;
        message = "";
        message_priority = "";
        project_name = "";
        global_prefs_xml = "";
        project_prefs_xml = "";
        user_name = "";
        team_name = "";
        user_total_credit = 0;
        user_expavg_credit = 0;
        host_venue = "";
        user_create_time = 0;
        code_sign_key = "";
        code_sign_key_signature = "";
        trickle_ack = false;        
        
     // Fields assigned before a failure keep their values, so after an ERR_XML_PARSE return the object may
     // be partly filled.
     try{
        if((buf = in.readLine()) == null) {
            PublicFunctions.msg_printf(project, Macro.MSG_ERROR,
                "SCHEDULER_REPLY::parse(): empty file\n"
            );
            return Macro.ERR_XML_PARSE;
        }

        if (!PublicFunctions.match_tag(buf, "<scheduler_reply>")) {
            PublicFunctions.msg_printf(project, Macro.MSG_ERROR,
                "SCHEDULER_REPLY::parse(): bad first tag " + buf + "\n"
            );
            return Macro.ERR_XML_PARSE;
        }
        
        // One holder per value type is shared by all branches. Each branch copies .value into its
        // field right after a match, so a later branch reusing the holder does not disturb fields
        // already set.
        _String _temp_str = new _String();
        _double _temp_double = new _double();
        _int _temp_int = new _int();
        
        while((buf = in.readLine()) != null) {
           // A second opening tag is skipped instead of being reported as unrecognized.
           if (PublicFunctions.match_tag(buf, "<scheduler_reply>")) continue;
            if (PublicFunctions.match_tag(buf, "</scheduler_reply>")) return 0;

            // Checks run top to bottom, and the first one that matches handles the line and moves
            // on to the next. A tag that appears twice leaves the later value in its field.
            if (PublicFunctions.parse_str(buf, "<project_name>", _temp_str)) {
            	project_name = _temp_str.value;
                continue;
            }
            if (PublicFunctions.parse_str2(buf, "<user_name>", _temp_str)) {
            	user_name = _temp_str.value;
                continue;
            }
            if (PublicFunctions.parse_double(buf, "<user_total_credit>", _temp_double)) {
            	user_total_credit = _temp_double.value;
                continue;
            }
            if (PublicFunctions.parse_double(buf, "<user_expavg_credit>", _temp_double)) {
            	user_expavg_credit = _temp_double.value;
                continue;
            }
            if (PublicFunctions.parse_int(buf, "<user_create_time>", _temp_int)) {
            	user_create_time = _temp_int.value;
                continue;
            }
            if (PublicFunctions.parse_str2(buf, "<team_name>", _temp_str)) {
            	team_name = _temp_str.value;
                continue;
            }
            if (PublicFunctions.parse_int(buf, "<hostid>", _temp_int)) {
            	hostid = _temp_int.value;
                continue;
            }
            if (PublicFunctions.parse_double(buf, "<host_total_credit>", _temp_double)) {
            	host_total_credit = _temp_double.value;
                continue;
            }
            if (PublicFunctions.parse_double(buf, "<host_expavg_credit>", _temp_double)) {
            	host_expavg_credit = _temp_double.value;
                continue;
            }
            if (PublicFunctions.parse_str(buf, "<host_venue>", _temp_str)) {
            	host_venue = _temp_str.value;
                continue;
            }
            if (PublicFunctions.parse_int(buf, "<host_create_time>", _temp_int)) {
            	host_create_time = _temp_int.value;
                continue;
            }
            if (PublicFunctions.parse_int(buf, "<request_delay>", _temp_int)) {
            	request_delay = _temp_int.value;
                continue;
            }
            
            // This branch reads ahead from the same stream up to the closing tag. The copied text
            // is stored even when the copy fails, and only then does the method return ERR_XML_PARSE.
            if (PublicFunctions.match_tag(buf, "<global_preferences>")) {
                int retval;
                retval = PublicFunctions.dup_element_contents(
                    in,
                    "</global_preferences>",
                    _temp_str
                );
                global_prefs_xml = _temp_str.value;
                if (retval != 0) return Macro.ERR_XML_PARSE;

                // The info message is printed only after a successful copy, so a failed block
                // returns without it.
                PublicFunctions.msg_printf(project, Macro.MSG_INFO,
                    "General preferences have been updated\n"
                );
                continue;
            }
            if (PublicFunctions.match_tag(buf, "<project_preferences>")) {
                int retval;
                retval = PublicFunctions.dup_element_contents(
                    in,
                    "</project_preferences>",
                    _temp_str
                );
                project_prefs_xml = _temp_str.value;
                if (retval != 0) return Macro.ERR_XML_PARSE;
                continue;
            }
            // A copy failure here is reported before returning ERR_XML_PARSE; the other preference and
            // signature branches return without a message.
            if (PublicFunctions.match_tag(buf, "<code_sign_key>")) {
                int retval = PublicFunctions.dup_element_contents(
                    in, 
                    "</code_sign_key>",
                    _temp_str
                );
                code_sign_key = _temp_str.value;
                if (retval!=0) {
                    PublicFunctions.msg_printf(project, Macro.MSG_ERROR,
                        "SCHEDULER_REPLY.parse(): xml parsing error\n"
                    );
                    return Macro.ERR_XML_PARSE;
                }
                continue;
            }
            if (PublicFunctions.match_tag(buf, "<code_sign_key_signature>")) {
                int retval = PublicFunctions.dup_element_contents(
                    in, 
                    "</code_sign_key_signature>",
                    _temp_str
                );
                code_sign_key_signature = _temp_str.value;
                if (retval!=0) return Macro.ERR_XML_PARSE;
                continue;
            }
            // App.parse reads on from the shared stream, so the next line this loop sees is the
            // first one that parse left unread. The new object is appended whatever parse returns,
            // and the same holds for the nested branches below.
            if (PublicFunctions.match_tag(buf, "<app>")) {
                App app = new App();
                app.parse(in);
                apps.add(app);
                continue;
            }
            if (PublicFunctions.match_tag(buf, "<file_info>")) {
                File_Info file_info = new File_Info();
                file_info.parse(in, true);
                file_infos.add(file_info);
                continue;
            }
            if (PublicFunctions.match_tag(buf, "<app_version>")) {
                App_Version av = new App_Version();
                av.parse(in);
                app_versions.add(av);
                continue;
            }
            if (PublicFunctions.match_tag(buf, "<workunit>")) {
                WorkUnit wu = new WorkUnit();
                wu.parse(in);
                workunits.add(wu);
                continue;
            }
            // Results and acknowledgements are both Result objects but are read by different
            // methods, parse_server and parse_ack, and go to separate Vectors.
            if (PublicFunctions.match_tag(buf, "<result>")) {
                Result result = new Result();
                result.parse_server(in);
                results.add(result);
                continue;
            }
            if (PublicFunctions.match_tag(buf, "<result_ack>")) {
                Result result = new Result();
                result.parse_ack(in);
                result_acks.add(result);
                continue;
            }
            // The tag text here omits the closing '>', unlike the others. The priority attribute
            // is then taken from that same line.
            if (PublicFunctions.parse_str(buf, "<message", _temp_str)) {
            	message = _temp_str.value;
                PublicFunctions.parse_attr(buf, "priority", _temp_str);
                message_priority = _temp_str.value;
                continue;
            }
            // Only the self-closing form sets the flag; parse cleared it to false at the start.
            if (PublicFunctions.match_tag(buf, "<trickle_ack/>")) {
                trickle_ack = true;
                continue;
            }
            // Lines of zero or one character pass silently. Any longer unrecognized line is logged
            // and skipped, and parsing goes on.
            if (buf.length() > 1) {
                PublicFunctions.msg_printf(project, Macro.MSG_ERROR,
                    "SCHEDULER_REPLY::parse(): unrecognized " + buf + "\n"
                );
            }
        }
        // Reached only when readLine returns null before the closing tag has been seen.
        PublicFunctions.msg_printf(project, Macro.MSG_ERROR,
            "SCHEDULER_REPLY::parse(): no close tag\n"
        );
        return Macro.ERR_XML_PARSE;
     }
	 catch(IOException ie){
		// After the stack trace, control falls to the final return, so an I/O failure reaches
		// callers as the same code as any other parse error.
		ie.printStackTrace();
     }
     return Macro.ERR_XML_PARSE;
	}


	/**
	 * @return the app_versions
	 */
	public Vector getApp_versions() {
		// Returns the field itself, not a copy, so callers that add or remove entries change this
		// reply. The other Vector getters behave the same way.
		return app_versions;
	}


	/**
	 * @return the apps
	 */
	public Vector getApps() {
		return apps;
	}


	/**
	 * @return the code_sign_key
	 */
	public String getCode_sign_key() {
		return code_sign_key;
	}


	/**
	 * @return the code_sign_key_signature
	 */
	public String getCode_sign_key_signature() {
		return code_sign_key_signature;
	}


	/**
	 * @return the file_infos
	 */
	public Vector getFile_infos() {
		return file_infos;
	}


	/**
	 * @return the global_prefs_xml
	 */
	public String getGlobal_prefs_xml() {
		return global_prefs_xml;
	}


	/**
	 * @return the host_create_time
	 */
	public int getHost_create_time() {
		return host_create_time;
	}


	/**
	 * @return the host_expavg_credit
	 */
	public double getHost_expavg_credit() {
		return host_expavg_credit;
	}


	/**
	 * @return the host_total_credit
	 */
	public double getHost_total_credit() {
		return host_total_credit;
	}


	/**
	 * @return the host_venue
	 */
	public String getHost_venue() {
		return host_venue;
	}


	/**
	 * @return the hostid
	 */
	public int getHostid() {
		return hostid;
	}


	/**
	 * @return the message
	 */
	public String getMessage() {
		// Null before the first parse; afterwards empty unless a message line was read.
		return message;
	}


	/**
	 * @return the message_priority
	 */
	public String getMessage_priority() {
		return message_priority;
	}


	/**
	 * @return the project_name
	 */
	public String getProject_name() {
		return project_name;
	}


	/**
	 * @return the project_prefs_xml
	 */
	public String getProject_prefs_xml() {
		return project_prefs_xml;
	}


	/**
	 * @return the request_delay
	 */
	public int getRequest_delay() {
		return request_delay;
	}


	/**
	 * @return the result_acks
	 */
	public Vector getResult_acks() {
		return result_acks;
	}


	/**
	 * @return the results
	 */
	public Vector getResults() {
		return results;
	}


	/**
	 * @return the team_name
	 */
	public String getTeam_name() {
		return team_name;
	}


	/**
	 * @return the trickle_ack
	 */
	public boolean isTrickle_ack() {
		return trickle_ack;
	}


	/**
	 * @return the user_create_time
	 */
	public int getUser_create_time() {
		return user_create_time;
	}


	/**
	 * @return the user_expavg_credit
	 */
	public double getUser_expavg_credit() {
		return user_expavg_credit;
	}


	/**
	 * @return the user_name
	 */
	public String getUser_name() {
		return user_name;
	}


	/**
	 * @return the workunits
	 */
	public Vector getWorkunits() {
		return workunits;
	}
	/**
	 * @return the user_total_credit
	 */
	public double getUser_total_credit() {
		return user_total_credit;
	}


	/**
	 * @param app_versions the app_versions to set
	 */
	public void setApp_versions(Vector app_versions) {
		// Replaces the list that later parse calls append to. Passing null makes the next
		// app_version line throw a NullPointerException at add.
		this.app_versions = app_versions;
	}

}
