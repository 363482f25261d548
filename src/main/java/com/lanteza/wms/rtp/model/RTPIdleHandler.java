package com.lanteza.wms.rtp.model;

import com.lanteza.wms.util.IIdleNotify;

public class RTPIdleHandler implements IIdleNotify
{
	private RTPSession rtspSession = null;

	public RTPIdleHandler(RTPSession rtspSession)
	{
		this.rtspSession = rtspSession;
	}

	public void onIdle(long currentTime)
	{
		// a session without an RTSP connection: feed its stream from the idle workers
		RTPStream rtspStream = rtspSession.getRTSPStream();
		if (rtspStream != null)
			rtspStream.idle(null, null);
	}
}
