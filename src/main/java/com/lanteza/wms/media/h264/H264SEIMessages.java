package com.lanteza.wms.media.h264;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

public class H264SEIMessages
{
	private List<H264SEIMessage> messages = new ArrayList<H264SEIMessage>();
	
	private byte header[] = null;
	private byte trailer[] = null;
	private boolean modified = false;
	
	public H264SEIMessages()
	{
	}

	public boolean isEmpty()
	{
		synchronized (messages)
		{
			return messages.size() > 0 ? false:true;
		}			
	}
	
	public byte[] toByteArray()
	{
		return toByteArray(0);
	}
	
	public byte[] toByteArray(int nalLengthSize)
	{
		byte rawMessage[] = null;
		List<H264SEIMessage> tMessages = new ArrayList<H264SEIMessage>();
		int messagesSize;
		
		synchronized (messages)
		{
			tMessages.addAll(messages);
			// With padding, a null header or trailer counts as one byte each, matching the
			// one-byte defaults written below; e.g. no header, no trailer and one message of size
			// 10 gives 12.
			messagesSize = getSize(true);
		}
			
		if (tMessages.size() > 0)
		{
			byte seiMessage[] = new byte[messagesSize];

			int offset = 0;
			// The default header 0x06 is an SEI NAL header byte, and the default trailer 0x80 is
			// the rbsp stop bit; both are stored on the instance, so later getSize calls count
			// them as set.
			if (header == null)
			{
				header = new byte[1];
				header[0] = 0x06;
			}
			System.arraycopy(header, 0, seiMessage, offset, header.length);
			offset+= header.length;
			
			// This iterates the snapshot, whose size was counted by getSize under the same lock.
			for(H264SEIMessage message : tMessages)
			{
				messagesSize += message.getSize();
				// Payload type and size are written in the SEI variable-length form of 0xFF bytes
				// plus a final byte, which must match what H264SEIMessage.getSize counts.
				offset += H264SEIMessage.writeVariableLength(message.getPayloadType(), seiMessage, offset);
				long len = message.getPayloadLen();
				offset += H264SEIMessage.writeVariableLength(len, seiMessage, offset);
				if (len > 0)
				{
					System.arraycopy(message.getPayloadBuffer(), message.getPayloadOffset(), seiMessage, offset, (int)len);
					offset += len;
				}
			}
			
			if (trailer == null)
			{
				trailer = new byte[1];
				trailer[0] = (byte) 0x80;
			}
			
			System.arraycopy(trailer, 0, seiMessage, offset, trailer.length);
			offset+= trailer.length;
			
			if (seiMessage != null && seiMessage.length > 0)
			{
				// Emulation prevention bytes are added after the whole NAL is built, so the
				// returned length can exceed getSize(true).
				byte seiNal[] = H264Utils.nalEscape(seiMessage, 0, seiMessage.length);
				if (seiNal != null && seiNal.length > 0)
				{
					// The first nalLengthSize bytes are left zero for the caller to fill with the
					// NAL length; with 0 the result is the bare escaped NAL.
					rawMessage = new byte[seiNal.length + nalLengthSize];
					System.arraycopy(seiNal, 0, rawMessage, nalLengthSize, seiNal.length);
				}
			}
		}
		
		return rawMessage;
	}
	
	public int getSize()
	{
		return getSize(false);
	}
	
	public int getSize(boolean padding)
	{
		int size = 0;
		synchronized (messages)
		{
			if (header != null)
				size += header.length;
			else if (padding)
				size += 1;
			
			if (trailer != null)
				size += trailer.length;
			else if (padding)
				size += 1;
			
			for(H264SEIMessage message : messages)
			{
				size += message.getSize();
			}
		}

		return size;
	}

	/**
	 * Injects the current SEI Messages data inside the AMF packet.
	 * The new packet data array will hold the original NALs, plus a new one containing the current SEI messages,
	 * placed before the first SEI, IDR or non-IDR NAL (a first SEI NAL is replaced by it).
	 * The AMF packet must not have PacketFragments, otherwise code will probably break.
	 * @param amfPacket Input and output AMFPacket for injecting the SEI Data.
	 */
	public void injectSEIMessages(AMFPacket amfPacket)
	{
		injectSEIMessages(amfPacket, 4);
	}
	
