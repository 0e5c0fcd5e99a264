// Stand-in for the com.zgwangbo.framework library (not served by any registry): a key-value cache.
package com.zgwangbo.framework.cache;

public interface Cache {
	Object get(String key);

	void set(String key, Object value);
}
