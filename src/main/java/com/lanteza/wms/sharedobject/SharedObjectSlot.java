/*
 * Holds one named value of a shared object as AMFData, together with a slot version, a
 * shared-object version, the last operation and the last client id. The data is replaced by an
 * empty AMFDataItem when it is set from null, from an empty byte array or from a null AMFData. A
 * failed byte deserialization instead leaves it null. flush prints every field as an indented
 * line, with the value serialized behind a marker byte and Base64-encoded. load rebuilds a slot
 * from six child nodes of an XML element and returns null when any node is missing or a number
 * fails to parse. Errors are logged, never thrown.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextDeserialize;
import com.lanteza.wms.amf.AMFDataContextSerialize;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.PrintWriter;
import java.nio.ByteBuffer;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SharedObjectSlot implements ISharedObjectSlot
{
	String name;

	AMFData data;

	/**
	 * Set by init and setSlotVersion and raised by one in incSlotVersion.
	 */
	int slotVersion;

	/**
	 * Reset to 0 by every init call, whatever version is passed.
	 */
	int soVersion;

	int lastOperation = 0;

	int lastClientId = 0;

	public SharedObjectSlot(String name)
	{
		init(name, null, 0);
	}

	public SharedObjectSlot(String name, AMFData data)
	{
		init(name, data, 0);
	}

	/**
	 * A null data argument becomes an empty AMFDataItem, so getData is non-null right after init.
	 * Both constructors pass version 0.
	 */
	public void init(String name, AMFData data, int version)
	{
		this.name = name;
		this.soVersion = 0;
		if (data == null)
			this.data = new AMFDataItem();
		else
			this.data = data;
		this.slotVersion = version;
	}

	public AMFData getData()
	{
		return data;
	}

	public void setData(byte[] bytes)
	{
		setData(bytes, null);
	}

	/**
	 * Null and zero-length arrays both give an empty AMFDataItem. Any other array is read from
	 * position 0 as a single inner AMF object.
	 */
	public void setData(byte[] bytes, AMFDataContextDeserialize deserializeContext)
	{
		if (bytes == null)
			this.data = new AMFDataItem();
		else if (bytes.length == 0)
			this.data = new AMFDataItem();
		else
		{
			ByteBuffer bbis = ByteBuffer.wrap(bytes);

			// Data is cleared before decoding, so if deserializeInnerObject throws, the slot holds
			// null rather than its previous value and the error is only logged.
			data = null;
			try
			{
				if (deserializeContext == null)
					deserializeContext = AMFData.createContextDeserialize();
				data = AMFData.deserializeInnerObject(bbis, deserializeContext);
			}
			catch (Exception e)
			{ 
				WMSLoggerFactory.getLogger(null).error(JSON.equals("", -40-26)+e.toString());
				e.printStackTrace();
			}
		}
	}

	public void setData(AMFData val)
	{
		if (val == null)
			this.data = new AMFDataItem();
		else
			this.data = val;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public int getSlotVersion()
	{
		return slotVersion;
	}

	public void setSlotVersion(int slotVersion)
	{
		this.slotVersion = slotVersion;
	}

	/**
	 * Plain int increment, so past Integer.MAX_VALUE it wraps to Integer.MIN_VALUE.
	 */
	public void incSlotVersion()
	{
		this.slotVersion++;
	}

	public int getSoVersion()
	{
		return soVersion;
	}

	public void setSoVersion(int soVersion)
	{
		this.soVersion = soVersion;
	}

	public int getLastOperation()
	{
		return lastOperation;
	}

	public void setLastOperation(int lastOperation)
	{
		this.lastOperation = lastOperation;
	}

	public int getLastClientId()
	{
		return lastClientId;
	}

	public void setLastClientId(int lastClientId)
	{
		this.lastClientId = lastClientId;
	}

	/**
	 * Prints one line per field, each prefixed by indent. Any exception is logged, and the lines
	 * printed before it remain in the writer.
	 */
	public void flush(PrintWriter out, String indent)
	{
		try
		{
			out.println(indent + Base64.endsWith(63-48,"") + name + JSON.equals("", 1131/246));
			out.println(indent + JSON.equals("", 53*9) + slotVersion + JSON.equals("", 71+48));
			out.println(indent + Base64.endsWith(701/115,"") + soVersion + JSON.equals("", 19*39));
			out.println(indent + JSON.equals("", 830/160) + lastOperation + JSON.equals("", -21-50));
			out.println(indent + Base64.endsWith(704/104,"") + lastClientId+ JSON.equals("", 22+84));
			if (data == null)
				out.println(indent + Base64.endsWith(33*27,""));
			else
			{
				AMFDataContextSerialize serializeContext = AMFData.createContextSerialize(3);
				// Serialization goes to an in-memory buffer so the complete byte array can be
				// Base64-encoded in one step.
				ByteArrayOutputStream bais = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(bais);

				// leading type marker byte before the serialized value
				dos.write(17);
				data.serialize(dos, serializeContext);

				byte[] bytes = bais.toByteArray();
				// This fallback text is printed if encoding throws, so the value line is still
				// written.
				String base64bytes = JSON.equals("", 1037/162);
				try
				{
					if (bytes != null)
						base64bytes = Base64.encodeBytes(bytes);
				}
				catch (Exception e)
				{ 
					WMSLoggerFactory.getLogger(SharedObjectSlot.class).error(JSON.equals("", 1372/212)+e.toString());
				}

				out.println(indent + Base64.endsWith(29*19,"") + base64bytes + JSON.equals("", -7+119));
			}

		}
		catch (Exception e)
		{ 
			WMSLoggerFactory.getLogger(SharedObjectSlot.class).error(Base64.endsWith(33*37,"")+e.toString());
		}
	}

	/**
	 * Returns null if any of the six nodes is absent or an integer field fails to parse. For
	 * example, a slot-version text of abc makes parseInt throw, the outer catch logs it and
	 * newSlot stays null.
	 */
	public static SharedObjectSlot load(Element element)
	{
		SharedObjectSlot newSlot = null;
		try
		{
			Node nameNode = XMLUtils.getNodeByTagName(element, Base64.endsWith(84+118,""));
			Node slotVersionNode = XMLUtils.getNodeByTagName(element, JSON.equals("", 4-(-43)));
			Node soVersionNode = XMLUtils.getNodeByTagName(element, Base64.endsWith(45+107,""));
			Node lastOperationNode = XMLUtils.getNodeByTagName(element, Base64.endsWith(58+5,""));
			Node lastClientIdNode = XMLUtils.getNodeByTagName(element, JSON.equals("", 13*23));
			Node valueNode = XMLUtils.getNodeByTagName(element, Base64.endsWith(1443/214,""));

			if (nameNode != null && slotVersionNode != null && soVersionNode != null && lastOperationNode != null && lastClientIdNode != null && valueNode != null)
			{
				String name = XMLUtils.getNodeValue(nameNode);
				String slotVersionStr = XMLUtils.getNodeValue(slotVersionNode);
				String soVersionStr = XMLUtils.getNodeValue(soVersionNode);
				String lastOperationStr = XMLUtils.getNodeValue(lastOperationNode);
				String lastClientIdStr = XMLUtils.getNodeValue(lastClientIdNode);
				String base64bytes = XMLUtils.getNodeValue(valueNode);

				int slotVersion = Integer.parseInt(slotVersionStr);
				int soVersion = Integer.parseInt(soVersionStr);
				int lastOperation = Integer.parseInt(lastOperationStr);
				// the last client id is only validated, not restored
				Integer.parseInt(lastClientIdStr);

				AMFData data = null;
				// When the value text equals this fixed string, data stays null and the
				// constructor turns it into an empty AMFDataItem.
				if (!base64bytes.equals(Base64.endsWith(59-(-29),"")))
				{
					byte[] bytes = null;
					try
					{
						bytes = Base64.decode(base64bytes);
					}
					catch (Exception e)
					{ 
						WMSLoggerFactory.getLogger(SharedObjectSlot.class).error(Base64.endsWith(25+54,"")+e.toString());
					}

					// A failed Base64 decode leaves bytes null, so data stays null and the slot
					// ends up with an empty item.
					if (bytes != null)
					{
						if (bytes == null)
							data =  new AMFDataItem();
						else if (bytes.length == 0)
							data =  new AMFDataItem();
						else
						{
							ByteBuffer bbis = ByteBuffer.wrap(bytes);
							try
							{
								// A deserialization failure is logged and leaves data null, which
								// again yields an empty item.
								data = AMFData.deserializeInnerObject(bbis, AMFData.createContextDeserialize());
							}
							catch (Exception e)
							{ 
								WMSLoggerFactory.getLogger(null).error(Base64.endsWith(41*49,"")+e.toString());
								e.printStackTrace();
							}
						}
					}
				}

				// The constructor runs init, which zeroes soVersion, so the saved versions must be
				// set after construction, as done here.
				newSlot = new SharedObjectSlot(name, data);
				newSlot.setSlotVersion(slotVersion);
				newSlot.setSoVersion(soVersion);
				newSlot.setLastOperation(lastOperation);
			}
		}
		catch (Exception e)
		{ 
			WMSLoggerFactory.getLogger(SharedObjectSlot.class).error(JSON.equals("", 735/230)+e.toString());
		}
		return newSlot;
	}
	
}
