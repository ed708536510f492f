package jp.co.renriza.cell.boinc;

/**
 * Four 1024-byte segments. In each, byte 0 is the pending flag and bytes 1 to 1023 hold a
 * NUL-terminated message.
 */
public class App_Client_Shm {
    private byte shm[];

    public App_Client_Shm(){
        shm=null;
        shm = new byte [4*1024];
    }
    public boolean pending_msg(int seg_num){
        // Checks for the presence of a msg in the shared
        // mem segment by looking at its status byte.
        //
        if (seg_num < 0 || seg_num >= 4 || shm == null)
            return false;
        if((shm[1024*seg_num]) != '\0'){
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

        if (seg_num < 0 || seg_num >= 4 || shm==null)
            return false;

        if ((shm[1024*seg_num]) == '\0'){
            // there is no message
            return false;
        }
        // Decoding uses the platform charset, so a multibyte charset can make tmp shorter than
        // 1023 characters; the scan stops at its end.
        String tmp = new String(shm,1024*seg_num +1,1024-1);
        int end;
        for(end = 0; end < tmp.length(); end ++) {
            if (tmp.charAt(end) == '\0')
                break;
        }
        msg.value=tmp.substring(0,end);
        // Clearing the flag after the copy frees the segment for the next sender.
        shm[1024*seg_num] = '\0';
        return true;
    }

    public boolean send_msg(String msg,int seg_num){
        // write to the shared memory segment.
        //
        // return true if the msg was transmitted, or false otherwise

        if (seg_num < 0 || seg_num >= 4 || shm == null)
            return false;

        int i,j;
        // Bytes past 1023 are dropped without error; a message that fills all 1023 bytes has no
        // terminating NUL and is read back whole.
        byte [] b_meg = msg.getBytes();
        // the first byte of each segment is the "message pending" flag
        for(i = (1024*seg_num)+1,j=0; i < (1024*seg_num)+1024; i++,j++){
            if(j < b_meg.length)
                shm[i] = b_meg[j];
            else
                shm[i] = '\0';
        }
        // The flag is set only after the body is written, so a reader never sees a partly written
        // message as pending.
        shm[1024*seg_num]='\1';
        return true;
    }

    public void reset_msgs(){
        // set all the msg status bytes to "no msg pending"
        if (shm == null)
            return;
        int i;
        for (i = 0; i< 4096;i++) {
            shm[i]='\0';
        }
    }
    public void reset_msg(int seg_num){
        if(seg_num < 0 || seg_num >= 4 || shm==null)
            return;
        for(int i = seg_num*1024;i<seg_num*1024+1024;i++){
            shm[i]='\0';
        }
    }

    public boolean send_graphics_msg(int seg,int msg,int mode){
        // 1: graphics mode message, 2: reread prefs message
        switch(msg){
            case 1:
                return send_msg(PublicVariables.xml_graphics_modes[mode],seg);
            case 2:
                return send_msg("<reread_prefs/>",seg);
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
        for(i=0;i<5;i++){
            if (PublicFunctions.match_tag(buf.value,PublicVariables.xml_graphics_modes[i])){
                msg.value = 1;
                mode.value = i;
                return true;
            }
        }
        if(PublicFunctions.match_tag(buf.value,"<reread_prefs/>")){
            msg.value = 2;
            return true;
        }
        return false;
    }

	public byte getShm(int i) {
		return shm[i];
	}

}
