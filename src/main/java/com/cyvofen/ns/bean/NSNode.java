/*
 * Holds one row of the node table and converts between it and the Thrift Node that clients send
 * and receive. The Node constructor copies only ip, port, version, path and start time, so id,
 * name, status, strategy and the health columns stay at their zero defaults until the database
 * fills them. toNode goes back the other way with the same five values. Start time is epoch
 * milliseconds in Node and a Date here, and an unset Node start time maps to null in both
 * directions.
 */
package com.cyvofen.ns.bean;

import com.cyvofen.ns.service.Node;

import java.util.Date;

/**
 * A row of table node.
 */
public class NSNode {
	private int id;
	private String name;
	private String ip;
	private int port;
	private String version;
	private String path;
	private int balanceStrategy;
	private int status;
	private int forceStop;
	private Date lastSuccessTime;
	private int backup;
	private Date startTime;

	public NSNode() {
	}

	public NSNode(Node node) {
		this.ip = node.getIp();
		this.port = node.getPort();
		this.version = node.getVersion();
		this.path = node.getPath();
		// Keeps null rather than epoch 0 when the node sent no start time, so the stored column
		// stays empty and toNode can leave the field unset.
		this.startTime = node.isSetStartTime() ? new Date(node.getStartTime()) : null;
	}

	public Node toNode() {
		Node node = new Node(ip, port);
		node.setVersion(version);
		node.setPath(path);
		// Without this guard, a row with no start time would reach clients as 0 instead of an
		// unset field.
		if (startTime != null) {
			node.setStartTime(startTime.getTime());
		}
		return node;
	}

	@Override
	public String toString() {
		return String.format("NSNode[id=%d name=%s ip=%s port=%d version=%s path=%s balance_strategy=%d status=%d force_stop=%d backup=%d last_success_time=%s start_time=%s]",
				id, name, ip, port, version, path, balanceStrategy, status, forceStop, backup, lastSuccessTime, startTime);
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public int getBalanceStrategy() {
		return balanceStrategy;
	}

	public void setBalanceStrategy(int balanceStrategy) {
		this.balanceStrategy = balanceStrategy;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getForceStop() {
		return forceStop;
	}

	public void setForceStop(int forceStop) {
		this.forceStop = forceStop;
	}

	public Date getLastSuccessTime() {
		return lastSuccessTime;
	}

	public void setLastSuccessTime(Date lastSuccessTime) {
		this.lastSuccessTime = lastSuccessTime;
	}

	public int getBackup() {
		return backup;
	}

	public void setBackup(int backup) {
		this.backup = backup;
	}

	public Date getStartTime() {
		return startTime;
	}

	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}
}
