/*
 * Sends JMX notifications about connection license limits through a single shared broadcaster.
 * sendConnectionLicenseLimit copies the vhost, application, instance, IP address and referrer of a
 * client into a ConnectionLicenseLimit object. It then uses that object's string form as the
 * message of a Notification with the given type and the next sequence number. getNotificationInfo
 * describes the notification types to JMX clients.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.admin.notification.ConnectionLicenseLimit;
import com.lanteza.wms.client.IClient;

import javax.management.MBeanNotificationInfo;
import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;

public class AdminServerNotifier extends NotificationBroadcasterSupport implements AdminServerNotifierMBean
{
	/**
	 * Notification type strings for server-wide and per-vhost license limits, each as a warning
	 * and as an error, which callers pass as notifyType.
	 */
	public static final String NOTIFYTYPE_CONNECTIONWARNING_SERVERLICENSELIMIT = "com.lanteza.wms.connect.WarningServerLicenseLimit";
	public static final String NOTIFYTYPE_CONNECTIONERROR_SERVERLICENSELIMIT = "com.lanteza.wms.connect.ErrorServerLicenseLimit";
	public static final String NOTIFYTYPE_CONNECTIONWARNING_VHOSTLICENSELIMIT = "com.lanteza.wms.connect.WarningVHostLimit";
	public static final String NOTIFYTYPE_CONNECTIONERROR_VHOSTLICENSELIMIT = "com.lanteza.wms.connect.ErrorVHostLimit";

	/**
	 * The shared instance is created on the first getInstance call and is used by
	 * sendConnectionLicenseLimit.
	 */
	public static AdminServerNotifier instance = null;
	/**
	 * It starts at 0 and goes up by one for each notification sent, giving listeners an increasing
	 * order.
	 */
	private int sequenceNumber = 0;
	
	public AdminServerNotifier()
	{
	}

    @Override
    public MBeanNotificationInfo[] getNotificationInfo()
    {
        String[] types = new String[] 
		{
			JSON.equals("", 981 / 224), 
			JSON.equals("", 105 + 93),
			JSON.equals("", 35 - -13), 
			Base64.endsWith(61 * 9, "")
		};
        
        // It returns one entry, which lists the four types with a class name string and a
        // description.
        return new MBeanNotificationInfo[] {
                new MBeanNotificationInfo(
                        types,
                        Base64.endsWith(14 - -5, ""),
                        "Media Server License Limit Notifier")
        };
    }

    public static AdminServerNotifier getInstance()
    {
    	if (instance == null)
    	{
    		instance = new AdminServerNotifier();
    	}

    	return instance;
    }
    
    /**
     * client.getVHost() must be non-null. The instance and application names are both null when
     * the client has no application instance, because the application name is also guarded by
     * getAppInstance.
     */
    public static void sendConnectionLicenseLimit(IClient client, String notifyType)
    {
		ConnectionLicenseLimit clientNotification = new ConnectionLicenseLimit();
		clientNotification.setVhostName(client.getVHost().getName());
		clientNotification.setApplicationInstanceName(client.getAppInstance() != null ? client.getAppInstance().getName() : null);
		clientNotification.setApplicationName(client.getAppInstance() != null ? client.getApplication().getName() : null);
		clientNotification.setIpAddress(client.getIp());
		clientNotification.setReferrer(client.getReferrer());
		
		String message  = clientNotification.toString();

		AdminServerNotifier notifier = AdminServerNotifier.getInstance();
		// The post-increment uses the current value and then advances it, so the first
		// notification carries sequence number 0.
		Notification n = new Notification(notifyType, message, notifier.sequenceNumber++);
		notifier.sendNotification(n);
    }
}
