/*
 * Command-line JMX client that connects to a remote MBean server over RMI and reads or writes
 * MBean attributes. The constructor registers the aliases and hands them, with the arguments, to
 * CliOptions. On a valid parse it copies the host, set and get options, connects, and runs the set
 * before the get, so a request with both prints the new value. Aliases map a short name to an
 * MBean and attribute and are resolved in both the get and set paths. Results and errors go to
 * standard output with a timestamp through info and error.
 */
package ext.cmg.tools.ffs.jmxclient;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.management.Attribute;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.RuntimeMBeanException;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

public class JmxClient {
	/** MBean alias */
	private static final String MBean_Attribute_Alias_TPS = "TPS";
	
	private MBeanServerConnection mMbsc;
	private String mHostOption = null;
	private String[] mSetOptions = null;
	private String[] mGetOptions = null;
	/**
	 * Insertion-ordered alias table, filled by addAliases before CliOptions is built because the
	 * parser checks names against it.
	 */
	private Map<String, MBeanAttributeAlias> mAliases = new LinkedHashMap<String, MBeanAttributeAlias>();
	private CliOptions mCliOptions;
	private SimpleDateFormat mDateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		
	public JmxClient(String[] iArgs) {
		addAliases();
		mCliOptions = new CliOptions(mAliases, iArgs);
		boolean mandatoryStartOptionsDefined = mCliOptions.checkMandatoryStartOptions();
		if (mandatoryStartOptionsDefined) {
			mHostOption = mCliOptions.getHostOption();
			mSetOptions = mCliOptions.getSetOptions();
			mGetOptions = mCliOptions.getGetOptions();
			
			// Nothing runs unless the connection succeeded; connect has already printed the
			// reason.
			if (connect(mHostOption)) {
				if (mSetOptions != null) {
					setMBeanAttribute();
				}
				
				if (mGetOptions != null) {
					getMBeanAttributes();
				}
			}
		}
		else {
			CliOptions.printUsage();
		}
	}
	
	/** connect */
	private boolean connect(String iJmxServer) {
		boolean response = false;
		try {
		    JMXServiceURL url = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://" + iJmxServer + "/jmxrmi");
		    JMXConnector jmxc = JMXConnectorFactory.connect(url, null);
		    // Stores the connection for every later get and set call; the flag becomes true only
		    // after this succeeds.
		    mMbsc = jmxc.getMBeanServerConnection();
		    response = true;
		} catch(Exception e) {
			error("Failed to connect to jmx server: "+iJmxServer + "\n"+e);
		}
		
		return response;
	}
	
	/** MBean Attribute */
	private void getMBeanAttributes() {		
		// Index 0 holds ALL, an alias or an MBean name; index 1 exists only in the two-value form,
		// so only the last branch reads it.
		String mBean = mGetOptions[0];
		if (mBean.equals("ALL")) {
			getAllMBeansAttributes();
		}
		else if (mAliases.containsKey(mBean)) {
			MBeanAttributeAlias alias = mAliases.get(mBean);
			getMBeanAttribute(alias.getmMBean(), alias.getmMBeanAttribute());
		}
		else {
			getMBeanAttribute(mBean, mGetOptions[1]);
		}
	}
	
	/** get MBean attribute */
	private void getMBeanAttribute(String iMBean, String iAttribute) {
		try {
			ObjectName mBeanName = new ObjectName(iMBean);
			Object attributeValue = mMbsc.getAttribute(mBeanName, iAttribute);
			info("Value of MBean '" + iMBean + "' attribute '" + iAttribute + "' = " + attributeValue);
		} catch (Exception e) {
			error("Failed to get MBean attribute '" + iMBean + "' '"+iAttribute+"' \n"+e);
		}
	}
	
	/** get all MBeans attributes */
	private void getAllMBeansAttributes() {
		StringBuilder mBeanScreenOutput = new StringBuilder();
		boolean printAttributes = false;
		
		try {
			// queryNames with a null name and query returns every registered MBean; the TreeSet
			// sorts them by ObjectName order.
			Set<ObjectName> mBeanNames = new TreeSet<ObjectName>(mMbsc.queryNames(null, null));
			for (ObjectName mBeanName : mBeanNames) {
				// Every MBean gets a header line even if none of its attributes is listed.
				mBeanScreenOutput.append("\n\tMBean: "+mBeanName);
				MBeanInfo mBeanInfo = mMbsc.getMBeanInfo(mBeanName);
				MBeanAttributeInfo[] mBeanAttributes = mBeanInfo.getAttributes();
				for (MBeanAttributeInfo mBeanAttribute : mBeanAttributes) {
					// Only attributes that are both readable and writable are listed, which
					// matches the set path: it reads the current value before writing.
					if (mBeanAttribute.isWritable() && mBeanAttribute.isReadable()) {
						try {
							mBeanScreenOutput.append("\n\t\t Attribute:"+mBeanAttribute.getName()+" " +
														"  Type:"+mBeanAttribute.getType()+ " " +
														"  Value:"+mMbsc.getAttribute(mBeanName, mBeanAttribute.getName()));
						}
						catch (RuntimeMBeanException e) {
							// ignored
						}
						catch (Exception e) {
							mBeanScreenOutput.append("\n\t\t Exception during reading of MBean: "+mBeanName + " Attribute:"+mBeanAttribute.getName());
						}
						// Set whether the read worked, was skipped or failed, so the output is
						// printed once any such attribute exists.
						printAttributes = true;
					}
				}
			}
		} catch (Exception e) {
			error("Failed to get all MBean attributes. \n"+e);
			e.printStackTrace();
		}
		
		// Output gathered before an outer failure is still printed.
		if (printAttributes) {
			info(mBeanScreenOutput.toString());
		}
	}
	
