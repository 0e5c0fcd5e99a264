/*
 * Implements the Thrift naming-service interface: each call validates its arguments, then forwards
 * to an ExecuteService obtained from ServiceProxy for the actual register, unregister or lookup.
 * Registration alone also passes an IP allow-list check read from configuration. Bad arguments
 * give ARG_ERROR, or null for get, and a proxy that cannot be created gives UNKNOWN_ERROR, or null
 * for get.
 */
package com.cyvofen.ns;

import com.cyvofen.ns.bean.NSNode;
import com.cyvofen.ns.bean.ResponseCode;
import com.cyvofen.ns.helper.NodeHelper;
import com.cyvofen.ns.service.BalanceStrategy;
import com.cyvofen.ns.service.ExecuteService;
import com.cyvofen.ns.service.NamingService;
import com.cyvofen.ns.service.Node;
import com.cyvofen.ns.service.ServiceInfo;
import com.zgwangbo.framework.basic.ServiceProxy;
import com.zgwangbo.framework.util.Configure;
import com.zgwangbo.framework.util.L;

import java.util.regex.Pattern;

import org.apache.thrift.TException;

public class ServiceImpl implements NamingService.Iface {

	@Override
	public int regist(String serviceName, Node node, BalanceStrategy bs)
			throws TException {
		// Blank or whitespace-only names are rejected as well as null, and the node must pass
		// NodeHelper.check.
		if(serviceName == null ||
				"".equals(serviceName.trim()) ||
				node == null ||
				!new NodeHelper(node).check() ||
				bs == null){
			L.log.warn("register arg error[{} {}]", serviceName, node);
			return ResponseCode.ARG_ERROR.getValue();
		}
		
		if(!checkPermission(node)){
			return ResponseCode.NOT_ALLOW_IP_ERROR.getValue();
		}
	
		ExecuteService service = ServiceProxy.create(ExecuteService.class);
		if(service != null){
			// The Thrift Node is wrapped in an NSNode before being handed on.
			return service.register(serviceName, new NSNode(node), bs);
		}
		return ResponseCode.UNKNOWN_ERROR.getValue();
	}

	/**
	 * check the rule to see if the regist can be accept
	 * 
	 * @param node
	 * @return true if acceptable
	 */
	private boolean checkPermission(Node node){
		String ipPermitRule = Configure.getInstance().getValue("logic", "allow_regist_ip_rule");
		// An unset or blank rule allows every node, even one with no IP.
		if(ipPermitRule == null || "".equals(ipPermitRule.trim())){
			return true;
		}
		
		String ip = node.getIp();
		if(ip == null || ip.isEmpty()){
			return false;
		}
		
		
		Pattern p = Pattern.compile(ipPermitRule);
		if(p.matcher(ip).matches()){
			return true;
		}
		
		L.log.info("ip [{}] is not allowed", ip);
		return false;		
	}
	
	@Override
	public int unregist(String serviceName, Node node) throws TException {
		if(serviceName == null ||
				"".equals(serviceName.trim()) ||
				node == null ||
				!new NodeHelper(node).check()){
			L.log.warn("unregister arg error[{} {}]", serviceName, node);
			return ResponseCode.ARG_ERROR.getValue();
		}
		
		ExecuteService service = ServiceProxy.create(ExecuteService.class);
		if(service != null){
			return service.unregister(serviceName, new NSNode(node));
		}
		return ResponseCode.UNKNOWN_ERROR.getValue();
	}

	@Override
	public ServiceInfo get(String serviceName) throws TException {
		if(serviceName == null ||
				"".equals(serviceName.trim())){
			L.log.warn("get arg error[{} {}]", serviceName);
			// Lookup signals bad input with null rather than an error code, since its result type
			// is ServiceInfo.
			return null;
		}
		
		ExecuteService service = ServiceProxy.create(ExecuteService.class);
		if(service != null){
			return service.get(serviceName);
		}
		return null;
	}
	
	
	
	/**
	 * Manual run against the real connection pool: registers a node, looks up a known and an
	 * unknown name, unregisters under the unknown name and then the real one, printing each result
	 * and the elapsed milliseconds.
	 */
	public static void main(String[] args) throws Exception{
		Runner runner = new Runner();
		runner.init();
		
		long start = System.currentTimeMillis();
		ServiceImpl impl = new ServiceImpl();
		int res = impl.regist("aaa", new Node("192.168.1.1", 123), BalanceStrategy.CONSISTENT_HASHING);
		System.out.println(res);
		ServiceInfo si = impl.get("aaa");
		System.out.println(si);
		si = impl.get("aaa1");
		System.out.println(si);
		res = impl.unregist("aaa1", new Node("192.168.1.1", 123));
		System.out.println(res);
		res = impl.unregist("aaa", new Node("192.168.1.1", 123));
		System.out.println(res);

		long end = System.currentTimeMillis();
		System.out.println(end - start);
	}

}
