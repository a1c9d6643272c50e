/*
 * Downloads a URL asynchronously with AsyncHttpClient and writes the whole response body into the
 * app's cache directory under a given file name, reporting to a listener. The listener's start
 * runs before the request. After a completed write, success and then end are called. A write error
 * reports FAIL_WRITE and a request failure reports FAIL_CONNECTION through failed, whose default
 * implementation calls end and logs.
 */
package uk.co.calreno.passwordpig.lib;

import android.content.Context;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.BinaryHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class FileDownloader
{
    /**
     * 3 × 60 × 1000 = 180000 ms, three minutes.
     */
    private static final int DEFAULT_TIMEOUT = 3 * 60 * 1000;

    public static abstract class FileDownloadResponseListener
    {
        /**
         * Codes handed to failed to tell a local write error from a request failure.
         */
        public static final int FAIL_WRITE = 0;
        public static final int FAIL_CONNECTION = 1;

        public void start() { }
        public abstract void success(String file_url, String file_title, File file);
        public void failed(String file_url, String file_title, int what)
        {
            end();
            Log.d(Constants.TAG_APP, "Failed URL: " + file_url);
            Log.d(Constants.TAG_APP, "Sorry, we were unable to retrieve file: " + file_title + " - " + what);
        }
        public void end() { }
    }

    private static boolean isInsideDirectory(File dir, File file) throws IOException
    {
        // The trailing separator stops a sibling directory with the same prefix from counting as
        // inside.
        String dirPath = dir.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(dirPath);
    }

    /**
     * Returns null for a null context; otherwise only builds the path under the cache directory
     * without creating a file.
     */
    public static File getFile(Context context, String fileName)
    {
        if (context == null)
        {
            return null;
        }

        File cache = context.getCacheDir();
        return new File(cache, fileName);
    }

    public static void downloadFile(final Context context, final String file_url, final String file_title, final FileDownloadResponseListener listener)
    {
        listener.start();

        Log.d("FF Downloader", "Downloading file: " + file_url);

        AsyncHttpClient client = new AsyncHttpClient();
        client.setUserAgent("Createadroid");
        client.setTimeout(DEFAULT_TIMEOUT);

        client.get(file_url ,new BinaryHttpResponseHandler()
        {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] binaryData)
            {
                try
                {
                    File file = FileDownloader.getFile(context, file_title);
                    // A name that resolves outside the cache directory, such as "../x", is
                    // reported as FAIL_WRITE and nothing is written.
                    if (!isInsideDirectory(context.getCacheDir(), file))
                    {
                        throw new IOException("Invalid file name: " + file_title);
                    }
                    // Overwrites any cached file with the same name; the body is held in memory as
                    // one byte array.
                    OutputStream os = new FileOutputStream(file);
                    try {
                        os.write(binaryData);
                    } finally {
                        os.close();
                    }
                    listener.success(file_url ,file_title, file);
                    listener.end();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    listener.failed(file_url, file_title, FileDownloadResponseListener.FAIL_WRITE);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
                // Status code and error are not passed on; every failure is reported as
                // FAIL_CONNECTION.
                listener.failed(file_url, file_title, FileDownloadResponseListener.FAIL_CONNECTION);
            }
        });
    }
}
