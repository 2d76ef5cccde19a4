package com.calldorado.android.ui.debugDialogItems.waterfall;

import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.calldorado.android.DebugLog;
import com.calldorado.android.R;
import com.calldorado.data.AdProfile;
import com.calldorado.data.AdProfileList;

import java.util.Collections;

/**
 * Shows one zone's AdProfileList as draggable, swipeable rows with three check boxes each, and
 * edits the list in place.
 */
public class RecyclerListAdapter extends RecyclerView.Adapter implements WaterfallItemListener {

    private static final String TAG  = "RecyclerListAdapter";
    private              Context context;
    /**
     * Shared with whoever passed it in; swipes, moves and the check boxes change these very
     * objects.
     */
    AdProfileList items;
    final DragStartListener dragListener;

    public RecyclerListAdapter(Context context, AdProfileList items, DragStartListener dragListener) {
        this.context = context;
        this.items = items;
        this.dragListener = dragListener;
    }


    /**
     * when an item is being swiped then handle that swipe at position by removing it from the list
     * @param position item in the list
     */
    @Override
    public final void onItemSwiped(int position) {
        // Removal has to happen before the notify call so the RecyclerView sees a count one lower
        // when it asks again.
        items.remove(position);
        notifyItemRemoved(position);
    }

    /**
     * when an item is being moved then handle that by updating the list and notify adapter that the item is being moved
     * @param fromPosition index of the item which is gonna move
     * @param toPosition index the item is moved to
     */
    @Override
    public final void onItemMoved(int fromPosition, int toPosition) {
        // A swap, not a remove and insert, is enough here because the touch helper reports one
        // step per neighbour passed.
        Collections.swap(items, fromPosition, toPosition);
        notifyItemMoved(fromPosition, toPosition);
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty so the RecyclerView can be created before any items are set.
        if (items == null) {
            return 0;
        } else {
            return items.size();
        }
    }

	/**
	 * change items
	 * @param newItemsList list
	 */
    public final void setItems(AdProfileList newItemsList) {
        // The new list is kept as it is, not copied, and the whole view is rebound because nothing
        // about the change is known.
        this.items = newItemsList;
        notifyDataSetChanged();
    }

	/**
	 * delete all item from a list
	 */
    public final void clearItems() {
        // Unlike getItemCount, this expects a non-null list.
        int size = items.size();
        if (size > 0) {
            DebugLog.log(TAG, "Clearing size is " + size);
            for (int i = 0; i < size; i++) {
                // Always removing index 0 empties the list without the indices shifting under the
                // loop; the count is fixed in size beforehand.
                items.remove(0);
            }

            // One range notify for the whole block matches the removals that have already
            // happened.
            notifyItemRangeRemoved(0, size);
        }
    }

    /**
     * create a viewHolder
     * @param parent ViewGroup
     * @param viewType int
     * @return ViewHolder
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflate the layout, initialize the View Holder
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.cdo_item_waterfall,
                parent, false);  // Important to set second param to false for item layout
        // The holder looks up all its views once here so binding does not search the layout again.
        ItemViewHolder holder = new ItemViewHolder(v);
        return holder;
    }

    /**
     * Shows the item's title and hooks the drag handle and the check boxes up to the item
     * @param holder ViewHolder
     * @param position the position of the item
     */
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
        final AdProfile adProfile = items.get(position);
        itemViewHolder.titleView.setText(adProfile.getProvider());

        // Touching the handle starts a drag at once, without the long press the touch helper also
        // accepts.
        itemViewHolder.handleView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_DOWN) {
                    dragListener.onDragStart(holder);
                }
                // Returning false leaves the event unconsumed so the touch helper still receives
                // the rest of the gesture.
                return false;
            }
        });


        // The listener is set before setChecked, so setChecked calls it with the bound profile's
        // own value.
        itemViewHolder.getNfCheckBox().setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (RecyclerListAdapter.this.items != null) {
                    // This uses the profile bound to the row, so it stays right after a move or
                    // swipe without a rebind.
                    adProfile.setFill(isChecked);
                }
            }
        });

        itemViewHolder.getNfCheckBox().setChecked(adProfile.isFill());

        itemViewHolder.getTestAdCheckBox().setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (RecyclerListAdapter.this.items != null) {
                    // This reads the holder's current adapter position at click time instead of
                    // the one captured at bind time.
                    RecyclerListAdapter.this.items.get(holder.getAdapterPosition()).setUseTestAdunit(isChecked);
                }
            }
        });

        itemViewHolder.getTestAdCheckBox().setChecked(adProfile.isUseTestAdunit());

        itemViewHolder.getNetworkCheckBox().setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (RecyclerListAdapter.this.items != null) {
                    // Like the first check box, this uses the profile bound to the row.
                    adProfile.setTestNetwork(isChecked);
                }
            }
        });

        itemViewHolder.getNetworkCheckBox().setChecked(adProfile.isTestNetwork());
    }

    /**
     * ViewHolder for item to define an item with its views and listeners
     */
    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        public final TextView titleView;
        public final ImageView handleView;
        private CheckBox nfCheckBox;
        private CheckBox testAdCheckBox;
        private CheckBox networkCheckBox;

        public ItemViewHolder(View itemView) {
            super(itemView);

            titleView = itemView.findViewById(R.id.text);
            handleView = itemView.findViewById(R.id.handle);
            nfCheckBox = itemView.findViewById(R.id.item_waterfall_nf_cb);
            testAdCheckBox = itemView.findViewById(R.id.item_waterfall_test_ad_cb);
            networkCheckBox = itemView.findViewById(R.id.item_waterfall_network_cb);
        }

        public final CheckBox getNfCheckBox() {
            return this.nfCheckBox;
        }

        public final CheckBox getTestAdCheckBox() {
            return this.testAdCheckBox;
        }

        public final CheckBox getNetworkCheckBox() {
            return this.networkCheckBox;
        }
    }
}
