/*
 * Holds what the client knows about one file: name, sizes, checksum, download URLs, signatures,
 * status flags and links to its transfer, result and project. parse fills the fields from a
 * <file_info> element read line by line, and write emits one back, with to_server choosing a
 * reduced form that leaves out client-only state. When parsing a server element, the raw lines are
 * also gathered into signed_xml so the signed text can be sent back unchanged. get_url chooses a
 * URL at random once and keeps it, and delete_file removes the file on disk and marks it not
 * present.
 */
package jp.co.renriza.cell.boinc;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.util.Vector;

public class File_Info {
	private String name;
    private String md5_cksum;
    /**
     * Upper size bound for the file, written by write as <max_nbytes>; 0 until parsed or set.
     */
    private double max_nbytes;
    private double nbytes;
    private double upload_offset;    // last known file offset on server.

    private boolean generated_locally;  // file generated on client
    /**
     * FILE_NOT_PRESENT or FILE_PRESENT for normal states; had_failure treats any other value as a
     * failure code.
     */
    private int status;
    private boolean executable;
    private boolean uploaded;             // this file has been uploaded
    private boolean upload_when_present;

    private boolean sticky;
    private boolean signature_required;   // don't use file unless it's got a good signature
    private boolean is_user_file;

    private Pers_File_Xfer pers_file_xfer;    // nonzero if this has an pers_file_xfer
    private Result result;  // nonzero if this is an output file of result
    private Project project;    // nonzero if this belongs to project
    /**
     * Only stored and read through the getter and setter here; nothing in this class changes it.
     */
    private int ref_cnt;

    /**
     * Raw Vector holding String entries in the order parsed; get_url and write cast each element
     * to String.
     */
    private Vector urls = new Vector();           // where to get file
    /**
     * Index of the first URL chosen by get_url, -1 until a choice is made.
     */
    private int start_url;
    private int current_url;            // index of URL currently being used, -1 if none.

    /**
     * For a server element, the raw lines of the element gathered by parse; for a client state
     * file, the contents of its <signed_xml> block.
     */
    private String signed_xml;
    private String xml_signature;     // the contents of the signature
    private String file_signature;

    private boolean approval_pending;
    private String error_msg;
    
    // File_info::File_info()
    public File_Info(){
        name = "";
        md5_cksum = "";
        max_nbytes = 0;
        nbytes = 0;
        // -1 means the upload offset is unknown, which File_Xfer.init_upload answers by first
        // asking the data server for the file size.
        upload_offset = -1;
        generated_locally = false;
        status = Macro.FILE_NOT_PRESENT;
        executable = false;
        approval_pending = false;
        uploaded = false;
        upload_when_present = false;
        sticky = false;
        signature_required = false;
        is_user_file = false;
        pers_file_xfer = null;
        project = null;
        urls.clear();
        // Both indexes start at -1 so the first get_url call makes the random choice.
        start_url = -1;
        current_url = -1;
        signed_xml = "";
        xml_signature = "";
        file_signature = "";
    }
    
    // File_info::~File_info()
    public void delete_File_Info(){
        // Stands in for the destructor: if a transfer still points here, the error is logged and
        // the transfer's link back to this object is cleared with setFip(null).
        if (pers_file_xfer != null) {
            PublicFunctions.msg_printf(null, Macro.MSG_ERROR,
                "FILE_INFO::~FILE_INFO(): removing FILE_INFO when a pers_file_xfer still points to me\n"
            );
            pers_file_xfer.setFip(null);
        }
    }

    public int set_permissions() {
    	return 0;
    };

