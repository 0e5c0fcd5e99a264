/*
 * Keeps a single-row lease in the backup_lock table so that one process at a time can act as the
 * coordinator for choosing master nodes, and flips nodes between master and backup. Each instance
 * builds its own token once, and lockTable and unlockTable compare it against the stored row while
 * holding a MySQL table write lock. A caller is expected to take the lease with lockTable,
 * optionally use beginTransaction, commit or rollback around getAllSelectOneNodes, selectMaster
 * and clearMaster, then call unlockTable and freeConnection. Every method logs and reports failure
 * through its return value instead of throwing.
 */
package com.cyvofen.ns.dao;

import com.cyvofen.ns.bean.BackupLock;
import com.cyvofen.ns.bean.NSNode;
import com.cyvofen.ns.service.BalanceStrategy;
import com.zgwangbo.framework.basic.BaseDao;
import com.zgwangbo.framework.db.ConnectionPool;
import com.zgwangbo.framework.db.SQLExecutor;
import com.zgwangbo.framework.util.Configure;
import com.zgwangbo.framework.util.L;
import com.zgwangbo.framework.util.LocalIpGetter;

import java.util.List;
import java.util.Random;

public class BackupDao extends BaseDao {
	/**
	 * Upper bound on the token length; the constructor cuts longer tokens to this many characters
	 * before they are stored in backup_lock.
	 */
	private static final int MAX_TOKEN_LEN = 250;
	
	/**
	 * Identity of this instance in backup_lock, fixed at construction; lockTable and unlockTable
	 * treat a row holding this value as our own lease.
	 */
	private String token = null;
	
	public BackupDao(){
		LocalIpGetter ipGetter = new LocalIpGetter();
		List<String> ips = ipGetter.getLocalIPList();
		
		// The token joins the current time in milliseconds, every local IP address in list order,
		// and a random long, so two processes on different hosts or started at different moments
		// are unlikely to share one.
		token = ""+System.currentTimeMillis();
		if (ips != null){
			for (String ip : ips){
				token += ip; 
			}
		}
		token += new Random().nextLong();
		
		if (token.length() > MAX_TOKEN_LEN){
			token = token.substring(0, MAX_TOKEN_LEN);
		}
	}
	
	/**
	 * Returns true when the lease is free, expired, or already ours, and in that case rewrites the
	 * row with our token and a fresh lock_time in the finally block. The table write lock is taken
	 * first so the read and the rewrite cannot interleave with another process, and it is always
	 * released at the end.
	 */
	public boolean lockTable(){
		boolean ret = false;
		String sql = "lock tables backup_lock WRITE";
		
		try {
			SQLExecutor exe = cp.prepare(sql);
			exe.execute();
			
			// 看是否已经加锁
			sql = "select token, lock_time, timestampdiff(second, lock_time, current_timestamp) as time_diff from backup_lock";
			exe = cp.prepare(sql);
			
			BackupLock bl = exe.executeQueryAsSingleResult(BackupLock.class);
			
			// 不存在的话
			if (bl == null){
				ret = true;
				return ret;
			} else if (bl.getTimeDiff()*1000 > Configure.getInstance().getIntValue("backup", "max_lock_time", 10000)){
				// 当前锁过期
				ret = true;
				return ret;
			} else if (token.equals(bl.getToken())){
				// 是自己加的锁
				ret = true;
				return ret;
			} else {
				ret = false;
				return ret;
			}
		} catch (Exception e){
			L.log.warn(String.format("execute sql [%s] error", sql), e);
			return false;
		} finally {
			try {
				// ret is only set to true on the paths that return true, so the lease row is
				// written only when the caller is told it holds the lock.
				if (ret){
					// 如果返回真的话， 把当前锁信息刷入。
					sql = "delete from backup_lock";
					SQLExecutor exe = cp.prepare(sql);
					exe.executeUpdate();
					
					sql = "insert into backup_lock (token, lock_time) values (?, current_timestamp)";
					exe = cp.prepare(sql);
					exe.setArgs(token);
					exe.executeUpdate();
				}
			} catch (Exception e2){
				L.log.warn("insert lock info error", e2);
			}
			try {
				//最终释放锁
				sql = "unlock tables";
				SQLExecutor exe = cp.prepare(sql);
				exe.execute();
			} catch (Exception e) {
				L.log.warn("unlock tables error");
			}
		}
	}
	
