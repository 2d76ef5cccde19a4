package core;

import app.callerid.NetworkModelList;

/** Told when the network log changes. */
public interface NetworkModelListener {
	/**
	 * Called with the NetworkModelList after the log changes.
	 */
	void onNetworkModelsChanged(NetworkModelList models);
}
