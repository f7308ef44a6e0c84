/*
 * Stand-in for the FFS server, a host program that can't be had here. It serves the JVM's
 * platform MBean server, with the ThrottlingWatcher MBean that the alias TPS names added, over
 * JMX/RMI on localhost, with no authentication and no SSL. Start: java stubs/ffs/FfsServer.java PORT
 */
package ffs;

import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.rmi.registry.LocateRegistry;
import java.rmi.server.RMIServerSocketFactory;
import java.util.Collections;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.management.remote.rmi.RMIConnectorServer;

public class FfsServer {
	/** held so the served connector is not collected */
	private static JMXConnectorServer sServer;

	public interface ThrottlingWatcherMBean {
		int getThrottlingLimit();
		void setThrottlingLimit(int iLimit);
	}

	public static class ThrottlingWatcher implements ThrottlingWatcherMBean {
		private volatile int mThrottlingLimit = 100;

		public int getThrottlingLimit() {
			return mThrottlingLimit;
		}
		public void setThrottlingLimit(int iLimit) {
			mThrottlingLimit = iLimit;
		}
	}

	/** registers the ThrottlingWatcher and serves the platform MBean server on localhost:port */
	public static void start(int iPort) throws Exception {
		System.setProperty("java.rmi.server.hostname", "localhost");
		MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
		mbs.registerMBean(new ThrottlingWatcher(), new ObjectName("FFS:type=Activities,name=ThrottlingWatcher"));
		RMIServerSocketFactory loopback = port -> new ServerSocket(port, 0, InetAddress.getLoopbackAddress());
		LocateRegistry.createRegistry(iPort, null, loopback);
		JMXServiceURL url = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://localhost:" + iPort + "/jmxrmi");
		sServer = JMXConnectorServerFactory.newJMXConnectorServer(url,
				Collections.singletonMap(RMIConnectorServer.RMI_SERVER_SOCKET_FACTORY_ATTRIBUTE, loopback), mbs);
		sServer.start();
	}

	public static void main(String[] iArgs) throws Exception {
		start(Integer.parseInt(iArgs[0]));
		System.out.println("FFS server stand-in listening on localhost:" + iArgs[0]);
		Thread.currentThread().join();
	}
}
