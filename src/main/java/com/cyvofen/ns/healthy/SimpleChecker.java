/*
 * Treats a node as healthy when a TCP connection to its ip and port opens within the configured
 * connect timeout, default 1000 ms. Any exception during setup or connect marks it unhealthy, and
 * the socket is always closed.
 */
package com.cyvofen.ns.healthy;

import com.cyvofen.ns.bean.NSNode;
import com.cyvofen.ns.service.ExecuteService;
import com.cyvofen.ns.service.Node;
import com.zgwangbo.framework.util.Configure;
import com.zgwangbo.framework.util.L;

import java.net.InetSocketAddress;
import java.net.Socket;

public class SimpleChecker extends Checker {
	private int connTimeout = 0;

	public SimpleChecker(NSNode n,ExecuteService s) {
        super(n, s);
		connTimeout = Configure.getInstance().getIntValue("healthy", "simple_checker_connect_timeout", 1000);
	}

	@Override
	public boolean check() {
		// Fails fast without a network attempt for a null node, missing ip or negative port.
		if (node == null || node.getIp()==null || node.getPort() < 0) {
			return false;
		}

		boolean ret = true;
		Socket socket = null;
		try {
			socket = new Socket();
			socket.setReuseAddress(true);
			socket.setTcpNoDelay(true);
			socket.setSoTimeout(connTimeout);
			socket.setKeepAlive(false);
			// Linger on with 0 seconds makes close() reset the connection at once instead of a
			// graceful shutdown, so probes leave no lingering sockets.
			socket.setSoLinger(true, 0);
			socket.connect(new InetSocketAddress(node.getIp(), node.getPort()), connTimeout);
		} catch (Exception e) {
			L.log.warn(String.format("check node [%s] error[%s]", node, e.getMessage()));
			ret = false;
		} finally {
			if (socket != null) {
				try {
					socket.close();
				} catch (Exception e2) {
				}
			}
		}

		return ret;
	}
	
	/**
	 * Probes one host with a null service, so only the node object and log see the result.
	 */
	public static void main(String args[]){
		SimpleChecker sc= new SimpleChecker(new NSNode(new Node("www.service.example",80)),null);
		sc.check();
	}
}
