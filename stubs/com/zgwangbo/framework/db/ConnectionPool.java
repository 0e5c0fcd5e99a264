// Stand-in for the com.zgwangbo.framework library (not served by any registry): a JDBC connection pool.
package com.zgwangbo.framework.db;

import com.zgwangbo.framework.util.Configure;
import com.zgwangbo.framework.util.L;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;

/**
 * A thread keeps the connection it first used, for all its statements and its transaction, until
 * free() gives it back. The settings are [db] url, user and password; a pool not yet initialised,
 * or destroyed, initialises itself on first use.
 */
public class ConnectionPool {
	private static final ConnectionPool instance = new ConnectionPool();

	public static ConnectionPool getInstance() {
		return instance;
	}

	private final ThreadLocal<Connection> current = new ThreadLocal<Connection>();
	private final Deque<Connection> idle = new ArrayDeque<Connection>();
	private final Set<Connection> all = new HashSet<Connection>();
	private String url = null;
	private String user = null;
	private String password = null;

	private ConnectionPool() {
	}

	public synchronized void init() {
		Configure c = Configure.getInstance();
		url = c.getValue("db", "url", "jdbc:mariadb://localhost:3306/ns");
		user = c.getValue("db", "user", "ns");
		password = c.getValue("db", "password", "");
	}

	/**
	 * Closes every connection, those still held by threads included.
	 */
	public synchronized void destroy() {
		for (Connection c : all.toArray(new Connection[0])) {
			close(c);
		}
		idle.clear();
		url = null;
	}

	public void free() {
		Connection c = current.get();
		current.remove();
		if (c == null) {
			return;
		}
		try {
			if (!c.isClosed() && !c.getAutoCommit()) {
				c.rollback();
				c.setAutoCommit(true);
			}
			synchronized (this) {
				if (all.contains(c)) {
					idle.push(c);
				}
			}
		} catch (SQLException e) {
			L.log.warn("free connection error", e);
			close(c);
		}
	}

	public SQLExecutor prepare(String sql) throws SQLException {
		return new SQLExecutor(connection(), sql);
	}

	public void beginTransaction() throws SQLException {
		connection().setAutoCommit(false);
	}

	public void commit() throws SQLException {
		Connection c = connection();
		c.commit();
		c.setAutoCommit(true);
	}

	public void rollback() throws SQLException {
		Connection c = connection();
		c.rollback();
		c.setAutoCommit(true);
	}

	private Connection connection() throws SQLException {
		Connection c = current.get();
		if (c == null || c.isClosed()) {
			c = borrow();
			current.set(c);
		}
		return c;
	}

	private synchronized Connection borrow() throws SQLException {
		if (url == null) {
			init();
		}
		while (!idle.isEmpty()) {
			Connection c = idle.pop();
			if (c.isValid(1)) {
				return c;
			}
			close(c);
		}
		Connection c = DriverManager.getConnection(url, user, password);
		all.add(c);
		return c;
	}

	private synchronized void close(Connection c) {
		all.remove(c);
		try {
			c.close();
		} catch (SQLException e) {
			L.log.warn("close connection error", e);
		}
	}
}
