package de.rendavia.mticket.services.resources;

import android.content.Context;

import de.rendavia.mticket.common.LogCat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;

/**
 * Utility methods to deal with java.util.File and handling.
 */
public class FileUtils {

    /**
     * Just a tag string for logging.
     */
    private static final String TAG = "FileUtils";

    /**
     * Not meant to be instantiated.
     */
    private FileUtils() {
        // will never be called
    }

    /**
     * Creates all non existing parent directories of file.
     *
     * @param file A file whose parent directories should be created.
     */
    public static void createFileDirectories(File file) {
        // getParentFile returns null for a bare file name with no directory part, so in that case
        // nothing is created.
        File parent = file.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
    }

    /**
     * Deletes the file and then its parent directories, one after another,
     * as long as each deletion succeeds (i.e. the directories are empty).
     *
     * @param file The file which should be deleted.
     * @return True if file deletion was successful, false else.
     */
    public static boolean deleteWithParents(File file) {
        // File.delete only removes empty directories. The recursion therefore stops at the first
        // parent that still has entries. It can also stop at a root whose getParentFile is null.
        boolean result = file.delete();
        if (result) {
            FileUtils.deleteWithParents(file.getParentFile());
        }
        return result;
    }

    /**
     * @param digest The computed digest value.
     * @return A SHA1 string of the byte array.
     */
    private static String digestToString(byte[] digest) {
        StringBuilder sb = new StringBuilder();
        for (byte b : digest) {
            // adding 0x100 and dropping the first character yields two hex digits with leading zero
            sb.append(Integer.toString((b & 0xff) + 0x100, 16).substring(1));
        }
        return sb.toString();
    }

    /**
     * Gets the absolute file in the apps document folder.
     *
     * @param context The Android context.
     * @param file    A file without path or a path relative to
     *                {@link Context#getFilesDir()}.
     * @return a file with an absolute path to Context#getFilesDir.
     */
    public static File getAbsoluteFile(Context context, File file) {
        // Only the name is kept for a relative path. A path like "a/b.txt" ends up as
        // filesDir/b.txt, and the subdirectory is dropped.
        if (!file.isAbsolute()) {
            String path = context.getFilesDir().getAbsolutePath();
            return new File(path + File.separatorChar + file.getName());
        }
        return file;
    }

    /**
     * Adds all files contained in the directory and it's subdirectories to
     * result.
     *
     * @param dir    The directory to start search from.
     * @param result The resulting list.
     */
    public static void getFileList(File dir, Collection<File> result) {
        try {
            if (dir.exists()) {
                if (dir.isDirectory()) {
                    // listFiles can return null on an I/O error, and the loop below does not check
                    // for that.
                    File[] files = dir.listFiles();
                    for (File file : files) {
                        getFileList(file, result);
                    }
                } else {
                    // Only plain files are added. Directories are walked but never added
                    // themselves.
                    result.add(dir.getAbsoluteFile());
                }
            }
        } catch (SecurityException e) {
            LogCat.stackTrace(TAG, "getFileList", e);
        }
    }

    /**
     * @param rootDir The rootDir on the file.
     * @param sha1    The hash value of the file.
     * @return The path to file.
     */
    public static String getPathForSha1(String rootDir, String sha1) {
        // The 7 extra characters are two separators plus ".blob". This needs sha1 to have at least
        // 2 characters, otherwise the substring calls throw.
        int length = rootDir.length() + 7 + sha1.length();
        StringBuilder sb = new StringBuilder(length);
        sb.append(rootDir);
        sb.append(File.separatorChar);
        // The first two hash characters form a subdirectory. For example, root/ab/cdef….blob for
        // hash "abcdef…".
        sb.append(sha1, 0, 2);
        sb.append(File.separatorChar);
        sb.append(sha1, 2, sha1.length());
        sb.append(".blob");
        return sb.toString();
    }

    /**
     * Checks a file for the SHA1 digest.
     *
     * @param file the file to check.
     * @return A SHA1 string of the file.
     */
    public static String getSha1(File file) {
        // Returns null when the file is missing or cannot be read. Callers treat that as a
        // mismatch.
        MessageDigest digest;
        InputStream in = null;
        try {
            digest = MessageDigest.getInstance("SHA1");

            in = new FileInputStream(file);
            byte[] buffer = new byte[32768];
            int count;
            while ((count = in.read(buffer)) != -1) {
                digest.update(buffer, 0, count);
            }
            return FileUtils.digestToString(digest.digest());
        } catch (FileNotFoundException e) {
            LogCat.e(TAG, e.getMessage());
        } catch (Exception e) {
            LogCat.stackTrace(TAG, "getSha1", e);
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException ex) {
                LogCat.e(TAG, ex.getMessage());
            }
        }
        return null;
    }

    /**
     * Reads the contents of file and copies it into a string.
     *
     * @param is the InputStream to read the content from.
     * @return The content of the file reduced to string.
     */
    public static String readToString(InputStream is) {
        StringBuilder sb = new StringBuilder();
        // The reader uses the platform default charset, since no charset is given.
        InputStreamReader reader = new InputStreamReader(is);

        char[] buffer = new char[32768];
        int count;
        try {
            // The loop stops when read returns 0 or fewer characters, so it ends at end of stream
            // (-1).
            while ((count = reader.read(buffer)) > 0) {
                sb.append(buffer, 0, count);
            }
        } catch (IOException e) {
            LogCat.stackTrace(TAG, "readToString", e);
            // The finally block below still closes the stream before this null is returned.
            return null;
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                LogCat.stackTrace(TAG, "readToString", e);
            }
        }
        return sb.toString();
    }

    /**
     * Writes a InputStream to a file
     *
     * @param is         The source InputStream.
     * @param file       The target file.
     * @param computeSha Specifies wether the SHA1 digest should be computed.
     * @return Returns the SHA1 digest of the written file if the parameter
     * computeSha was true, else null.
     * @throws IOException If reading or writing fails.
     */
    public static String writeStreamToFile(InputStream is, File file, boolean computeSha) throws IOException {
        MessageDigest digest = null;
        // If SHA1 is unavailable, the file is still written but null is returned, just as when
        // computeSha is false.
        if (computeSha) {
            try {
                digest = MessageDigest.getInstance("SHA1");
            } catch (NoSuchAlgorithmException e) {
                LogCat.stackTrace(TAG, "writeStreamToFile", e);
                // something went wrong if we enter here.
            }
        }

        FileUtils.createFileDirectories(file);
        FileOutputStream fsOut = null;
        try {
            fsOut = new FileOutputStream(file);
            byte[] buffer = new byte[32768];
            int count;
            // The input stream is always closed here, even when writing fails. The caller does not
            // keep ownership of it.
            while ((count = is.read(buffer)) > 0) {
                fsOut.write(buffer, 0, count);
                if (digest != null) {
                    digest.update(buffer, 0, count);
                }
            }
            // The digest covers exactly the bytes written, so it matches the file without reading
            // it again.
            if (digest != null) {
                return digestToString(digest.digest());
            }
        } finally {
            try {
                if (fsOut != null) {
                    fsOut.close();
                }
            } catch (IOException e) {
                LogCat.e(TAG, e.getMessage());
            }
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                LogCat.e(TAG, e.getMessage());
            }
        }
        return null;
    }

}