	/**
	 * Injects the current SEI Messages data inside the AMF packet.
	 * The new packet data array will hold the original NALs, plus a new one containing the current SEI messages,
	 * placed before the first SEI, IDR or non-IDR NAL (a first SEI NAL is replaced by it).
	 * The AMF packet must not have PacketFragments, otherwise code will probably break.
	 * @param amfPacket Input and output AMFPacket for injecting the SEI Data.
	 * @param nalLengthSize Input nal length size, which can be variable
	 */
	public void injectSEIMessages(AMFPacket amfPacket, int nalLengthSize)
	{
		if (amfPacket == null || FLVUtils.getVideoCodec(amfPacket) != IVHost.CODEC_VIDEO_H264)
			return;
		
		boolean inserted = false;
		byte[] packetData = amfPacket.getData();
		// FLV video tag header bytes preceding the NAL units
		int videoCFrame = 5;
		int packetDataOffset = videoCFrame; 
		int packetSize = amfPacket.getSize() - packetDataOffset;
		
		List<PacketFragment> dataFragments = new ArrayList<PacketFragment>();
		int currentOffset = 0;
		int resultSize = 0;
		// Each NAL is a big-endian length prefix of nalLengthSize bytes followed by the NAL body;
		// the loop stops at a truncated prefix or a length that runs past packetSize, so trailing
		// bytes after the last complete NAL are dropped from the rebuilt packet.
		while (currentOffset + nalLengthSize <= packetSize)
		{
			int nalLength = BufferUtils.byteArrayToInt(packetData, packetDataOffset + currentOffset, nalLengthSize);
			if (nalLength < 0 || currentOffset + nalLength + nalLengthSize > packetSize)
				break;
			
			// The low 5 bits of the first NAL byte are nal_unit_type; the upper bits
			// (forbidden_zero_bit, nal_ref_idc) are ignored.
			int nalType = (packetData[packetDataOffset + currentOffset + nalLengthSize] & 0x1F);
			boolean validNal = true;
			// NAL types: 6 = SEI, 1 = non-IDR slice, 5 = IDR slice
			if ((nalType == 6 || nalType == 1 || nalType == 5) && !inserted)
			{
				// An SEI NAL found here is replaced by the new one
				if (nalType == 6)
				{
					validNal = false;
				}
				
				// Insert the new SEI NAL before the current one, only once
				byte[] newSEI = this.toByteArray(nalLengthSize);
				// When no messages are held, toByteArray returns null and nothing is inserted, but
				// an existing first SEI NAL is still dropped because validNal is already false.
				if (newSEI != null)
				{
					// The prefix covers only the escaped NAL body, e.g. a 30-byte array with
					// nalLengthSize 4 gets a length field of 26.
					BufferUtils.intToByteArray(newSEI.length - nalLengthSize, newSEI, 0, nalLengthSize);
					PacketFragment newSeiFragment = new PacketFragment(newSEI, 0, newSEI.length);
					dataFragments.add(newSeiFragment);
					resultSize += newSEI.length;
				}
				inserted = true;
			}

			if (validNal)
			{
				PacketFragment fragment = new PacketFragment(packetData, packetDataOffset + currentOffset, nalLength + nalLengthSize);
				dataFragments.add(fragment);
				resultSize += nalLength + nalLengthSize;
			}
			
			currentOffset += nalLength + nalLengthSize;
			if (currentOffset >= packetSize)
				break;
		}
		
		// The five FLV tag header bytes are copied unchanged, so any composition time in them is
		// kept as is.
		byte[] newData = new byte[videoCFrame + resultSize];
		int offset=0;

		System.arraycopy(packetData, 0, newData, offset, videoCFrame);
		offset+=videoCFrame;
		
		for (PacketFragment fragment : dataFragments)
		{
			System.arraycopy(fragment.getBuffer(), fragment.getOffset(), newData, offset, fragment.getLen());
			offset += fragment.getLen();
		}
		
		amfPacket.setDataBuffer(newData);
	}
	
	/**
	 * Extracts all SEI Messages inside the NALs, of the input AMF packet, and creates an H264SEIMessages instance from the parsed data.
	 * @param amfPacket Input AMFPacket for extracting the SEI Data.
	 */
	public static H264SEIMessages extractSEIMessages(AMFPacket amfPacket)
	{
		return extractSEIMessages(amfPacket, 4);
	}
	
