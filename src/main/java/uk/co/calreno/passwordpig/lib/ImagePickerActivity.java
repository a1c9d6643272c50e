/*
 * Chains a camera shot or a gallery pick into a square crop using the Crop library, then passes
 * the cropped file to the subclass's handleBitmap. onActivityResult routes by request code: a
 * gallery result crops the returned URI, a camera result crops tempFile, and a crop result
 * delivers the output file. skipTimer is shared with subclasses and is cleared when a crop
 * completes or any step is cancelled.
 */
package uk.co.calreno.passwordpig.lib;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;

import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.io.IOException;

public abstract class ImagePickerActivity extends AppCompatActivity
{

    public final int ACTIVITY_SELECT_IMAGE = 100;
    public final int CAMERA_REQUEST = 101;
    protected File tempFile = null;

    /**
     * Set by subclasses before launching external screens; read in FragmentPopperActivity.onPause.
     */
    protected boolean skipTimer = false;
    public void setSkipTimer(boolean skipTimer)
    {
        this.skipTimer = skipTimer;
    }

    public abstract void handleBitmap(File file);

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK)
        {
            switch (requestCode)
            {
                case ACTIVITY_SELECT_IMAGE:
                    performCrop(data.getData());
                    break;
                case CAMERA_REQUEST:
                    performCrop(Uri.fromFile(tempFile));
                    break;
                case Crop.REQUEST_CROP:

                    // The crop screen hands back the file that performCrop gave it; saveImage
                    // is null if the process was restarted meanwhile.
                    handleBitmap(new File(Crop.getOutput(data).getPath()));
                    setSkipTimer(false);

                    break;
                default:
                    break;
            }
        }
        else if (resultCode == RESULT_CANCELED)
        {
            // Cancelling any step clears skipTimer; other non-OK result codes leave it unchanged.
            setSkipTimer(false);
        }
    }

    protected File createTemporaryFile()
    {
        int i = 0;
        // Uses a "fridge" folder on external storage, creating it if it does not exist.
        File fridgeDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/fridge/");
        if (!fridgeDir.exists())
        {
            fridgeDir.mkdir();
        }
        File file;
        // Returns the first img<i>.jpg name that does not exist yet, e.g. img2.jpg when img0 and
        // img1 exist; the file itself is not created.
        do
        {
            file = new File(fridgeDir, "img" + i++ + ".jpg");
        }
        while (file.exists());
        return file;
    }

    /**
     * Static, so the value is shared by all instances in the same process.
     */
    private static File saveImage;

    private void performCrop(Uri source)
    {

        saveImage = getTempFileCrop();

        // The crop output is capped at 300×300 pixels and fixed to a 1:1 square.
        Crop.of(source, Uri.fromFile(saveImage)).withMaxSize(300, 300).asSquare().withAspect(1, 1).start(this);
    }

    private File getTempFileCrop()
    {
        // The current time in milliseconds keeps names distinct; if createNewFile fails, the
        // exception is ignored and the file is still returned.
        File cropFile = new File(getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_DCIM), "temp_crop_" + System.currentTimeMillis() + ".jpg");
        try
        {
            cropFile.createNewFile();
        } catch (IOException e)
        {

        }
        return cropFile;
    }

}
