/*
 * Keeps callbacks in a single static map keyed by Long, shared across the whole process.
 */
package app.registry;

import java.util.HashMap;

public class CallbackRegistry {
	private static final HashMap<Long, Callback> callbacks;
	
	static {
		callbacks = new HashMap<Long, Callback>();
	}
	
	/**
	 * Returns and removes the entry in one step, or returns null when no callback is stored under
	 * the key.
	 */
	public static Callback removeCallback(Long key) {
		return callbacks.remove(key);
	}
	
	/**
	 * Putting a key that is already present replaces the earlier callback.
	 */
	public static void putCallback(Long key, Callback clb) {
		callbacks.put(key, clb);
	}
}
