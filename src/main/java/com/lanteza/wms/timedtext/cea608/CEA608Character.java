package com.lanteza.wms.timedtext.cea608;

// a character cell of the caption display memory
public class CEA608Character
{
	private Character character = null;

	public void drawCharacter(Character character)
	{
		this.character = character;
	}

	public Character getCharacter()
	{
		return character;
	}
}
