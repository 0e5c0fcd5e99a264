/*
 * Calls ServiceImpl directly against the database, with no server, to check regist's argument and
 * IP rules, what a repeated regist updates, and how get picks nodes and a strategy. Each test
 * starts from clean test rows, and restore empties allow_regist_ip_rule afterwards because
 * Configure is shared by every test in the JVM. No health checker runs, so healthy sets the status
 * column by SQL before get can list anything.
 */
package com.cyvofen.ns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cyvofen.ns.bean.NSNode;
import com.cyvofen.ns.bean.NodeStatus;
import com.cyvofen.ns.bean.ResponseCode;
import com.cyvofen.ns.helper.NodeHelper;
import com.cyvofen.ns.service.BalanceStrategy;
import com.cyvofen.ns.service.Node;
import com.cyvofen.ns.service.ServiceInfo;
import com.zgwangbo.framework.db.ConnectionPool;
import com.zgwangbo.framework.util.Configure;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The rules of regist and get, against MariaDB, without a server.
 */
public class ServiceImplTest {
	private final ServiceImpl impl = new ServiceImpl();

	@Before
	public void clean() throws Exception {
		TestDb.clean();
	}

	@After
	public void restore() {
		Configure.getInstance().add("logic", "allow_regist_ip_rule", "");
	}

	private static void healthy(String name) throws Exception {
		TestDb.update("update node set status = ? where name = ?", NodeStatus.HEALTHY.getValue(), name);
	}

	@Test
	public void nodeHelperChecksIpAndPort() {
		// Both ends of each range pass: octets from 0 to 255 and ports from 1 to 65535.
		assertTrue(new NodeHelper(new Node("0.0.0.0", 1)).check());
		assertTrue(new NodeHelper(new Node("255.255.255.255", 65535)).check());
		// Too few or too many octets, stray dots, and octets that are out of range or not digits
		// all fail.
		String[] badIps = { "1.2.3", "1.2.3.4.", ".1.2.3", "1.2.3.256", "1.2.3.-1", "1.2.3.a", "1.2.3.4.5" };
		for (String ip : badIps) {
			assertFalse(ip, new NodeHelper(new Node(ip, 80)).check());
		}
		assertFalse(new NodeHelper(new Node("1.2.3.4", 0)).check());
		assertFalse(new NodeHelper(new Node("1.2.3.4", 65536)).check());
	}

	@Test
	public void registRefusesBadArgumentsAndIpsOutsideTheRule() throws Exception {
		Node node = new Node("127.0.0.1", 1);
		// A blank name, a three-octet ip and a null strategy each answer ARG_ERROR.
		assertEquals(ResponseCode.ARG_ERROR.getValue(), impl.regist(" ", node, BalanceStrategy.RAND));
		assertEquals(ResponseCode.ARG_ERROR.getValue(), impl.regist("test.rule", new Node("127.0.0", 1), BalanceStrategy.RAND));
		assertEquals(ResponseCode.ARG_ERROR.getValue(), impl.regist("test.rule", node, null));

		Configure.getInstance().add("logic", "allow_regist_ip_rule", "127");
		// The rule has to match the whole ip: "127" alone is refused, while 127\..* lets it
		// through.
		assertEquals(ResponseCode.NOT_ALLOW_IP_ERROR.getValue(), impl.regist("test.rule", node, BalanceStrategy.RAND));
		Configure.getInstance().add("logic", "allow_regist_ip_rule", "127\\..*");
		assertEquals(ResponseCode.SUCCESS.getValue(), impl.regist("test.rule", node, BalanceStrategy.RAND));
		// A RAND registration is stored as a master, with backup 0.
		assertEquals(0, TestDb.rows("test.rule").get(0).getBackup());
	}

