/*
 * Binds a Messages object to one message kind so callers can print without passing the kind each
 * time. inc and dec forward to the shared Messages and return this for chaining.
 */
package jp.co.renriza.cell.boinc;

public class ScopeMessages
{
    private Messages messages;
    private int kind;
    
    public ScopeMessages(Messages messages, int kind){
    	this.messages = messages;
    	this.kind = kind;
    }
    
    public ScopeMessages inc(){
    	messages.inc();
    	return this;
    }
    
    public ScopeMessages dec(){
    	messages.dec();
    	return this;
    }
    
    public void printf(String mes){
    	messages.vprintf(kind, mes);
    }

    public void printf_multiline(String mes, String prefix){
    	messages.vprintf_multiline(kind, mes, prefix);
    }

    public void printf_file(String filename, String prefix){
    	messages.vprintf_file(kind, filename, prefix);
    }
}
