/*
 * Base activity that adds back-stack navigation, a login check, an inactivity timer and a
 * camera-or-gallery source dialog on top of ImagePickerActivity. On pause the application's
 * transition timer starts unless skipTimer is set; on resume it is stopped. When no user id is
 * stored or the user is not still logged in, the login screen is opened instead. Before launching
 * the camera or gallery, skipTimer is set so leaving for them does not start the timer; results
 * clear it again here and in ImagePickerActivity.
 */
package uk.co.calreno.passwordpig.lib;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import java.io.File;

import uk.co.calreno.passwordpig.R;
import uk.co.calreno.passwordpig.activities.LoginActivity;
import uk.co.calreno.passwordpig.models.AppUserItem;

public class FragmentPopperActivity extends ImagePickerActivity
{
    /**
     * Request code for a share intent; its result only clears skipTimer.
     */
    protected static final int SHARE_INTENT_RESULT = 89;

    private void goBack()
    {
        // Pops only while more than one entry remains; with one or none the activity finishes
        // instead, so the bottom entry is never popped.
        if (getSupportFragmentManager().getBackStackEntryCount() > 1)
        {
            getSupportFragmentManager().popBackStackImmediate();
            getSupportFragmentManager().executePendingTransactions();
        }
        else
        {
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            // The toolbar home button follows the same path as the back key.
            case android.R.id.home:
                goBack();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed()
    {
        goBack();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        Log.d(Constants.TAG_APP, "Resume on class " + this.getClass().getSimpleName());
        MyApplication app = (MyApplication) getApplication();

        // A stored user id of 0 or a cleared logged-in state sends the user to login. skipTimer is
        // set so the pause caused by finish does not start the timer; the timer is stopped in
        // either case.
        if (AppUserItem.getUserId(this) == 0 || !AppUserItem.getStillLoggedIn())
        {
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
            this.setSkipTimer(true);
            finish();
        }
        app.stopActivityTransitionTimer();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        Log.d(Constants.TAG_APP, "Paused on class " + this.getClass().getSimpleName());
        // The timer starts only when no external screen was launched on purpose.
        if (!this.skipTimer)
        {
            Log.d(Constants.TAG_APP, "timer starts " + this.getClass().getSimpleName());
            MyApplication app = (MyApplication) getApplication();
            app.startActivityTransitionTimer();
        }
    }

    public void showImageSelector()
    {
        final Dialog dialog = new Dialog(this, R.style.DialogStyle);
        LayoutInflater layoutInflater = getLayoutInflater();
        Window window = dialog.getWindow();
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        window.setGravity(Gravity.CENTER);
        View view = layoutInflater.inflate(R.layout.dialog_add_source, null);

        Button camera = (Button) view.findViewById(R.id.btn_camera);
        Button library = (Button) view.findViewById(R.id.btn_library);

        camera.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                dialog.dismiss();

                // The camera writes its photo into tempFile; ImagePickerActivity crops
                // Uri.fromFile(tempFile) when CAMERA_REQUEST returns.
                tempFile = createTemporaryFile();

                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempFile));
                FragmentPopperActivity.this.setSkipTimer(true);
                startActivityForResult(intent, CAMERA_REQUEST);
            }
        });

        library.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                dialog.dismiss();
                // The gallery result is read from the returned data URI, not from tempFile.
                tempFile = createTemporaryFile();
                Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                photoPickerIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempFile));
                photoPickerIntent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
                FragmentPopperActivity.this.setSkipTimer(true);
                startActivityForResult(photoPickerIntent, ACTIVITY_SELECT_IMAGE);
            }
        });

        dialog.setContentView(view);
        dialog.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The superclass handles camera, gallery and crop results; only the share code is handled
        // here.
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode)
        {
            case SHARE_INTENT_RESULT:
                this.setSkipTimer(false);
                break;
            default:
                break;
        }
    }

    /**
     * Cropped files are ignored unless a subclass overrides this.
     */
    @Override
    public void handleBitmap(File file)
    {
        // nothing
    }
}
