/*
 * Recovers data from an RSA block with PKCS #1 type 1 padding by applying the public key.
 * RSAPublicDecrypt checks the input size and has rsapublicfunc compute input^e mod n into a buffer
 * sized to the modulus. It then checks the padding and copies the payload into the caller's array.
 * Results are int status codes: ID_OK on success, otherwise RE_LEN or RE_DATA.
 */
package jp.co.renriza.cell.org;

import java.math.BigInteger;
import java.security.interfaces.RSAPublicKey;

public class RSAeuro {

	/**
	 * Status codes: 4 << 8 is 1024, so each one is 1024 plus an offset and never equals ID_OK;
	 * only RE_LEN and RE_DATA are returned here.
	 */
	private static final int RE_CONTENT_ENCODING                = (4 << 8);	
	private static final int RE_DATA                            = ((4 << 8) + 1); 	
	private static final int RE_DIGEST_ALGORITHM                = ((4 << 8) + 2);
	private static final int RE_ENCODING                        = ((4 << 8) + 3);
	private static final int RE_KEY                             = ((4 << 8) + 4);
	private static final int RE_KEY_ENCODING                    = ((4 << 8) + 5);  
	private static final int RE_LEN                             = ((4 << 8) + 6);  
	private static final int RE_MODULUS_LEN                     = ((4 << 8) + 7);  
	private static final int RE_NEED_RANDOM                     = ((4 << 8) + 8);  
	private static final int RE_PRIVATE_KEY                     = ((4 << 8) + 9);  
	private static final int RE_PUBLIC_KEY                      = ((4 << 8) + 10); 
	private static final int RE_SIGNATURE                       = ((4 << 8) + 11); 
	private static final int RE_SIGNATURE_ENCODING              = ((4 << 8) + 12); 
	private static final int RE_ENCRYPTION_ALGORITHM            = ((4 << 8) + 13); 
	private static final int RE_FILE			= ((4 << 8) + 14); 
	private static final int ID_OK = 0;
	private static final int ID_ERROR = 1;
	
	private static final int MD5_LEN = 64;
	
	public RSAeuro() {
		super();
	}


	public static int RSAPublicDecrypt (byte[] output, byte[] input, RSAPublicKey publicKey)
	{

		int modulusLen, status;
		byte[] pkcsBlock;
		int i, len;
		
		// Modulus size in bytes, rounded up: a 1024-bit modulus gives (1024 + 7) / 8 = 128.
		modulusLen = (publicKey.getModulus().bitLength() + 7) / 8;
		// For a 1024-bit modulus, toByteArray adds a sign byte and returns 129 bytes, so the block
		// is 128 bytes and matches modulusLen.
		pkcsBlock = new byte[publicKey.getModulus().toByteArray().length-1];

		if (input.length > modulusLen)
			return (RE_LEN);
		if ((status = rsapublicfunc (pkcsBlock, input, publicKey)) != 0)
			return (status);
		
		if (pkcsBlock.length != modulusLen)
			return (RE_LEN);

		// the leading zero byte is dropped by BigInteger, so the block starts at the block type
		if (pkcsBlock[0] != 1) {
			return (RE_DATA);
		}
		// Skips the 0xFF padding; i stops at the first other byte, which must be the zero
		// separator.
		for (i = 1; i < modulusLen-1; i++)
			if (pkcsBlock[i] != (byte) 0xff)
				break;
		// at least eight padding bytes, then the zero separator
		if (i < 9 || pkcsBlock[i++] != 0)
			return (RE_DATA);

		// Room check on the output array: with a 128-byte modulus an array of 117 bytes passes
		// (117 + 11 = 128) and 118 is rejected.
		if (output.length + 11 > modulusLen)
			return (RE_DATA);

		
		// Copies the shorter of the payload after the separator and the output array; output bytes
		// past that keep their old values.
		len = pkcsBlock.length - i < output.length ? pkcsBlock.length - i : output.length;
		for (int j=0;j<len;j++) {
			output[j] = pkcsBlock[i];
			i++;
		}

		return (ID_OK);
	}
	
	/**
	 * Reads input as an unsigned big-endian number and returns RE_DATA unless it is below the
	 * modulus. Otherwise it writes input^e mod n big-endian from output[0], cut to output.length.
	 */
	static int rsapublicfunc (byte[] output, byte[] input, RSAPublicKey publicKey)
	{

		BigInteger mBI = new BigInteger(1, input);
		BigInteger nBI = publicKey.getModulus();
		BigInteger eBI = publicKey.getPublicExponent();

		if (mBI.compareTo(nBI) >= 0)
			return (RE_DATA);
		
		BigInteger powmod = mBI.modPow(eBI, nBI);
		
		byte[] tmpoutput = powmod.toByteArray();
		int len;
		
		len = tmpoutput.length < output.length ? tmpoutput.length : output.length;
		for (int i=0;i<len;i++)
			output[i] = tmpoutput[i];

		return (ID_OK);
	}
	
}
