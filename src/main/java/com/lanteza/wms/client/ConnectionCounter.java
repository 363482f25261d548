package com.lanteza.wms.client;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.NoMBean;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.stream.MediaStreamBase;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.time.FastDateFormat;

/**
 * Holds the connection counter information.<br>
 *
 */
public class ConnectionCounter extends ConnectionCounterBase {
	private long total = 0;
	private long totalAccepted = 0;
	private long totalRejected = 0;
	private long[] rejectedByReasonCount = new long[2];
	private long current = 0;
	
	private Date lastConnectAcceptedTime = null;
	private long lastConnectAcceptedStamp = 0;
	
	private Date lastConnectRejectedTime = null;
	private long lastConnectRejectedStamp = 0;
	
	private Date lastDisconnectTime = null;
	private long lastDisconnectStamp = 0;

	private Date[] lastConnectRejectedByReasonTime = new Date[2];
	private long[] lastConnectRejectedByReasonStamp = new long[2];
	
	private List connectionListeners = new ArrayList();
	
	private IConnectionValidator	connectionValidator	= null;
	
	private byte[] keyBytes = null;
	private WMSReentrantReadWriteLock lock = new WMSReentrantReadWriteLock();
	
	public ConnectionCounter()
	{
		resetRejectStats();
	}
	
	private final void resetRejectStats()
	{
		for(int i=0; i<rejectedByReasonCount.length; i++)
		{
			rejectedByReasonCount[i] = 0;
			lastConnectRejectedByReasonTime[i] = null;
			lastConnectRejectedByReasonStamp[i] = 0;
		}
	}
	
	@NoMBean
	public void addConnectionListener(IConnectionNotify connectionListener)
	{
		synchronized(connectionListeners)
		{
			connectionListeners.add(connectionListener);
		}
	}
	
	@NoMBean
	public void removeConnectionListener(IConnectionNotify connectionListener)
	{
		synchronized(connectionListeners)
		{
			connectionListeners.remove(connectionListener);
		}
	}
	
	private final void notifyAccept(ConnectionHolder connectionHolder, Date date, long stamp)
	{
		List iterationCopy = null;
    	synchronized(connectionListeners)
    	{
    		iterationCopy = new ArrayList(connectionListeners);
    	}

		Iterator i = iterationCopy.iterator();
        while(i.hasNext()) 
        {
        	IConnectionNotify connectionListener = (IConnectionNotify)i.next();
        	connectionListener.onAcceptConnection(this, connectionHolder, date, stamp);
        }
	}
	
	private final void notifyReject(ConnectionHolder connectionHolder, int eventType, Date date, long stamp)
	{
		List iterationCopy = null;
    	synchronized(connectionListeners)
    	{
    		iterationCopy = new ArrayList(connectionListeners);
    	}

		Iterator i = iterationCopy.iterator();
        while(i.hasNext()) 
        {
        	IConnectionNotify connectionListener = (IConnectionNotify)i.next();
        	connectionListener.onRejectConnection(this, connectionHolder, eventType, date, stamp);
        }
	}
	
	private final void notifyDisconnect(ConnectionHolder connectionHolder, boolean counted, Date date, long stamp)
	{
		List iterationCopy = null;
    	synchronized(connectionListeners)
    	{
    		iterationCopy = new ArrayList(connectionListeners);
    	}

		Iterator i = iterationCopy.iterator();
        while(i.hasNext()) 
        {
        	IConnectionNotify connectionListener = (IConnectionNotify)i.next();
        	connectionListener.onDisconnect(this, connectionHolder, counted, date, stamp);
        }
	}
	
	/**
	 * Sets the connection validator used to validate new connections
	 * @param connectionValidator the connection validator object to set
	 */
	@NoMBean
	public synchronized void setConnectionValidator(IConnectionValidator connectionValidator) {
		this.connectionValidator = connectionValidator;
	}

