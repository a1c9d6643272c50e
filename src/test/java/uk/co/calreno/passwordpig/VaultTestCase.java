package uk.co.calreno.passwordpig;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.scottyab.aescrypt.AESCrypt;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import uk.co.calreno.passwordpig.activities.MainActivity;
import uk.co.calreno.passwordpig.lib.ImagePickerActivity;
import uk.co.calreno.passwordpig.models.AppUserItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Helpers of the vault tests: list rows, screens opened for a result, the stand-in's copy of the vault. */
public abstract class VaultTestCase extends AppTestCase
{
    private static Intent request;

    /** Adapter position of the list row whose title reads the given text, or -1. */
    static int position(Activity activity, String title)
    {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler_view);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++)
            if (title.equals(text(row(list, i), R.id.title)))
                return i;
        return -1;
    }

    static View row(Activity activity, String title)
    {
        int i = position(activity, title);
        assertTrue("no row " + title, i >= 0);
        return row((RecyclerView) activity.findViewById(R.id.recycler_view), i);
    }

    private static View row(RecyclerView list, int i)
    {
        list.scrollToPosition(i);
        shadowOf(Looper.getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(i).itemView;
    }

    static String text(View root, int id)
    {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static String text(Activity activity, int id)
    {
        return text(activity.getWindow().getDecorView(), id);
    }

    static String error(Activity activity, int id)
    {
        return String.valueOf(((TextView) activity.findViewById(id)).getError());
    }

    /** The drawable resource an image view was given, e.g. a row's sync icon. */
    static int drawable(View root, int id)
    {
        return shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** Follows the screen the given one started, keeping its request to answer in back(). */
    static Activity open(Activity from)
    {
        request = shadowOf(from).peekNextStartedActivity();
        return follow(from);
    }

    /** Hands the finished screen's result back to the one that opened it, as the system would. */
    static void back(Activity to, Activity from)
    {
        assertTrue(from.isFinishing());
        shadowOf(to).receiveResult(request, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        idle();
    }

    /** Waits while the screen's request is answered, or given up on when the server is down. */
    static void await(Activity screen)
    {
        for (int i = 0; i < 20 && !screen.isFinishing(); i++)
            idle();
        assertTrue(screen.isFinishing());
    }

    static void drawer(MainActivity main, int id)
    {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(id, 0);
        idle();
    }

    /** Opens the named template through the list's add button; returns the add screen. */
    static Activity openTemplate(MainActivity main, String template)
    {
        main.findViewById(R.id.fab).performClick();
        Activity add = open(main);
        row(add, template).performClick();
        idle();
        return add;
    }

    /** Adds an entry from a standard template through the list's add button; returns the add screen. */
    static Activity addEntry(MainActivity main, String template, String username, String password)
    {
        Activity add = openTemplate(main, template);
        type(add, R.id.input_username, username);
        type(add, R.id.input_password, password);
        add.findViewById(R.id.button_save).performClick();
        idle();
        return add;
    }

    /** Opens a new custom entry through the list's add button and types its title; returns the add screen. */
    static Activity addCustom(MainActivity main, String title)
    {
        Activity add = openTemplate(main, "Add a custom password");
        type(add, R.id.input_title, title);
        return add;
    }

    /** Adds a credit card through the list's add button; returns the add screen. */
    static Activity addCard(MainActivity main, String number, String name)
    {
        Activity add = openTemplate(main, "Credit Card");
        type(add, R.id.input_card_number, number);
        type(add, R.id.input_valid_from_date, "01/24");
        type(add, R.id.input_expiry_date, "01/29");
        type(add, R.id.input_name_on_card, name);
        add.findViewById(R.id.button_save).performClick();
        idle();
        return add;
    }

    /** Picks the category at the given position in the category dialog. */
    static void pickCategory(Activity activity, int position)
    {
        activity.findViewById(R.id.button_category).performClick();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = (ListView) dialog.findViewById(R.id.list);
        list.measure(0, 0);
        list.layout(0, 0, 500, 2000);
        shadowOf(list).performItemClick(position);
        idle();
    }

    /**
     * Takes a picture from the camera or the gallery for a custom entry; the crop screen writes its
     * square picture, in the given colour, where the app asked it to, and returns that file.
     */
    static File pickPicture(Activity activity, boolean camera, int colour) throws Exception
    {
        return pickPicture(activity, camera, colour, false);
    }

    /** As above; with restart, the app's process is started afresh while the crop screen is open. */
    static File pickPicture(Activity activity, boolean camera, int colour, boolean restart) throws Exception
    {
        shadowOf(activity.getApplication()).grantPermissions("android.permission.CAMERA", "android.permission.WRITE_EXTERNAL_STORAGE");
        activity.findViewById(R.id.image_upload).performClick();
        ShadowDialog.getLatestDialog().findViewById(camera ? R.id.btn_camera : R.id.btn_library).performClick();
        Intent source = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(camera ? MediaStore.ACTION_IMAGE_CAPTURE : Intent.ACTION_PICK, source.getAction());
        shadowOf(activity).receiveResult(source, Activity.RESULT_OK, camera ? null : new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        Intent crop = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.soundcloud.android.crop.CropImageActivity", crop.getComponent().getClassName());
        Bitmap picture = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        picture.eraseColor(colour);
        Uri output = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = new FileOutputStream(output.getPath()))
        {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        if (restart)
        {
            Field saved = ImagePickerActivity.class.getDeclaredField("saveImage");
            saved.setAccessible(true);
            saved.set(null, null);
        }
        shadowOf(activity).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, output));
        idle();
        return new File(output.getPath());
    }

    static String decrypt(String value) throws Exception
    {
        return AESCrypt.decrypt(AppUserItem.getAppSalt(RuntimeEnvironment.getApplication()), value);
    }

    /** The items the stand-in returns at the account's next login. */
    static JSONArray serverItems(String username) throws Exception
    {
        HttpURLConnection http = (HttpURLConnection) new URL(server.baseUrl() + "app_users/login").openConnection();
        http.setDoOutput(true);
        try (OutputStream out = http.getOutputStream())
        {
            out.write(("username=" + username + "&master_password=Secret123").getBytes("UTF-8"));
        }
        try (InputStream in = http.getInputStream(); Scanner s = new Scanner(in, "UTF-8"))
        {
            return new JSONObject(s.useDelimiter("\\A").next()).getJSONObject("Data").getJSONArray("items");
        }
    }

    /** The stand-in's last item with the given title, or null. */
    static JSONObject serverItem(String username, String title) throws Exception
    {
        JSONObject found = null;
        JSONArray items = serverItems(username);
        for (int i = 0; i < items.length(); i++)
            if (items.getJSONObject(i).getString("title").equals(title))
                found = items.getJSONObject(i);
        return found;
    }

    /** The decrypted value of the item's field with the given name, or null. */
    static String value(JSONObject item, String name) throws Exception
    {
        JSONArray values = item.getJSONArray("values");
        for (int i = 0; i < values.length(); i++)
            if (values.getJSONObject(i).getString("name").equals(name))
                return decrypt(values.getJSONObject(i).getString("value"));
        return null;
    }
}
