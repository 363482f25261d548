package com.lanteza.wms.parsers.atom;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.lanteza.util.BufferUtils;

import java.util.Arrays;

import org.junit.Test;

// the DVR reads its stored fragments into an atom tree, edits atoms and writes the tree back
public class AtomBytesToTreeTest
{
	private static final String GUID = "6d1d9b0542d544e680e2141daff757b2";
	private static final String UUID = "00000020" + "75756964" + GUID + "0100000000000007";
	private static final String MFHD = "00000010" + "6d666864" + "00000000" + "00000005";
	// track 2, default sample duration 1000, default sample flags
	private static final String TFHD = "00000018" + "74666864" + "00000028" + "00000002" + "000003e8" + "01010000";
	// data offset, then duration and size of two samples
	private static final String TRUN = "00000024" + "7472756e" + "00000301" + "00000002" + "00000070" + "0000044c" + "00000100" + "00000384" + "00000080";
	private static final String MDAT = "0000000c" + "6d646174" + "cafebabe";

	@Test
	public void fragmentIsEditedAtomByAtomAndWrittenBack()
	{
		byte[] fragment = BufferUtils.decodeHexString(UUID + MFHD + TFHD + TRUN + MDAT);

		IAtom tree = new AtomBytesToTree().bytesToAtoms(fragment);
		assertEquals(5, tree.getAtoms().size());
		assertEquals(fragment.length, tree.getAtomLength());
		assertArrayEquals(fragment, new AtomTreeToBytes().toBytes(tree));

		assertNull(tree.getAtom("uuid", BufferUtils.decodeHexString("00112233")));
		tree.removeAtom("uuid", BufferUtils.decodeHexString(GUID));
		IAtom mfhd = tree.getAtom("mfhd");
		byte[] data = mfhd.getData();
		BufferUtils.intToByteArray(9, data, 4, 4);
		mfhd.setData(data);

		byte[] edited = new AtomTreeToBytes().toBytes(tree);
		assertArrayEquals(BufferUtils.decodeHexString(MFHD.replace("00000005", "00000009") + TFHD + TRUN + MDAT), edited);
		assertEquals(9, AtomDetailParser.parseMfhdAtom(mfhd).sequence);
	}

	@Test
	public void atomCutShortEndsTheTree()
	{
		byte[] fragment = BufferUtils.decodeHexString(MFHD + MDAT);

		IAtom tree = new AtomBytesToTree().bytesToAtoms(Arrays.copyOf(fragment, fragment.length - 1));

		assertEquals(1, tree.getAtoms().size());
		assertEquals("mfhd", tree.getAtoms().get(0).getId());
	}

	@Test
	public void negativeLengthOrShortTailEndsTheTree()
	{
		assertEquals(1, new AtomBytesToTree().bytesToAtoms(BufferUtils.decodeHexString(MFHD + "ffffffec6d646174")).getAtoms().size());
		assertEquals(1, new AtomBytesToTree().bytesToAtoms(BufferUtils.decodeHexString(MFHD + "000010")).getAtoms().size());
	}

	@Test
	public void fragmentHeadersGiveTheirSampleFields()
	{
		IAtom tree = new AtomBytesToTree().bytesToAtoms(BufferUtils.decodeHexString(TFHD + TRUN));

		TfhdData tfhd = AtomDetailParser.parseTfhdAtom(tree.getAtom("tfhd"));
		assertEquals(2, tfhd.trackId);
		assertEquals(-1, tfhd.baseDataOffset);
		assertEquals(1000, tfhd.defaultSampleDuration);
		assertEquals(-1, tfhd.defaultSampleSize);
		assertEquals(0x01010000, tfhd.defaultSampleFlags);

		TrunData trun = AtomDetailParser.parseTrunAtom(tree.getAtom("trun"));
		assertEquals(0x70, trun.dataOffset);
		assertEquals(-1, trun.firstSampleFlags);
		assertEquals(2, trun.records.size());
		assertEquals(1100, trun.records.get(0).duration);
		assertEquals(256, trun.records.get(0).size);
		assertEquals(900, trun.records.get(1).duration);
		assertEquals(128, trun.records.get(1).size);
		assertEquals(-1, trun.records.get(1).ctts);
	}
}
