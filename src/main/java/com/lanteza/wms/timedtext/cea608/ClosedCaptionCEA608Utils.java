package com.lanteza.wms.timedtext.cea608;

import java.text.Normalizer;

// CEA-608 line 21 caption codes; code pairs are held without parity bits, index 0 for data channel 1, 1 for data channel 2
public class ClosedCaptionCEA608Utils
{
	// ATSC A/53 user_data_registered_itu_t_t35 SEI payload start: country code, provider code, "GA94"
	public static final byte[] SEI_STARTCODE = {(byte)0xB5, 0x00, 0x31, 0x47, 0x41, 0x39, 0x34};

	// miscellaneous control codes
	public static final short[] CONTROLCODES_RCL = {0x1420, 0x1C20};	// resume caption loading
	public static final short[] CONTROLCODES_EDM = {0x142C, 0x1C2C};	// erase displayed memory
	public static final short[] CONTROLCODES_ENM = {0x142E, 0x1C2E};	// erase non-displayed memory
	public static final short[] CONTROLCODES_EOC = {0x142F, 0x1C2F};	// end of caption

	// background attribute codes: white, green, blue, cyan, red, yellow, magenta, black; opaque or semi-transparent
	public static final short[] CONTROLCODES_BWO = {0x1020, 0x1820};
	public static final short[] CONTROLCODES_BWS = {0x1021, 0x1821};
	public static final short[] CONTROLCODES_BGO = {0x1022, 0x1822};
	public static final short[] CONTROLCODES_BGS = {0x1023, 0x1823};
	public static final short[] CONTROLCODES_BBO = {0x1024, 0x1824};
	public static final short[] CONTROLCODES_BBS = {0x1025, 0x1825};
	public static final short[] CONTROLCODES_BCO = {0x1026, 0x1826};
	public static final short[] CONTROLCODES_BCS = {0x1027, 0x1827};
	public static final short[] CONTROLCODES_BRO = {0x1028, 0x1828};
	public static final short[] CONTROLCODES_BRS = {0x1029, 0x1829};
	public static final short[] CONTROLCODES_BYO = {0x102A, 0x182A};
	public static final short[] CONTROLCODES_BYS = {0x102B, 0x182B};
	public static final short[] CONTROLCODES_BMO = {0x102C, 0x182C};
	public static final short[] CONTROLCODES_BMS = {0x102D, 0x182D};
	public static final short[] CONTROLCODES_BAO = {0x102E, 0x182E};
	public static final short[] CONTROLCODES_BAS = {0x102F, 0x182F};
	public static final short[] CONTROLCODES_BT = {0x172D, 0x1F2D};	// background transparent
	public static final short[] CONTROLCODES_FA = {0x172E, 0x1F2E};	// foreground black
	public static final short[] CONTROLCODES_FAU = {0x172F, 0x1F2F};	// foreground black underline

	// preamble address codes of rows 1 to 15 at column 0: first byte by channel, second byte by color (white,
	// green, blue, cyan, red, yellow, magenta, white italics)
	public static final short[][] COL0_HIBYTE = {
		{0x1100, 0x1100, 0x1200, 0x1200, 0x1500, 0x1500, 0x1600, 0x1600, 0x1700, 0x1700, 0x1000, 0x1300, 0x1300, 0x1400, 0x1400},
		{0x1900, 0x1900, 0x1A00, 0x1A00, 0x1D00, 0x1D00, 0x1E00, 0x1E00, 0x1F00, 0x1F00, 0x1800, 0x1B00, 0x1B00, 0x1C00, 0x1C00},
	};
	private static final short[] ROWBASE = {0x40, 0x60, 0x40, 0x60, 0x40, 0x60, 0x40, 0x60, 0x40, 0x60, 0x40, 0x40, 0x60, 0x40, 0x60};
	public static final short[][] COL0_LOWBYTE = new short[8][ROWBASE.length];

	static
	{
		for (int color = 0; color < COL0_LOWBYTE.length; color++)
		{
			for (int row = 0; row < ROWBASE.length; row++)
				COL0_LOWBYTE[color][row] = (short)(ROWBASE[row] | (color << 1));
		}
	}

	// basic characters that differ from ASCII
	private static final char[][] BASICCHARACTERS = {
		{0x2A, '\u00E1'}, {0x5C, '\u00E9'}, {0x5E, '\u00ED'}, {0x5F, '\u00F3'}, {0x60, '\u00FA'},
		{0x7B, '\u00E7'}, {0x7C, '\u00F7'}, {0x7D, '\u00D1'}, {0x7E, '\u00F1'}, {0x7F, '\u2588'},
	};

