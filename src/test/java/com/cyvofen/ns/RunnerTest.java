/*
 * Starts a whole Runner once for the class on a free port, with short health and backup intervals,
 * and checks over real Thrift connections what clients see. start fills every configuration
 * section before init, runs the blocking runner.start on its own thread and waits until the port
 * accepts. stop reverses these steps. Each test opens loopback ServerSockets as live nodes and
 * uses closed ports as dead ones. It registers them, then polls through get or the node table,
 * because status and master choice change only on the next rounds of the background checkers.
 */
package com.cyvofen.ns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.cyvofen.ns.bean.NSNode;
import com.cyvofen.ns.bean.NodeStatus;
import com.cyvofen.ns.bean.ResponseCode;
import com.cyvofen.ns.client.NamingServiceFetchClient;
import com.cyvofen.ns.client.NamingServiceRegisterClient;
import com.cyvofen.ns.healthy.HealthyCheckManager;
import com.cyvofen.ns.service.BalanceStrategy;
import com.cyvofen.ns.service.NamingService;
import com.cyvofen.ns.service.Node;
import com.cyvofen.ns.service.ServiceInfo;
import com.zgwangbo.framework.client.ClientImplProxy;
import com.zgwangbo.framework.util.Configure;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The jobs through a Runner joined as Main joins it: Thrift server, health checker, backup checker.
 */
public class RunnerTest {
	private static int port;
	private static Runner runner;
	/**
	 * Holds the thread blocked in runner.start, so stop can wait for it to end.
	 */
	private static Thread serving;

