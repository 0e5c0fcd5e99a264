// Stand-in for the com.zgwangbo.framework library (not served by any registry): a Thrift client connection.
package com.zgwangbo.framework.client;

import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.transport.TSocket;

/**
 * Opens a connection to host:port with the transport and protocol of the Server stand-in and
 * builds the generated Client on it.
 */
public class ClientImplProxy<C, I> {
	private final TSocket transport;
	private final C client;

	public ClientImplProxy(Class<C> clientClass, String host, int port, int connectTimeoutMs) throws Exception {
		transport = new TSocket(host, port, connectTimeoutMs);
		transport.open();
		client = clientClass.getConstructor(TProtocol.class).newInstance(new TBinaryProtocol(transport));
	}

	@SuppressWarnings("unchecked")
	public I get() {
		return (I) client;
	}

	public void close() {
		transport.close();
	}
}
