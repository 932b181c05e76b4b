/*
 * Sorts an array of files with directories first, then by case-insensitive name. getSortedFiles
 * wraps each File in a FileWrapper, sorts the wrappers with Arrays.sort through compareTo, and
 * unwraps them into a new array.
 */
package com.js.jscom.utils;

import java.io.File;
import java.util.Arrays;

public class FileWrapper implements Comparable<Object> {

    public static File[] getSortedFiles(File[] files){
        // A null input, as File.listFiles gives for an unreadable directory, yields an empty array
        // rather than null.
        if (files==null)
            return new File[0];
        FileWrapper[] arr = convert(files);
        Arrays.sort(arr);
        return convert(arr);
    }
    private static FileWrapper[] convert(File[] files){
        FileWrapper[] arr = new FileWrapper[files.length];
        for (int i = 0; i<files.length; i++){
            arr[i] = new FileWrapper(files[i]);
        }
        return arr;
    }
    private static File[] convert(FileWrapper[] fileWrappers){
        File[] arr = new File[fileWrappers.length];
        for (int i = 0; i<fileWrappers.length; i++){
            arr[i] = fileWrappers[i].getFile();
        }
        return arr;
    }

    private File file;

    public FileWrapper(File file){
        this.file = file;
    }
    @Override
    public int compareTo(Object obj) {
        // Unchecked cast, so comparing against anything but a FileWrapper throws
        // ClassCastException.
        FileWrapper other = (FileWrapper) obj;
        if(file.isDirectory() && !other.getFile().isDirectory()) {
            return (-1);
        } else if(!file.isDirectory() && other.getFile().isDirectory()) {
            return (+1);
        } else if(file.getName().compareToIgnoreCase(other.getFile().getName()) > 0) {
            return (+1);
        } else if(file.getName().compareToIgnoreCase(other.getFile().getName()) < 0) {
            return (-1);
        } else {
            return (0);
        }
    }

    public File getFile() {
        return file;
    }
}
