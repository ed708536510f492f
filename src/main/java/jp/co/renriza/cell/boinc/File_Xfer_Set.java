package jp.co.renriza.cell.boinc;

import java.util.Vector;

/**
 * Tracks the file transfers whose HTTP operations are registered in the shared Http_Op_Set. A
 * transfer is listed here only while that set also holds it.
 */
public class File_Xfer_Set {

   private Http_Op_Set http_ops;
   private Vector file_xfers;

   /**
    * コンストラクタ
    * 
    * @param http_ops HTTP操作の集合
    */
   public File_Xfer_Set(Http_Op_Set http_ops) {
      this.http_ops = http_ops;
      file_xfers = new Vector();
   }

   /**
    * Returns 0 on success, or the Http_Op_Set error code unchanged.
    */
   public int insert(File_Xfer fxp) {
      int retval;

      // The HTTP set is tried first, so a transfer it rejects is never listed here either.
      retval = http_ops.insert(fxp);
      if (retval != 0)
         return retval;
      file_xfers.add(fxp);
      return 0;
   }

   /**
    * ファイル転送をキューから削除する
    * 
    * @param 削除するイベント処理記述子
    * @return 正常に削除されたか否か
    */
   public int remove(File_Xfer fxp) {
      // Removal from the HTTP set is attempted even when the transfer is not listed here. Returns
      // 1 only when it was missing from this list.
      http_ops.remove(fxp);
      if (this.file_xfers.remove(fxp)) {
         return 0;
      } else {
         PublicFunctions.msg_printf(null, Macro.MSG_ERROR,
               "FILE_XFER_SET::remove(): not found\n");
         return 1;
      }
   }

   /**
    * Returns true if at least one HTTP operation finished during this pass.
    */
   public boolean poll() {
      boolean action = false;
      int new_retval;
      ScopeMessages scope_messages = new ScopeMessages(
            PublicVariables.log_messages, ClientMessages.DEBUG_FILE_XFER);

      
      // size() is read on every turn because the body can remove and re-append entries.
      for (int i = 0; i < file_xfers.size(); i++) {
         File_Xfer fxp = (File_Xfer) file_xfers.elementAt(i);
         
         if (fxp.http_op_done()) {
            action = true;
            fxp.setFile_xfer_done(true);
            scope_messages
            .printf("FILE_XFER_SET::poll(): http op done; retval "
                  + fxp.getHttp_op_retval() + "\n");
            fxp.setFile_xfer_retval(fxp.getHttp_op_retval());
            if (fxp.getFile_xfer_retval() == 0) {
               // HTTP op succeeded.
               // If it was a successful file-size query,
               // start file upload.
               //
               if (fxp.isIs_upload()) {
                  // The wrapper lets parse_upload_response write the new offset back to the file
                  // info.
                  _double offset = new _double(fxp.getFip().getUpload_offset());
                  fxp.setFile_xfer_retval(fxp.parse_upload_response(offset));
                  fxp.getFip().setUpload_offset(offset.value);
               }
               if (fxp.isFile_size_query()) {
                  // HTTP op succeeded
                  if (fxp.getFile_xfer_retval() != 0) {
                     // server says file has unexpected size.
                     // Set upload offset to -1,
                     // which will trigger error handling
                     System.out.println("ERROR: file upload returned "
                           + fxp.getFile_xfer_retval() + "\n");
                     fxp.getFip().setUpload_offset(-1);
                  } else {
                     // file size query succeeded.
                     // start actual file transfer
                     // We need to remove this from FILE_XFER_SET
                     // before calling init_upload(),
                     // since HTTP_OP_SET can't deal with multiple
                     // operations for same FILE_XFER
                     remove(fxp);
                     // remove() shifted every later entry down by one. Without this the entry
                     // after fxp would be skipped. A re-inserted fxp is appended at the end and
                     // can be reached again later in this same pass.
                     i--;
                     new_retval = fxp.init_upload(fxp.getFip());
                     fxp.setFile_xfer_retval(new_retval);
                     if (fxp.getFile_xfer_retval() == 0) {
                        fxp.setFile_xfer_retval(insert(fxp));
                        if (fxp.getFile_xfer_retval() == 0) {
                           // The restarted upload must look unfinished, or the next poll would
                           // treat the stale result as its completion.
                           fxp.setFile_xfer_done(false);
                           fxp.setFile_xfer_retval(0);
                           fxp.setHttp_op_retval(0);
                        }
                     }

                  }
               }
            } else if (fxp.getFile_xfer_retval() == Macro.HTTP_STATUS_RANGE_REQUEST_ERROR) {
               // HTTP 416 means we asked for a byte beyond
               // the end of the file.
               // This generally means that the file on the server
               // is smaller than ours.
               fxp.getFip().setError_msg("Existing file too large; can't resume");
            }
         }
      }    // end of for文 
      scope_messages = null;
      return action;
   }// end of poll
   
   /**
    * This is the live list and not a copy, so changes made by callers change this set.
    */
   public Vector getFile_xfers() {
      return file_xfers;
   }


}
