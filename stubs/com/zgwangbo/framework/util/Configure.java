// Stand-in for the com.zgwangbo.framework library (not served by any registry): an ini-style settings reader.
package com.zgwangbo.framework.util;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Reads "[section]" and "key=value" lines, "#" or ";" starting a comment, from the file named by
 * the system property "config", else from ns.ini on the classpath.
 */
public class Configure {
	private static Configure instance = null;

	public static synchronized Configure getInstance() {
		if (instance == null) {
			instance = new Configure();
		}
		return instance;
	}

	private final Map<String, Map<String, String>> sections = new ConcurrentHashMap<String, Map<String, String>>();

	private Configure() {
		String file = System.getProperty("config");
		try (InputStream in = file != null ? new FileInputStream(file) : Configure.class.getResourceAsStream("/ns.ini")) {
			if (in == null) {
				L.log.warn("no config file found");
				return;
			}
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
			String section = "";
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				int eq = line.indexOf('=');
				if (line.startsWith("[") && line.endsWith("]")) {
					section = line.substring(1, line.length() - 1).trim();
				} else if (eq > 0 && !line.startsWith("#") && !line.startsWith(";")) {
					add(section, line.substring(0, eq).trim(), line.substring(eq + 1).trim());
				}
			}
		} catch (Exception e) {
			L.log.error(String.format("read config [%s] error", file), e);
		}
	}

	public void add(String section, String key, String value) {
		Map<String, String> values = sections.get(section);
		if (values == null) {
			values = new ConcurrentHashMap<String, String>();
			sections.put(section, values);
		}
		values.put(key, value);
	}

	public String getValue(String section, String key) {
		return getValue(section, key, null);
	}

	public String getValue(String section, String key, String defaultValue) {
		Map<String, String> values = sections.get(section);
		String value = values == null ? null : values.get(key);
		return value == null ? defaultValue : value;
	}

	public int getIntValue(String section, String key) {
		return getIntValue(section, key, 0);
	}

	public int getIntValue(String section, String key, int defaultValue) {
		String value = getValue(section, key);
		if (value == null || value.isEmpty()) {
			return defaultValue;
		}
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			L.log.warn("config [{}] {} is not a number [{}]", section, key, value);
			return defaultValue;
		}
	}
}
