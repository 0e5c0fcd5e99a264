/*
 * Stores the service registry in the node table: registration, soft removal, lookup of serving
 * nodes, status updates from health checks, and batch selection of nodes to check. A node is
 * identified by name, ip and port; removal renames the row so that key can be registered again as
 * a new row. get returns only HEALTHY, non-backup and not force-stopped nodes, so status is
 * written by setHealthy and backup is set here and by BackupDao. Most methods turn SQL failures
 * into a response code, false or null; get rethrows them.
 */
package com.cyvofen.ns.dao;

import com.cyvofen.ns.bean.BackupStatus;
import com.cyvofen.ns.bean.NSNode;
import com.cyvofen.ns.bean.NodeStatus;
import com.cyvofen.ns.bean.ResponseCode;
import com.cyvofen.ns.service.BalanceStrategy;
import com.zgwangbo.framework.basic.BaseDao;
import com.zgwangbo.framework.db.SQLExecutor;
import com.zgwangbo.framework.util.L;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class NamingDao extends BaseDao {	
	
	public int regist(String serviceName, NSNode node, BalanceStrategy bs){
		// Looks for an existing row with the same name, ip and port; a match ends the call with
		// ALREADY_REGISTED and no insert.
		String sql = "select * from node where name = ? and ip = ? and port = ?";
		try {
			SQLExecutor exe = cp.prepare(sql);
			exe.setArgs(serviceName, node.getIp(), node.getPort());
			NSNode n = exe.executeQueryAsSingleResult(NSNode.class);
			if (n != null){
				// Refreshes the row unless version, path and start time are all non-null on both
				// sides and equal, so a null on either side always triggers the update.
				if (!(n.getVersion() != null && node.getVersion() != null && n.getVersion().equals(node.getVersion())
						&& n.getPath() != null && node.getPath() != null && n.getPath().equals(node.getPath())
						&& n.getStartTime() != null && node.getStartTime() != null && n.getStartTime().equals(node.getStartTime()))){
					// 即使已经添加了， 也更新一下相关信息。
					sql = "update node set version = ?, path = ?, start_time = ? where name = ? and ip = ? and port = ?";
					exe = cp.prepare(sql);
					exe.setArgs(node.getVersion(), node.getPath(), node.getStartTime()!=null?node.getStartTime():"0000-00-00 00:00:00", serviceName, node.getIp(), node.getPort());
					exe.executeUpdate();
				}
				
				return ResponseCode.ALREADY_REGISTED.getValue();
			}
		} catch (Exception e) {
			L.log.warn(String.format("execute sql [%s] error[%s]", sql, e.getMessage()));
			return ResponseCode.UNKNOWN_ERROR.getValue();
		}
		
		// 需要关注 name, ip, port的唯一性
		sql = "insert into node"+
				"(id, name, ip, port, version, path, balance_strategy, status, create_time, last_op_time, force_stop, last_success_time, backup, start_time) " +
				" values (NULL, ?, ?, ?, ?, ?, ?, ?, ?, ?, 0, '0000-00-00 00:00:00', ?, ?)";
		try {
			// SELECT_ONE services start every new node as a backup, so none is served until
			// selectMaster picks one; other strategies serve nodes as soon as they turn HEALTHY.
			int backup = BalanceStrategy.SELECT_ONE.equals(bs)? BackupStatus.IS_BACKUP.getValue():BackupStatus.NOT_BACKUP.getValue();
			SQLExecutor exe = cp.prepare(sql);
			exe.setArgs(serviceName, node.getIp(), node.getPort(), node.getVersion(), node.getPath(), bs.getValue(), 
					NodeStatus.UNCHECKED.getValue(), Calendar.getInstance().getTime(), Calendar.getInstance().getTime(), 
					backup, node.getStartTime()!=null?node.getStartTime():Calendar.getInstance().getTime());
			int r = exe.executeUpdate();
			if (r > 0){
				return ResponseCode.SUCCESS.getValue();
			} else {
				return ResponseCode.UNKNOWN_ERROR.getValue();
			}
		} catch (Exception e){
			L.log.warn(String.format("execute sql [%s] error[%s]", sql, e.getMessage()));
			return ResponseCode.UNKNOWN_ERROR.getValue();
		}		
	}
	
	public int unregist(String serviceName, NSNode node){
		// Soft delete: concat turns name "svc" with id 7 into "svc:7", so the row no longer
		// matches name, ip and port lookups and a later regist of the same node inserts a new row.
		String sql = "update node set status = ?, last_op_time = ?, name = concat(name, ':', id) where name = ? and ip = ? and port = ?";
		try {
			SQLExecutor exe = cp.prepare(sql);
			exe.setArgs(NodeStatus.REMOVED.getValue(), Calendar.getInstance().getTime(), serviceName, node.getIp(), node.getPort());
			int res = exe.executeUpdate();
			if (res > 0){
				return ResponseCode.SUCCESS.getValue();
			} else {
				// 不存在此项
				return ResponseCode.UNKNOWN_NODE.getValue();
			}
		} catch (Exception e) {
			L.log.warn(String.format("execute sql [%s] error", sql), e);
			return ResponseCode.UNKNOWN_ERROR.getValue();
		}
	}
	
	public List<NSNode> get(String serviceName) throws Exception{
		// Only nodes a client may call are returned: HEALTHY status, backup 0 and force_stop 0.
		String sql = "select name, ip, port, balance_strategy, version, path from node where name = ? and status = ? and backup = 0 and force_stop = 0";
		try {
			SQLExecutor exe = cp.prepare(sql);
			exe.setArgs(serviceName, NodeStatus.HEALTHY.getValue());
			return exe.executeQuery(NSNode.class);
		} catch (Exception e) {
			L.log.warn(String.format("execute sql [%s] error", sql), e);
			throw e;
		}
	}
	
	/**
	 * 更新节点的状态信息，
	 * @param node
	 * @return
	 */
	public boolean setHealthy(NSNode node){
		// last_success_time is stamped only when the incoming status is HEALTHY; any other status
		// only updates status and last_op_time, leaving the last success time unchanged.
		if (NodeStatus.HEALTHY.getValue() == node.getStatus()){
			String sql = "update node set status = ?, last_op_time = ?, last_success_time = ? where name = ? and ip = ? and port = ?";
			try {
				SQLExecutor exe = cp.prepare(sql);
				exe.setArgs(node.getStatus(), Calendar.getInstance().getTime(), Calendar.getInstance().getTime(), node.getName(), node.getIp(), node.getPort());
				return exe.executeUpdate() > 0;
			} catch (Exception e) {
				L.log.warn(String.format("execute sql [%s] error", sql), e);
				return false;
			}
		} else {
			String sql = "update node set status = ?, last_op_time = ? where name = ? and ip = ? and port = ?";
			try {
				SQLExecutor exe = cp.prepare(sql);
				exe.setArgs(node.getStatus(), Calendar.getInstance().getTime(), node.getName(), node.getIp(), node.getPort());
				return exe.executeUpdate() > 0;
			} catch (Exception e) {
				L.log.warn(String.format("execute sql [%s] error", sql), e);
				return false;
			}
		}
	}
	
	/**
	 * 获取待检查的节点
	 * @param count
	 * @param checkedBefore
	 * @return
	 */
	public List<NSNode> getNeedCheckNodes(int count, Date checkedBefore){
		// Claims up to count non-REMOVED nodes, oldest last_op_time first. It then stamps them
		// with now, so a later call skips them until checkedBefore passes them again.
		String sql = "select id, name, ip, port, last_op_time from node where status != ? and last_op_time <= ? order by last_op_time asc limit ?";
		try {
			SQLExecutor exe = cp.prepare(sql);
			exe.setArgs(NodeStatus.REMOVED.getValue(), checkedBefore, count);
			List<NSNode> ret = exe.executeQuery(NSNode.class);
			
			if (ret != null && !ret.isEmpty()){
				// The ids come from the query just run and are joined into the IN list, for
				// example ids 3 and 5 give "in (3,5)"; only the time is a bound parameter.
				sql = "update node set last_op_time = ? where id in (";
				for (int i = 0; i < ret.size(); ++i){
					NSNode node = ret.get(i);
					if (i > 0){
						sql += ",";
					}
					sql += node.getId();
				}
				sql += ")";
				exe = cp.prepare(sql);
				exe.setArgs(Calendar.getInstance().getTime());
				exe.executeUpdate();
			}
			
			// If the select or the stamping update throws, the method returns null rather than an
			// empty list.
			return ret;
		} catch (Exception e) {
			L.log.warn(String.format("execute sql [%s] error", sql), e);
			return null;
		}
	}
}
