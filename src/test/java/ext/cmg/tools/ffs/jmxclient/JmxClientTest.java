/*
 * Tests the JMX command-line client end to end, with the client and the served MBeans in one JVM.
 * A class-level hook starts the connector once on an OS-chosen localhost port. Each test calls run
 * to capture what main prints, then checks that text. value then reads the platform MBean server
 * directly, to confirm that a set really took effect. All tests share that server, so attributes
 * changed by one test persist into later ones; tests that depend on ThrottlingLimit therefore read
 * it first or set it themselves.
 */
package ext.cmg.tools.ffs.jmxclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.net.ServerSocket;

import javax.management.Attribute;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.monitor.StringMonitor;

import org.junit.BeforeClass;
import org.junit.Test;

import ffs.FfsServer;

/** Runs JmxClient.main as a user types it, against the FFS server stand-in started in this JVM. */
public class JmxClientTest {
	private static final String TPS_MBEAN = "FFS:type=Activities,name=ThrottlingWatcher";
	private static final String METASPACE = "java.lang:type=MemoryPool,name=Metaspace";
	private static final MBeanServer MBS = ManagementFactory.getPlatformMBeanServer();
	private static String sHost;

	@BeforeClass
	public static void startServer() throws Exception {
		int port = freePort();
		FfsServer.start(port);
		// The host:port form is what the -host option receives.
		sHost = "localhost:" + port;
	}

	private static int freePort() throws Exception {
		// Binding port 0 makes the OS pick an unused port, and try-with-resources closes the
		// socket so the port is free when returned.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/** runs main and returns what it printed */
	private static String run(String... iArgs) {
		// System.out is saved so the finally block can restore it even if main throws; otherwise
		// later output would land in a stale buffer.
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// Autoflush makes each println reach the buffer before toString reads it.
		System.setOut(new PrintStream(buffer, true));
		try {
			JmxClient.main(iArgs);
		} finally {
			System.setOut(out);
		}
		return buffer.toString();
	}

	private static Object value(String iMBean, String iAttribute) throws Exception {
		// Reading directly from the MBean server checks the result independently of the client's
		// own report.
		return MBS.getAttribute(new ObjectName(iMBean), iAttribute);
	}

	@Test
	public void noArgumentsAndHelpPrintUsage() {
		assertTrue(run().contains("USAGE:"));
		assertTrue(run("-help").contains("USAGE:"));
	}

	@Test
	public void getPrintsAttributeValue() throws Exception {
		String out = run("-host", sHost, "-get", METASPACE, "Name");
		assertTrue(out, out.contains("INFO: Value of MBean '" + METASPACE + "' attribute 'Name' = Metaspace"));
	}

	@Test
	public void getAllListsThrottlingWatcher() {
		String out = run("-host", sHost, "-get", "ALL");
		assertTrue(out, out.contains("MBean: " + TPS_MBEAN + "\n\t\t Attribute:ThrottlingLimit   Type:int"));
	}

	@Test
	public void getTpsPrintsThrottlingLimit() throws Exception {
		String out = run("-host", sHost, "-get", "TPS");
		// The expected value is read live because other tests may have changed the limit.
		assertTrue(out, out.contains("attribute 'ThrottlingLimit' = " + value(TPS_MBEAN, "ThrottlingLimit")));
	}

	@Test
	public void setChangesPlainMBeanAttribute() throws Exception {
		String out = run("-host", sHost, "-set", METASPACE, "UsageThreshold", "900000000");
		assertTrue(out, out.contains("INFO: Updated MBean '" + METASPACE + "' attribute 'UsageThreshold'"));
		// UsageThreshold is a long, so only a Long such as 900000000L compares equal; an Integer
		// would not.
		assertEquals(900000000L, value(METASPACE, "UsageThreshold"));
	}

	@Test
	public void setTpsThenGetReportsUpdateThenNewValue() throws Exception {
		// With the starting value 100 the expected report reads "from 100 to 250".
		Object old = value(TPS_MBEAN, "ThrottlingLimit");
		String out = run("-host", sHost, "-set", "TPS", "250", "-get", "TPS");
		int update = out.indexOf("attribute 'ThrottlingLimit' from " + old + " to 250");
		assertTrue(out, update >= 0);
		// The value line must come after the update line, which shows the -set and -get options
		// run in command-line order.
		assertTrue(out, out.indexOf("Value of MBean '" + TPS_MBEAN + "' attribute 'ThrottlingLimit' = 250") > update);
		assertEquals(250, value(TPS_MBEAN, "ThrottlingLimit"));
	}

	/** asserts the arguments print the error and the usage and run no get or set */
	private static void assertRejected(String iError, String... iArgs) {
		String out = run(iArgs);
		assertTrue(out, out.contains(iError) && out.contains("USAGE:"));
		// No INFO line means neither a get nor a set was carried out.
		assertFalse(out, out.contains("INFO:"));
	}

	@Test
	public void invalidOptionsPrintErrorAndUsageWithoutConnecting() {
		assertRejected("ERROR: host option must be defined", "-get", "TPS");
		assertRejected("ERROR: Eiter get or set option must be defined", "-host", sHost);
		assertRejected("ERROR: Invalid -get argument", "-host", sHost, "-get", TPS_MBEAN);
		assertRejected("ERROR: Invalid -set argument", "-host", sHost, "-set", TPS_MBEAN, "5");
		assertRejected("ERROR: Unknown option -bogus", "-host", sHost, "-bogus", "-get", "TPS");
	}

	@Test
	public void setParsesByCurrentTypeAndReportsFailures() throws Exception {
		String memory = "java.lang:type=Memory";
		try {
			// "TRUE" becomes boolean true, showing the text is parsed according to the attribute's
			// current type.
			run("-host", sHost, "-set", memory, "Verbose", "TRUE");
			assertEquals(true, value(memory, "Verbose"));
		} finally {
			// Verbose is reset so the JVM is not left with verbose memory output.
			MBS.setAttribute(new ObjectName(memory), new Attribute("Verbose", false));
		}

		String monitor = "test:type=StringMonitor";
		// The StringMonitor supplies a String-typed attribute.
		MBS.registerMBean(new StringMonitor(), new ObjectName(monitor));
		run("-host", sHost, "-set", monitor, "StringToCompare", "ready");
		assertEquals("ready", value(monitor, "StringToCompare"));

		// A known value of 70 lets the test show that the failed parse of "fast" left the
		// attribute unchanged.
		MBS.setAttribute(new ObjectName(TPS_MBEAN), new Attribute("ThrottlingLimit", 70));
		String out = run("-host", sHost, "-set", "TPS", "fast");
		assertTrue(out, out.contains("ERROR: Failed to update MBean attribute '" + TPS_MBEAN + "'"));
		assertEquals(70, value(TPS_MBEAN, "ThrottlingLimit"));

		out = run("-host", sHost, "-set", "FFS:type=Missing", "ThrottlingLimit", "5");
		assertTrue(out, out.contains("ERROR: Failed to update MBean attribute 'FFS:type=Missing'"));
	}

	@Test
	public void unreachablePortFailsToConnect() throws Exception {
		// A fresh free port has no listener, so the connection is refused.
		String out = run("-host", "localhost:" + freePort(), "-get", "TPS");
		assertTrue(out, out.contains("ERROR: Failed to connect to jmx server"));
	}
}