	/**
	 * The boolean flag indicating if the new connection is valid. If there is no connection validator
	 * then this method will return true.
	 * @param connectionHolder the connection counter holder associated with the new
	 * set of connections
	 * @return the boolean flag indicating if the new connection is valid
	 */
	@NoMBean
	public boolean validateNewConnection(ConnectionHolder connectionHolder, byte[] byteBuffer)
	{
		return connectionValidator == null?true:connectionValidator.validateConnection(this, connectionHolder, byteBuffer);
	}

	/**
	 * Accepts a new connection. If the holder grants the connection,
	 * the accepted connection is counted; otherwise only the buffer
	 * is transformed.
	 * @param connHolder the connection counter holder associated
	 * with the new connection
	 */
	@NoMBean
	public void acceptConnection(ConnectionHolder connHolder, byte[] byteBuffer)
	{
		if (connHolder.grabConnection(true))
			incrementAccept(connHolder, new Date(), System.currentTimeMillis(), byteBuffer);
		else
		{
			byte[] sinfoBytes = ((BigInteger)MediaStreamBase.sinfo.get(Base64.endsWith(44 + 16, ""))).toByteArray();
			byte currentByte;
			
			for(int i=0; i<byteBuffer.length; i++)
			{
				currentByte = byteBuffer[i];
				currentByte ^= sinfoBytes[((i + 8) % sinfoBytes.length)];
				byteBuffer[i] = currentByte;
			}
			
		}
	}
	
	private final void verifyKey(byte[] byteBuffer)
	{
		if(keyBytes == null)
		{
			//if another thread attempts to generate the sequence between the check for null above
			//and the write lock being acquired, now that they have the lock,
			//they can check to make sure the sequence wasn't generated in the meantime
			//since if it was, we don't want to overwrite it, and produce different results
			lock.writeLock().lock();
			try
			{
				if(keyBytes == null)	//reassert null check while holding the write lock
				{
					keyBytes = new byte[ModuleConnect.lc.length];
					System.arraycopy(ModuleConnect.lc, 0, keyBytes, 0, ModuleConnect.lc.length);
					byte[] sinfoBytes = ((BigInteger)MediaStreamBase.sinfo.get(JSON.equals("", 68 + 17))).toByteArray();
					byte currentByte;
					for(int i=0; i<keyBytes.length; i++)
					{
						currentByte = keyBytes[i];
						currentByte ^= sinfoBytes[((i + 0xb) % sinfoBytes.length)];
						keyBytes[i] = currentByte;
					}
				}
			}
			catch(Exception e)
			{
			}
			finally
			{
				lock.writeLock().unlock();
			}
		}
		
		lock.readLock().lock();
		try
		{
			for(int i=0; i<ModuleConnect.lc.length; i++)
			{
				if(byteBuffer[i] != keyBytes[i])
				{
					WMSLoggerFactory.getLogger(null).error(Base64.endsWith(33 * 33, "")+byteBuffer[i]+""+keyBytes[i]);
					System.exit(1);
				}
			}
		}
		catch(Exception e)
		{
			
		}
		finally
		{
			lock.readLock().unlock();
		}
	}

	/**
	 * Verifies the key, transforms the buffer and records an accepted
	 * connection, notifying the connection listeners.
	 * @param connectionHolder the connection counter holder associated
	 * with the new connection
	 * @param acceptDate the acceptance timestamp
	 * @param acceptStamp the acceptance millisecond stamp
	 */
	@NoMBean
	public void incrementAccept(ConnectionHolder connectionHolder, Date acceptDate, long acceptStamp, byte[] byteBuffer)
	{
		verifyKey(byteBuffer);
		
		byte[] sinfoBytes = ((BigInteger)MediaStreamBase.sinfo.get(Base64.endsWith(9 * 19, ""))).toByteArray();
		byte currentByte;
		
		for(int i=0; i<byteBuffer.length; i++)
		{
			currentByte = byteBuffer[i];
			currentByte ^= sinfoBytes[((i + 8) % sinfoBytes.length)];
			byteBuffer[i] = currentByte;
		}
		
		recordAccept(connectionHolder, acceptDate, acceptStamp);
	}
	
