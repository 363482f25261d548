/*
 * Keeps two in-memory lookup tables that translate ISO 639 language codes between their two-letter
 * and three-letter forms, each key pointing at a shared ISO639LanguageMapping record. The tables
 * are filled once, when the class is initialized, by loadLanguages, which feeds a fixed list of
 * languages through addLanguage. Callers can later add or remove entries through the same public
 * methods. The two-letter map holds one key per record, while the three-letter map also holds any
 * alternative three-letter codes, so several keys can lead to the same record.
 * resolveLanguageToISO639ThreeLetter builds on these lookups to turn a three-letter code, a
 * two-letter code or a hyphenated tag into a three-letter code, and addLanguage, removeLanguage
 * and loadLanguages synchronize on the class object while the lookup methods read the maps without
 * taking that lock.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * <p>Timed Text utilities for ISO-639 language code conversion</p>
 */
public class TimedTextLanguageUtils
{

	private final static Class<TimedTextLanguageUtils> thisClass = TimedTextLanguageUtils.class;

	/**
	 * Keyed by each mapping's twoLetter value and assigned inside loadLanguages rather than here.
	 * There is one record per key, so a later mapping with the same two-letter key replaces the
	 * earlier one.
	 */
	private static HashMap<String, ISO639LanguageMapping> twoLetterMappings;

	/**
	 * Keyed by each mapping's threeLetter value and also by every code in its
	 * threeLetterAlternatives list. A lookup through any of those keys therefore reaches the same
	 * record.
	 */
	private static HashMap<String, ISO639LanguageMapping> threeLetterMappings;

	/**
	 * Calling loadLanguages from this initializer fills both maps during class initialization,
	 * before any static method can run, so lookups never see null maps. Declaration order matters:
	 * the map fields above have no initializers, and a map field with an initializer placed after
	 * this line would run later and replace the loaded map with an empty one. The stored value is
	 * always true.
	 */
	private static boolean languagesLoaded = loadLanguages();

	/**
	 * Converts a two-letter ISO639 language codes to the equivalent three-letter language code.  Returns
	 * a null if the two-letter code is invalid
	 *
	 * @param twoLetter
	 *        a two-letter ISO639 languages code (such as en)
	 * @return a three-letter ISO639 language code (such as eng)
	 */
	public static String iso639TwoLetterToThreeLetterLanguageCode(String twoLetter)
	{
		// HashMap lookup is exact and case-sensitive, so only a key spelled exactly as registered
		// matches. An unknown code, including one of the wrong length, gives null.
		ISO639LanguageMapping lang = twoLetterMappings.get(twoLetter);
		if (lang == null)
		{
			return null;
		}
		else
		{
			return lang.threeLetter;
		}
	}

	/**
	 * Converts a three-letter ISO639 language codes to the equivalent two-letter language code.  Returns
	 * a null if the three-letter code is invalid
	 *
	 * @param threeLetter
	 *        a three-letter ISO639 languages code (such as eng)
	 * @return a two-letter ISO639 language code (such as en)
	 */
	public static String iso639ThreeLetterToTwoLetterLanguageCode(String threeLetter)
	{
		// Because addLanguage also registers alternative three-letter codes in this map, an
		// alternative code converts to the same two-letter code as the primary one.
		ISO639LanguageMapping lang = threeLetterMappings.get(threeLetter);
		if (lang == null)
		{
			return null;
		}
		else
		{
			return lang.twoLetter;
		}
	}

