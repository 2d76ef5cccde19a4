package app.callerid;

import android.content.Context;

import com.calldorado.android.ClientConfig;
import com.calldorado.android.DebugLog;
import com.calldorado.android.ad.AdBufferItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** The ad buffer: loaded waterfall results waiting to be shown, at most getMaxSize() of them. */
public class AdQueue implements Iterable<AdBufferItem> {

	private final List<AdBufferItem> items = new ArrayList<>();
	private int maxSize = 1;

	public synchronized int size() {
		return items.size();
	}

	public synchronized int getMaxSize() {
		return maxSize;
	}

	public synchronized int getBufferSize() {
		return maxSize;
	}

	public synchronized void clear() {
		items.clear();
	}

	/** Takes the buffer size the client config holds. */
	public synchronized void load(ClientConfig config) {
		// A config size of 0 or below still leaves room for one result.
		maxSize = Math.max(1, config.getAdBufferSize());
	}

	public synchronized boolean containsNoFillResults() {
		for (AdBufferItem item : items) {
			if (!item.hasFill()) {
				return true;
			}
		}
		return false;
	}

	/** Adds a result; a filled one replaces a no-fill result, and the oldest go when full. */
	public synchronized void addAd(Context context, AdBufferItem item) {
		if (item == null) {
			return;
		}
		if (item.hasFill()) {
			// A filled result removes at most one no-fill result, the oldest. A no-fill result
			// never removes another one; only the size trim below drops it.
			for (Iterator<AdBufferItem> it = items.iterator(); it.hasNext(); ) {
				if (!it.next().hasFill()) {
					it.remove();
					break;
				}
			}
		}
		items.add(item);
		// Trims from index 0, so the oldest results go first: with maxSize 2 and [a, b], adding c
		// leaves [b, c].
		while (items.size() > maxSize) {
			items.remove(0);
		}
		DebugLog.d("AdQueue", "buffer " + items.size() + "/" + maxSize);
	}

	@Override
	public synchronized Iterator<AdBufferItem> iterator() {
		// Iterates a copy, so a loop survives a concurrent add or clear without
		// ConcurrentModificationException, though it may see stale items.
		return new ArrayList<>(items).iterator();
	}
}
