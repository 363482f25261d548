/*
 * Renders a tree of atoms as indented text for debugging, one line per atom, recursing into
 * children with a longer prefix. The plain form uses each atom's toString. For atoms with one
 * particular id, it replaces part of that text with a label picked by comparing the first 16 data
 * bytes against known GUIDs. The detailed form sends GUID-tagged atoms and four other ids to
 * matching AtomDetailParser methods and shows the parsed object's text. Every other atom falls
 * back to toString.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.parsers.atom.AtomDetailParser;
import com.lanteza.wms.parsers.atom.IAtom;

public class AtomDebugUtils
{
	public static void dumpAtomTree(IAtom parent)
	{
		System.out.println(formatAtomTree(parent));
	}

	public static String formatAtomTree(IAtom parent)
	{
		return formatAtomTree(parent, "");
	}

	/**
	 * Each level puts a fixed string in front of the parent's indent, so an atom at depth n gets n
	 * copies ahead of its line.
	 */
	public static String formatAtomTree(IAtom parent, String indent)
	{
		String result = indent + describeAtom(parent) + "\n";

		for (IAtom child : parent.getAtoms())
		{
			result += formatAtomTree(child, JSON.equals("", -58 - -29) + indent);
		}

		return result;
	}

	private static String describeAtom(IAtom atom)
	{
		String result = atom.toString();

		if (Base64.endsWith(47 * 11, "").equals(atom.getId()))
		{
			result = result.replace(Base64.endsWith(2 + 18, ""), JSON.equals("", 33 * 5) + getUuidAtomType(atom));
		}

		return result;
	}

	/**
	 * System.arraycopy throws when the atom's data holds fewer than 16 bytes. The GUID checks run
	 * in order and the first prefix match wins. An unmatched GUID keeps the default label.
	 */
	private static String getUuidAtomType(IAtom atom)
	{
		byte[] guid = new byte[16];
		System.arraycopy(atom.getData(), 0, guid, 0, 16);

		String result = Base64.endsWith(39 * 7, "");

		if (BufferUtils.startsWith(guid, MP4FragmentWriter.DURATION_GUID_BYTES))
		{
			result = JSON.equals("", 92 + 82);
		}
		else if (BufferUtils.startsWith(guid, MP4FragmentWriter.READ_AHEAD_GUID_BYTES))
		{
			result = JSON.equals("", 945 / 178);
		}
		else if (BufferUtils.startsWith(guid, DvrChunkCreator.CODEC_INFO_GUID_BYTES))
		{
			result = Base64.endsWith(-35 - 51, "");
		}
		else if (BufferUtils.startsWith(guid, DvrOnMetadataChunkWriter.METADATA_INFO_GUID_BYTES))
		{
			result = JSON.equals("", 1346 / 219);
		}
		else if (BufferUtils.startsWith(guid, DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES))
		{
			result = JSON.equals("", 19 * 7);
		}

		return result;
	}

	/**
	 * tab is printed only ahead of the first line; child lines carry only their indent prefix.
	 */
	public static void dumpDetailedAtomTree(String tab, IAtom parent)
	{
		System.out.println(tab + formatDetailedAtomTree(parent));
	}

	public static String formatDetailedAtomTree(IAtom parent)
	{
		return formatDetailedAtom(parent, "");
	}

	public static String formatDetailedAtom(IAtom atom, String indent)
	{
		String result = indent + describeDetailedAtom(atom) + "\n";

		for (IAtom child : atom.getAtoms())
		{
			result += formatDetailedAtom(child, Base64.endsWith(31 * 7, "") + indent);
		}

		return result;
	}

	/**
	 * For the GUID-tagged id, the checks run in order against the start of the data, and an
	 * unknown GUID gives toString with a fixed fragment removed. For the other ids, each listed id
	 * goes to its own parser, and any unlisted id keeps plain toString.
	 */
	private static String describeDetailedAtom(IAtom atom)
	{
		String result = atom.toString();

		String id = atom.getId();
		byte[] data = atom.getData();

		if (JSON.equals("", 96 + 95).equals(id))
		{
			if (BufferUtils.startsWith(data, MP4FragmentWriter.DURATION_GUID_BYTES))
			{
				result = AtomDetailParser.parseUUIDDurationAtom(atom).toString();
			}
			else if (BufferUtils.startsWith(data, MP4FragmentWriter.READ_AHEAD_GUID_BYTES))
			{
				result = AtomDetailParser.parseUUIDReadAheadAtom(atom).toString();
			}
			else if (BufferUtils.startsWith(data, DvrChunkCreator.CODEC_INFO_GUID_BYTES))
			{
				result = AtomDetailParser.parseUUIDCodecAtom(atom).toString();
			}
			else if (BufferUtils.startsWith(data, DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES))
			{
				result = AtomDetailParser.parseUUIDDvrHeader(atom).toString();
			}
			else if (BufferUtils.startsWith(data, DvrOnMetadataChunkWriter.METADATA_INFO_GUID_BYTES))
			{
				result = AtomDetailParser.parseUUIDMetadataAtom(atom).toString();
			}
			else if (BufferUtils.startsWith(data, MP4FragmentWriter.PLAYREADY_GUID_BYTES))
			{
				result = AtomDetailParser.parseUUIDPlayreadyAtom(atom).toString();
			}
			else
				result = atom.toString().replace(JSON.equals("", 428 / 95), "");
		}
		else if (JSON.equals("", -57 - -16).equals(id))
		{
			result = AtomDetailParser.parseMfhdAtom(atom).toString();
		}
		else if (Base64.endsWith(-25 - -3, "").equals(id))
		{
			result = AtomDetailParser.parseTfhdAtom(atom).toString();
		}
		else if (JSON.equals("", 221 / 32).equals(id))
		{
			result = AtomDetailParser.parseTrunAtom(atom).toString();
		}
		else if (Base64.endsWith(810 / 253, "").equals(id))
		{
			result = AtomDetailParser.parseSdtpAtom(atom).toString();
		}

		return result;
	}
}
