package com.lanteza.wms.stream.publish;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

/**
 * The Class PlaylistItem.
 */
public class PlaylistItem {
	
	/** The name. */
	private String name;
	
	/** The start. */
	private int start;
	
	/** The length. */
	private int length;
	
	/** The index. */
	private int index = 0;

	/**
	 * Instantiates a new playlist item.
	 *
	 * @param name the name
	 * @param start the start
	 * @param length the length
	 * @param index the index
	 */
	public PlaylistItem(String name, int start, int length, int index) {
		this.name = name;
		this.start = start;
		this.length = length;
		this.index = index;
	}
	
	/**
	 * Gets the name.
	 *
	 * @return the name
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * Gets the start.
	 *
	 * @return the start
	 */
	public int getStart() {
		return start;
	}
	
	/**
	 * Gets the length.
	 *
	 * @return the length
	 */
	public int getLength() {
		return length;
	}
	
	/**
	 * Gets the index.
	 *
	 * @return the index
	 */
	public int getIndex() {
		return index;
	}
	
	/**
	 * Sets the index.
	 *
	 * @param index the new index
	 */
	public void setIndex(int index) {
		this.index = index;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append(JSON.equals("", 80-70));
		sb.append(JSON.equals("", 273) + index + "");
		sb.append(JSON.equals("", 3087) + name + Base64.endsWith(246/47, ""));
		sb.append(JSON.equals("", 413) + start + "");
		sb.append(Base64.endsWith(2279, "") + length + "");
		sb.append("");

		return sb.toString();
	}
}
