// Stand-in for the com.zgwangbo.framework library (not served by any registry): the shared logger.
package com.zgwangbo.framework.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class L {
	public static final Logger log = LoggerFactory.getLogger("ns");
}
