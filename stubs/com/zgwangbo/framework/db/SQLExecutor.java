// Stand-in for the com.zgwangbo.framework library (not served by any registry): runs one statement.
package com.zgwangbo.framework.db;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Query rows become beans: each column label, snake_case, goes to the setter of the same name in
 * camelCase (balance_strategy to setBalanceStrategy); columns with no setter are skipped.
 */
public class SQLExecutor {
	private final Connection connection;
	private final String sql;
	private Object[] args = new Object[0];

	SQLExecutor(Connection connection, String sql) {
		this.connection = connection;
		this.sql = sql;
	}

	public void setArgs(Object... args) {
		this.args = args;
	}

	public boolean execute() throws SQLException {
		try (PreparedStatement ps = statement()) {
			return ps.execute();
		}
	}

	public int executeUpdate() throws SQLException {
		try (PreparedStatement ps = statement()) {
			return ps.executeUpdate();
		}
	}

	public <T> List<T> executeQuery(Class<T> clazz) throws Exception {
		List<T> list = new ArrayList<T>();
		try (PreparedStatement ps = statement(); ResultSet rs = ps.executeQuery()) {
			ResultSetMetaData meta = rs.getMetaData();
			Method[] setters = new Method[meta.getColumnCount() + 1];
			for (int i = 1; i < setters.length; i++) {
				String name = "set" + meta.getColumnLabel(i).replace("_", "");
				for (Method m : clazz.getMethods()) {
					if (m.getParameterCount() == 1 && m.getName().equalsIgnoreCase(name)) {
						setters[i] = m;
					}
				}
			}
			while (rs.next()) {
				T bean = clazz.getDeclaredConstructor().newInstance();
				for (int i = 1; i < setters.length; i++) {
					if (setters[i] != null) {
						setters[i].invoke(bean, value(rs, i, setters[i].getParameterTypes()[0]));
					}
				}
				list.add(bean);
			}
		}
		return list;
	}

	public <T> T executeQueryAsSingleResult(Class<T> clazz) throws Exception {
		List<T> list = executeQuery(clazz);
		return list.isEmpty() ? null : list.get(0);
	}

	private PreparedStatement statement() throws SQLException {
		PreparedStatement ps = connection.prepareStatement(sql);
		for (int i = 0; i < args.length; i++) {
			Object arg = args[i];
			if (arg instanceof Date && !(arg instanceof java.sql.Date)) {
				arg = new Timestamp(((Date) arg).getTime());
			}
			ps.setObject(i + 1, arg);
		}
		return ps;
	}

	/**
	 * Column i as the setter's type; SQL NULL, and the zero datetime, give null, or 0 for a primitive.
	 */
	private static Object value(ResultSet rs, int i, Class<?> type) throws SQLException {
		if (type == int.class || type == Integer.class) {
			int v = rs.getInt(i);
			return rs.wasNull() && type == Integer.class ? null : v;
		} else if (type == long.class || type == Long.class) {
			long v = rs.getLong(i);
			return rs.wasNull() && type == Long.class ? null : v;
		} else if (type == String.class) {
			return rs.getString(i);
		} else if (Date.class.isAssignableFrom(type)) {
			Timestamp t = rs.getTimestamp(i);
			return t == null ? null : new Date(t.getTime());
		}
		return rs.getObject(i, type);
	}
}
