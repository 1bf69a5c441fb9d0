// Stand-in for the file helpers of the foundation library (not published); written for this
// module from its callers.
package org.brarimex.foundation3.io.utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Finds files by extension.
 */
public class DirectoryUtils {

    /**
     * The existing files among the names that have one of the extensions; a folder gives its
     * files with those extensions, searched to any depth, in name order.
     */
    public static List<String> enumerateFiles(List<String> names, String[] extensions) {
        List<String> files = new ArrayList<>();
        for (String name : names) {
            addFiles(new File(name), extensions, files);
        }
        return files;
    }

    private static void addFiles(File file, String[] extensions, List<String> files) {
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            Arrays.sort(children);
            for (File child : children) {
                addFiles(child, extensions, files);
            }
            return;
        }
        for (String extension : extensions) {
            if (file.isFile() && file.getName().endsWith("." + extension)) {
                files.add(file.getPath());
                return;
            }
        }
    }
}
