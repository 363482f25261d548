/*
 * Keeps one application instance's registry of media streams, published stream names, name groups,
 * live packetizers, DVR recorders and the license holders attached to streams and packetizers.
 * Streams sit in a single map keyed by a composite long, with the owning client or connection id
 * in the high 32 bits and the stream index in the low bits; streamLock guards it and the license
 * maps, and streamNamesLock guards the name map and name groups. The index allocators reserve a
 * key with a null value, getStream later fills that key, and destroyStream shuts the stream down,
 * drops its key and licenses, and unregisters it from its owner. Creation and destruction call the
 * application instance's module hooks first and then the registered IMediaStreamNotify listeners.
 */
package com.lanteza.wms.stream;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.livedvr.DvrRecorderItem;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.vhost.IVHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The Class MediaStreamMap is responsible for managing the media streams in a
 * particular application instance.
 */
public class MediaStreamMap
{
	private final static Class<MediaStreamMap> selfClass = MediaStreamMap.class;

	/**
	 * Equals 0x10000. The counter-based getNextStreamIndex() masks its counter to 16 bits, so the
	 * indexes it hands out stay below this value.
	 */
	public static final int MAXSTREAMINDEX = 65536;

	// guarded by streamLock
	protected Map<Long, IMediaStream> streams = new HashMap<Long, IMediaStream>();

	/**
	 * Maps a published name to the stream that currently holds it. streamNamesLock guards it, not
	 * streamLock. setStreamName overwrites any earlier entry, so the latest stream to claim a name
	 * owns it.
	 */
	protected Map<String, IMediaStream> streamNames = new HashMap<String, IMediaStream>();

	/**
	 * License holders per stream, keyed first by the stream's composite id and then by license id.
	 * The map is only changed under the streamLock write lock, and destroyStream drops an entry in
	 * the same locked step that removes the stream's key.
	 */
	protected Map<Long, Map<Integer, LicenseHolder>> streamLicenses = new HashMap<Long, Map<Integer, LicenseHolder>>();
	/**
	 * License holders per packetizer, keyed by the packetizer object itself. Although this map
	 * holds no streams, it is also changed under the streamLock write lock.
	 */
	protected Map<ILiveStreamPacketizer, Map<Integer, LicenseHolder>> packetizerLicenses = new HashMap<ILiveStreamPacketizer, Map<Integer, LicenseHolder>>();

	// Stream groups
	protected Map<String, Set<MediaStreamMapGroup>> streamNameToGroup = null; // maps stream names to groups
	/**
	 * Both group structures stay null until a group mutation calls initNameGroups. Readers treat
	 * null as "no groups", and every access happens under streamNamesLock.
	 */
	protected List<MediaStreamMapGroup> nameGroups = null;
	/**
	 * Next id handed to a name group. It starts at 1 and is only post-incremented while the
	 * streamNamesLock write lock is held.
	 */
	protected long nameGroupId = 1;

	/**
	 * Guards streams, streamLicenses and packetizerLicenses. Lookups take the read lock; inserts,
	 * removals and license changes take the write lock.
	 */
	protected WMSReadWriteLock streamLock = new WMSReentrantReadWriteLock();

	/**
	 * Guards streamNames, nameGroups, streamNameToGroup and nameGroupId, so name and group changes
	 * never contend with stream lookups on streamLock.
	 */
	protected WMSReadWriteLock streamNamesLock = new WMSReentrantReadWriteLock();

	protected IApplicationInstance appInstance = null;

	
	/**
	 * Add and remove synchronize on the list itself. The notify methods iterate over a copy, so a
	 * listener may add or remove listeners from inside a callback without a
	 * ConcurrentModificationException.
	 */
	protected List<IMediaStreamNotify> mediaStreamListeners = new ArrayList<IMediaStreamNotify>();

	/** The next stream id. */
	protected AtomicLong nextStreamId = new AtomicLong();

	/**
	 * Keyed by buildPacketizerKey(streamName, packetizerName). The map object is its own monitor,
	 * and getLiveStreamPacketizerLock hands that same object out to callers.
	 */
	protected Map<String, ILiveStreamPacketizer> liveStreamPacketizers = new HashMap<String, ILiveStreamPacketizer>();
	/**
	 * Keyed by buildDvrRecorderKey(streamName, recorderName) and guarded by synchronizing on the
	 * map, following the same pattern as liveStreamPacketizers.
	 */
	protected Map<String, ILiveStreamDvrRecorder> dvrRecorders = new HashMap<String, ILiveStreamDvrRecorder>();

	public MediaStreamMap(IApplicationInstance appInstance)
	{
		// appInstance may be null. In that case the create and destroy hooks are skipped, and
		// getAppName, getAppInstanceName and getVHost fall back to defaults.
		this.appInstance = appInstance;
	}

	//lock the returned data structure when using it
	public WMSReadWriteLock getStreamListLock()
	{
		// This is the same lock the methods here use internally, so a caller holding its write
		// lock blocks every stream lookup, allocation and license change in this map.
		return streamLock;
	}

	//lock the returned data structure when using it
	public WMSReadWriteLock getStreamNameLock()
	{
		return streamNamesLock;
	}

	public List<String> getPublishStreamNames()
	{
		ArrayList<String> aStreams = null;
		// Returns a snapshot copy of the names taken under the read lock, so later publishes and
		// unpublishes do not change the returned list. It stays null only if the copy throws.
		streamNamesLock.readLock().lock();
		try
		{
			aStreams = new ArrayList<String>(streamNames.keySet());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).info(JSON.equals("", 5) + e.toString());
		}
		finally
		{
			streamNamesLock.readLock().unlock();
		}