	/**
	 * Extracts all SEI Messages inside the NALs, of the input AMF packet, and creates an H264SEIMessages instance from the parsed data.
	 * @param amfPacket Input AMFPacket for extracting the SEI Data.
	 * @param nalLengthSize Input nal length size, which can be variable
	 */
	public static H264SEIMessages extractSEIMessages(AMFPacket amfPacket, int nalLengthSize)
	{
		H264SEIMessages seiMessages = null;
		
		if (amfPacket != null && FLVUtils.getVideoCodec(amfPacket) == IVHost.CODEC_VIDEO_H264)
		{
			byte[] packetData = amfPacket.getData();
			// FLV video tag header bytes preceding the NAL units
			int videoCFrame = 5;
			int packetDataOffset = videoCFrame; 
			int packetSize = amfPacket.getSize() - packetDataOffset;
			seiMessages = extractSEIMessages(packetData, packetDataOffset, packetSize, nalLengthSize);
		}
		
		if (seiMessages == null)
			seiMessages = new H264SEIMessages();
		
		return seiMessages;
	}

	/**
	 * Extracts all SEI Messages inside the input H264 NAL data.  
	 * @param packetData Input byte array containing the H264 NAL data
	 * @param packetDataOffset Offset in input array pointing to the NALs
	 * @param packetSize Size in bytes of the NALs for all the array
	 */
	public static H264SEIMessages extractSEIMessages(byte[] packetData, int packetDataOffset, int packetSize)
	{
		return extractSEIMessages(packetData, packetDataOffset, packetSize, 4);
	}
	
	/**
	 * Extracts all SEI Messages inside the input H264 NAL data.  
	 * @param packetData Input byte array containing the H264 NAL data
	 * @param packetDataOffset Offset in input array pointing to the NALs
	 * @param packetSize Size in bytes of the NALs for all the array
	 * @param nalLengthSize Input nal length size, which can be variable
	 */
	public static H264SEIMessages extractSEIMessages(byte[] packetData, int packetDataOffset, int packetSize, int nalLengthSize)
	{
		H264SEIMessages seiMessages = null;

		int currentOffset = 0;
		
		while (currentOffset + nalLengthSize <= packetSize)
		{
			int nalLength = BufferUtils.byteArrayToInt(packetData, packetDataOffset + currentOffset, nalLengthSize);
			if (nalLength < 0 || currentOffset + nalLength + nalLengthSize > packetSize)
				break;
			
			int nalType = (packetData[packetDataOffset + currentOffset + nalLengthSize] & 0x1F);
			// NAL type 6 is SEI
			if (nalType == 6)
			{
				// Only the first SEI NAL in the access unit is parsed; later SEI NALs are ignored.
				seiMessages = extractSEIMessagesFromSEIUnit(packetData, packetDataOffset + currentOffset + nalLengthSize, nalLength);
				break;
			}
			
			currentOffset += nalLength + nalLengthSize;
			if (currentOffset >= packetSize)
				break;
		}
		
		return seiMessages;
	}

	/**
	 * Extracts all SEI Messages inside the input NAL data. The pointed NAL needs to be only the one containing the SEI data.
	 * @param seiUnit Input byte array containing the SEI NAL data
	 * @param seiUnitOffset Offset in input array pointing to the SEI NAL
	 * @param seiUnitSize Size in bytes of the SEI NAL
	 */
	public static H264SEIMessages extractSEIMessagesFromSEIUnit(byte[] seiUnit, int seiUnitOffset, int seiUnitSize)
	{
		H264SEIMessages messages = new H264SEIMessages();		
		// Emulation prevention bytes are removed first, so payload offsets and sizes refer to the
		// unescaped copy, which the messages then reference.
		seiUnit = H264Utils.nalUnescape(seiUnit, seiUnitOffset, seiUnitSize);
		seiUnitSize = seiUnit.length;
		
		int currentOffset = 0;
		if (seiUnitSize <= 0)
			return messages;
		// The first byte is kept as the NAL header so toByteArray writes the same header back.
		messages.header = new byte[1];
		messages.header[currentOffset] = seiUnit[currentOffset];
		currentOffset++;
		
		int minSize = 2;
		// A message needs at least a type byte and a size byte; fewer remaining bytes are treated
		// as trailer.
		while (currentOffset + minSize <= seiUnitSize)
		{
			int i = 0;
			
			int payloadType = 0;
			do
			{
				i = ((int)seiUnit[currentOffset] & 0xff);
				currentOffset++;
				payloadType += i;
			}
			while(i == 255 && currentOffset < seiUnitSize);
			
			// A type still ending in 255, or with no byte left for the size, marks the data as
			// truncated and stops parsing.
			if (i == 255 || currentOffset >= seiUnitSize)
				break;
			
			int payloadSize = 0;
			do
			{
				i = ((int)seiUnit[currentOffset] & 0xff);
				currentOffset++;
				payloadSize += i;
			}
			while(i == 255 && currentOffset < seiUnitSize);
			
			// A payload that would run past the unit stops parsing, and the unparsed bytes from
			// the size field onward go into the trailer.
			if (i == 255 || payloadSize < 0 || payloadSize > seiUnitSize - currentOffset)
				break;
			
			H264SEIMessage h264SEIMsg = new H264SEIMessage(payloadType, seiUnit, currentOffset, payloadSize);
			messages.messages.add(h264SEIMsg);
			
			currentOffset += payloadSize;
			
			if (currentOffset >= seiUnitSize)
				break;
		}
		
		// Whatever follows the last parsed message, normally the stop bit byte, is kept as the
		// trailer so re-serializing reproduces it.
		if ((seiUnitSize - currentOffset) > 0)
		{
			messages.trailer = new byte[seiUnitSize - currentOffset];
			System.arraycopy(seiUnit, currentOffset, messages.trailer, 0, messages.trailer.length);
			currentOffset += messages.trailer.length;
		}
		return messages;
	}

