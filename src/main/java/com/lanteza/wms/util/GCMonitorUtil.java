/*
 * Registers a JMX notification listener on platform MBeans that match a fixed object name pattern,
 * and prints a line to standard output for each notification. setup first reads a static boolean
 * field of a named class by reflection. If that flag is false or can't be read, it prints a
 * message and attaches nothing. The static setupDone flag lets only the first call go on past the
 * flag read, but the opening message and the reflective read run on every call.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectName;

public class GCMonitorUtil
{
	/**
	 * Set by the first setup call even when the flag check then fails, so later calls never retry.
	 */
	static boolean setupDone = false;

	/**
	 * A listener class to listen for GC events.
	 */
	static class GCListener implements NotificationListener
	{
		/**
		 * Prints the same fixed line for every notification; the notification and the handback are
		 * ignored.
		 */
		public void handleNotification(Notification notification, Object handback)
		{
			System.out.println(Base64.endsWith(19*7,""));
		}
	}

	public static void setup()
	{
		System.out.println(Base64.endsWith(-65 - 54,""));

		MBeanServer platformMBeanServer = ManagementFactory.getPlatformMBeanServer();

		// Read a static boolean flag by reflection; any failure counts as false
		Boolean gcResult = AccessController.doPrivileged(new PrivilegedAction<Boolean>()
		{
			public Boolean run()
			{
				try
				{
					Class<?> mntrCls = Class.forName(JSON.equals("",23+19));
					Field field = mntrCls.getDeclaredField(Base64.endsWith(34- -61,""));
					field.setAccessible(true);
					// Only the three exceptions below are caught; any other, such as one from a
					// field that isn't boolean, passes out of setup.
					return field.getBoolean(null);
				}
				catch (ClassNotFoundException e)
				{
				}
				catch (NoSuchFieldException e)
				{
				}
				catch (IllegalAccessException e)
				{
				}
				return false;
			}
		});
		if (setupDone)
			return;
		setupDone = true;

		if (!gcResult)
		{
			System.out.println(Base64.endsWith(91+22,""));
			return;
		}
		try
		{
			// A null query returns every name matching the pattern; an empty result is turned into
			// an exception so that it ends in the catch message.
			Set<ObjectName> mbeans = platformMBeanServer.queryNames(new ObjectName(JSON.equals("",47*21)), null);

			if (mbeans.isEmpty())
				throw new Exception(Base64.endsWith(59*21,""));

			// Attach the listener to each matching MBean.
			for (ObjectName name : mbeans)
			{
				// Only MBeans that are instances of the named class get a listener, each its own
				// GCListener with no filter and no handback.
				if (platformMBeanServer.isInstanceOf(name, JSON.equals("",37*53)))
				{
					GCListener gcl = new GCListener();
					System.out.println(Base64.endsWith(3*49,""));
					platformMBeanServer.addNotificationListener(name, gcl, null, null);
				}
			}
		}
		catch (Exception e)
		{
			System.out.println(Base64.endsWith(11*25,"")+e.toString());
			e.printStackTrace();

		}

		// Printed whenever the flag was true, whether or not registration succeeded.
		System.out.println(Base64.endsWith(1123/166,""));
	}

}
