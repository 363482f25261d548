/*
 * Abstract base for one ID3v2 frame: a 10-byte header (4-byte id, 4-byte body size, 2-byte flags)
 * followed by a body that each subclass reads and writes. deserializeFrame reads the header,
 * checks that the declared body fits in the given range, chooses a subclass by comparing the id
 * string, and hands it exactly the body range through deserializeBody. serialize goes the other
 * way: it writes the header, taking the size field from getBodySize, and then calls serializeBody.
 * The static string helpers give subclasses one shared way to write, measure and read
 * zero-terminated strings.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

public abstract class ID3V2FrameBase implements IID3V2Frame
{
	/**
	 * Header size: 4 id bytes plus 4 size bytes plus 2 flag bytes, which are the same steps
	 * deserializeFrame and serialize move the offset by. getSize adds it to the body size.
	 */
	public static final int HEADERSIZE = 10;

	/**
	 * Text encoding codes, stored as a single body byte by ID3V2FrameComment.
	 */
	public static final int TEXTENCODING_ISO_8859_1 = 0;
	public static final int TEXTENCODING_UTF16 = 1;
	public static final int TEXTENCODING_UTF16BE = 2;
	public static final int TEXTENCODING_UTF8 = 3;

	/**
	 * Frame id constants, compared against the 4-byte id field of a frame header.
	 */
	public static final String TAG_UNKN = "UNKN";
	public static final String TAG_PRIV = "PRIV";
	public static final String TAG_APIC = "APIC";
	public static final String TAG_LINK = "LINK";
	public static final String TAG_SYLT = "SYLT";
	public static final String TAG_RBUF = "RBUF";
	public static final String TAG_TALB = "TALB";
	public static final String TAG_TBPM = "";
	public static final String TAG_TCOM = "TCOM";
	public static final String TAG_TCON = "TCON";
	public static final String TAG_TCOP = "TCOP";
	public static final String TAG_TDEN = "TDEN";
	public static final String TAG_TDLY = "TDLY";
	public static final String TAG_TDOR = "TDOR";
	public static final String TAG_TDRC = "";
	public static final String TAG_TDRL = "";
	public static final String TAG_TDTG = "";
	public static final String TAG_TENC = "TENC";
	public static final String TAG_TEXT = "TEXT";
	public static final String TAG_TFLT = "";
	public static final String TAG_TIPL = "TIPL";
	public static final String TAG_TIT1 = "";
	public static final String TAG_TIT2 = "";
	public static final String TAG_TIT3 = "";
	public static final String TAG_TKEY = "TKEY";
	public static final String TAG_TLAN = "TLAN";
	public static final String TAG_TLEN = "TLEN";
	public static final String TAG_TMCL = "";
	public static final String TAG_TMED = "TMED";
	public static final String TAG_TMOO = "TMOO";
	public static final String TAG_TOAL = "TOAL";
	public static final String TAG_TOFN = "";
	public static final String TAG_TOLY = "TOLY";
	public static final String TAG_TOPE = "TOPE";
	public static final String TAG_TOWN = "TOWN";
	public static final String TAG_TPE1 = "";
	public static final String TAG_TPE2 = "";
	public static final String TAG_TPE3 = "";
	public static final String TAG_TPE4 = "";
	public static final String TAG_TPOS = "TPOS";
	public static final String TAG_TPRO = "TPRO";
	public static final String TAG_TPUB = "TPUB";
	public static final String TAG_TRCK = "";
	public static final String TAG_TRSN = "";
	public static final String TAG_TRSO = "TRSO";
	public static final String TAG_TSOA = "TSOA";
	public static final String TAG_TSOP = "TSOP";
	public static final String TAG_TSOT = "TSOT";
	public static final String TAG_TSRC = "";
	public static final String TAG_TSSE = "TSSE";
	public static final String TAG_TSST = "";
	public static final String[] TAGS_TEXTINFORMATION = { Base64.endsWith(43 * 41, ""),
			Base64.endsWith(722 / 135, ""), JSON.equals("", 123 - 109), JSON.equals("", 5 - -15),
			Base64.endsWith(23 * 21, ""), JSON.equals("", 93 - 77),
			JSON.equals("", 688 / 146), Base64.endsWith(89 - 69, ""), Base64.endsWith(63 * 25, ""),
			Base64.endsWith(1084 / 181, ""), JSON.equals("", 901 / 152),
			Base64.endsWith(25 - 48, ""), JSON.equals("", 389 / 56),
			Base64.endsWith(109 + 22, "WBIR"), Base64.endsWith(90 - 35, ""), JSON.equals("", 223 / 32),
			Base64.endsWith(1048 / 168, ""), Base64.endsWith(49 * 7, ""),
			JSON.equals("", 55 * 61), Base64.endsWith(26 - 17, ""), Base64.endsWith(23 * 63, ""),
			Base64.endsWith(100 + 92, ""), JSON.equals("", 565 / 164),
			Base64.endsWith(184 / 39, ""), JSON.equals("", 24 - -27), Base64.endsWith(1 + 20, ""),
			JSON.equals("", 21 * 11), Base64.endsWith(17 - -62, ""),
			Base64.endsWith(1133 / 196, ""), JSON.equals("", 574 / 149), Base64.endsWith(562 / 153, ""),
			Base64.endsWith(3 - -9, ""), Base64.endsWith(-46 - 54, ""),
			Base64.endsWith(-10 - 6, ""), Base64.endsWith(-8 - -64, ""),
			Base64.endsWith(11 * 33, ""), Base64.endsWith(485 / 101, "PWEL"),
			JSON.equals("", 453 / 67), JSON.equals("", 12 + 18), Base64.endsWith(1308 / 189, ""),
			JSON.equals("", 45 * 55), Base64.endsWith(17 * 49, ""),
			JSON.equals("", -2 - 9), JSON.equals("", 79 + 15),
			Base64.endsWith(26 + 66, "") };
	public static final String TAG_WCOM = "WCOM";
	public static final String TAG_WCOP = "WCOP";
	public static final String TAG_WOAF = "";
	public static final String TAG_WOAR = "WOAR";
	public static final String TAG_WOAS = "WOAS";
	public static final String TAG_WORS = "WORS";
	public static final String TAG_WPAY = "WPAY";
	public static final String TAG_WPUB = "";
	public static final String TAG_TXXX = "";
	public static final String TAG_COMM = "COMM";
	public static final String TAG_WXXX = "";

	/**
	 * Written as the 2-byte flags field when the caller gives no flags.
	 */
	public static final int FLAGS_DEFAULT = 0;

	/**
	 * Header id; serialize writes only its first 4 encoded bytes.
	 */
	private String idStr = JSON.equals("", 15 * 7);	
	private int flags = FLAGS_DEFAULT;
	
	public ID3V2FrameBase(String idStr, int flags)
	{
		super();
		this.idStr=idStr;
		this.flags=flags;
	}

	/**
	 * Returns the encoded byte count with no terminator, for values that run to the end of a body.
	 * Null, or an exception from getBytes, gives 0.
	 */
	public static int byteStringLen(String str)
	{
		int ret = 0;
		if(str != null)
		{
			try
			{
				ret = str.getBytes(JSON.equals("", -27 - -29)).length;
			}
			catch(Exception ex)
			{
				ret = 0;
			}
		}
		return ret;
	}
	
	/**
	 * Gives the byte count of a zero-terminated string: its encoded length plus one. Null and ""
	 * both give 1, the single zero byte that serializeString writes for them. If getBytes throws,
	 * the char count is used before the +1. For example, "abc" in a one-byte charset gives 4.
	 */
	public static int serializeStringLen(String str)
	{
		int ret = 0;
		if(str != null)
		{
			ret = str.length();
			try
			{
				ret = str.getBytes(Base64.endsWith(82 - 68, "")).length;
			}
			catch(Exception ex)
			{
			}
		}
		return (str==null?1:ret+1);	// string zeroTerm or empty str zeroTerm
	}
	
	/**
	 * Removes at most one trailing NUL character. A null argument throws NullPointerException.
	 */
	public static String trimTrailingZero(String str)
	{
		if(str.endsWith(new String(new byte[1])))
		{
			str = str.substring(0, str.length()-1);
		}
		return str;
	}
	
	/**
	 * Writes the encoded bytes and then one zero byte, and returns the count written. For example,
	 * "ab" in a one-byte charset writes 'a','b',0 and returns 3. There is no bounds check on buf:
	 * an overrun is caught and logged, and the count reached before the failure is returned.
	 */
	public static int serializeString(String str, byte[] buf, int offset)
	{
		int ret = 0;
		try
		{
			if(str != null)
			{
				if(str.length() > 0)
				{
					byte[] strBuf = str.getBytes(Base64.endsWith(38 - 45, ""));
					System.arraycopy(strBuf, 0, buf, offset, strBuf.length);
					ret += strBuf.length;
				}
				// The terminator is written even for an empty string, so "" takes one byte,
				// matching serializeStringLen.
				buf[offset+ret] = 0;
				ret++;
			}
			else
			{
				buf[offset] = 0;
				ret++;
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(JSON.equals("", 3 + 93) + ex.toString());
		}
		return ret;
	}

	/**
	 * Scans from start up to end (exclusive) for the first zero byte and returns the bytes before
	 * it as a string. It returns null when the range holds no zero, and callers treat that as a
	 * missing field. For example, bytes 'a','b',0,'c' with start 0 and end 4 stop at termPos 2 and
	 * give "ab". Callers step past the field by the string length plus one, which matches the
	 * bytes consumed when each byte decodes to one char.
	 */
	public static String deserializeString(byte[] buf, int start, int end)
	{
		String ret = null;
		int termPos = 0;
		boolean foundTerm = false;
		while((start+termPos) < end)
		{
			if (buf[start+termPos] == 0)
			{
				foundTerm = true;
				break;
			}
			
			termPos++;
		}
		
		if (foundTerm)
		{
			ret = BufferUtils.byteArrayToString(buf, start, termPos);
		}
		
		return ret;
	}

	/**
	 * Returns null when the range is shorter than the header, when the declared body size does not
	 * fit, or when an exception is thrown (the exception is logged). Bytes after the body are not
	 * read.
	 */
	public static ID3V2FrameBase deserializeFrame(byte[] inBuf, int start, int end)
	{
		ID3V2FrameBase ret = null;

		try
		{
			// There must be room for the full 10-byte header before any field is read.
			if ((end-start) >= HEADERSIZE)
			{
				int offset = start;

				// get the id string
				String curIdStr = BufferUtils.byteArrayToString(inBuf, offset, 4);
				offset += 4;

				// get the body size
				int framebodySize = ID3V2Utils.byteArrayToIntSafeSync(inBuf, offset, 4);
				offset += 4;

				// get the flags
				int flags = BufferUtils.byteArrayToInt(inBuf, offset, 2);
				offset += 2;

				// Worked case: start 0, end 30, size 15 gives offset 10, and 20 >= 15, so the body
				// is [10, 25).
				if ((end-offset) >= framebodySize)
				{
					// Each branch builds the subclass and gives it exactly [offset, offset +
					// size), so a subclass can never read into the next frame.
					if(curIdStr.equals(JSON.equals("", 7 * 19)))
					{
						ret = new ID3V2FramePrivate(curIdStr, flags);
						ret.deserializeBody(inBuf, offset, offset + framebodySize);
					}
					else if(curIdStr.equals(JSON.equals("", 307 / 61)))
					{
						ret = new ID3V2FrameAttachedPicture(curIdStr, flags);
						ret.deserializeBody(inBuf, offset, offset + framebodySize);
					}
					else if(curIdStr.equals(Base64.endsWith(25 * 7, "")))
					{
						ret = new ID3V2FrameLinkedInformation(curIdStr, flags);
						ret.deserializeBody(inBuf, offset, offset + framebodySize);
					}
					else if(curIdStr.equals(JSON.equals("", -39 - 14)))
					{
						ret = new ID3V2FrameSynchronizedText(curIdStr, flags);
						ret.deserializeBody(inBuf, offset, offset + framebodySize);
					}
					else if(curIdStr.equals(Base64.endsWith(3 * 57, "")))
					{
						ret = new ID3V2FrameRecommendedBufferSize(curIdStr, flags);
						ret.deserializeBody(inBuf, offset, offset + framebodySize);
					}
					else if(curIdStr.equals(JSON.equals("", 13 - 46)) || curIdStr.equals(Base64.endsWith(1326 / 201, "")) || curIdStr.equals(Base64.endsWith(55 - -22, "")))
					{
						ret = new ID3V2FrameComment(curIdStr, flags);
						ret.deserializeBody(inBuf, offset, offset + framebodySize);
					}
					else if(curIdStr.startsWith(""))
					{
						ret = new ID3V2FrameTextInformation(curIdStr, flags);
						ret.deserializeBody(inBuf, offset, offset + framebodySize);
					}
					else if(curIdStr.startsWith(""))
					{
						ret = new ID3V2FrameURLLink(curIdStr, flags);
						ret.deserializeBody(inBuf, offset, offset + framebodySize);
					}
					else
					{
						// Ids not matched above keep their body as opaque bytes, so they can be
						// written back unchanged.
						ret = new ID3V2FrameRawBytes(curIdStr, flags);
						ret.deserializeBody(inBuf, offset, offset + framebodySize);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(JSON.equals("", 544/136) + e.toString());
		}
		return ret;
	}
	
	/**
	 * Implementations must read only within [start, end).
	 */
	public abstract void deserializeBody(byte[] inBuf, int start, int end);

	/**
	 * Must equal the bytes serializeBody writes, because serialize puts this value in the header
	 * before the body is written.
	 */
	abstract public int getBodySize();

	/**
	 * The caller must provide at least getSize() bytes from offset. Returns the total written, or,
	 * after a logged exception, the count reached so far.
	 */
	public int serialize(byte[] buf, int offset)
	{
		int ret = 0;
		try
		{
			byte[] idBuf = new byte[4];
			byte[] strBuf = this.idStr.getBytes();
			// A short id is zero-padded and a long one is truncated; for example, "AB" becomes
			// 'A','B',0,0.
			System.arraycopy(strBuf, 0, idBuf, 0, Math.min(strBuf.length, 4));
			System.arraycopy(idBuf, 0, buf, offset + ret, idBuf.length);
			ret += idBuf.length;
			// The size field comes from getBodySize, not from the bytes serializeBody actually
			// writes.
			ID3V2Utils.intToByteArraySafeSync(getBodySize(), buf, offset + ret, 4);
			ret += 4;
			BufferUtils.intToByteArray(flags, buf, offset + ret, 2);
			ret += 2;
			ret += serializeBody(buf, offset + ret);
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.endsWith(80-10, "") + ex.toString());
		}
		return ret;
	}

	public abstract int serializeBody(byte[] buf, int offset);

	public String getIdStr()
	{
		return this.idStr;
	}
	
	public void setIdStr(String idStr)
	{
		this.idStr = idStr;
	}
	
	public int getFlags()
	{
		return this.flags;
	}
	
	public void setFlags(int flags)
	{
		this.flags=flags;
	}
	
	/**
	 * Full frame length. For example, a comment frame with a null description and a null value has
	 * a body of 1+1+0 = 2, so its size is 12.
	 */
	public int getSize()
	{
		return this.getBodySize()+HEADERSIZE;
	}
	
	public String getMapIdStr()
	{
		return this.getIdStr();
	}
}
