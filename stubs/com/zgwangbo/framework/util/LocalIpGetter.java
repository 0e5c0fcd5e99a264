// Stand-in for the com.zgwangbo.framework library (not served by any registry): this host's IPv4 addresses.
package com.zgwangbo.framework.util;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LocalIpGetter {
	/**
	 * Every IPv4 address of every interface, loopback included.
	 */
	public List<String> getLocalIPList() {
		List<String> ips = new ArrayList<String>();
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress address : Collections.list(ni.getInetAddresses())) {
					if (address instanceof Inet4Address) {
						ips.add(address.getHostAddress());
					}
				}
			}
		} catch (Exception e) {
			L.log.warn("get local ips error", e);
		}
		return ips;
	}
}
