/*
 * Keeps a service registered with the naming servers by re-sending its local addresses on a timer.
 * start resolves local IPs and server addresses, unless setters supplied them, then launches a
 * background thread that sleeps, picks the next server in rotation and registers every local IP
 * with the configured balance strategy. stop clears the running flag and interrupts and joins that
 * thread. Lists set through setters must be in place before start, since start only fills lists
 * that are still null.
 */
package com.cyvofen.ns.client;

import com.cyvofen.ns.service.BalanceStrategy;
import com.cyvofen.ns.service.NamingService;
import com.cyvofen.ns.service.Node;
import com.zgwangbo.framework.client.ClientImplProxy;
import com.zgwangbo.framework.util.Configure;
import com.zgwangbo.framework.util.L;
import com.zgwangbo.framework.util.LocalIpGetter;
import com.zgwangbo.framework.util.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NamingServiceRegisterClient {
	private List<String> ipList = null;
	private List<Pair<String, Integer>> namingServers = null;
	private String serviceName = null;
	private int port;
	private String version;
	private String path;
	private BalanceStrategy bs;
	/**
	 * Delay in milliseconds between registration rounds, read from configuration in the
	 * constructor.
	 */
	private int sleepTime = 10000;
	private int connectTimeout = 1000;
	
	private Thread thread = null;
	
	/**
	 * Set by start and cleared by stop; the worker loop checks it before each round.
	 */
	private boolean running = false;
	/**
	 * Index into namingServers of the server used last; start seeds it randomly and each round
	 * advances it by one.
	 */
	private int idx = 0;
	
	public NamingServiceRegisterClient(String serviceName, int port, String version, String path) {
		this.serviceName = serviceName;
		this.port = port;
		this.version = version;
		this.path = path;
		this.sleepTime = Configure.getInstance().getIntValue("ns", "sleep_time_ms", 10000);
		this.connectTimeout = Configure.getInstance().getIntValue("ns", "connect_timeout_ms", 1000);
		// Falls back to RAND when the configured number matches no strategy.
		this.bs = BalanceStrategy.findByValue(Configure.getInstance().getIntValue("ns", "balance_strategy", BalanceStrategy.RAND.getValue()));
		if (this.bs == null) {
			this.bs = BalanceStrategy.RAND;
		}
	}
	
	/**
	 * A second call while running does nothing; throws if the service name, local IPs or servers
	 * are missing or empty.
	 */
	public synchronized void start() throws Exception {
		if (running) {
			return;
		}
		if (ipList == null) {
			fillIpList();
		}
		if (namingServers == null) {
			fillNamingServers();
		}
		if (serviceName == null || ipList == null || namingServers == null 
				|| ipList.isEmpty() || namingServers.isEmpty()) {
			throw new Exception("argument error");
		}
		idx = new Random().nextInt(namingServers.size());
		running = true;
		// Captured once, so every registration from this run reports the same start time.
		final long startTime = System.currentTimeMillis();
		// periodically registers every local ip, rotating through the naming servers
		thread = new Thread(new Runnable() {

			@Override
			public void run() {
				while (running) {
					Pair<String, Integer> p = null;
					ClientImplProxy<NamingService.Client, NamingService.Iface> proxy = null;
					try {
						// Sleeping first means the first registration happens only after one full
						// sleepTime.
						Thread.sleep(sleepTime);
						// Rotates through the servers, e.g. with 3 servers idx 2 becomes 0.
						idx = (idx+1)%namingServers.size();
						int rnd = idx;
						// Falls back to the first server if idx is out of range for the current
						// list.
						if (rnd >= namingServers.size() || rnd < 0) {
							rnd = 0;
						}
						p = namingServers.get(rnd);
						proxy = new ClientImplProxy<NamingService.Client, NamingService.Iface>(NamingService.Client.class, 
								p.getFirst(), p.getSecond(), connectTimeout);
						NamingService.Iface client = proxy.get();
						// One regist call per local IP, all on the same connection.
						for (String ip : ipList) {
							Node n = new Node(ip, port);
							n.setVersion(version);
							n.setPath(path);
							n.setStartTime(startTime);
							int res = client.regist(serviceName, n, bs);
							L.log.info("regist [{}] to naming service[{}] res[{}] st[{}]", ip+":"+port, p, res, n);
						}
					} catch (InterruptedException ie) {
					} catch (Exception e) {
						// Any other failure is logged and retried on the next round with the next
						// server.
						L.log.warn(String.format("regist to naming service [%s] exception occurs", p), e);
					} finally {
						if (proxy != null) {
							proxy.close();
						}
					}
				}
			}
			
		});
		thread.start();
	}
	
	/**
	 * If start never ran, thread is null and the resulting exception is caught, so stop still
	 * returns normally.
	 */
	public synchronized void stop() {
		running = false;
		try {
			thread.interrupt();
			thread.join();
		} catch (Exception e){}
		thread = null;
	}

	/**
	 * Keeps only local IPs fully matching the ip_rule regex; a blank rule or no local IPs leaves
	 * ipList null, which makes start throw.
	 */
	private void fillIpList() {
		String ipRule = Configure.getInstance().getValue("ns", "ip_rule");
		if (ipRule == null || "".equals(ipRule.trim())) {
			return;
		}
		List<String> ips = new LocalIpGetter().getLocalIPList();
		if (ips == null || ips.isEmpty()) {
			return;
		}
		ipList = new ArrayList<String>();
		Pattern p = Pattern.compile(ipRule);
		for (String ip : ips) {
			if (p.matcher(ip).matches()) {
				ipList.add(ip);
			}
		}
		L.log.info("add local ips [{}]", ipList);
	}

	/**
	 * Same parsing as the fetch client: splits on runs of non-digit, non-dot, non-colon characters
	 * and keeps dotted-quad ip:port tokens with ports 1 to 65535.
	 */
	private void fillNamingServers() {
		String servers = Configure.getInstance().getValue("ns", "servers");
		if (servers == null || "".equals(servers.trim())) {
			return;
		}
		String[] ss = servers.split("[^0-9\\.:]+");
		if (ss == null || ss.length == 0) {
			return;
		}
		Pattern p = Pattern.compile("([0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}):([0-9]{1,5})");
		namingServers = new ArrayList<Pair<String,Integer>>();
		for (String s : ss) {
			Matcher m = p.matcher(s);
			if (m.matches()) {
				String ip = m.group(1);
				int port = 0;
				try {
					port = Integer.parseInt(m.group(2));
				} catch (Exception e) {
				}
				if (ip != null && !"".equals(ip.trim()) && port > 0 && port <= 65535) {
					namingServers.add(new Pair<String, Integer>(ip, port));
				}
			}
		}
		L.log.info("add naming servers [{}]", namingServers);
	}

	public List<String> getIpList() {
		return ipList;
	}

	/**
	 * Takes effect only if called before start, since start skips fillIpList when the list is
	 * already set.
	 */
	public void setIpList(List<String> ipList) {
		this.ipList = ipList;
	}

	public List<Pair<String, Integer>> getNamingServers() {
		return namingServers;
	}

	public void setNamingServers(List<Pair<String, Integer>> namingServers) {
		this.namingServers = namingServers;
	}

	public String getServiceName() {
		return serviceName;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	public int getSleepTime() {
		return sleepTime;
	}

	public void setSleepTime(int sleepTime) {
		this.sleepTime = sleepTime;
	}
	
	public int getConnectTimeout() {
		return connectTimeout;
	}

	public void setConnectTimeout(int connectTimeout) {
		this.connectTimeout = connectTimeout;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	/**
	 * Starts registration and stops it after 2 seconds, so with the default 10 second sleep no
	 * registration is sent.
	 */
	public static void main(String[] args) throws Exception {
		NamingServiceRegisterClient client = new NamingServiceRegisterClient("aaa", 1000, "1.0.0", "/etc/hosts");
		client.start();
		Thread.sleep(2000);
		client.stop();
	}
}
