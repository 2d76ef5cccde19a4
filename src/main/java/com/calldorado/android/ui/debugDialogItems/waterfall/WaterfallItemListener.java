package com.calldorado.android.ui.debugDialogItems.waterfall;

/**
 * listens to swipe and move actions on an item at position
 */
public interface WaterfallItemListener {
	/**
	 * this gets called when item at position is swiped away
	 * @param position position of the item(index)
	 */
    void onItemSwiped(int position);

	/**
	 * this gets called when item at fromPosition is moved to toPosition
	 * @param fromPosition index of the item to be moved
	 * @param toPosition index of where to move the item
	 */
    void onItemMoved(int fromPosition, int toPosition);
}
