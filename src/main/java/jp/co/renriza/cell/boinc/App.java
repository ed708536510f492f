/*
 * Holds an application's name and its project. parse fills the name from lines up to </app> and
 * clears the project, which must then be set with setProject. write emits only the name.
 */
package jp.co.renriza.cell.boinc;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;
import java.io.RandomAccessFile;

public class App {

    private String name;
	private Project project;

    public App() {}

	/**
	 * Returns 0 only when </app> is read. End of file or an I/O error gives ERR_XML_PARSE, and
	 * unrecognised lines are logged and skipped.
	 */
	public int parse(RandomAccessFile in) {
		String buf;

		name = "";
		project = null;

		_String _name = new _String(name);

		try {
			while (((buf = in.readLine()) != null)){
				if(PublicFunctions.match_tag(buf,"</app>")) return 0;
				
				else if (PublicFunctions.parse_str(buf,"<name>",_name))
					name = _name.value;
				
				else PublicFunctions.msg_printf(null,Macro.MSG_ERROR,"APP::parse(): unrecognized: " + buf + '\n');
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return Macro.ERR_XML_PARSE;
		} catch (IOException e) {
			e.printStackTrace();
			return Macro.ERR_XML_PARSE;
		}
		return Macro.ERR_XML_PARSE;
	}

	public int write (PrintStream out){
		PublicFunctions.fprintf(out,"<app>\n" + 
							"    <name>" + name + "</name>\n" +
							"</app>\n");
		return 0;
	}

	
	public String getName() {
		return name;
	}

	
	public Project getProject() {
		return project;
	}

	
	public void setProject(Project project) {
		this.project = project;
	}

	
    //setter methods
	public void setName(String name) {
		this.name = name;
	}


}
