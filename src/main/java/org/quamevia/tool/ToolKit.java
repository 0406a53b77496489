/*
 * Shared Android helpers: error and information dialogs, streaming a file or a zip archive to disk
 * with progress callbacks, file copy, recursive deletion, whole-file text I/O and a version check.
 * Most file helpers wrap IOException in an unchecked RuntimeException. Several first create the
 * target's parent through getParent and makeDirectory, which throws when a path has no parent.
 * transfer and unZip report progress to an UnZipInterface after each chunk or entry. The Finish
 * buttons of the error dialogs end the given Activity.
 */
package org.quamevia.tool;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.TreeSet;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.quamevia.limited.R;

/**
 * Toolkit
 */
public class ToolKit {

    /**
     * Buffer byte size of Zip file I/O
     */
    private static final int ZIP_BUFFER_SIZE = 512 * 1024;

    /**
     * Binary file Transfer buffer size
     */
    private static final int TRANSFER_BUFFER_SIZE = 512 * 1024;

    /**
     * Error dialog max line
     */
    private static final int ERROR_MAX_LINE_NUMBER = 3;

    /**
     * Error dialog max line (detailed view)
     */
    private static final int ERROR_MAX_LINE_LONG_NUMBER = 256;

    /**
     * Error dialog
     *
     * @param context
     * @param e
     */
    public static void errorDialog(final Activity context, Throwable e) {
        Throwable cause;
        // Walks to the innermost cause, so the dialog shows the root exception rather than its
        // wrappers.
        for (cause = e; cause.getCause() != null; cause = cause.getCause()) {
            ;
        }
        final Throwable ex = cause;
        final String title = ex.getClass().getSimpleName();
        final StringBuilder sb = new StringBuilder();
        int i = 0;
        // The short view lists the message and at most three stack frames.
        for (StackTraceElement x : ex.getStackTrace()) {
            sb.append('\n');
            sb.append(x);
            if (++i >= ERROR_MAX_LINE_NUMBER) {
                break;
            }
        }
        new AlertDialog.Builder(context)
                .setIcon(R.drawable.err1)
                .setTitle(title)
                .setMessage(ex.getMessage() + "\n" + sb)
                .setPositiveButton(context.getResources().getText(R.string.Finish), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Ends the activity that showed the dialog.
                        context.finish();
                    }
                })
                .setNeutralButton(context.getResources().getText(R.string.More), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Reuses the shared builder: it is cleared, then refilled with up to 256
                        // frames and no message.
                        sb.setLength(0);
                        int i = 0;
                        for (StackTraceElement x : ex.getStackTrace()) {
                            sb.append('\n').append(x);
                            if (++i >= ERROR_MAX_LINE_LONG_NUMBER) {
                                break;
                            }
                        }
                        new AlertDialog.Builder(context)
                                .setIcon(R.drawable.err1)
                                .setTitle(title)
                                .setMessage(sb.toString())
                                .setNeutralButton(context.getResources().getText(R.string.Less), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Less rebuilds the short dialog from the root exception,
                                        // whose cause walk ends at once.
                                        errorDialog(context, ex);
                                    }
                                })
                                .setPositiveButton(context.getResources().getText(R.string.Finish), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        context.finish();
                                    }
                                })
                                .show();
                    }
                })
                .show();
    }

    /**
     * Information Dialog
     *
     * @param title
     * @param message
     */
    public static void informationDialog(final Activity context, CharSequence title, CharSequence message) {
        new AlertDialog.Builder(context)
                .setIcon(R.drawable.info)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(context.getResources().getText(R.string.OK), new DialogInterface.OnClickListener() {
                    // Only closes the dialog.
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }

    /**
     * Binary file Transfer
     *
     * @param context
     * @param input
     * @param output
     * @throws IOException
     */
    public static void transfer(UnZipInterface context, InputStream input, File output) throws IOException {
        byte[] buf = new byte[TRANSFER_BUFFER_SIZE];
        // The parent is created if missing, and any existing output is deleted first, recursively
        // if it is a directory.
        File parent = ToolKit.getParent(output);
        ToolKit.makeDirectory(parent);
        ToolKit.delete(output);
        FileOutputStream out = new FileOutputStream(output);
        try {
            int len;
            int position = 0;
            // Progress reports the running byte total with an empty folder name; after two full
            // 512 KiB chunks it is 1048576.
            while ((len = input.read(buf)) != -1) {
                out.write(buf, 0, len);
                out.flush();
                position += len;
                context.updateProgress("", position);
            }
        } finally {
            // Only the output is closed here; the input stream stays open for the caller.
            out.close();
        }
    }

    /**
     * Unzip
     *
     * @param context
     * @param basePath
     * @param home
     * @param zip
     * @throws IOException
     */
    public static void unZip(UnZipInterface context, InputStream zip, File basePath, String home) throws IOException {
        ZipInputStream input = new ZipInputStream(zip);
        byte[] buf = new byte[ZIP_BUFFER_SIZE];
        String folder = "";
        int position = 0;
        ZipEntry zipentry;
        // Entry names are resolved against basePath, so they must carry the home prefix: with home
        // "lib", "lib/a.awk" is accepted and "a.awk" is rejected. Canonical paths resolve ".."
        // before the check.
        File baseHome = new File(basePath, home);
        String canonicalHome = baseHome.getCanonicalPath();
        ToolKit.makeDirectory(baseHome);
        while ((zipentry = input.getNextEntry()) != null) {
            File output = new File(basePath, zipentry.getName());
            String canonicalOut = output.getCanonicalPath();
            // Every entry must resolve to basePath/home or inside it, or the whole extraction stops;
            // files already written stay.
            if (!canonicalOut.equals(canonicalHome) && !canonicalOut.startsWith(canonicalHome + File.separator)) {
                throw new IOException(new SecurityException(zipentry.getName()));
            }
            if (zipentry.isDirectory()) {
                // folder holds the last name part of the most recent directory entry and is
                // reported with every later entry.
                folder = output.getName();
                ToolKit.makeDirectory(output);
            } else {
                // Parent directories are not created here, so each file's directory must already
                // exist, for example from an earlier directory entry, or FileNotFoundException
                // ends the extraction; existing files are overwritten.
                FileOutputStream out = new FileOutputStream(output);
                try {
                    int len;
                    // read returns -1 at the end of the current entry, not of the archive.
                    while ((len = input.read(buf)) != -1) {
                        out.write(buf, 0, len);
                        out.flush();
                    }
                } finally {
                    out.close();
                }
            }
            // Counts entries, directories included.
            position++;
            context.updateProgress(folder, position);
        }
    }

    /**
     * Make a directory
     *
     * @param path
     */
    public static void makeDirectory(File path) {
        // Any existing path is accepted, even a regular file; mkdirs also creates missing
        // ancestors.
        if (!path.exists()) {
            if (!path.mkdirs()) {
                throw new RuntimeException(new IOException("mkdir: " + path));
            }
        }
    }

    /**
     * Copy file
     *
     * @param input
     * @param output
     */
    public static void copy(File input, File output) {
        byte[] buf = new byte[ZIP_BUFFER_SIZE];
        try {
            File parent = ToolKit.getParent(output);
            ToolKit.makeDirectory(parent);
            // Needs a writable parent and an output that is not a directory.
            if (parent.canWrite() && !output.isDirectory()) {
                FileInputStream in = new FileInputStream(input);
                try {
                    FileOutputStream out = new FileOutputStream(output);
                    try {
                        int len;
                        while ((len = in.read(buf)) != -1) {
                            out.write(buf, 0, len);
                            out.flush();
                        }
                    } finally {
                        out.close();
                    }
                } finally {
                    in.close();
                }
                // The copy counts as failed if the modification time cannot be set to the input's
                // or the lengths differ; the written file stays.
                if (!output.setLastModified(input.lastModified()) || input.length() != output.length()) {
                    throw new IOException("Copy failure: " + input);
                }
            } else {
                throw new IOException("Cannot write: " + output);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Recursive deletion
     *
     * @param path
     * @param fileName
     */
    public static void delete(File path, String fileName) {
        delete(new File(path, fileName));
    }

    /**
     * Recursive deletion
     *
     * @param path
     */
    public static void delete(File path) {
        // listFiles returns null for a file or a missing path, so those skip the loop.
        File[] files = path.listFiles();
        if (files != null) {
            for (File file : files) {
                // Depth first: the recursive call empties and removes a subdirectory, so the
                // exists check then skips it.
                if (file.isDirectory()) {
                    delete(file);
                }
                if (file.exists()) {
                    if (!file.delete()) {
                        // Stops at the first failure, keeping the deletions already done.
                        throw new RuntimeException(new IOException("delete: " + file));
                    }
                }
            }
        }
        // A missing path is a no-op.
        if (path.exists()) {
            if (!path.delete()) {
                throw new RuntimeException(new IOException("delete: " + path));
            }
        }
    }

    /**
     * Save String to file
     *
     * @param path
     * @param fileName
     * @param text
     */
    public static void putText(File path, String fileName, String text) {
        putText(new File(path, fileName), text);
    }

    /**
     * Save String to file
     *
     * @param path
     * @param text
     */
    public static void putText(File path, String text) {
        try {
            File parent = ToolKit.getParent(path);
            ToolKit.makeDirectory(parent);
            // Overwrites the file and encodes with the platform default charset.
            FileWriter out = new FileWriter(path);
            try {
                out.write(text);
                out.flush();
            } finally {
                out.close();
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Get parent directory
     *
     * @param path
     * @return
     */
    public static File getParent(File path) {
        File parent = path.getParentFile();
        // getParentFile is null for a bare relative name such as "a.txt" or for a root.
        if (parent == null) {
            throw new RuntimeException(new IOException("getParent: " + path));
        }
        return parent;
    }

    /**
     * Load String from file
     *
     * @param path
     * @param fileName
     * @return
     */
    public static String getText(File path, String fileName) {
        return getText(new File(path, fileName));
    }

    /**
     * Load String from file
     *
     * @param fileName
     * @return
     */
    public static String getText(String fileName) {
        return getText(new File(fileName));
    }

    /**
     * Load String from file
     *
     * @param path
     * @return
     */
    public static String getText(File path) {
        if (path.exists()) {
            // The whole file is buffered, and a single read must fill it, or an IOException is
            // thrown.
            byte[] buf = new byte[(int) path.length()];
            try {
                InputStream in = new FileInputStream(path);
                try {
                    if (buf.length != in.read(buf)) {
                        throw new IOException("Abnormal read data length");
                    }
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            // Decodes with the platform default charset.
            return new String(buf);
        }
        // A missing file gives "".
        return "";
    }

    /**
     * Sorted ascending file list (case-insensitive match)
     *
     * @param path
     * @param regex
     * @return
     */
    public static String[] getFiles(File path, String regex) {
        // The regex must match the whole name, ignoring case.
        Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
        File[] files = path.listFiles();
        // A missing path, a non-directory or an empty directory gives an empty array.
        if (files != null && files.length > 0) {
            // TreeSet sorts in natural String order, which is case-sensitive, so "B.awk" comes
            // before "a.awk".
            TreeSet<String> set = new TreeSet<String>();
            for (File file : files) {
                if (file.isFile()) {
                    String name = file.getName();
                    if (pattern.matcher(name).matches()) {
                        set.add(name);
                    }
                }
            }
            return set.toArray(new String[0]);
        }
        return new String[0];
    }

    /**
     * Check AWK library version
     *
     * @param context
     * @param path
     * @return
     */
    public static boolean checkVersion(final Activity context, File path) {
        if (path.exists()) {
            try {
                String packageName = context.getPackageName();
                // Compares the app's versionName with the trimmed file text, so a file holding
                // "1.2\n" matches version "1.2".
                String version = context.getPackageManager().getPackageInfo(packageName, 0).versionName;
                String text = ToolKit.getText(path).trim();
                return version.equals(text);
            } catch (PackageManager.NameNotFoundException unexpected) {
                // Shows the lookup failure, then falls through to false.
                ToolKit.errorDialog(context, unexpected);
            }
        }
        return false;
    }

}
