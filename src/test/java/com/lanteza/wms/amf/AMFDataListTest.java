package com.lanteza.wms.amf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Date;

import org.junit.Test;

/**
 * RTMP command messages as the server writes them (ResponseFunction: AMF0 context, AMF3 target, leading
 * zero byte for type 17) and reads them (RequestFunction: AMFDataList over the body, skipping that byte)
 */
public class AMFDataListTest
{
	private static byte[] bytes(int... values)
	{
		byte[] ret = new byte[values.length];
		for (int i = 0; i < values.length; i++)
			ret[i] = (byte)values[i];
		return ret;
	}

	private static AMFDataObj status(String code)
	{
		AMFDataObj obj = new AMFDataObj();
		obj.put("level", "status");
		obj.put("code", code);
		return obj;
	}

	@Test
	public void commandInAMF0RoundTrip()
	{
		char[] longText = new char[70000];
		Arrays.fill(longText, 'x');
		Date created = new Date(1234567890123L);

		AMFDataObj info = status("NetConnection.Connect.Success");
		info.put("capabilities", 31);
		info.put("secure", true);
		info.put("created", new AMFDataItem(created));
		AMFDataObj data = new AMFDataObj();
		data.put("version", "1,0");
		info.put("data", data);
		AMFDataArray array = new AMFDataArray();
		array.add(new AMFDataItem(1));
		array.add(new AMFDataItem("two"));

		AMFDataList message = new AMFDataList();
		message.add("_result");
		message.add(1);
		message.add(new AMFDataItem());
		message.add(info);
		message.add(array);
		message.add(new String(longText));

		byte[] body = message.serialize(AMFData.createContextSerialize(0), null);
		assertArrayEquals(bytes(2, 0, 7, '_', 'r', 'e', 's', 'u', 'l', 't', 0, 0x3F, 0xF0, 0, 0, 0, 0, 0, 0, 5), Arrays.copyOf(body, 20));

		AMFDataList read = new AMFDataList(body, 0, body.length);
		assertEquals(6, read.size());
		assertEquals("_result", read.getString(0));
		assertEquals(1.0, read.getDouble(1), 0);
		assertEquals(AMFData.DATA_TYPE_NULL, read.getType(2));
		AMFDataObj readInfo = read.getObject(3);
		assertEquals(Arrays.asList("level", "code", "capabilities", "secure", "created", "data"), readInfo.getKeys());
		assertEquals("NetConnection.Connect.Success", readInfo.getString("code"));
		assertEquals(31, readInfo.getInt("capabilities"));
		assertTrue(((AMFDataItem)readInfo.get("secure")).booleanValue());
		assertEquals(created, ((AMFDataItem)readInfo.get("created")).getValue());
		assertEquals("1,0", readInfo.getObject("data").getString("version"));
		AMFDataArray readArray = (AMFDataArray)read.get(4);
		assertEquals(2, readArray.size());
		assertEquals("two", readArray.get(1).toString());
		assertEquals(70000, read.getString(5).length());
	}

	@Test
	public void commandInAMF3RoundTrip()
	{
		AMFDataObj info = status("NetStream.Play.Start");
		info.put("clientid", 12345678);
		info.put("offset", -5);
		info.put("bytes", new AMFDataItem(3000000000L));
		info.put("ratio", new AMFDataItem(0.5));
		info.put("live", false);
		info.put("payload", new AMFDataByteArray(new byte[] {1, 2, 3}));
		AMFDataMixedArray mixed = new AMFDataMixedArray();
		mixed.put("0", "first");
		mixed.put("1", "second");
		mixed.put("code", "status");
		AMFDataObj shared = status("NetStream.Play.Reset");
		AMFDataArray twice = new AMFDataArray();
		twice.add(shared);
		twice.add(shared);

		AMFDataList message = new AMFDataList();
		message.add("onStatus");
		message.add(0);
		message.add(info);
		message.add(mixed);
		message.add(twice);

		AMFDataContextSerialize context = AMFData.createContextSerialize(0);
		context.setTargetEncoding(3);
		byte[] body = message.serialize(context, new byte[] {0});

		AMFDataList read = new AMFDataList(body, 1, body.length - 1);
		assertEquals(5, read.size());
		assertEquals("onStatus", read.getString(0));
		AMFDataObj readInfo = read.getObject(2);
		assertEquals("status", readInfo.getString("level"));
		assertEquals("NetStream.Play.Start", readInfo.getString("code"));
		assertEquals(12345678, readInfo.getInt("clientid"));
		assertEquals(-5, readInfo.getInt("offset"));
		assertEquals(3000000000.0, readInfo.getDouble("bytes"), 0);
		assertEquals(0.5, readInfo.getDouble("ratio"), 0);
		assertEquals(false, ((AMFDataItem)readInfo.get("live")).booleanValue());
		assertArrayEquals(new byte[] {1, 2, 3}, (byte[])readInfo.get("payload").getValue());
		AMFDataMixedArray readMixed = (AMFDataMixedArray)read.get(3);
		assertEquals(Arrays.asList("0", "1", "code"), readMixed.getKeys());
		assertEquals("second", readMixed.getString("1"));
		assertEquals("status", readMixed.getString("code"));
		AMFDataArray readTwice = (AMFDataArray)read.get(4);
		assertEquals("NetStream.Play.Reset", ((AMFDataObj)readTwice.get(0)).getString("code"));
		assertSame(readTwice.get(0), readTwice.get(1));
	}

