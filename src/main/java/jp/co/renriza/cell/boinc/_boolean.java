/*
 * Mutable boolean holder for passing a flag by reference; defaults to false.
 */
package jp.co.renriza.cell.boinc;

public class _boolean{
	public _boolean(){
		this.value = false;
	}
	public _boolean(boolean val){
		this.value = val;
	}
	public boolean value = false;
}
