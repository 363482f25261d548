package com.lanteza.wms.rtsp;

import com.lanteza.wms.server.RtmpResponseMessage;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

// The RTSP responses to one request, written into the connection's response
public class RTSPResponseMessages
{
	private RtmpResponseMessage responseMessage = null;
	private List<RTSPResponseMessage> messages = new ArrayList<RTSPResponseMessage>();

	public RTSPResponseMessages(RtmpResponseMessage responseMessage)
	{
		this.responseMessage = responseMessage;
	}

	public void addMessage(RTSPResponseMessage message)
	{
		messages.add(message);
	}

	public int getMessageCount()
	{
		return messages.size();
	}

	public void setIsDidClose(boolean isDidClose)
	{
		responseMessage.setDidClose(isDidClose);
	}

	public void serialize()
	{
		OutputStream out = responseMessage.getOutputStream();
		for(RTSPResponseMessage message : messages)
			message.serialize(out);
	}

	@Override
	public String toString()
	{
		StringBuffer out = new StringBuffer();
		for(RTSPResponseMessage message : messages)
			out.append(message.toString());
		return out.toString();
	}
}
