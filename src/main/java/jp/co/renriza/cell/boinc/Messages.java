/*
 * Writes log lines shaped "timestamp [kind] indent text" as bytes to an output stream chosen at
 * construction, either a file or a PrintStream. The indent is held in spaces and shifted two
 * characters per level by enter_level, leave_level, inc and dec, and every later line picks it up.
 * One StringBuffer is cleared and refilled for each line just before it is written. Subclasses
 * choose labels and filtering by overriding v_format_kind and v_message_wanted, which the base
 * class leaves as an empty label and accept-all.
 */
package jp.co.renriza.cell.boinc;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

public class Messages {
    /**
     * The indent is always a prefix of this string, so its length caps how deep enter_level can
     * go.
     */
    private static final String  spaces_base = "                                                                              ";
    private int            debug_level;
    private int            indent_level;
    private OutputStream   output;
    private String         spaces;    
    private StringBuffer   log;
    
    
    /**
     * If the file cannot be opened, the exception is printed and messages go to System.err.
     */
    public  Messages(File output_){
        spaces = "";
        indent_level = 0;
        log    = new  StringBuffer();
        try {
            // FileOutputStream truncates an existing file, so each new Messages over the same file
            // starts it empty.
            output = new FileOutputStream(output_);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            output = System.err;
        }
    }
    public  Messages(PrintStream output_) {
        output = output_;
        indent_level = 0;
        spaces = "";
        log    =  new StringBuffer();
    }
    
    public void enter_level(int diff) {
        // The new width is the current width plus 2*diff, so from 4 spaces, diff 1 gives 6. A
        // negative total, or one past the length of spaces_base, throws
        // StringIndexOutOfBoundsException, so every leave_level or dec must follow a matching
        // enter_level or inc.
        spaces = spaces_base.substring(0, spaces.length() + diff * 2);
    }

    public void leave_level() {
        enter_level(-1);
    }
    
    /**
     * Returns this so that calls chain, as in messages.inc().printf(kind, text).
     */
    public Messages inc(){
        enter_level(1);
        return this;
    }
    public Messages dec(){
        leave_level();
        return this;
    }
    
    

    
    /**
    *     通常のprintfのつもりで
    */
    public  void  vprintf(int kind,String mes){
        if (!v_message_wanted(kind)) return;
        try{
            log.delete(0,log.length());
            log.append(PublicFunctions.timestamp());
            log.append(" [");
            log.append(v_format_kind(kind));                
            log.append("] ");
            log.append(spaces);
            log.append(mes);
            // No newline is added, so mes must end with '\n' for lines to stay apart. getBytes
            // uses the platform default charset.
            output.write(log.substring(0).getBytes());
        }catch(IOException e){
            e.printStackTrace();
        }
    }
    /**
    *    指定した文字列（String mes）が複数行に渡っている場合、
    *    一行ずつ改行を加えて出力するのが本メソッド。
    */
    public  void  vprintf_multiline(int kind,String mes,String prefix){
        if (!v_message_wanted(kind)) return;
        if (mes == null || mes.equals("")) return;
        try{
            String now_timestamp  = PublicFunctions.timestamp();
            String skind          = v_format_kind(kind);
            String line           = "";
            // Splits on '\n' only and uses one timestamp for all lines. For example, "a\n\nb"
            // writes three lines, "a", "" and "b", each after prefix. A '\r' stays in the text.
            for(int i=0;i<mes.length();i++){
                if ( mes.charAt(i) == '\n' ){
                    log.delete(0,log.length());
                    log.append(now_timestamp);
                    log.append(" [");
                    log.append(skind);                
                    log.append("] ");
                    log.append(spaces);
                    log.append(prefix);

                    log.append(line);
                    log.append('\n');
                    output.write(log.substring(0).getBytes());
                    line = "";
                }else{
                    line = line.concat(mes.substring(i,i+1));
                }
            }
            // Text after the last '\n' is still written with a newline added, so input without a
            // trailing newline loses nothing.
            if ( line.length() != 0 ){
                log.delete(0,log.length());
                log.append(now_timestamp);
                log.append(" [");
                log.append(skind);                
                log.append("] ");
                log.append(spaces);
                log.append(prefix);
                
                log.append(line);
                log.append('\n');
                output.write(log.substring(0).getBytes());
            }
        }catch(IOException e){
            e.printStackTrace();
        }
    } 
    
    /**
    *        指定したファイルの内容を出力します。<br>
    *   each line of a file
    */
    public  void  vprintf_file( int kind,String filename,String prefix ){
        if (!v_message_wanted(kind)) return;
        try{
            String now_timestamp  = PublicFunctions.timestamp();
            String skind          = v_format_kind(kind);    
            // FileReader uses the default charset. A missing file throws FileNotFoundException,
            // which the catch below prints, and nothing is written.
            BufferedReader br = new BufferedReader(new FileReader(filename));
            if (br==null) return;
            String line = "";
            // readLine strips line terminators, so each line gets its '\n' back here, all under
            // the one timestamp taken before reading.
            while ( (line = br.readLine())!=null ){
                log.delete(0,log.length());
                log.append(now_timestamp);
                log.append(" [");
                log.append(skind);                
                log.append("] ");
                log.append(spaces);
                log.append(prefix);
                log.append(line);
                log.append('\n');
                output.write(log.substring(0).getBytes());
            }
            br.close();
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    
    /**
     * The printf methods only forward to the v-prefixed ones, so subclasses override those to
     * change the behaviour.
     */
    public void printf(int kind,String mes){
        vprintf(kind,mes);
    }
    public void printf_multiline(int kind,String mes,String prefix){
        vprintf_multiline(kind,mes,prefix);
    }
    public void printf_file(int kind,String filename,String prefix){
        vprintf_file(kind,filename,prefix);
    }

    
    protected String v_format_kind(int kind){
        // The empty label yields lines such as "<timestamp> [] text".
        return "";
    }
    protected boolean v_message_wanted(int kind){
        return true;
    }
        


}
