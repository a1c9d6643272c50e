/*
 * Shows either the password entries matching a search string or those marked as favourites, chosen
 * by the view_type argument that one of the two factory methods sets. onCreate reads the
 * arguments, and onCreateView runs the matching Database query, turning each cursor row into a
 * PasswordListItem. The inner ListAdapter draws rows straight from the password_items field. When
 * a query returns no rows, the list is hidden and a message is shown instead. Taps differ by mode:
 * favourites open PasswordActivity directly, while search results go to the host's
 * OnFragmentInteractionListener.
 */
package uk.co.calreno.passwordpig.fragments.password_fragments;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

import uk.co.calreno.passwordpig.R;
import uk.co.calreno.passwordpig.activities.PasswordActivity;
import uk.co.calreno.passwordpig.lib.Database;
import uk.co.calreno.passwordpig.models.PasswordListItem;

public class SearchOrFavouritesFragment extends Fragment {

    /**
     * Values stored under VIEW_TYPE; any other value, including 0 when no arguments were set, runs
     * neither query and leaves the list empty.
     */
    public static final int SEARCH_VIEW = 1;
    public static final int FAVOURITES_VIEW = 2;

    private ListView list_items;
    private ListAdapter adapter;
    private int view_type;
    private String search_text;
    private ArrayList<PasswordListItem> password_items;

    private static final String SEARCH_TEXT = "search_text";
    private static final String VIEW_TYPE = "view_type";

    private OnFragmentInteractionListener mListener;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment SearchOrFavouritesFragment.
     */
    public static SearchOrFavouritesFragment newInstanceSearch(int view_type, String search_text) {
        SearchOrFavouritesFragment fragment = new SearchOrFavouritesFragment();
        // The mode and search text travel in the arguments Bundle, which the framework keeps when
        // it recreates the fragment.
        Bundle args = new Bundle();
        args.putInt(VIEW_TYPE, view_type);
        args.putString(SEARCH_TEXT, search_text);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Stores only the view type, so search_text stays null in onCreate.
     */
    public static SearchOrFavouritesFragment newInstanceFavourites(int view_type) {
        SearchOrFavouritesFragment fragment = new SearchOrFavouritesFragment();
        Bundle args = new Bundle();
        args.putInt(VIEW_TYPE, view_type);
        fragment.setArguments(args);
        return fragment;
    }

    public SearchOrFavouritesFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {

            // search_text is set only when the argument exists, so in favourites mode it remains
            // null.
            if(getArguments().getString(SEARCH_TEXT) != null) {
                search_text = getArguments().getString(SEARCH_TEXT);
            }

            // getInt returns 0 when the key is absent, which matches neither mode constant.
            view_type = getArguments().getInt(VIEW_TYPE);

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search_favourites, container, false);

        // Created before the queries so the adapter's getCount is zero until rows arrive.
        password_items = new ArrayList<>();

        list_items = view.findViewById(R.id.list);
        // The resource given to ArrayAdapter is not used for drawing because getView inflates rows
        // itself, and the adapter's own item storage is bypassed in favour of password_items.
        adapter = new ListAdapter(getActivity(), R.layout.row_password_list_item);
        list_items.setAdapter(adapter);
        final TextView label_no_results = view.findViewById(R.id.label_no_results);

        Database database = new Database(getActivity());

        if(view_type == SEARCH_VIEW) {

            database.searchPasswords(search_text, new Database.QueryListener() {
                @Override
                public void onQueryComplete(Cursor list) {
                    // The do/while reads the current row before advancing, so the cursor must
                    // already sit on its first row when passed in. With three rows, three items
                    // are added and the adapter is notified after each.
                    if(list.getCount() > 0) {
                        do {
                            password_items.add(new PasswordListItem(getActivity(), list, "item"));
                            adapter.notifyDataSetChanged();
                        } while(list.moveToNext());
                    } else {
                        // No matches swaps the list for the label with a search-specific message
                        // rather than leaving a blank screen.
                        list_items.setVisibility(View.GONE);
                        label_no_results.setVisibility(View.VISIBLE);
                        label_no_results.setText("There are no password items that match your search requirements.");
                    }
                }
            });

        } else if(view_type == FAVOURITES_VIEW) {

            database.getFavourites(new Database.QueryListener() {
                @Override
                public void onQueryComplete(Cursor list) {
                    if(list.getCount() > 0) {
                        do {
                            password_items.add(new PasswordListItem(getActivity(), list, "item"));
                            adapter.notifyDataSetChanged();
                        } while(list.moveToNext());
                    } else {
                        // Same empty-result handling as search, with a favourites message.
                        list_items.setVisibility(View.GONE);
                        label_no_results.setVisibility(View.VISIBLE);
                        label_no_results.setText("You do not have any favourites yet!");
                    }
                }
            });

        }

        list_items.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Favourites open the detail screen here, converting the type string to the detail
                // fragment's constant (0 if unrecognised) and using request code 1. Search results
                // instead go to the host with the raw string.
                if(view_type == FAVOURITES_VIEW) {
                    String type_of_item = password_items.get(position).getTypeOfItem();
                    int type_of_item_int = 0;
                    if(type_of_item.equals("standard")) {
                        type_of_item_int = PasswordItemDetailFragment.TYPE_STANDARD;
                    } else if(type_of_item.equals("credit")) {
                        type_of_item_int = PasswordItemDetailFragment.TYPE_CREDIT;
                    } else if(type_of_item.equals("custom")) {
                        type_of_item_int = PasswordItemDetailFragment.TYPE_CUSTOM;
                    }

                    Intent intent = new Intent(getActivity(), PasswordActivity.class);
                    intent.putExtra("view_type", PasswordActivity.VIEW_SCREEN);
                    intent.putExtra("item_id", password_items.get(position).getId());
                    intent.putExtra("type_of_item", type_of_item_int);
                    startActivityForResult(intent, 1);
                } else if(view_type == SEARCH_VIEW) {
                    mListener.onSearchItemSelected(password_items.get(position).getId(), password_items.get(position).getTypeOfItem());
                }
            }
        });


        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the listener fails at attach time; search taps rely on
        // mListener being set.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so no reference to a departed activity remains.
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void onSearchItemSelected(int item_id, String type_of_item);
    }

    /**
     * Reads rows from password_items rather than the ArrayAdapter's own storage, so getCount has
     * to be overridden for any row to appear; every row uses the same item layout.
     */
    private class ListAdapter extends ArrayAdapter {

        public ListAdapter(Context context, int resource) {
            super(context, resource);
        }

        @Override
        public int getCount() {
            return password_items.size();
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public int getItemViewType(int position) {
            return 1;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // A recycled row view is reused when offered; otherwise a new one is inflated with no
            // parent.
            if(view == null) {
                view = View.inflate(getContext(), R.layout.row_password_list_item, null);
            }

            PasswordListItem item = password_items.get(position);

            // A null entry in password_items is returned as the view unchanged, without binding.
            if(item != null) {

                ImageView image = (ImageView) view.findViewById(R.id.image);
                TextView title = (TextView) view.findViewById(R.id.title);
                TextView display = (TextView) view.findViewById(R.id.display);

                Glide.with(view)
                        .load(item.getImageFile())
                        .into(image);
                title.setText(item.getTitle());
                // The display text comes from the model's getDisplay, given the fragment's
                // activity as context.
                display.setText(item.getDisplay(getActivity()));
                ImageView image_sync = (ImageView) view.findViewById(R.id.image_sync);
                // The sync icon is hidden on every row drawn in this list.
                image_sync.setVisibility(View.GONE);

            }

            return view;
        }

    }

}
