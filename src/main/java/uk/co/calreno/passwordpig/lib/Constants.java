/*
 * Holds the app's log tag and broadcast action name beside three static helpers: a byte-for-byte
 * copy between two files, a bitmap rotation, and a reset of a password field's font.
 */
package uk.co.calreno.passwordpig.lib;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * App-wide constants and small file, image and view helpers.
 */
public class Constants
{
    public static final String TAG_APP = "passwordpig";

    /**
     * Sent when a downloaded image has been saved.
     */
    public static final String BROADCAST_ACTION = "uk.co.calreno.passwordpig.IMAGE_SAVED";

    public static void copyFileUsingStream(File source, File dest) throws IOException
    {
        InputStream is = null;
        OutputStream os = null;
        try
        {
            is = new FileInputStream(source);
            os = new FileOutputStream(dest);
            byte[] buffer = new byte[1024];
            int length;
            // read returns -1 at end of file, which ends the loop; each pass writes only the bytes
            // just read, so the last partial buffer is copied exactly.
            while ((length = is.read(buffer)) > 0)
            {
                os.write(buffer, 0, length);
            }
        }
        finally
        {
            if (is != null)
                is.close();
            if (os != null)
                os.close();
        }
    }

    public static Bitmap rotateBitmap(Bitmap bitmap, int degrees)
    {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // The rotation is applied through createBitmap, which sizes the output to the rotated
        // bounds, so 90 degrees swaps width and height; filtering smooths the result.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * A password input type switches the field to a monospace font; this puts the normal one back.
     */
    public static void fixPasswordFieldFont(EditText editText)
    {
        editText.setTypeface(Typeface.DEFAULT);
        // The transformation is set again after the typeface so the text keeps showing as masked
        // characters.
        editText.setTransformationMethod(new PasswordTransformationMethod());
    }
}