		return aStreams;
	}

	public List<IMediaStream> getStreams()
	{
		List<IMediaStream> aStreams = new ArrayList<IMediaStream>();
		streamLock.readLock().lock();
		try
		{
			// Copies the values under the read lock so that the null filtering below runs without
			// holding streamLock.
			aStreams.addAll(streams.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).info(Base64.endsWith(21, "") + e.toString());
		}
		finally
		{
			streamLock.readLock().unlock();
		}

		// Drops the null placeholders reserved by getNextStreamIndex. Iterating from the end means
		// that remove(i) shifts only entries that have already been visited.
		for (int i = (aStreams.size() - 1); i >= 0; i--)
		{
			if (aStreams.get(i) == null)
				aStreams.remove(i);
		}

		return aStreams;
	}

	public IMediaStream getStream(IClient client, int streamIndex)
	{
		return getStream(client, streamIndex, false);
	}

	/**
	 * Uses the bare stream index as the key, with no owner bits, so it shares key space with
	 * getNextStreamIndex() and removeStream(int).
	 */
	public IMediaStream getStreamClientless(int streamIndex, String streamType)
	{
		IMediaStream stream = null;

		Long index = null;

		index = new Long(streamIndex);

		streamLock.readLock().lock();
		try
		{
			stream = streams.get(index);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).info(Base64.endsWith(1581, "") + e.toString());
		}
		finally
		{
			streamLock.readLock().unlock();
		}

		// The stream is built outside any lock. The put then replaces whatever sits under the key,
		// including a null placeholder from getNextStreamIndex().
		if (stream == null)
		{
			stream = MediaStreamFactory.createStream(streamType, this, streamIndex);
			streamLock.writeLock().lock();
			try
			{
				streams.put(index, stream);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(selfClass).info(Base64.endsWith(5, "") + e.toString());
			}
			finally
			{
				streamLock.writeLock().unlock();
			}

			// The module hook runs before the IMediaStreamNotify listeners, and neither runs when
			// there is no application instance.
			if (appInstance != null)
			{
				appInstance.getModFunctions().onStreamCreate(stream);
				notifyMediaStreamCreate(stream);
			}
		}

		return stream;
	}

	/**
	 * Gets the stream formed from the given client object and given stream
	 * index. If it does not exist and create is set to true a new stream
	 * object will be created.
	 * 
	 * @param client
	 *            a client object
	 * @param streamIndex
	 *            a stream index
	 * @param create
	 *            true to create a new stream object, false to return the
	 *            existing object
	 * @return a stream object for the particular client, stream index
	 */
	public IMediaStream getStream(IClient client, int streamIndex, boolean create)
	{
		IMediaStream stream = null;

		// Builds the composite key. For example, client id 3 and index 2 give (3 << 32) + 2 =
		// 12884901890; a null client leaves the bare index 2.
		long streamId = streamIndex;
		if (client != null)
			streamId = (((long) client.getClientId()) << 32L) + streamIndex;

		streamLock.readLock().lock();
		try
		{
			stream = streams.get(new Long(streamId));
			// When create is false, the result comes from the client's own stream cache and
			// replaces the map lookup. The map value is therefore used only when create is true.
			if (!create)
				synchronized (((Client) client).getStreamCache())
				{
					stream = ((Client) client).getStreamCache().get(new Long(streamId));
				}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).info(Base64.endsWith(36, "") + e.toString());
		}
		finally
		{
			streamLock.readLock().unlock();
		}

		// Creation runs only when nothing was found and create is set. The factory call and the
		// wiring below run outside streamLock, which is held only for the put.
		if (stream == null && create)
		{
			// Starts from a fixed default stream type, which the client's own stream type replaces
			// when it is non-null.
			String streamType = Base64.endsWith(855, "");
			String clientStreamType = client.getStreamType();
			if (clientStreamType != null)
				streamType = clientStreamType;

			// The factory receives the bare index, not the composite key; the composite key is
			// used only for the map and cache entries.
			stream = MediaStreamFactory.createStream(streamType, this, streamIndex);
			streamLock.writeLock().lock();
			try
			{
				streams.put(new Long(streamId), stream);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(selfClass).info(Base64.endsWith(5, "") + e.toString());
			}
			finally
			{
				streamLock.writeLock().unlock();
			}

			// Copies the client's buffer time, packetizer list and transcoder list onto the new
			// stream. It then registers the stream with the client and caches it under the same
			// composite key, so later non-create lookups find it.
			if (client != null)
			{
				stream.setBufferTime(client.getBufferTime());
				stream.setLiveStreamPacketizerList(client.getLiveStreamPacketizerList());
				stream.setLiveStreamTranscoderList(client.getLiveStreamTranscoderList());

				((Client) client).registerStream(stream);
				stream.setClient(client);

				synchronized (((Client) client).getStreamCache())
				{
					((Client) client).getStreamCache().put(new Long(streamId), stream);
				}
			}

			// Fires the module hook and then the listeners, in the same order as
			// getStreamClientless.
			if (appInstance != null)
			{
				appInstance.getModFunctions().onStreamCreate(stream);
				notifyMediaStreamCreate(stream);
			}
		}

		return stream;
	}

	public IMediaStream getStream(INetConnection netConnection, int streamIndex)
	{
		return getStream(netConnection, streamIndex, false);
	}

	/**
	 * Gets a stream object for the given netConnection and given stream index.
	 * 
	 * @param netConnection
	 *            the netConnection
	 * @param streamIndex
	 *            the stream index
	 * @param create
	 *            true to create a stream object if one doesn't exist
	 * @return a stream object
	 */
	public IMediaStream getStream(INetConnection netConnection, int streamIndex, boolean create)
	{
		IMediaStream stream = null;

		// Same composite layout as the client overload, but with the net connection id in the high
		// 32 bits.
		long streamId = streamIndex;
		if (netConnection != null)
			streamId = (((long) netConnection.getNetConnectionId()) << 32L) + streamIndex;

		streamLock.readLock().lock();
		try
		{
			stream = streams.get(new Long(streamId));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).info(JSON.equals("", -5) + e.toString());
		}
		finally
		{
			streamLock.readLock().unlock();
		}

		if (stream == null && create)
		{
			// With a net connection, the stream comes from the factory using the connection's
			// stream type, or the default type. Without one, a fixed class is loaded by
			// reflection.
			if (netConnection != null)
			{
				String streamType = JSON.equals("", 1357);
				String clientStreamType = netConnection.getStreamType();
				if (clientStreamType != null)
					streamType = clientStreamType;

				stream = MediaStreamFactory.createStream(streamType, this, streamIndex);
			}
			else
			{
				try
				{
					// Any failure to load or instantiate the class is caught and ignored here,
					// leaving stream unchanged.
					Class<?> c = Class.forName(JSON.equals("", -102));
					if (c != null)
						stream = (IMediaStream) c.newInstance();
				}
				catch (Exception e)
				{
				}

				// Records the index on the stream so that streamToIndex can later rebuild its key.
				stream.setSrc(streamIndex);
			}

			streamLock.writeLock().lock();
			try
			{
				streams.put(new Long(streamId), stream);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(selfClass).info(Base64.endsWith(6, "") + e.toString());
			}
			finally
			{
				streamLock.writeLock().unlock();
			}

			// Only the net connection is told about the stream. Unlike the client overload, this
			// path calls the module hook but does not notify IMediaStreamNotify listeners.
			if (netConnection != null)
				netConnection.registerStream(stream);

			if (appInstance != null)
				appInstance.getModFunctions().onStreamCreate(stream);
		}

		return stream;
	}

	/**
	 * Gets a stream object by looking up the stream by name.
	 * 
	 * @param streamName
	 *            the stream name
	 * @return IMediaStream the stream object
	 */
	public IMediaStream getStream(String streamName)
	{
		IMediaStream stream = null;

		// Returns null when no stream currently holds the name.
		streamNamesLock.readLock().lock();
		try
		{
			stream = streamNames.get(streamName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).info(JSON.equals("", 725) + e.toString());
		}
		finally
		{
			streamNamesLock.readLock().unlock();
		}

		return stream;
	}

	/**
	 * Sets a stream name on this stream.
	 * 
	 * @param mediaStream
	 *            the stream
	 * @param streamName
	 *            the stream name
	 */
	public void setStreamName(IMediaStream mediaStream, String streamName)
	{
		streamNamesLock.writeLock().lock();
		try
		{
			// Unconditional overwrite: a second stream publishing the same name replaces the first
			// one's entry.
			streamNames.put(streamName, mediaStream);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).info(JSON.equals("", 59) + e.toString());
		}
		finally
		{
			streamNamesLock.writeLock().unlock();
		}
	}

	public void clearStreamName(String streamName)
	{
		streamNamesLock.writeLock().lock();
		try
		{
			// Removes the name whatever stream holds it. The two-argument overload removes it only
			// for the matching stream.
			streamNames.remove(streamName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).info(Base64.endsWith(6, "") + e.toString());
		}
		finally
		{
			streamNamesLock.writeLock().unlock();
		}
	}

	public long streamToIndex(IMediaStream mediaStream)
	{
		// Rebuilds the stream's map key from its src index. Only a client adds high bits, so a
		// stream with no client maps to its bare index.
		long index = mediaStream.getSrc();
		IClient client = mediaStream.getClient();
		if (client != null)
			index = (((long) client.getClientId()) << 32L) + index;
		return index;
	}

	public void clearStreamName(String streamName, IMediaStream stream)
	{
		streamNamesLock.writeLock().lock();
		try
		{
			// Removes the name only if the entry still belongs to the given stream. This keeps an
			// old stream from clearing a name that a newer stream has since claimed.
			IMediaStream cachedStream = streamNames.get(streamName);
			if (cachedStream != null)
			{
				// check to see if the streams match based on client and stream
				// index
				long streamIndex = streamToIndex(stream);
				long cachedIndex = streamToIndex(cachedStream);
				if (streamIndex == cachedIndex)
				{
					streamNames.remove(streamName);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).info(Base64.endsWith(55, "") + e.toString());
		}
		finally
		{
			streamNamesLock.writeLock().unlock();
		}
	}

	public int getNextStreamIndex(INetConnection netConnection)
	{
		// Scans upward from 1 for the first free key under this connection. For connection id 2,
		// index 1 maps to key (2 << 32) + 1; connection id 0 uses the bare index instead.
		int clientId = netConnection.getNetConnectionId();

		int streamIndex = 0;
		for (;;)
		{
			Long nextIndex = null;
			streamIndex++;
		
			if (clientId != 0)
				nextIndex = new Long((((long) clientId) << 32L) + streamIndex);
			else
				nextIndex = new Long(streamIndex);
			// A cheap read-locked check first; a taken key goes straight to the next index without
			// taking the write lock.
			streamLock.readLock().lock();
			try
			{
				if (streams.containsKey(nextIndex))
					nextIndex = null;
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(selfClass).info(JSON.equals("", 71) + e.toString());
			}
			finally
			{
				streamLock.readLock().unlock();
			}

			if (nextIndex != null)
			{
				// Checks again under the write lock, because another thread may have taken the key
				// after the read lock was released. A free key is reserved with a null value,
				// which getStream later replaces.
				streamLock.writeLock().lock();
				try
				{
					if (streams.containsKey(nextIndex))
						nextIndex = null;
					else
						streams.put(nextIndex, null);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(selfClass).info(Base64.endsWith(6, "") + e.toString());
				}
				finally
				{
					streamLock.writeLock().unlock();
				}
			}

			// Returns the index within the connection, not the composite key.
			if (nextIndex != null)
				return streamIndex;
		}
	}

	public int getNextStreamIndex(IClient client)
	{
		// Same reserve-by-placeholder scan as the net connection overload, keyed by client id.
		int clientId = client.getClientId();

		int streamIndex = 0;
		for (;;)
		{
			Long nextIndex = null;
			streamIndex++;

			if (clientId != 0)
				nextIndex = new Long((((long) clientId) << 32L) + streamIndex);
			else
				nextIndex = new Long(streamIndex);
			streamLock.readLock().lock();
			try
			{
				if (streams.containsKey(nextIndex))
					nextIndex = null;
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(selfClass).info(JSON.equals("", 1325) + e.toString());
			}
			finally
			{
				streamLock.readLock().unlock();
			}

			if (nextIndex != null)
			{
				streamLock.writeLock().lock();
				try
				{
					if (streams.containsKey(nextIndex))
						nextIndex = null;
					else
						streams.put(nextIndex, null);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(selfClass).info(Base64.endsWith(138, "") + e.toString());
				}
				finally
				{
					streamLock.writeLock().unlock();
				}
			}

			// The caller gets the per-client index, and getStream(client, index, true) must use
			// the same client to reach the reserved key.
			if (nextIndex != null)
				return streamIndex;
		}
	}

	public int getNextStreamIndex()
	{
		int streamIndex = 0;
		for (;;)
		{
			Long nextIndex = null;

			// Takes the low 16 bits of the shared counter. For example, a counter value of 65537
			// yields index 1, so indexes wrap within 1..65535.
			streamIndex = (int) (nextStreamId.incrementAndGet() & 0x000000000000FFFF);
 
			// Index 0 comes up each time the counter passes a multiple of 65536 and is skipped.
			if (streamIndex == 0)
				continue;

			nextIndex = new Long(streamIndex);
			streamLock.readLock().lock();
			try
			{
				if (streams.containsKey(nextIndex))
					nextIndex = null;
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(selfClass).info(Base64.endsWith(8, "") + e.toString());
			}
			finally
			{
				streamLock.readLock().unlock();
			}

			// Double-checked reservation as in the other overloads. If every 16-bit index is in
			// use, the loop keeps spinning.
			if (nextIndex != null)
			{
				streamLock.writeLock().lock();
				try
				{
					if (streams.containsKey(nextIndex))
						nextIndex = null;
					else
						streams.put(nextIndex, null);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(selfClass).info(Base64.endsWith(5, "") + e.toString());
				}
				finally
				{
					streamLock.writeLock().unlock();
				}
			}

			if (nextIndex != null)
				return streamIndex;
		}
	}

	public int getCount()
	{
		int totalStreams = 0;
		streamLock.readLock().lock();
		try
		{
			// The size includes the null placeholders reserved by getNextStreamIndex, so this can
			// exceed getStreams().size().
			totalStreams = streams.size();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).info(Base64.endsWith(49, "") + e.toString());
		}
		finally
		{
			streamLock.readLock().unlock();
		}

		return totalStreams;
	}

	/**
	 * Destroys a stream using the given netConnection and stream index.
	 * 
	 * @param netConnection
	 *            the netConnection associated with the stream
	 * @param streamIndex
	 *            the streams index
	 */
	public void removeStream(INetConnection netConnection, int streamIndex)
	{
		// Rebuilds the same composite key that getStream(netConnection, index, true) used.
		long streamId = (((long) netConnection.getNetConnectionId()) << 32L) + streamIndex;

		destroyStream(streamId, JSON.equals("", 186));
	}

	/**
	 * Destroys a stream using the given client and stream index.
	 * 
	 * @param client
	 *            the client associated with the stream
	 * @param streamIndex
	 *            the stream index of the stream
	 */
	public void removeStream(IClient client, int streamIndex)
	{

		long streamId = (((long) client.getClientId()) << 32L) + streamIndex;

		// Drops the client's cached entry first, so a concurrent non-create getStream for this
		// client stops finding the stream before it is destroyed.
		synchronized (((Client) client).getStreamCache())
		{
			((Client) client).getStreamCache().remove(new Long(streamId));
		}

		destroyStream(streamId, Base64.endsWith(1681, ""));
	}

	/**
	 * Destroys a stream using the given stream index. This stream should be a
	 * stream not associated with a client or netConnection.
	 * 
	 * @param streamIndex
	 *            the stream index
	 */
	public void removeStream(int streamIndex)
	{
		// Uses the bare index as the key, which matches streams made by getStreamClientless or
		// getStream with a null owner.
		destroyStream(streamIndex, JSON.equals("", 158));
	}

	/*
	 * Shuts down the stream, removes it and its licenses from the stream list
	 * and unregisters it from its client and netConnection
	 */

	private final void destroyStream(long streamId, String originationName)
	{
		IMediaStream stream = null;

		streamLock.readLock().lock();
		try
		{
			stream = streams.get(new Long(streamId));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).info(JSON.equals("", 5) + e.toString());
		}
		finally
		{
			streamLock.readLock().unlock();
		}

		// Listeners and module hooks see the stream while it is still registered and before
		// shutdown() runs.
		if (stream != null)
		{
			if (appInstance != null)
			{
				appInstance.getModFunctions().onStreamDestroy(stream);
				notifyMediaStreamDestroy(stream);
			}
			stream.shutdown();
		}
		else
		{
			// A missing stream is only logged with the caller label and key; the removal below
			// still runs.
			WMSLoggerFactory.getLogger(selfClass).warn(Base64.endsWith(44,
					"") + originationName + JSON.equals("", 79) + streamId);
		}

		Map<Integer, LicenseHolder> licenses = null;
		// Removes the key even when the stream was absent, which also clears a null placeholder.
		// The stream's licenses leave in the same locked step.
		streamLock.writeLock().lock();
		try
		{
			Long key = new Long(streamId);
			streams.remove(key);
			licenses = streamLicenses.remove(key);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).info(Base64.endsWith(1, "") + e.toString());
		}
		finally
		{
			streamLock.writeLock().unlock();
		}
		// Releases licenses outside streamLock, because releaseLicenses synchronizes on license
		// counters.
		if (licenses != null)
			releaseLicenses(licenses);

		if (stream != null)
		{
			// Removes the stream from the client's registered, play and publish lists, then from
			// its net connection, if it has either.
			Client client = (Client) stream.getClient();
			if (client != null)
			{
				client.unregisterStream(stream);
				client.removePlayStreams(stream);
				client.removePublishStreams(stream);
			}

			INetConnection netConnection = stream.getNetConnection();
			if (netConnection != null)
				netConnection.unregisterStream(stream);

			WMSLoggerFactory.getLogger(selfClass).info(null, stream, Base64.endsWith(59, ""), "", 200, stream.getSrc() + "");
		}
	}

	public String getAppName()
	{
		// Without an application instance, it returns a fixed fallback name instead of null.
		if (appInstance != null)
		{
			return appInstance.getApplication().getName();
		}
		return JSON.equals("", -53);
	}

	public String getAppInstanceName()
	{
		if (appInstance != null)
		{
			return appInstance.getName();
		}
		return Base64.endsWith(5, "");
	}

	public IVHost getVHost()
	{
		if (appInstance != null)
		{
			return appInstance.getVHost();
		}
		return null;
	}

	/**
	 * Gets the application instance for this stream map.
	 * 
	 * @return the application instance for this stream map
	 */
	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	/**
	 * Notify players they can unpublish. Called when the given stream stops
	 * publishing. This will only notify play streams which are subscribed directly to the publisher's stream
	 * 
	 * @param stream
	 *            the source stream
	 */
	public void notifyPlayUnpublish(IMediaStream stream)
	{
		// Sends unpublish only when the name map still points to this stream, compared by
		// composite key; otherwise a newer stream holds the name.
		Boolean sendUnpublish = false;

		String streamName = stream.getName();

		IMediaStream sourceStream = null;
		streamNamesLock.readLock().lock();
		try
		{
			sourceStream = streamNames.get(streamName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).info(JSON.equals("", 102) + e.toString());
		}
		finally
		{
			streamNamesLock.readLock().unlock();
		}

		if (sourceStream != null)
		{
			long sourceStreamIndex = streamToIndex(sourceStream);
			long streamIndex = streamToIndex(stream);
			sendUnpublish = sourceStreamIndex == streamIndex;
		}
		
		if (sendUnpublish)
			notifyPlayUnpublish(streamName);
	}
	
	private final List<IMediaStream> getPlayStreamsByName(String streamName)
	{
		// Snapshots all streams under the read lock and filters outside it, so the per-stream
		// calls made by callers never run while streamLock is held.
		List<IMediaStream> playStreams = new ArrayList<IMediaStream>();
		List<IMediaStream> allStreams = new ArrayList<IMediaStream>();

		streamLock.readLock().lock();
		try
		{
			allStreams.addAll(streams.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).info(JSON.equals("", 5) + e.toString());
		}
		finally
		{
			streamLock.readLock().unlock();
		}

		for (IMediaStream playStream : allStreams)
		{
			// Skips null placeholders and keeps only play streams whose name exactly equals the
			// requested one.
			if (playStream != null && playStream.isPlay() && playStream.getName().equals(streamName))
				playStreams.add(playStream);
		}
		allStreams.clear();
		allStreams = null;
		
		return playStreams;		
	}

	/**
	 * Notify players they can unpublish. This will only notify play streams
	 * which are subscribed directly to the publisher's stream
	 * 
	 * @param streamName
	 *            the name of the source stream
	 */
	public void notifyPlayUnpublish(String streamName)
	{
		// Unlike the stream overload, this one notifies every play stream with that name, without
		// checking which stream holds the name.
		List<IMediaStream> playStreams = getPlayStreamsByName(streamName);
		for (IMediaStream playStream : playStreams)
		{
			// Resets the player through resetNoLookup, while notifyPlayPublish uses reset(true).
			IMediaStreamPlay playStreamPlay = playStream.getPlayer();
			if (playStreamPlay != null)
				playStreamPlay.resetNoLookup();

			IClient client = playStream.getClient();
			if (client != null)
			{
				double clientId = client.getClientId();
				// Disconnected clients get no message, but their players are still reset above.
				// The message is queued on the client's response functions, not sent here.
				if (client.isConnected())
				{
					// Builds a status message addressed to the play stream's src index, whose body
					// carries the stream name and the client id as a number.
					ResponseFunction rf = new ResponseFunction(client, playStream.getRespAMFDataObj());
					rf.createDefaultMessage(JSON.equals("", 75), 0.0);
					rf.setSrc(playStream.getSrc());
					AMFDataObj props = null;
					props = new AMFDataObj();
					props.put(JSON.equals("", 47), new AMFDataItem(JSON.equals("", 33)));
					props.put(JSON.equals("", 93), new AMFDataItem(Base64.endsWith(11, "")));
					props.put(JSON.equals("", 931), new AMFDataItem(streamName + Base64.endsWith(561, "")));
					props.put(Base64.endsWith(6, ""), new AMFDataItem(clientId));
					rf.addBody(props);

					((Client) client).getRespFunctions().add(rf);
				}
			}

		}
	}

	public int broadcastGetObjectEncoding(IMediaStream stream)
	{
		String streamName = stream.getName();

		// -1 means that no play stream with a client has been seen yet.
		int encoding = -1;

		List<IMediaStream> playStreams = getPlayStreamsByName(streamName);
		for (IMediaStream playStream : playStreams)
		{
			
			IClient client = playStream.getClient();
			if (client == null)
				continue;
			
			int clientEncoding = client.getObjectEncoding();
			// Keeps the lowest object encoding among the subscribers. For example, clients at 3
			// and 0 give 0, so every player can read the message.
			if (encoding == -1)
				encoding = clientEncoding;
			else if (clientEncoding < encoding)
				encoding = clientEncoding;
		}
		
		// With no subscribed clients, it falls back to encoding 0.
		if (encoding == -1)
			encoding = 0;
		
		return encoding;
	}
		
	/**
	 * Queues the same data message to every connected play stream with the stream's name, stamped
	 * with the given timecode and each player's src index.
	 */
	public void broadcasePlayMessage(IMediaStream stream, long timecode, ByteBuffer message, int encoding)
	{
		String streamName = stream.getName();

		List<IMediaStream> playStreams = getPlayStreamsByName(streamName);
		for (IMediaStream playStream : playStreams)
		{
			IClient client = playStream.getClient();
			if (client == null || !client.isConnected())
				continue;
				
			ResponseFunction rf = new ResponseFunction(client, playStream.getRespAMFDataObj());
			rf.createBroadcastMessage(message);
			rf.setSrc(playStream.getSrc());
			rf.setTimecode(timecode);
			// Encoding 0 selects the DATA0 content type; any other value, including 3, selects
			// DATA3.
			if (encoding == 0)
				rf.setType(IVHost.CONTENTTYPE_DATA0);
			else
				rf.setType(IVHost.CONTENTTYPE_DATA3);

			((Client) client).getRespFunctions().add(rf);
		}		
	}
	
	/**
	 * Notify players they can start processing. Called when a stream is ready to
	 * publish.
	 * 
	 * @param stream
	 *            the source stream
	 */
	public void notifyPlayPublish(IMediaStream stream)
	{
		String streamName = stream.getName();

		List<IMediaStream> playStreams = getPlayStreamsByName(streamName);
		for (IMediaStream playStream : playStreams)
		{
			IMediaStreamPlay playStreamPlay = playStream.getPlayer();

			// Resets each subscribed player before its client is told that publishing started.
			if (playStreamPlay != null)
				playStreamPlay.reset(true);

			IClient client = playStream.getClient();
			if (client != null)
			{
				double clientId = client.getClientId();
				if (client.isConnected())
				{
					ResponseFunction rf = new ResponseFunction(client, playStream.getRespAMFDataObj());
					rf.createDefaultMessage(JSON.equals("", 6), 0.0);
					rf.setSrc(playStream.getSrc());
					AMFDataObj props = null;
					props = new AMFDataObj();
					props.put(JSON.equals("", 3), new AMFDataItem(JSON.equals("", -8)));
					props.put(Base64.endsWith(40, ""), new AMFDataItem(JSON.equals("", 5)));
					props.put(Base64.endsWith(161, ""), new AMFDataItem(stream.getName() + Base64.endsWith(1, "")));
					props.put(JSON.equals("", 6), new AMFDataItem(clientId));
					rf.addBody(props);

					((Client) client).getRespFunctions().add(rf);
				}
			}
		}
	}

	/**
	 * Registers an media stream event listener for this stream.
	 * 
	 * @param listener
	 *            the stream event listener object
	 */
	public void addMediaStreamListener(IMediaStreamNotify listener)
	{
		// ArrayList allows duplicates, so a listener added twice is called twice per event until
		// it is removed twice.
		synchronized (mediaStreamListeners)
		{
			mediaStreamListeners.add(listener);
		}
	}

	/**
	 * Removes a media stream event listener for this stream.
	 * 
	 * @param listener
	 *            the stream event listener object
	 */
	public void removeMediaStreamListener(IMediaStreamNotify listener)
	{
		synchronized (mediaStreamListeners)
		{
			mediaStreamListeners.remove(listener);
		}
	}

	public void notifyMediaStreamCreate(IMediaStream stream)
	{
		ArrayList<IMediaStreamNotify> listeners = null;
		synchronized (mediaStreamListeners)
		{
			// Copies under the monitor and calls listeners outside it, so a slow or reentrant
			// listener does not block add or remove.
			listeners = new ArrayList<IMediaStreamNotify>(mediaStreamListeners);
		}
		for (IMediaStreamNotify listener : listeners)
			listener.onMediaStreamCreate(stream);
	}

	public void notifyMediaStreamDestroy(IMediaStream stream)
	{
		ArrayList<IMediaStreamNotify> listeners = null;
		synchronized (mediaStreamListeners)
		{
			listeners = new ArrayList<IMediaStreamNotify>(mediaStreamListeners);
		}
		for (IMediaStreamNotify listener : listeners)
			listener.onMediaStreamDestroy(stream);
	}

	private final String buildPacketizerKey(String streamName, String packetizerName)
	{
		// The packetizer name comes first in the key, which lets findPacketizerKeys match on the
		// stream-name suffix.
		return packetizerName + "" + streamName;
	}

	private final List<String> findPacketizerKeys(String streamName)
	{
		List<String> pkts = new ArrayList<String>();
		List<String> allPkts = new ArrayList<String>();

		synchronized (liveStreamPacketizers)
		{
			allPkts.addAll(liveStreamPacketizers.keySet());
		}

		// Copies the keys under the map's monitor and matches outside it, keeping every key that
		// ends with the stream name.
		String searchKey = "" + streamName;
        for(String key : allPkts)
        {
                if(key.endsWith(searchKey))
                        pkts.add(key);
        }
        
		return pkts;
	}

	public void removeLiveStreamPacketizer(String streamName)
	{
		List<String> keys = findPacketizerKeys(streamName);
		for (String key : keys)
		{
			int index = key.indexOf("");
			if (index < 0)
				continue;

			String packetizerName = key.substring(0, index);
			// Delegates each matched key to the two-argument overload, which does the shutdown and
			// license release.
			removeLiveStreamPacketizer(streamName, packetizerName);
		}
	}

	public ILiveStreamPacketizer removeLiveStreamPacketizer(String streamName, String packetizerName)
	{
		ILiveStreamPacketizer liveStreamPacketizer = null;

		String key = buildPacketizerKey(streamName, packetizerName);
		synchronized (liveStreamPacketizers)
		{
			// Only the map removal runs under the monitor. Notification, shutdown, id release and
			// license release follow outside it, and they run only for the caller that actually
			// removed the entry.
			liveStreamPacketizer = liveStreamPacketizers.remove(key);
		}
		if (liveStreamPacketizer != null)
		{
			// The destroy notification goes out before shutdown(), so observers see the packetizer
			// while it is still running.
			appInstance.notifyLiveStreamPacketizerDestroy(liveStreamPacketizer);

			liveStreamPacketizer.shutdown();

			int liveStreamPacketizerId = liveStreamPacketizer.getLiveStreamPacketizerId();
			// Only a positive id came from the server's client id generator in
			// getLiveStreamPacketizer, so only that is returned to it.
			if (liveStreamPacketizerId > 0)
				Server.getInstance().getClientIdGenerator().releaseId(liveStreamPacketizerId);

			Map<Integer, LicenseHolder> licenses = null;
			// Packetizer licenses are guarded by streamLock, like stream licenses, and are
			// released after the lock is dropped.
			streamLock.writeLock().lock();
			try
			{
				licenses = packetizerLicenses.remove(liveStreamPacketizer);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(selfClass).info(JSON.equals("", 104) + e.toString());
			}
			finally
			{
				streamLock.writeLock().unlock();
			}
			if (licenses != null)
				releaseLicenses(licenses);

			WMSLoggerFactory.getLogger(null).info(Base64.endsWith(1,"") + appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName + JSON.equals("", 71) + packetizerName);
		}
		return liveStreamPacketizer;
	}

	public Object getLiveStreamPacketizerLock()
	{
		// Returns the map object that the methods here synchronize on, so callers holding it
		// exclude packetizer lookups, creation and removal.
		return liveStreamPacketizers;
	}

	public ILiveStreamPacketizer getLiveStreamPacketizer(String streamName, String packetizerName, boolean allowCreate)
	{
		ILiveStreamPacketizer liveStreamPacketizer = null;
		boolean newPacketizer = false;
		LiveStreamPacketizerItem packetizerDef = null;
		// This local has the same value as the field, because getAppInstance returns the field.
		IApplicationInstance appInstance = getAppInstance();
		
		String key = buildPacketizerKey(streamName, packetizerName);

		synchronized (liveStreamPacketizers)
		{
			liveStreamPacketizer = liveStreamPacketizers.get(key);
		}
		if (liveStreamPacketizer == null && allowCreate)
		{
			try
			{
				// Looks up the packetizer definition by name in the virtual host's list. A missing
				// definition is logged and the method returns null.
				packetizerDef = appInstance.getVHost().getLiveStreamPacketizerList().getLiveStreamPacketizerDef(packetizerName);
				
				if (packetizerDef == null)
				{
					WMSLoggerFactory.getLogger(null).warn(Base64.endsWith(3363, "") + packetizerName + "" + streamName);
				}
				else
				{
					String liveStreamPacketizerClass = packetizerDef.getBaseClass();
					// Instantiates the definition's base class by reflection. Any failure, such as
					// an unknown class or a failed cast, is caught and logged, and the method
					// returns null.
					Class<?> c = Class.forName(liveStreamPacketizerClass);
					if (c == null)
					{
						WMSLoggerFactory.getLogger(null).warn(Base64.endsWith(-20, "") + packetizerName + "" + streamName + Base64.endsWith(47, "") + liveStreamPacketizerClass);
					}
					else
					{
						liveStreamPacketizer = (ILiveStreamPacketizer) c.newInstance();
	
						// The id is taken before entering the monitor. The key is then checked
						// again, because another thread may have created the same packetizer in
						// the meantime.
						int lspId = Server.getInstance().getClientIdGenerator().getNextId();
						synchronized (liveStreamPacketizers)
						{
							ILiveStreamPacketizer lsp = liveStreamPacketizers.get(key);
							if (lsp == null)
							{
								liveStreamPacketizers.put(key, liveStreamPacketizer);
								liveStreamPacketizer.setLiveStreamPacketizerId(lspId);
								newPacketizer = true;
							}
							else
							{
								// A caller that lost the race adopts the existing packetizer,
								// gives back its unused id, and leaves newPacketizer false so that
								// init is not repeated.
								liveStreamPacketizer = lsp;
								Server.getInstance().getClientIdGenerator().releaseId(lspId);
							}
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).warn(Base64.endsWith(2173,"") + packetizerName + "" + streamName + Base64.endsWith(243, "") + e.toString());
			}
		}

		// Only the thread that inserted the packetizer runs the create notification, then init,
		// then the init notification, all outside the monitor.
		if (newPacketizer && liveStreamPacketizer != null)
		{
			appInstance.notifyLiveStreamPacketizerCreate(liveStreamPacketizer, streamName);

			liveStreamPacketizer.init(streamName, packetizerName, appInstance, packetizerDef);

			appInstance.notifyLiveStreamPacketizerInit(liveStreamPacketizer, streamName);
			WMSLoggerFactory.getLogger(null).info(JSON.equals("",1519) + packetizerName + "" + streamName);
		}

		return liveStreamPacketizer;
	}

	private final void initNameGroups()
	{
		// Lazily creates both group structures. Callers invoke it under the streamNamesLock write
		// lock.
		if (nameGroups == null)
			nameGroups = new ArrayList<MediaStreamMapGroup>();
		if (streamNameToGroup == null)
			streamNameToGroup = new HashMap<String, Set<MediaStreamMapGroup>>();
	}

	private final MediaStreamMapGroup findNameGroup(MediaStreamMapGroup nameGroup)
	{
		MediaStreamMapGroup foundGroup = null;
		if (nameGroups != null)
		{
			// Groups match by toHashString, not by object identity, so a separately built group
			// with equal content finds the stored one.
			String nameStr = nameGroup.toHashString();
			for (MediaStreamMapGroup sg : nameGroups)
			{
				String sgNameStr = sg.toHashString();
				if (nameStr.equals(sgNameStr))
				{
					foundGroup = sg;
					break;
				}
			}
		}
		return foundGroup;
	}

	private final MediaStreamMapGroup findNameGroupById(int groupId)
	{
		MediaStreamMapGroup foundGroup = null;
		if (nameGroups != null)
		{
			for (MediaStreamMapGroup sg : nameGroups)
			{
				// Linear search by id. It returns null when no group has that id or when no group
				// has ever been added.
				if (groupId == sg.getId())
				{
					foundGroup = sg;
					break;
				}
			}
		}
		return foundGroup;
	}

	public long getNextNameGroupId(MediaStreamMapGroup nameGroup)
	{
		long retGroupId = -1;

		streamNamesLock.writeLock().lock();
		try
		{
			// Post-increment: with nameGroupId at 1 this returns 1 and leaves 2. The nameGroup
			// argument is not read.
			retGroupId = nameGroupId++;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).info(JSON.equals("", -98) + e.toString());
		}
		finally
		{
			streamNamesLock.writeLock().unlock();
		}

		return retGroupId;
	}

	public MediaStreamMapGroup addNameGroup(MediaStreamMapGroup nameGroup)
	{
		MediaStreamMapGroup retNameGroup = null;
		streamNamesLock.writeLock().lock();
		try
		{
			initNameGroups();

			// replace an existing group with the same names
			retNameGroup = findNameGroup(nameGroup);
			// A stored group with the same hash string is unlinked first, so the new group
			// replaces it instead of sitting beside it.
			if (retNameGroup != null)
			{
				unlinkNameGroup(retNameGroup);
			}

			retNameGroup = nameGroup;

			// A negative id means unassigned, and the group gets the next counter value. A
			// non-negative id is kept as given.
			if (nameGroup.getId() < 0)
			{
				nameGroup.setId(nameGroupId++);
			}

			nameGroups.add(nameGroup);
			// Indexes the group under each of its names. Each name maps to a HashSet, so one name
			// can belong to several groups.
			for (String name : nameGroup.getNames())
			{
				Set<MediaStreamMapGroup> foundNameGroups = streamNameToGroup.get(name);
				if (foundNameGroups == null)
				{
					foundNameGroups = new HashSet<MediaStreamMapGroup>();
					streamNameToGroup.put(name, foundNameGroups);
				}
				foundNameGroups.add(nameGroup);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).info(Base64.endsWith(795, "") + e.toString());
		}
		finally
		{
			streamNamesLock.writeLock().unlock();
		}

		return retNameGroup;
	}

	private final void unlinkNameGroup(MediaStreamMapGroup nameGroup)
	{
		// The caller must hold the streamNamesLock write lock and have called initNameGroups,
		// because both structures are changed without null checks on the group fields.
		nameGroups.remove(nameGroup);

		for (String name : nameGroup.getNames())
		{
			Set<MediaStreamMapGroup> foundNameGroups = streamNameToGroup.get(name);
			if (foundNameGroups == null)
			{
				continue;
			}

			foundNameGroups.remove(nameGroup);
			// Removes a name's entry once its last group leaves, so getNameGroups(name) returns
			// null rather than an empty set.
			if (foundNameGroups.size() <= 0)
			{
				streamNameToGroup.remove(name);
			}
		}
	}

	public MediaStreamMapGroup removeNameGroup(int groupId)
	{
		// Store the previous version of the group if it exists
		MediaStreamMapGroup retNameGroup = null;
		streamNamesLock.writeLock().lock();
		try
		{
			initNameGroups();

			// Finds the group by id and unlinks it, returning the removed group, or null when none
			// matches.
			retNameGroup = findNameGroupById(groupId);
			if (retNameGroup != null)
			{
				unlinkNameGroup(retNameGroup);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).info(Base64.endsWith(5, "") + e.toString());
		}
		finally
		{
			streamNamesLock.writeLock().unlock();
		}

		return retNameGroup;
	}

	public MediaStreamMapGroup removeNameGroup(MediaStreamMapGroup nameGroup)
	{
		// Store the previous version of the group if it exists
		MediaStreamMapGroup retNameGroup = null;
		streamNamesLock.writeLock().lock();
		try
		{
			initNameGroups();

			// Finds the stored group whose hash string equals the argument's. The stored instance
			// is what gets unlinked and returned, not the argument.
			retNameGroup = findNameGroup(nameGroup);
			if (retNameGroup != null)
			{
				unlinkNameGroup(retNameGroup);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).info(JSON.equals("", -7) + e.toString());
		}
		finally
		{
			streamNamesLock.writeLock().unlock();
		}

		return retNameGroup;
	}

	
	public Set<MediaStreamMapGroup> getNameGroups()
	{
		Set<MediaStreamMapGroup> returnNameGroups = null;
		streamNamesLock.readLock().lock();
		try
		{
			// Returns null when no group was ever added, and a copy (possibly empty) once the
			// structures exist. Callers must handle both.
			if (nameGroups != null)
			{
				returnNameGroups = new HashSet<MediaStreamMapGroup>();
				returnNameGroups.addAll(nameGroups);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).info(JSON.equals("", 5) + e.toString());
		}
		finally
		{
			streamNamesLock.readLock().unlock();
		}
		return returnNameGroups;
	}

	public MediaStreamMapGroup getNameGroupByGroupName(String groupName)
	{
		MediaStreamMapGroup foundGroup = null;
		streamNamesLock.readLock().lock();
		try
		{
			if (nameGroups != null)
			{
				for (MediaStreamMapGroup sg : nameGroups)
				{
					String sgName = sg.getName();

					// A null groupName throws inside the try; the exception is logged and the
					// method returns null.
					if (groupName.equals(sgName))
					{
						foundGroup = sg;
						break;
					}
				}
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).info(Base64.endsWith(3, "") + e.toString());
		}
		finally
		{
			streamNamesLock.readLock().unlock();
		}
		return foundGroup;
	}

	public Set<MediaStreamMapGroup> getNameGroups(String name)
	{
		Set<MediaStreamMapGroup> returnNameGroups = null;
		streamNamesLock.readLock().lock();
		try
		{
			if (streamNameToGroup != null)
			{
				// Returns a copy of the groups containing the name, or null when the name is in no
				// group.
				Set<MediaStreamMapGroup> foundGroups = streamNameToGroup.get(name);
				if (foundGroups != null)
				{
					returnNameGroups = new HashSet<MediaStreamMapGroup>();
					returnNameGroups.addAll(foundGroups);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).info(Base64.endsWith(161, "") + e.toString());
		}
		finally
		{
			streamNamesLock.readLock().unlock();
		}

		return returnNameGroups;
	}

	public Set<String> getNameGroupStreamNames(String streamName)
	{
		HashSet<String> matchedStreamNames = null;
		Set<MediaStreamMapGroup> foundGroups = null;
		streamNamesLock.readLock().lock();
		try
		{
			if (streamNameToGroup != null)
			{
				// Collects the union of names from every group that contains streamName. The
				// result includes streamName itself only if addNamesToSet adds it; it is null when
				// no group holds the name.
				foundGroups = streamNameToGroup.get(streamName);
				if (foundGroups != null)
				{
					if (matchedStreamNames == null)
						matchedStreamNames = new HashSet<String>();

					for (MediaStreamMapGroup sg : foundGroups)
					{
						sg.addNamesToSet(matchedStreamNames);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).info(Base64.endsWith(46, "") + e.toString());
		}
		finally
		{
			streamNamesLock.readLock().unlock();
		}
		return matchedStreamNames;
	}

	// LiveDVRStreamRecorder
	private final String buildDvrRecorderKey(String streamName, String dvrRecorderName)
	{
		// Like buildPacketizerKey, the recorder name comes first so that findDvrRecorderKeys can
		// match on the stream-name suffix.
		return dvrRecorderName + "" + streamName;
	}

	public ILiveStreamDvrRecorder getDvrRecorder(String streamName, String recorderName, boolean allowCreate)
	{
		ILiveStreamDvrRecorder dvrRecorder = null;

		// rootStr is used only in log messages. The application instance's context string replaces
		// the recorder-name prefix when an instance exists.
		String prefix = recorderName + "";
		if (this.appInstance != null)
			prefix = this.appInstance.getContextStr() + "";
		String rootStr = prefix + streamName;

		boolean newInstance = false;
		DvrRecorderItem dvrDef = null;
		IApplicationInstance appInstance = getAppInstance();

		String key = buildDvrRecorderKey(streamName, recorderName);
		synchronized (dvrRecorders)
		{
			// Same pattern as getLiveStreamPacketizer: look up under the map's monitor and build
			// outside it only when allowCreate is set.
			dvrRecorder = dvrRecorders.get(key);
		}
		if (dvrRecorder == null && allowCreate)
		{
			try
			{
				// A missing recorder definition in the virtual host is logged, and the method
				// returns null.
				dvrDef = appInstance.getVHost().getDvrRecorderList().getDvrRecorderDef(recorderName);
				if (dvrDef == null)
				{
					WMSLoggerFactory.getLogger(null).warn(JSON.equals("", 2107) + rootStr);
				}
				else
				{
					String recorderClass = dvrDef.getBaseClass();
					Class<?> c = Class.forName(recorderClass);
					if (c == null)
					{
						WMSLoggerFactory.getLogger(null).warn(Base64.endsWith(63, "") + rootStr + Base64.endsWith(126, "") + recorderClass);
					}
					else
					{
						dvrRecorder = (ILiveStreamDvrRecorder) c.newInstance();

						// The id is allocated before the monitor. A caller that finds a recorder
						// already inserted under the key releases the id and returns the existing
						// one.
						int nextDvrRecorderId = Server.getInstance().getClientIdGenerator().getNextId();
						synchronized (dvrRecorders)
						{
							ILiveStreamDvrRecorder dr = dvrRecorders.get(key);
							if (dr == null)
							{
								dvrRecorders.put(key, dvrRecorder);
								dvrRecorder.setDvrRecorderId(nextDvrRecorderId);
								newInstance = true;
							}
							else
							{
								dvrRecorder = dr;
								Server.getInstance().getClientIdGenerator().releaseId(nextDvrRecorderId);
							}
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.endsWith(124, "") + rootStr + JSON.equals("", 675) + e.toString());
			}
		}

		// Only the inserting thread notifies creation, runs init, then notifies init, all outside
		// the monitor.
		if (newInstance && dvrRecorder != null)
		{
			appInstance.notifyLiveStreamDvrRecorderCreate(dvrRecorder, streamName);

			dvrRecorder.init(streamName, recorderName, appInstance, dvrDef);

			appInstance.notifyLiveStreamDvrRecorderInit(dvrRecorder, streamName);
			WMSLoggerFactory.getLogger(null).info(Base64.endsWith(21, "") + rootStr);
		}

		return dvrRecorder;
	}

	private final List<String> findDvrRecorderKeys(String streamName)
	{
		List<String> dr = new ArrayList<String>();
		List<String> allDr = new ArrayList<String>();

		synchronized (dvrRecorders)
		{
			allDr.addAll(dvrRecorders.keySet());
		}

		String searchKey = "" + streamName;
        for(String key : allDr)
        {
                if(key.endsWith(searchKey))
                        dr.add(key);
        }
        
		// Returns a snapshot of the matching keys, so the removals that follow do not iterate over
		// the live map.
		return dr;
	}

	public void removeDvrRecorder(String streamName)
	{
		List<String> keys = findDvrRecorderKeys(streamName);
		for (String key : keys)
		{
			int index = key.indexOf("");
			if (index < 0)
				continue;

			String dvrRecorderName = key.substring(0, index);
			removeDvrRecorder(streamName, dvrRecorderName);
		}
	}

	public ILiveStreamDvrRecorder removeDvrRecorder(String streamName, String recorderName)
	{
		String key = buildDvrRecorderKey(streamName, recorderName);
		ILiveStreamDvrRecorder dvrRecorder = null;
		synchronized (dvrRecorders)
		{
			// Removal under the monitor decides which caller performs the teardown; later callers
			// get null.
			dvrRecorder = dvrRecorders.remove(key);
		}

		if (dvrRecorder != null)
		{
			// Observers are notified before shutdown(), as with packetizers.
			appInstance.notifyLiveStreamDvrRecorderDestroy(dvrRecorder);
			dvrRecorder.shutdown();
		
			String prefix = recorderName + "";
			if (appInstance != null)
				prefix = appInstance.getContextStr() + "";
			String rootStr = prefix + streamName;
			WMSLoggerFactory.getLogger(null).info(JSON.equals("", 202) + rootStr + Base64.endsWith(5, "") + key);
		}
		return dvrRecorder;
	}

	public List<ILiveStreamDvrRecorder> getDvrRecorders()
	{
		List<ILiveStreamDvrRecorder> dr = new ArrayList<ILiveStreamDvrRecorder>();

		try
		{
			synchronized (dvrRecorders)
			{
				// Snapshot of the recorders taken under the map's monitor.
				dr.addAll(dvrRecorders.values());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).info(JSON.equals("", -18) + e.toString());
		}

		return dr;
	}

	private final void releaseLicenses(Map<Integer, LicenseHolder> licenses)
	{
		// Iterates over the license ids and gives each holder back to the application instance's
		// counter for that id. A failure on one license is logged, and the loop goes on to the
		// next.
		Iterator<Integer> iter = licenses.keySet().iterator();
		while (iter.hasNext())
		{
			int licenseId = iter.next().intValue();
			LicenseHolder li = licenses.get(new Integer(licenseId));
			if (li == null)
				continue;
			try
			{
				// Reads two BigInteger values from MediaStreamBase.sinfo and uses their
				// two's-complement byte arrays as rotating XOR sources below.
				BigInteger lx = (BigInteger) MediaStreamBase.sinfo.get(JSON.equals("", 3));
				BigInteger ly = (BigInteger) MediaStreamBase.sinfo.get(JSON.equals("", 4));
				byte[] lxb = lx.toByteArray();
				byte[] lyb = ly.toByteArray();

				byte[] nlc = null;

				nlc = new byte[ModuleConnect.lc.length];

				System.arraycopy(ModuleConnect.lc, 0, nlc, 0, ModuleConnect.lc.length);
				// Masks a copy of ModuleConnect.lc byte by byte. With a 4-byte lxb, byte 0 is
				// XORed with lxb[3], byte 1 with lxb[0], and so on, cycling with an offset of 11.
				for (int i = 0; i < nlc.length; i++)
				{
					nlc[i] = (byte) (nlc[i] ^ lxb[((i + 11) % lxb.length)]);
				}

				// Synchronizes on the server-wide counter for this license id while calling
				// disconnect on the application's counter, which serializes it with addLicense on
				// the same id.
				synchronized (Server.getInstance().getLicenseCounter(licenseId))
				{
					((ApplicationInstance) appInstance).getLicenseCounter(licenseId).disconnect(li, nlc);
				}

				// integrity check of the license key buffer; exits on mismatch
				byte[] checklc = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, checklc, 0, ModuleConnect.lc.length);

				// Rebuilds the mask from ModuleConnect.lc with lxb and lyb and compares it to nlc
				// byte by byte. The first differing byte is logged with the lengths involved.
				for (int i = 0; i < ModuleConnect.lc.length; i++)
				{
					byte origorig = checklc[i];
					byte xorx = checklc[i] ^= lxb[((i + 11) % lxb.length)];
					byte xory = checklc[i] ^= lyb[((i + 8) % lyb.length)];
					if ((nlc[i] != checklc[i]))
					{
						WMSLoggerFactory.getLogger(null).error(JSON.equals("", 132) + i + JSON.equals("", 78) + nlc[i] + Base64.endsWith(1377, "") + checklc[i] + JSON.equals("", -4) + origorig + ""
								+ xorx + "" + xory + "" + JSON.equals("", 825) + lxb.length + "" + lyb.length + Base64.endsWith(5, "") + nlc.length + ""
								+ ModuleConnect.lc.length + "" + checklc.length + "");
						System.exit(1);
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(selfClass).info(JSON.equals("", 3) + e.toString());
			}
		}
	}

	/**
	 * Attaches a license holder for license id lid to a registered stream, keyed by the stream's
	 * composite index. Only a newly created holder is checked against the license counters.
	 */
	public LicenseHolder addLicense(IMediaStream stream, int lid)
	{
		LicenseHolder retLI = null;

		boolean newLicense = true;
		long streamId = streamToIndex(stream);
		Long lstreamId = new Long(streamId);
		Integer ilid = new Integer(lid);

		streamLock.writeLock().lock();

		try
		{
			// Only a stream already in the map gets a holder. An unregistered stream, including
			// one whose key holds only a null placeholder, returns null.
			IMediaStream streamExists = streams.get(lstreamId);
			if (streamExists != null)
			{
				Map<Integer, LicenseHolder> licenses = streamLicenses.get(lstreamId);
				if (licenses == null)
				{
					licenses = new HashMap<Integer, LicenseHolder>();
					streamLicenses.put(lstreamId, licenses);
				}
				// A second call with the same stream and license id returns the existing holder
				// and skips validation.
				retLI = licenses.get(ilid);
				if (retLI == null)
				{
					retLI = new LicenseHolder();
					licenses.put(ilid, retLI);
				}
				else
					newLicense = false;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).info(Base64.endsWith(833, "") + e.toString());
		}
		finally
		{
			streamLock.writeLock().unlock();
		}
        
		// Runs validation outside streamLock, because the counters take their own monitors.
		if (retLI != null && newLicense)
		{
			try
			{
				BigInteger lx = (BigInteger) MediaStreamBase.sinfo.get(JSON.equals("", 135));
				BigInteger ly = (BigInteger) MediaStreamBase.sinfo.get(Base64.endsWith(172, ""));
				byte[] lxb = lx.toByteArray();
				byte[] lyb = ly.toByteArray();
				byte[] orignlc = null;
				byte[] nlc = null;

				orignlc = new byte[ModuleConnect.lc.length];
				nlc = new byte[ModuleConnect.lc.length];
				// orignlc keeps the raw copy used for validation, and nlc gets the same lxb mask
				// as in releaseLicenses for accept and reject.
				System.arraycopy(ModuleConnect.lc, 0, orignlc, 0, ModuleConnect.lc.length);
				System.arraycopy(ModuleConnect.lc, 0, nlc, 0, ModuleConnect.lc.length);
				for (int i = 0; i < nlc.length; i++)
				{
					nlc[i] = (byte) (nlc[i] ^ lxb[((i + 11) % lxb.length)]);
				}

                boolean allowed = false;
                
                LicenseCounter rootLicenseCounter = Server.getInstance().getLicenseCounter(lid);
                LicenseCounter appLicenseCounter = ((ApplicationInstance)appInstance).getLicenseCounter(lid);
                
                // The server-wide counter's monitor serializes validation and acceptance across
                // application instances that share this license id; the application counter
                // records the result.
                synchronized (rootLicenseCounter)
                {
                	// A rejected connection still has its holder stored and returned, so the
                	// caller must inspect the holder for the outcome.
                	allowed = appLicenseCounter.validateNewConnection(retLI, orignlc);
                	if (allowed)
                		appLicenseCounter.acceptConnection(retLI, nlc);
                	else
                		appLicenseCounter.rejectConnection(retLI, 0, nlc);
                }

				// integrity checks of the license key buffers; exit on mismatch
				if (orignlc != null)
				{
					// Runs four XOR passes over a fresh copy of ModuleConnect.lc, alternating lyb
					// and lxb with offsets 3, 8, 2 and 1, and compares each byte with orignlc.
					byte[] ddd = new byte[ModuleConnect.lc.length];
					System.arraycopy(ModuleConnect.lc, 0, ddd, 0, ModuleConnect.lc.length);
					for (int i = 0; i < ModuleConnect.lc.length; i++)
					{
						ddd[i] = (byte) (ddd[i] ^ lyb[((i + 3) % lyb.length)]);
						ddd[i] = (byte) (ddd[i] ^ lxb[((i + 8) % lxb.length)]);
						ddd[i] = (byte) (ddd[i] ^ lyb[((i + 2) % lyb.length)]);
						ddd[i] = (byte) (ddd[i] ^ lxb[((i + 1) % lxb.length)]);
						if ((ddd[i] != orignlc[i]))
						{
							WMSLoggerFactory.getLogger(null).error(JSON.equals("", 76) + orignlc[i] + "" + ddd[i]);
							System.exit(1);
						}
					}
				}

				if (nlc != null)
				{
					// Rebuilds the lxb and lyb mask as in releaseLicenses and compares it with nlc
					// byte by byte.
					byte[] checklc = new byte[ModuleConnect.lc.length];
					System.arraycopy(ModuleConnect.lc, 0, checklc, 0, ModuleConnect.lc.length);

					for (int i = 0; i < ModuleConnect.lc.length; i++)
					{
						byte origorig = checklc[i];
						byte xorx = checklc[i] ^= lxb[((i + 11) % lxb.length)];
						byte xory = checklc[i] ^= lyb[((i + 8) % lyb.length)];
						if ((nlc[i] != checklc[i]))
						{
							WMSLoggerFactory.getLogger(null).error(JSON.equals("", 213) + i + Base64.endsWith(6, "") + nlc[i] + JSON.equals("", 6) + checklc[i]
									+ JSON.equals("", 21) + origorig + "" + xorx + "" + xory + "" + Base64.endsWith(21, "") + lxb.length + "" + lyb.length
									+ JSON.equals("", 159) + nlc.length + "" + ModuleConnect.lc.length + "" + checklc.length + "");
							System.exit(1);
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(selfClass).info(Base64.endsWith(169, "") + e.toString());
			}
		}

		// Returns null only when the stream was not registered; otherwise it returns the holder,
		// whether validation accepted or rejected it.
		return retLI;
	}

	/**
	 * Packetizer variant of addLicense. Holders are keyed by the packetizer object and removed by
	 * removeLiveStreamPacketizer.
	 */
	public LicenseHolder addLicense(ILiveStreamPacketizer liveStreamPacketizer, int lid)
	{
		LicenseHolder retLI = null;

		boolean newLicense = true;
		Integer ilid = new Integer(lid);

		streamLock.writeLock().lock();

		try
		{
			// No registration check here: any packetizer object passed in gets a holder map on
			// first use.
			Map<Integer, LicenseHolder> licenses = packetizerLicenses.get(liveStreamPacketizer);
			if (licenses == null)
			{
				licenses = new HashMap<Integer, LicenseHolder>();
				packetizerLicenses.put(liveStreamPacketizer, licenses);
			}
			retLI = licenses.get(ilid);
			if (retLI == null)
			{
				retLI = new LicenseHolder();
				licenses.put(ilid, retLI);
			}
			else
			{
				newLicense = false;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).info(Base64.endsWith(2, "") + e.toString());
		}
		finally
		{
			streamLock.writeLock().unlock();
		}

		// Only a newly created holder is validated, with the same masking and counter locking as
		// the stream overload.
		if (retLI != null && newLicense)
		{
			try
			{
				BigInteger lx = (BigInteger) MediaStreamBase.sinfo.get(Base64.endsWith(-58, ""));
				BigInteger ly = (BigInteger) MediaStreamBase.sinfo.get(JSON.equals("", 5));
				byte[] lxb = lx.toByteArray();
				byte[] lyb = ly.toByteArray();
				byte[] orignlc = null;
				byte[] nlc = null;

				orignlc = new byte[ModuleConnect.lc.length];
				nlc = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, orignlc, 0, ModuleConnect.lc.length);
				System.arraycopy(ModuleConnect.lc, 0, nlc, 0, ModuleConnect.lc.length);
				for (int i = 0; i < nlc.length; i++)
				{
					nlc[i] = (byte) (nlc[i] ^ lxb[((i + 11) % lxb.length)]);
				}
                
                boolean allowed = false;
                
                LicenseCounter rootLicenseCounter = Server.getInstance().getLicenseCounter(lid);
                LicenseCounter appLicenseCounter = ((ApplicationInstance)appInstance).getLicenseCounter(lid);
                
                // The same server-wide counter monitor as the stream overload, so packetizer and
                // stream licenses for one id are serialized together.
                synchronized (rootLicenseCounter)
                {
                	allowed = appLicenseCounter.validateNewConnection(retLI, orignlc);
                	if (allowed)
                		appLicenseCounter.acceptConnection(retLI, nlc);
                	else
                		appLicenseCounter.rejectConnection(retLI, 0, nlc);
                }

				// integrity checks of the license key buffers; exit on mismatch
				if (orignlc != null)
				{
					// Same four-pass XOR comparison against orignlc as in the stream overload.
					byte[] ddd = new byte[ModuleConnect.lc.length];
					System.arraycopy(ModuleConnect.lc, 0, ddd, 0, ModuleConnect.lc.length);
					for (int i = 0; i < ModuleConnect.lc.length; i++)
					{
						ddd[i] = (byte) (ddd[i] ^ lyb[((i + 3) % lyb.length)]);
						ddd[i] = (byte) (ddd[i] ^ lxb[((i + 8) % lxb.length)]);
						ddd[i] = (byte) (ddd[i] ^ lyb[((i + 2) % lyb.length)]);
						ddd[i] = (byte) (ddd[i] ^ lxb[((i + 1) % lxb.length)]);
						if ((ddd[i] != orignlc[i]))
						{
							WMSLoggerFactory.getLogger(null).error(Base64.endsWith(6, "") + orignlc[i] + "" + ddd[i]);
							System.exit(1);
						}
					}
				}

				if (nlc != null)
				{
					// Same lxb and lyb rebuild compared with nlc as in the stream overload.
					byte[] checklc = new byte[ModuleConnect.lc.length];
					System.arraycopy(ModuleConnect.lc, 0, checklc, 0, ModuleConnect.lc.length);

					for (int i = 0; i < ModuleConnect.lc.length; i++)
					{
						byte origorig = checklc[i];
						byte xorx = checklc[i] ^= lxb[((i + 11) % lxb.length)];
						byte xory = checklc[i] ^= lyb[((i + 8) % lyb.length)];
						if ((nlc[i] != checklc[i]))
						{
							WMSLoggerFactory.getLogger(null).error(JSON.equals("", 147) + i + JSON.equals("", 5) + nlc[i] + Base64.endsWith(6, "") + checklc[i]
									+ Base64.endsWith(1435, "") + origorig + "" + xorx + "" + xory + "" + Base64.endsWith(-73, "") + lxb.length + "" + lyb.length
									+ JSON.equals("", -45) + nlc.length + "" + ModuleConnect.lc.length + "" + checklc.length + "");
							System.exit(1);
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(selfClass).info(JSON.equals("", 1581) + e.toString());
			}
		}

		// The holder comes back even when the connection was rejected.
		return retLI;
	}

}
