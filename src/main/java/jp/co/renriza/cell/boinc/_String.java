/*
 * Mutable String holder that parse helpers fill through an argument; starts empty.
 */
package jp.co.renriza.cell.boinc;

public class _String{
	public String value = "";
	public _String(){
		value = "";
	}
	public _String(String val){
		value = val;
	}
}
