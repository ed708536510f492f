/*
 * Holds one work unit: its names, version, command line, environment string, resource estimate and
 * bounds, and a Vector of File_Ref input files. parse fills it from a line-oriented stream,
 * reading each File_Ref through File_Ref.parse on the same stream. write emits the matching block,
 * with each input file after the scalar tags. had_failure and get_file_errors check the File_Info
 * behind each input file. input_files is null until parse or setInput_files runs, so write,
 * had_failure and get_file_errors need one of those calls first.
 */
package jp.co.renriza.cell.boinc;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.util.Vector;

public class WorkUnit {
	private String name;
	private String app_name;
	private int version_num;
	private String command_line;
	private String env_vars;
	private Vector input_files; // File_Ref entries
	private Project project;
	/**
	 * app, avp and project are set through the setters, not read by parse; parse only clears app
	 * and project to null.
	 */
	private App app;
	private App_Version avp;
	private int ref_cnt;                // reference count
	private double rsc_fpops_est;
	private double rsc_fpops_bound;
	private double rsc_memory_bound;
	private double rsc_disk_bound;


	/**
	 * @return the app
	 */
	public App getApp() {
		return app;
	}


	/**
	 * @return the app_name
	 */
	public String getApp_name() {
		return app_name;
	}


	/**
	 * @return the avp
	 */
	public App_Version getAvp() {
		return avp;
	}


	/**
	 * @return the command_line
	 */
	public String getCommand_line() {
		return command_line;
	}


	/**
	 * @return the env_vars
	 */
	public String getEnv_vars() {
		return env_vars;
	}


