package com.dalvatix;

import android.graphics.Bitmap;
import android.os.Environment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public final class ImageFileUtils {
    /**
     * A helper method to save a bitmap to a JPEG file.
     *
     * @param bitmap    bitmap the input bitmap
     * @param directory directory of the save location
     *
     * @param filename  filename the filename of the destination
     */
    public static boolean saveBitmap(Bitmap bitmap, File directory, String filename) {
        File file = new File(directory, filename);

        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();

            return true;

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * A helper method to check if a folder can be written.
     *
     * @param directory directory of the save location
     */
    public static boolean canWriteToDir(File directory) {
        boolean canWrite = false;
        if (directory.isDirectory() || directory.mkdirs()) {
            File file = new File(directory, "testw");
            try {
                if (file.createNewFile()) {
                    file.delete();
                    canWrite = true;
                }
            } catch (IOException ignored) {
            }
        }

        return canWrite;
    }

    public static boolean canWriteToExternalDir(String dirname) {
        // set file path
        String extStorageDirectory = Environment.getExternalStorageDirectory().toString();
        String filepath = extStorageDirectory + "/" + dirname;

        // set file name
        File file = new File(filepath);

        boolean canWrite = false;

        // create the folder if it does not exist
        if (file.isDirectory() || file.mkdirs()) {
            // get name of testfile
            file = new File(file, "testw");

            try {
                if (file.createNewFile()) {
                    // delete if succesful
                    file.delete();
                    canWrite = true;
                }
            } catch (IOException ignored) {

            }
        }

        return canWrite;
    }
}
