/*
 * Shows the saved password entries as a scrolling list of category header rows and item rows,
 * loaded through Database.passwordListScreenQuery and drawn by the inner PasswordItemAdapter,
 * which reads the fragment's password_items field directly. Three actions leave the list: the add
 * button, a submitted search and a tapped item. Each opens PasswordActivity with a "view_type"
 * extra and request code 1, and a RESULT_OK returned with that code triggers a fresh query. While
 * the fragment is resumed, a receiver for Constants.BROADCAST_ACTION is registered and asks the
 * adapter to redraw. The options menu adds a search field and a help dialog.
 */
package uk.co.calreno.passwordpig.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

import uk.co.calreno.passwordpig.R;
import uk.co.calreno.passwordpig.activities.PasswordActivity;
import uk.co.calreno.passwordpig.fragments.password_fragments.PasswordItemDetailFragment;
import uk.co.calreno.passwordpig.lib.Constants;
import uk.co.calreno.passwordpig.lib.Database;
import uk.co.calreno.passwordpig.lib.MGDialog;
import uk.co.calreno.passwordpig.models.PasswordListItem;

public class PasswordListFragment extends Fragment {

    private Database database;
    private RecyclerView recycler_view;
    private PasswordItemAdapter passwordItemAdapter;
    /**
     * Backing list for the adapter; a completed query replaces it with a new list rather than
     * editing it in place, and the adapter always reads it through this field.
     */
    private ArrayList<PasswordListItem> password_items;

    /**
     * Builds the fragment without arguments; the framework recreates fragments through the public
     * empty constructor, so no state may be passed in any other way.
     */
    public static PasswordListFragment newInstance() {
        PasswordListFragment fragment = new PasswordListFragment();
        return fragment;
    }

    public PasswordListFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this flag the host never calls onCreateOptionsMenu for this fragment, so the
        // search field and help item would not appear.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_password_list, container, false);

