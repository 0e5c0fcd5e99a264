/*
 * Drives the lifecycle of the Thrift server, the health and backup check managers and the
 * connection pool; init must run before start, and stop before destroy. start launches health and
 * backup checking before the server, and stop winds down in the reverse order, each step caught so
 * a failure still lets the rest run. handleStop stops only the server, for use from a signal
 * handler.
 */
package com.cyvofen.ns;

import com.cyvofen.ns.backup.BackupCheckManager;
import com.cyvofen.ns.healthy.HealthyCheckManager;
import com.cyvofen.ns.service.NamingService;
import com.zgwangbo.framework.db.ConnectionPool;
import com.zgwangbo.framework.server.Server;
import com.zgwangbo.framework.util.L;

public class Runner{	
	// server runtime
	private static final Class<?> PROCESSOR_CLASS = NamingService.Processor.class;
	private static final Class<?> IFACE_CLASS = NamingService.Iface.class;
	private static final Object IFACE_IMPL_OBJECT = new ServiceImpl();
	private Server server = new Server((Class) PROCESSOR_CLASS, IFACE_CLASS, IFACE_IMPL_OBJECT);
	private HealthyCheckManager hcm = HealthyCheckManager.getInstance();
	private BackupCheckManager bcm = BackupCheckManager.getInstance();
	
	public void init() throws Exception{
		ConnectionPool.getInstance().init();
	}
	
	public void start() throws Exception{
		hcm.start();
		bcm.start();
		server.start();
	}
	
	public void stop() throws Exception{			
		try{
			server.stop();	
		}catch(Exception e){
			L.log.error("stop server error", e);
		}
		
		try{
			bcm.stop();
		}catch(Exception e){
			L.log.error("stop hcm error", e);
		}
		
		try{
			hcm.stop();
		}catch(Exception e){
			L.log.error("stop hcm error", e);
		}
	}
	
	public void handleStop(){
		try{
			server.stop();	
		}catch(Exception e){
			L.log.error("stop server error", e);
		}
	}
	
	public void destroy(){
		ConnectionPool.getInstance().destroy();
	}
}
