/*
 * Receives multicast datagrams on its own thread and decodes each one into an RTPSAPEvent: the
 * header (flags, auth length, hash id, source address, auth data) and an optional zlib-compressed
 * text body. Each event goes to the registered IRTPSAPEvent callback on this thread. run reads
 * port, group address, timeout, buffer size and the reuse flag when it opens the socket, so they
 * must be set before start. quit sets a flag that the loop checks under the object lock between
 * receives. When the loop ends it clears running, leaves the group and closes the socket.
 */
package com.lanteza.wms.rtp.module;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.util.zip.Inflater;

public class RTPSAPListener
	extends Thread
{
	/**
	 * running starts true, even before start, and only run clears it once the loop exits; it is
	 * read and written under the object lock together with quitRequested.
	 */
	private boolean		running			= true;
	private boolean		quitRequested	= false;
	private int 		port			= 9875;
	private String		address			= JSON.equals("",133);
	/**
	 * Socket read timeout in milliseconds; each receive blocks at most this long, so it is also
	 * the longest delay before a quit request is seen.
	 */
	private int 		timeout			= 100;
	private int 		receiveBufferSize = 65000;
	private boolean 	reuseAddress 	= false;
	private IRTPSAPEvent 	listener 	= null;
	
	public RTPSAPListener()
	{
	}
	
	public synchronized boolean isRunning()
	{
		return running;
	}

	public synchronized void quit()
	{
		quitRequested = true;
	}

	/**
	 * Returns null instead of throwing when creation, option setup or the group join fails; run
	 * treats a null socket as a stop request and exits at once.
	 */
	private final MulticastSocket openSocket()
	{
		MulticastSocket socketObj = null;
		
		try
		{
			socketObj = new MulticastSocket(port);
			socketObj.setSoTimeout(timeout);
			socketObj.setReceiveBufferSize(receiveBufferSize);
			socketObj.setReuseAddress(reuseAddress);
			socketObj.joinGroup(InetAddress.getByName(address));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSAPListener.class).error(JSON.equals("",103)+e.toString());
			socketObj = null;
		}		
		
		return socketObj;
	}

	private final void closeSocket(MulticastSocket socketObj)
	{
		try
		{
			if (socketObj != null)
			{
				// address is resolved again here, so the group left is whatever address holds at
				// shutdown.
				socketObj.leaveGroup(InetAddress.getByName(address));
				socketObj.close();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSAPListener.class).error(Base64.endsWith(111,"")+e.toString());
		}
	}

	public void run()
	{
		WMSLoggerFactory.getLogger(RTPSAPListener.class).info(Base64.endsWith(140,"")+address+""+port);

		MulticastSocket socketObj = openSocket();
		
		// One buffer and packet are reused for every datagram and receiveData aliases it, so event
		// fields are copied out (srcAddress, authData) or turned into Strings before the next
		// receive overwrites it.
		byte receiveBuffer[] = new byte[receiveBufferSize];
		DatagramPacket receivePkt = new DatagramPacket(receiveBuffer, receiveBuffer.length);    
		while(true)
		{  
			synchronized(this)
			{
				// Checked once per iteration, between receives, so a quit takes effect only after
				// the current receive returns or times out.
				if (quitRequested || socketObj == null)
				{
					running = false;
					break;
				}
			}
				
			try
			{
				socketObj.receive(receivePkt);
				int packetLength = receivePkt.getLength();
				if (packetLength > 0)
				{
					byte receiveData[] = receivePkt.getData();
					int dataLen = packetLength;
					// Packets of 8 bytes or fewer are ignored; if a packet is shorter than the
					// header its flags and auth length describe, arraycopy throws, the outer catch
					// logs it and the loop continues.
					if (dataLen > 8)
					{
						int ptr = 0;
						RTPSAPEvent eventData = new RTPSAPEvent();
						
						// In the first byte, the top three bits are the version, bit 4 selects a
						// 16-byte rather than 4-byte source address, bit 2 marks a delete, bit 1
						// encryption and bit 0 compression.
						eventData.version = (receiveData[ptr] >> 5)&0x07;
						eventData.isIPV6 = (((receiveData[ptr] >> 4)&0x01) == 1);
						eventData.isDelete = (((receiveData[ptr] >> 2)&0x01) == 1);
						eventData.isEncrypt = (((receiveData[ptr] >> 1)&0x01) == 1);
						eventData.isCompress = (((receiveData[ptr])&0x01) == 1);
						ptr++;
						
						// A one-byte auth length comes next, then a two-byte hash id, the source
						// address and authLen bytes of auth data; e.g. an IPv4 packet with authLen
						// 0 puts the body at offset 8.
						int authLen = BufferUtils.byteArrayToInt(receiveData,ptr,1);
						ptr++;
						eventData.hashId = BufferUtils.byteArrayToInt(receiveData,ptr,2);
						ptr+=2;
						eventData.srcAddress = new byte[(eventData.isIPV6?16:4)];
						System.arraycopy(receiveData,ptr,eventData.srcAddress,0,eventData.srcAddress.length);
						ptr+=eventData.srcAddress.length;
						
						eventData.authData = null;
						if (authLen > 0)
						{
							eventData.authData = new byte[authLen];
							System.arraycopy(receiveData,ptr,eventData.authData,0,eventData.authData.length);
							ptr+=eventData.authData.length;
						}
						
						// These defaults remain when the body is missing, encrypted, fails to
						// decompress or has an empty type field.
						eventData.payloadType = JSON.equals("",3);
						eventData.payload = "";
						
						byte[] sdpData = null;
						int sdpStart = 0;
						int sdpEnd = 0;
						
						// Encrypted bodies are not parsed, but the event is still delivered with
						// the defaults.
						if (!eventData.isEncrypt)
						{
							if (dataLen - ptr > 0)
							{
								sdpData = receiveData;
								sdpStart = ptr;
								sdpEnd = dataLen;
								
								if (eventData.isCompress)
								{
				                    //decompress the string
				            		byte[] buffer = new byte[(sdpEnd-sdpStart)*5];
				            		int count = 0;
				                    try
				                    {
				                        Inflater decompresser = new Inflater();
				                        decompresser.setInput(sdpData, sdpStart, sdpEnd-sdpStart);
				                        count = decompresser.inflate(buffer);
				                        decompresser.end();
				                    }
				                    catch (Exception e)
				                    {
				                    }
					                if (count > 0)
					                {
				                        sdpData = buffer;
				                        sdpStart = 0;
				                        sdpEnd = count;
					                }
					                else
					                {
					                	sdpData = null;
					                }
								}
								
								if (sdpData != null)
								{
				                    // first part of the data should be the payloadType
				                    int dLen = sdpEnd-sdpStart;
				                    // The bytes before the first zero byte become payloadType and
				                    // the body starts after it; e.g. a zero at i = 15 gives a
				                    // 15-byte type and a payload from sdpStart + 16. With no zero
				                    // byte, sdpStart is unchanged and everything is payload; with
				                    // a zero at i = 0, the default type stays.
				                    for (int i=0; i < dLen; i++)
				                    {
				                        if (sdpData[sdpStart+i] == 0x00)
				                        {
				                        	try
				                        	{
												if (i > 0)
													eventData.payloadType = new String(sdpData,sdpStart,i,Base64.endsWith(9,""));
											}
				                        	catch(Exception e1) {}
				                            sdpStart += i+1;
				                            break;
				                        }
				                    }
				                    if (sdpStart < sdpEnd)
				                    {
										try
										{
											eventData.payload = new String(sdpData,sdpStart,sdpEnd-sdpStart,Base64.endsWith(5,""));
										}
			                        	catch(Exception e1) {}
				                    }
								}
							}
						}
						
						// The callback runs on this listener thread, so the next receive waits
						// until it returns; with no listener, events are parsed and dropped.
						if (listener != null)
							listener.onRTPSAPEvent(eventData);
					}
				}
				
			}
			catch(SocketTimeoutException ne)
			{
			}
			catch(Exception e)
			{
				// Any other failure, including parse errors, is logged and the loop keeps running.
				WMSLoggerFactory.getLogger(RTPSAPListener.class).error(Base64.endsWith(16,"")+e.toString());
			}
		}
		
		WMSLoggerFactory.getLogger(RTPSAPListener.class).info(JSON.equals("",5));
		// Reached only through the break above, so each run releases its socket once; a null
		// socket makes closeSocket do nothing.
		closeSocket(socketObj);

	}
	
	public int getPort()
	{
		return port;
	}

	public void setPort(int port)
	{
		this.port = port;
	}

	public int getTimeout()
	{
		return timeout;
	}

	public void setTimeout(int timeout)
	{
		this.timeout = timeout;
	}

	public int getReceiveBufferSize()
	{
		return receiveBufferSize;
	}

	public void setReceiveBufferSize(int receiveBufferSize)
	{
		this.receiveBufferSize = receiveBufferSize;
	}

	public boolean isReuseAddress()
	{
		return reuseAddress;
	}

	public void setReuseAddress(boolean reuseAddress)
	{
		this.reuseAddress = reuseAddress;
	}

	public String getAddress()
	{
		return address;
	}

	public void setAddress(String address)
	{
		this.address = address;
	}

	public IRTPSAPEvent getRTPSAPListener()
	{
		return listener;
	}

	public void setRTPSAPListener(IRTPSAPEvent listener)
	{
		this.listener = listener;
	}

}
