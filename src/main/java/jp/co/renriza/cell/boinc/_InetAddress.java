/*
 * Mutable InetAddress holder; the no-argument constructor resolves a fixed host name and leaves
 * value null if that throws.
 */
package jp.co.renriza.cell.boinc;

import java.net.InetAddress;

public class _InetAddress {
	public _InetAddress(){
		try{
			value = InetAddress.getByName("google.com");
		}
		catch(Exception e){
			
		}
	}
	public _InetAddress(InetAddress addr){
		value = addr;
	}
	public InetAddress value;
}
