package com.lanteza.wms.client;

public class LicenseHolder
{
	private boolean grabbed = false;
	private boolean valid = false;

	/**
	 * Takes the license for counting once
	 * @param accepted true if the license is accepted
	 * @return true if the license was not taken before
	 */
	public synchronized boolean grabConnection(boolean accepted)
	{
		if (grabbed)
			return false;
		grabbed = true;
		valid = accepted;
		return true;
	}

	/**
	 * Releases the license
	 * @return [0] true if the license was taken, [1] true if it was accepted
	 */
	public synchronized boolean[] releaseConnection()
	{
		boolean[] ret = {grabbed, valid};
		grabbed = false;
		valid = false;
		return ret;
	}

	public synchronized boolean isValid()
	{
		return valid;
	}
}