	/**
	 * @return the input_files
	 */
	public Vector getInput_files() {
		return input_files;
	}


	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}


	/**
	 * @return the project
	 */
	public Project getProject() {
		return project;
	}


	/**
	 * @return the ref_cnt
	 */
	public int getRef_cnt() {
		return ref_cnt;
	}


	/**
	 * @return the rsc_disk_bound
	 */
	public double getRsc_disk_bound() {
		return rsc_disk_bound;
	}


	/**
	 * @return the rsc_fpops_bound
	 */
	public double getRsc_fpops_bound() {
		return rsc_fpops_bound;
	}


	/**
	 * @return the rsc_fpops_est
	 */
	public double getRsc_fpops_est() {
		return rsc_fpops_est;
	}


	/**
	 * @return the rsc_memory_bound
	 */
	public double getRsc_memory_bound() {
		return rsc_memory_bound;
	}


	/**
	 * @return the version_num
	 */
	public int getVersion_num() {
		return version_num;
	}


	/**
	 * @param app the app to set
	 */
	public void setApp(App app) {
		this.app = app;
	}


	/**
	 * @param avp the avp to set
	 */
	public void setAvp(App_Version avp) {
		this.avp = avp;
	}


	/**
	 * @param project the project to set
	 */
	public void setProject(Project project) {
		this.project = project;
	}


	/**
	 * @param ref_cnt the ref_cnt to set
	 */
	public void setRef_cnt(int ref_cnt) {
		this.ref_cnt = ref_cnt;
	}
	
	/**
	 * Resets every field and sets the default resource bounds before reading. Returns 0 only at
	 * the closing workunit tag and ERR_XML_PARSE otherwise. input_files is replaced with a new Vector, so
	 * references held to the old one go stale.
	 */
	public int parse(RandomAccessFile in){
		String buf;
        this.name = "";
        this.app_name = "";
        this.version_num = 0;
        this.command_line = "";
        this.env_vars = "";
        // avp and ref_cnt are not touched here, so they keep the values they had before the parse.
        this.app = null;
        this.project = null;
        this.input_files = new Vector();
        // These defaults hold when the block omits a tag; the fpops bound default is four times
        // the estimate.
        this.rsc_fpops_est = 6.048e14;
        this.rsc_fpops_bound = 2.4192e15;
        this.rsc_memory_bound = 1e8;
        this.rsc_disk_bound = 1e9;
		
        // Each holder is seeded with the current default, and a field changes only when a line
        // with its tag is parsed.
        _String _name = new _String(this.name);
        _String _app_name = new _String(this.app_name);
        _int _version_num = new _int(this.version_num);
        _String _command_line = new _String(this.command_line);
        _String _env_vars = new _String(this.env_vars);
        _double _rsc_fpops_est = new _double(this.rsc_fpops_est);
        _double _rsc_fpops_bound = new _double(this.rsc_fpops_bound);
        _double _rsc_memory_bound = new _double(this.rsc_memory_bound);
        _double _rsc_disk_bound = new _double(this.rsc_disk_bound);
        try{
	        while ((buf = in.readLine()) != null) {
	            // In this else-if chain the first matching tag wins for a line. Unrecognized lines
	            // are logged with a null project, and reading continues.
	            if (PublicFunctions.match_tag(buf, "</workunit>")) return 0;
	            else if (PublicFunctions.parse_str(buf, "<name>", _name)) {
		            this.name = _name.value;
	            	continue;
	            }
	            else if (PublicFunctions.parse_str(buf, "<app_name>", _app_name)){
	            	this.app_name = _app_name.value;
	            	continue;
	            }
	            else if (PublicFunctions.parse_int(buf, "<version_num>", _version_num)){
	            	this.version_num = _version_num.value;
	            	continue;
	            }
	            else if (PublicFunctions.parse_str(buf, "<command_line>", _command_line)){
	            	this.command_line = _command_line.value;
	            	continue;
	            }
	            else if (PublicFunctions.parse_str(buf, "<env_vars>", _env_vars)){
	            	this.env_vars = _env_vars.value;
	            	continue;
	            }
	            else if (PublicFunctions.parse_double(buf, "<rsc_fpops_est>", _rsc_fpops_est)){
	            	this.rsc_fpops_est = _rsc_fpops_est.value;
	            	continue;
	            }
	            else if (PublicFunctions.parse_double(buf, "<rsc_fpops_bound>", _rsc_fpops_bound)){
	            	this.rsc_fpops_bound = _rsc_fpops_bound.value;
	            	continue;
	            }
	            else if (PublicFunctions.parse_double(buf, "<rsc_memory_bound>", _rsc_memory_bound)){
	            	this.rsc_memory_bound = _rsc_memory_bound.value;
	            	continue;
	            }
	            else if (PublicFunctions.parse_double(buf, "<rsc_disk_bound>", _rsc_disk_bound)){
	            	this.rsc_disk_bound = _rsc_disk_bound.value;
	            	continue;
	            }
	            else if (PublicFunctions.match_tag(buf, "<file_ref>")){
	                File_Ref file_ref = new File_Ref();
	                file_ref.parse(in);
	                this.input_files.add(file_ref);
	                continue;
	        	}
	            else PublicFunctions.msg_printf(null, Macro.MSG_ERROR, "WORKUNIT::parse(): unrecognized: "+buf+"\n");
	        }
        }
        catch(FileNotFoundException e){
        	e.printStackTrace();
        }
        catch(IOException e){
        	e.printStackTrace();
        }
	    return Macro.ERR_XML_PARSE;
	}
	
	/**
	 * Strings are written as stored and doubles through PublicFunctions.format. The tags match
	 * those parse reads, and input files follow in list order before the closing tag. write always
	 * returns 0.
	 */
	public int write(PrintStream out){
		PublicFunctions.fprintf(out,
	        "<workunit>\n" +
	        "    <name>"+this.name+"</name>\n" +
	        "    <app_name>"+this.app_name+"</app_name>\n" +
	        "    <version_num>"+this.version_num+"</version_num>\n" +
	        "    <command_line>"+this.command_line+"</command_line>\n" +
	        "    <env_vars>"+this.env_vars+"</env_vars>\n" +
	        "    <rsc_fpops_est>"+PublicFunctions.format(this.rsc_fpops_est)+"</rsc_fpops_est>\n" +
	        "    <rsc_fpops_bound>"+PublicFunctions.format(this.rsc_fpops_bound)+"</rsc_fpops_bound>\n" +
	        "    <rsc_memory_bound>"+PublicFunctions.format(this.rsc_memory_bound)+"</rsc_memory_bound>\n" +
	        "    <rsc_disk_bound>"+PublicFunctions.format(this.rsc_disk_bound)+"</rsc_disk_bound>\n" 
        );
	    for(int i = 0; i < this.input_files.size(); i++){
	        File_Ref fr_buf = (File_Ref)this.input_files.get(i);
	        fr_buf.write(out);
        }
		PublicFunctions.fprintf(out, "</workunit>\n");
	    return 0;
    }
	
	/**
	 * Stops at the first input file whose File_Info reports a failure, passing failnum through to
	 * that call. An empty list returns false.
	 */
	public boolean had_failure(_int failnum) {
	    for (int i=0; i<this.input_files.size(); i++) {
	    	File_Ref fr = (File_Ref) this.input_files.get(i);
	    	if (fr.getFile_info().had_failure(failnum)) return true;
	    }
	    return false;
	}
	
	/**
	 * Overwrites errors.value with a header line, then appends one "name: message" line per failed
	 * input file. x only receives each call's failure number and is then discarded. With no
	 * failures, only the header remains.
	 */
	public void get_file_errors(_String errors) {
	    errors.value = "couldn't get input files:\n";
	    File_Info fip = null;
	    _int x = new _int();
	    for (int i=0; i<this.input_files.size(); i++) {
		 File_Ref fr = (File_Ref) this.input_files.get(i);
		 fip = fr.getFile_info();
		 if (fip.had_failure(x)) {
		     errors.value += fip.getName()+": "+fip.getError_msg()+"\n";
		 }
	    }
	}

	/**
	 * @param rsc_fpops_est the rsc_fpops_est to set
	 */
	public void setRsc_fpops_est(double rsc_fpops_est) {
		this.rsc_fpops_est = rsc_fpops_est;
	}


	/**
	 * @param inputFiles the input_files to set
	 */
	public void setInput_files(Vector inputFiles) {
		// Replaces the list outright; a later parse replaces it again with a new empty Vector.
		input_files = inputFiles;
	}


	/**
	 * @param commandLine the command_line to set
	 */
	public void setCommand_line(String commandLine) {
		command_line = commandLine;
	}


	/**
	 * @param versionNum the version_num to set
	 */
	public void setVersion_num(int versionNum) {
		version_num = versionNum;
	}
}
