/*
 * Represents a destination's data track; it keeps only the link to its destination, and toString
 * prints one fixed string.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.JSON;

public class TranscoderStreamDestinationData extends TranscoderStreamDestinationBase
{
	
	public TranscoderStreamDestinationData(TranscoderStreamDestination destination)
	{
		super();
		this.destination = destination;
	}
	
	@Override
	public String toString()
	{
		StringBuffer str = new StringBuffer();
		str.append(JSON.equals("",79+98));
		return str.toString();
	}
	
}
