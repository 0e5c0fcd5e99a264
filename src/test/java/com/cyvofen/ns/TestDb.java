/*
 * Shared test helpers that run SQL through the application's ConnectionPool, read node rows, find
 * free ports and poll a condition. Every test names its services with the prefix test., so clean
 * can delete them, together with all backup_lock rows, without touching other node rows.
 */
package com.cyvofen.ns;

import com.cyvofen.ns.bean.NSNode;
import com.zgwangbo.framework.db.ConnectionPool;
import com.zgwangbo.framework.db.SQLExecutor;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Test helpers: the tests' rows in MariaDB are those of services named "test.*".
 */
public class TestDb {
	public static void clean() throws Exception {
		update("delete from node where name like ?", "test.%");
		update("delete from backup_lock");
	}

	public static int update(String sql, Object... args) throws Exception {
		SQLExecutor exe = ConnectionPool.getInstance().prepare(sql);
		exe.setArgs(args);
		return exe.executeUpdate();
	}

	public static List<NSNode> rows(String name) throws Exception {
		// name is a LIKE pattern, so callers can pass a wildcard, and id order is the order of
		// registration.
		SQLExecutor exe = ConnectionPool.getInstance().prepare("select * from node where name like ? order by id");
		exe.setArgs(name);
		return exe.executeQuery(NSNode.class);
	}

	/** A port that nothing listens on. */
	public static int closedPort() throws Exception {
		// Binds port 0 to get a free port and releases it at once.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	public static boolean listening(final int port) throws Exception {
		return eventually(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				try (Socket s = new Socket("127.0.0.1", port)) {
					return true;
				} catch (Exception e) {
					return false;
				}
			}
		});
	}

	/** Polls the condition for up to 20 seconds. */
	public static boolean eventually(Callable<Boolean> condition) throws Exception {
		// Makes 200 polls 100 ms apart, and a condition that throws ends the wait with that
		// exception.
		for (int i = 0; i < 200; i++) {
			if (condition.call()) {
				return true;
			}
			Thread.sleep(100);
		}
		return false;
	}
}
