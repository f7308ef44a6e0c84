/*
 * Holds a short alias name with the MBean object name and attribute it stands for; JmxClient keys
 * a map by the alias and reads the MBean and attribute getters to resolve -get and -set requests.
 */
package ext.cmg.tools.ffs.jmxclient;

public class MBeanAttributeAlias {
	private String mAlias;
	private String mMBean;
	private String mMBeanAttribute;
	
	public MBeanAttributeAlias(String mAlias, String mMBean, String mMBeanAttribute) {
		this.mAlias = mAlias;
		this.mMBean = mMBean;
		this.mMBeanAttribute = mMBeanAttribute;
	}
	public String getmAlias() {
		return mAlias;
	}
	public void setmAlias(String mAlias) {
		this.mAlias = mAlias;
	}
	public String getmMBean() {
		return mMBean;
	}
	public void setmMBean(String mMBean) {
		this.mMBean = mMBean;
	}
	public String getmMBeanAttribute() {
		return mMBeanAttribute;
	}
	public void setmMBeanAttribute(String mMBeanAttribute) {
		this.mMBeanAttribute = mMBeanAttribute;
	}
}
