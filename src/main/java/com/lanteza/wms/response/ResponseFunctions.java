package com.lanteza.wms.response;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The messages waiting to be sent to a client or net connection, in order.
 */
public class ResponseFunctions
{
	private List<ResponseFunction> functions = new ArrayList<ResponseFunction>();

	public void add(ResponseFunction function)
	{
		synchronized(functions)
		{
			functions.add(function);
		}
	}

	public void clear()
	{
		synchronized(functions)
		{
			functions.clear();
		}
	}

	public boolean isPending()
	{
		synchronized(functions)
		{
			return functions.size() > 0;
		}
	}

	/**
	 * Writes the waiting messages; a message marked doBreak ends this output and the rest waits for the next
	 * @return bytes written
	 */
	public int output(OutputStream out, int chunkSize)
	{
		int sent = 0;
		while(true)
		{
			ResponseFunction function = null;
			synchronized(functions)
			{
				if (functions.size() == 0)
					break;
				function = functions.remove(0);
			}
			sent += function.write(out, chunkSize);
			if (function.doBreak)
				break;
		}
		return sent;
	}
}