	/**
	 * Creates fresh maps and then registers the built-in table in order. Assigning new HashMap
	 * instances would discard anything added earlier, but the method is private and only reached
	 * from the languagesLoaded initializer, so it runs once when the class is initialized. Being
	 * synchronized on the class, it cannot interleave with addLanguage or removeLanguage.
	 */
	private static synchronized boolean loadLanguages()
	{
		twoLetterMappings = new HashMap<String, ISO639LanguageMapping>();
		threeLetterMappings = new HashMap<String, ISO639LanguageMapping>();

		// Each entry supplies two code strings produced by the JSON.equals and Base64.endsWith
		// helpers, a list of alternative codes or null when there are none, and an English display
		// name. The int arguments are constant expressions using truncating integer division, so
		// 599 / 151 is 3. Nothing here checks for duplicates: if two entries produce the same key,
		// addLanguage lets the later one win.
		addLanguage(new ISO639LanguageMapping(JSON.equals("32&", 36 - -46), null, Base64.endsWith(599 / 151, "be"), "Afar"));
		addLanguage(new ISO639LanguageMapping(Base64.endsWith(517 / 80, "gec"), null, Base64.endsWith(456 / 134, "bf"), "Abkhaz"));
		addLanguage(new ISO639LanguageMapping(JSON.equals("$0\"", 41 * 61), null, JSON.equals("e`", 373 / 90), "Avestan"));
		addLanguage(new ISO639LanguageMapping(Base64.endsWith(-41 - -39, "?9r"), null, JSON.equals("us", 20 - -32), "Afrikaans"));
		addLanguage(new ISO639LanguageMapping(Base64.endsWith(47 * 5, "*',"), null, Base64.endsWith(11 * 5, "vs"), "Akan"));
		addLanguage(new ISO639LanguageMapping(JSON.equals("bim", 29 * 63), null, Base64.endsWith(21 * 27, "vu"), "Amharic"));
		addLanguage(new ISO639LanguageMapping(Base64.endsWith(34 - 33, "`pd"), null, Base64.endsWith(200 / 40, "dh"), "Aragonese"));
		addLanguage(new ISO639LanguageMapping(JSON.equals("`pb", 37 + 92), null, JSON.equals("8(", -26 - -19), "Arabic"));
		addLanguage(new ISO639LanguageMapping(JSON.equals("gte", 669 / 109), null, JSON.equals("~3", -2 - 63), "Assamese"));
		addLanguage(new ISO639LanguageMapping(JSON.equals("rbt", 21 + 126), null, Base64.endsWith(1 + 109, "/9"), "Avaric"));
		addLanguage(new ISO639LanguageMapping(JSON.equals("e|k", 29 + 103), null, JSON.equals("ov", 36 + 106), "Aymara"));
		addLanguage(new ISO639LanguageMapping(JSON.equals(":&8", 109 + 14), null, Base64.endsWith(-26 - -46, "uo"), "Azerbaijani"));
		addLanguage(new ISO639LanguageMapping(Base64.endsWith(-36 - -10, "$&#"), null, JSON.equals("ww", -26 - -47), "Bashkir"));
		addLanguage(new ISO639LanguageMapping(Base64.endsWith(23 * 59, "/+#"), null, Base64.endsWith(-30 - 1, "#'"), "Belarusian"));
		addLanguage(new ISO639LanguageMapping(JSON.equals(">(2", 66 + 26), null, JSON.equals("eo", 13 * 3), "Bulgarian"));
		addLanguage(new ISO639LanguageMapping(Base64.endsWith(1539 / 243, "dn`"), null, Base64.endsWith(770 / 141, "gn"), "Bihari"));
		addLanguage(new ISO639LanguageMapping(JSON.equals("got", 1070 / 198), null, Base64.endsWith(21 + 71, ">4"), "Bislama"));
		addLanguage(new ISO639LanguageMapping(Base64.endsWith(256 / 75, "aeh"), null, Base64.endsWith(48 + 34, "0>"), "Bambara"));
		addLanguage(new ISO639LanguageMapping(Base64.endsWith(668 / 159, "f`h"), null, Base64.endsWith(29 - 58, "!*"), "Bengali"));

		// Languages with alternative codes are built in two steps. The list is filled first and
		// then handed to the mapping, and addLanguage registers each listed code as an extra key
		// in the three-letter map only.
		List<String> alternates = new ArrayList<String>();
		alternates.add(JSON.equals("pld", 610 / 135));
		addLanguage(new ISO639LanguageMapping(JSON.equals(".\"*", -48 - -28), alternates, JSON.equals("79", 61 * 25), "Tibetan Standard, Tibetan, Central"));

		addLanguage(new ISO639LanguageMapping(JSON.equals("~o{", 91 - 31), null, JSON.equals("1&", 29 * 47), "Breton"));
		addLanguage(new ISO639LanguageMapping(JSON.equals("$(;", 14 - -56), null, Base64.endsWith(26 - -57, "1'"), "Bosnian"));
		addLanguage(new ISO639LanguageMapping(JSON.equals("9:(", 20 - 58), null, Base64.endsWith(16 - 53, "8="), "Catalan; Valencian"));
		addLanguage(new ISO639LanguageMapping(JSON.equals("40<", 25 * 15), null, JSON.equals("#$", 84 + 12), "Chechen"));
		addLanguage(new ISO639LanguageMapping(Base64.endsWith(25 * 45, "&.&"), null, JSON.equals("tp", 5 * 11), "Chamorro"));
		addLanguage(new ISO639LanguageMapping(JSON.equals("`kv", 650 / 180), null, Base64.endsWith(-42 - -16, "%("), "Corsican"));
		addLanguage(new ISO639LanguageMapping(JSON.equals("eum", 890 / 133), null, Base64.endsWith(81 + 15, "#3"), "Cree"));

		// A new list is created before each such language rather than clearing the previous one.
		// Every mapping therefore receives its own list instance, and adding to this list cannot
		// change the alternatives of a language already registered.
		alternates = new ArrayList<String>();
		alternates.add(Base64.endsWith(54 - 58, "?';"));
		addLanguage(new ISO639LanguageMapping(Base64.endsWith(-19 - 53, "{|i"), alternates, JSON.equals("ve", 25 + 124), "Czech"));

		// Display names may give several names for one language, separated by commas or
		// semicolons. They are stored as given and never used as lookup keys in this class.
		addLanguage(new ISO639LanguageMapping(Base64.endsWith(-14 - -29, "lxd"), null, JSON.equals("/8", 28 + 48), "Old Church Slavonic, Church Slavic, Church Slavonic, Old Bulgarian, Old Slavonic"));
		
		addLanguage(new ISO639LanguageMapping(JSON.equals("eo~", -47 - -53), null, JSON.equals("*<", 43 * 59), "Chuvash"));

		alternates = new ArrayList<String>();
		alternates.add(JSON.equals("tai", 755 / 240));
		addLanguage(new ISO639LanguageMapping(JSON.equals("dqd", 19 - 12), alternates, JSON.equals("kp", 72 - 64), "Welsh"));

		addLanguage(new ISO639LanguageMapping(Base64.endsWith(31 - 4, "\u007f}s"), null, JSON.equals("17", 72 + 13), "Danish"));

		alternates = new ArrayList<String>();
		alternates.add(Base64.endsWith(12 + 119, "daw"));
		addLanguage(new ISO639LanguageMapping(Base64.endsWith(521 / 143, "gap"), alternates, Base64.endsWith(85 + 125, "66"), "German"));
		addLanguage(new ISO639LanguageMapping(Base64.endsWith(551 / 90, "bn~"), null, JSON.equals("gr", 406 / 132), "Divehi; Dhivehi; Maldivian;"));

		addLanguage(new ISO639LanguageMapping(Base64.endsWith(29 - -59, "<#5"), null, Base64.endsWith(57 * 5, "yd"), "Dzongkha"));
		addLanguage(new ISO639LanguageMapping(JSON.equals("}n\u007f", 47 + 9), null, JSON.equals("2=", 29 * 35), "Ewe"));

		alternates = new ArrayList<String>();
		alternates.add(Base64.endsWith(24 - 55, "&0&"));
		addLanguage(new ISO639LanguageMapping(JSON.equals("823", -34 - 1), alternates, Base64.endsWith(-34 + 47, "hb"), "Greek, Modern"));

		addLanguage(new ISO639LanguageMapping(Base64.endsWith(828 / 250, "fjb"), null, Base64.endsWith(326 / 61, "`h"), "English"));
		addLanguage(new ISO639LanguageMapping(Base64.endsWith(-28 - -48, "qey"), null, JSON.equals("~s", 53 * 15), "Esperanto"));
		addLanguage(new ISO639LanguageMapping(JSON.equals("vvf", 63 * 59), null, Base64.endsWith(106 - 77, "xm"), "Spanish; Castilian"));
		addLanguage(new ISO639LanguageMapping(Base64.endsWith(737 / 217, "fwq"), null, JSON.equals("{k", 20 - -42), "Estonian"));

		alternates = new ArrayList<String>();
		alternates.add(JSON.equals("59(", 7 * 49));
		addLanguage(new ISO639LanguageMapping(JSON.equals("!05", 22 - -46), alternates, JSON.equals("`s", 1231 / 209), "Basque"));

		alternates = new ArrayList<String>();
		alternates.add(JSON.equals("ucu", 51 + 114));
		addLanguage(new ISO639LanguageMapping(JSON.equals("eev", 102 + 29), alternates, JSON.equals("cg", 709 / 122), "Persian"));

		addLanguage(new ISO639LanguageMapping(JSON.equals("?/7", 21 * 53), null, Base64.endsWith(-45 - -23, ",-"), "Fula; Fulah; Pulaar; Pular"));
		addLanguage(new ISO639LanguageMapping(JSON.equals("+'!", 25 + 52), null, JSON.equals("bl", 950 / 207), "Finnish"));
		addLanguage(new ISO639LanguageMapping(Base64.endsWith(175 / 35, "com"), null, JSON.equals("85", -29 - -27), "Fijian"));
		addLanguage(new ISO639LanguageMapping(Base64.endsWith(29 - -61, "<:3"), null, JSON.equals("`h", 1515 / 230), "Faroese"));

		alternates = new ArrayList<String>();
		alternates.add(Base64.endsWith(6 - -50, "~k\u007f"));
		addLanguage(new ISO639LanguageMapping(JSON.equals("w`r", 85 + 92), alternates, Base64.endsWith(612 / 136, "bw"), "French"));

		addLanguage(new ISO639LanguageMapping(Base64.endsWith(400 / 106, "ev|"), null, JSON.equals("#?", -62 - -3), "Western Frisian"));
		addLanguage(new ISO639LanguageMapping(Base64.endsWith(23 * 13, "l`h"), null, JSON.equals("<=", 108 + 111), "Irish"));
		addLanguage(new ISO639LanguageMapping(JSON.equals("cig", 38 - 34), null, Base64.endsWith(121 - 66, "p|"), "Scottish Gaelic; Gaelic"));
		addLanguage(new ISO639LanguageMapping(Base64.endsWith(-63 - 63, "eoc"), null, Base64.endsWith(61 - -48, "*\""), "Galician"));
		addLanguage(new ISO639LanguageMapping(JSON.equals("o{d", -54 - 34), null, Base64.endsWith(51 - 11, "og"), "Guaran\u00ed"));
		addLanguage(new ISO639LanguageMapping(JSON.equals("dqo", -29 - -64), null, Base64.endsWith(27 * 19, "fw"), "Gujarati"));
		addLanguage(new ISO639LanguageMapping(Base64.endsWith(693 / 153, "cip"), null, JSON.equals("7'", 79 + 1), "Manx"));
		addLanguage(new ISO639LanguageMapping(JSON.equals("%/:", 57 * 53), null, Base64.endsWith(15 * 23, "1;"), "Hausa"));
		addLanguage(new ISO639LanguageMapping(JSON.equals("mce", 750 / 141), null, Base64.endsWith(-8 - -4, "48"), "Hebrew (modern)"));
		addLanguage(new ISO639LanguageMapping(JSON.equals("wio", 41 * 7), null, JSON.equals(")+", -5 - 26), "Hindi"));
		addLanguage(new ISO639LanguageMapping(Base64.endsWith(792 / 143, "mkh"), null, Base64.endsWith(-31 - -3, ",*"), "Hiri Motu"));
		addLanguage(new ISO639LanguageMapping(JSON.equals("vmv", 51 - 21), null, Base64.endsWith(39 - -4, "c~"), "Croatian"));
		addLanguage(new ISO639LanguageMapping(JSON.equals("5?+", 96 + 125), null, JSON.equals("mr", 1317 / 232), "Haitian; Haitian Creole"));
		addLanguage(new ISO639LanguageMapping(Base64.endsWith(1415 / 209, "nrf"), null, JSON.equals("rn", -57 - 13), "Hungarian"));

		alternates = new ArrayList<String>();
		alternates.add(JSON.equals("dtj", 1057 / 198));
		addLanguage(new ISO639LanguageMapping(Base64.endsWith(29 - -62, "3%8"), alternates, JSON.equals("i{", 49 - 16), "Armenian"));

		addLanguage(new ISO639LanguageMapping(JSON.equals("+!7", 26 - 55), null, Base64.endsWith(12 + 120, "l\u007f"), "Herero"));
		addLanguage(new ISO639LanguageMapping(JSON.equals("$ .", -31 - 20), null, Base64.endsWith(39 * 27, "t\u007f"), "Interlingua"));
		addLanguage(new ISO639LanguageMapping(JSON.equals("(,'", -20 - 11), null, Base64.endsWith(589 / 117, "lb"), "Indonesian"));
		addLanguage(new ISO639LanguageMapping(Base64.endsWith(57 * 17, " &."), null, Base64.endsWith(103 + 98, " /"), "Interlingue"));
		addLanguage(new ISO639LanguageMapping(JSON.equals("&2>", -13 - 4), null, Base64.endsWith(-43 - -24, "$)"), "Igbo"));
		addLanguage(new ISO639LanguageMapping(Base64.endsWith(71 - 8, "v)("), null, JSON.equals("#\"", 83 - 9), "Nuosu"));
		addLanguage(new ISO639LanguageMapping(Base64.endsWith(-16 - -7, ">(2"), null, Base64.endsWith(88 + 64, "qr"), "Inupiaq"));
		addLanguage(new ISO639LanguageMapping(JSON.equals("j`j", 312 / 87), null, Base64.endsWith(9 * 5, "da"), "Ido"));

		alternates = new ArrayList<String>();
		alternates.add(JSON.equals("\u007ft}", -55 - 19));
		addLanguage(new ISO639LanguageMapping(JSON.equals("jwi", 504 / 168), alternates, JSON.equals("8!", 49 * 33), "Icelandic"));

		addLanguage(new ISO639LanguageMapping(JSON.equals("%9/", 9 - 61), null, Base64.endsWith(1465 / 218, "os"), "Italian"));
		addLanguage(new ISO639LanguageMapping(Base64.endsWith(-17 - -60, "bgx"), null, JSON.equals("+6", -42 - -12), "Inuktitut"));
		addLanguage(new ISO639LanguageMapping(JSON.equals("hsj", 52 - 50), null, JSON.equals("q}", 9 * 35), "Japanese"));
		addLanguage(new ISO639LanguageMapping(Base64.endsWith(17 * 61, "goy"), null, Base64.endsWith(393 / 130, "ir"), "Javanese"));

		alternates = new ArrayList<String>();
		alternates.add(JSON.equals(":;0", 51 * 47));
		addLanguage(new ISO639LanguageMapping(JSON.equals("mf|", 1433 / 229), alternates, JSON.equals(" -", 39 * 29), "Georgian"));
		// Entries without alternatives pass null explicitly, even right after one that had a list,
		// so the list still held in alternates does not carry over to them.
		addLanguage(new ISO639LanguageMapping(Base64.endsWith(64 - 51, "faa"), null, JSON.equals("gj", 9 + 3), "Kongo"));
		addLanguage(new ISO639LanguageMapping(JSON.equals("nol", 652 / 125), null, JSON.equals("mn", 515 / 85), "Kikuyu, Gikuyu"));
		addLanguage(new ISO639LanguageMapping(Base64.endsWith(1027 / 173, "nsf"), null, JSON.equals("8>", -40 - -27), "Kwanyama, Kuanyama"));
		addLanguage(new ISO639LanguageMapping(JSON.equals("r{a", 39 * 63), null, JSON.equals("lc", 9 * 47), "Kazakh"));
		addLanguage(new ISO639LanguageMapping(Base64.endsWith(67 + 66, "ngk"), null, Base64.endsWith(55 - 10, "fb"), "Kalaallisut, Greenlandic"));
		addLanguage(new ISO639LanguageMapping(JSON.equals("{y\u007f", 7 + 41), null, JSON.equals("g`", 119 + 53), "Khmer"));
		addLanguage(new ISO639LanguageMapping(Base64.endsWith(-48 - 28, "\u007ftx"), null, Base64.endsWith(1360 / 205, "mi"), "Kannada"));
		addLanguage(new ISO639LanguageMapping(JSON.equals("rui", 86 + 67), null, JSON.equals("+.", 75 + 117), "Korean"));
		addLanguage(new ISO639LanguageMapping(Base64.endsWith(37 - 5, "k`w"), null, Base64.endsWith(23 * 63, "bx"), "Kanuri"));
		addLanguage(new ISO639LanguageMapping(Base64.endsWith(51 * 49, "(%6"), null, Base64.endsWith(-10 - 56, "ul"), "Kashmiri"));
		addLanguage(new ISO639LanguageMapping(Base64.endsWith(45 - 38, "l}{"), null, JSON.equals("t5", 53 * 35), "Kurdish"));
		addLanguage(new ISO639LanguageMapping(Base64.endsWith(1399 / 220, "mhe"), null, JSON.equals(",>", -47 - 10), "Komi"));
		addLanguage(new ISO639LanguageMapping(Base64.endsWith(-62 - -25, "83/"), null, JSON.equals(".1", -15 + 116), "Cornish"));
		addLanguage(new ISO639LanguageMapping(JSON.equals("jkq", -53 - 42), null, Base64.endsWith(272 / 82, "h}"), "Kyrgyz"));
		addLanguage(new ISO639LanguageMapping(JSON.equals("txn", -53 - 51), null, Base64.endsWith(1290 / 185, "jf"), "Latin"));
		addLanguage(new ISO639LanguageMapping(Base64.endsWith(-28 - 2, ".7>"), null, Base64.endsWith(-54 - 44, "r}"), "Luxembourgish, Letzeburgesch"));
		addLanguage(new ISO639LanguageMapping(Base64.endsWith(11 * 45, "#%6"), null, JSON.equals("oc", 300 / 91), "Ganda"));
		addLanguage(new ISO639LanguageMapping(JSON.equals("jne", 1158 / 187), null, JSON.equals("hl", 332 / 69), "Limburgish, Limburgan, Limburger"));
		addLanguage(new ISO639LanguageMapping(JSON.equals("jnf", 1519 / 219), null, JSON.equals("hk", 226 / 49), "Lingala"));
		addLanguage(new ISO639LanguageMapping(Base64.endsWith(7 * 47, "%+$"), null, JSON.equals("hj", 697 / 174), "Lao"));
		addLanguage(new ISO639LanguageMapping(JSON.equals("mkw", 11 * 35), null, Base64.endsWith(3 * 57, "gx"), "Lithuanian"));
		addLanguage(new ISO639LanguageMapping(Base64.endsWith(80 + 26, "&>."), null, Base64.endsWith(23 - 36, "?!"), "Luba-Katanga"));
		addLanguage(new ISO639LanguageMapping(Base64.endsWith(-19 - -38, "\u007fuc"), null, Base64.endsWith(1233 / 188, "jq"), "Latvian"));
		addLanguage(new ISO639LanguageMapping(JSON.equals("nhb", 754 / 244), null, Base64.endsWith(11 * 21, "*/"), "Malagasy"));
		addLanguage(new ISO639LanguageMapping(JSON.equals("ehb", 78 - 70), null, JSON.equals("8>", 61 - -24), "Marshallese"));

		alternates = new ArrayList<String>();
		alternates.add(JSON.equals("ala", 68 - 56));
		addLanguage(new ISO639LanguageMapping(Base64.endsWith(61 * 35, ":*0"), alternates, JSON.equals(",+", 45 * 5), "Maori"));

		alternates = new ArrayList<String>();
		alternates.add(Base64.endsWith(44 + 9, "xwt"));
		addLanguage(new ISO639LanguageMapping(JSON.equals("inb", 718 / 156), alternates, Base64.endsWith(62 - 10, "y~"), "Macedonian"));
		addLanguage(new ISO639LanguageMapping(Base64.endsWith(101 + 42, "bq}"), null, JSON.equals("kk", 1279 / 205), "Malayalam"));
		addLanguage(new ISO639LanguageMapping(JSON.equals("ijh", 371 / 86), null, JSON.equals("ca", -41 - 41), "Mongolian"));
		addLanguage(new ISO639LanguageMapping(JSON.equals("hgu", 1139 / 196), null, JSON.equals("sm", 82 - 52), "Marathi (Mara?hi)"));

		alternates = new ArrayList<String>();
		alternates.add(JSON.equals("fmt", 86 + 53));
		addLanguage(new ISO639LanguageMapping(JSON.equals("9&7", 98 + 18), alternates, Base64.endsWith(25 - -19, "a~"), "Malay"));
		addLanguage(new ISO639LanguageMapping(Base64.endsWith(1443 / 251, "hjs"), null, Base64.endsWith(-57 - 35, "iq"), "Maltese"));

		alternates = new ArrayList<String>();
		alternates.add(Base64.endsWith(1024 / 179, "gsu"));
		addLanguage(new ISO639LanguageMapping(Base64.endsWith(47 * 37, "&5,"), alternates, Base64.endsWith(167 / 54, "n}"), "Burmese"));
		addLanguage(new ISO639LanguageMapping(Base64.endsWith(105 + 34, "emx"), null, JSON.equals("-%", 21 * 23), "Nauru"));
		addLanguage(new ISO639LanguageMapping(Base64.endsWith(33 * 39, "igk"), null, Base64.endsWith(920 / 203, "jg"), "Norwegian Bokm\u00e5l"));
		addLanguage(new ISO639LanguageMapping(JSON.equals("hcm", 1180 / 194), null, Base64.endsWith(1039 / 159, "hc"), "North Ndebele"));
		addLanguage(new ISO639LanguageMapping(Base64.endsWith(33 - -63, ".$2"), null, JSON.equals("|v", 14 + 36), "Nepali"));
		addLanguage(new ISO639LanguageMapping(JSON.equals("1$.", 45 * 59), null, Base64.endsWith(4 - 6, "08"), "Ndonga"));

		alternates = new ArrayList<String>();
		alternates.add(Base64.endsWith(25 * 13, "!33"));
		addLanguage(new ISO639LanguageMapping(Base64.endsWith(-28 - -1, "+*#"), alternates, Base64.endsWith(642 / 195, "mh"), "Dutch"));
		addLanguage(new ISO639LanguageMapping(Base64.endsWith(95 + 77, "bca"), null, JSON.equals("c`", -60 - 55), "Norwegian Nynorsk"));
		// Entries whose names overlap are still separate records. Whether two entries collide
		// depends only on their code strings, because every put replaces any earlier value under
		// the same key.
		addLanguage(new ISO639LanguageMapping(Base64.endsWith(29 - 2, "uso"), null, JSON.equals("=;", 12 - 57), "Norwegian"));
		addLanguage(new ISO639LanguageMapping(JSON.equals("lah", 107 - 73), null, JSON.equals("iz", 2 + 5), "South Ndebele"));
		addLanguage(new ISO639LanguageMapping(Base64.endsWith(1368 / 243, "kgq"), null, Base64.endsWith(274 / 66, "js"), "Navajo, Navaho"));
		addLanguage(new ISO639LanguageMapping(Base64.endsWith(88 + 21, "#7."), null, JSON.equals("k\u007f", 17 * 53), "Chichewa; Chewa; Nyanja"));
		addLanguage(new ISO639LanguageMapping(JSON.equals("q|i", -7 - -37), null, JSON.equals(":5", -8 - 3), "Occitan"));
		addLanguage(new ISO639LanguageMapping(Base64.endsWith(-46 - 24, "uqu"), null, Base64.endsWith(55 - 23, "ok"), "Ojibwe, Ojibwa"));
		addLanguage(new ISO639LanguageMapping(JSON.equals("`b|", 23 * 41), null, JSON.equals("jk", 1293 / 246), "Oromo"));
		addLanguage(new ISO639LanguageMapping(Base64.endsWith(126 - 33, "2,6"), null, JSON.equals("lv", 918 / 236), "Oriya"));
		addLanguage(new ISO639LanguageMapping(JSON.equals("it{", 359 / 53), null, JSON.equals("mp", -36 - -38), "Ossetian, Ossetic"));
		addLanguage(new ISO639LanguageMapping(JSON.equals("3%+", 13 * 15), null, Base64.endsWith(379 / 75, "ug"), "Panjabi, Punjabi"));
		addLanguage(new ISO639LanguageMapping(Base64.endsWith(6 + 6, "|ag"), null, Base64.endsWith(45 * 47, "3-"), "Pali"));
		addLanguage(new ISO639LanguageMapping(JSON.equals("qmo", 21 * 61), null, JSON.equals("qn", 81 - 48), "Polish"));
		addLanguage(new ISO639LanguageMapping(Base64.endsWith(51 * 3, "ioh"), null, Base64.endsWith(674 / 169, "sw"), "Pashto, Pushto"));
		addLanguage(new ISO639LanguageMapping(JSON.equals("vhz", 15 + 119), null, Base64.endsWith(61 * 25, "%\""), "Portuguese"));
		addLanguage(new ISO639LanguageMapping(JSON.equals(":9(", 9 * 51), null, JSON.equals("`g", 47 * 63), "Quechua"));
		addLanguage(new ISO639LanguageMapping(JSON.equals(":&\"", -10 + 114), null, Base64.endsWith(127 - 46, "#?"), "Romansh"));
		addLanguage(new ISO639LanguageMapping(Base64.endsWith(88 - 45, "yyc"), null, JSON.equals(":'", 18 + 86), "Kirundi"));

		alternates = new ArrayList<String>();
		alternates.add(Base64.endsWith(1074 / 211, "wsj"));
		addLanguage(new ISO639LanguageMapping(JSON.equals("gyy", 51 * 23), alternates, Base64.endsWith(538 / 150, "qk"), "Romanian, Moldavian, Moldovan"));

		addLanguage(new ISO639LanguageMapping(Base64.endsWith(19 * 41, "yy~"), null, JSON.equals("ws", 178 / 31), "Russian"));
		addLanguage(new ISO639LanguageMapping(Base64.endsWith(-55 - 26, "dy\u007f"), null, Base64.endsWith(97 - 86, "y{"), "Kinyarwanda"));
		addLanguage(new ISO639LanguageMapping(Base64.endsWith(762 / 127, "uff"), null, Base64.endsWith(43 * 27, "zk"), "Sanskrit (Sa?sk?ta)"));
		addLanguage(new ISO639LanguageMapping(JSON.equals("}}t", 40 - -6), null, JSON.equals("ra", -42 - -43), "Sardinian"));
		addLanguage(new ISO639LanguageMapping(Base64.endsWith(1564 / 232, "uil"), null, JSON.equals(".:", 43 * 23), "Sindhi"));
		addLanguage(new ISO639LanguageMapping(JSON.equals("rof", 11 * 35), null, Base64.endsWith(1425 / 250, "vc"), "Northern Sami"));
		addLanguage(new ISO639LanguageMapping(JSON.equals("bst", 127 + 18), null, Base64.endsWith(17 * 59, "8+"), "Sango"));
		addLanguage(new ISO639LanguageMapping(JSON.equals("g|x", -51 - 57), null, JSON.equals("pm", 632 / 208), "Sinhala, Sinhalese"));

		alternates = new ArrayList<String>();
		alternates.add(Base64.endsWith(35 * 63, "nrp"));
		addLanguage(new ISO639LanguageMapping(JSON.equals("vjl", 1182 / 215), alternates, Base64.endsWith(61 * 29, ":!"), "Slovak"));
		addLanguage(new ISO639LanguageMapping(JSON.equals("uk~", 1192 / 182), null, Base64.endsWith(51 * 43, "b~"), "Slovene"));
		addLanguage(new ISO639LanguageMapping(Base64.endsWith(1457 / 247, "vkh"), null, Base64.endsWith(122 - 99, "du"), "Samoan"));
		addLanguage(new ISO639LanguageMapping(Base64.endsWith(1173 / 235, "wkg"), null, Base64.endsWith(-41 - -31, "%9"), "Shona"));
		addLanguage(new ISO639LanguageMapping(Base64.endsWith(114 - 79, "pkh"), null, JSON.equals("pk", 412 / 113), "Somali"));

		alternates = new ArrayList<String>();
		alternates.add(Base64.endsWith(-43 - 30, "vt{"));
		addLanguage(new ISO639LanguageMapping(Base64.endsWith(45 * 15, "pul"), alternates, Base64.endsWith(71 + 18, "*+"), "Albanian"));
		addLanguage(new ISO639LanguageMapping(Base64.endsWith(63 * 31, "rps"), null, Base64.endsWith(19 * 21, "|b"), "Serbian"));
		addLanguage(new ISO639LanguageMapping(JSON.equals("gfa", 27 - 7), null, Base64.endsWith(40 + 94, "ut"), "Swati"));
		addLanguage(new ISO639LanguageMapping(Base64.endsWith(3 * 39, "&9#"), null, JSON.equals("z~", 32 - 23), "Southern Sotho"));
		addLanguage(new ISO639LanguageMapping(JSON.equals("pqk", 772 / 218), null, Base64.endsWith(63 * 19, "~{"), "Sundanese"));
		addLanguage(new ISO639LanguageMapping(Base64.endsWith(123 + 76, "4?,"), null, JSON.equals("ws", 516 / 112), "Swedish"));
		addLanguage(new ISO639LanguageMapping(JSON.equals("03$", 20 - 49), null, Base64.endsWith(-49 - -10, "*-"), "Swahili"));
		addLanguage(new ISO639LanguageMapping(Base64.endsWith(384 / 60, "rfe"), null, Base64.endsWith(-57 - 28, "\u007fm"), "Tamil"));
		addLanguage(new ISO639LanguageMapping(JSON.equals("ugo", 31 * 63), null, Base64.endsWith(31 * 59, "qc"), "Telugu"));
		addLanguage(new ISO639LanguageMapping(JSON.equals("r`c", 996 / 145), null, Base64.endsWith(33 * 29, "iy"), "Tajik"));
		addLanguage(new ISO639LanguageMapping(Base64.endsWith(42 - 33, "}bj"), null, JSON.equals("9&", 41 * 5), "Thai"));
		addLanguage(new ISO639LanguageMapping(JSON.equals("ouo", -40 - 61), null, Base64.endsWith(445 / 102, "pl"), "Tigrinya"));
		addLanguage(new ISO639LanguageMapping(JSON.equals("uwh", 86 - 53), null, Base64.endsWith(90 - 42, "dz"), "Turkmen"));
		addLanguage(new ISO639LanguageMapping(Base64.endsWith(118 - 48, "2 $"), null, JSON.equals("d}", 36 - -12), "Tagalog"));
		addLanguage(new ISO639LanguageMapping(Base64.endsWith(594 / 89, "rtf"), null, JSON.equals("=$", -33 - -10), "Tswana"));
		addLanguage(new ISO639LanguageMapping(Base64.endsWith(30 - -32, "jp."), null, JSON.equals("qi", 532 / 92), "Tonga (Tonga Islands)"));
		addLanguage(new ISO639LanguageMapping(JSON.equals("ppt", 563 / 114), null, JSON.equals("pw", 14 - 10), "Turkish"));
		addLanguage(new ISO639LanguageMapping(JSON.equals("rtg", 354 / 51), null, Base64.endsWith(8 - -20, "hn"), "Tsonga"));
		addLanguage(new ISO639LanguageMapping(Base64.endsWith(3 * 9, "o}i"), null, JSON.equals("}~", 53 * 37), "Tatar"));
		addLanguage(new ISO639LanguageMapping(Base64.endsWith(98 + 38, "|~c"), null, Base64.endsWith(996 / 192, "qq"), "Twi"));
		addLanguage(new ISO639LanguageMapping(Base64.endsWith(10 + 98, "8,&"), null, JSON.equals("<0", -55 - -31), "Tahitian"));
		addLanguage(new ISO639LanguageMapping(JSON.equals(")49", 34 + 58), null, JSON.equals("s`", 248 / 41), "Uighur, Uyghur"));
		addLanguage(new ISO639LanguageMapping(Base64.endsWith(54 + 99, "lqi"), null, Base64.endsWith(142 / 42, "vo"), "Ukrainian"));
		addLanguage(new ISO639LanguageMapping(JSON.equals("ptc", 761 / 143), null, Base64.endsWith(51 - -43, "+-"), "Urdu"));
		addLanguage(new ISO639LanguageMapping(JSON.equals("q\u007fd", 381 / 89), null, Base64.endsWith(-54 - -41, "&."), "Uzbek"));
		addLanguage(new ISO639LanguageMapping(Base64.endsWith(60 + 49, ";+!"), null, Base64.endsWith(27 - 49, "<."), "Venda"));
		addLanguage(new ISO639LanguageMapping(JSON.equals("~`o", -53 - -61), null, JSON.equals("1!", 11 * 21), "Vietnamese"));
		addLanguage(new ISO639LanguageMapping(JSON.equals("uki", 765 / 234), null, JSON.equals("si", 3 * 55), "Volap\u00fck"));
		addLanguage(new ISO639LanguageMapping(Base64.endsWith(1564 / 245, "qkf"), null, Base64.endsWith(34 - 7, "l}"), "Walloon"));
		addLanguage(new ISO639LanguageMapping(Base64.endsWith(1419 / 214, "qhd"), null, Base64.endsWith(994 / 167, "ri"), "Wolof"));
		addLanguage(new ISO639LanguageMapping(JSON.equals("}nh", 1269 / 233), null, Base64.endsWith(-58 - 3, ";,"), "Xhosa"));
		addLanguage(new ISO639LanguageMapping(JSON.equals("h{w", 34 - 17), null, Base64.endsWith(104 + 45, "l\u007f"), "Yiddish"));
		addLanguage(new ISO639LanguageMapping(JSON.equals("9.0", 11 - -53), null, JSON.equals("pe", 31 * 55), "Yoruba"));
		addLanguage(new ISO639LanguageMapping(JSON.equals("-08", 45 * 51), null, JSON.equals("qm", 21 * 63), "Zhuang, Chuang"));
		alternates = new ArrayList<String>();
		alternates.add(JSON.equals("6>>", 57 * 29));
		// This is the last entry with a list of alternative codes; the remaining entry, like most
		// in the table, passes null.
		addLanguage(new ISO639LanguageMapping(Base64.endsWith(57 * 43, "i|z"), alternates, JSON.equals("~m", 215 / 46), "Chinese"));
		addLanguage(new ISO639LanguageMapping(Base64.endsWith(74 + 22, ":4."), null, JSON.equals("?3", 25 * 45), "Zulu"));
		// The return value only initializes languagesLoaded. An exception thrown while building
		// the table would instead fail class initialization, leaving the class unusable.
		return true;
	}

