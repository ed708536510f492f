/*
 * Extends Http_Op to move one file's bytes between the client and a data server for a File_Info.
 * init_download sends a GET starting from the size of any local copy; init_upload either posts a
 * file-size query when the upload offset is unknown, or posts the file from the known offset
 * behind a header carrying the signed file_info. parse_upload_response then reads the status, file
 * size and any message from the inherited req1 buffer. Completion state is stored only through the
 * setters.
 */
package jp.co.renriza.cell.boinc;

public class File_Xfer extends Http_Op {
	private File_Info fip;
	private String pathname;
	private String header;
	private boolean file_size_query;
	private boolean is_upload;
	/**
	 * Set only through setFile_xfer_done and setFile_xfer_retval; nothing here changes them.
	 */
	private boolean file_xfer_done = false;
	private int file_xfer_retval = 0;

	public File_Xfer(){
		this.fip = null;
		this.pathname = "";
		this.header = "";
		this.file_size_query = false;
    }
    
    // File_Xfer::~FILE_XFER()
    public void delete_File_Xfer(){
        // Stands in for the destructor: clears the transfer's link back to this object so it no
        // longer refers to a finished transfer.
        if (this.fip != null && this.fip.getPers_file_xfer() != null) {
        	this.fip.getPers_file_xfer().setFxp(null);
        }
    }
    
    // Parses response from data server
    //
    // returns:
    // ERR_UPLOAD_TRANSIENT   parse error
    // ERR_UPLOAD_PERMANENT   error
    // 0          success
    //
    public int parse_upload_response(_double bytes){
        // Starts as transient, so a reply with no <status> counts as a retryable error.
        int retval = Macro.ERR_UPLOAD_TRANSIENT;
        // Stays -1 when the reply has no <file_size>.
        bytes.value = -1;
        PublicFunctions.parse_double(req1, "<file_size>", bytes);

        int status;
        _int statusRef = new _int();
        if (PublicFunctions.parse_int(req1, "<status>", statusRef)){
        	status = statusRef.value;
            // Status 0 is success, -1 permanent, and 1 or any other value (for example 2)
            // transient.
            switch (status)	{
            case 0: 
                retval = 0; 
                break;
            case 1: 
                retval = Macro.ERR_UPLOAD_TRANSIENT; 
                break;
            case -1: 
                retval = Macro.ERR_UPLOAD_PERMANENT; 
                break;
            default: 
                retval = Macro.ERR_UPLOAD_TRANSIENT; 
                break;
            }
        }
        _String messageRef = new _String();
        // Any <message> is logged as an error against the project, even when the status was 0.
        if (PublicFunctions.parse_str(req1, "<message>", messageRef)){
        	String message = messageRef.value;
            PublicFunctions.msg_printf(this.fip.getProject(), Macro.MSG_ERROR,
                "Error on file upload: "+message );
        }
        return retval;
    }

    public int init_download(File_Info file_info)
    {
    	this.is_upload = false;
        this.fip = file_info;
        _String pathnameRef = new _String();
        PublicFunctions.get_pathname(this.fip, pathnameRef);
        this.pathname = pathnameRef.value;

        _double fSizeRef = new _double();
        double f_size;
        // If file_size fails, for example when no local copy exists, the transfer starts at 0;
        // otherwise a local 4096-byte copy counts as 4096 bytes already transferred.
        if (PublicFunctions.file_size(this.pathname, fSizeRef)!=0){
        	f_size = 0;
        }else{
        	f_size = fSizeRef.value;
        }
        this.bytes_xferred = f_size;
        // That size is passed, cast to int, to init_get; get_url picks the URL on its first call.
        return init_get(this.fip.get_url(), this.pathname, false, (int) f_size);
    }

    public int init_upload(File_Info file_info){
        int r;

        fip = file_info;
        _String pathnameRef = new _String();
        PublicFunctions.get_pathname(fip, pathnameRef);
        this.pathname = pathnameRef.value;
		
		this.is_upload = true;

        // If we don't know how much has been successfully uploaded,
        // query the data server; otherwise upload from the known offset
        //
		if (file_info.getUpload_offset() < 0) {
			this.bytes_xferred = 0;
			this.header = "<data_server_request>\n"+
						  "    <core_client_major_version>2</core_client_major_version>\n"+
						  "    <core_client_minor_version>19</core_client_minor_version>\n"+
						  "    <get_file_size>"+file_info.getName()+"</get_file_size>\n"+
						  "</data_server_request>\n";
			// Flags this post as a size query, so the reply holds a file size rather than an
			// upload result; no file body is sent (null path, offset 0).
			this.file_size_query = true;
			r = init_post2(this.fip.get_url(), this.header, null, 0.0);
		} else {
			// The header wraps the stored signed_xml and xml_signature in a file_info element,
			// adds nbytes and offset, and ends with an open <data> tag; the file is then posted
			// from the known offset.
			this.bytes_xferred = file_info.getUpload_offset();

			this.header = "<data_server_request>\n"+
			"    <core_client_major_version>2</core_client_major_version>\n"+
			"    <core_client_minor_version>19</core_client_minor_version>\n"+
			"<file_upload>\n"+
			"<file_info>\n"+
			file_info.getSigned_xml()+
			"<xml_signature>\n"+
			file_info.getXml_signature()+
			"</xml_signature>\n"+
			"</file_info>\n"+
			"<nbytes>"+file_info.getNbytes()+"</nbytes>\n"+
			"<offset>"+file_info.getUpload_offset()+"</offset>\n"+
			"<data>\n";
			this.file_size_query = false;

			r = init_post2(this.fip.get_url(), this.header, this.pathname, this.fip.getUpload_offset());
		}

		return r;
    }

    ///// Getter & Setter /////
    
    public int getFile_xfer_retval() {
		return this.file_xfer_retval;
	}

	public boolean isIs_upload() {
		return this.is_upload;
	}
	
	public void setFile_xfer_done(boolean file_xfer_done) {
		this.file_xfer_done = file_xfer_done;
	}
	public void setFile_xfer_retval(int file_xfer_retval) {
		this.file_xfer_retval = file_xfer_retval;
	}
	public File_Info getFip() {
		return this.fip;
	}
	
	public boolean isFile_size_query() {
		return this.file_size_query;
	}

	public boolean isFile_xfer_done(){
		return this.file_xfer_done;
	}
}
