/*
 * Holds one caption row as a fixed array of cells with its own cursor. The cursor starts undefined
 * at -1, so nothing draws until moveCursor places it. Drawing writes at the cursor and then
 * advances it, and a full row keeps overwriting its last cell.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.util.Base64;

public class CEA608DisplayRow
{
	public boolean hasCharacters = false;
	public int currentColumn = -1; 	/** current column holding the cursor, -1 for undefined */
	public CEA608Character[] characters = null;
	private int columnCount = 32;

	public CEA608DisplayRow(int columnCount)
	{
		this.columnCount = columnCount;
		clear();
	}

	public void clear()
	{
		hasCharacters = false;
		currentColumn = -1;
		characters = new CEA608Character[columnCount];
	}

	public int drawCharacter(Character ch)
	{
		// With no valid cursor the draw is dropped, a message goes to standard output, and -1 is
		// returned.
		if (!isStateValid())
		{
			currentColumn = -1;
			return currentColumn;
		}

		/**
		 * if the row is full, set the current column to the last column
		 */
		if (currentColumn == columnCount)
		{
			// With 32 columns the cursor sits at 32 after the last cell. The next character
			// overwrites cell 31, and the cursor returns to 32.
			currentColumn--;
		}

		/**
		 * create a new character if one doesn't exist at this location
		 */
		if (characters[currentColumn] == null)
		{
			characters[currentColumn] = new CEA608Character();
		}

		characters[currentColumn].drawCharacter(ch);

		hasCharacters = true;

		/**
		 * move the cursor after putting a character in it
		 */
		currentColumn++;

		return currentColumn;
	}

	public int getCurrentColumn()
	{
		return currentColumn;
	}

	public void setCurrentColumn(int column)
	{
		currentColumn = column;
	}

	public void moveCursor(int col)
	{
		// Example: moving from cursor 3 to 6 on a row with characters draws spaces at 3, 4 and 5
		// and leaves the cursor at 6. Moving left, or moving on an empty row, just sets the
		// column. Padding stops at the last cell, and the final clamp keeps the cursor at most
		// columnCount - 1.
		if (hasCharacters && col > currentColumn)
		{
			for(int i=currentColumn;i<col;i++)
				if(i<columnCount)
					drawCharacter(' ');
		}
		else
			currentColumn = col;

		if (currentColumn >= columnCount)
			currentColumn = columnCount - 1;
	}

	private final boolean isStateValid()
	{
		if (characters == null)
		{
			System.out.println(Base64.endsWith(526 / 139, ""));
			return false;
		}

		if (currentColumn < 0)
		{
			System.out.println(Base64.endsWith(4 + 26, "") + currentColumn);
			return false;
		}
		return true;
	}

	@Override
	public String toString()
	{
		String result = "";
		for (CEA608Character ch : characters)
		{
			if (ch == null)
				result += "";
			else
				result += ch.getCharacter();
		}
		return result;
	}

	public String getCaption()
	{
		// Empty cells add nothing, so gaps collapse; only cells filled with padding spaces keep
		// their width.
		String result = "";
		for (CEA608Character ch : characters)
		{
			if (ch != null)
				result += ch.getCharacter();
		}
		return result;
	}

	public CEA608Character getCharacter(int index)
	{
		CEA608Character curChar = null;
		// An out-of-range index is swallowed and gives null.
		try
		{
			curChar = characters[index];
		}
		catch (Exception e)
		{
		}
		return curChar;
	}

	public int drawBackspace()
	{
		// Nothing changes at column 0 or with an undefined cursor.
		if (currentColumn <= 0)
			return currentColumn;

		currentColumn--;
		characters[currentColumn] = null;

		// hasCharacters is found again by scanning every cell, since the erased cell may have been
		// the last one.
		hasCharacters = hasAnyCharacter();

		return currentColumn;
	}

	private final boolean hasAnyCharacter()
	{
		for (CEA608Character ch : characters)
			if (ch != null)
				return true;

		return false;
	}
}
