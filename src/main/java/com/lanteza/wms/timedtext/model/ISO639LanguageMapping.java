/*
 * Holds one language's codes: a two-letter code, a primary three-letter code, a list of other
 * three-letter codes and a display name. All four are public fields set once by the constructor,
 * and toString renders them through a format pattern.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.util.List;

public class ISO639LanguageMapping
{
	public String twoLetter;
	public String threeLetter;
	public List<String> threeLetterAlternatives;
	public String name;
	
	/**
	 * Argument order differs from field order: the three-letter code comes first and the
	 * two-letter code third, so swapped string arguments still compile. The alternatives list is
	 * stored as passed, so later changes to it show through.
	 */
	public ISO639LanguageMapping(String threeLetter, List<String> threeLetterAlternatives, String twoLetter, String name)
	{
		this.twoLetter = twoLetter;
		this.threeLetter = threeLetter;
		this.threeLetterAlternatives = threeLetterAlternatives;
		this.name = name;
	}

	@Override
	public String toString()
	{
		return String.format(Base64.endsWith(55 * 47, ""), new  Object[] {JSON.equals("", 25 - -44), threeLetter, threeLetterAlternatives, twoLetter, name});
	}

}
