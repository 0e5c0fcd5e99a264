// Stand-in for the com.zgwangbo.framework library (not served by any registry): a Thrift server.
package com.zgwangbo.framework.server;

import com.zgwangbo.framework.db.ConnectionPool;
import com.zgwangbo.framework.util.Configure;
import com.zgwangbo.framework.util.L;

import org.apache.thrift.TException;
import org.apache.thrift.TProcessor;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.server.TServer;
import org.apache.thrift.server.TThreadPoolServer;
import org.apache.thrift.transport.TServerSocket;

/**
 * Serves a generated Processor, built around the Iface implementation, with the binary protocol
 * over plain TCP on [server] port. Each call ends by freeing the connection its thread took.
 */
public class Server {
	private final Class<? extends TProcessor> processorClass;
	private final Class<?> ifaceClass;
	private final Object impl;
	private TServer server = null;
	private boolean stopped = false;

	public Server(Class<? extends TProcessor> processorClass, Class<?> ifaceClass, Object impl) {
		this.processorClass = processorClass;
		this.ifaceClass = ifaceClass;
		this.impl = impl;
	}

	/**
	 * Blocks until stop(); returns at once when stop() came first.
	 */
	public void start() throws Exception {
		int port = Configure.getInstance().getIntValue("server", "port", 9090);
		final TProcessor processor = processorClass.getConstructor(ifaceClass).newInstance(impl);
		TProcessor freeing = new TProcessor() {
			@Override
			public void process(TProtocol in, TProtocol out) throws TException {
				try {
					processor.process(in, out);
				} finally {
					ConnectionPool.getInstance().free();
				}
			}
		};
		TServerSocket socket = new TServerSocket(port);
		synchronized (this) {
			if (stopped) {
				socket.close();
				return;
			}
			server = new TThreadPoolServer(new TThreadPoolServer.Args(socket).processor(freeing));
		}
		L.log.info("server listens on port [{}]", port);
		server.serve();
	}

	public synchronized void stop() {
		stopped = true;
		if (server != null) {
			server.stop();
		}
	}
}
