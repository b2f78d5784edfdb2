package com.evririo.lockscreen.utils;

import java.io.File;

public class FileUtils {

    /**
     * Recursively clears the directory, i.e. removes all files from a directory leaving the directory
     * intact
     *
     * @param dir the directory to clear
     */
    public static File clearDirectory(File dir) {
        // A missing path or a plain file is returned untouched.
        if (!dir.exists() || !dir.isDirectory()) {
            return dir;
        }

        String[] files = dir.list();
        for (int i = 0; i < files.length; i++) {
            boolean success = recursiveClearDir(new File(dir, files[i]));
            if (!success) {
                // Clearing stops at the first entry that cannot be deleted and leaves the rest.
                // The caller gets the directory back either way.
                break;
            }
        }
        return dir;
    }

    /**
     * Recursively clears given file by deleting it
     * @param file
     * @return {@code true} if the file was deleted successfully
     */
    public static boolean recursiveClearDir(File file) {
        // Children are deleted first because File.delete() fails on a non-empty directory. The
        // first failure aborts the whole walk.
        if (file.isDirectory()) {
            String[] children = file.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = recursiveClearDir(new File(file, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        return file.delete();
    }

    /**
     * Extracts the file name from the absolute file path
     * @param filePath to get the file name of
     * @return the file name of the file path, or empty string if given invalid file path
     */
    public static String getFileName(String filePath) {
        // split() drops trailing empty strings, so "/sdcard/img/a.png" gives "a.png", "a/b/" gives
        // "b", and "" gives "".
        String[] paths = filePath.split(File.separatorChar + "");
        if(paths == null || paths.length == 0) {
            return "";
        }
        return paths[(paths.length - 1)];
    }
}
