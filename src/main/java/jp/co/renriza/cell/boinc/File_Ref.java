/*
 * Describes how a task refers to one file: the file name, an optional open name, a descriptor
 * number, the main_program and copy_file flags, and a File_Info link. parse fills these from a
 * <file_ref> element read line by line, and write emits the element without the File_Info
 * contents.
 */
package jp.co.renriza.cell.boinc;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;
import java.io.RandomAccessFile;

public class File_Ref {
	private String file_name = "";
    private String open_name = "";
    /**
     * Defaults to 0, so write emits <fd>0</fd> unless a negative value is set.
     */
    private int fd = 0;
    private boolean main_program = false;
    /**
     * Starts as a fresh blank File_Info shared with nothing; setFile_info replaces it.
     */
    private File_Info file_info = new File_Info();
    private boolean copy_file = false;

    // int File_ref::parse(RandomAccessFile in)
    public int parse(RandomAccessFile in){
    	String buf;
    	// Only the two names are reset; fd and both flags keep any earlier values, because a flag
    	// tag can only turn them on.
    	file_name = "";
    	open_name = "";
    	_String fileNameRef = new _String(this.file_name);
    	_String openNameRef = new _String(this.open_name);
    	_int fdRef = new _int(this.fd);
		
		try {
			while ((buf= in.readLine()) != null){
			    // Returns 0 only on </file_ref>; end of input or a read error returns ERR_XML_PARSE.
			    if (PublicFunctions.match_tag(buf, "</file_ref>")) return 0;
			    // Each match copies the holder's value into its field and skips to the next line.
			    if (PublicFunctions.parse_str(buf, "<file_name>", fileNameRef)) {
			    	this.file_name = fileNameRef.value;
			    	continue;
			    } else if (PublicFunctions.parse_str(buf, "<open_name>", openNameRef)) {
			    	this.open_name = openNameRef.value;
			    	continue;
			    } else if (PublicFunctions.parse_int(buf, "<fd>", fdRef)) {
			        this.fd = fdRef.value;
			    	continue;
			    } else if (PublicFunctions.match_tag(buf, "<main_program/>")) {
			        main_program = true;
			    	continue;
			    } else if (PublicFunctions.match_tag(buf, "<copy_file/>")) {
			        copy_file = true;
			    	continue;
			    } else {
			        // Unrecognised lines are logged and skipped; parsing goes on until the closing
			        // tag.
			        PublicFunctions.msg_printf(null, Macro.MSG_ERROR, "FILE_REF::parse(): unrecognized: "+buf+'\n');
			    }	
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

    // int File_ref::write(PrintStream out)
    public int write(PrintStream out){
        // DON'T include the contents of <file_info>
        //
        PublicFunctions.fprintf(out, "    <file_ref>\n"+
        		"        <file_name>"+this.file_name+"</file_name>\n");

        // open_name is written only when non-empty, so an absent open name is left out rather than
        // written as empty.
        if (open_name != null && open_name.length() > 0 ) {
        	PublicFunctions.fprintf(out, "        <open_name>"+this.open_name+"</open_name>\n");
        }
        // fd is written for 0 and up, including the default 0.
        if (fd >= 0) {
        	PublicFunctions.fprintf(out, "        <fd>"+this.fd+"</fd>\n");
        }
        if (main_program) {
        	PublicFunctions.fprintf(out, "        <main_program/>\n");
        }
        if (copy_file) {
            PublicFunctions.fprintf(out, "        <copy_file/>\n");
        }
        PublicFunctions.fprintf(out, "    </file_ref>\n");
        return 0;
    }
	
    ///// Getter & Setter /////
    
	public boolean isCopy_file() {
		return this.copy_file;
	}
	
	public int getFd() {
		return this.fd;
	}

	public File_Info getFile_info() {
		return this.file_info;
	}

	public String getFile_name() {
		return this.file_name;
	}

	public boolean isMain_program() {
		return main_program;
	}

	public String getOpen_name() {
		return open_name;
	}

	public void setCopy_file(boolean copy_file) {
		this.copy_file = copy_file;
	}
	public void setFd(int fd) {
		this.fd = fd;
	}
	
	public void setFile_info(File_Info file_info) {
		this.file_info = file_info;
	}
	public void setFile_name(String file_name) {
		this.file_name = file_name;
	}
	public void setMain_program(boolean main_program) {
		this.main_program = main_program;
	}
	public void setOpen_name(String open_name) {
		this.open_name = open_name;
	}
}
