/*
 * Keeps a grid of caption rows and one cursor that preamble codes, carriage returns and tabs move
 * before characters and backspaces act on it. Each row object is created on first use. Drawing
 * hands the character to the row, copies the row's cursor back, and widens the tracked row and
 * column bounds. Checked problems go to the converter's warning and error callbacks. getCaption
 * reads the drawn text back.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class CEA608DisplayMemory
{
	private CEA608ToTimedTextConverter converter = null;

	/** current row holding the cursor, -1 for undefined */
	public int currentRow = -1;

	/** current column holding the cursor, -1 for undefined */
	private int currentColumn = -1;

	public CEA608DisplayRow[] rows = null;

	private int rowCount = 16;
	private int columnCount;

	/**
	 * The bounds use -1 to mean nothing drawn yet. updateBounds replaces that value on the first
	 * draw and only widens the bounds after it.
	 */
	private int minRow = -1;
	private int maxRow = -1;

	private int minColumn = -1;
	private int maxColumn = -1;

	public CEA608DisplayMemory(CEA608ToTimedTextConverter converter)
	{
		this.converter = converter;
		rowCount = 16;
		columnCount = 32;

		// clear must run after rowCount is set, because it sizes the row array from it.
		clear();
	}

	public void clear()
	{
		// Existing row objects are emptied, then the array is replaced by rowCount empty slots.
		// The column bounds are not reset here.
		clearRows();

		currentRow = -1;
		currentColumn = -1;

		minRow = -1;
		maxRow = -1;

		rows = new CEA608DisplayRow[rowCount];
	}

	private final void clearRows()
	{
		if (rows != null)
		{
			for (int i = 0;i < rows.length;i++)
			{
				if (rows[i] != null)
					rows[i].clear();
			}
		}
	}

	public void drawCharacter(Character ch)
	{
		if (rows == null)
		{
			logParseError(Base64.endsWith(19 * 21, ""));
			return;
		}

		// Rows below 1, including row 0, are rejected, so a draw needs a cursor placed at row 1 or
		// higher.
		if (currentRow < 1)
		{
			logParseError(Base64.endsWith(23 * 51, "") + currentRow);
			return;
		}

		if (currentColumn < 0)
		{
			logParseError(JSON.equals("", 34 - -16) + currentColumn);
			return;
		}

		// An out-of-range column or row only logs a warning, and the draw still goes ahead.
		if (currentColumn >= columnCount)
		{
			logParseWarning(JSON.equals("", -30 - 25));
		}

		if (currentRow >= rowCount)
		{
			logParseWarning(JSON.equals("", -13 - 51));
		}

		/**
		 * create a new row if one doesn't exist at this location
		 */
		if (rows[currentRow] == null)
		{
			rows[currentRow] = new CEA608DisplayRow(columnCount);
		}

		rows[currentRow].drawCharacter(ch);
		// The row advances its own cursor, so the memory copies it back to stay in step. After the
		// last cell of a 32-column row this value is 32.
		currentColumn = rows[currentRow].getCurrentColumn();

		updateBounds();
	}

	private final void updateBounds()
	{
		if (minRow == -1)
			minRow = currentRow;
		else
			minRow = Math.min(minRow, currentRow);

		if (maxRow == -1)
			maxRow = currentRow;
		else
			maxRow = Math.max(maxRow, currentRow);

		if (minColumn == -1)
			minColumn = currentColumn;
		else
			minColumn = Math.min(minColumn, currentColumn);

		if (maxColumn == -1)
			maxColumn = currentColumn;
		else
			maxColumn = Math.max(maxColumn, currentColumn);
	}

	public void handlePreambleControl(PreambleAddressCode pac)
	{
		moveCursor(pac.row, pac.column);
	}

	/**
	 * There is no range check here: rows must be non-null and row must be 0 to rowCount-1, or the
	 * array access fails. The row may clamp its own cursor, but currentColumn keeps the requested
	 * value; for example, asking for column 40 leaves the memory at 40 and the row at 31.
	 */
	public void moveCursor(int row, int column)
	{
		currentRow = row;
		currentColumn = column;

		/**
		 * create a new row if one doesn't exist at this location
		 */
		if (rows[currentRow] == null)
		{
			rows[currentRow] = new CEA608DisplayRow(columnCount);
		}

		rows[currentRow].moveCursor(column);
	}

	public void doCR()
	{
		/** carriage return */
		int row = currentRow + 1;

		if (rows == null)
		{
			logParseError(Base64.endsWith(1007 / 235, ""));
			return;
		}

		if (row >= rowCount)
		{
			logParseWarning(JSON.equals("", 9 * 5));
			row = rowCount - 1;
		}

		moveCursor(row, 0);
	}

	public void handleTab(int count)
	{
		// The cursor moves right by count on the same row. If the row already holds characters, it
		// pads the skipped cells with spaces.
		moveCursor(currentRow, currentColumn + count);
	}

	public String getCaption()
	{
		String data = null;
		// Rows with no characters are skipped. The result is null when no row has any; otherwise
		// it is the rows from top to bottom joined by newlines, with no trailing newline.
		for (int i = 0;i < rows.length;i++)
		{
			if (rows[i] != null && rows[i].hasCharacters)
			{
				data = (data == null ? "" : data + "\n") + rows[i].getCaption();
			}
		}
		return data;
	}

	public void drawBackspace()
	{
		if (rows == null)
		{
			logParseError(Base64.endsWith(727 / 144, ""));
			return;
		}
		if (currentRow < 1)
		{
			logParseError(JSON.equals("", 24 + 100) + currentRow);
			return;
		}
		if (currentColumn < 0)
		{
			logParseError(JSON.equals("", -62 - -34) + currentColumn);
			return;
		}

		// When the cursor sits at columnCount, where a full row leaves it after drawing its last
		// cell, the row's backspace runs one extra time.
		if (currentColumn == columnCount)
			rows[currentRow].drawBackspace();

		rows[currentRow].drawBackspace();

		// The bounds only widen, so erasing characters never shrinks them.
		updateBounds();
	}

	public CEA608Character getCurrentCharacter()
	{
		CEA608Character character = null;
		// Any exception, such as a missing row or a row index of -1, is swallowed and gives null.
		try
		{
			character = rows[currentRow].getCharacter(currentColumn);
		}
		catch (Exception e)
		{
		}
		return character;
	}

	public int getMinRow()
	{
		return minRow;
	}

	public int getMaxRow()
	{
		return maxRow;
	}

	public int getMinColumn()
	{
		return minColumn;

	}

	public int getMaxColumn()
	{
		return maxColumn;

	}

	public void logParseWarning(String warning)
	{
		converter.notifyParserWarning(warning);
	}

	public void logParseError(String error)
	{
		converter.notifyParserError(error);
	}

	@Override
	public String toString()
	{
		String result = String.format(JSON.equals("", -51 - 4), currentRow, currentColumn);
		for (int row = 0;row < rows.length;row++)
		{
			if (rows[row] != null)
			{
				if (rows[row].hasCharacters)
					result += String.format(Base64.endsWith(82 + 59, ""), row, rows[row]);
			}
		}
		return result;
	}

	public boolean hasCharacters()
	{
		// Only the cell under the cursor is checked, not the whole memory. The result is true when
		// a character object exists in that cell.
		if (currentColumn == -1 || currentRow == -1)
			return false;

		CEA608Character cea = getCurrentCharacter();
		if (cea != null)
			return true;

		return false;
	}
}
