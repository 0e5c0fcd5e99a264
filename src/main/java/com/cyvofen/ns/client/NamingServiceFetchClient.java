/*
 * Looks up a service's node list from configured naming servers and picks one node for a caller.
 * getNodes serves from a static LRU cache while an entry is unexpired; otherwise it re-reads the
 * server list from configuration and asks the servers in shuffled order until one answers. getNode
 * builds on getNodes and applies the balance strategy stored in the returned ServiceInfo.
 */
package com.cyvofen.ns.client;

import com.cyvofen.ns.service.BalanceStrategy;
import com.cyvofen.ns.service.NamingService;
import com.cyvofen.ns.service.Node;
import com.cyvofen.ns.service.ServiceInfo;
import com.zgwangbo.framework.cache.LRUCache;
import com.zgwangbo.framework.client.ClientImplProxy;
import com.zgwangbo.framework.util.Configure;
import com.zgwangbo.framework.util.L;
import com.zgwangbo.framework.util.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NamingServiceFetchClient {
	/**
	 * Orders index/diff pairs by the signed diff alone, so the pair with the most negative diff
	 * comes first.
	 */
	private static final Comparator<Pair<Integer, Integer>> CONSISTENT_HASHING_COMPARATOR = new Comparator<Pair<Integer, Integer>>() {

		@Override
		public int compare(Pair<Integer, Integer> o1, Pair<Integer, Integer> o2) {
			int v1 = o1.getSecond();
			int v2 = o2.getSecond();
			return Integer.compare(v1, v2);
		}
		
	};
	
	/**
	 * Static, so every instance in the process shares the same cache of service name to
	 * (ServiceInfo, expiry millis) pairs.
	 */
	private static final LRUCache CACHE = new LRUCache(1024);
	private static final int CACHE_EXPIRY_TIME_MILLISECOND = 1*60*1000;
	
	private List<Pair<String, Integer>> namingServers = null;
	private int connectTimeout = 1000;
	
	public NamingServiceFetchClient() {
		this.connectTimeout = Configure.getInstance().getIntValue("ns", "connect_timeout_ms", 1000);
	}
	
	/**
	 * Returns null when the service is unknown or has no nodes; retryCount shifts the choice so a
	 * retry can land on a different node.
	 */
	public Node getNode(String name, int retryCount, int balanceKey) {
		ServiceInfo si = getNodes(name);
		if (si == null || si.getNodes() == null || si.getNodesSize() <= 0) {
			return null;
		}
		List<Node> nodes = si.getNodes();
		int sz = nodes.size();
		BalanceStrategy bs = si.getBs();
		
		if (BalanceStrategy.SELECT_ONE == bs) {
			return nodes.get(0);
		} else if (BalanceStrategy.ROUND_ROBIN == bs) {
			// Starts at a random index and adds retryCount, e.g. sz 3, random 2, retry 1 gives
			// index 0.
			Random r = new Random();
			int id = r.nextInt(sz);
			id = (id+retryCount)%sz;
			return nodes.get(id);
		} else if (BalanceStrategy.CONSISTENT_HASHING == bs) {
			// order nodes by distance between the balance key and the hash of "ip:port",
			// then pick by retry count
			List<Pair<Integer, Integer>> list = new ArrayList<Pair<Integer, Integer>>(nodes.size());
			int idx = 0;
			for (Node node : nodes) {
				String str = node.getIp()+":"+node.getPort();
				int hashCode = str.hashCode();
				// Signed int subtraction that wraps on overflow, so order follows the wrapped
				// difference, not absolute distance.
				int diff = balanceKey-hashCode;
				Pair<Integer, Integer> pair = new Pair<Integer, Integer>(idx, diff);
				list.add(pair);
				idx += 1;
			}
			Collections.sort(list, CONSISTENT_HASHING_COMPARATOR);
			// Picks the retryCount-th closest entry, e.g. sz 4 and retry 5 give position 1, the
			// second smallest diff; the same key and retry always pick the same node.
			int id = retryCount%sz;
			Pair<Integer, Integer> p = list.get(id);
			id = p.getFirst();
			return nodes.get(id);
		} else {
			Random r = new Random();
			int id = r.nextInt(sz);
			return nodes.get(id);
		}
	}

	/**
	 * Returns null for a null or empty name, and also when no server answers and nothing was ever
	 * cached.
	 */
	public ServiceInfo getNodes(String name) {
		if (name == null || "".equals(name)) {
			return null;
		}
		Pair<ServiceInfo, Long> infoInCache = (Pair<ServiceInfo, Long>) CACHE.get(name);
		if (infoInCache != null && infoInCache.getFirst() != null) {
			ServiceInfo si = infoInCache.getFirst();
			Long expiry = infoInCache.getSecond();
			long current = System.currentTimeMillis();
			// An entry is used until its expiry time has passed; stale entries are kept for the
			// fallback at the end.
			if (si != null && expiry != null && expiry >= current) {
				return si;
			}
		}
		// The server list is rebuilt from configuration on every cache miss.
		fillNamingServers();
		if (namingServers == null || namingServers.isEmpty()) {
			return null;
		}
		// Shuffling the shared list spreads lookups across servers instead of always hitting the
		// first one.
		Collections.shuffle(namingServers);
		for (Pair<String, Integer> p : namingServers) {
			ClientImplProxy<NamingService.Client, NamingService.Iface> proxy = null;
			try {
				proxy = new ClientImplProxy<NamingService.Client, NamingService.Iface>(NamingService.Client.class, 
						p.getFirst(), p.getSecond(), connectTimeout);
				
				NamingService.Iface client = proxy.get();
				
				ServiceInfo si = client.get(name);
				// A null answer counts as a miss and moves on to the next server.
				if (si == null) {
					continue;
				}
				// Only non-empty answers are cached, but an empty answer is still returned without
				// asking other servers.
				if (si.getNodes() != null && !si.getNodes().isEmpty()) {
					long expiry = System.currentTimeMillis() + CACHE_EXPIRY_TIME_MILLISECOND;
					Pair<ServiceInfo, Long> pair = new Pair<ServiceInfo, Long>(si, expiry);
					CACHE.set(name, pair);
				}
				return si;
			} catch (Exception e) {
				L.log.warn(String.format("get service info from server [%s:%d] error", p.getFirst(), p.getSecond()), e);
			} finally {
				// Each proxy is closed whether the call returned, continued or threw.
				if (proxy != null) {
					proxy.close();
				}
			}
		}
		// no server answered: fall back to the expired cache entry
		if (infoInCache != null && infoInCache.getFirst() != null) {
			return infoInCache.getFirst();
		}
		return null;
	}
	private void fillNamingServers() {
		String servers = Configure.getInstance().getValue("ns", "servers");
		if (servers == null || "".equals(servers.trim())) {
			return;
		}
		String[] ss = servers.split("[^0-9\\.:]+");
		if (ss == null || ss.length == 0) {
			return;
		}
		Pattern p = Pattern.compile("([0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}):([0-9]{1,5})");
		namingServers = new ArrayList<Pair<String,Integer>>();
		for (String s : ss) {
			Matcher m = p.matcher(s);
			if (m.matches()) {
				String ip = m.group(1);
				int port = 0;
				try {
					port = Integer.parseInt(m.group(2));
				} catch (Exception e) {
				}
				// Keeps only ports 1 to 65535; the pattern allows values such as 99999.
				if (ip != null && !"".equals(ip.trim()) && port > 0 && port <= 65535) {
					namingServers.add(new Pair<String, Integer>(ip, port));
				}
			}
		}
		L.log.info("add naming servers [{}]", namingServers);
	}
	
	/**
	 * Looks up one fixed service name and logs it; throws if the lookup returns null.
	 */
	public static void main(String[] args) throws Exception {
		NamingServiceFetchClient client = new NamingServiceFetchClient();
		ServiceInfo si = client.getNodes("com.cyvofen.fight");
		L.log.info(si.toString());
	}
}
