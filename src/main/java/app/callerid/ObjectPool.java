package app.callerid;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

/** Pools objects that are costly to make, one queue per key. */
public abstract class ObjectPool {

	protected final Map<String, Queue> queues = new HashMap<>();

	public abstract Object create(String key, byte[] salt, byte[] iv);

	public abstract void initialize(Object object, byte[] iv);

	/** A pooled object for the key set up with the iv, or a new one. */
	public synchronized Object obtain(String key, byte[] salt, byte[] iv) {
		Queue queue = queues.get(key);
		if (queue == null) {
			queue = new LinkedList();
			queues.put(key, queue);
		}
		// A pooled object is reset with the new iv only, so it keeps the salt it was created with;
		// salt is used only by create.
		Object o = queue.poll();
		if (o == null) {
			return create(key, salt, iv);
		}
		initialize(o, iv);
		return o;
	}
}