	public boolean beginTransaction(){
		try {
			cp.beginTransaction();
			return true;
		} catch (Exception e){
			L.log.warn("begin transaction error", e);
			return false;
		}
	}
	
	public List<NSNode> getAllSelectOneNodes(){
		String sql = "select * from node where balance_strategy = ?";
		try {
			SQLExecutor exe = cp.prepare(sql);
			exe.setArgs(BalanceStrategy.SELECT_ONE.getValue());
			return exe.executeQuery(NSNode.class);
		} catch (Exception e) {
			L.log.warn(String.format("execute sql [%s] error", sql), e);
			return null;
		}
	}
	
	public boolean commit(){
		try {
			cp.commit();
			return true;
		} catch (Exception e){
			L.log.warn("commit transaction error", e);
			return false;
		}
	}
	
	public boolean rollback(){
		try {
			cp.rollback();
			return true;
		} catch (Exception e){
			L.log.warn("rollback transaction error", e);
			return false;
		}
	}
	
	/**
	 * Uses the same checks as lockTable, but on success it deletes the row instead of refreshing
	 * it. It returns true, and clears the row, also when no lease exists or the stored lease has
	 * expired, not only when the token matches.
	 */
	public boolean unlockTable(){
		boolean ret = false;
		String sql = "lock tables backup_lock WRITE";
		
		try {
			SQLExecutor exe = cp.prepare(sql);
			exe.execute();
			
			// 看是否已经加锁
			sql = "select token, lock_time, timestampdiff(second, lock_time, current_timestamp) as time_diff from backup_lock";
			exe = cp.prepare(sql);
			
			BackupLock bl = exe.executeQueryAsSingleResult(BackupLock.class);
			
			// 不存在的话
			if (bl == null){
				ret = true;
				return ret;
			} else if (bl.getTimeDiff()*1000 > Configure.getInstance().getIntValue("backup", "max_lock_time", 10000)){
				// 当前锁过期
				ret = true;
				return ret;
			} else if (token.equals(bl.getToken())){
				// 是自己加的锁
				ret = true;
				return ret;
			} else {
				ret = false;
				return ret;
			}
		} catch (Exception e){
			L.log.warn(String.format("execute sql [%s] error", sql), e);
			return false;
		} finally {
			try {
				if (ret){
					// 如果返回真的话， 把当前锁信息删除
					sql = "delete from backup_lock";
					SQLExecutor exe = cp.prepare(sql);
					exe.executeUpdate();
				}
			} catch (Exception e2){
				L.log.warn("delete lock info error", e2);
			}
			try {
				//最终释放锁
				sql = "unlock tables";
				SQLExecutor exe = cp.prepare(sql);
				exe.execute();
			} catch (Exception e) {
				L.log.warn("unlock tables error");
			}
		}
	}
	
	/**
	 * Hands the current connection back through the ConnectionPool singleton rather than through
	 * the inherited cp.
	 */
	public void freeConnection(){
		ConnectionPool.getInstance().free();
	}
	
	/**
	 * Sets backup to 0 for the node's id, making it eligible for get in NamingDao; true only if a
	 * row was changed.
	 */
	public boolean selectMaster(NSNode node){
		String sql = "update node set backup = 0 where id = ?";
		try {
			SQLExecutor exe = cp.prepare(sql);
			exe.setArgs(node.getId());
			int res = exe.executeUpdate();
			
			return res > 0;
		} catch (Exception e) {
			L.log.warn(String.format("execute sql [%s] error", sql), e);
			return false;
		}
	}
	
	/**
	 * The reverse of selectMaster: sets backup to 1 so NamingDao.get stops returning this node.
	 */
	public boolean clearMaster(NSNode node){
		String sql = "update node set backup = 1 where id = ?";
		
		try {
			SQLExecutor exe = cp.prepare(sql);
			exe.setArgs(node.getId());
			int res = exe.executeUpdate();
			
			return res > 0;
		} catch (Exception e) {
			L.log.warn(String.format("execute sql [%s] error", sql), e);
			return false;
		}
	}
	
	/**
	 * Manual check of the lease round trip: initialise the pool, take the lease, release it only
	 * if it was granted, and always destroy the pool.
	 */
	public static void main(String[] args) throws Exception{
		try {
			ConnectionPool.getInstance().init();
			
			BackupDao dao = new BackupDao();
			boolean res = dao.lockTable();
			if (res) {
				dao.unlockTable();
			}
		} finally {
			ConnectionPool.getInstance().destroy();
		}
	}
}
