/*
 * Abstract base that builds a styled Dialog from a layout. The constructor inflates the view, lets
 * the subclass wire it up through initView, sets it as content and sizes the window. show, close
 * and setCancelable delegate to that dialog.
 */
package uk.co.calreno.passwordpig.lib;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Point;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;

import uk.co.calreno.passwordpig.R;

public abstract class MGDialog
{
    protected abstract void initView(Dialog dialog, View view);
    public String selected;
    public Dialog dialog;

    public MGDialog(Activity context, int layout, boolean isLandscape)
    {
        dialog = new Dialog(context, R.style.DialogStyle);
        LayoutInflater layoutInflater = context.getLayoutInflater();

        View view = layoutInflater.inflate(layout, null);
        // initView runs inside this constructor, before subclass field initializers have run.
        initView(dialog, view);
        dialog.setContentView(view);

        Window window = dialog.getWindow();

        // Get screen width
        Display display = window.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;

        // Landscape fills the width; otherwise the window is 80% of the display width, e.g. 1080
        // px gives 864 px.
        if (isLandscape) {
            window.setLayout(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT);
        } else {
            window.setLayout(
                    (int) (width * 0.8),
                    LayoutParams.WRAP_CONTENT);
        }
    }

    public void show()
    {
        this.dialog.show();
    }

    public void close()
    {
        this.dialog.dismiss();
    }

    public void setCancelable(boolean cancelable)
    {
        this.dialog.setCancelable(cancelable);
    }
}
