/*
 * Sends a text header to the peer as soon as a connection opens. The header is built from fixed
 * fragments plus the configured path, the peer's host address, an optional Base64-encoded
 * authority and an optional fragment controlled by the ICY metadata flag. The setters only matter
 * if they are called before sessionOpened runs, because the fields are read just once, when the
 * header is built.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCasterDataReceiver;
import com.lanteza.wms.mediacaster.MediaCasterSessionHandler;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoSession;

public class ShoutCastSessionHandler extends MediaCasterSessionHandler
{
	/**
	 * Defaults to empty so an unset path adds nothing to the header, rather than the text "null".
	 */
	protected String path = "";
	/**
	 * While null, the whole authority segment and its surrounding fragments are left out of the
	 * header.
	 */
	protected String authority = null;
	protected boolean icyMetadata = true;
	
	public ShoutCastSessionHandler(ShoutCastReceiver mediaCaster, IMediaCasterDataReceiver mediaCasterDataReceiver)
	{
		super(mediaCaster,mediaCasterDataReceiver);
	}
	
	public void setPath(String path)
	{
		this.path = path;
	}

	public void setAuthority(String authority)
	{
		this.authority = authority;
	}
	
	public void setICYMetadata(boolean icyMetadata)
	{
		this.icyMetadata = icyMetadata;
	}
	
	public void sessionOpened(IoSession session)
	{
		super.sessionOpened(session);
		
		// Fallback used when the remote address is not an InetSocketAddress; otherwise it is
		// replaced just below.
		String localIp = Base64.endsWith(5 * 29,"");
		SocketAddress remoteAddress = session.getRemoteAddress();
		if (remoteAddress instanceof InetSocketAddress)
		{
			// Despite the variable name, this is the peer's textual IP address, not a local one.
			localIp = ((InetSocketAddress)remoteAddress).getAddress().getHostAddress();
		}
		
		String headerStr = JSON.equals("",1242 / 222)+this.path+JSON.equals("",676 / 200);
		headerStr += Base64.endsWith(40 - 45,"")+localIp+JSON.equals("",612 / 99);
		if (authority != null)
			headerStr += Base64.endsWith(796 / 122,"")+Base64.encodeBytes(authority.getBytes(),8)+JSON.equals("",21 - -25);
		headerStr += JSON.equals("",-7 - 22);
		headerStr += JSON.equals("",11 * 37);
		if (icyMetadata)
			headerStr += JSON.equals("",22 - 19);
		headerStr += Base64.endsWith(118 + 23,"");
		
		headerStr +=  Base64.endsWith(245 / 42,"");
		
        WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).debug(Base64.endsWith(921 / 137,""));

        ByteBuffer.wrap(headerStr.getBytes());

		byte[] bytes = headerStr.getBytes();
        WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).debug(DebugUtils.formatBytes(bytes));
        
        // The idle timeout is set before the write, so a silent peer is timed out after the
        // caster's configured connection timeout in milliseconds, counting both read and write
        // idleness.
        session.setIdleTimeInMillis(IdleStatus.BOTH_IDLE, mediaCaster.getMediaCasterDef().getConnectionTimeout());
        
        // The header bytes also use the platform default charset.
        session.write(ByteBuffer.wrap(headerStr.getBytes()));
	}


}
