/*
 * Lists rooms in a RecyclerView and opens the details of a tapped room, either in a detail
 * container inside this layout or in a separate RoomDetailActivity. onCreate sets up the toolbar
 * and button, decides two-pane mode from whether the detail container exists, and only then builds
 * the adapter, which copies that flag. The adapter binds each Room to a row and stores the Room as
 * the row's tag. A single click listener reads that tag and passes the room's index as the string
 * extra "item_id".
 */
package com.calvirio.hifiapps;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.calvirio.hifiapps.analysis.Room;
import com.calvirio.sp_setup.R;

import java.util.List;

/**
 * An activity representing a list of Rooms. On small layouts, touching an
 * item leads to a {@link RoomDetailActivity} representing item details.
 * When the detail container is part of the layout, the item details are
 * shown next to the list in that container.
 */
public class RoomListActivity extends AppCompatActivity {

    private static final String TAG = RoomListActivity.class.getSimpleName();

    /**
     * Whether or not the activity is in two-pane mode, i.e. the detail
     * container is part of the layout.
     */
    private boolean twoPane;

    private void setupRecyclerView(RecyclerView recyclerView) {
        // The adapter copies twoPane when it is constructed, so the flag must already be final
        // here; setting it afterwards would not change how clicks behave.
        recyclerView.setAdapter(new RoomListAdapter(this, Room.getAllRooms(this, false, true, null), twoPane));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_room_list);

        Toolbar toolbar = findViewById(R.id.toolbar_aresult);
        setSupportActionBar(toolbar);
        toolbar.setTitle(getTitle());

        FloatingActionButton fab = findViewById(R.id.fabARL);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Snackbar.make(view, "Replace with your own action", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }
        });

        // This check must stay before setupRecyclerView below, because the adapter reads twoPane
        // only once.
        if (findViewById(R.id.scrollViewRDActivity) != null) {
            // The detail container view is present only in some layouts.
            // If this view is present, then the
            // activity should be in two-pane mode.
            twoPane = true;
        }

        RecyclerView recyclerView = findViewById(R.id.room_list);
        setupRecyclerView(recyclerView);
    }



    public static class RoomListAdapter
            extends RecyclerView.Adapter<RoomListAdapter.RoomViewHolder> {

        private final RoomListActivity activity;
        private final List<Room> rooms;
        private final boolean twoPane;
        /**
         * One listener instance serves every row; it finds the room from the clicked view's tag
         * rather than from a position, so it depends on onBindViewHolder setting that tag.
         */
        private final View.OnClickListener onItemClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Room item = (Room) view.getTag();
                if (twoPane) {
                    Bundle arguments = new Bundle();
                    // The index becomes a string by concatenation, so index 3 gives "3"; both
                    // branches use the same "item_id" key.
                    arguments.putString("item_id", ""+item.index);
                    Fragment fragment = new RoomDetailFragment();
                    fragment.setArguments(arguments);
                    // replace removes any detail fragment already in the container, so only the
                    // most recently tapped room is shown.
                    activity.getSupportFragmentManager().beginTransaction()
                            .replace(R.id.scrollViewRDActivity, fragment)
                            .commit();
                } else {
                    Context context = view.getContext();
                    Intent intent = new Intent(context, RoomDetailActivity.class);
                    intent.putExtra("item_id", ""+item.index);

                    context.startActivity(intent);
                }
            }
        };

        RoomListAdapter(RoomListActivity parent,
                      List<Room> items,
                      boolean twoPane) {
            rooms = items;
            activity = parent;
            this.twoPane = twoPane;
        }

        @Override
        public RoomViewHolder onCreateViewHolder(ViewGroup parent,
                                                         int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.room_list_content, parent, false);
            return new RoomViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final RoomViewHolder holder, int position) {
            holder.titleView.setText("test");
            String roomName = rooms.get(position).name;
            // A null or empty name falls back to a label built from the zero-based adapter
            // position, so the third row shows "Room Nr. 2".
            if (roomName == null || roomName.length() == 0) roomName = "Room Nr. "+position;
            holder.titleView.setText(roomName);
            // The subtitle uses the raw name, not the fallback, so a null name prints as
            // "roomN=null".
            holder.subtitleView.setText("roomN="+rooms.get(position).name);

            // The tag and listener are reset on every bind because recycled row views may
            // previously have shown a different room.
            holder.itemView.setTag(rooms.get(position));
            holder.itemView.setOnClickListener(onItemClickListener);

        }

        @Override
        public int getItemCount() {
            // The count follows the list passed in at construction; the list is not reloaded here.
            return rooms.size();
        }

        /**
         * Looks up the row's two text views once when the row is inflated, so each later bind only
         * sets their text.
         */
        class RoomViewHolder extends RecyclerView.ViewHolder {
            final TextView subtitleView;
            final TextView titleView;

            RoomViewHolder(View view) {
                super(view);
                titleView = view.findViewById(R.id.textRLC1);
                subtitleView = view.findViewById(R.id.textRLC2);
            }
        }
    }
}