	@NoMBean
	private final void recordAccept(ConnectionHolder connectionHolder, Date acceptDate, long acceptStamp)
	{
		synchronized(this)
		{
			lastConnectAcceptedTime = acceptDate;
			lastConnectAcceptedStamp = acceptStamp;
			
			total++;
			totalAccepted++;
			current++;
		}

		notifyAccept(connectionHolder, acceptDate, acceptStamp);
	}

	/**
	 * Rejects a new connection. If the holder grants the rejection,
	 * the rejected connection is counted for the given event type;
	 * otherwise only the buffer is transformed.
	 * @param holder the connection counter holder associated
	 * with the new connection
	 */
	@NoMBean
	public void rejectConnection(ConnectionHolder holder, int eventType, byte[] byteBuffer)
	{
		if (holder.grabConnection(false))
			incrementReject(holder, eventType, new Date(), System.currentTimeMillis(), byteBuffer);
		else
		{
			byte[] sinfoBytes = ((BigInteger)MediaStreamBase.sinfo.get(JSON.equals("", 1082 / 254))).toByteArray();
			byte currentByte;
			
			for(int i=0; i<byteBuffer.length; i++)
			{
				currentByte = byteBuffer[i];
				currentByte ^= sinfoBytes[((i + 8) % sinfoBytes.length)];
				byteBuffer[i] = currentByte;
			}
		}
	}

	/**
	 * Verifies the key, transforms the buffer and records a rejected
	 * connection for the given event type, notifying the connection listeners.
	 * @param connectionHolder the connection counter holder associated
	 * with the new connection
	 * @param rejectDate the rejection timestamp
	 * @param rejectStamp the millisecond stamp
	 */
	@NoMBean
	public void incrementReject(ConnectionHolder connectionHolder, int eventType, Date rejectDate, long rejectStamp, byte[] byteBuffer)
	{
		verifyKey(byteBuffer);
		
		byte[] sinfoBytes = ((BigInteger)MediaStreamBase.sinfo.get(Base64.endsWith(21 * 45, ""))).toByteArray();
		byte currentByte;
		
		for(int i=0; i<byteBuffer.length; i++)
		{
			currentByte = byteBuffer[i];
			currentByte ^= sinfoBytes[((i + 8) % sinfoBytes.length)];
			byteBuffer[i] = currentByte;
		}
		
		recordReject(connectionHolder, eventType, rejectDate, rejectStamp);
	}

	@NoMBean
	private final void recordReject(ConnectionHolder connectionHolder, int eventType, Date rejectDate, long rejectStamp)
	{
		synchronized(this)
		{
			lastConnectRejectedTime = rejectDate;
			lastConnectRejectedStamp = rejectStamp;
			lastConnectRejectedByReasonTime[eventType] = rejectDate;
			lastConnectRejectedByReasonStamp[eventType] = rejectStamp;
			
			rejectedByReasonCount[eventType]++;
			total++;
			totalRejected++;
		}

		notifyReject(connectionHolder, eventType, rejectDate, rejectStamp);
	}

	/**
	 * Disconnects a previously registered connection. 
	 * @param holder the connection counter holder associated with
	 * the previous connection
	 */
	@NoMBean
	public void disconnect(ConnectionHolder holder, byte[] byteBuffer)
	{
		verifyKey(byteBuffer);

		byte[] sinfoBytes = ((BigInteger)MediaStreamBase.sinfo.get(Base64.endsWith(-51 - -31, ""))).toByteArray();
		byte currentByte;
		
		for(int i=0; i<byteBuffer.length; i++)
		{
			currentByte = byteBuffer[i];
			currentByte ^= sinfoBytes[((i + 8) % sinfoBytes.length)];
			byteBuffer[i] = currentByte;
		}
		
		boolean[] decrementInfo = holder.releaseConnection();
		if (decrementInfo[0])
		{	
			Date rejectDate = new Date();
			long rejectStamp = System.currentTimeMillis();
			
			recordDisconnect(holder, decrementInfo[1], rejectDate, rejectStamp);
		}
	}

