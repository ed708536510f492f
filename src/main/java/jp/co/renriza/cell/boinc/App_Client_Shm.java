package jp.co.renriza.cell.boinc;

/**
 * Four 1024-byte segments. In each, byte 0 is the pending flag and bytes 1 to 1023 hold a
 * NUL-terminated message.
 */
public class App_Client_Shm {
    private byte shm[];

    public App_Client_Shm(){
        shm=null;
        shm = new byte [Macro.APP_CLIENT_SHMEM_SIZE];
    }
    public boolean pending_msg(int seg_num){
        // Checks for the presence of a msg in the shared
        // mem segment by looking at its status byte.
        //
        if (seg_num < 0 || seg_num >= Macro.NUM_SEGS || shm == null)
            return false;
        if((shm[Macro.SHM_SEG_SIZE*seg_num]) != '\0'){
            return true;
        }else{
            return false;
        }
    }


    public boolean get_msg(_String msg,int seg_num){
        // retrieves a msg from the shared memory segment,
        // and resets it so the next op can begin.
        //
        // returns true iff a message was found.

        if (seg_num < 0 || seg_num >= Macro.NUM_SEGS || shm==null)
            return false;

        if ((shm[Macro.SHM_SEG_SIZE*seg_num]) == '\0'){
            // there is no message
            return false;
        }
        // Decoding uses the platform charset, so a multibyte charset can make tmp shorter than
        // 1023 characters; the scan stops at its end.
        String tmp = new String(shm,Macro.SHM_SEG_SIZE*seg_num +1,Macro.SHM_SEG_SIZE-1);
        int end;
        for(end = 0; end < tmp.length(); end ++) {
            if (tmp.charAt(end) == '\0')
                break;
        }
        msg.value=tmp.substring(0,end);
        // Clearing the flag after the copy frees the segment for the next sender.
        shm[Macro.SHM_SEG_SIZE*seg_num] = '\0';
        return true;
    }

    public boolean send_msg(String msg,int seg_num){
        // write to the shared memory segment.
        //
        // return true if the msg was transmitted, or false otherwise

        if (seg_num < 0 || seg_num >= Macro.NUM_SEGS || shm == null)
            return false;

        int i,j;
        // Bytes past 1023 are dropped without error; a message that fills all 1023 bytes has no
        // terminating NUL and is read back whole.
        byte [] msg_bytes = msg.getBytes();
        // the first byte of each segment is the "message pending" flag
        for(i = (Macro.SHM_SEG_SIZE*seg_num)+1,j=0; i < (Macro.SHM_SEG_SIZE*seg_num)+Macro.SHM_SEG_SIZE; i++,j++){
            if(j < msg_bytes.length)
                shm[i] = msg_bytes[j];
            else
                shm[i] = '\0';
        }
        // The flag is set only after the body is written, so a reader never sees a partly written
        // message as pending.
        shm[Macro.SHM_SEG_SIZE*seg_num]='\1';
        return true;
    }

    public void reset_msgs(){
        // set all the msg status bytes to "no msg pending"
        if (shm == null)
            return;
        int i;
        for (i = 0; i< Macro.APP_CLIENT_SHMEM_SIZE;i++) {
            shm[i]='\0';
        }
    }
    public void reset_msg(int seg_num){
        if(seg_num < 0 || seg_num >= Macro.NUM_SEGS || shm==null)
            return;
        for(int i = seg_num*Macro.SHM_SEG_SIZE;i<seg_num*Macro.SHM_SEG_SIZE+Macro.SHM_SEG_SIZE;i++){
            shm[i]='\0';
        }
    }

    public boolean send_graphics_msg(int seg,int msg,int mode){
        switch(msg){
            case Macro.GRAPHICS_MSG_SET_MODE:
                return send_msg(PublicVariables.xml_graphics_modes[mode],seg);
            case Macro.GRAPHICS_MSG_REREAD_PREFS:
                return send_msg(Macro.REREAD_PREFS_MSG,seg);
            default:
                return false;
        }
    }
    public boolean get_graphics_msg(int seg,_int msg,_int mode){
        _String buf = new _String();
        if(!get_msg(buf,seg))
            return false;
        int i;
        // Only the first five graphics-mode strings are recognised; other text yields false even
        // though get_msg has already consumed it.
        for(i=0;i<Macro.NGRAPHICS_MODES;i++){
            if (PublicFunctions.match_tag(buf.value,PublicVariables.xml_graphics_modes[i])){
                msg.value = Macro.GRAPHICS_MSG_SET_MODE;
                mode.value = i;
                return true;
            }
        }
        if(PublicFunctions.match_tag(buf.value,Macro.REREAD_PREFS_MSG)){
            msg.value = Macro.GRAPHICS_MSG_REREAD_PREFS;
            return true;
        }
        return false;
    }

	public byte getShm(int i) {
		return shm[i];
	}

}
