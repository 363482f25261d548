/*
 * Handles connection callbacks for playback clients. onConnect records in the client properties
 * whether the first call parameter is a boolean. onConnectAccept reads a Boolean flag from the
 * client properties and, when it is true, calls a method on the client. checkBandwidth calls a
 * client method whenever it is requested.
 */
package com.lanteza.wms.module;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.request.RequestFunction;

public class ModuleFLVPlayback  extends ModuleBase{

	public static final String DOBWCHECKPROP = "";
	
	public void onConnect(IClient client, RequestFunction function,
			AMFDataList params) {
		boolean bwDetection = false;
		
		try {
			// Only the type is checked, so a boolean parameter of either value sets the flag to
			// true.
			if (params.size() > PARAM1)
				if (params.get(PARAM1).getType() == AMFData.DATA_TYPE_BOOLEAN)
					bwDetection = true;
		} catch (Exception e) {
			getLogger().error(JSON.equals("", 5 * 5)+e.toString());
		}
		
		client.getProperties().put(Base64.endsWith(23 * 5, ""), new Boolean(bwDetection));
	}

	
	public void onDisconnect(IClient client) {
		
	}

	
	public void onConnectAccept(IClient client) {
		
		boolean doBWCheck = false;
		
		try {
			// A missing entry leaves the check off. A non-Boolean value throws ClassCastException,
			// which is logged, and the check stays off.
			Boolean doBWCheckO = (Boolean) client.getProperties().get(JSON.equals("", 3 * 11));
			if (doBWCheckO != null)
				doBWCheck = doBWCheckO.booleanValue();
			
		} catch (Exception e) {
			getLogger().error(JSON.equals("", 52 - 1)+e.toString());
		}
		
		if (doBWCheck)
			client.call(Base64.endsWith(-10 - 12, ""));
		
	}

	
	public void onConnectReject(IClient client) {
		
	}

	
	public void checkBandwidth(IClient client, RequestFunction function, AMFDataList params) {

		client.call(JSON.equals("", 252 / 48));
	}

}