	/**
	 * Adds {@link H264SEIMessage H264SEIMessage} instance to the current instances list.
	 * This function is thread safe. 
	 * @param seiMessage Input message: no null check, no duplication check.
	 */
	public void addMessage(H264SEIMessage seiMessage)
	{
		synchronized(messages)
		{
			messages.add(seiMessage);
		}
	}

	/**
	 * Adds {@link H264SEIMessage H264SEIMessage} instance in the specific position of the current instances list.
	 * This function is thread safe. 
	 * @param seiMessage Input message: no null check, no duplication check.
	 */
	public void addMessage(int index, H264SEIMessage seiMessage)
	{
		synchronized(messages)
		{
			messages.add(index, seiMessage);
		}
	}

	/**
	 * Removes the message at the specified position in this list.
	 * Indexes past the end of the list are ignored.
	 * This function is thread safe.
	 * @param index Position of the message that needs to be removed
	 */
	public void removeMessage(int index)
	{
		synchronized(messages)
		{
			// Negative indexes are not checked here and reach List.remove.
			if (index < messages.size())
				messages.remove(index);
		}
	}
	
	/**
	 * Removes the first occurrence of the specified element from this list, if it is present.
	 * @param seiMessage message that needs to be removed
	 * @return true if message was removed.
	 * This function is thread safe.
	 */
	public boolean removeMessage(H264SEIMessage seiMessage)
	{
		synchronized(messages)
		{
			return messages.remove(seiMessage);
		}
	}
	
	/**
	 * @param index Position of the message that needs to be returned
	 * @return the element at the specified position in this list, or null for indexes past the end of the list.
	 */
	public H264SEIMessage getMessage(int index)
	{
		synchronized(messages)
		{
			if (index >= messages.size())
				return null;
			return messages.get(index);
		}
	}
	
	/**
	 * Finds all the messages having the same payload type, and returns them in the returned list.
	 * @param payloadType type of payload to match 
	 * This function is thread safe. 
	 */
	public List<H264SEIMessage> getMessagesByPayloadType(int payloadType)
	{
		List<H264SEIMessage> matchedMessages = new ArrayList<H264SEIMessage>();
		synchronized(messages)
		{
			for (H264SEIMessage message : messages)
			{
				if (message.getPayloadType() == payloadType)
					matchedMessages.add(message);
			}
		}
		return matchedMessages;
	}

	
	/**
	 * @return the number of messages currently held inside
	 * This function is thread safe.
	 */
	public int getMessageCount()
	{
		synchronized(messages)
		{
			return messages.size();
		}
	}

	public byte[] getTrailer()
	{
		return trailer;
	}

	public void setTrailer(byte[] trailer)
	{
		this.trailer = trailer;
	}

	public boolean isModified()
	{
		return modified;
	}

	public void setModified(boolean modified)
	{
		this.modified = modified;
	}

	public byte[] getHeader()
	{
		return header;
	}

	public void setHeader(byte[] header)
	{
		this.header = header;
	}
}
