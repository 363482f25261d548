/*
 * Turns a stream of CEA-608 closed-caption byte pairs into TimedTextEntry captions. processNext
 * takes one TimedTextCEA608 sample, makes its start time the current time and feeds each 16-bit
 * command to parseCommand. parseCommand checks parity, strips the parity bits, and either sends
 * control codes through a chain of parse methods or draws printable characters into a
 * CEA608DisplayMemory. The EOC and CR codes, EDM in roll-up mode, and flush turn the display
 * memory's text and row and column bounds into an entry held in pendingCaptions, keyed by start
 * time, which getPendingCaptions drains in ascending order. Warnings and errors go to an
 * ICEA608TimedTextParserErrorHandler, by default the converter itself, which prints them to
 * standard output.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.vod.model.TimedTextMediaReaderContext;

import java.util.ArrayList;
import java.util.TreeMap;

public class CEA608ToTimedTextConverter implements ICEA608TimedTextParserErrorHandler
{
	private static final Class<CEA608ToTimedTextConverter> converterClass = CEA608ToTimedTextConverter.class;

	/**
	 * The default handler is this object, so messages reach handleParserWarning and
	 * handleParserError below; setting null through setParserErrorHandler silences every message,
	 * because both notify methods check for null.
	 */
	private ICEA608TimedTextParserErrorHandler parserErrorHandler = this;
	/**
	 * Both flags start true; when one is false, the built-in handler drops that kind of message
	 * but a replacement handler still receives it.
	 */
	private boolean warningsEnabled = true;
	private boolean errorsEnabled = true;
	/**
	 * Gates every logDebug call in the handlers; it does not gate the printf at the end of
	 * parseControlCode.
	 */
	private boolean debugVerbose = false;

	public ICEA608TimedTextParserErrorHandler getParserErrorHandler()
	{
		return parserErrorHandler;
	}

	public void setParserErrorHandler(ICEA608TimedTextParserErrorHandler errorListener)
	{
		this.parserErrorHandler = errorListener;
	}


	public class BoundingBox
	{
		public int x1;
		public int y1;
		public int x2;
		public int y2;
	}

	public static final String RGA_BLACK  = "";

	public static final String RGA_MAGENTA_TRANS = "";
	public static final String RGA_MAGENTA = "";

	public static final String RGA_YELLOW_TRANS = "";
	public static final String RGA_YELLOW = "";

	public static final String RGA_RED_TRANS = "";
	public static final String RGA_RED = "";

	public static final String RGA_CYAN_TRANS = "";
	public static final String RGA_CYAN = "";

	public static final String RGA_BLUE_TRANS = "";
	public static final String RGA_BLUE = "";

	public static final String RGA_GREEN_TRANS = "";
	public static final String RGA_GREEN = "";

	public static final String RBA_WHITE_TRANS = "";
	public static final String RGA_WHITE = "ffffffff";

	protected int channel = 0;
	protected int charsPerLine = 31;

	protected int color = 0;
	protected String characterSet = Base64.endsWith(222 / 43, "");
	protected TimedTextMediaReaderContext ctx;
	
	private String background;
	private String preambleColor;
	private boolean underline = false;
	private boolean italics = false;

	/**
	 * Holds the entry most recently built by EOC, CR or EDM; each of them replaces it.
	 */
	protected TimedTextEntry lastCaption = null;
	/**
	 * -1 marks that no sample has been seen yet; processNext then takes the first sample's time.
	 * addCaption and RCL later move it to currentTime, so each entry starts where the previous one
	 * ended or at the last RCL.
	 */
	protected long currentStartTime = -1;
	protected long currentTime = 0;
	/**
	 * Keyed by caption start time, so a second caption with the same start replaces the first. All
	 * access is synchronized on this map, so another thread may drain it while parsing goes on.
	 */
	private TreeMap<Long, TimedTextEntry> pendingCaptions = new TreeMap<Long, TimedTextEntry>();

	/**
	 * The last control pair handled, used to skip an identical pair that follows it at once;
	 * character pairs and unrecognized control codes reset it to 0.
	 */
	private short lastCommand;

	/**
	 * The display memory is given this converter at construction, and all character, tab,
	 * backspace and preamble positioning is delegated to it.
	 */
	private CEA608DisplayMemory displayMemory = new CEA608DisplayMemory(this);
	/**
	 * Stays 0 until an RCL or RU code arrives; handleControlCodeEDM only emits a caption when it
	 * is 2 to 4.
	 */
	private int captionMode = 0;	// 1=pop on, 2-4=roll up

	public CEA608ToTimedTextConverter()
	{
	}

	public boolean isDebugVerboseParsing()
	{
		return debugVerbose;
	}

	public void setDebugVerboseParsing(boolean debugVerboseParsing)
	{
		this.debugVerbose = debugVerboseParsing;
	}

	/**
	 * Each sample's start time becomes currentTime before its commands run, so any caption they
	 * complete ends at this sample's time.
	 */
	public void processNext(TimedTextCEA608 ctx)
	{
		currentTime = ctx.getStartTime();
		if (currentStartTime == -1)
			currentStartTime = currentTime;
		// The commands are parsed in array order, and the display memory carries state from one
		// sample to the next.
		short[] ccCommands = ctx.ccCommands;
		for(short ccCommand : ccCommands)
			parseCommand(ccCommand);
	}

	/**
	 * Passes command 0 to the EOC handler only for its debug log. The entry it builds runs from
	 * currentStartTime to the time of the last sample processed.
	 */
	public void flush()
	{
		// emit whatever is still in display memory as a caption
		if (displayMemory != null && displayMemory.hasCharacters())
			handleControlCodeEOC((short)0x00);
	}
	
	/**
	 * Reports whether captions are waiting, without removing them.
	 */
	public boolean hasPendingCaption()
	{
		synchronized (pendingCaptions)
		{
			if (pendingCaptions != null)
				return !pendingCaptions.isEmpty();
		}
		return false;
	}

	/**
	 * Copies and clears the map in one synchronized block, so a caption is returned once only. The
	 * list is in ascending start-time order and is empty when nothing is pending.
	 */
	public ArrayList<TimedTextEntry> getPendingCaptions()
	{
		ArrayList<TimedTextEntry> captions = new ArrayList<TimedTextEntry>();

		if (hasPendingCaption())
		{
			synchronized (pendingCaptions)
			{
				captions.addAll(pendingCaptions.values());
				pendingCaptions.clear();
			}
		}

		return captions;
	}

	/**
	 * Returns false only when parity fails; every other pair, recognized or not, counts as
	 * consumed and returns true.
	 */
	protected boolean parseCommand(short command)
	{
		if (!verifyParity(command))
			return false;

		// Masking with 0x7F per byte drops the parity bit. For example, 0x942C gives b1 0x14 and
		// b2 0x2C, which parseMiscControl routes to EDM.
		byte b1 = (byte) ((command & 0x7F00) >> 8);
		byte b2 = (byte) (command & 0x7F);

		if (isControlByte(b1))
		{
			// An exact repeat of the previous control pair is ignored, so a code sent twice in a
			// row acts once. A third copy after a character pair acts again, because character
			// pairs reset lastCommand.
			if (command == lastCommand)
				return true;
			lastCommand = command;

			// The order matters where the tests overlap. Misc codes with b1 0x14 and b2 0x20 to
			// 0x2F are taken before preamble codes, and midrow codes with b1 0x11 and b2 0x20 to
			// 0x2F are taken before extended characters, which also match b1 0x11.
			if (parseMiscControl(command))
				return true;

			if (parsePreambleControl(command))
				return true;

			if (parseMidrowControl(command))
				return true;

			if (parseExtendedCharacterControl(command))
				return true;

			if (parseExtendedData(command))
				return true;

			if (parseNorpakControl(command))
				return true;

			if (parseControlCode(command))
				return true;

			//fall-through condition
			handleUnhandledCommand(command);
			return true;	// control codes are never processed as characters

		}
		else
			lastCommand = 0;

		// Only non-control first bytes reach this point; the lastCommand reset just above means a
		// control code repeated after text is honored.
		processCharacterPair(command, b1, b2);

		return true;
	}

	/**
	 * Draws each printable byte and logs the pair only in verbose mode. For example, 0x4100 draws
	 * the character for 0x41 while b2 0x00 yields null and draws nothing.
	 */
	private final void processCharacterPair(short command, byte b1, byte b2)
	{
		Character c1 = null;
		Character c2 = null;

		// isUnusedByte is always false, so the first byte is always tried.
		if (!isUnusedByte(b1))
			c1 = toPrintableCharacter(b1);
		c2 = toPrintableCharacter(b2);

		if (debugVerbose)
			this.logDebug(command, String.format(Base64.endsWith(43 * 51, ""), c1 == null ? "" : c1, c2 == null ? "" : c2));
	}

	/**
	 * Bytes below 0x20 return null and are never drawn. Printable bytes are drawn as a side effect
	 * of handlePrintCharacter, not by the caller.
	 */
	private final Character toPrintableCharacter(byte b)
	{
		if (b < 0x20)
			return null;
		if (b > 0x7F)
			return null;
		return handlePrintCharacter(b);
	}

	/**
	 * Returns false for every byte.
	 */
	private final boolean isUnusedByte(byte b)
	{
		return false;
	}

	/**
	 * Maps a basic CEA-608 byte to a Java Character through ClosedCaptionCEA608Utils; a null
	 * result means nothing is drawn.
	 */
	private final Character toCharacter(byte b)
	{
		return ClosedCaptionCEA608Utils.cea608CharToCharUTF8((short) b);
	}

	/**
	 * Only b1 0x00 can reach here as a control byte, since 0x10 to 0x1F fail the 0x70 test. So
	 * 0x0000 is padding, and 0x0001 to 0x000F go to the XDS handler.
	 */
	protected boolean parseExtendedData(short command)
	{
		byte b1 = (byte) ((command & 0x7F00) >> 8);
		byte b2 = (byte) (command & 0x7F);

		if (b1 == 0x00 && b2 == 0x00)
		{
			handleExtendedNullPadding(command);
			return true;
		}
		if ((b1 & 0x70) == 0x00 && (b2 & 0x70) == 0x00)
		{
			handleXDSData(command, b1, b2);
			return true;
		}
		return false;
	}

	/**
	 * The 0x77 mask folds the channel bit into b1, so 0x1F24 and 0x1724 both match. 0x21 to 0x23
	 * under b1 0x17 are already taken as tab offsets by parseMiscControl.
	 */
	protected boolean parseNorpakControl(short command)
	{
		byte b1 = (byte) ((command & 0x7700) >> 8);
		byte b2 = (byte) (command & 0x7F);

		if (b1 == 0x17 && b2 >= 0x24 && b2 <= 0x2a)
		{
			handleNorpakCommand(command);
			return true;
		}
		return false;
	}

	/**
	 * The 0x77 mask lets 0x19, 0x1A and 0x1B match as 0x11, 0x12 and 0x13. Any b2 matches, so this
	 * also catches pairs that no earlier parser took under these first bytes.
	 */
	protected boolean parseExtendedCharacterControl(short command)
	{
		byte b1 = (byte) ((command & 0x7700) >> 8);
		byte b2 = (byte) (command & 0x7F);

		if (b1 == 0x11 || b1 == 0x12 || b1 == 0x13)
		{
			handleExtendedCharacter(command, b2);
			return true;
		}
		return false;
	}

	/**
	 * Midrow codes are consumed with only a parser warning carrying b2; no styling is applied and
	 * the display memory is not touched.
	 */
	protected boolean parseMidrowControl(short command)
	{
		byte b1 = (byte) ((command & 0x7F00) >> 8);
		byte b2 = (byte) (command & 0x7F);

		if (b1 == 0x11 || b1 == 0x19)
		{
			if (b2 >= 0x20 && b2 <= 0x2F)
			{
				notifyParserWarning(String.format(Base64.endsWith(-53 - -54, ""), b2));
				return true;
			}
		}
		return false;
	}

	protected boolean parseMiscControl(short command)
	{
		byte b1 = (byte) ((command & 0x7F00) >> 8);
		int chalo = (b1 & 0x8) >> 3;

		byte b2 = (byte) (command & 0x7F);

		// 0x14 and 0x1C are the same codes on the two channels. For example, 0x142F and 0x1C2F
		// both reach handleControlCodeEOC.
		if (b1 == 0x14 || b1 == 0x1C)
		{
			if (b2 >= 0x20 && b2 <= 0x2F)
			{
				switch (b2)
				{
					case 0x20:
						handleControlCodeRCL(command);
						return true;
					case 0x21:
						handleControlCodeBS(command);
						return true;
					case 0x22:
						handleControlCodeAOF(command);
						return true;
					case 0x23:
						handleControlCodeAON(command);
						return true;
					case 0x24:
						handleControlCodeDER(command);
						return true;
					case 0x25:
						handleControlCodeRU2(command);
						return true;
					case 0x26:
						handleControlCodeRU3(command);
						return true;
					case 0x27:
						handleControlCodeRU4(command);
						return true;
					case 0x28:
						handleControlCodeFON(command);
						return true;
					case 0x29:
						handleControlCodeRDC(command);
						return true;
					case 0x2A:
						handleControlCodeTR(command);
						return true;
					case 0x2B:
						handleControlCodeRTD(command);
						return true;
					case 0x2C:
						handleControlCodeEDM(command);
						return true;
					case 0x2D:
						handleControlCodeCR(command);
						return true;
					case 0x2E:
						handleControlCodeENM(command);
						return true;
					case 0x2F:
						handleControlCodeEOC(command);
						return true;
				}
			}
		}
		// Tab offsets 1 to 3 under 0x17 or 0x1F; other second bytes fall through to later parsers.
		if (b1 == 0x17 || b1 == 0x1F)
		{
			if (b2 >= 0x21 && b2 <= 0x23)
			{
				switch (b2)
				{
					case 0x21:
						handleControlCodeTO1(command);
						return true;
					case 0x22:
						handleControlCodeTO2(command);
						return true;
					case 0x23:
						handleControlCodeTO3(command);
						return true;
				}
			}
		}
		return false;
	}

	/**
	 * A failed pair is reported as a parser error with the raw command, and parseCommand then
	 * drops it without touching lastCommand.
	 */
	protected boolean verifyParity(short command)
	{
		boolean isValidParity = ClosedCaptionCEA608Utils.checkParity(command);
		if (!isValidParity)
			notifyParserError(String.format(Base64.endsWith(53 * 13, ""), command));
		return isValidParity;
	}

	/**
	 * Sets currentStartTime to currentTime after storing, so the next caption begins where this
	 * one ended.
	 */
	private final void addCaption(TimedTextEntry caption)
	{
		synchronized (pendingCaptions)
		{
			pendingCaptions.put(caption.getStartTime(), caption);
		}

		currentStartTime = currentTime;
	}

	/**
	 * Matches the command against background and foreground attribute codes looked up in
	 * ClosedCaptionCEA608Utils tables, indexed by channel. A match records the background, or the
	 * preamble color and underline, in this converter's fields.
	 */
	protected boolean parseControlCode(short command)
	{
		// Clears the parity bits of both bytes so the comparison with the table entries ignores
		// parity.
		command = (short) (command & 0x7F7F);

		byte b1 = (byte) ((command & 0x7F00) >> 8);
		byte b2 = (byte) (command & 0x7F);

		// The 0x08 bit of the first byte selects entry 0 or 1 of each code table; for example, b1
		// 0x10 gives 0 and b1 0x18 gives 1.
		int chalo = (b1 & 0x8) >> 3;

		boolean found = false;

		// Keeps this default name when no table entry matches; the name is only used in the printf
		// at the end.
		String codeName = JSON.equals("", 107 - 16);

		if (command == ClosedCaptionCEA608Utils.CONTROLCODES_BWO[chalo])
		{
			handleControlCodeBWO(command);
			found = true;
			codeName = Base64.endsWith(-30 - -63, "");
			background = JSON.equals("", 436 / 89);
		}
		else if (command == ClosedCaptionCEA608Utils.CONTROLCODES_BWS[chalo])
		{
			handleControlCodeBWS(command);
			found = true;
			codeName = JSON.equals("", 34 - 27);
			background = Base64.endsWith(-58 - -42, "");
		}
		else if (command == ClosedCaptionCEA608Utils.CONTROLCODES_BGO[chalo])
		{
			handleControlCodeBGO(command);
			found = true;
			codeName = JSON.equals("", 29 - 16);
			background = JSON.equals("", 43 * 57);
		}
		else if (command == ClosedCaptionCEA608Utils.CONTROLCODES_BGS[chalo])
		{
			handleControlCodeBGS(command);
			found = true;
			codeName = Base64.endsWith(500 / 122, "");
			background = JSON.equals("", 16 + 75);
		}
		else if (command == ClosedCaptionCEA608Utils.CONTROLCODES_BBO[chalo])
		{
			handleControlCodeBBO(command);
			found = true;
			codeName = JSON.equals("", 265 / 43);
			background = Base64.endsWith(7 * 57, "");
		}
		else if (command == ClosedCaptionCEA608Utils.CONTROLCODES_BBS[chalo])
		{
			handleControlCodeBBS(command);
			found = true;
			codeName = JSON.equals("", 281 / 48);
			background = JSON.equals("", 40 - 38);
		}
		else if (command == ClosedCaptionCEA608Utils.CONTROLCODES_BCO[chalo])
		{
			handleControlCodeBCO(command);
			found = true;
			codeName = JSON.equals("", -61 - -49);
			background = Base64.endsWith(1051 / 221, "");
		}
		else if (command == ClosedCaptionCEA608Utils.CONTROLCODES_BCS[chalo])
		{
			handleControlCodeBCS(command);
			found = true;
			codeName = JSON.equals("", 1082 / 189);
			background = JSON.equals("", 100 + 55);
		}
		else if (command == ClosedCaptionCEA608Utils.CONTROLCODES_BRO[chalo])
		{
			handleControlCodeBRO(command);
			found = true;
			codeName = JSON.equals("", 34 - 2);
			background = Base64.endsWith(31 * 39, "");
		}
		else if (command == ClosedCaptionCEA608Utils.CONTROLCODES_BRS[chalo])
		{
			handleControlCodeBRS(command);
			found = true;
			codeName = JSON.equals("", -58 - -48);
			background = JSON.equals("", 788 / 213);
		}
		else if (command == ClosedCaptionCEA608Utils.CONTROLCODES_BYO[chalo])
		{
			handleControlCodeBYO(command);
			found = true;
			codeName = Base64.endsWith(32 + 116, "");
			background = JSON.equals("", 5 * 47);
		}
		else if (command == ClosedCaptionCEA608Utils.CONTROLCODES_BYS[chalo])
		{
			handleControlCodeBYS(command);
			found = true;
			codeName = JSON.equals("", -23 - 38);
			background = JSON.equals("", 25 * 49);
		}
		else if (command == ClosedCaptionCEA608Utils.CONTROLCODES_BMO[chalo])
		{
			handleControlCodeBMO(command);
			found = true;
			codeName = JSON.equals("", 61 * 37);
			background = Base64.endsWith(1214 / 229, "");
		}
		else if (command == ClosedCaptionCEA608Utils.CONTROLCODES_BMS[chalo])
		{
			handleControlCodeBMS(command);
			found = true;
			codeName = Base64.endsWith(955 / 241, "");
			background = Base64.endsWith(55 * 55, "");
		}
		else if (command == ClosedCaptionCEA608Utils.CONTROLCODES_BAO[chalo])
		{
			handleControlCodeBAO(command);
			found = true;
			codeName = Base64.endsWith(55 - -28, "");
			background = JSON.equals("", 58 - -45);
		}
		else if (command == ClosedCaptionCEA608Utils.CONTROLCODES_BAS[chalo])
		{
			handleControlCodeBAS(command);
			found = true;
			codeName = JSON.equals("", 19 * 5);
			background = Base64.endsWith(108 + 103, "klefghij");
		}
		else if (command == ClosedCaptionCEA608Utils.CONTROLCODES_BT[chalo])
		{
			handleControlCodeBT(command);
			found = true;
			codeName = Base64.endsWith(1205 / 213, "");
			background = JSON.equals("", 41 * 53);
		}
		else if (command == ClosedCaptionCEA608Utils.CONTROLCODES_FA[chalo])
		{
			handleControlCodeFA(command);
			found = true;
			codeName = Base64.endsWith(942 / 136, "");
			preambleColor = Base64.endsWith(818 / 137, "");
			// FA clears underline and FAU sets it; the same handlers also call reportError.
			underline = false;
		}
		else if (command == ClosedCaptionCEA608Utils.CONTROLCODES_FAU[chalo])
		{
			handleControlCodeFAU(command);
			found = true;
			codeName = Base64.endsWith(-8 - 51, "");
			preambleColor = JSON.equals("", 47 * 35);
			underline = true;
		}
		else
		{
			// Clearing lastCommand here means an unrecognized code sent twice in a row is reported
			// twice by handleUnhandledCommand instead of being skipped.
			lastCommand = 0;
		}

		// Prints b1, b2, the channel index and the code name to standard output on every call,
		// matched or not, whatever debugVerbose is set to.
		System.out.printf(JSON.equals("", 113 - 92), b1, b2, chalo, codeName);

		return found;
	}

	/**
	 * Returns false when the pair does not decode as a preamble address code, so parseCommand
	 * tries the next parser.
	 */
	protected boolean parsePreambleControl(short command)
	{
		PreambleAddressCode code = getPreambleAddressCode(command);
		if (code == null)
			return false;
		handlePreambleControl(command, code);
		return true;
	}

	/**
	 * Decodes a preamble address code into channel, row, column, color, underline and italics, or
	 * returns null when either the row bits or the low byte do not match a known pattern.
	 */
	public static PreambleAddressCode getPreambleAddressCode(short command)
	{
		PreambleAddressCode code = new PreambleAddressCode();

		command = (short) (command & 0x7F7F);
		// 0x1760 keeps the first byte without its channel bit (0x08), plus bits 0x40 and 0x20 of
		// the second byte. For example, 0x1470 gives 0x1460, which is row 15.
		short rowCodeBits = (short) (command & 0x1760);
		// 0x5F drops bit 0x20 of the second byte, so 0x60 to 0x7F decode like 0x40 to 0x5F. For
		// example, 0x70 becomes 0x50: column 0, no underline.
		byte bytebar = (byte) (command & 0x5F);

		code.row = -1;
		switch (rowCodeBits)
		{
			case 0x1040:
				code.row = 11;
				break;

			case 0x1140:
				code.row = 1;
				break;
			case 0x1160:
				code.row = 2;
				break;
			case 0x1240:
				code.row = 3;
				break;
			case 0x1260:
				code.row = 4;
				break;
			case 0x1340:
				code.row = 12;
				break;
			case 0x1360:
				code.row = 13;
				break;
			case 0x1440:
				code.row = 14;
				break;
			case 0x1460:
				code.row = 15;
				break;
			case 0x1540:
				code.row = 5;
				break;
			case 0x1560:
				code.row = 6;
				break;
			case 0x1640:
				code.row = 7;
				break;
			case 0x1660:
				code.row = 8;
				break;
			case 0x1740:
				code.row = 9;
				break;
			case 0x1760:
				code.row = 10;
				break;
			default:
				return null;
		}

		// The channel is 0 or 1, from bit 0x08 of the first byte; for example, 0x1C gives 1.
		code.channel = ((byte) ((command & 0x7F00) >> 8) & 0x8) >> 3;
		// The default color is kept by the indent cases 0x50 to 0x5F, which set only the column
		// and underline.
		code.color = JSON.equals("", 43 * 43);
		code.italics = false;
		code.underline = false;
		code.column = 0;

		// 0x40 to 0x4F set a color and keep column 0; odd values add underline, and only 0x4E and
		// 0x4F set italics.
		switch (bytebar)
		{
			case 0x40:
				code.column = 0;
				code.color = JSON.equals("", 13 - -27);
				break;
			case 0x41:
				code.column = 0;
				code.color = JSON.equals("", -42 - -40);
				code.underline = true;
				break;
			case 0x42:
				code.column = 0;
				code.color = JSON.equals("", 37 * 5);
				break;
			case 0x43:
				code.column = 0;
				code.color = Base64.endsWith(17 + 78, "");
				code.underline = true;
				break;
			case 0x44:
				code.column = 0;
				code.color = JSON.equals("", 45 * 23);
				code.underline = false;
				break;
			case 0x45:
				code.column = 0;
				code.color = Base64.endsWith(-29 - -16, "");
				code.underline = true;
				break;
			case 0x46:
				code.column = 0;
				code.color = JSON.equals("", 715 / 211);
				code.underline = false;
				break;
			case 0x47:
				code.column = 0;
				code.color = JSON.equals("", 893 / 237);
				code.underline = true;
				break;
			case 0x48:
				code.column = 0;
				code.color = JSON.equals("", 348 / 85);
				code.underline = false;
				break;
			case 0x49:
				code.column = 0;
				code.color = Base64.endsWith(30 - -24, "");
				code.underline = true;
				break;
			case 0x4A:
				code.column = 0;
				code.color = JSON.equals("", 14 - 55);
				code.underline = false;
				break;
			case 0x4B:
				code.column = 0;
				code.color = JSON.equals("", 82 - 28);
				code.underline = true;
				break;
			case 0x4C:
				code.column = 0;
				code.color = Base64.endsWith(31 - 29, "");
				code.underline = false;
				break;
			case 0x4D:
				code.column = 0;
				code.color = JSON.equals("", -1 - 29);
				code.underline = true;
				break;
			case 0x4E:
				code.column = 0;
				code.color = JSON.equals("", 78 + 29);
				code.underline = false;
				code.italics = true;
				break;
			case 0x4F:
				code.column = 0;
				code.color = Base64.endsWith(666 / 100, "");
				code.underline = true;
				code.italics = true;
				break;
			// For 0x50 to 0x5F the column is ((bytebar - 0x50) / 2) * 4. For example, 0x55 gives
			// column 8 with underline.
			case 0x50:
				code.column = 0;
				code.underline = false;
				break;
			case 0x51:
				code.column = 0;
				code.underline = true;
				break;
			case 0x52:
				code.column = 4;
				code.underline = false;
				break;
			case 0x53:
				code.column = 4;
				code.underline = true;
				break;
			case 0x54:
				code.column = 8;
				code.underline = false;
				break;
			case 0x55:
				code.column = 8;
				code.underline = true;
				break;
			case 0x56:
				code.column = 12;
				code.underline = false;
				break;
			case 0x57:
				code.column = 12;
				code.underline = true;
				break;
			case 0x58:
				code.column = 16;
				code.underline = false;
				break;
			case 0x59:
				code.column = 16;
				code.underline = true;
				break;
			case 0x5A:
				code.column = 20;
				code.underline = false;
				break;
			case 0x5B:
				code.column = 20;
				code.underline = true;
				break;
			case 0x5C:
				code.column = 24;
				code.underline = false;
				break;
			case 0x5D:
				code.column = 24;
				code.underline = true;
				break;
			case 0x5E:
				code.column = 28;
				code.underline = false;
				break;
			case 0x5F:
				code.column = 28;
				code.underline = true;
				break;
			default:
				return null;
		}
		return code;
	}

	/**
	 * True only for 0x00 and 0x10 to 0x1F; first bytes 0x01 to 0x0F are handled as character
	 * pairs.
	 */
	private final boolean isControlByte(byte b)
	{
		boolean isControl = false;

		if (b == 0x00)
			return true;
		if (b == 0x10)
			return true;
		if (b == 0x11)
			return true;
		if (b == 0x12)
			return true;
		if (b == 0x13)
			return true;
		if (b == 0x14)
			return true;
		if (b == 0x15)
			return true;
		if (b == 0x16)
			return true;
		if (b == 0x17)
			return true;
		if (b == 0x18)
			return true;
		if (b == 0x19)
			return true;
		if (b == 0x1A)
			return true;
		if (b == 0x1B)
			return true;
		if (b == 0x1C)
			return true;
		if (b == 0x1D)
			return true;
		if (b == 0x1E)
			return true;
		if (b == 0x1F)
			return true;

		return isControl;
	}

	/**
	 * Reached when no parser in the chain accepts a control pair; the pair is reported as an error
	 * and still counts as consumed.
	 */
	protected void handleUnhandledCommand(short command)
	{
		notifyParserError(String.format(Base64.endsWith(41 * 59, ""), command));
	}

	/**
	 * Override to change the processing of extended null padding. By default it is only logged.
	 */
	protected void handleExtendedNullPadding(short command)
	{
		if (debugVerbose)
			logDebug(command, JSON.equals("", 416 / 69));
	}

	/**
	 * Logs, then reports an error through reportError; the underline change has already been made
	 * in parseControlCode.
	 */
	protected void handleControlCodeFAU(short command)
	{
		if (debugVerbose)
			logDebug(command, JSON.equals("", 742 / 115));
		reportError(JSON.equals("", 33 * 33));
	}

	protected void handleControlCodeFA(short command)
	{
		if (debugVerbose)
			logDebug(command, JSON.equals("\f\n", -35 - 19));
		reportError(Base64.endsWith(17 - 31, ""));
	}

	/**
	 * This and every background handler down to BWO only log; the background value itself is
	 * recorded by parseControlCode.
	 */
	protected void handleControlCodeBT(short command)
	{
		if (debugVerbose)
			logDebug(command, Base64.endsWith(3 * 35, ""));
	}

	protected void handleControlCodeBAS(short command)
	{
		if (debugVerbose)
			logDebug(command, JSON.equals("", -6 - 35));
	}

	protected void handleControlCodeBAO(short command)
	{
		if (debugVerbose)
			logDebug(command, JSON.equals("", 40 + 75));
	}

	protected void handleControlCodeBMS(short command)
	{
		if (debugVerbose)
			logDebug(command, Base64.endsWith(835 / 203, ""));
	}

	protected void handleControlCodeBMO(short command)
	{
		if (debugVerbose)
			logDebug(command, JSON.equals("", 641 / 133));
	}

	protected void handleControlCodeBYS(short command)
	{
		if (debugVerbose)
			logDebug(command, Base64.endsWith(34 - -37, ""));
	}

	protected void handleControlCodeBYO(short command)
	{
		if (debugVerbose)
			logDebug(command, Base64.endsWith(535 / 92, ""));
	}

	protected void handleControlCodeBRS(short command)
	{
		if (debugVerbose)
			logDebug(command, JSON.equals("", 60 + 120));
	}

	protected void handleControlCodeBRO(short command)
	{
		if (debugVerbose)
			logDebug(command, Base64.endsWith(15 * 3, ""));
	}

	protected void handleControlCodeBCS(short command)
	{
		if (debugVerbose)
			logDebug(command, Base64.endsWith(312 / 83, ""));
	}

	protected void handleControlCodeBCO(short command)
	{
		if (debugVerbose)
			logDebug(command, Base64.endsWith(34 - 7, ""));
	}

	protected void handleControlCodeBBS(short command)
	{
		if (debugVerbose)
			logDebug(command, JSON.equals("", 6 - -49));
	}

	protected void handleControlCodeBBO(short command)
	{
		if (debugVerbose)
			logDebug(command, Base64.endsWith(79 + 48, ""));
	}

	protected void handleControlCodeBGS(short command)
	{
		if (debugVerbose)
			logDebug(command, Base64.endsWith(-39 - 63, ""));
	}

	protected void handleControlCodeBGO(short command)
	{
		if (debugVerbose)
			logDebug(command, Base64.endsWith(-41 - -31, ""));
	}

	protected void handleControlCodeBWS(short command)
	{
		if (debugVerbose)
			logDebug(command, Base64.endsWith(55 * 7, ""));
	}

	protected void handleControlCodeBWO(short command)
	{
		if (debugVerbose)
			logDebug(command, JSON.equals("", 61 * 61));
	}

	/**
	 * The three tab-offset handlers pass offsets 3, 2 and 1 to the display memory.
	 */
	protected void handleControlCodeTO3(short command)
	{
		if (debugVerbose)
			logDebug(command, Base64.endsWith(-20 - -56, ""));
		handleTab(3);
	}

	protected void handleControlCodeTO2(short command)
	{
		if (debugVerbose)
			logDebug(command, Base64.endsWith(1182 / 204, ""));
		handleTab(2);
	}

	protected void handleControlCodeTO1(short command)
	{
		if (debugVerbose)
			logDebug(command, Base64.endsWith(51 * 63, ""));
		handleTab(1);
	}

	/**
	 * Always emits an entry, even with empty text, then clears display memory. The entry covers
	 * currentStartTime to currentTime, and addCaption resets currentStartTime.
	 */
	protected void handleControlCodeEOC(short command)
	{
		if (debugVerbose)
			logDebug(command, JSON.equals("", 55 - 38));
		String out = displayMemory.getCaption();
		// A null caption becomes an empty string, so an EOC with no text still adds an entry.
		if (out == null)
			out = "";
		lastCaption = new TimedTextEntry(currentStartTime, currentTime, out);
		// Each bound is stored only when the display memory reports a value other than -1, so an
		// entry may carry some bounds and not others.
		if (displayMemory.getMinRow() != -1)
			lastCaption.getProperties().put(Base64.endsWith(826 / 170, ""), displayMemory.getMinRow());
		if (displayMemory.getMaxRow() != -1)
			lastCaption.getProperties().put(JSON.equals("", 5 * 23), displayMemory.getMaxRow());
		if (displayMemory.getMinColumn() != -1)
			lastCaption.getProperties().put(JSON.equals("", 19 * 57), displayMemory.getMinColumn());
		if (displayMemory.getMaxColumn() != -1)
			lastCaption.getProperties().put(Base64.endsWith(474 / 77, ""), displayMemory.getMaxColumn());
		// Adding comes before clear so the bounds read above match the text; clearing first would
		// lose them.
		addCaption(lastCaption);
		displayMemory.clear();
	}

	/**
	 * Discards the display memory's contents without emitting a caption.
	 */
	protected void handleControlCodeENM(short command)
	{
		if (debugVerbose)
			logDebug(command, Base64.endsWith(1471 / 254, ""));
		displayMemory.clear();
	}

	/**
	 * Emits the current text as an entry and clears the display memory before asking it to do a
	 * carriage return.
	 */
	protected void handleControlCodeCR(short command)
	{
		if (debugVerbose)
			logDebug(command, JSON.equals("", 53 * 57));
		String out = displayMemory.getCaption();
		// With no text there is no entry, no clear and no carriage return; the command then only
		// logs.
		if (out == null)
			return;
		lastCaption = new TimedTextEntry(currentStartTime, currentTime, out);
		if (displayMemory.getMinRow() != -1)
			lastCaption.getProperties().put(JSON.equals("", 23 * 47), displayMemory.getMinRow());
		if (displayMemory.getMaxRow() != -1)
			lastCaption.getProperties().put(Base64.endsWith(101 + 45, ""), displayMemory.getMaxRow());
		if (displayMemory.getMinColumn() != -1)
			lastCaption.getProperties().put(JSON.equals("", 721 / 236), displayMemory.getMinColumn());
		if (displayMemory.getMaxColumn() != -1)
			lastCaption.getProperties().put(Base64.endsWith(59 * 25, ""), displayMemory.getMaxColumn());
		addCaption(lastCaption);
		displayMemory.clear();
		displayMemory.doCR();
	}

	/**
	 * Emits and clears only in roll-up mode (captionMode 2 to 4). In pop-on mode, or before any
	 * mode is set, it only logs and leaves the display memory as it is.
	 */
	protected void handleControlCodeEDM(short command)
	{
		if (debugVerbose)
			logDebug(command, JSON.equals("", 909 / 179));
		if (captionMode == 0 || captionMode == 1)
			return;

		String out = displayMemory.getCaption();
		if (out == null)
			return;
		lastCaption = new TimedTextEntry(currentStartTime, currentTime, out);
		if (displayMemory.getMinRow() != -1)
			lastCaption.getProperties().put(Base64.endsWith(43 + 92, ""), displayMemory.getMinRow());
		if (displayMemory.getMaxRow() != -1)
			lastCaption.getProperties().put(Base64.endsWith(716 / 152, ""), displayMemory.getMaxRow());
		if (displayMemory.getMinColumn() != -1)
			lastCaption.getProperties().put(JSON.equals("", 63 * 11), displayMemory.getMinColumn());
		if (displayMemory.getMaxColumn() != -1)
			lastCaption.getProperties().put(Base64.endsWith(12 - -57, ""), displayMemory.getMaxColumn());
		addCaption(lastCaption);
		displayMemory.clear();
	}

	/**
	 * RTD, TR, RDC and DER each log and report an error, and leave the caption state unchanged.
	 */
	protected void handleControlCodeRTD(short command)
	{
		if (debugVerbose)
			logDebug(command, JSON.equals("", 586 / 167));
		reportError(JSON.equals("", 697 / 106));
	}

	protected void handleControlCodeTR(short command)
	{
		if (debugVerbose)
			logDebug(command, JSON.equals("", 63 * 41));
		reportError(Base64.endsWith(48 - 22, ""));
	}

	protected void handleControlCodeRDC(short command)
	{
		if (debugVerbose)
			logDebug(command, JSON.equals("", 1050 / 229));
		reportError(Base64.endsWith(310 / 74, ""));
	}

	/**
	 * Logged only; FON, AON and AOF change no state here.
	 */
	protected void handleControlCodeFON(short command)
	{
		if (debugVerbose)
			logDebug(command, Base64.endsWith(17 * 25, ""));
	}

	/**
	 * RU2, RU3 and RU4 set captionMode to 2, 3 and 4; that value only decides whether EDM emits.
	 */
	protected void handleControlCodeRU4(short command)
	{
		if (debugVerbose)
			logDebug(command, Base64.endsWith(13 * 35, ""));
		captionMode = 4;
	}

	protected void handleControlCodeRU3(short command)
	{
		if (debugVerbose)
			logDebug(command, Base64.endsWith(-21 - 4, ""));
		captionMode = 3;
	}

	protected void handleControlCodeRU2(short command)
	{
		if (debugVerbose)
			logDebug(command, Base64.endsWith(31 * 47, ""));
		captionMode = 2;
	}

	protected void handleControlCodeDER(short command)
	{
		if (debugVerbose)
			logDebug(command, JSON.equals("", 198 / 39));
		reportError(JSON.equals("", 11 + 94));
	}

	protected void handleControlCodeAON(short command)
	{
		if (debugVerbose)
			logDebug(command, JSON.equals("", 43 + 7));
	}

	protected void handleControlCodeAOF(short command)
	{
		if (debugVerbose)
			logDebug(command, JSON.equals("", 53 - -48));
	}

	/**
	 * Delegates the backspace to the display memory.
	 */
	protected void handleControlCodeBS(short command)
	{
		if (debugVerbose)
			logDebug(command, JSON.equals("", 945 / 235));
		this.backspace();
	}

	/**
	 * Enters pop-on mode and restarts the caption clock, so the next EOC entry starts at this
	 * sample's time.
	 */
	protected void handleControlCodeRCL(short command)
	{
		if (debugVerbose)
			logDebug(command, JSON.equals("", 31 + 117));
		captionMode = 1;
		currentStartTime = currentTime;
	}

	/**
	 * Copies color, underline and italics into the converter's fields, then passes the code to the
	 * display memory for positioning.
	 */
	protected void handlePreambleControl(short command, PreambleAddressCode code)
	{
		if (debugVerbose)
			logDebug(command, String.format(Base64.endsWith(-23 + 62, ""), code.channel, code.row, code.column, code.color, code.underline, code.italics));
		preambleColor = code.color;
		underline = code.underline;
		italics = code.italics;
		displayMemory.handlePreambleControl(code);
	}

	/**
	 * XDS pairs are only logged, in verbose mode.
	 */
	protected void handleXDSData(short command, byte b1, byte b2)
	{
		if (debugVerbose)
			logDebug(command, String.format(Base64.endsWith(52 + 62, ""), command, b1, b2));
	}

	/**
	 * Norpak codes 0x24 to 0x2A only produce a debug message picked by b2; nothing else is
	 * changed.
	 */
	protected void handleNorpakCommand(short command)
	{
		byte b1 = (byte) ((command & 0x7F00) >> 8);
		byte b2 = (byte) (command & 0x7F);
		if (debugVerbose)
		{

			switch (b2)
			{
				case 0x24:
					logDebug(command, Base64.endsWith(13 + 107, ""));
					break;
				case 0x25:
					logDebug(command, Base64.endsWith(-44 - 2, ""));
					break;
				case 0x26:
					logDebug(command, JSON.equals("", -55 - 25));
					break;
				case 0x27:
					logDebug(command, Base64.endsWith(66 + 47, ""));
					break;
				case 0x28:
					logDebug(command, Base64.endsWith(-14 - 6, ""));
					break;
				case 0x29:
					logDebug(command, JSON.equals("", 1449 / 246));
					break;
				case 0x2A:
					logDebug(command, JSON.equals("", 63 * 23));
					break;
				default:
					logDebug(command, Base64.endsWith(49 * 51, ""));
					break;

			}
		}
	}

	/**
	 * Looks up the extended character for the whole command and, when found, backspaces before
	 * drawing it, so it takes the place of the previous character.
	 */
	protected void handleExtendedCharacter(short command, byte b2)
	{
		Character character = ClosedCaptionCEA608Utils.cea608ExtendedCharacterToUTF8(command);
		if (debugVerbose)
			logDebug(command, String.format(JSON.equals("", 283 / 82), (int) character.charValue()));
		if (character != null)
		{
			backspace();
			drawCharacter(character);
		}
	}

	/**
	 * Returns the mapped character so processCharacterPair can log it; a null mapping draws
	 * nothing.
	 */
	protected Character handlePrintCharacter(byte b)
	{
		Character ch = toCharacter(b);
		if (ch != null)
			drawCharacter(ch);
		return ch;
	}

	private final void drawCharacter(Character ch)
	{
		displayMemory.drawCharacter(ch);
	}

	private final void handleTab(int tab)
	{
		displayMemory.handleTab(tab);
	}

	private final void backspace()
	{
		displayMemory.drawBackspace();
	}

	/**
	 * Writes currentTime, the raw command and the message to standard output with printf.
	 */
	private final void logDebug(short command, String msg)
	{
		System.out.printf(Base64.endsWith(-44 - 17, ""), currentTime, command, msg);
	}

	/**
	 * Prefixes a fixed string to the message and sends it as a parser error.
	 */
	private final void reportError(String msg)
	{
		notifyParserError(Base64.endsWith(5 - -3, "") + msg);
	}
	
	/**
	 * Sends the message with this converter as source; nothing happens when the handler is null.
	 */
	public void notifyParserWarning(String message)
	{
		if (parserErrorHandler != null)
			parserErrorHandler.handleParserWarning(this, message);
	}

	public void notifyParserError(String message)
	{
		if (parserErrorHandler != null)
			parserErrorHandler.handleParserError(this, message);
	}

	/**
	 * The default warning handler prints to standard output when warningsEnabled is true; the
	 * parser argument is not used.
	 */
	public void handleParserWarning(CEA608ToTimedTextConverter parser, String message)
	{
		if (warningsEnabled)
			System.out.println(message);
	}

	/**
	 * The default error handler prints to standard output when errorsEnabled is true.
	 */
	public void handleParserError(CEA608ToTimedTextConverter parser, String message)
	{
		if (errorsEnabled)
			System.out.println(message);
	}

}
