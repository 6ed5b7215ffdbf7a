/*
 * Provides file helpers: creating a file together with its missing parent folders, and reading
 * every line of a reader into a list.
 */
package com.taobao.vipserver.client.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

public class IOUtils {

    public static void makeSureParentDirExists(String path) {
        File parent = new File(path).getParentFile();
        // A bare name such as "a.txt" has no parent, so no folder is made. A false result from
        // mkdirs is not reported.
        if (parent != null) {
            parent.mkdirs();
        }
    }

    /**
     * Creates the file, and any folders above it that are missing.
     */
    public static void createFileIfNessary(String path) throws IOException {
        File file = new File(path);
        // An existing file is left untouched. The result of createNewFile is ignored.
        if (!file.exists()) {
            makeSureParentDirExists(path);
            file.createNewFile();
        }
    }

    public static List<String> readLines(Reader input) throws IOException {
        BufferedReader reader = new BufferedReader(input);
        List<String> lines = new ArrayList<String>();
        String line;
        while ((line = reader.readLine()) != null) {
            lines.add(line);
        }
        // Closing the BufferedReader also closes the reader passed in. If readLine throws, the
        // close is skipped.
        reader.close();
        return lines;
    }
}
