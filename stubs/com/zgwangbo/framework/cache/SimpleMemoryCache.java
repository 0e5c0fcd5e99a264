// Stand-in for the com.zgwangbo.framework library (not served by any registry): an unbounded memory cache.
package com.zgwangbo.framework.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SimpleMemoryCache implements Cache {
	private final Map<String, Object> map = new ConcurrentHashMap<String, Object>();

	@Override
	public Object get(String key) {
		return map.get(key);
	}

	@Override
	public void set(String key, Object value) {
		map.put(key, value);
	}
}
