// Stand-in for the com.zgwangbo.framework library (not served by any registry): the base of DAOs.
package com.zgwangbo.framework.basic;

import com.zgwangbo.framework.db.ConnectionPool;

public class BaseDao {
	protected ConnectionPool cp = ConnectionPool.getInstance();
}
