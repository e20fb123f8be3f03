/*
 * Accepts file names whose lower-cased form ends with the stored suffix. The suffix itself is not
 * lower-cased, so it has to be given in lower case to match, for example ".png" for "A.PNG".
 */
package com.braridor;

import java.io.File;
import java.io.FilenameFilter;

final class SuffixFilter implements FilenameFilter {
    final String suffix;
    SuffixFilter(String ext){
        suffix = ext;
    }
    @Override
    public final boolean accept(File dir, String name) {
        if(name.toLowerCase().endsWith(suffix)){
        return true;
        }
        else{
        return false;
        }        
    }
}
