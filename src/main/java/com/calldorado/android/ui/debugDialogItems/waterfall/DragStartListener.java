package com.calldorado.android.ui.debugDialogItems.waterfall;

import android.support.v7.widget.RecyclerView;

/**
 * notified when the user touches the drag handle of an item
 */
public interface DragStartListener {
    /**
     * Receives the holder whose handle got ACTION_DOWN, so the caller can begin a drag at once.
     */
    void onDragStart(RecyclerView.ViewHolder viewHolder);
}