	@Test
	public void amf3SwitchMarkerAndWireFormat()
	{
		AMFDataObj obj = new AMFDataObj();
		obj.put("a", 1);
		AMFDataList message = new AMFDataList();
		message.add("_result");
		message.add(obj);
		AMFDataContextSerialize context = AMFData.createContextSerialize(0);
		context.setTargetEncoding(3);

		assertArrayEquals(bytes(0, 2, 0, 7, '_', 'r', 'e', 's', 'u', 'l', 't', 0x11, 0x0A, 0x0B, 0x01, 0x03, 'a', 0x04, 0x01, 0x01),
				message.serialize(context, new byte[] {0}));
		// an AMF0 receiver gets the object in AMF0
		assertArrayEquals(bytes(2, 0, 7, '_', 'r', 'e', 's', 'u', 'l', 't', 3, 0, 1, 'a', 0, 0x3F, 0xF0, 0, 0, 0, 0, 0, 0, 0, 0, 9),
				message.serialize());
	}

	@Test
	public void amf3IntegersAtTheU29Boundaries() throws Exception
	{
		int[] values = {0, 127, 128, 16383, 16384, 2097151, 2097152, 0x0FFFFFFF, -1, -0x10000000};
		int[] lengths = {2, 2, 3, 3, 4, 4, 5, 5, 5, 5};
		for (int i = 0; i < values.length; i++)
		{
			ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
			new AMFDataItem(values[i]).serialize(new DataOutputStream(bytesOut), AMFData.createContextSerialize(3));
			byte[] written = bytesOut.toByteArray();
			assertEquals("integer marker for " + values[i], 4, written[0]);
			assertEquals("length for " + values[i], lengths[i], written.length);

			AMFDataContextDeserialize contextDeserialize = AMFData.createContextDeserialize();
			contextDeserialize.setObjectEncoding(3);
			AMFData read = AMFData.deserializeInnerObject(ByteBuffer.wrap(written), contextDeserialize);
			assertEquals(values[i], ((AMFDataItem)read).intValue());
		}
		// out of the 29-bit range a number is written as a double
		ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
		new AMFDataItem(0x10000000).serialize(new DataOutputStream(bytesOut), AMFData.createContextSerialize(3));
		assertEquals(5, bytesOut.toByteArray()[0]);
		assertEquals(9, bytesOut.size());
	}

	@Test
	public void referencesAndTypedObjectsFromAFlashClient()
	{
		// AMF0: strict array [typed object Foo {x: 1}, reference to that object (index 1, after the array)]
		byte[] amf0 = bytes(0x0A, 0, 0, 0, 2,
				0x10, 0, 3, 'F', 'o', 'o', 0, 1, 'x', 0, 0x3F, 0xF0, 0, 0, 0, 0, 0, 0, 0, 0, 9,
				0x07, 0, 1);
		AMFDataArray array = (AMFDataArray)new AMFDataList(amf0).get(0);
		assertEquals(1, ((AMFDataObj)array.get(0)).getInt("x"));
		assertSame(array.get(0), array.get(1));

		// AMF3: array of two instances of the sealed class Foo {x}, the second by traits reference
		byte[] amf3 = bytes(0x11, 0x09, 0x05, 0x01,
				0x0A, 0x13, 0x07, 'F', 'o', 'o', 0x03, 'x', 0x04, 0x05,
				0x0A, 0x01, 0x04, 0x06);
		AMFDataList list = new AMFDataList(amf3);
		AMFDataArray instances = (AMFDataArray)list.get(0);
		assertEquals(5, ((AMFDataObj)instances.get(0)).getInt("x"));
		assertEquals(6, ((AMFDataObj)instances.get(1)).getInt("x"));
	}

	@Test
	public void truncatedOrUnknownDataKeepsTheValuesReadBefore()
	{
		AMFDataObj obj = new AMFDataObj();
		obj.put("x", 1);
		obj.put("y", 2);
		AMFDataList message = new AMFDataList();
		message.add("play");
		message.add(obj);
		byte[] body = message.serialize();

		// cut inside the value of y
		AMFDataList read = new AMFDataList(body, 0, body.length - 6);
		assertEquals("play", read.getString(0));
		assertEquals(1, read.getObject(1).getInt("x"));

		// unsupported AMF0 marker 0x0D after a complete string
		AMFDataList unknown = new AMFDataList(bytes(2, 0, 1, 'a', 0x0D, 0, 0));
		assertEquals(1, unknown.size());
		assertEquals("a", unknown.getString(0));
		assertNull(unknown.get(1));
	}

	@Test
	public void ecmaArrayIsWrittenAsFLVMetadata()
	{
		AMFDataMixedArray metadata = new AMFDataMixedArray();
		metadata.put("duration", new AMFDataItem(2.0));
		metadata.put("width", new AMFDataItem(320));
		AMFDataList list = new AMFDataList();
		list.add(metadata);

		assertArrayEquals(bytes(8, 0, 0, 0, 0,
				0, 8, 'd', 'u', 'r', 'a', 't', 'i', 'o', 'n', 0, 0x40, 0, 0, 0, 0, 0, 0, 0,
				0, 5, 'w', 'i', 'd', 't', 'h', 0, 0x40, 0x74, 0, 0, 0, 0, 0, 0,
				0, 0, 9), list.serialize());
	}
}
