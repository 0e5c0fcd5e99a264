// Stand-in for the com.zgwangbo.framework library (not served by any registry): a bounded memory cache.
package com.zgwangbo.framework.cache;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Past its capacity, drops the entry least recently read or written.
 */
public class LRUCache implements Cache {
	private final Map<String, Object> map;

	public LRUCache(final int capacity) {
		map = new LinkedHashMap<String, Object>(16, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, Object> eldest) {
				return size() > capacity;
			}
		};
	}

	@Override
	public synchronized Object get(String key) {
		return map.get(key);
	}

	@Override
	public synchronized void set(String key, Object value) {
		map.put(key, value);
	}
}
