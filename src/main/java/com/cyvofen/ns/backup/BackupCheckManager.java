/*
 * Runs SimpleSelectOneChecker repeatedly on one background thread, sleeping a configured idle
 * time, default 1000 ms, between passes. The singleton builds its thread in the constructor; start
 * launches it, and stop clears the volatile running flag, interrupts the thread and waits a
 * bounded time for it to end. Clearing the flag before interrupting is what lets the loop exit,
 * since an interrupted sleep is only logged and the loop condition is then checked again.
 */
package com.cyvofen.ns.backup;

import com.zgwangbo.framework.util.Configure;
import com.zgwangbo.framework.util.L;

public class BackupCheckManager {
	private static final  BackupCheckManager instance = new BackupCheckManager();
	public static  BackupCheckManager getInstance(){
		return instance;
	}
	
	/**
	 * worker thread
	 */
	private Thread thread;
	
	/**
	 * runner
	 */
	private Runnable runner = new SimpleSelectOneChecker();
	
	
	/**
	 * thread status
	 */
	private volatile boolean running = false;
	
	/**
	 * waiting time after running
	 */
	private long waitingMilliSecond = 0;
	
	/**
	 * private constructor
	 */
	private BackupCheckManager(){
		Configure c = Configure.getInstance();
		waitingMilliSecond = c.getIntValue("backup", "manager_idle_waiting_ms", 1000);
	
		
		thread = new Thread(new Runnable(){

			@Override
			public void run() {
				while(running){
					try{
						runner.run();
						
						Thread.sleep(waitingMilliSecond);
					}catch(InterruptedException e){
						L.log.warn("wait error", e);
					}catch(Exception e){
						L.log.warn("execute error", e);
						
						try{
							Thread.sleep(waitingMilliSecond);
						}catch(Exception e0){}
					}
				}
			}
			
		});
	}
	
	/**
	 * start thread
	 * @return true only this is the first time to start the thread
	 */
	public synchronized boolean start(){
		if(runner == null || thread == null){
			L.log.error("thread or runner is null");
			return false;
		}
		
		if(running){
			return false;
		}
		
		running = true;

		run();
		L.log.info("BackupCheckManager started");
		return true;
	}
	
	private void run(){
		thread.start();
	}
	
	/**
	 * stop thread
	 */
	public synchronized void stop(){
		if(!running){
			return;
		}
		
		Configure c = Configure.getInstance();
		// The join waits at most manager_join_time_ms, default 5000, so stop returns even if a
		// pass is still running.
		long joinTime = c.getIntValue("backup", "manager_join_time_ms", 5000);
		
		running = false;
		thread.interrupt();
		try{
			thread.join(joinTime);
		}catch(Exception e){
			L.log.error("stop ct error", e);
		}
		L.log.info("BackupCheckManager stopped");
	}

	public static void main(String[] args) throws Exception{
		BackupCheckManager bcm = BackupCheckManager.getInstance();
		bcm.start();
		
		Thread.sleep(10000);
		
		bcm.stop();
	}
}