	/** set MBean attribute */
	private void setMBeanAttribute() {		
		String mBean = mSetOptions[0];
		if (mAliases.containsKey(mBean)) {
			MBeanAttributeAlias alias = mAliases.get(mBean);
			// In the alias form index 1 is the new value, e.g. -set TPS 50 writes 50 to the
			// alias's attribute.
			setMBeanAttribute(alias.getmMBean(), alias.getmMBeanAttribute(), mSetOptions[1]);
		}
		else {
			setMBeanAttribute(mBean, mSetOptions[1], mSetOptions[2]);
		}
	}
	
	/** set MBean attribute */
	private void setMBeanAttribute(String iMBean, String iAttribute, String iAttributeValue) {
		Object newAttributeValue = null;
		try {
			ObjectName mBeanName = new ObjectName(iMBean);
			// Throws when the MBean is not registered, so the catch reports it before any
			// attribute is read.
			mMbsc.getObjectInstance(mBeanName);
			// The current value's type decides how the text value is parsed. Boolean.parseBoolean
			// gives false for anything but "true" (any case). A bad number makes the parse throw,
			// so the catch reports it and nothing is set; so does a current value of any other type.
			Object existingAttributeValue = mMbsc.getAttribute(mBeanName, iAttribute);
			
			if (existingAttributeValue instanceof Float) {
				newAttributeValue = Float.parseFloat(iAttributeValue); 
			}
			else if (existingAttributeValue instanceof Integer) {
				newAttributeValue = Integer.parseInt(iAttributeValue); 
			}
			else if (existingAttributeValue instanceof Boolean) {
				newAttributeValue = Boolean.parseBoolean(iAttributeValue); 
			}
			else if (existingAttributeValue instanceof Long) {
				newAttributeValue = Long.parseLong(iAttributeValue); 
			}
			else if (existingAttributeValue instanceof Double) {
				newAttributeValue = Double.parseDouble(iAttributeValue);
			}
			else if (existingAttributeValue instanceof Short) {
				newAttributeValue = Short.parseShort(iAttributeValue);
			}
			else if (existingAttributeValue instanceof String) {
				newAttributeValue = iAttributeValue;
			}
			else {
				throw new IllegalArgumentException("Unsupported type of current value: " + existingAttributeValue);
			}
			
			// The parsed value keeps the type of the current one, e.g. an Integer attribute
			// holding 10 set with '25' sends Integer 25.
			Attribute updatedAttribute = new Attribute(iAttribute, newAttributeValue);
			mMbsc.setAttribute(mBeanName, updatedAttribute);
			// Reports the text as typed, not the parsed value.
			info("Updated MBean '"+iMBean+"' attribute '"+iAttribute+"' from "+existingAttributeValue + " to " + iAttributeValue);
		} catch (Exception e) {
			error("Failed to update MBean attribute '"+iMBean+"' '"+iAttribute+"' to " +iAttributeValue+ " \n"+e);
		}
	}
	
	
	/** add aliases */
	private void addAliases() {
		mAliases.put(MBean_Attribute_Alias_TPS, new MBeanAttributeAlias(MBean_Attribute_Alias_TPS, "FFS:type=Activities,name=ThrottlingWatcher", "ThrottlingLimit"));
	}

	/** print */
	private void info(String iInfoMsg) {
		System.out.println("["+mDateFormatter.format(new Date())+"]  INFO: "+iInfoMsg);
	}
	
	private void error(String iErrorMsg) {
		System.out.println("["+mDateFormatter.format(new Date())+"] ERROR: "+iErrorMsg);
	}
	
	/** Start the app */
	public static void main(String[] iArgs) {
		// -help is recognised here only as the first argument; anywhere else CliOptions rejects it
		// as an unknown option and the usage is shown.
		if (iArgs.length == 0 || "-help".equals(iArgs[0])) {
			CliOptions.printUsage();
		}
		else {
			new JmxClient(iArgs);
		}
	}
}