	// special characters (first byte 0x11) and extended characters (first bytes 0x12, 0x13), second bytes from 0x30 and 0x20
	private static final String SPECIALCHARACTERS = "\u00AE\u00B0\u00BD\u00BF\u2122\u00A2\u00A3\u266A\u00E0 \u00E8\u00E2\u00EA\u00EE\u00F4\u00FB";
	private static final String EXTENDEDCHARACTERS12 = "\u00C1\u00C9\u00D3\u00DA\u00DC\u00FC\u2018\u00A1*'\u2500\u00A9\u2120\u2022\u201C\u201D\u00C0\u00C2\u00C7\u00C8\u00CA\u00CB\u00EB\u00CE\u00CF\u00EF\u00D4\u00D9\u00F9\u00DB\u00AB\u00BB";
	private static final String EXTENDEDCHARACTERS13 = "\u00C3\u00E3\u00CD\u00CC\u00EC\u00D2\u00F2\u00D5\u00F5{}\\^_|~\u00C4\u00E4\u00D6\u00F6\u00DF\u00A5\u00A4\u2502\u00C5\u00E5\u00D8\u00F8\u250C\u2510\u2514\u2518";

	// sets the high bit so the byte has odd parity
	public static byte calcParity(byte b)
	{
		int value = b & 0x7F;
		return (byte)((Integer.bitCount(value) % 2 == 0) ? (value | 0x80) : value);
	}

	// true if both bytes of the code pair have odd parity
	public static boolean checkParity(short command)
	{
		return Integer.bitCount((command >> 8) & 0xFF) % 2 == 1 && Integer.bitCount(command & 0xFF) % 2 == 1;
	}

	public static Character cea608CharToCharUTF8(short b)
	{
		int code = b & 0x7F;
		if (code < 0x20)
			return null;
		for (char[] basic : BASICCHARACTERS)
		{
			if (basic[0] == code)
				return Character.valueOf(basic[1]);
		}
		return Character.valueOf((char)code);
	}

	public static Character cea608ExtendedCharacterToUTF8(short command)
	{
		int b1 = (command >> 8) & 0x77;
		int b2 = command & 0x7F;
		if (b1 == 0x11 && b2 >= 0x30 && b2 <= 0x3F)
			return Character.valueOf(SPECIALCHARACTERS.charAt(b2 - 0x30));
		if (b1 == 0x12 && b2 >= 0x20 && b2 <= 0x3F)
			return Character.valueOf(EXTENDEDCHARACTERS12.charAt(b2 - 0x20));
		if (b1 == 0x13 && b2 >= 0x20 && b2 <= 0x3F)
			return Character.valueOf(EXTENDEDCHARACTERS13.charAt(b2 - 0x20));
		return null;
	}

	// standard character shown by decoders that do not know a special or extended character
	private static byte fallbackCharacter(char ch)
	{
		String base = Normalizer.normalize(String.valueOf(ch), Normalizer.Form.NFD);
		char fallback = base.length() > 0 ? base.charAt(0) : ' ';
		return (fallback >= 0x20 && fallback < 0x7F && encodeBasic(fallback) >= 0) ? (byte)fallback : 0x20;
	}

	private static int encodeBasic(char ch)
	{
		for (char[] basic : BASICCHARACTERS)
		{
			if (basic[1] == ch)
				return basic[0];
			if (basic[0] == ch)
				return -1;
		}
		return (ch >= 0x20 && ch < 0x7F) ? ch : -1;
	}

	/**
	 * Encodes the character at index of the line: one byte for a basic character, or a standard character followed
	 * by the two byte code of a special or extended character. Characters that CEA-608 does not hold give no bytes.
	 */
	public static byte[] charUTF8ToCAE608(String line, int index, String characterSet, int channelNum)
	{
		char ch = line.charAt(index);
		int basic = encodeBasic(ch);
		if (basic >= 0)
			return new byte[]{(byte)basic};

		int channelBit = (channelNum & 0x01) << 3;
		int pos = SPECIALCHARACTERS.indexOf(ch);
		if (pos >= 0 && ch != ' ')
			return new byte[]{fallbackCharacter(ch), (byte)(0x11 | channelBit), (byte)(0x30 + pos)};
		pos = EXTENDEDCHARACTERS12.indexOf(ch);
		if (pos >= 0)
			return new byte[]{fallbackCharacter(ch), (byte)(0x12 | channelBit), (byte)(0x20 + pos)};
		pos = EXTENDEDCHARACTERS13.indexOf(ch);
		if (pos >= 0)
			return new byte[]{fallbackCharacter(ch), (byte)(0x13 | channelBit), (byte)(0x20 + pos)};
		return new byte[0];
	}
}
