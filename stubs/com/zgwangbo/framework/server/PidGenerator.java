// Stand-in for the com.zgwangbo.framework library (not served by any registry): writes the pid file.
package com.zgwangbo.framework.server;

import com.zgwangbo.framework.util.Configure;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class PidGenerator {
	/**
	 * Writes this process's id to [system] pid_file.
	 */
	public static void generate(Configure c) throws Exception {
		String file = c.getValue("system", "pid_file", "ns.pid");
		Files.write(Paths.get(file), String.valueOf(ProcessHandle.current().pid()).getBytes(StandardCharsets.UTF_8));
	}
}