        FloatingActionButton fab = (FloatingActionButton) view.findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent_password_activity = new Intent(getActivity(), PasswordActivity.class);
                intent_password_activity.putExtra("view_type", PasswordActivity.ADD_SCREEN);
                // Request code 1 is shared with the search and item-detail launches, so
                // onActivityResult reloads after any of them returns RESULT_OK.
                startActivityForResult(intent_password_activity, 1);
            }
        });

        // The helper and an empty list exist before the adapter is attached, so getItemCount
        // reports zero rows until the first query result arrives.
        database = new Database(getActivity());
        password_items = new ArrayList<>();

        recycler_view = view.findViewById(R.id.recycler_view);
        LinearLayoutManager recycler_view_manager = new LinearLayoutManager(getActivity());
        recycler_view.setLayoutManager(recycler_view_manager);

        passwordItemAdapter = new PasswordItemAdapter();
        recycler_view.setAdapter(passwordItemAdapter);

        // The rows are filled in when the listener passed to the query fires, not by this call's
        // return.
        getPasswordItems();

        return view;
    }

    /**
     * Reloads the list; the ArrayList callback swaps in the rows the database returned and tells
     * the adapter to redraw everything, while the Cursor callback of the same listener has no use
     * on this screen.
     */
    private void getPasswordItems() {

        if(password_items != null) {
            password_items = new ArrayList<>();
        }

        database.passwordListScreenQuery(getActivity(), new Database.QueryListener() {
            @Override
            public void onQueryComplete(ArrayList<PasswordListItem> password_items_from_db){

                password_items = password_items_from_db;
                passwordItemAdapter.notifyDataSetChanged();

            }

            @Override
            public void onQueryComplete(Cursor list){
                // do nothing
            }
        });

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 1 with RESULT_OK reloads; a cancelled return leaves the rows already
        // on screen.
        if(requestCode == 1 && resultCode == Activity.RESULT_OK) {
            getPasswordItems();
            passwordItemAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu must be inflated first, or findItem cannot locate the search entry and its
        // action view.
        inflater.inflate(R.menu.menu_password_list, menu);
        super.onCreateOptionsMenu(menu, inflater);

        MenuItem search_item = menu.findItem(R.id.search);
        SearchView search_view = (SearchView) search_item.getActionView();
        search_view.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Trimmed so spaces around the typed text are not sent on; for example " bank "
                // reaches PasswordActivity as "bank" in the "search_query" extra.
                query = query.trim();
                Intent intent = new Intent(getActivity(), PasswordActivity.class);
                intent.putExtra("view_type", PasswordActivity.SEARCH_SCREEN);
                intent.putExtra("search_query", query);
                startActivityForResult(intent, 1);

                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Typing alone does nothing; a search starts only when the query is submitted.
                return false;
            }

        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Only the help item is handled here; other ids go to the superclass so menu items handled
        // elsewhere still work.
        switch(item.getItemId()) {
            case R.id.action_help:
                showHelpDialog();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void showHelpDialog() {

        // MGDialog is given the help layout, and initView wires that layout's OK button to dismiss
        // the dialog it receives.
        MGDialog alert = new MGDialog(getActivity(), R.layout.dialog_help, false) {
            @Override
            protected void initView(final Dialog dialog, View layout) {
                Button button_ok = (Button) layout.findViewById(R.id.button_ok);
                button_ok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
            }
        };

        alert.setCancelable(true);
        alert.show();

    }

    /**
     * Redraws the rows from the current password_items whenever the broadcast arrives; it re-binds
     * the list already held and does not query the database.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            passwordItemAdapter.notifyDataSetChanged();
            Log.d(Constants.TAG_APP, "receiver received");
        }
    };

    @Override
    public void onResume() {
        Log.d(Constants.TAG_APP, "hitting onresume");
        IntentFilter filter = new IntentFilter();
        filter.addAction(Constants.BROADCAST_ACTION);
        // Paired with unregisterReceiver in onPause; keeping the two in matching lifecycle
        // callbacks matters because unregistering a receiver that is not registered throws
        // IllegalArgumentException.
        getActivity().registerReceiver(receiver, filter);
        super.onResume();
    }

    @Override
    public void onPause() {
        Log.d(Constants.TAG_APP, "hitting onpause");
        getActivity().unregisterReceiver(receiver);
        super.onPause();
    }

    /**
     * Header and item rows share one list: entries whose type is "category" use view type 0 and
     * the category layout, all others use view type 1 and the item layout. onCreateViewHolder and
     * onBindViewHolder must agree on that split for the holder casts to succeed.
     */
    public class PasswordItemAdapter extends RecyclerView.Adapter<PasswordItemAdapter.BaseViewHolder> {

        /**
         * Common supertype so onCreateViewHolder can return either kind of holder.
         */
        public class BaseViewHolder extends RecyclerView.ViewHolder {

            public BaseViewHolder(View view) {
                super(view);
            }

        }

        public class PasswordItemViewHolder extends BaseViewHolder {
            private View view;
            private ImageView image;
            private TextView title;
            private TextView display;
            private ImageView image_sync;

            public PasswordItemViewHolder(View view) {
                super(view);
                this.view = view;
                image = (ImageView) view.findViewById(R.id.image);
                title = (TextView) view.findViewById(R.id.title);
                display = (TextView) view.findViewById(R.id.display);
                image_sync = (ImageView) view.findViewById(R.id.image_sync);
            }
        }

        public class PasswordCategoryViewHolder extends BaseViewHolder {
            private TextView title;

            public PasswordCategoryViewHolder(View view) {
                super(view);
                title = (TextView) view.findViewById(R.id.title);
            }
        }

        @Override
        public BaseViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view;
            // Any view type other than 0 gets the item layout, matching getItemViewType, which
            // returns only 0 or 1.
            switch (viewType) {
                case 0:
                    view = LayoutInflater.from(getActivity()).inflate(R.layout.row_password_list_category, parent, false);
                    return new PasswordCategoryViewHolder(view);
                case 1:
                    view = LayoutInflater.from(getActivity()).inflate(R.layout.row_password_list_item, parent, false);
                    return new PasswordItemViewHolder(view);
                default:
                    view = LayoutInflater.from(getActivity()).inflate(R.layout.row_password_list_item, parent, false);
                    return new PasswordItemViewHolder(view);
            }

        }

        @Override
        public int getItemViewType(int position) {
            // getType() is compared with equals, so every row needs a non-null type.
            if(password_items.get(position).getType().equals("category")) {
                return 0;
            } else {
                return 1;
            }
        }

        @Override
        public void onBindViewHolder(@NonNull BaseViewHolder holder, final int position) {

            // A row whose type is neither "category" nor "item" still gets an item holder from
            // getItemViewType, but nothing is bound to it here.
            if(password_items.get(position).getType().equals("category")) {
                PasswordCategoryViewHolder category_holder = (PasswordCategoryViewHolder) holder;
                category_holder.title.setText(password_items.get(position).getTitle());
            } else if(password_items.get(position).getType().equals("item")) {

                PasswordItemViewHolder item_holder = (PasswordItemViewHolder) holder;
                Glide.with(item_holder.itemView)
                        .load(password_items.get(position).getImageFile())
                        .into(item_holder.image);

                // A row with no stored values is shown as an example, so a title of "Email"
                // becomes "Email (Example)" and the display line is hidden. Otherwise the
                // getDisplay text is shown and the line made visible again, which matters because
                // holders are reused between rows.
                if(password_items.get(position).getItemValueCount() == 0) {
                    item_holder.title.setText(password_items.get(position).getTitle() + " (Example)");
                    item_holder.display.setVisibility(View.GONE);
                } else {
                    item_holder.title.setText(password_items.get(position).getTitle());
                    item_holder.display.setVisibility(View.VISIBLE);
                    item_holder.display.setText(password_items.get(position).getDisplay(getActivity()));
                }

                // Sync state is one of three strings, "y", "n" or "in_progress", each mapped to
                // its own icon; any other value sets no icon in this method.
                String sync_status = password_items.get(position).getIsSynced();

                if(sync_status.equals("y")) {
                    item_holder.image_sync.setImageDrawable(getResources().getDrawable(R.drawable.icon_synced));
                } else if(sync_status.equals("n")) {
                    item_holder.image_sync.setImageDrawable(getResources().getDrawable(R.drawable.icon_not_synced));
                } else if(sync_status.equals("in_progress")) {
                    item_holder.image_sync.setImageDrawable(getResources().getDrawable(R.drawable.icon_syncing));
                }

                // The listener keeps the position from bind time and looks the row up again in
                // password_items when tapped.
                item_holder.view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The stored type string is turned into the detail fragment's constant; an
                        // unrecognised string leaves 0.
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
                    }
                });

            }

        }

        /**
         * Reads the fragment's field on every call, so the count follows whichever list the last
         * query assigned.
         */
        @Override
        public int getItemCount() {
            return password_items.size();
        }


    }

}
