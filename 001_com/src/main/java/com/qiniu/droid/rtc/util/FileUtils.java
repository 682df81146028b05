/*
 * Reads a whole text file into a String using the platform default charset, logging and returning
 * null on any I/O failure.
 */
package com.qiniu.droid.rtc.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public final class FileUtils {
    /**
     * Returns the file's lines, each followed by a newline, or null if it can't be read.
     */
    public static String readFile(File file) {
        StringBuilder content = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // readLine strips \n, \r\n or \r, so every line end becomes \n and a file without
                // a final newline gains one; an empty file gives "".
                content.append(line).append("\n");
            }
        } catch (IOException e) {
            RtcLog.error("Error on reading file " + file.getName());
            return null;
        }
        return content.toString();
    }
}
