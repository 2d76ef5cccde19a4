package callerid;

/**
 * A named worker of the intent handlers. runTask() does the work; onInterrupt() runs instead, or
 * after it, when the thread was interrupted.
 */
public abstract class WorkerThread extends Thread {

	protected WorkerThread(String name, boolean daemon) {
		super(name);
		setDaemon(daemon);
	}

	protected abstract void runTask();

	protected abstract void onInterrupt();

	public String getThreadName() {
		return getName();
	}

	/**
	 * isInterrupted does not clear the flag, so both checks see it. A task that catches
	 * InterruptedException clears it, and onInterrupt then does not run. The finally also runs
	 * after runTask throws.
	 */
	@Override
	public final void run() {
		try {
			if (!isInterrupted()) {
				runTask();
			}
		} finally {
			if (isInterrupted()) {
				onInterrupt();
			}
		}
	}
}
