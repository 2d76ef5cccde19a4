package app.callerid;

import java.util.ArrayList;

/** The worker threads of the handlers that are still running. */
public class ResultCache extends ArrayList<Thread> {

	/**
	 * Only add, remove and describe take the lock. Iterate, or read other members, inside
	 * synchronized(this) to see a stable list.
	 */
	@Override
	public synchronized boolean add(Thread thread) {
		return super.add(thread);
	}

	@Override
	public synchronized boolean remove(Object thread) {
		return super.remove(thread);
	}

	/** The names of the threads held. */
	public synchronized String describe() {
		// Threads "a" and "b" give "2 [a, b]"; an empty list gives "0 []".
		StringBuilder sb = new StringBuilder().append(size()).append(" [");
		for (int i = 0; i < size(); i++) {
			sb.append(i == 0 ? "" : ", ").append(get(i).getName());
		}
		return sb.append(']').toString();
	}

	public String summary() {
		return describe();
	}
}
