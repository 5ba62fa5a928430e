/*
 * Keeps one lazily created, process-wide map from string keys to any objects.
 */
package app.ui.fragments;

import java.util.HashMap;

public class ObjectCache {

	private static ObjectCache instance;
	private HashMap<String, Object> map;

	private ObjectCache() {
		map = new HashMap<>();
	}

	public static ObjectCache getInstance() {
		if (instance == null) {
			instance = new ObjectCache();
		}

		return instance;
	}

	public boolean contains(String key) {
		return map.containsKey(key);
	}

	public Object get(String key) {
		// Returns null both for an absent key and for a key stored with a null value.
		if (map.containsKey(key))
			return map.get(key);
		return null;
	}

	public void put(String key, Object value) {
		if (map != null) {
			map.put(key, value);
		}
	}
}