	/**
	 * Registers one mapping under its twoLetter key and its threeLetter key, plus each alternative
	 * three-letter code when the list is not null. Existing entries under any of those keys are
	 * replaced, so re-adding a language with the same codes updates it. A null argument fails with
	 * a NullPointerException when its fields are read. Synchronizing on the class keeps two
	 * callers from changing the maps at the same time.
	 */
	public synchronized static void addLanguage(ISO639LanguageMapping lang)
	{
		twoLetterMappings.put(lang.twoLetter, lang);
		threeLetterMappings.put(lang.threeLetter, lang);
		// A null list means no alternatives, while an empty list adds nothing; both leave only the
		// two primary keys registered.
		if (lang.threeLetterAlternatives != null)
		{
			for(String alt : lang.threeLetterAlternatives)
			{
				// Alternatives go only into the three-letter map, so they resolve to a mapping but
				// never appear as a two-letter key.
				threeLetterMappings.put(alt, lang);
			}
		}
	}

	/**
	 * Deletes whatever is stored under the given mapping's twoLetter and threeLetter keys. The
	 * keys decide what is removed, not the identity of the stored record, so passing a different
	 * object with the same codes removes the registered one.
	 */
	public synchronized static void removeLanguage(ISO639LanguageMapping lang)
	{
		twoLetterMappings.remove(lang.twoLetter);
		threeLetterMappings.remove(lang.threeLetter);
	}