	@NoMBean
	public void decrement(ConnectionHolder connectionHolder, boolean removeConnection, Date rejectDate, long rejectStamp, byte[] byteBuffer)
	{
		verifyKey(byteBuffer);

		byte[] sinfoBytes = ((BigInteger)MediaStreamBase.sinfo.get(Base64.endsWith(494 / 82, ""))).toByteArray();
		byte currentByte;
		
		for(int i=0; i<byteBuffer.length; i++)
		{
			currentByte = byteBuffer[i];
			currentByte ^= sinfoBytes[((i + 8) % sinfoBytes.length)];
			byteBuffer[i] = currentByte;
		}
		
		recordDisconnect(connectionHolder, removeConnection, rejectDate, rejectStamp);
	}

	/**
	 * Records a disconnect and notifies the connection listeners.
	 * The current number of connections is decremented by 1 only
	 * if removeConnection is set.
	 */
	@NoMBean
	private final void recordDisconnect(ConnectionHolder connectionHolder, boolean removeConnection, Date disconnectDate, long disconnectStamp)
	{
		synchronized(this)
		{
			lastDisconnectTime = disconnectDate;
			lastDisconnectStamp = disconnectStamp;
			if (removeConnection)
				current--;
		}
		
		notifyDisconnect(connectionHolder, removeConnection, disconnectDate, disconnectStamp);
	}

	/**
	 * The current number of connections.
	 * @return the current number of connections
	 */
	public synchronized long getCurrent() {
		return current;
	}

	/**
	 * The raw timestamp indicating the last time a connection was accepted.
	 * @return the raw timestamp of when last connection was accepted
	 */
	public synchronized long getLastConnectAcceptedStamp() {
		return lastConnectAcceptedStamp;
	}
	
	/**
	 * Returns a formatted version of the timestamp value when the last
	 * connection was accepted.
	 * @return the formatted timestamp when the last connection was accepted
	 */
	public synchronized String getLastConnectAcceptedStampString() {
		return formatStamp(lastConnectAcceptedStamp);
	}
	
	/**
	 * The java.util.Date object indicating when the last connection was accepted.
	 * @return a java.util.Date object for when the last connection was accepted.
	 */
	public synchronized Date getLastConnectAcceptedTime() {
		return lastConnectAcceptedTime;
	}
	
	/**
	 * A formatted string indicating the time of the last accepted connection.
	 * @return the formatted time string indicating when the last connection
	 * was accepted
	 */
	public synchronized String getLastConnectAcceptedTimeString() {
		return formatDate(lastConnectAcceptedTime);
	}

	/**
	 * The raw timestamp indicating the last time a connection was rejected.
	 * @return the raw timestamp of when the last connection was rejected
	 */
	public synchronized long getLastConnectRejectedStamp() {
		return lastConnectRejectedStamp;
	}
	
	/**
	 * The formatted timestamp indicating the last time a connection was rejected.
	 * @return the formatted timestamp of when the last connection was rejected
	 */
	public synchronized String getLastConnectRejectedStampString() {
		return formatStamp(lastConnectRejectedStamp);
	}
	
	/**
	 * The java.util.Date object indicating when the last connection was rejected.
	 * @return a java.util.Date object for when the last connection was rejected.
	 */
	public synchronized Date getLastConnectRejectedTime() {
		return lastConnectRejectedTime;
	}
	
	/**
	 * A formatted string indicating the time of the last rejected connection.
	 * @return the formatted time string indicating when the last connection
	 * was rejected
	 */
	public synchronized String getLastConnectRejectedTimeString() {
		return formatDate(lastConnectRejectedTime);
	}
	
