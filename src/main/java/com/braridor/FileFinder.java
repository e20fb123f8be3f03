/*
 * Returns the most recently modified file in a directory whose lower-cased name ends with ext, or
 * null when nothing matches. A missing directory is first created with mkdir, which makes one
 * level only.
 */
package com.braridor;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public final class FileFinder {

	public static File findLatestFile(File myDir,String ext){ 
		SuffixFilter filter = new SuffixFilter(ext);
		File matchedFile = null;
		if(!myDir.exists()){
			myDir.mkdir();
		}
		File[] allFiles = myDir.listFiles(filter);
		// listFiles gives null when the path is not a directory or cannot be listed, and in that
		// case the result stays null.
		if(allFiles!=null){
			if(allFiles.length!=0){
				ArrayList<File> fileList = new ArrayList<File>();
				for(int u=0;u<allFiles.length;u++){
					fileList.add(allFiles[u]);
				}
				// The comparator orders files newest first, so index 0 is the latest.
				Collections.sort(fileList,new ModifiedTimeComparator());
				matchedFile= fileList.get(0);
			}
		}
		return matchedFile;
	}
}
