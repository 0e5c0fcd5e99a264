/*
 * Runs a bare Thrift Server around one ServiceImpl on a free port, with no health or backup
 * checker, and drives the fetch and register clients against it. start points both server.port and
 * ns.servers at that port, so NamingServiceFetchClient finds the server through configuration.
 * Tests mark nodes healthy by SQL and edit ns.servers to steer which server is asked. Because the
 * fetch client caches answers, expire lets a test force a fresh request to the server.
 */
package com.cyvofen.ns.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cyvofen.ns.ServiceImpl;
import com.cyvofen.ns.TestDb;
import com.cyvofen.ns.bean.NodeStatus;
import com.cyvofen.ns.service.BalanceStrategy;
import com.cyvofen.ns.service.NamingService;
import com.cyvofen.ns.service.Node;
import com.cyvofen.ns.service.ServiceInfo;
import com.zgwangbo.framework.cache.Cache;
import com.zgwangbo.framework.server.Server;
import com.zgwangbo.framework.util.Configure;
import com.zgwangbo.framework.util.Pair;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The client library against a naming server without its health checker: the tests mark nodes
 * healthy themselves.
 */
public class ClientTest {
	private static final ServiceImpl impl = new ServiceImpl();
	private static String servers;
	private static Server server;
	private final NamingServiceFetchClient client = new NamingServiceFetchClient();

	@BeforeClass
	public static void start() throws Exception {
		int port = TestDb.closedPort();
		servers = "127.0.0.1:" + port;
		Configure.getInstance().add("server", "port", "" + port);
		Configure.getInstance().add("ns", "servers", servers);
		TestDb.clean();
		server = new Server(NamingService.Processor.class, NamingService.Iface.class, impl);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					server.start();
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		}).start();
		assertTrue(TestDb.listening(port));
	}

	@AfterClass
	public static void stop() {
		server.stop();
	}

	private static void healthyNodes(String name, BalanceStrategy bs, String... ips) throws Exception {
		for (String ip : ips) {
			// All nodes share port 20001 and differ only in ip, and the consistent hashing case
			// depends on that.
			impl.regist(name, new Node(ip, 20001), bs);
		}
		// Marks every row of the service healthy, since no health checker runs here.
		TestDb.update("update node set status = ? where name = ?", NodeStatus.HEALTHY.getValue(), name);
	}

	/** Ages the fetch client's cache entry past its expiry. */
	@SuppressWarnings("unchecked")
	private static void expire(String name) throws Exception {
		Field field = NamingServiceFetchClient.class.getDeclaredField("CACHE");
		field.setAccessible(true);
		Cache cache = (Cache) field.get(null);
		// Keeps the cached ServiceInfo and replaces its Long with 0, which the fetch client treats
		// as expired.
		cache.set(name, new Pair<ServiceInfo, Long>(((Pair<ServiceInfo, Long>) cache.get(name)).getFirst(), 0L));
	}

	private Set<String> ipsPicked(String name, int retryCount) {
		Set<String> ips = new HashSet<String>();
		// Sixty picks make it very unlikely that RAND misses one of two nodes by chance.
		for (int i = 0; i < 60; i++) {
			ips.add(client.getNode(name, retryCount, 0).getIp());
		}
		return ips;
	}

	@Test
	public void getNodePicksByTheStrategy() throws Exception {
		healthyNodes("test.one", BalanceStrategy.SELECT_ONE, "127.0.0.1", "127.0.0.2");
		TestDb.update("update node set backup = 0 where name = ? and ip = ?", "test.one", "127.0.0.2");
		assertEquals("127.0.0.2", client.getNode("test.one", 1, 0).getIp());

		healthyNodes("test.rr", BalanceStrategy.ROUND_ROBIN, "127.0.0.1", "127.0.0.2");
		assertEquals(2, ipsPicked("test.rr", 3).size());
		healthyNodes("test.rand", BalanceStrategy.RAND, "127.0.0.1", "127.0.0.2");
		assertEquals(2, ipsPicked("test.rand", 0).size());

		healthyNodes("test.ch", BalanceStrategy.CONSISTENT_HASHING, "127.0.0.1", "127.0.0.2", "127.0.0.3");
		int key = 12345;
		// The same key picks the same node, and retry 3 over 3 nodes wraps round to the pick of
		// retry 0.
		String first = client.getNode("test.ch", 0, key).getIp();
		assertEquals(first, client.getNode("test.ch", 0, key).getIp());
		assertEquals(first, client.getNode("test.ch", 3, key).getIp());
		Set<String> picked = new HashSet<String>();
		// Retries 0 to 2 move to a different node each time.
		for (int retry = 0; retry < 3; retry++) {
			picked.add(client.getNode("test.ch", retry, key).getIp());
		}
		assertEquals(3, picked.size());
		// differences -2000000000 (127.0.0.1), 519959934 (127.0.0.3) and 1407463615 (127.0.0.2)
		key = "127.0.0.1:20001".hashCode() - 2000000000;
		assertEquals("127.0.0.1", client.getNode("test.ch", 0, key).getIp());
		assertEquals("127.0.0.2", client.getNode("test.ch", 2, key).getIp());

		// An unknown service gets no node, only null.
		assertNull(client.getNode("test.nothing", 0, 0));
	}

	@Test
	public void getNodesServesTheCacheThenAsksAgainOrFallsBack() throws Exception {
		// An empty name answers null.
		assertNull(client.getNodes(""));
		healthyNodes("test.cache", BalanceStrategy.RAND, "127.0.0.1");
		assertEquals(1, client.getNodes("test.cache").getNodesSize());
		healthyNodes("test.cache", BalanceStrategy.RAND, "127.0.0.2");
		// The second node is not seen yet, because the cached answer is served.
		assertEquals(1, client.getNodes("test.cache").getNodesSize());
		expire("test.cache");
		// A dead server listed first is passed over for the next one in the list.
		Configure.getInstance().add("ns", "servers", "127.0.0.1:" + TestDb.closedPort() + "," + servers);
		assertEquals(2, client.getNodes("test.cache").getNodesSize());

		expire("test.cache");
		// With only a dead server left, the expired cached answer is still returned.
		Configure.getInstance().add("ns", "servers", "127.0.0.1:" + TestDb.closedPort());
		try {
			assertEquals(2, client.getNodes("test.cache").getNodesSize());
		} finally {
			Configure.getInstance().add("ns", "servers", servers);
		}
	}

	@Test
	public void registerClientKeepsWellFormedServersAndNeedsIpsAndServers() throws Exception {
		// Of the five entries, only the last, the real server, is well formed, so it is the only
		// one kept.
		Configure.getInstance().add("ns", "servers", "127.0.0.1:0, 127.0.0.1:70000; host:1 1.2.3:4," + servers);
		NamingServiceRegisterClient register = new NamingServiceRegisterClient("test.register", 1, null, null);
		try {
			register.start();
			List<Pair<String, Integer>> kept = register.getNamingServers();
			assertEquals(1, kept.size());
			// Pair's toString gives ip:port, which matches the servers string.
			assertEquals(servers, kept.get(0).toString());
		} finally {
			register.stop();
			Configure.getInstance().add("ns", "servers", servers);
		}

		// With no local ip matching the rule, start throws "argument error".
		Configure.getInstance().add("ns", "ip_rule", "10\\.1\\.2\\.3");
		try {
			new NamingServiceRegisterClient("test.register", 1, null, null).start();
			fail("no local ip matches");
		} catch (Exception e) {
			assertEquals("argument error", e.getMessage());
		}
	}
}
