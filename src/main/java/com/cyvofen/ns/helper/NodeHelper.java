/*
 * Validates a Node's address: check() needs a non-null node, then an ip of exactly four
 * dot-separated decimal parts each 0 to 255, then a port from 1 to 65535.
 */
package com.cyvofen.ns.helper;

import com.cyvofen.ns.service.Node;

public class NodeHelper {
	private Node node;

	public NodeHelper(Node n) {
		node = n;
	}

	public boolean check() {
		if (node == null) {
			return false;
		}

		boolean ip = checkIp();
		if (!ip) {
			return false;
		}

		boolean port = checkPort();
		if (!port) {
			return false;
		}

		return true;
	}

	private boolean checkPort() {
		int port = node.getPort();
		return port > 0 && port <= 65535;
	}

	private boolean checkIp() {
		String ip = node.getIp();
		if (ip == null) {
			return false;
		}

		// String.split drops trailing empty strings, so "192.168.1.1." would split into four valid
		// parts; this test rejects it first.
		if (ip.startsWith(".") || ip.endsWith(".")) {
			return false;
		}

		String ss[] = ip.split("\\.");
		if (ss == null || ss.length != 4) {
			return false;
		}

		for (String s : ss) {
			try {
				// parseInt accepts a sign, so "-1" parses and the range test rejects it; "a" or an
				// empty part from ".." throws and fails.
				int p = Integer.parseInt(s);
				if(p < 0 || p> 255){
					return false ; 
				}
			} catch (Exception e) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Prints results for boundary ports and malformed addresses.
	 */
	public static void main(String args[]) {
		Node[] nodes = new Node[] { new Node("192.168.1.1", -1), new Node("192.168.1.1", 0), new Node("192.168.1.1", 1),
				new Node("192.168.1.1", 65535), new Node("192.168.1.1", 65536), new Node("192.168.1.", 1),
				new Node("192.168.1.1.", 1), new Node("192.168.1.a", 1), new Node("192.168.1.256", 1),new Node("192.168.1.-1", 0)};

		for (Node n : nodes) {
			System.out.println(new NodeHelper(n).check());
		}
	}

}
