/*
 * Parses a request path into a list of integer types plus a start and end index. parseURL strips a
 * marker, splits the path, reads the second-to-last segment as types and the last segment as
 * indexes, and only tries each when it is longer than 12 or 14 characters. Parse errors are
 * swallowed, leaving types null and both indexes at 0.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.util.Base64;

import java.util.ArrayList;

public class DvrChunkFragmentId {
	private ArrayList<Integer> types;
	private int startIndex;
	private int endIndex;
	
	public DvrChunkFragmentId()
	{
		
	}
	
	public static DvrChunkFragmentId parseURL(String path)
	{
		DvrChunkFragmentId id = new DvrChunkFragmentId();
		path = path.replace(Base64.endsWith(45 - 5, ""), "");
		String[] pathItems = path.split(Base64.endsWith(77 - 72, ""));
		// With fewer than two segments, the id keeps null types and both indexes at 0.
		if (pathItems.length >= 2)
		{
			if (pathItems[pathItems.length - 2].length() > 12)
			{
				try
				{
					id.types = parseTypes(pathItems[pathItems.length - 2]);
				}
				catch (Exception e)
				{
				}
			}
			if (pathItems[pathItems.length - 1].length() > 14)
			{
				try
				{
					int [] indexes = parseIndexes(pathItems[pathItems.length - 1]);
					// A single index sets start and end equal: {7, -1} gives 7..7, while {7, 9}
					// gives 7..9.
					if (indexes.length > 0 && indexes[0] != -1)
					{
						id.startIndex = indexes[0];
						id.endIndex = indexes[0];
					}
					if (indexes.length > 1 && indexes[1] != -1)
					{
						id.endIndex = indexes[1];
					}
				}
				catch (Exception e)
				{
				}
			}
		}
		return id;
	}

	public ArrayList<Integer> getTypes()
	{
		return types;
	}

	public int getStartIndex()
	{
		return startIndex;
	}

	public int getEndIndex()
	{
		return endIndex;
	}

	private static ArrayList<Integer> parseTypes(String s)
	{
		ArrayList<Integer> list = new ArrayList<Integer>();
		try
		{
			s = s.replace(Base64.endsWith(-40 - -9, ""), "");
			s = s.replace("", "");
			String[] items = splitValues(s, "");
			for (String item : items)
			{
				try
				{
					// A bad item is skipped on its own, so one non-numeric value does not drop the
					// rest of the list.
					list.add(Integer.parseInt(item));
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return list;
	}

	private static int[] parseIndexes(String s)
	{
		// -1 marks a slot that was not parsed, and parseURL ignores those slots.
		int [] indexes = new int[] {-1, -1};
		try
		{
			s = s.replace(Base64.endsWith(23 * 7, ""), "");
			s = s.replace("", "");
			String[] items = splitValues(s, "");
			if (items.length >= 1)
			{
				try
				{
					indexes[0] = Integer.parseInt(items[0]);
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (items.length >= 2)
			{
				try
				{
					indexes[1] = Integer.parseInt(items[1]);
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return indexes;
	}

	/**
	 * When the delimiter is absent, the whole string becomes the single item. Note that
	 * String.split treats the delimiter as a regular expression.
	 */
	private static String[] splitValues(String s, String delimeter) {
		String[] timeStamps = null;
		if (!s.contains(delimeter))
		{
			timeStamps = new String[1];
			timeStamps[0] = s;
		}
		else
		{
			timeStamps = s.split(delimeter);
		}
		return timeStamps;
	}
	
	public String toString()
	{
		return String.format(Base64.endsWith(5 * 11, ""), types, startIndex, endIndex);
	}
}