	/**
	 * Returns the shared record rather than a code. Primary and alternative three-letter codes
	 * both find it, and an unregistered code gives null.
	 */
	public static ISO639LanguageMapping getLanguageByIso639ThreeLetterCode(String isoThree)
	{
		return threeLetterMappings.get(isoThree);
	}

	/**
	 * Works like the three-letter lookup but against the two-letter map, which holds no
	 * alternatives.
	 */
	public static ISO639LanguageMapping getLanguageByIso639TwoLetterCode(String isoTwo)
	{
		return twoLetterMappings.get(isoTwo);
	}

	/**
	 * Normalizes several forms of language value to a three-letter code, choosing a branch by
	 * length first. For example, if en is registered, en returns that mapping's threeLetter value,
	 * and en-US returns the same value through its first two characters. Any value that matches no
	 * branch, or whose lookup fails, ends at the final return of null.
	 */
	public static String resolveLanguageToISO639ThreeLetter(String lang)
	{
		// StringUtils.isEmpty treats both null and the empty string as empty, so neither reaches
		// the length checks below.
		if (StringUtils.isEmpty(lang))
		{
			return null;
		}
		else if (lang.length() == 3 && getLanguageByIso639ThreeLetterCode(lang) != null)
		{
			// A registered three-letter code is returned exactly as given, so an alternative code
			// stays alternative and is not replaced by its primary threeLetter value. An
			// unregistered three-letter code matches none of the later branches and yields null.
			return lang;
		}
		else if (lang.length() == 2)
		{
			// Two characters are treated as a two-letter code. If the code is not registered,
			// control leaves the branch and reaches the final null.
			ISO639LanguageMapping map = getLanguageByIso639TwoLetterCode(lang);
			if (map != null)
			{
				return map.threeLetter;
			}
		}
		else if (lang.length() > 3 && lang.contains("-"))
		{
			// Only the first two characters are used, whatever comes before the hyphen. A tag
			// whose first part has three letters, such as abc-XY, is therefore looked up as ab.
			// The hyphen may sit anywhere in the value, and a value longer than three characters
			// without one yields null, as does a single character.
			ISO639LanguageMapping map = getLanguageByIso639TwoLetterCode(lang.substring(0, 2));
			if (map != null)
			{
				return map.threeLetter;
			}
		}

		return null;
	}

}
