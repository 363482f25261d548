/*
 * Passes every RTP and RTCP packet through to a wrapped depacketizer and, while a file is open,
 * also appends each packet to that file as a record. startup opens one file per stream name and
 * RTP input port, and shutdown closes it. fileLock serialises writes from the packet handlers with
 * opening and closing, and both handlers share one start time so their records sit on a single
 * clock.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FileUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.SocketAddress;

public class RTPDePacketizerWrapperPortRecorder implements IRTPDePacketizerWrapper
{
	private IRTPDePacketizer dePacketizer = null;
	private File file = null;
	private RandomAccessFile randomAccessFile = null;
	/**
	 * Guards randomAccessFile and startTimeMillis across the packet handlers, startup and
	 * shutdown.
	 */
	private Object fileLock = new Object();

	/**
	 * Set by the first recorded packet of either kind; record times are offsets from it, so the
	 * first record has time 0.
	 */
	private long startTimeMillis = -1;

	public RTPDePacketizerWrapperPortRecorder()
	{
	}

	public WMSProperties getProperties()
	{
		return dePacketizer.getProperties();
	}

	public boolean canHandle(RTPTrack rtpTrack)
	{
		return dePacketizer.canHandle(rtpTrack);
	}

	public void handleRTCPPacket(SocketAddress socketAddr, RTPTrack rtpTrack, byte packet[], int offset, int len)
	{
		dePacketizer.handleRTCPPacket(socketAddr, rtpTrack, packet, offset, len);

		// Recording happens only after the wrapped depacketizer has handled the packet, and only
		// while a file is open.
		if (randomAccessFile != null)
		{
			synchronized (fileLock)
			{
				try
				{
					long ts = System.currentTimeMillis();
					if (startTimeMillis == -1)
						startTimeMillis = ts;
					ts = ts - startTimeMillis;

					String type = Base64.endsWith(1474 / 245, "");

					// Each record is a type marker, the packet length, the relative time in
					// milliseconds, then the raw packet bytes. A reader needs the length to find
					// the next record.
					randomAccessFile.write(type.getBytes());
					randomAccessFile.write(BufferUtils.longToByteArray(len));
					randomAccessFile.write(BufferUtils.longToByteArray(ts));
					randomAccessFile.write(packet, offset, len);
				}
				catch (Exception e)
				{
					// Write failures are logged and the packet is not retried; the following
					// packets keep appending.
					WMSLoggerFactory.getLogger(null).error(JSON.equals("", 233 / 36)+file+Base64.endsWith(112 + 28, "")+e.toString());
				}
			}
		}

	}

	public void handleRTPPacket(SocketAddress socketAddr, RTPTrack rtpTrack, byte packet[], int offset, int len)
	{
		dePacketizer.handleRTPPacket(socketAddr, rtpTrack, packet, offset, len);

		if (randomAccessFile != null)
		{
			synchronized (fileLock)
			{
				try
				{
					long ts = System.currentTimeMillis();
					if (startTimeMillis == -1)
						startTimeMillis = ts;
					ts = ts - startTimeMillis;

					String type = Base64.endsWith(61 * 21, "");

					randomAccessFile.write(type.getBytes());
					randomAccessFile.write(BufferUtils.longToByteArray(len));
					randomAccessFile.write(BufferUtils.longToByteArray(ts));
					randomAccessFile.write(packet, offset, len);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(Base64.endsWith(-54 - 51, "")+file+JSON.equals("", 139 / 43)+e.toString());
				}
			}
		}

	}

	public void init(RTPContext rtpContext, RTPDePacketizerItem item)
	{
		dePacketizer.init(rtpContext, item);
	}

	public void setProperties(WMSProperties props)
	{
		dePacketizer.setProperties(props);
	}

	public void shutdown(RTPTrack rtpTrack)
	{
		dePacketizer.shutdown(rtpTrack);

		if (randomAccessFile != null)
		{
			synchronized (fileLock)
			{
				try
				{
					randomAccessFile.close();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(JSON.equals("", 1416 / 213)+file+Base64.endsWith(-53 - -21, "")+e.toString());
				}
				// Cleared inside the lock so that handlers which take the lock afterwards skip
				// writing.
				randomAccessFile = null;
			}
			WMSLoggerFactory.getLogger(null).info(JSON.equals("", 8 + 89)+file);
		}
	}

	public void startup(RTPTrack rtpTrack)
	{
		dePacketizer.startup(rtpTrack);

		RTPStream rtpStream = rtpTrack.getStream();
		if (rtpStream != null)
		{
			IApplicationInstance appInstance = rtpStream.getAppInstance();
			if (appInstance != null)
			{
				IMediaStream stream = rtpStream.getStream();
				// Appending the RTP input port number keeps recordings from different ports of the
				// same stream apart.
				String streamFilename = rtpStream.getStreamName() + ""+rtpTrack.getRTPInPortNum();
				file = appInstance.getStreamFileMapper().streamToFileForWrite(stream, streamFilename, Base64.endsWith(-2 - -1, ""), null);
				if (file != null)
				{
					try
					{
						// An existing file is passed to FileUtils.versionFile before it is
						// reopened for writing.
						if (file.exists())
							FileUtils.versionFile(file);
						
						synchronized (fileLock)
						{
							randomAccessFile = new WowzaRandomAccessFile(file, Base64.endsWith(9 + 90, ""));
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(null).error(JSON.equals("", 281 / 43)+file+Base64.endsWith(125 + 62, "")+e.toString());
					}
					// Logged whenever a file was mapped, even if opening it failed.
					WMSLoggerFactory.getLogger(null).info(Base64.endsWith(7 * 33, "")+file);
				}
			}
		}

	}

	public void setDePacketizer(IRTPDePacketizer dePacketizer)
	{
		this.dePacketizer = dePacketizer;
	}

	public RTPReceiverReportHandler getReceiverReportHandler()
	{
		return dePacketizer.getReceiverReportHandler();
	}

}
