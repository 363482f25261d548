package com.lanteza.wms.parsers.atom;

import java.util.List;

// an MP4 atom held as a tree: its id, its data after the header and its child atoms
public interface IAtom
{
	public String getId();

	public byte[] getData();

	public int getDataLen();

	public void setData(byte[] data);

	// size of the atom as written, header included
	public int getAtomLength();

	public List<IAtom> getAtoms();

	public void addAtom(IAtom atom);

	public IAtom getAtom(String atomId);

	public IAtom getAtom(String atomId, byte[] atomData);

	public void removeAtom(String atomId, byte[] atomData);
}
