package jp.co.renriza.cell.boinc;

import java.io.File;

// Routines for listing the files of a directory.
public class DirScanner {
	private String dir;
	private boolean first;
	private File[]  dirp;
	private int		index;
    
    // construct DirScanner object
	public DirScanner(String path){
		File dir = null;
		
		// if path is not a directory, the scanner stays empty
        if( !(dir = new File(path)).isDirectory()){
        	return;
        }
        
        // store directory entries in member variable
        this.dirp = dir.listFiles();

        // set index for scan
        this.index = 0;
   }

   // scan a directory for the next regular file, skipping names starting with "."
   // returns false when no more.
   public boolean scan(final _String nameRef){
        if (this.dirp == null) {
            return false;
        }
        // get next entry
    	try {
	        File dp;
	        // Walks forward until a regular file whose name does not start with "."; index always
	        // moves past the returned entry, so each name comes back once.
	        do {
	        	dp = this.dirp[this.index];
	        	this.index++;
	        } while(!(dp.isFile() && !dp.getName().startsWith(".")));
	        nameRef.value =  dp.getName();
	        return true;
    	} catch(ArrayIndexOutOfBoundsException aiob){
    		return false;
    	}
   }

}
