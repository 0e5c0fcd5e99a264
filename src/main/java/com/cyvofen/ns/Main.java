/*
 * Boots the naming-service process: command-line key=value pairs are merged into the system
 * configuration section, a pid file is written, signal handlers are installed and a registration
 * client is built from configuration. main then initialises the runner, starts the client and runs
 * the runner, and close() always follows to stop and release everything. Afterwards every other
 * live thread is interrupted and briefly joined before the JVM exits. Shutdown signals only stop
 * the server through the shared static runner.
 */
package com.cyvofen.ns;

import com.cyvofen.ns.client.NamingServiceRegisterClient;
import com.zgwangbo.framework.server.PidGenerator;
import com.zgwangbo.framework.util.Configure;
import com.zgwangbo.framework.util.L;

import java.util.Set;

import sun.misc.Signal;
import sun.misc.SignalHandler;

public class Main {
	private static Runner runner = new Runner();
	private static boolean stopped = false;
	private static NamingServiceRegisterClient nsClient = null;
	
	/**
	 * arguments (key=value) are added to the system section.
	 * 
	 * system property:
	 * 
	 * 		version -- version string
	 * 		dir -- path
	 * 
	 * server property:
	 * 		port -- register port
	 * 
	 * ns property:
	 * 		name -- name to register in the naming service
	 */
	public static void main(String[] args) throws Exception {
		L.log.info("Main starting...");
		
		
		if(args != null && args.length > 0){
			for(String arg : args){
				// Splitting at the first '=' only keeps later '=' signs in the value, so dir=/a=b
				// yields key dir and value /a=b.
				String[] ss = arg.split("=", 2);
				Configure.getInstance().add("system", ss[0], ss[1]);
			}
		}
		
		
		PidGenerator.generate(Configure.getInstance());
		L.log.info("generate pid file done.");
		
		intercept(new CloseHandler(), "KILL", "HUP", "INT", "QUIT", "ABRT", "TERM");
		intercept(new NullHandler(), "USR1", "USR2");
		
		
		L.log.info("register signal done.");

		int port = Configure.getInstance().getIntValue("server", "port");
		String version = Configure.getInstance().getValue("system", "version", null);
		String path = Configure.getInstance().getValue("system", "dir", null);
		// Falls back to the package name, com.cyvofen.ns, when ns.name is not configured.
		String name = Configure.getInstance().getValue("ns", "name", Main.class.getPackage().getName());
		nsClient = new NamingServiceRegisterClient(name, 
				port,
				version,
				path);
		
		try{		
			runner.init();
			L.log.info("runner init done.");
			
			nsClient.start();
			L.log.info("start naming service done.");
			
			runner.start();
		}finally{
			// Runs on both normal return and exception, so the client is stopped and the runner
			// released even when init or start fails.
			close();
		}
		
		Set<Thread> threads = Thread.getAllStackTraces().keySet();
		for(Thread thread : threads){
			// Skipping the current thread avoids joining itself, and each join waits at most one
			// second.
			if(thread.isAlive() && !thread.equals(Thread.currentThread())){
				try{
					thread.interrupt();
					thread.join(1000);
				}catch(Exception e){
					L.log.warn(String.format("interrupt or join thread [%s] error", thread.getName()), e);
				}
			}
			L.log.info("thread [{}] status [is_alive={}]", thread, thread.isAlive());
		}
		
		L.log.info("Main stopped!");
		System.exit(0);
	}
	
	public static void intercept(SignalHandler handler, String ...signals) {
		for (String s : signals) {
			try {
				Signal signal = new Signal(s);
				Signal.handle(signal, handler);
			} catch (Exception e) {
				// A signal the JVM refuses to handle throws here; it is logged and the remaining
				// signals are still registered.
				L.log.warn("signal register error [{}]", e.getMessage());
			}
		}
	}
	
	private static class NullHandler implements SignalHandler {
		@Override
		public void handle(Signal signal) {
			L.log.info("handler [{}] received signal [{}]", getClass().getSimpleName(), signal);
		}
	}

	private static class CloseHandler implements SignalHandler {
		@Override
		public void handle(Signal signal) {
			L.log.info("handler [{}] received signal [{}]", getClass().getSimpleName(), signal);
			runner.handleStop();
		}
	}
	
	private static synchronized void close(){
		// The stopped flag, read and set under the class lock, makes repeated calls a no-op; each
		// step below has its own try so one failure does not skip the rest.
		if(stopped)
			return;
		
		try{
			if(nsClient != null){
				nsClient.stop();
				L.log.info("stop naming service done.");
			}
		}catch(Exception e){
			L.log.error("stop naming service error", e);
		}
		
		try{
			runner.stop();
			L.log.info("stop runner done.");
		}catch(Exception e){
			L.log.error("stop runner error", e);
		}
		
		try{
			runner.destroy();
			L.log.info("destroy runner done.");
		}catch(Exception e){
			L.log.error("destroy runner error", e);
		}
		
		stopped = true;
	}
}
