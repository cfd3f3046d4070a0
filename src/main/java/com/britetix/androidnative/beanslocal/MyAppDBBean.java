package com.britetix.androidnative.beanslocal;

import java.io.Serializable;

/**
 * Bean that contains the data of an application installed in the device.
 */
public class MyAppDBBean implements Serializable {
	private static final long serialVersionUID = 1L;

	/* Variables */
	private String appName;
	private String packageName;
	private String versionName;
	/**
	 * The version code is kept as a string. fillMyRecentTasks converts the int code by string
	 * concatenation.
	 */
	private String versionCode;
	private String appBean;

	/**
	 * Get the name of the application. 
	 */
	public final String getName() {
		return appName;
	}

	/**
	 * Store the name of the application. 
	 */
	public final void setName(String name) {
		this.appName = name;
	}

	/**
	 * Get the packageName of the application. 
	 */
	public final String getPackageName() {
		return packageName;
	}

	/**
	 * Store the packageName of the application. 
	 */
	public final void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	/**
	 * Get the Version Name of the application. 
	 */
	public final String getVersionName() {
		return versionName;
	}
	
	/**
	 * Store the Version Name of the application. 
	 */
	public final void setVersionName(String version) {
		this.versionName = version;
	}
	
	/**
	 * Get the Version Code of the application. 
	 */
	public final String getVersionCode() {
		return this.versionCode;
	}
	
	/**
	 * Store the Version Code of the application. 
	 */
	public final void setVersionCode(String version) {
		this.versionCode = version;
	}
	
	public String getAppBean() {
		return appBean;
	}

	public void setAppBean(String appBean) {
		this.appBean = appBean;
	}
	
	public boolean hasAppBean(){
		// Only the exact string "0" means no app bean. appBean must have been set to a non-null
		// value first. Beans from fillMyRecentTasks, or rows whose appbeaninfo read failed, leave
		// it null.
		return !appBean.equals("0");
	}
}