	@BeforeClass
	public static void start() throws Exception {
		// The port was free when probed, and the server binds it itself.
		port = TestDb.closedPort();
		Configure c = Configure.getInstance();
		c.add("server", "port", "" + port);
		c.add("ns", "servers", "127.0.0.1:" + port);
		// Short intervals and timeouts keep every background round well within the 20-second
		// polling of TestDb.eventually.
		c.add("ns", "sleep_time_ms", "200");
		c.add("healthy", "manager_idle_waiting_ms", "100");
		c.add("healthy", "manager_check_interval_time_ms", "300");
		// A pool of 4 is the bound that healthCheckerQueuesNoMoreChecksThanItsPoolTakes compares
		// the queue against.
		c.add("healthy", "manager_max_pool_size", "4");
		c.add("healthy", "simple_checker_connect_timeout", "300");
		c.add("backup", "manager_idle_waiting_ms", "200");
		// A master unhealthy for more than 1000 ms is replaced, which the SELECT_ONE test waits
		// for.
		c.add("backup", "master_max_unhealthy_time", "1000");
		// Cleaning before init keeps leftover test rows and leases away from the first checker
		// rounds.
		TestDb.clean();
		runner = new Runner();
		runner.init();
		serving = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					runner.start();
				} catch (Exception e) {
					// Wrapping ends the thread on a failed start, and the listening check below
					// then fails once its polling runs out.
					throw new RuntimeException(e);
				}
			}
		});
		serving.start();
		// runner.start does not return while serving, so readiness is judged by the port accepting
		// a connection.
		assertTrue(TestDb.listening(port));
	}

	@AfterClass
	public static void stop() throws Exception {
		runner.stop();
		// The wait is bounded, so a runner that never returns cannot hang the suite, and destroy
		// runs either way.
		serving.join(10000);
		runner.destroy();
	}

	private static ClientImplProxy<NamingService.Client, NamingService.Iface> connect() throws Exception {
		// Opens a fresh connection with a 1000 ms connect timeout for each call, and callers close
		// it.
		return new ClientImplProxy<NamingService.Client, NamingService.Iface>(NamingService.Client.class, "127.0.0.1", port, 1000);
	}

	private static ServiceInfo get(String name) throws Exception {
		ClientImplProxy<NamingService.Client, NamingService.Iface> proxy = connect();
		try {
			return proxy.get().get(name);
		} finally {
			proxy.close();
		}
	}

	private static int regist(String name, int nodePort, BalanceStrategy bs) throws Exception {
		ClientImplProxy<NamingService.Client, NamingService.Iface> proxy = connect();
		try {
			return proxy.get().regist(name, new Node("127.0.0.1", nodePort), bs);
		} finally {
			proxy.close();
		}
	}

	private static ServerSocket listen() throws Exception {
		// Port 0 picks a free port, and binding to loopback keeps it on the address that the nodes
		// are registered with.
		return new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
	}

	/** Waits until get lists exactly the node on this port. */
	private static boolean listsOnly(final String name, final int nodePort) throws Exception {
		return TestDb.eventually(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				List<Node> nodes = get(name).getNodes();
				// Exactly one node: a dead node or an extra master that is still listed keeps the
				// poll going.
				return nodes.size() == 1 && nodes.get(0).getPort() == nodePort;
			}
		});
	}

	@Test
	public void serverRegistersItselfLikeMain() throws Exception {
		// Registers the server under a name of its own, as Main does, with a version and path that
		// the listed node must carry.
		NamingServiceRegisterClient client = new NamingServiceRegisterClient("test.ns", port, "1.0", "ns-dir");
		client.start();
		try {
			assertTrue(listsOnly("test.ns", port));
		} finally {
			client.stop();
		}
		// Checks the fields that came with the registration, not just the port.
		Node node = get("test.ns").getNodes().get(0);
		assertEquals("127.0.0.1", node.getIp());
		assertEquals("1.0", node.getVersion());
		assertEquals("ns-dir", node.getPath());
	}

	@Test
	public void healthCheckerListsOnlyListeningNodes() throws Exception {
		// a restarted checker checks again
		HealthyCheckManager.getInstance().stop();
		assertTrue(HealthyCheckManager.getInstance().start());
		int closed = TestDb.closedPort();
		try (ServerSocket open = listen()) {
			// Both registrations succeed, and only the health check can tell the listening port
			// from the closed one.
			assertEquals(ResponseCode.SUCCESS.getValue(), regist("test.health", open.getLocalPort(), BalanceStrategy.ROUND_ROBIN));
			assertEquals(ResponseCode.SUCCESS.getValue(), regist("test.health", closed, BalanceStrategy.ROUND_ROBIN));
			// The closed node is left out of get while its row stays in the table.
			assertTrue(listsOnly("test.health", open.getLocalPort()));
			assertTrue(TestDb.eventually(new Callable<Boolean>() {
				@Override
				public Boolean call() throws Exception {
					// Rows come in id order, so index 1 is the closed port, which was registered
					// second.
					return TestDb.rows("test.health").get(1).getStatus() == NodeStatus.UNHEALTHY.getValue();
				}
			}));
			NSNode row = TestDb.rows("test.health").get(0);
			assertEquals(NodeStatus.HEALTHY.getValue(), row.getStatus());
			// A successful probe stamps last_success_time as well as the status.
			assertNotNull(row.getLastSuccessTime());
			// Both nodes asked for ROUND_ROBIN, so that is the strategy get answers.
			assertEquals(BalanceStrategy.ROUND_ROBIN, get("test.health").getBs());
		}
	}

	@Test
	public void healthCheckerQueuesNoMoreChecksThanItsPoolTakes() throws Exception {
		// Reads the manager's private pool by reflection to watch its queue.
		Field field = HealthyCheckManager.class.getDeclaredField("tp");
		field.setAccessible(true);
		// with its accept queue full, a probe of this port waits for its timeout
		try (ServerSocket slow = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
				Socket a = new Socket("127.0.0.1", slow.getLocalPort());
				Socket b = new Socket("127.0.0.1", slow.getLocalPort())) {
			// Ten services on the one slow port ask for more checks than a pool of 4 can run at
			// once.
			for (int i = 0; i < 10; i++) {
				regist("test.slow" + i, slow.getLocalPort(), BalanceStrategy.RAND);
			}
			int most = 0;
			// Samples the queue 20 times, 100 ms apart, over several 300 ms check rounds.
			for (int i = 0; i < 20; i++) {
				most = Math.max(most, ((ThreadPoolExecutor) field.get(HealthyCheckManager.getInstance())).getQueue().size());
				Thread.sleep(100);
			}
			// No sample may exceed the configured pool size of 4.
			assertTrue("queued " + most, most <= 4);
		} finally {
			// Runs even when the test fails, so no test.slow rows are left for later checker
			// rounds.
			TestDb.update("delete from node where name like ?", "test.slow%");
		}
	}

	@Test
	public void unregistRemovesTheNode() throws Exception {
		try (ServerSocket open = listen()) {
			Node node = new Node("127.0.0.1", open.getLocalPort());
			regist("test.unregist", node.getPort(), BalanceStrategy.RAND);
			assertTrue(listsOnly("test.unregist", node.getPort()));
			// A second regist of the same name and node answers ALREADY_REGISTED instead of adding
			// a row.
			assertEquals(ResponseCode.ALREADY_REGISTED.getValue(), regist("test.unregist", node.getPort(), BalanceStrategy.RAND));
			ClientImplProxy<NamingService.Client, NamingService.Iface> proxy = connect();
			try {
				assertEquals(ResponseCode.SUCCESS.getValue(), proxy.get().unregist("test.unregist", node));
				assertEquals(0, proxy.get().get("test.unregist").getNodesSize());
				// Once removed, the node is unknown to unregist, and a blank name is an argument
				// error.
				assertEquals(ResponseCode.UNKNOWN_NODE.getValue(), proxy.get().unregist("test.unregist", node));
				assertEquals(ResponseCode.ARG_ERROR.getValue(), proxy.get().unregist(" ", node));
			} finally {
				proxy.close();
			}
			// The pattern matches the removed row, whose name now ends in its id, as the next
			// assertion shows.
			NSNode row = TestDb.rows("test.unregist%").get(0);
			assertEquals("test.unregist:" + row.getId(), row.getName());
			assertEquals(NodeStatus.REMOVED.getValue(), row.getStatus());
		}
	}

	@Test
	public void fetchClientGetsNodesOfTheServer() throws Exception {
		try (ServerSocket open = listen()) {
			regist("test.fetch", open.getLocalPort(), BalanceStrategy.ROUND_ROBIN);
			assertTrue(listsOnly("test.fetch", open.getLocalPort()));
			NamingServiceFetchClient client = new NamingServiceFetchClient();
			// The fetch client finds this runner through the ns.servers set in start, and with a
			// single node the retry and key do not change the pick.
			assertEquals(open.getLocalPort(), client.getNode("test.fetch", 0, 0).getPort());
		}
	}

	@Test
	public void selectOneElectsOneMasterAndReplacesAnUnhealthyOne() throws Exception {
		// Declared outside the try, so the master can be closed partway through whichever socket
		// it is, and first is still closed at the end.
		ServerSocket first = listen();
		try (ServerSocket second = listen()) {
			regist("test.one", first.getLocalPort(), BalanceStrategy.SELECT_ONE);
			regist("test.one", second.getLocalPort(), BalanceStrategy.SELECT_ONE);
			// A closed port joins as a third candidate that can never become healthy.
			regist("test.one", TestDb.closedPort(), BalanceStrategy.SELECT_ONE);
			assertTrue(TestDb.eventually(new Callable<Boolean>() {
				@Override
				public Boolean call() throws Exception {
					// Registered SELECT_ONE nodes start as backups, so the count reaches 1 only
					// once the backup checker has elected a master.
					return get("test.one").getNodesSize() == 1;
				}
			}));
			ServiceInfo si = get("test.one");
			assertEquals(BalanceStrategy.SELECT_ONE, si.getBs());
			int master = si.getNodes().get(0).getPort();
			ServerSocket other = master == first.getLocalPort() ? second : first;
			assertTrue(master == first.getLocalPort() || master == second.getLocalPort());
			(master == first.getLocalPort() ? first : second).close();
			assertTrue(listsOnly("test.one", other.getLocalPort()));
		} finally {
			first.close();
		}
	}
}
