package com.calldorado.android.ui.debugDialogItems.waterfall;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

/**
 * Turns drag and swipe gestures into position events for the listener; it keeps no list of its
 * own.
 */
public final class ItemTouchCallback extends ItemTouchHelper.Callback {

    // Receives the move and swipe events
    private final WaterfallItemListener listener;

    public ItemTouchCallback(WaterfallItemListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return true;  // This enables swipes
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return true;  // This enables drag
    }

    @Override
    public final int getMovementFlags(final RecyclerView recyclerView, final RecyclerView.ViewHolder viewHolder) {
        // This tells the RecyclerView how we want the ItemTouchHelper to work (so this is basically
        // the config mechanism for drag and swipe)
        final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;  // Allow up and down
        final int swipeFlags = ItemTouchHelper.START | ItemTouchHelper.END;  // Allow start and end
        // Drag is vertical only and swipe is horizontal only, so the two gestures never compete
        // for one direction.
        return makeMovementFlags(dragFlags, swipeFlags);
    }

    @Override
    public final boolean onMove(final RecyclerView recyclerView, final RecyclerView.ViewHolder viewHolder,
                                final RecyclerView.ViewHolder target) {
        // Both positions are the adapter positions at this moment, so the listener sees
        // neighbouring swaps as the item passes each row.
        listener.onItemMoved(viewHolder.getAdapterPosition(), target.getAdapterPosition());
        // Returning true tells the helper the move was applied, so it keeps sending further moves
        // while the drag goes on.
        return true;
    }

    @Override
    public final void onSwiped(final RecyclerView.ViewHolder viewHolder, final int direction) {
        // Only the position is passed on; the direction of the swipe is ignored, so swiping either
        // way removes the item.
        listener.onItemSwiped(viewHolder.getAdapterPosition());
    }
}
