package app.callerid;

/** Called back when data read in the background is ready. */
public interface Refresher {
	/**
	 * Called when the background data is ready; it takes no arguments, so the implementer reads
	 * the data itself.
	 */
	void refresh();
}
