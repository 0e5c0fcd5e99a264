package com.cyvofen.ns.backup;

import com.cyvofen.ns.bean.BackupStatus;
import com.cyvofen.ns.bean.NSNode;
import com.cyvofen.ns.bean.NodeStatus;
import com.cyvofen.ns.dao.BackupDao;
import com.zgwangbo.framework.util.Configure;
import com.zgwangbo.framework.util.L;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SimpleSelectOneChecker implements Runnable{

	@Override
	public void run() {
		L.log.info("checking select one master and backups...");
		
		BackupDao dao = new BackupDao();
		try{
			boolean res = dao.lockTable();
			if(!res){
				L.log.warn("lock table error");
				return;
			}
			
			dao.beginTransaction();
			
			List<NSNode> nodes = dao.getAllSelectOneNodes();
			if(nodes == null || nodes.isEmpty()){
				return;
			}
			
			/**
			 * separate nodes to groups by name
			 */
			Map<String, List<NSNode>> map = new HashMap<String, List<NSNode>>();
			for(NSNode node : nodes){
				String name = node.getName();
				if(name == null){
					continue;
				}
				
				List<NSNode> ns = map.get(name);
				if(ns == null){
					ns = new ArrayList<NSNode>();
					map.put(name, ns);
				}
				
				ns.add(node);
			}
			
			for(Map.Entry<String, List<NSNode>> entry : map.entrySet()){
				String name = entry.getKey();
				List<NSNode> ns = entry.getValue();
				clearBad(dao, name, ns);
				clearDuplicateMaster(dao, name, ns);
				selectMaster(dao, name, ns);
			}
			map.clear();
			map = null;
			
			dao.commit();
		}catch(Exception e){
			L.log.warn("check select one master and backups error", e);
			dao.rollback();
		}finally{
			try{
				dao.unlockTable();
			}catch(Exception e){
				L.log.warn("unlock table error");
			}
			try{
				dao.freeConnection();
			}catch(Exception e){
				L.log.error("free connection error");
			}
		}
	}
	
	/**
	 * select master from list
	 * 
	 * @param dao
	 * @param name
	 * @param ns
	 */
	private void selectMaster(BackupDao dao, String name, List<NSNode> ns){
		
		if(ns == null || ns.isEmpty()){
			return;
		}
		
		/**
		 * if there are master exists, select none
		 */
		boolean hasMaster = false;
		for(NSNode n : ns){
			if(n.getBackup() == BackupStatus.NOT_BACKUP.getValue()){
				hasMaster = true;
				break;
			}
		}
		if(hasMaster){
			return;
		}
		
		/**
		 * select any healthy node to be master
		 */
		NSNode node = null;
		for(NSNode n : ns){
			if(n.getStatus() == NodeStatus.HEALTHY.getValue() && n.getForceStop() == 0){
				node = n;
				break;
			}
		}
		if(node != null){
			boolean res = dao.selectMaster(node);
			L.log.info("select [{}] master [{}] res=[{}]", name, node, res);
		}else{
			L.log.info("no healty nodes of [{}] to select", name);
		}
	}
	
	/**
	 * clear duplicate master in list
	 * 
	 * @param dao
	 * @param name
	 * @param ns
	 */
	private void clearDuplicateMaster(BackupDao dao, String name, List<NSNode> ns){
		if(ns == null || ns.isEmpty()){
			return;
		}
		
		/**
		 * for every node, if there are master exists, current master will be clear.
		 * this will assure that the first founded master and all the backups are all left in database.
		 */
		boolean hasMaster = false;
		for(NSNode n : ns){
			if(n.getBackup() == BackupStatus.NOT_BACKUP.getValue()){
				if(hasMaster){
					boolean res = dao.clearMaster(n);
					L.log.info("clear [{}] dumplicate master [{}] res=[{}]", name, n, res);
				}
				hasMaster = true;
			}
		}
	}
	
	/**
	 * clear bad nodes in list
	 * 
	 * @param dao
	 * @param name
	 * @param ns
	 */
	private void clearBad(BackupDao dao, String name, List<NSNode> ns){
		if(ns == null || ns.isEmpty()){
			return;
		}
		
		/**
		 * if a master is forced stop, will be cleared.
		 * if a master has not been healthy for a certain time, will be cleared.
		 */
		for(NSNode n : ns){
			if(n.getBackup() == BackupStatus.NOT_BACKUP.getValue()){
				if(n.getForceStop() > 0){
					boolean res = dao.clearMaster(n);
					L.log.info("clear [{}] force stopped master [{}] res=[{}]", name, n, res);
				}
				
				if(n.getStatus() == NodeStatus.HEALTHY.getValue()){
					continue;
				}
				
				Date lst = n.getLastSuccessTime();
				long t = lst == null ? 0 : lst.getTime();
				long c = System.currentTimeMillis();
				long diff = c - t;
				long maxUnhealthyTime =Configure.getInstance().getIntValue("backup", "master_max_unhealthy_time", 180000); 
				if(diff > maxUnhealthyTime){
					boolean res = dao.clearMaster(n);
					L.log.info("clear [{}] bad master [{}] res=[{}]", name, n, res);
				}
			}
		}
	}
}
