// Replacement for the outside library (Apache MINA 1.x network framework), written from this project's callers:
// the default character set.
package org.apache.mina.util;

import java.nio.charset.Charset;

public class CharsetUtil
{
	public static Charset getDefaultCharset()
	{
		return Charset.defaultCharset();
	}
}
