/*
 * Maps node health states to integer codes, with REMOVED as -1; getStatus is an instance method
 * and returns null for unknown codes.
 */
package com.cyvofen.ns.bean;

public enum NodeStatus {
	UNCHECKED(0),
	HEALTHY(1),
	UNHEALTHY(2),
	REMOVED(-1);
	
	private int value;
	
	NodeStatus(int v) {
		this.value = v;
	}
	
	public int getValue() {
		return this.value;
	}
	
	public NodeStatus getStatus(int v){
		NodeStatus ns = null;
		if (UNCHECKED.getValue() == v) {
			ns = UNCHECKED;
		} else if (HEALTHY.getValue() == v) {
			ns = HEALTHY;
		} else if (UNHEALTHY.getValue() == v) {
			ns = UNHEALTHY;
		} else if (REMOVED.getValue() == v){
			ns = REMOVED;
		}
		return ns;
	}
}
