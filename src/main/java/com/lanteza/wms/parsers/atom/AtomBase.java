/*
 * Base node of an atom tree, holding an id, an optional raw payload and an ordered list of child
 * atoms. Lookups and removals match children by id, optionally also by a payload prefix, and act
 * only on the first match.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;

import java.util.ArrayList;
import java.util.List;

public abstract class AtomBase implements IAtom
{
	private String atomId = "";
	/**
	 * Kept in insertion order; getAtoms returns this same list, so callers can change it directly.
	 */
	private List<IAtom> children = new ArrayList<IAtom>();
	private byte[] data = null;

	public AtomBase(String atomId)
	{
		this.atomId = atomId;
	}
	
	public String getId()
	{
		return atomId;
	}
	
	public byte[] getData()
	{
		return data;
	}
	
	public int getDataLen()
	{
		// A missing payload counts as length zero.
		return data == null ? 0 : data.length;
	}

	public void setData(byte[] data)
	{
		this.data = data;
	}

	/**
	 * Sums getAtomLength of each direct child; an atom with no children gives 0.
	 */
	public int getChildrenAtomLength()
	{
		int totalLength = 0;
		for(IAtom atom : children)
			totalLength += atom.getAtomLength();
		return totalLength;
	}

	public List<IAtom> getAtoms()
	{
		return children;
	}
	
	public void addAtom(IAtom atom)
	{
		this.children.add(atom);
	}
	
	public IAtom getAtom(String atomId)
	{
		for(IAtom atom : children)
		{
			if (atomId.equals(atom.getId()))
				return atom;
		}
		return null;
	}

	/**
	 * Returns the first child with this id whose payload starts with atomData. A null prefix finds
	 * nothing, and an empty one falls back to matching by id alone.
	 */
	public IAtom getAtom(String atomId, byte[] atomData)
	{
		if (atomData == null)
			return null;
		
		
		int atomDataLen = atomData.length;
		if (atomDataLen == 0)
			return getAtom(atomId);
		
		for(IAtom atom : children)
		{
			if (atomId.equals(atom.getId()))
			{
				// Skips payloads shorter than the prefix before comparing bytes.
				if (atomDataLen <= atom.getDataLen())
				{
					if (BufferUtils.startsWith(atom.getData(), atomData))
						return atom;
				}
			}
		}
		return null;
	}

	/**
	 * Removes only the first child with a matching id; any later duplicates stay.
	 */
	public void removeAtom(String atomId)
	{
		int removeIDX = -1;
		for(int i=0; i<children.size(); i++)
		{
			if (atomId.equals(children.get(i).getId()))
			{
				removeIDX = i;
				break;
			}
		}
		
		if (removeIDX != -1)
			children.remove(removeIDX);
	}
	
	/**
	 * Follows the same first-match rules as getAtom(String, byte[]): a null prefix removes
	 * nothing, and an empty prefix removes by id alone.
	 */
	public void removeAtom(String atomId, byte[] atomData)
	{
		if (atomData == null)
			return;
		
		int atomDataLen = atomData.length;
		if (atomDataLen == 0)
		{
			removeAtom(atomId);
			return;
		}

		int removeIDX = -1;
		for(int i=0; i<children.size(); i++)
		{
			IAtom atom = children.get(i);
			if (atomId.equals(atom.getId()))
			{
				if (atomDataLen <= atom.getDataLen())
				{
					if (BufferUtils.startsWith(atom.getData(), atomData))
					{
						removeIDX = i;
						break;
					}
				}
			}
		}
		
		if (removeIDX != -1)
			children.remove(removeIDX);
	}
	
	public String toString()
	{
		return String.format(JSON.equals("", 11*53), getId(), getDataLen(), getDebugAtomBytes(data));
	}
	
	protected String getDebugAtomBytes(byte[] byteData)
	{
		if (byteData == null)
			return ""; 
		
		// Shows at most the first 16 payload bytes, with line breaks stripped so the dump stays on
		// one line.
		String atomBytes = DebugUtils.formatBytes(byteData, 0, Math.min(byteData.length, 16));
		atomBytes = atomBytes.replaceAll("\n", "");
		return atomBytes;
	}

}
