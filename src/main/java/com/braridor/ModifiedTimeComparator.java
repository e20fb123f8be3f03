/*
 * Orders files newest first by lastModified, returning only -1, 0 or 1 instead of the raw long
 * difference.
 */
package com.braridor;

import java.io.File;
import java.util.Comparator;

final class ModifiedTimeComparator implements Comparator<File>{
    @Override
    public final int compare(File f1,File f2){
        long item1 = f1.lastModified();
        long item2 = f2.lastModified();
        // If f1 was modified at 1000 and f2 at 2000, the result is 1000, which is positive, so f1
        // sorts after the newer f2.
        long result= item2-item1;
        if(result>0){
            return 1;
        }
        else if(result<0){
            return -1;
        }
        return 0;
    }
}
