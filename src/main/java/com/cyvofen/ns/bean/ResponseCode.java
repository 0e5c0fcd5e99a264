/*
 * Result codes of the naming service calls, which regist and unregist return as these int values.
 */
package com.cyvofen.ns.bean;

public enum ResponseCode {
	SUCCESS(0),
	ARG_ERROR(1),
	NOT_ALLOW_IP_ERROR(2),
	UNKNOWN_ERROR(3),
	ALREADY_REGISTED(4),
	UNKNOWN_NODE(5);
	
	private int value;
	
	ResponseCode(int v) {
		this.value = v;
	}
	
	public int getValue() {
		return this.value;
	}
}
