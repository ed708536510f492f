/*
 * Describes one version of an application: its name, version number and list of File_Ref entries,
 * plus links to an App and a Project. parse fills name, number and files from XML lines and clears
 * both links, which must be set afterwards with setApp and setProject. write emits the same tags.
 * ref_cnt is a counter that only its getter and setter touch.
 */
package jp.co.renriza.cell.boinc;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.util.Vector;

//APP_VERSION represents one of the versions of an application.
//
public class App_Version {
	private String app_name;
	private int version_num;
	private App app;
	private Project project;
	private Vector app_files;

    private int ref_cnt;
    
	public App_Version() {
	}

	/**
	 * Resets every parsed field and clears both links. At each <file_ref> line, a new File_Ref
	 * parses the lines that follow and is added whatever its parse returns. Returns 0 only on
	 * </app_version>.
	 */
	public int parse(RandomAccessFile in){
		String buf;
		app_name = "";
		version_num = 0;
		app=null;
		project=null;
		File_Ref file_ref=new File_Ref();
		app_files=new Vector();
		
		_String _app_name=new _String(app_name);
		_int _version_num=new _int(version_num);
		try {
			while (((buf=in.readLine()) != null)){
				if(PublicFunctions.match_tag(buf,"</app_version>")) return 0;
				
				else if(PublicFunctions.parse_str(buf,"<app_name>",_app_name))
					app_name=_app_name.value;
				
				else if(PublicFunctions.match_tag(buf,"<file_ref>")){
					file_ref=new File_Ref();
					file_ref.parse(in);
					app_files.add(file_ref);
				}
				
				else if(PublicFunctions.parse_int(buf, "<version_num>",_version_num))
					version_num=_version_num.value;
				
				else PublicFunctions.msg_printf(null,Macro.MSG_ERROR,"APP_VERSION::parse(): unrecognized: " + buf + '\n');
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return Macro.ERR_XML_PARSE;
		} catch (IOException e) {
			e.printStackTrace();
			return Macro.ERR_XML_PARSE;
		}
		// Like App.parse, a missing closing tag returns ERR_XML_PARSE.
		return Macro.ERR_XML_PARSE;
	}
	
	/**
	 * File refs are written in list order. The first nonzero result from File_Ref.write is
	 * returned without the closing tag.
	 */
	public int write (PrintStream out){
		int i,retval;
		PublicFunctions.fprintf(out,"<app_version>\n" + 
						   "    <app_name>" + app_name + "</app_name>\n" +
						   "    <version_num>" + version_num + "</version_num>\n");
		
		File_Ref fr_buf;

		for(i=0; i< app_files.size();i++){
			fr_buf=(File_Ref)app_files.get(i);
			retval=fr_buf.write(out);
			if(retval!=0)return retval;
		}
		PublicFunctions.fprintf(out,"</app_version>\n");
		return 0;
	}
	
	public int getRef_cnt() {
		return ref_cnt;
	}

	public void setRef_cnt(int ref_cnt) {
		this.ref_cnt = ref_cnt;
	}

	public App getApp() {
		return app;
	}

	public Vector getApp_files() {
		return app_files;
	}

	public String getApp_name() {
		return app_name;
	}
	
	public Project getProject() {
		return project;
	}

	public int getVersion_num() {
		return version_num;
	}

	public void setApp(App app) {
		this.app = app;
	}

	public void setApp_files(Vector app_files) {
		this.app_files = app_files;
	}

	public void setApp_name(String app_name) {
		this.app_name = app_name;
	}

	public void setProject(Project project) {
		this.project = project;
	}

	public void setVersion_num(int version_num) {
		this.version_num = version_num;
	}

	

}
