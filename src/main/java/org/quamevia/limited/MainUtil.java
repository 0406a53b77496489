/*
 * Static helpers used by MainActivity. They filter its cached file collections with a regex and
 * turn files into short display strings, names without extensions, or positions in a list. They
 * also save and restore one serialized MainActivity.Internal object in "resume.bak" inside a cache
 * directory. loadResume treats an unreadable file as disposable: it deletes the file and falls
 * back to the caller's default.
 */
package org.quamevia.limited;

import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.quamevia.tool.ToolKit;

class MainUtil {

    private static final String RESUME_BAK = "resume.bak";

    /**
     * Walks activity.CACHE_BY_PATH and keeps only regular files whose full path contains a match
     * for nameFilter; find() is used, so the pattern need not match the whole path.
     */
    static File[] searchCacheSimple(MainActivity activity, Pattern nameFilter) {
        List<File> result = new ArrayList<>();
        for (File f : activity.CACHE_BY_PATH) {
            if (f.isFile()) {
                String uri = f.getPath();
                if (nameFilter.matcher(uri).find()) {
                    result.add(f);
                }
            }
        }
        return result.toArray(new File[0]);
    }

    /**
     * Same filter as searchCacheSimple, applied to the values of activity.CACHE_BY_NAME.
     */
    static File[] searchCacheByName(MainActivity activity, Pattern nameFilter) {
        List<File> result = new ArrayList<>();
        for (File f : activity.CACHE_BY_NAME.values()) {
            if (f.isFile()) {
                String uri = f.getPath();
                if (nameFilter.matcher(uri).find()) {
                    result.add(f);
                }
            }
        }
        return result.toArray(new File[0]);
    }

    static String[] short2PartPath(File[] files) {
        String[] shorts = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            shorts[i] = short2PartPath(files[i]);
        }
        return shorts;
    }

    /**
     * Counts slashes by deleting every run of non-slash characters. For example,
     * "/storage/emulated/0/a.txt" has 4 slashes, so two passes remove "/storage" and "/emulated",
     * and substring(1) gives "0/a.txt". An empty path makes substring(1) throw.
     */
    static String short2PartPath(File file) {
        int orig = 2;
        String str = file.getPath();
        int slash = str.replaceAll("[^/]+", "").length();
        String result = str;
        // keep only the last two path parts
        // /storage/emulated/0
        // /data/user/0
        while (orig < slash) {
            // Each pass strips one leading "/segment" and lowers the count, stopping when two
            // slashes remain.
            result = result.replaceFirst("^/[^/]+", "");
            slash--;
        }
        return result.substring(1);
    }

    /**
     * Opposite of the search filters: drops every file whose path contains a match for argument.
     */
    static File[] excludePath(File[] files, Pattern argument) {
        List<File> result = new ArrayList<>();
        for (File file : files) {
            String path = file.getPath();
            if (!argument.matcher(path).find()) {
                result.add(file);
            }
        }
        return result.toArray(new File[0]);
    }

    static String[] path2FileName(File[] files) {
        String[] args = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            args[i] = files[i].getName();
        }
        return args;
    }

    static String[] removeExtension(String[] name) {
        String[] shorts = new String[name.length];
        for (int i = 0; i < name.length; i++) {
            shorts[i] = removeExtension(name[i]);
        }
        return shorts;
    }

    static String removeExtension(String name) {
        // Removes the last dot and everything after it, so "a.b.txt" becomes "a.b" and ".bashrc"
        // becomes "". A name without a dot is returned unchanged.
        return name.replaceFirst("[.][^.]*?$", "");
    }

    /**
     * Returns a one-element array holding the index of the first element equal to position;
     * chose({5,7,9}, 7) gives {1}. When nothing matches, the result is {0}, the same as a match at
     * the first element.
     */
    static int[] chose(int[] args, int position) {
        int[] result = new int[1];
        for (int cursor = 0; cursor < args.length; cursor++) {
            if (args[cursor] == position) {
                result[0] = cursor;
                break;
            }
        }
        return result;
    }

    /**
     * String form of chose, comparing with equals; a null element throws NullPointerException when
     * it is reached.
     */
    static int[] chose(String[] args, String chose) {
        int[] result = new int[1];
        for (int cursor = 0; cursor < args.length; cursor++) {
            if (args[cursor].equals(chose)) {
                result[0] = cursor;
                break;
            }
        }
        return result;
    }

    /**
     * Every path that does not return an object deletes the file and returns defaultObject. That
     * covers a missing file, a class mismatch (which is ignored silently) and any other failure
     * (which shows an error dialog and a toast).
     */
    static MainActivity.Internal loadResume(MainActivity activity, File cacheDir, MainActivity.Internal defaultObject) {
        try {
            File file = new File(cacheDir, MainUtil.RESUME_BAK);
            if (file.exists()) {
                ObjectInputStream ois = new ObjectInputStream(new FileInputStream(file));
                try {
                    // The finally block closes the stream even when readObject or the cast fails.
                    return (MainActivity.Internal) ois.readObject();
                } finally {
                    ois.close();
                }
            }
        } catch (ClassNotFoundException | InvalidClassException ignored) {
            // class change force delete resume file
        } catch (Throwable r) {
            ToolKit.errorDialog(activity, r);
            Toast.makeText(activity, "'" + RESUME_BAK + "' has changed", Toast.LENGTH_SHORT).show();
        }
        ToolKit.delete(cacheDir, MainUtil.RESUME_BAK);
        return defaultObject;
    }

    /**
     * Overwrites "resume.bak" with the serialized object. On any failure it deletes the possibly
     * partial file, so a later loadResume cannot read a truncated object, and then shows an error
     * dialog.
     */
    static void resume(MainActivity activity,
                       File cacheDir,
                       MainActivity.Internal any) {
        try {
            File file = new File(cacheDir, MainUtil.RESUME_BAK);
            ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(file));
            try {
                oos.writeObject(any);
            } finally {
                oos.close();
            }
        } catch (Throwable r) {
            ToolKit.delete(cacheDir, MainUtil.RESUME_BAK);
            ToolKit.errorDialog(activity, r);
        }
    }

}
