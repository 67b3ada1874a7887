/*
 * Static helpers that turn a response stream into a String or a byte array. The private
 * constructor prevents anyone from creating an instance.
 */
package de.rendavia.mticket.network;

import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.services.resources.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class HttpUtils
{
    private static final String TAG = "HttpUtils";

    /**
     * private constructor to prevent object creation of this utility class
     */
    private HttpUtils()
    {
    }

    /**
     * Reads and closes the stream; a null stream (e.g. no error body) gives null.
     */
    public static String convertInputStreamToString(InputStream inputStream)
    {
        if (inputStream == null)
        {
            return null;
        }
        return FileUtils.readToString(inputStream);
    }

    /**
     * Reads the stream to its end without closing it. A null stream gives an empty array; a read
     * error is logged and the bytes read until then are returned.
     */
    public static byte[] convertInputStreamToByteArray(InputStream inputStream)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (inputStream != null)
        {
            // Reads in chunks of 8192 bytes until read returns -1 at the end of the stream.
            byte[] buffer = new byte[8192];
            int count;
            try
            {
                while ((count = inputStream.read(buffer)) != -1)
                {
                    // Writes only count bytes, because a read, especially the last one, may fill
                    // just part of the buffer.
                    out.write(buffer, 0, count);
                }
            }
            catch (IOException e)
            {
                // After a failure the loop has stopped, so a caller cannot tell a cut-off body
                // from a complete one by the result alone.
                LogCat.stackTrace(TAG, "convertInputStreamToByteArray", e);
            }
        }
        return out.toByteArray();
    }
}
