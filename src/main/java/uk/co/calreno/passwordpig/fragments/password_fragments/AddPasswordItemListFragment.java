/*
 * Lists the choices offered when adding a new password entry, reusing the main list layout with
 * its add button hidden. Rows come from Database.passwordAddListScreenQuery, and a "Custom"
 * category header and an "Add a custom password" row are then placed at the top. The inner adapter
 * draws headers and items from the shared password_items field. Tapping an item hands its id and
 * type string to the host activity through OnFragmentInteractionListener, which onAttach requires
 * the host to implement.
 */
package uk.co.calreno.passwordpig.fragments.password_fragments;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

import uk.co.calreno.passwordpig.R;
import uk.co.calreno.passwordpig.lib.Database;
import uk.co.calreno.passwordpig.models.PasswordListItem;

public class AddPasswordItemListFragment extends Fragment {

    private Database database;
    private RecyclerView recycler_view;
    private PasswordItemAdapter passwordItemAdapter;
    private ArrayList<PasswordListItem> password_items;

    private OnFragmentInteractionListener mListener;

    public static AddPasswordItemListFragment newInstance() {
        AddPasswordItemListFragment fragment = new AddPasswordItemListFragment();
        return fragment;
    }

    public AddPasswordItemListFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_password_list, container, false);
        // The shared layout carries a floating add button, which this screen hides.
        view.findViewById(R.id.fab).setVisibility(View.GONE);

        database = new Database(getActivity());
        // Starts empty so the adapter reports zero rows until the query callback fills the list.
        password_items = new ArrayList<>();

        recycler_view = view.findViewById(R.id.recycler_view);
        LinearLayoutManager recycler_view_manager = new LinearLayoutManager(getActivity());
        recycler_view.setLayoutManager(recycler_view_manager);

        passwordItemAdapter = new PasswordItemAdapter();
        recycler_view.setAdapter(passwordItemAdapter);

        database.passwordAddListScreenQuery(getActivity(), new Database.QueryListener() {
            @Override
            public void onQueryComplete(ArrayList<PasswordListItem> password_items_from_db){
                password_items = password_items_from_db;

                // Both inserts go to index 0, so the second lands above the first. The final order
                // is the "Custom" header, then "Add a custom password", then the database rows,
                // and both added rows carry id 0.
                password_items.add(0, new PasswordListItem(getActivity(), 0, "Add a custom password", "item"));
                password_items.add(0, new PasswordListItem(getActivity(), 0, "Custom", "category"));
                passwordItemAdapter.notifyDataSetChanged();
            }

            @Override
            public void onQueryComplete(Cursor list){
                // do nothing
            }
        });

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the listener fails here at attach time rather than later,
        // when a row is tapped and mListener is used.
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
        // Cleared so the fragment holds no reference to an activity it has left.
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        /**
         * Receives the tapped row's id and its raw type-of-item string, with no conversion to the
         * detail fragment's constants.
         */
        void onItemSelected(int item_id, String type_of_item);
    }

    /**
     * Same header and item split as the main password list: view type 0 for rows typed "category",
     * 1 for all others, with the holder casts in onBindViewHolder relying on that match.
     */
    public class PasswordItemAdapter extends RecyclerView.Adapter<PasswordItemAdapter.BaseViewHolder> {

        public class BaseViewHolder extends RecyclerView.ViewHolder {

            public BaseViewHolder(View view) {
                super(view);
            }

        }

        /**
         * Unlike the main list's item holder, this one keeps no display text view, so only the
         * image, title and sync icon are touched.
         */
        public class PasswordItemViewHolder extends BaseViewHolder {
            private View view;
            private ImageView image;
            private TextView title;
            private ImageView image_sync;

            public PasswordItemViewHolder(View view) {
                super(view);
                this.view = view;
                image = (ImageView) view.findViewById(R.id.image);
                title = (TextView) view.findViewById(R.id.title);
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
        public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view;
            switch (viewType) {
                // Any view type other than 0 falls back to the item layout.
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
            if(password_items.get(position).getType().equals("category")) {
                return 0; // category view
            } else {
                return 1; // item view
            }
        }

        @Override
        public void onBindViewHolder(BaseViewHolder holder, final int position) {

            // Rows typed neither "category" nor "item" receive an item holder but are left
            // unbound.
            if(password_items.get(position).getType().equals("category")) {
                PasswordCategoryViewHolder category_holder = (PasswordCategoryViewHolder) holder;
                category_holder.title.setText(password_items.get(position).getTitle());
            } else if(password_items.get(position).getType().equals("item")) {

                final PasswordItemViewHolder item_holder = (PasswordItemViewHolder) holder;
                Glide.with(item_holder.itemView)
                        .load(password_items.get(position).getImageFile())
                        .into(item_holder.image);
                item_holder.title.setText(password_items.get(position).getTitle());
                // The sync indicator is hidden on every item row of this list.
                item_holder.image_sync.setVisibility(View.GONE);

                item_holder.view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Uses the position captured when the row was bound to fetch the id and
                        // type passed to the host.
                        mListener.onItemSelected(password_items.get(position).getId(), password_items.get(position).getTypeOfItem());
                    }
                });

            }

        }

        @Override
        public int getItemCount() {
            // Counts the fragment's current list, including the two rows added at the top once the
            // query has completed.
            return password_items.size();
        }


    }

}
