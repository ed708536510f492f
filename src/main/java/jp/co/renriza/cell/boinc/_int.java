/*
 * Mutable int holder used as an output argument, as by parse_int; defaults to 0.
 */
package jp.co.renriza.cell.boinc;

public class _int{
	public _int(){
		this.value = 0;
	}
	public _int(int val){
		this.value = val;
	}
	public int value = 0;
}
