/*
 * Cursor position and style from a preamble code; -1 or null means unset.
 */
package com.lanteza.wms.timedtext.cea608;

public class PreambleAddressCode
{
	public int channel = -1;
	public int row = -1;
	public int column = -1;
	public String color = null;
	public boolean underline = false;
	public boolean italics = false;
}
