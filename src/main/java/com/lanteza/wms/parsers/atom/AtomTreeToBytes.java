package com.lanteza.wms.parsers.atom;

import com.lanteza.util.BufferUtils;

// writes an atom tree back as bytes, the reverse of AtomBytesToTree
public class AtomTreeToBytes
{
	public byte[] toBytes(IAtom atom)
	{
		byte[] atomBytes = new byte[atom.getAtomLength()];
		if (atom instanceof EmptyAtomHolder)
			writeChildren(atom, atomBytes, 0);
		else
			writeAtom(atom, atomBytes, 0);
		return atomBytes;
	}

	private final int writeAtom(IAtom atom, byte[] buffer, int offset)
	{
		int atomLength = atom.getAtomLength();
		BufferUtils.intToByteArray(atomLength, buffer, offset, 4);
		System.arraycopy(atom.getId().getBytes(), 0, buffer, offset + 4, 4);
		int position = offset + 8;
		if (atom.getDataLen() > 0)
		{
			System.arraycopy(atom.getData(), 0, buffer, position, atom.getDataLen());
			position += atom.getDataLen();
		}
		writeChildren(atom, buffer, position);
		return offset + atomLength;
	}

	private final int writeChildren(IAtom atom, byte[] buffer, int offset)
	{
		for (IAtom child : atom.getAtoms())
			offset = writeAtom(child, buffer, offset);
		return offset;
	}
}
