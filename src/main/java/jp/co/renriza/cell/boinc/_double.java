/*
 * Mutable double holder that parse_double fills through its argument; defaults to 0.0.
 */
package jp.co.renriza.cell.boinc;

public class _double{
	public _double(){
		value = 0.0;
	}
	public _double(double val){
		value = val;
	}
	public double value = 0.0;
}
