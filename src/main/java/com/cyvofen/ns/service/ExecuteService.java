/*
 * Service facade over NamingDao, building a new dao per call for register, unregister, health
 * updates and fetching nodes due for checks. get() converts a service's nodes to Node, picks the
 * balance strategy held by the most nodes, and caches the result. That cached value is what get()
 * returns when a lookup throws.
 */
package com.cyvofen.ns.service;

import com.cyvofen.ns.bean.NSNode;
import com.cyvofen.ns.dao.NamingDao;
import com.zgwangbo.framework.basic.BaseService;
import com.zgwangbo.framework.cache.Cache;
import com.zgwangbo.framework.cache.SimpleMemoryCache;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExecuteService extends BaseService {
	private static final Cache cache = new SimpleMemoryCache();

	public int register(String serviceName, NSNode node, BalanceStrategy bs) {
		NamingDao dao = new NamingDao();
		return dao.regist(serviceName, node, bs);
	}

	public int unregister(String serviceName, NSNode node) {
		NamingDao dao = new NamingDao();
		return dao.unregist(serviceName, node);
	}

	public ServiceInfo get(String serviceName) {
		try {
			ServiceInfo si = new ServiceInfo();

			NamingDao dao = new NamingDao();
			List<NSNode> res = dao.get(serviceName);
			if (res != null) {
				// Tracks the most frequent strategy as it counts: for strategies [2,1,2] maxBs
				// ends at 2 with count 2. Because the test is strictly greater, a tie keeps the
				// value that reached it first, so [1,2] gives 1.
				int maxBs = 0, maxCount = 0;
				Map<Integer, Integer> bsMap = new HashMap<Integer, Integer>();
				List<Node> nodes = new ArrayList<Node>(res.size());
				for (NSNode n : res) {
					nodes.add(n.toNode());
					int bs = n.getBalanceStrategy();
					Integer c = bsMap.get(bs);
					if (c == null) {
						c = 0;
					}
					c++;
					bsMap.put(bs, c);

					if (c > maxCount) {
						maxBs = bs;
						maxCount = c;
					}
				}

				// maxBs stays 0 for an empty node list, and findByValue returns null for 0 or any
				// unknown value, so RAND is used.
				BalanceStrategy bs = BalanceStrategy.findByValue(maxBs);
				if (bs == null) {
					bs = BalanceStrategy.RAND;
				}

				si.setBs(bs);
				si.setNodes(nodes);
				cache.set(serviceName, si);
			}
			// When the dao returns null, an empty ServiceInfo is returned and the cache is left
			// unchanged.
			return si;
		} catch (Exception e) {
			// On any failure the last ServiceInfo cached under this name is returned instead.
			return (ServiceInfo) cache.get(serviceName);
		}
	}

	public boolean setHealthy(NSNode node) {
		NamingDao dao = new NamingDao();
		return dao.setHealthy(node);
	}

	public List<NSNode> getNeedCheckNodes(int count, Date checkedBefore) {
		NamingDao dao = new NamingDao();
		return dao.getNeedCheckNodes(count, checkedBefore);
	}

}
