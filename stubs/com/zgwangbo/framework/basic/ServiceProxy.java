// Stand-in for the com.zgwangbo.framework library (not served by any registry): makes services.
package com.zgwangbo.framework.basic;

import com.zgwangbo.framework.util.L;

public class ServiceProxy {
	/**
	 * A new instance of the service, or null when none can be made.
	 */
	public static <T> T create(Class<T> clazz) {
		try {
			return clazz.getDeclaredConstructor().newInstance();
		} catch (Exception e) {
			L.log.error(String.format("create service [%s] error", clazz), e);
			return null;
		}
	}
}
