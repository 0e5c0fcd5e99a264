/*
 * Runs node health checks as master and workers: a singleton control thread keeps a thread pool
 * filled with SimpleChecker tasks. start() sets running and launches the control thread. Each loop
 * round computes free pool capacity and asks ExecuteService for up to that many nodes last checked
 * before now minus the check interval. It then submits one checker per node, sleeping the idle
 * wait when none was submitted. stop() clears running, interrupts and joins the control thread,
 * then shuts the pool down. Pool sizes, waits and the interval come from the "healthy"
 * configuration section with defaults.
 */
package com.cyvofen.ns.healthy;

import com.cyvofen.ns.bean.NSNode;
import com.cyvofen.ns.service.ExecuteService;
import com.zgwangbo.framework.basic.ServiceProxy;
import com.zgwangbo.framework.util.Configure;
import com.zgwangbo.framework.util.L;

import java.util.Date;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * the check model is based on master-worker model
 */
public class HealthyCheckManager {
	private static final HealthyCheckManager instance = new HealthyCheckManager();

	public static HealthyCheckManager getInstance() {
		return instance;
	}

	private ThreadPoolExecutor tp = null;
	/**
	 * Written by start/stop under the lock and read by the control loop; clearing it ends the loop
	 * at its next condition check.
	 */
	private volatile boolean running = false;
	private long waitingMilliSecond = 0;
	private long checkIntervalMS = 0;
	private Thread controlThread = null;

	private HealthyCheckManager() {
		Configure c = Configure.getInstance();
		waitingMilliSecond = c.getIntValue("healthy", "manager_idle_waiting_ms", 1000);
		checkIntervalMS =  c.getIntValue("healthy", "manager_check_interval_time_ms", 10000);
		int corePoolSize = c.getIntValue("healthy", "manager_core_pool_size", 1);
		int maxPoolSize = c.getIntValue("healthy", "manager_max_pool_size", 1);
		int keepAliveTime = c.getIntValue("healthy", "manager_keep_alive_time", 60);
        tp = new ThreadPoolExecutor(corePoolSize, maxPoolSize, keepAliveTime,TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
	}

	/**
	 * Returns false if the pool is missing or checks already run; running is set before run() so
	 * the new thread's loop condition holds.
	 */
	public synchronized boolean start() {
		if (tp == null) {
			L.log.error("client executor pool is null");
			return false;
		}

		if (running) {
			return false;
		}

		running = true;
		run();
		return true;
	}

	private void run() {
		// A control thread left from an earlier start/stop cycle means the old pool was shut down
		// and must be replaced before new tasks can be submitted.
		if (controlThread != null) {
			try {
				stop();
				controlThread.interrupt();
				controlThread.join();
			} catch (Exception e) {
			}
			controlThread = null;
			// the stop above cleared running and shut the pool down
			running = true;
			// A shut-down executor rejects tasks, so a fresh pool copies the old core, max and
			// keep-alive settings.
			tp = new ThreadPoolExecutor(tp.getCorePoolSize(), tp.getMaximumPoolSize(), tp.getKeepAliveTime(TimeUnit.SECONDS), TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
		}
		controlThread = new Thread(new Runnable() {
			public void run() {
				while (running) {
					try {
						// Free slots are max pool size minus busy workers and queued checks. For
						// example, max 4 with 1 active and 1 queued asks for up to 2 nodes.
						int poolSize = tp.getMaximumPoolSize();
						int taskSize = tp.getActiveCount() + tp.getQueue().size();
						int needAddSize = poolSize - taskSize;
						
						L.log.debug("pool_size[{}] task_size[{}] need_add[{}]", poolSize, taskSize, needAddSize);
						
						int checkedCount = 0;
						long currentTime = System.currentTimeMillis();
						if (needAddSize > 0) {
							ExecuteService service = ServiceProxy.create(ExecuteService.class);
							if (service != null) {
								// The cutoff is now minus the interval: with the default 10000 ms,
								// the service is asked for nodes last checked more than 10 s ago.
								Date checkedBefore=new Date(currentTime-checkIntervalMS);
								List<NSNode> nodes = service.getNeedCheckNodes(needAddSize,checkedBefore);
								if (nodes != null) {
									for (NSNode n : nodes) {
										L.log.debug("add node[{}]", n);
										checkedCount++;
										Checker c = new SimpleChecker(n,service);
										tp.execute(c);
									}
								}
							}
						}

						// Sleep only when nothing was submitted, so a productive round immediately
						// tries again to fill freed slots.
						if (checkedCount <= 0) {
							Thread.sleep(waitingMilliSecond);
						}
					} catch(InterruptedException e){
						// stop() interrupts a sleeping loop; since running is already cleared, the
						// loop then exits.
						L.log.warn("wait error", e);
					} catch (Exception e) {
						// Any other failure is logged and followed by the idle wait so a failing
						// service call is not retried in a tight loop.
						L.log.warn("execute error", e);
						try {
							Thread.sleep(waitingMilliSecond);
						} catch (Exception e2) {
						}
					}
				}
			}
		});
		controlThread.start();
	}

	public synchronized void stop() {
		if (!running) return;
		Configure c = Configure.getInstance();
		// Default 5000 ms bounds both the thread join and the pool termination wait, so stop can
		// block about twice that.
		long joinTime = c.getIntValue("healthy", "manager_join_time_ms", 5000);
		running = false;
		controlThread.interrupt();
		//wait up to joinTime for the control thread to finish
		try {
			controlThread.join(joinTime);
		} catch (Exception e) {
			L.log.error("stop ct error", e);
		}

		try {
			tp.shutdown();
			tp.awaitTermination(joinTime, TimeUnit.MILLISECONDS);
		} catch (Exception e) {
			L.log.error("stop tp error", e);
		}
	}

	/**
	 * Demonstration: runs checks for 10 s, then stops.
	 */
	public static void main(String[] args) throws Exception {
		HealthyCheckManager hcm = HealthyCheckManager.getInstance();
		hcm.start();
		Thread.sleep(10000);
		hcm.stop();
	}
}
