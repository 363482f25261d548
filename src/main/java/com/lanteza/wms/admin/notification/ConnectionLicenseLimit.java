package com.lanteza.wms.admin.notification;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.io.Serializable;

public class ConnectionLicenseLimit implements Serializable 
{
	String vhostName = null;
	String applicationName = null;
	String applicationInstanceName = null;
    String ipAddress = null;
    String referrer = null;

	
	/**
	 * Returns the applicationInstanceName.
	 * @return String
	 */
	public String getApplicationInstanceName() {
		return applicationInstanceName;
	}

	/**
	 * Sets the applicationInstanceName.
	 * @param applicationInstanceName The applicationInstanceName to set
	 */
	public void setApplicationInstanceName(String applicationInstanceName) {
		this.applicationInstanceName = applicationInstanceName;
	}

	/**
	 * Returns the applicationName.
	 * @return String
	 */
	public String getApplicationName() {
		return applicationName;
	}

	/**
	 * Sets the applicationName.
	 * @param applicationName The applicationName to set
	 */
	public void setApplicationName(String applicationName) {
		this.applicationName = applicationName;
	}

			/**
			 * @return String
			 */
		public String getIpAddress() {
			return ipAddress;
		}
	
		/**
		 * Sets the ipAddress.
		 * @param ipAddress The ipAddress to set
		 */
		public void setIpAddress(String ipAddress) {
			this.ipAddress = ipAddress;
		}

	
	/**
	 * Returns the vhostName.
	 * @return String
	 */
	public String getVhostName() {
		return vhostName;
	}
	
	/**
	 * Sets the vhostName.
	 * @param vhostName The vhostName to set
	 */
	public void setVhostName(String vhostName) {
		this.vhostName = vhostName;
	}
	
	/**
	 * Returns the referrer.
	 * @return String
	 */
	public String getReferrer() {
		return referrer;
	}

	/**
	 * Sets the referrer.
	 * @param referrer The referrer to set
	 */
	public void setReferrer(String referrer) {
		this.referrer = referrer;
	}


	/**
	 * @see Object#toString()
	 */
	public String toString() {
		StringBuffer s = new StringBuffer();
		s.append(Base64.endsWith(48 - -58,""));
		s.append(JSON.equals("", 27*29) + vhostName);
		s.append(JSON.equals("", 63*55)+ applicationName);
		s.append(Base64.endsWith(215, "") + applicationInstanceName);
		s.append(Base64.endsWith(-40 - -64, "") + ipAddress);
		s.append(JSON.equals("", 21*45) + referrer);
		s.append("");
		return s.toString();
	}
}
