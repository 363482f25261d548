package com.lanteza.wms.mediareader.h264.hint;

import static org.junit.Assert.assertEquals;

import com.lanteza.util.BufferUtils;

import org.junit.Test;

public class QTHintEntriesTest
{
	@Test
	public void noOpDataEntryTakesItsSixteenBytes()
	{
		QTHintEntries entries = new QTHintEntries();
		// one packet: transmission time, RTP header, sequence 7, flags, two data entries:
		// a no-op, then a sample entry of 100 bytes from sample 5 at offset 32
		byte[] buf = BufferUtils.decodeHexString("00010000" + "00000000" + "8060" + "0007" + "0000" + "0002"
				+ "00000000000000000000000000000000"
				+ "02000064" + "00000005" + "00000020" + "00010001");
		entries.parseEntry(buf, 0, buf.length);

		QTHintDataEntry sample = entries.hintEntries[0].dataEntries[1];
		assertEquals(QTHintEntry.DATAMODE_SAMPLE, sample.dataSource);
		assertEquals(100, sample.length);
		assertEquals(4, sample.sampleNumber);
		assertEquals(32, sample.offset);
	}
}
