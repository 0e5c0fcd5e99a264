/*
 * Checks BackupDao's lease on backup_lock and single rounds of SimpleSelectOneChecker, on rows
 * that each test sets up directly. node registers a SELECT_ONE node through NamingDao and then
 * overwrites its status, backup, force_stop and last_success_time, so every case is built without
 * a health checker. backups joins the backup column of a service's rows, where 0 marks a master
 * and 1 a backup.
 */
package com.cyvofen.ns.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cyvofen.ns.TestDb;
import com.cyvofen.ns.bean.BackupStatus;
import com.cyvofen.ns.bean.NSNode;
import com.cyvofen.ns.bean.NodeStatus;
import com.cyvofen.ns.dao.BackupDao;
import com.cyvofen.ns.dao.NamingDao;
import com.cyvofen.ns.service.BalanceStrategy;
import com.cyvofen.ns.service.Node;

import java.util.Date;

import org.junit.Before;
import org.junit.Test;

/**
 * The backup_lock lease and the rules of a SimpleSelectOneChecker round, against MariaDB.
 */
public class BackupTest {
	private static final int HEALTHY = NodeStatus.HEALTHY.getValue();
	private static final int UNHEALTHY = NodeStatus.UNHEALTHY.getValue();
	private static final int MASTER = BackupStatus.NOT_BACKUP.getValue();
	private static final int BACKUP = BackupStatus.IS_BACKUP.getValue();
	/**
	 * A zero datetime for last_success_time, which makes a node count as unhealthy for far longer
	 * than a current time does.
	 */
	private static final Object NEVER = "0000-00-00 00:00:00";

	@Before
	public void clean() throws Exception {
		TestDb.clean();
	}

	private static void node(String name, int port, int status, int backup, int forceStop, Object lastSuccessTime) throws Exception {
		new NamingDao().regist(name, new NSNode(new Node("127.0.0.1", port)), BalanceStrategy.SELECT_ONE);
		TestDb.update("update node set status = ?, backup = ?, force_stop = ?, last_success_time = ? where name = ? and port = ?",
				status, backup, forceStop, lastSuccessTime, name, port);
	}

	/** The backup column of the service's nodes, in port order. */
	private static String backups(String name) throws Exception {
		String s = "";
		for (NSNode n : TestDb.rows(name)) {
			s += n.getBackup();
		}
		return s;
	}

	@Test
	public void leaseIsTakenWhenFreeExpiredOrOwn() throws Exception {
		BackupDao dao = new BackupDao();
		// Taking the lease twice with the same dao succeeds, because its own token renews it.
		assertTrue(dao.lockTable());
		assertTrue(dao.lockTable());
		BackupDao other = new BackupDao();
		// Another dao, with a different token, can neither take nor release a live lease.
		assertFalse(other.lockTable());
		assertFalse(other.unlockTable());
		assertTrue(dao.unlockTable());
		assertTrue(other.lockTable());

		TestDb.update("delete from backup_lock");
		// A lease held by a different token whose lock_time lies in the future refuses this dao.
		TestDb.update("insert into backup_lock (token, lock_time) values (?, ?)", "another", new Date(System.currentTimeMillis() + 3600000));
		assertFalse(dao.lockTable());
		assertFalse(dao.unlockTable());
		// Once lock_time is an hour old, the lease has expired and can be taken.
		TestDb.update("update backup_lock set lock_time = ?", new Date(System.currentTimeMillis() - 3600000));
		assertTrue(dao.lockTable());

		// taken 5 seconds ago, across a minute boundary: still live
		TestDb.update("set timestamp = unix_timestamp('2026-12-18 12:01:03')");
		TestDb.update("update backup_lock set token = ?, lock_time = current_timestamp - interval 5 second", "another");
		boolean taken = dao.lockTable();
		// Resets the session clock before asserting, so a failure leaves no fixed time behind.
		TestDb.update("set timestamp = default");
		assertFalse(taken);
		dao.freeConnection();
	}

	@Test
	public void roundWithoutTheLeaseChangesNothing() throws Exception {
		node("test.locked", 1, HEALTHY, BACKUP, 0, new Date());
		TestDb.update("insert into backup_lock (token, lock_time) values (?, ?)", "another", new Date(System.currentTimeMillis() + 3600000));
		// A live lease held by another token makes the round change nothing, so the backup stays
		// 1.
		new SimpleSelectOneChecker().run();
		assertEquals("1", backups("test.locked"));
	}

	@Test
	public void forceStoppedAndLongUnhealthyMastersAreCleared() throws Exception {
		// Force-stopped nodes, whether master or backup, all end up as backups.
		node("test.stopped", 1, HEALTHY, MASTER, 1, new Date());
		node("test.stopped", 2, HEALTHY, BACKUP, 1, new Date());
		// A master unhealthy since long ago is cleared, and no unhealthy node replaces it.
		node("test.lost", 1, UNHEALTHY, MASTER, 0, NEVER);
		node("test.lost", 2, UNHEALTHY, BACKUP, 0, NEVER);
		// An unhealthy master with a recent success stays master.
		node("test.recent", 1, UNHEALTHY, MASTER, 0, new Date());
		new SimpleSelectOneChecker().run();
		assertEquals("11", backups("test.stopped"));
		assertEquals("11", backups("test.lost"));
		assertEquals("0", backups("test.recent"));
	}

	@Test
	public void oneMasterStandsAndIsElectedOnlyWhenNoneIs() throws Exception {
		node("test.many", 1, HEALTHY, MASTER, 0, new Date());
		node("test.many", 2, HEALTHY, MASTER, 0, new Date());
		node("test.many", 3, HEALTHY, MASTER, 0, new Date());
		node("test.standing", 1, UNHEALTHY, MASTER, 0, new Date());
		node("test.standing", 2, HEALTHY, BACKUP, 0, new Date());
		node("test.none", 1, UNHEALTHY, BACKUP, 0, NEVER);
		node("test.none", 2, HEALTHY, BACKUP, 1, new Date());
		node("test.none", 3, HEALTHY, BACKUP, 0, new Date());
		new SimpleSelectOneChecker().run();
		// Of several healthy masters, the first by id stays and the others become backups.
		assertEquals("011", backups("test.many"));
		// An unhealthy master that is still within its limit stands, so the healthy backup is not
		// elected.
		assertEquals("01", backups("test.standing"));
		// With no master, the election skips the unhealthy node and the force-stopped node and
		// picks node 3.
		assertEquals("110", backups("test.none"));
	}
}
