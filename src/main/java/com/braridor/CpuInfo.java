/*
 * Estimates the number of CPU cores by running cat on the sysfs online files for cpu1, cpu2 and so
 * on, stopping at the first file that can't be read or is empty. cpu0 is assumed to exist and is
 * counted as the starting 1, so the result ranges from 1 to 33.
 */
package com.braridor;

import java.io.InputStream;
import java.util.Scanner;

public final class CpuInfo {
    // counts consecutive cpuN/online entries that can be read
    public static int countCores(){
        // If cpu1 to cpu3 are readable and cpu4 is not, the count is 1+3=4.
        int cores = 1;
        for(int i=1; i<33; i++){
            String path="/sys/devices/system/cpu/cpu"+i+"/online";
            if(hasContent(path)){
                cores++;
            }
            else{
                break;
            }
        }
        return cores;
    }
    /**
     * Any failure, including a failure to start the process, counts the same as an empty file.
     */
    private static boolean hasContent(String path){
        try{
            String contents = readFile(path);
            if(contents.length()>0)return true;
        }
        catch(Exception e){
        }
        return false;
    }
    private static String readFile(String path) throws Exception{
        try{
            Process process = new ProcessBuilder("/system/bin/cat", path).start();
            InputStream output = process.getInputStream();
            String r = readAll(output);
            // The process is destroyed only after its output has been read to the end.
            process.destroy();
            return r;
        }
        catch(Exception ex){
            throw new Exception(ex);
        }
    }
    private static String readAll(InputStream is){
        StringBuilder sb = new StringBuilder();
        // Lines are joined without separators, which is enough because only non-emptiness is
        // checked.
        Scanner sc = new Scanner(is);
        while(sc.hasNextLine()){
            String o = sc.nextLine();
            sb.append(o);
        }
        sc.close();
        return sb.toString();
    }
}