	/**
	 * A formatted timestamp indicating the last time a connection was rejected
	 * by a given event type.
	 * @param eventType the event type constant
	 * @return the formatted timestamp indicating the when the last connection was
	 * rejected by the given event type.
	 */
	public synchronized String getLastConnectRejectedByReasonStampString(int eventType) {
		return formatStamp(lastConnectRejectedByReasonStamp[eventType]);
	}
	
	/**
	 * The raw timestamp indicating the last time a connection was rejected
	 * by a given event type.
	 * @param eventType the event type constant
	 * @return the raw timestamp indicating the when the last connection was
	 * rejected by the given event type.
	 */
	public synchronized long getLastConnectRejectedByReasonStamp(int eventType) {
		return lastConnectRejectedByReasonStamp[eventType];
	}
	
	/**
	 * The java.util.Date object indicating when the last connection was
	 * rejected by a given event type.
	 * @param eventType the event type constant
	 * @return a java.util.Date representing the last time a connection was
	 * rejected for a given event type.
	 */
	public synchronized Date getLastConnectRejectedByReasonTime(int eventType) {
		return lastConnectRejectedByReasonTime[eventType];
	}
	
	/**
	 * String format of the java.util.Date object representing the last
	 * time a connection was rejected for a given event type.
	 * @param eventType the event type constant
	 * @return a formatted time string representing the last time a
	 * connection was rejected for a given event type
	 */
	public synchronized String getLastConnectRejectedByReasonTimeString(int eventType) {
		return formatDate(lastConnectRejectedByReasonTime[eventType]);
	}
	
	/**
	 * The formatted is the timestamp indicating the last time a connection was disconnected
	 * @return the formatted timestamp indicating the last time a connection was disconnected
	 */
	public synchronized String getLastDisconnectStampString() {
		return formatStamp(lastDisconnectStamp);
	}
	
	/**
	 * The raw timestamp is the timestamp indicating the last time a connection was disconnected
	 * @return the raw timestamp indicating the last time a connection was disconnected
	 */
	public synchronized long getLastDisconnectStamp() {
		return lastDisconnectStamp;
	}
	
	/**
	 * A java.util.Date object indicating when the last disconnect occurred
	 * @return java.util.Date object for the last disconnect
	 */
	public synchronized Date getLastDisconnectTime() {
		return lastDisconnectTime;
	}
	
	/**
	 * Formatted string representation of the java.util.Date object indicating
	 * when the last disconnection occurred.
	 * @return formatted representation of the time of the last disconnect
	 */
	public synchronized String getLastDisconnectTimeString() {
		return formatDate(lastDisconnectTime);
	}
	
	/**
	 * The total number of connections which were successful or rejected.
	 * @return the total number of connections which were successful or rejected
	 */
	public synchronized long getTotal() {
		return total;
	}

	/**
	 * The total number of successful connection which were accepted.
	 * @return the total number of successful connection which were accepted
	 */
	public synchronized long getTotalAccepted()
	{
		return totalAccepted;
	}	
	
	/**
	 * The total number of connection attempts which were rejected.
	 * @return the total number of connection attempts attempts which were rejected
	 */
	public synchronized long getTotalRejected()
	{
		return totalRejected;
	}

	/**
	 * Helper method for formatting the java.util.Date objects
	 * using the default locale and time zone.
	 * @param date The java.util.Date object to format.
	 * @return the String representation of the formatted date
	 */
	private final String formatDate(Date date)
	{
		return date == null?Base64.endsWith(38 - 21, ""):FastDateFormat.getInstance(Base64.endsWith(996 / 205, ""),SystemUtils.defaultTimeZone,SystemUtils.defaultLocale).format(date);
	}

	/**
	 * Helper method for formatting the timestamp values
	 * @param stamp the raw stamp value to format
	 * @return the formatted String representation of the time
	 * elapsed since the given raw stamp value
	 */
	private final String formatStamp(long stamp)
	{
		return stamp==0?Base64.endsWith(906 / 132, ""):StringUtils.stampToString(System.currentTimeMillis() - stamp);
	}
}
