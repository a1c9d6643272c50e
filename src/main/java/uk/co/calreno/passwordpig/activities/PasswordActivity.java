/*
 * Hosts the screens for a single entry: the intent extras view_type, item_id, type_of_item and
 * search_query choose whether it opens on the add list, an entry's detail, or a search. Callbacks
 * from those fragments then push further detail fragments onto the back stack, using the
 * custom-entry fragment for custom items and the generic detail fragment for the others. The
 * latest custom fragment is kept so that camera or gallery images and permission results can reach
 * it. finishActivity ends the screen with RESULT_OK.
 */
package uk.co.calreno.passwordpig.activities;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;

import java.io.File;

import uk.co.calreno.passwordpig.R;
import uk.co.calreno.passwordpig.fragments.password_fragments.AddPasswordItemListFragment;
import uk.co.calreno.passwordpig.fragments.password_fragments.CustomPasswordItemDetailFragment;
import uk.co.calreno.passwordpig.fragments.password_fragments.PasswordItemDetailFragment;
import uk.co.calreno.passwordpig.fragments.password_fragments.SearchOrFavouritesFragment;
import uk.co.calreno.passwordpig.lib.FragmentPopperActivity;

public class PasswordActivity extends FragmentPopperActivity
        implements AddPasswordItemListFragment.OnFragmentInteractionListener,
        SearchOrFavouritesFragment.OnFragmentInteractionListener,
        PasswordItemDetailFragment.OnFragmentInteractionListener,
        CustomPasswordItemDetailFragment.OnFragmentInteractionListener {

    // The types of views
    public static final int ADD_SCREEN = 1;
    /**
     * Values callers put in the "view_type" extra; any other value, including a missing extra read
     * as 0, shows no fragment.
     */
    public static final int VIEW_SCREEN = 2;
    public static final int SEARCH_SCREEN = 3;

    private FragmentManager fragment_manager;
    private ActionBar action_bar;
    /**
     * Holds the custom fragment most recently shown. handleBitmap calls through it, so it must be
     * set by one of the custom branches before an image arrives.
     */
    private CustomPasswordItemDetailFragment custom_password_item_fragment;

    /**
     * ADD_SCREEN, VIEW_SCREEN or SEARCH_SCREEN. A missing extra reads as 0, and then no fragment
     * is added.
     */
    private int view_type;
    /**
     * type_of_item and item_id stay 0 unless a nonzero item_id extra is given; the type is only
     * read together with an id.
     */
    private int type_of_item;
    private int item_id;
    private String search_query;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // setup the fragment management
        fragment_manager = getSupportFragmentManager();
        action_bar = getSupportActionBar();
        if (action_bar != null) {
            action_bar.setDisplayHomeAsUpEnabled(true);
        }

        // Get the extras so we can display the screen that is wanted
        Bundle extras = getIntent().getExtras();
        view_type = extras.getInt("view_type");
        if (extras.getInt("item_id") != 0) {
            item_id = extras.getInt("item_id");
            type_of_item = extras.getInt("type_of_item");
        }
        // A search query is kept only when the extra is present, so a search screen opened without
        // one gets a null query.
        if (extras.getString("search_query") != null) {
            search_query = extras.getString("search_query");
        }

        // Checking the types
        if (view_type != 0) {

            // View the item in question
            if (view_type == VIEW_SCREEN) {
                action_bar.setTitle("Passwords & Stuff");

                // The sub fragment that will go inside the fragment
                if (type_of_item == PasswordItemDetailFragment.TYPE_CUSTOM) {
                    custom_password_item_fragment = CustomPasswordItemDetailFragment.newInstance(CustomPasswordItemDetailFragment.READ_MODE, CustomPasswordItemDetailFragment.TO_EDIT, item_id, this.type_of_item);
                    fragment_manager.beginTransaction().addToBackStack(null).replace(R.id.container, custom_password_item_fragment).commit();
                } else {
                    fragment_manager.beginTransaction().addToBackStack(null).replace(R.id.container, PasswordItemDetailFragment.newInstance(PasswordItemDetailFragment.READ_MODE, PasswordItemDetailFragment.TO_EDIT, item_id, type_of_item)).commit();
                }
            }

            // Setup the screen for the add item
            if (view_type == ADD_SCREEN) {
                action_bar.setTitle("Add a New Entry");
                fragment_manager.beginTransaction().addToBackStack(null).replace(R.id.container, AddPasswordItemListFragment.newInstance()).commit();
            }

            // Need to open up a search here
            if (view_type == SEARCH_SCREEN) {
                action_bar.setTitle("Passwords & Stuff");
                fragment_manager.beginTransaction().addToBackStack(null).replace(R.id.container, SearchOrFavouritesFragment.newInstanceSearch(SearchOrFavouritesFragment.SEARCH_VIEW, search_query)).commit();
            }
        }
    }

    /**
     * Called from the add list. Only "standard" and "credit" are mapped; any other string leaves
     * the type at 0. An id of 0 opens a blank custom entry in write/add mode, and a nonzero id
     * opens the generic detail fragment in write/add mode, so ("credit", 5) opens that fragment
     * for id 5 with TYPE_CREDIT.
     */
    @Override
    public void onItemSelected(int id, String password_type) {

        int type = 0;

        // Figure out what type it is
        switch (password_type) {
            case "standard":
                type = PasswordItemDetailFragment.TYPE_STANDARD;
                break;
            case "credit":
                type = PasswordItemDetailFragment.TYPE_CREDIT;
                break;
        }

        // What to do if it's a new item
        if (id == 0) {
            action_bar.setTitle("Passwords & Stuff");
            custom_password_item_fragment = CustomPasswordItemDetailFragment.newInstance(CustomPasswordItemDetailFragment.WRITE_MODE, CustomPasswordItemDetailFragment.TO_ADD, id, PasswordItemDetailFragment.TYPE_CUSTOM);
            fragment_manager.beginTransaction().addToBackStack(null).replace(R.id.container, custom_password_item_fragment).commit();
        }

        // What to do if its an old item
        else {
            action_bar.setTitle("Passwords & Stuff");
            fragment_manager.beginTransaction().addToBackStack(null).replace(R.id.container, PasswordItemDetailFragment.newInstance(PasswordItemDetailFragment.WRITE_MODE, PasswordItemDetailFragment.TO_ADD, id, type)).commit();
        }

    }

    /**
     * Called when a search or favourites result is tapped. Unlike onItemSelected it also maps
     * "custom", and it always opens in read/edit mode.
     */
    @Override
    public void onSearchItemSelected(int id, String password_type) {

        int type = 0;

        // Figure out what type it is
        switch (password_type) {
            case "standard":
                type = PasswordItemDetailFragment.TYPE_STANDARD;
                break;
            case "credit":
                type = PasswordItemDetailFragment.TYPE_CREDIT;
                break;
            case "custom":
                type = PasswordItemDetailFragment.TYPE_CUSTOM;
                break;
        }

        // A custom result replaces the kept custom fragment reference, so later images go to this
        // fragment.
        if (type == PasswordItemDetailFragment.TYPE_CUSTOM) {
            action_bar.setTitle("Passwords & Stuff");
            custom_password_item_fragment = CustomPasswordItemDetailFragment.newInstance(CustomPasswordItemDetailFragment.READ_MODE, CustomPasswordItemDetailFragment.TO_EDIT, id, PasswordItemDetailFragment.TYPE_CUSTOM);
            fragment_manager.beginTransaction().addToBackStack(null).replace(R.id.container, custom_password_item_fragment).commit();
        } else {
            action_bar.setTitle("Passwords & Stuff");
            fragment_manager.beginTransaction().addToBackStack(null).replace(R.id.container, PasswordItemDetailFragment.newInstance(PasswordItemDetailFragment.READ_MODE, PasswordItemDetailFragment.TO_EDIT, id, type)).commit();
        }
    }

    /**
     * Passes the chosen image file to the custom fragment currently held.
     */
    @Override
    public void handleBitmap(File file) {
        custom_password_item_fragment.receiveImageFromCameraOrGallery(file);
    }

    /**
     * RESULT_OK tells the activity that started this one that the entry screen finished normally.
     */
    @Override
    public void finishActivity() {
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Only the custom fragment's permission request code is handled; results with any other code
     * are ignored.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        switch (requestCode) {
            case CustomPasswordItemDetailFragment.REQUESTING_PERMISSIONS: {

                // The skip timer is cleared whether or not the permission was granted.
                setSkipTimer(false);

                // Only the first result is checked: with {GRANTED, DENIED} the image selector
                // still opens, and an empty array from a cancelled request opens nothing.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    showImageSelector();
                }
            }
        }
    }
}