	@Test
	public void registAgainUpdatesVersionPathAndStartTime() throws Exception {
		Node node = new Node("127.0.0.1", 2);
		node.setVersion("1");
		node.setPath("a");
		node.setStartTime(1000000000000L);
		assertEquals(ResponseCode.SUCCESS.getValue(), impl.regist("test.update", node, BalanceStrategy.SELECT_ONE));
		NSNode row = TestDb.rows("test.update").get(0);
		// A new row starts UNCHECKED with no success time, and SELECT_ONE makes it a backup.
		assertEquals(NodeStatus.UNCHECKED.getValue(), row.getStatus());
		assertEquals(1, row.getBackup());
		assertEquals(1000000000000L, row.getStartTime().getTime());
		assertNull(row.getLastSuccessTime());

		node.setVersion("2");
		node.setPath("b");
		node.setStartTime(2000000000000L);
		// The repeat answers ALREADY_REGISTED but still writes the new version, path and start
		// time.
		assertEquals(ResponseCode.ALREADY_REGISTED.getValue(), impl.regist("test.update", node, BalanceStrategy.SELECT_ONE));
		row = TestDb.rows("test.update").get(0);
		assertEquals("2", row.getVersion());
		assertEquals("b", row.getPath());
		assertEquals(2000000000000L, row.getStartTime().getTime());

		// Repeating without a start time clears the stored one to null.
		node.unsetStartTime();
		assertEquals(ResponseCode.ALREADY_REGISTED.getValue(), impl.regist("test.update", node, BalanceStrategy.SELECT_ONE));
		assertNull(TestDb.rows("test.update").get(0).getStartTime());
	}

	@Test
	public void getAnswersTheMajorityStrategyOrRand() throws Exception {
		impl.regist("test.major", new Node("127.0.0.1", 1), BalanceStrategy.ROUND_ROBIN);
		impl.regist("test.major", new Node("127.0.0.1", 2), BalanceStrategy.CONSISTENT_HASHING);
		impl.regist("test.major", new Node("127.0.0.1", 3), BalanceStrategy.CONSISTENT_HASHING);
		impl.regist("test.major", new Node("127.0.0.1", 4), BalanceStrategy.ROUND_ROBIN);
		// Rows start unchecked, so get lists nothing yet.
		assertEquals(0, impl.get("test.major").getNodesSize());
		healthy("test.major");
		// Force-stopped node 4 is left out, which leaves two CONSISTENT_HASHING nodes against one
		// ROUND_ROBIN, so the majority is CONSISTENT_HASHING.
		TestDb.update("update node set force_stop = 1 where port = ? and name = ?", 4, "test.major");
		ServiceInfo si = impl.get("test.major");
		assertEquals(3, si.getNodesSize());
		assertEquals(BalanceStrategy.CONSISTENT_HASHING, si.getBs());

		// 9 matches no BalanceStrategy, and get then answers RAND.
		TestDb.update("update node set balance_strategy = ? where name = ?", 9, "test.major");
		assertEquals(BalanceStrategy.RAND, impl.get("test.major").getBs());
		// An unknown name gets an empty list, not null.
		assertEquals(0, impl.get("test.unknown").getNodesSize());
	}

	@Test
	public void getAnswersTheCachedNodesWhenTheDatabaseFails() throws Exception {
		impl.regist("test.cached", new Node("127.0.0.1", 1), BalanceStrategy.ROUND_ROBIN);
		healthy("test.cached");
		// This call fills the cache that answers while the database is down.
		ServiceInfo si = impl.get("test.cached");
		String url = Configure.getInstance().getValue("db", "url");
		// Points the pool at a closed port and drops its connections, so the next query fails.
		Configure.getInstance().add("db", "url", "jdbc:mariadb://localhost:" + TestDb.closedPort() + "/ns");
		ConnectionPool.getInstance().destroy();
		try {
			assertEquals(si, impl.get("test.cached"));
			// A name that was never cached gets null while the database fails, unlike the empty
			// list it would get otherwise.
			assertNull(impl.get("test.never"));
		} finally {
			// Restores the url and rebuilds the pool, so later tests reach the database again.
			Configure.getInstance().add("db", "url", url);
			ConnectionPool.getInstance().destroy();
		}
	}
}