    // parse contents of file_info element
    public int parse(RandomAccessFile in, boolean from_server){
        // The PublicFunctions parse helpers return values through mutable holders, so each field
        // gets a holder seeded with its current value and is copied back only when its tag
        // matches.
        String buf = "";
        _String errorMsgRef = new _String("");
        String url = "";
        _String xmlSignatureRef = new _String(this.xml_signature);
        _String nameRef = new _String(this.name);
        _String urlRef = new _String(url);
        _String fileSignatureRef = new _String(this.file_signature);
        _String md5Ref = new _String(this.md5_cksum);
        _double nbytesRef = new _double(this.nbytes);
        _double maxNbytesRef = new _double(this.max_nbytes);
        _int statusRef = new _int(this.status);
        _String signedXmlRef = new _String(this.signed_xml);
            
        try {
			// The loop ends successfully only at </file_info>; running out of input falls through
			// to the ERR_XML_PARSE return at the end.
			while ((buf= in.readLine()) != null){
			     if (PublicFunctions.match_tag(buf, "</file_info>")){
			         return 0;
			     }else if (PublicFunctions.match_tag(buf, "<xml_signature>")){
			    	 PublicFunctions.copy_element_contents(in, "</xml_signature>", xmlSignatureRef);
			    	 this.xml_signature = xmlSignatureRef.value;
			         continue;
			     }else if (from_server) {
			    	 // For a server element every line that gets here, whether recognised or not,
			    	 // is appended with a newline; lines read inside copy_element_contents are
			    	 // not, only the opening tag line.
			    	 this.signed_xml = this.signed_xml.concat(buf+"\n");
			     }
			     
			     if (PublicFunctions.parse_str(buf, "<name>", nameRef)){
			         this.name = nameRef.value;
			         continue;
			     }else if (PublicFunctions.parse_str(buf, "<url>", urlRef)){
			         url = urlRef.value;
			         this.urls.add(url);
			         continue;
			     }else if ( PublicFunctions.match_tag(buf, "<file_signature>") ){
			    	 PublicFunctions.copy_element_contents(in, "</file_signature>", fileSignatureRef);
			    	 this.file_signature = fileSignatureRef.value;
			         continue;
			     }else if ( PublicFunctions.parse_str(buf, "<md5_cksum>", md5Ref) ){
			    	 this.md5_cksum = md5Ref.value;
			         continue;
			     }else if ( PublicFunctions.parse_double(buf, "<nbytes>", nbytesRef) ){
			    	 this.nbytes = nbytesRef.value;
			         continue;
			     }else if ( PublicFunctions.parse_double(buf, "<max_nbytes>", maxNbytesRef) ){
			    	 this.max_nbytes = maxNbytesRef.value;
			         continue;
			     }else if ( PublicFunctions.match_tag(buf, "<generated_locally/>") ){
			         this.generated_locally = true;
			         continue;
			     }else if ( PublicFunctions.parse_int(buf, "<status>", statusRef) ){
			    	 this.status = statusRef.value;
			         continue;
			     }else if ( PublicFunctions.match_tag(buf, "<executable/>") ){
			         this.executable = true;
			         continue;
			     }else if (PublicFunctions.match_tag(buf, "<approval_pending/>")) {
			         this.approval_pending = true;
			         continue;
			     }else if (PublicFunctions.match_tag(buf, "<uploaded/>")) {
			         this.uploaded = true;
			         continue;
			     }else if (PublicFunctions.match_tag(buf, "<upload_when_present/>")) {
			         this.upload_when_present = true;
			         continue;
			     }else if (PublicFunctions.match_tag(buf, "<sticky/>")) {
			         this.sticky = true;
			         continue;
			     }else if (PublicFunctions.match_tag(buf, "<signature_required/>")) {
			         this.signature_required = true;
			         continue;
			     }else if (PublicFunctions.match_tag(buf, "<persistent_file_xfer>")) {
			    	 Pers_File_Xfer pfxp = new Pers_File_Xfer();
			         int retval = pfxp.parse(in);
			         if (retval == 0){
			             pers_file_xfer = pfxp;
			         }else{
			            pfxp = null;		// do not assign this partially-baked object to the file
			         }
			         continue;
			     // always get these from client files
			     }else if ( (! from_server) && PublicFunctions.match_tag(buf, "<signed_xml>") ){
			    	 PublicFunctions.copy_element_contents(in, "</signed_xml>", signedXmlRef);
			         this.signed_xml = signedXmlRef.value;
			         continue;
			     }else if ( PublicFunctions.match_tag(buf, "<error_msg>") ){
			         PublicFunctions.copy_element_contents(in, "</error_msg>", errorMsgRef);
			         this.error_msg = errorMsgRef.value;
			         continue;
			     }else{
			    	 PublicFunctions.msg_printf(null, Macro.MSG_ERROR, "FILE_INFO::parse(): unrecognized: "+buf+'\n');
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

    // write a <file_info> element
    public int write(PrintStream out, boolean to_server) {
    	// Name and both sizes are always written, in either mode; sizes are formatted through
    	// PublicFunctions.format.
    	PublicFunctions.fprintf(out,
    			"<file_info>\n"+
    			"    <name>"+this.name+"</name>\n"+
    			"    <nbytes>"+PublicFunctions.format(this.nbytes)+"</nbytes>\n"+
    			"    <max_nbytes>"+PublicFunctions.format(this.max_nbytes)+"</max_nbytes>\n"
    			);
    	// The checksum is written only when non-empty, and for the server as well as for local
    	// state.
    	if (this.md5_cksum.length() > 0){
    		PublicFunctions.fprintf(out, "    <md5_cksum>"+this.md5_cksum+"</md5_cksum>\n");
    	}
    	// Client-only state: a server copy holds only name, sizes, checksum, URLs and any error
    	// message.
    	if (! to_server) {
    	    if (this.generated_locally){
    	        PublicFunctions.fprintf(out, "    <generated_locally/>\n");
    	    }
    	    // Status is written even when FILE_NOT_PRESENT, so a reparse restores it exactly.
    	    PublicFunctions.fprintf(out, "    <status>"+this.status+"</status>\n");
    	    if (this.executable){
    	        PublicFunctions.fprintf(out, "    <executable/>\n");
    	    }
    	    if (this.approval_pending) {
    	        PublicFunctions.fprintf(out, "    <approval_pending/>\n");
    	    }
    	    if (this.uploaded) {
    	        PublicFunctions.fprintf(out, "    <uploaded/>\n");
    	    }
    	    if (this.upload_when_present) {
    	        PublicFunctions.fprintf(out, "    <upload_when_present/>\n");
    	    }
    	    if (this.sticky) {
    	        PublicFunctions.fprintf(out, "    <sticky/>\n");
    	    }
    	    if (this.signature_required) {
    	        PublicFunctions.fprintf(out, "    <signature_required/>\n");
    	    }
    	    if (this.file_signature.length() > 0) {
    	        PublicFunctions.fprintf(out, "    <file_signature>\n"+
    	            this.file_signature+"</file_signature>\n"
    	        );
    	    }
    	}
    	
    	// URLs are written in stored order, so a parse followed by a write keeps their order.
    	for(int i = 0; i < this.urls.size(); i++){
	        PublicFunctions.fprintf(out,  "    <url>"+(String)this.urls.get(i)+"</url>\n");
    	}

        // If the transfer's write fails, its code is returned at once and nothing further,
        // including </file_info>, is written.
        if (! to_server  &&  pers_file_xfer != null) {
            int retval = pers_file_xfer.write(out);
            if (retval != 0) return retval;
        }
        if (! to_server) {
            // signed_xml is written only together with a non-empty xml_signature, so the signed
            // text is never saved without its signature.
            if ( (this.signed_xml.length() > 0) && (this.xml_signature.length() > 0) ){
            	PublicFunctions.fprintf(out,
        				"    <signed_xml>\n"+
        				this.signed_xml+
        				"    </signed_xml>\n"
        				);
            }
            if (this.xml_signature.length() > 0){
            	PublicFunctions.fprintf(out,
            			"    <xml_signature>\n"+
            			this.xml_signature+
            			"    </xml_signature>\n"
            			);
            }
        }
        // error_msg starts null and is written in both modes when non-empty; the null check is
        // needed because the constructor leaves it unset.
        if (this.error_msg != null && ! this.error_msg.equals("") ){
        	PublicFunctions.fprintf(out, "    <error_msg>\n"+this.error_msg+"</error_msg>\n");
        }
        PublicFunctions.fprintf(out, "</file_info>\n");
        return 0;
    }
    
    // delete a file, and set status to NOT_PRESENT
    //
    public int delete_file(){
        // The path comes from get_pathname for this file.
        _String path = new _String();
        PublicFunctions.get_pathname(this, path);
        int retval = PublicFunctions.boinc_delete_file(path.value);
        // A failed delete is reported only if the file was thought present; deleting a file
        // already marked not present is silent.
        if (retval != 0  &&  this.status != Macro.FILE_NOT_PRESENT ){
            PublicFunctions.msg_printf(this.project, Macro.MSG_ERROR,
                "Couldn't delete file "+path.value+"\n"
            );
        }
        // Status becomes FILE_NOT_PRESENT even if the delete failed, and the delete's code is
        // still returned to the caller.
        this.status = Macro.FILE_NOT_PRESENT;
        return retval;
    }

    // return a URL for this file.
    // If there's a current URL, return that.
    // Otw pick a new URL at random from the URL list
    //
    public String get_url(){
        // The first call picks an index from 0 to size-1 (0, 1 or 2 for three URLs) and records it
        // as both current and start; later calls return that URL until current_url is reset.
        if (this.current_url < 0){
            this.current_url = PublicVariables.rand.nextInt(this.urls.size());
            this.start_url = this.current_url;
        }
        return (String)this.urls.get(this.current_url);
    }

   // return true if the file failed
   //
   public boolean had_failure(_int failnum){
	   // FILE_NOT_PRESENT and FILE_PRESENT are not failures; any other value is copied to failnum.
	   if ( this.status != Macro.FILE_NOT_PRESENT && this.status != Macro.FILE_PRESENT) {
           // Copies the status into failnum so the caller learns which error it was.
           failnum.value = this.status;
           return true;
       }
       return false;
   }
   
   ///// Getter & Setter /////
   
   public boolean isApproval_pending() {
	   return this.approval_pending;
   }
   public int getCurrent_url() {
	   return this.current_url;
   }

   public String getError_msg() {
	    return this.error_msg;
    }
   
	public boolean isExecutable() {
		return this.executable;
	}

	public String getFile_signature() {
		return this.file_signature;
	}

	public boolean isGenerated_locally() {
		return this.generated_locally;
	}
	
	public boolean isIs_user_file() {
		return this.is_user_file;
	}
	
	public double getMax_nbytes() {
		return this.max_nbytes;
	}

	public String getMd5_cksum() {
		return this.md5_cksum;
	}

	public String getName() {
		return this.name;
	}

	public double getNbytes() {
		return this.nbytes;
	}

	public Pers_File_Xfer getPers_file_xfer() {
		return this.pers_file_xfer;
	}

	public Project getProject() {
		return this.project;
	}

	public int getRef_cnt() {
		return this.ref_cnt;
	}
	public boolean isSignature_required() {
		return this.signature_required;
	}
	public String getSigned_xml() {
		return this.signed_xml;
	}
	
	public int getStart_url() {
		return this.start_url;
	}
	public int getStatus() {
		return this.status;
	}

	public boolean isSticky() {
		return this.sticky;
	}
	public double getUpload_offset() {
		return this.upload_offset;
	}
	
	public boolean isUpload_when_present() {
		return this.upload_when_present;
	}
	public boolean isUploaded() {
		return this.uploaded;
	}

	public Vector getUrls() {
		// Returns the live Vector, so changes by the caller alter this object's URL list.
		return this.urls;
	}
	
	public String getXml_signature() {
		return this.xml_signature;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	public void setIs_user_file(boolean is_user_file) {
		this.is_user_file = is_user_file;
	}
	public void setProject(Project project) {
		this.project = project;
	}
	/**
	 * Setting -1 makes the next get_url call choose a URL at random again.
	 */
	public void setCurrent_url(int current_url) {
		this.current_url = current_url;
	}
	public void setUpload_offset(double upload_offset) {
		this.upload_offset = upload_offset;
	}
	public void setUrls(Vector urls) {
		this.urls = urls;
	}
	public void setError_msg(String error_msg) {
		this.error_msg = error_msg;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	
	public void setStart_url(int start_url) {
		this.start_url = start_url;
	}
	public Result getResult() {
		return this.result;
	}
	
	public void setPers_file_xfer(Pers_File_Xfer pers_file_xfer) {
		this.pers_file_xfer = pers_file_xfer;
	}
	
	public void setApproval_pending(boolean approval_pending) {
		this.approval_pending = approval_pending;
	}
	
	public void setExecutable(boolean executable) {
		this.executable = executable;
	}
	public void setFile_signature(String file_signature) {
		this.file_signature = file_signature;
	}
	
	public void setGenerated_locally(boolean generated_locally) {
		this.generated_locally = generated_locally;
	}
	public void setMax_nbytes(double max_nbytes) {
		this.max_nbytes = max_nbytes;
	}
	public void setMd5_cksum(String md5_cksum) {
		this.md5_cksum = md5_cksum;
	}
	public void setNbytes(double nbytes) {
		this.nbytes = nbytes;
	}
	public void setRef_cnt(int ref_cnt) {
		this.ref_cnt = ref_cnt;
	}
	public void setResult(Result result) {
		this.result = result;
	}
	public void setSignature_required(boolean signature_required) {
		this.signature_required = signature_required;
	}
	public void setSigned_xml(String signed_xml) {
		this.signed_xml = signed_xml;
	}
	public void setSticky(boolean sticky) {
		this.sticky = sticky;
	}
	public void setUpload_when_present(boolean upload_when_present) {
		this.upload_when_present = upload_when_present;
	}
	
	public void setUploaded(boolean uploaded) {
		this.uploaded = uploaded;
	}
	public void setXml_signature(String xml_signature) {
		this.xml_signature = xml_signature;
	}	
}
