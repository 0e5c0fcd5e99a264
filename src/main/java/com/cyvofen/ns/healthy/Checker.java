/*
 * Runs a subclass's check() as a pool task, timing it, writing HEALTHY or UNHEALTHY onto the
 * node's status, and handing the node to the service to store when one was given. The result and
 * elapsed milliseconds are logged.
 */
package com.cyvofen.ns.healthy;

import com.cyvofen.ns.bean.NSNode;
import com.cyvofen.ns.bean.NodeStatus;
import com.cyvofen.ns.service.ExecuteService;
import com.zgwangbo.framework.util.L;

public abstract  class Checker implements Runnable {
	protected NSNode node ;
    protected ExecuteService service ;

    public Checker(NSNode n,ExecuteService s){
    	node= n;
    	service = s;
    }
    
	public void run(){
		long start = System.currentTimeMillis();
		boolean health = check() ;
		long end = System.currentTimeMillis();
		node.setStatus(health ? NodeStatus.HEALTHY.getValue() : NodeStatus.UNHEALTHY.getValue());
		// With a null service the status is only set on the node object and nothing is stored.
		if(service!=null){
			service.setHealthy(node);
		}
		L.log.info("check node [{}] finished, status [{}], use time [{}]",node,health,end-start);
	}
	
	//return boolean, true if node is healthy, else return false
	protected abstract boolean check();

}
