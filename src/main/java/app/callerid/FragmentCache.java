package app.callerid;

import android.util.SparseArray;

import com.calldorado.android.ui.debugDialogItems.debugFragments.BaseDebugFragment;

/** The debug screen's tab fragments by position, in the order they were made. */
public class FragmentCache {

	private final SparseArray<BaseDebugFragment> fragments = new SparseArray<>();

	public boolean contains(int position) {
		return fragments.get(position) != null;
	}

	public BaseDebugFragment get(int position) {
		return fragments.get(position);
	}

	public void add(BaseDebugFragment fragment) {
		// The key is the count before adding, so fragments get positions 0, 1, 2 in add order.
		// contains(3) is false until a fourth is added.
		fragments.put(fragments.size(), fragment);
	}
}
