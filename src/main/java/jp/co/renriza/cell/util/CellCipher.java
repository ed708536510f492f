/*
 * Encrypts and decrypts strings and files with Blowfish, using the provider's default mode and
 * padding and a key taken from a String. Each public method first calls init_blowfish_cipher,
 * which replaces the shared sksSpec and cipher fields, then runs the data through that cipher.
 * Because those fields are shared, one instance should not run two operations at once. The file
 * methods stream through blowfish_process_toFile and return false only when a file cannot be
 * opened.
 */
package jp.co.renriza.cell.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class CellCipher {

	private SecretKeySpec sksSpec;
    private Cipher        cipher;
    private static final int BUFFER_SIZE = 8192;

    /**
     * Encrypts the text's bytes in the platform default charset with one doFinal call;
     * decrypt_blowfish(byte[], String) decodes with the same default, so a round trip assumes both
     * sides share it.
     */
    public byte[] encrypt_blowfish( String text, String key )
        throws java.security.NoSuchAlgorithmException
        ,      javax.crypto.NoSuchPaddingException
        ,      java.security.InvalidKeyException
        ,      javax.crypto.BadPaddingException
        ,      javax.crypto.IllegalBlockSizeException
        ,      java.lang.SecurityException
        {

            init_blowfish_cipher( key, Cipher.ENCRYPT_MODE );
            byte[] encrypted;

            encrypted = cipher.doFinal( text.getBytes() );

            return encrypted;
        }

    /**
     * Builds a new Cipher on each call, so no state from an earlier operation carries over. The
     * key is the string's default-charset bytes; a length the provider rejects for Blowfish raises
     * InvalidKeyException from init.
     */
    private void init_blowfish_cipher( String key, int mode )
        throws java.security.NoSuchAlgorithmException
        ,      javax.crypto.NoSuchPaddingException
        ,      java.security.InvalidKeyException
        {
            sksSpec = new SecretKeySpec( key.getBytes(), "Blowfish" );
            cipher  = Cipher.getInstance( "Blowfish" );
            cipher.init( mode, sksSpec );
        }

    public String decrypt_blowfish( byte[] encrypted, String key )
        throws java.security.NoSuchAlgorithmException
        ,      javax.crypto.NoSuchPaddingException
        ,      java.security.InvalidKeyException
        ,      javax.crypto.BadPaddingException
        ,      javax.crypto.IllegalBlockSizeException
        ,      java.lang.SecurityException
        {
            init_blowfish_cipher( key, Cipher.DECRYPT_MODE );

            byte[] decrypted;
            decrypted = cipher.doFinal( encrypted );

            return new String( decrypted );
        }


    /**
     * Returns false if either file cannot be opened and true once all output is written; read,
     * write and cipher errors are thrown instead.
     */
    public boolean encrypt_blowfish( File inFile, File outFile, String key)
    throws java.security.NoSuchAlgorithmException
    ,      javax.crypto.NoSuchPaddingException
    ,      java.security.InvalidKeyException
    ,      javax.crypto.BadPaddingException
    ,      javax.crypto.IllegalBlockSizeException
    ,      java.lang.SecurityException
    ,      java.io.IOException
    {

        init_blowfish_cipher( key, Cipher.ENCRYPT_MODE );

        return blowfish_process_toFile( inFile, outFile, key);
    }

    /**
     * Streams the file through the cipher the caller prepared, in 8192-byte chunks. doFinal then
     * handles the buffered tail, adding padding when encrypting and checking it when decrypting.
     */
    private boolean blowfish_process_toFile( File inFile, File outFile, String key)
    throws java.security.NoSuchAlgorithmException
    ,      javax.crypto.NoSuchPaddingException
    ,      java.security.InvalidKeyException
    ,      java.io.IOException
    ,      javax.crypto.IllegalBlockSizeException
    ,      javax.crypto.BadPaddingException
    {
        byte[] buf = new byte[BUFFER_SIZE];


        FileInputStream in = null;
        FileOutputStream out = null;
        // If the input opens but the output does not, the catch closes the input; if the input
        // fails, in is still null.
        try {
            in  = new FileInputStream( inFile );
            out = new FileOutputStream( outFile );
        } catch( FileNotFoundException fnfe) {
            // ファイルが存在しなければエラー
            fnfe.printStackTrace();
            if( in != null) {
                try{in.close();} catch( IOException ie) {ie.printStackTrace();}
            }
            return false;
        }

        try { // inをcloseするため

            while( true ) {
                int size = in.read( buf );
                if( size < 0 ) {
                    break;
                }
                // update can return null or an empty array while less than a full block is
                // buffered, so only non-empty results are written.
                byte[] processed = cipher.update( buf, 0, size );

                if(  (processed != null)
                   && (processed.length > 0) ) 
                {
                    out.write( processed );
                }
            }

            // When decrypting, a padding error here is thrown after earlier chunks were already
            // written; finally still closes both streams.
            byte[] processed = cipher.doFinal();
            if(  (processed != null)
               && (processed.length > 0) ) 
            {
                out.write( processed );
            }
            return true;

        } finally {
            if( out != null ) {
                out.close();
            }
            if( in  != null ) {
                in.close();
            }
        }
    }

    /**
     * Same stream path as the file encrypt method, with the cipher in decrypt mode.
     */
    public boolean decrypt_blowfish( File inFile, File outFile, String key)
    throws java.security.NoSuchAlgorithmException
    ,      javax.crypto.NoSuchPaddingException
    ,      java.security.InvalidKeyException
    ,      javax.crypto.BadPaddingException
    ,      javax.crypto.IllegalBlockSizeException
    ,      java.lang.SecurityException
    ,      java.io.IOException
    {

        init_blowfish_cipher( key, Cipher.DECRYPT_MODE );

        return blowfish_process_toFile( inFile, outFile, key);
    }

}
