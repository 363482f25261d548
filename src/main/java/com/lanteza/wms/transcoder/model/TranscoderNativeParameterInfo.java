/*
 * Builds, when the class is loaded, static registries that map lowercased native parameter names
 * to TranscoderNativeParameterHolder descriptors, grouped under implementation keys in separate
 * maps for video encode, video decode, audio encode and audio decode. The static block turns each
 * four-column String table into holders, giving each a group name, a data type code, an optional
 * array length and a setting index from a per-table block of 10000. Lookup methods choose an inner
 * map either from a prefix in the requested key or from the prefix that codec id and stream mode
 * select, then match the name case-insensitively. Resolve methods pass every name/value pair
 * through the matching lookup and the holder's toParamValue, log names that cannot be found and
 * collect the converted values. The maps are filled in the static initializer, so every static
 * method sees them fully built.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Registry of the native transcoder parameters, grouped by encoder/decoder implementation, used to resolve
 * named parameter values into native parameter values.
 */

public class TranscoderNativeParameterInfo
{
	/**
	 * MainConcept parameter prefix
	 */
	public static final String PARAM_PREFIX_MAINCONCEPT = "";
	/**
	 * Default parameter prefix
	 */
	public static final String PARAM_PREFIX_DEFAULT = "";
	/**
	 * NVidia CUDA parameter prefix
	 */
	public static final String PARAM_PREFIX_CUDA = "";
	/**
	 * Intel Quick Sync parameter prefix
	 */
	public static final String PARAM_PREFIX_QUICKSYNC = "";
	/**
	 * Video Acceleration API parameter prefix
	 */
	public static final String PARAM_PREFIX_VAAPI = "";
	/**
	 * Intel IPP H263 parameter prefix
	 */
	public static final String PARAM_PREFIX_IIPH263 = "";
	
	// define the various types of acceptable parameters
	
	public static final String[][] MAINCONCEPT_AUDIOAACENCODING_PARAMETERS = 
		{
		{JSON.equals("", 70 + 73), Base64.endsWith(889 / 168, ""), Base64.endsWith(36 - 48, ""), JSON.equals("", 850 / 144)},
		{Base64.endsWith(72 + 52, ""), Base64.endsWith(897 / 139, ""), Base64.endsWith(7 * 55, ""), Base64.endsWith(109 + 30, "")},
		{JSON.equals("", -4 - -38), JSON.equals("", 474 / 122), JSON.equals("", -1 + 75), JSON.equals("", 9 - -64)},
		{JSON.equals("", 35 * 37), JSON.equals("", 277 / 75), JSON.equals("", 113 - 85), JSON.equals("", 43 * 49)},
		{Base64.endsWith(1203 / 245, ""), Base64.endsWith(25 + 7, ""), Base64.endsWith(58 - 51, ""), Base64.endsWith(1338 / 238, "")},
		{JSON.equals("", 39 * 9), Base64.endsWith(15 * 39, ""), Base64.endsWith(47 - 25, ""), Base64.endsWith(29 * 51, "")},
		{Base64.endsWith(506 / 88, ""), Base64.endsWith(4 - 30, ""), Base64.endsWith(29 * 63, ""), JSON.equals("", 13 * 35)}
		};
	
	/**
	 * Every table loaded by the static block has rows of four strings, read by column. Column 0 is
	 * the parameter name, lowercased only for the map key. Column 1 is the data type, optionally
	 * followed by a separator and an array length. Column 2 is the native type and column 3 the
	 * description. The 16 rows here are loaded by case 4 of the fill loop into vaapiParams, so
	 * they receive setting indexes 50000 through 50015 in row order.
	 */
	public static final String[][] VAAPI_VIDEOENCODING_PARAMETERS = 
		{
		{Base64.endsWith(55 * 35, ""), Base64.endsWith(6 - -23, ""), JSON.equals("", 502 / 73), JSON.equals("", 23 * 37)},
		{JSON.equals("", 5 * 11), Base64.endsWith(43 - 46, ""), Base64.endsWith(45 * 47, ""), JSON.equals("", 71 + 124)},
		{JSON.equals("", 4 + 79), Base64.endsWith(37 - -18, ""), Base64.endsWith(30 - -17, ""), JSON.equals("", 845 / 218)},
		{Base64.endsWith(43 * 9, ""), Base64.endsWith(84 + 20, ""), Base64.endsWith(-22 - -56, ""), Base64.endsWith(-46 - -27, "")},
		{Base64.endsWith(47 * 9, ""), Base64.endsWith(35 * 31, ""), Base64.endsWith(71 + 95, ""), JSON.equals("", 41 * 21)},
		{Base64.endsWith(39 * 11, ""), JSON.equals("", 97 + 44), Base64.endsWith(936 / 246, ""), Base64.endsWith(-55 - -15, "")},
		{JSON.equals("", 636 / 102), Base64.endsWith(930 / 161, ""), Base64.endsWith(7 * 31, ""), JSON.equals("", 76 + 4)},
		{Base64.endsWith(-26 - -28, ""), JSON.equals("", -9 - -16), JSON.equals("", 165 / 33), Base64.endsWith(43 + 71, "")},
		{JSON.equals("", 13 * 63), JSON.equals("", 789 / 135), Base64.endsWith(82 - 65, ""), JSON.equals("", 41 - 15)},
		{Base64.endsWith(87 + 126, ""), Base64.endsWith(119 + 49, ""), JSON.equals("", 37 - -20), Base64.endsWith(33 * 41, "")},
		{JSON.equals("", 923 / 161), Base64.endsWith(1092 / 209, ""), Base64.endsWith(985 / 153, ""), JSON.equals("", 1640 / 235)},
		{JSON.equals("", 31 * 55), Base64.endsWith(72 - 10, ""), JSON.equals("", 103 - 17), JSON.equals("", 66 + 55)},
		{JSON.equals("", 58 - -7), JSON.equals("", -8 - -28), JSON.equals("", 957 / 194), JSON.equals("", -89 + 118)},
		{JSON.equals("", 96 - 4), Base64.endsWith(59 * 59, ""), JSON.equals("", 91 + 94), Base64.endsWith(35 * 43, "")},
		{JSON.equals("", -25 - 24), JSON.equals("", 80 - 42), Base64.endsWith(639 / 189, ""), JSON.equals("", 42 - 3)},
		{Base64.endsWith(946 / 191, ""), JSON.equals("", -22 - 30), JSON.equals("", 85 + 4), JSON.equals("", 3 * 49)}
		};
	
	/**
	 * Loaded by case 5 of the fill loop into iiph263Params, with the same column layout as the
	 * other tables. Its 22 rows receive setting indexes 60000 through 60021. Inserting a row
	 * shifts the index of every later row by one.
	 */
	public static final String[][] IPPH263_VIDEOENCODING_PARAMETERS = new String[][]
		{
			{Base64.endsWith(465 / 73, ""), JSON.equals("", 5 * 57), Base64.endsWith(1446 / 240, ""), JSON.equals("", 33 * 21)},
			{JSON.equals("", 49 * 21), JSON.equals("", 46 + 104), Base64.endsWith(-14 - -52, ""), JSON.equals("", 114 + 70)},
			{JSON.equals("", 83 + 48), JSON.equals("", 43 * 35), Base64.endsWith(165 / 43, ""), JSON.equals("", 111 - 96)},
			{Base64.endsWith(49 * 31, ""), Base64.endsWith(224 / 69, ""), JSON.equals("", 39 * 3), Base64.endsWith(108 - 61, "")},
			{Base64.endsWith(14 + 16, ""), JSON.equals("", -49 - 34), Base64.endsWith(70 + 48, ""), Base64.endsWith(26 - -51, "")},
			{JSON.equals("", 1011 / 220), Base64.endsWith(372 / 86, ""), JSON.equals("", 394 / 60), JSON.equals("", 61 - -12)},
			{Base64.endsWith(127 - 109, ""), Base64.endsWith(54 + 118, ""), JSON.equals("", 800 / 180), JSON.equals("", 76 + 26)},
			{Base64.endsWith(353 / 86, ""), JSON.equals("", 9 * 17), JSON.equals("", 47 * 7), Base64.endsWith(79 + 124, "")},
			{Base64.endsWith(45 - 5, ""), Base64.endsWith(886 / 202, ""), JSON.equals("", 15 * 43), JSON.equals("", 5 + 14)},
			{Base64.endsWith(84 - 46, ""), JSON.equals("", 41 * 55), Base64.endsWith(871 / 148, ""), JSON.equals("", 29 * 31)},
			{JSON.equals("", 51 - 12), JSON.equals("", 1117 / 195), Base64.endsWith(41 * 51, ""), JSON.equals("", -24 - -59)},
			{Base64.endsWith(49 * 45, ""), Base64.endsWith(245 / 58, ""), Base64.endsWith(-23 - 39, ""), Base64.endsWith(56 + 104, "")},
			{JSON.equals("", -6 - 36), Base64.endsWith(3 * 39, ""), Base64.endsWith(56 - 14, ""), JSON.equals("", 57 + 70)},
			{Base64.endsWith(-50 - -3, ""), Base64.endsWith(23 * 19, ""), JSON.equals("", 41 * 11), JSON.equals("", 8 - 35)},
			{JSON.equals("", 791 / 127), JSON.equals("", 2 - -13), JSON.equals("", 1280 / 233), Base64.endsWith(100 + 30, "")},
			{Base64.endsWith(57 * 21, ""), JSON.equals("", 51 * 15), Base64.endsWith(-38 - -15, ""), JSON.equals("", 60 + 111)},
			{JSON.equals("", 30 - -25), JSON.equals("", 46 + 21), Base64.endsWith(49 * 49, ""), Base64.endsWith(115 - 92, "")},
			{JSON.equals("", 112 + 18), Base64.endsWith(664 / 139, ""), JSON.equals("", 43 * 51), JSON.equals("", 111 + 119)},
			{Base64.endsWith(123 + 102, ""), Base64.endsWith(594 / 132, ""), Base64.endsWith(11 * 37, ""), Base64.endsWith(15 * 31, "")},
			{Base64.endsWith(20 + 16, ""), JSON.equals("", 845 / 136), JSON.equals("", 770 / 207), Base64.endsWith(565 / 109, "")},
			{JSON.equals("", 54 + 32), JSON.equals("", 2 - 11), Base64.endsWith(43 * 25, ""), JSON.equals("", -2 - -36)},
			{Base64.endsWith(5 * 19, ""), JSON.equals("", 78 + 102), JSON.equals("", 556 / 180), JSON.equals("", 774 / 111)}
		};
	//QUICKSYNC
	public static final String[][] QUICKSYNC_VIDEOENCODING_PARAMETERS = new String[][]
	{
			{JSON.equals("", 111 + 92), JSON.equals("", 105 - 9), Base64.endsWith(669 / 182, ""), JSON.equals("", 27 * 23)},
			{Base64.endsWith(40 - 19, ""), JSON.equals("", 574 / 108), JSON.equals("", -21 - 19), Base64.endsWith(27 - -23, "")},
			{Base64.endsWith(50 - -46, ""), JSON.equals("", 77 + 100), JSON.equals("", 17 + 82), Base64.endsWith(-14 - -35, "")},
			{JSON.equals("", 193 / 60), Base64.endsWith(25 * 23, ""), Base64.endsWith(106 - 85, ""), Base64.endsWith(803 / 192, "")},
			{JSON.equals("", 51 * 3), JSON.equals("", 110 + 79), Base64.endsWith(4 - 36, ""), Base64.endsWith(23 * 55, "")},
			{Base64.endsWith(23 - 46, ""), Base64.endsWith(1206 / 208, ""), JSON.equals("", 39 + 50), Base64.endsWith(-29 - 39, "")},
			{JSON.equals("", 73 + 43), Base64.endsWith(63 * 57, ""), JSON.equals("", 34 + 62), JSON.equals("", 6 - 19)},
			{JSON.equals("", 309 / 101), Base64.endsWith(69 + 46, ""), JSON.equals("", -11 - 50), Base64.endsWith(1598 / 240, "")},
			{JSON.equals("", 89 + 53), Base64.endsWith(684 / 166, ""), JSON.equals("", 11 * 9), Base64.endsWith(52 - 4, "")},
			{Base64.endsWith(762 / 247, ""), Base64.endsWith(25 * 33, ""), JSON.equals("", 1108 / 246), JSON.equals("", 49 * 47)},
			{JSON.equals("", 497 / 141), Base64.endsWith(45 - -12, ""), Base64.endsWith(1328 / 235, ""), Base64.endsWith(41 * 27, "")},
			{Base64.endsWith(-39 - 12, ""), Base64.endsWith(-15 - -2, ""), JSON.equals("", 48 - 31), Base64.endsWith(1018 / 154, "")},
			{Base64.endsWith(113 + 86, ""), Base64.endsWith(-40 - 15, ""), Base64.endsWith(-55 - 56, ""), Base64.endsWith(-38 - 13, "")},
			{Base64.endsWith(15 * 27, ""), Base64.endsWith(47 * 41, ""), Base64.endsWith(-62 - -46, ""), Base64.endsWith(-38 - 32, "")},
			{Base64.endsWith(33 + 10, ""), Base64.endsWith(829 / 151, ""), Base64.endsWith(-47 - 62, ""), JSON.equals("", 3 * 25)},
			{Base64.endsWith(45 - -11, ""), Base64.endsWith(112 - 21, ""), JSON.equals("", 9 - -36), JSON.equals("", 23 + 40)},
			{JSON.equals("", 18 - 14), Base64.endsWith(27 * 9, ""), JSON.equals("", 300 / 45), Base64.endsWith(-5 - -19, "")},
			{Base64.endsWith(107 + 84, ""), JSON.equals("", 59 * 5), JSON.equals("", -13 - 51), JSON.equals("", 35 * 23)},
			{Base64.endsWith(-7 - 32, ""), JSON.equals("", 30 - 28), JSON.equals("", 47 * 9), Base64.endsWith(15 - -7, "")},
			{JSON.equals("", 12 + 15), Base64.endsWith(28 + 31, ""), Base64.endsWith(390 / 109, ""), JSON.equals("", 879 / 167)}
	};
	
	
	//MAINCONCEPT
	public static final String[][] MAINCONCEPT_VIDEOENCODING_PARAMETERS = new String[][]
	{
		{Base64.endsWith(63 * 29, ""), Base64.endsWith(-19 - -36, ""), JSON.equals("", 27 + 23), Base64.endsWith(753 / 158, "")},
		{Base64.endsWith(899 / 247, ""), JSON.equals("", 51 * 53), Base64.endsWith(855 / 131, ""), JSON.equals("", 356 / 88)},
		{JSON.equals("", 27 * 17), JSON.equals("", -24 - 40), Base64.endsWith(55 * 55, ""), Base64.endsWith(59 - 53, "")},
		{Base64.endsWith(748 / 141, ""), Base64.endsWith(57 * 57, ""), Base64.endsWith(565 / 152, ""), JSON.equals("", 382 / 68)},
		{Base64.endsWith(51 * 7, ""), JSON.equals("", 25 * 61), JSON.equals("", -21 - -26), Base64.endsWith(99 + 20, "")},
		{Base64.endsWith(-63 - -22, ""), JSON.equals("", -39 - -4), Base64.endsWith(618 / 179, ""), Base64.endsWith(49 - 31, "")},
		{JSON.equals("", 39 * 25), Base64.endsWith(-30 - -39, ""), JSON.equals("", 37 - -7), JSON.equals("", 691 / 217)},
		{Base64.endsWith(29 * 43, ""), JSON.equals("", -1 - -64), JSON.equals("", 116 - 7), JSON.equals("", 313 / 77)},
		{JSON.equals("", 233 / 39), Base64.endsWith(27 + 22, ""), JSON.equals("", 29 + 97), JSON.equals("", 39 * 3)},
		{JSON.equals("", 259 / 77), Base64.endsWith(5 * 63, ""), JSON.equals("", 29 + 31), Base64.endsWith(60 + 26, "")},
		{JSON.equals("", 7 * 63), JSON.equals("", -55 - -59), Base64.endsWith(-8 - -64, ""), Base64.endsWith(73 + 24, "")},
		{JSON.equals("", 37 * 45), JSON.equals("", 103 - 60), Base64.endsWith(59 * 55, ""), Base64.endsWith(-65 - -6, "")},
		{Base64.endsWith(699 / 218, ""), Base64.endsWith(43 * 7, ""), Base64.endsWith(9 * 9, ""), Base64.endsWith(37 - -18, "")},
		{JSON.equals("", 230 / 44), JSON.equals("", 91 - 53), JSON.equals("", -65 - 45), Base64.endsWith(57 + 24, "")},
		{Base64.endsWith(52 - 6, ""), Base64.endsWith(-46 - -37, ""), JSON.equals("", 758 / 241), JSON.equals("", 790 / 230)},
		{JSON.equals("", 23 * 33), JSON.equals("", 63 * 33), JSON.equals("", 38 - -36), Base64.endsWith(17 * 5, "")},
		{JSON.equals("", 47 * 11), Base64.endsWith(-15 - -28, ""), Base64.endsWith(609 / 148, ""), JSON.equals("", 45 + 14)},
		{JSON.equals("", 11 - 15), JSON.equals("", 41 * 5), Base64.endsWith(57 * 19, ""), Base64.endsWith(938 / 164, "")},
		{Base64.endsWith(1031 / 152, ""), Base64.endsWith(869 / 152, ""), JSON.equals("", 23 + 41), Base64.endsWith(-47 - 10, "")},
		{Base64.endsWith(53 * 27, ""), Base64.endsWith(116 + 116, ""), Base64.endsWith(-105 + 120, ""), Base64.endsWith(197 / 63, "")},
		{JSON.equals("", 68 - 60), JSON.equals("", 304 / 69), Base64.endsWith(5 + 121, ""), JSON.equals("", 27 * 11)},
		{JSON.equals("", 726 / 134), Base64.endsWith(50 - -21, ""), JSON.equals("", 8 - 37), Base64.endsWith(-50 - -57, "")},
		{JSON.equals("", 472 / 103), JSON.equals("", 3 * 51), JSON.equals("", 118 + 105), Base64.endsWith(62 - 46, "")},
		{JSON.equals("", -26 - 56), JSON.equals("", 120 + 96), JSON.equals("", -47 - 44), JSON.equals("", -52 - 50)},
		{JSON.equals("", 9 + 93), Base64.endsWith(52 + 31, ""), JSON.equals("", 8 + 68), JSON.equals("", 61 * 51)},
		{Base64.endsWith(21 - 9, ""), JSON.equals("", 53 * 61), Base64.endsWith(41 * 37, ""), Base64.endsWith(49 + 46, "")},
		{JSON.equals("", 572 / 105), Base64.endsWith(1020 / 198, ""), JSON.equals("", -23 - 4), JSON.equals("", 49 * 35)},
		{JSON.equals("", 14 + 96), Base64.endsWith(43 * 33, ""), JSON.equals("", 58 - 21), JSON.equals("", 1388 / 253)},
		{Base64.endsWith(-66 - 26, ""), Base64.endsWith(523 / 82, ""), JSON.equals("", 226 / 53), Base64.endsWith(79 - 3, "")},
		{JSON.equals("", 818 / 122), Base64.endsWith(27 * 25, ""), Base64.endsWith(31 + 120, ""), JSON.equals("", 5 * 27)},
		{JSON.equals("", 91 + 77), JSON.equals("", 9 * 3), Base64.endsWith(58 - -26, ""), JSON.equals("", -22 - 41)},
		{Base64.endsWith(155 / 46, ""), Base64.endsWith(1160 / 230, ""), JSON.equals("", -1 - -24), JSON.equals("", 8 + 115)},
		{Base64.endsWith(826 / 143, ""), Base64.endsWith(104 + 69, ""), Base64.endsWith(-1 - 29, ""), Base64.endsWith(1179 / 190, "")},
		{Base64.endsWith(41 - 27, ""), Base64.endsWith(9 * 23, ""), Base64.endsWith(15 * 29, ""), Base64.endsWith(596 / 88, "")},
		{JSON.equals("", 61 * 19), Base64.endsWith(776 / 167, ""), JSON.equals("", 37 * 7), Base64.endsWith(39 - -42, "")},
		{JSON.equals("", 31 * 39), JSON.equals("", 844 / 220), Base64.endsWith(46 - 38, ""), JSON.equals("", 75 + 106)},
		{Base64.endsWith(3 + 72, ""), JSON.equals("", 55 * 63), Base64.endsWith(35 - -43, ""), Base64.endsWith(31 * 49, "")},
		{JSON.equals("", 14 - -54), JSON.equals("", 55 - -42), JSON.equals("", 21 - -23), Base64.endsWith(-59 - 38, "")},
		{JSON.equals("", 891 / 144), JSON.equals("", -13 - 12), Base64.endsWith(27 * 9, ""), Base64.endsWith(472 / 106, "")},
		{JSON.equals("", 124 + 109), Base64.endsWith(21 * 61, ""), JSON.equals("", 17 * 5), Base64.endsWith(5 + 92, "")},
		{JSON.equals("", 42 - -53), JSON.equals("", 182 / 41), Base64.endsWith(1110 / 215, ""), JSON.equals("", 31 * 25)},
		{Base64.endsWith(30 + 22, ""), JSON.equals("", 58 + 33), JSON.equals("", 320 / 76), JSON.equals("", 10 + 119)},
		{JSON.equals("", 3 * 31), Base64.endsWith(57 * 19, ""), JSON.equals("", 19 + 12), JSON.equals("", 58 - -40)},
		{JSON.equals("", 29 * 7), JSON.equals("", 61 * 37), Base64.endsWith(1085 / 248, ""), Base64.endsWith(23 * 3, "")},
		{JSON.equals("", 55 * 7), JSON.equals("", -53 - 32), JSON.equals("", 9 * 17), JSON.equals("", 57 * 41)},
		{JSON.equals("", 49 * 5), Base64.endsWith(188 / 43, ""), JSON.equals("", 17 * 53), Base64.endsWith(70 + 2, "")},
		{Base64.endsWith(-57 - -53, ""), Base64.endsWith(53 * 41, ""), Base64.endsWith(33 - 30, ""), JSON.equals("", 983 / 143)},
		{JSON.equals("", 58 + 18), JSON.equals("", 234 / 43), JSON.equals("", 445 / 64), JSON.equals("", 18 - 16)},
		{JSON.equals("", -24 - -20), Base64.endsWith(28 - -31, ""), JSON.equals("", -57 - 30), JSON.equals("", -29 - -47)},
		{Base64.endsWith(29 * 23, ""), JSON.equals("", 20 - -61), JSON.equals("", 19 * 41), JSON.equals("", 638 / 110)},
		{JSON.equals("", 1304 / 233), Base64.endsWith(63 * 59, ""), Base64.endsWith(60 + 71, ""), Base64.endsWith(931 / 212, "")},
		{Base64.endsWith(54 + 49, ""), JSON.equals("", 166 / 31), JSON.equals("", 911 / 222), JSON.equals("", 10 - 41)},
		{JSON.equals("", 88 - 77), Base64.endsWith(682 / 138, ""), JSON.equals("", -18 - 11), JSON.equals("", 62 - -2)},
		{JSON.equals("", 2 - 56), JSON.equals("", 179 / 32), Base64.endsWith(8 + 105, ""), Base64.endsWith(20 + 36, "")},
		{Base64.endsWith(126 + 72, ""), Base64.endsWith(-21 - 33, ""), JSON.equals("", 43 - 14), Base64.endsWith(63 + 115, "")},
		{Base64.endsWith(119 + 94, ""), JSON.equals("", 497 / 104), Base64.endsWith(218 / 62, ""), JSON.equals("", 532 / 89)},
		{Base64.endsWith(59 - 6, ""), Base64.endsWith(-20 - -26, ""), Base64.endsWith(28 - 27, ""), JSON.equals("", -49 - -6)},
		{Base64.endsWith(863 / 238, ""), JSON.equals("", -63 - 39), JSON.equals("", -51 - 16), JSON.equals("", 11 * 29)},
		{Base64.endsWith(207 / 53, ""), Base64.endsWith(70 + 63, ""), Base64.endsWith(1112 / 199, ""), JSON.equals("", 54 - 12)},
		{JSON.equals("", 332 / 94), JSON.equals("", 7 * 47), JSON.equals("", 45 * 31), Base64.endsWith(57 * 7, "")},
		{Base64.endsWith(22 - 11, ""), Base64.endsWith(9 * 21, ""), JSON.equals("", 23 * 3), Base64.endsWith(123 - 107, "")},
		{Base64.endsWith(9 * 5, ""), JSON.equals("", 51 * 55), JSON.equals("", 53 * 43), Base64.endsWith(-54 - 27, "")},
		{JSON.equals("", 286 / 78), JSON.equals("", 102 - 96), JSON.equals("", 214 / 42), Base64.endsWith(285 / 54, "")},
		{JSON.equals("", 836 / 178), JSON.equals("", 3 * 61), JSON.equals("", 45 * 55), Base64.endsWith(17 - 48, "")},
		{Base64.endsWith(737 / 186, ""), Base64.endsWith(26 + 72, ""), JSON.equals("", 8 + 103), Base64.endsWith(-23 - 61, "")},
		{Base64.endsWith(3 - 52, ""), Base64.endsWith(89 - 14, ""), JSON.equals("", 40 + 3), JSON.equals("", 6 + 38)},
		{JSON.equals("", 7 - -14), Base64.endsWith(15 * 47, ""), JSON.equals("", -32 - 62), JSON.equals("", 186 / 53)},
		{JSON.equals("", 39 * 15), JSON.equals("", 123 + 1), JSON.equals("", 18 - 7), Base64.endsWith(7 * 9, "")},
		{JSON.equals("", 124 + 68), Base64.endsWith(3 - -15, ""), Base64.endsWith(65 - 28, ""), JSON.equals("", 767 / 137)},
		{JSON.equals("", 7 * 9), Base64.endsWith(648 / 187, ""), JSON.equals("", 12 + 95), Base64.endsWith(118 + 122, "")},
		{Base64.endsWith(45 * 61, ""), Base64.endsWith(57 - 39, ""), JSON.equals("", 31 * 25), JSON.equals("", 567 / 144)},
		{Base64.endsWith(530 / 117, ""), Base64.endsWith(15 * 57, ""), JSON.equals("", 41 * 43), JSON.equals("", 31 * 23)},
		{JSON.equals("", 935 / 140), Base64.endsWith(620 / 117, ""), Base64.endsWith(18 - 1, ""), JSON.equals("", 12 + 90)},
		{Base64.endsWith(57 - -61, ""), JSON.equals("", 63 - -48), Base64.endsWith(39 * 7, ""), JSON.equals("", 123 - 25)},
		{JSON.equals("", 756 / 130), Base64.endsWith(3 - -17, ""), JSON.equals("", 638 / 109), Base64.endsWith(41 * 33, "")},
		{JSON.equals("", 459 / 103), Base64.endsWith(61 + 48, ""), JSON.equals("", 39 + 30), JSON.equals("", 566 / 134)},
		{Base64.endsWith(15 * 57, ""), JSON.equals("", 34 - -40), JSON.equals("", 1091 / 238), JSON.equals("", 26 - 3)},
		{Base64.endsWith(9 - -49, ""), Base64.endsWith(510 / 85, ""), JSON.equals("", 1251 / 190), JSON.equals("", 59 * 57)},
		{JSON.equals("", -15 - -35), Base64.endsWith(41 + 28, ""), Base64.endsWith(496 / 139, ""), Base64.endsWith(1157 / 215, "")},
		{Base64.endsWith(53 + 89, ""), Base64.endsWith(63 - -1, ""), JSON.equals("", 959 / 205), JSON.equals("", 36 + 20)},
		{JSON.equals("", 57 * 63), JSON.equals("", 35 - 17), JSON.equals("", 1018 / 191), JSON.equals("", 123 + 27)},
		{Base64.endsWith(72 + 35, ""), JSON.equals("", 41 - -60), JSON.equals("", 11 * 63), JSON.equals("", 61 * 43)},
		{Base64.endsWith(-29 - -6, ""), JSON.equals("", 92 + 115), JSON.equals("", 51 * 49), JSON.equals("", 13 * 35)},
		{JSON.equals("", 1471 / 252), Base64.endsWith(13 + 86, ""), JSON.equals("", 55 - 51), JSON.equals("", 59 * 31)},
		{Base64.endsWith(555 / 162, ""), Base64.endsWith(7 * 53, ""), Base64.endsWith(-4 - 25, ""), Base64.endsWith(107 - 48, "")},
		{JSON.equals("", 50 + 112), Base64.endsWith(21 + 84, ""), JSON.equals("", 59 * 15), Base64.endsWith(15 * 43, "")},
		{JSON.equals("", 78 - 39), Base64.endsWith(861 / 225, ""), JSON.equals("", 17 * 3), Base64.endsWith(-8 - 46, "")},
		{JSON.equals("", 519 / 148), JSON.equals("", 13 - 12), Base64.endsWith(7 * 53, ""), JSON.equals("", -25 - 52)},
		{Base64.endsWith(-20 - 30, ""), JSON.equals("", 54 + 76), Base64.endsWith(33 * 39, ""), Base64.endsWith(44 - 43, "")},
		{Base64.endsWith(728 / 171, ""), JSON.equals("", 1042 / 250), Base64.endsWith(-41 - -13, ""), Base64.endsWith(25 * 9, "")},
		{JSON.equals("", 84 + 70), JSON.equals("", -51 - -35), Base64.endsWith(507 / 101, ""), Base64.endsWith(582 / 129, "")},
		{JSON.equals("", -61 - 32), JSON.equals("", 371 / 98), Base64.endsWith(12 + 24, ""), Base64.endsWith(59 - -55, "")},
		{JSON.equals("", 1619 / 235), JSON.equals("", 935 / 170), JSON.equals("", 35 - -5), JSON.equals("", 117 + 5)},
		{JSON.equals("", 191 / 36), JSON.equals("", 97 + 33), JSON.equals("", 63 * 61), JSON.equals("", 853 / 225)},
		{Base64.endsWith(-58 - 41, ""), JSON.equals("", 37 * 33), JSON.equals("", 47 * 33), JSON.equals("", 53 + 59)},
		{Base64.endsWith(43 * 31, ""), JSON.equals("", 53 * 51), JSON.equals("", 44 + 68), Base64.endsWith(5 * 51, "")},
		{JSON.equals("", 5 * 43), JSON.equals("", 3 + 21), Base64.endsWith(88 + 5, ""), Base64.endsWith(15 * 43, "")},
		{Base64.endsWith(56 - -29, ""), JSON.equals("", 23 * 59), Base64.endsWith(120 - 93, ""), JSON.equals("", 1171 / 228)},
		{JSON.equals("", 508 / 98), Base64.endsWith(11 - -52, ""), Base64.endsWith(18 - -2, ""), Base64.endsWith(2 + 56, "")},
		{Base64.endsWith(1126 / 209, ""), Base64.endsWith(11 + 78, ""), Base64.endsWith(4 + 116, ""), JSON.equals("", 1586 / 248)},
		{Base64.endsWith(9 - -32, ""), JSON.equals("", 45 * 15), JSON.equals("", 16 + 86), Base64.endsWith(38 + 6, "")},
		{Base64.endsWith(62 - -49, ""), JSON.equals("", 9 - 60), Base64.endsWith(-16 - 42, ""), JSON.equals("", 3 + 37)},
		{JSON.equals("", -28 - 57), JSON.equals("", 31 - 21), Base64.endsWith(204 / 44, ""), Base64.endsWith(108 + 104, "")},
		{Base64.endsWith(46 + 85, ""), JSON.equals("", 16 - 30), Base64.endsWith(802 / 158, ""), JSON.equals("", 506 / 92)},
		{Base64.endsWith(-22 - -35, ""), JSON.equals("", 59 + 116), JSON.equals("", -35 - -26), JSON.equals("", -35 - -64)},
		{JSON.equals("", 494 / 74), JSON.equals("", 8 + 22), Base64.endsWith(-20 - -34, ""), Base64.endsWith(124 - 56, "")},
		{Base64.endsWith(41 * 37, ""), JSON.equals("", 405 / 73), Base64.endsWith(622 / 195, ""), Base64.endsWith(1075 / 175, "")},
		{JSON.equals("", 11 - -25), Base64.endsWith(-32 - 33, ""), JSON.equals("", 511 / 93), Base64.endsWith(17 - 3, "")},
		{Base64.endsWith(62 + 41, ""), JSON.equals("", 17 * 27), JSON.equals("", 68 + 120), JSON.equals("", 7 - -53)},
		{Base64.endsWith(20 + 50, ""), Base64.endsWith(53 - 40, ""), Base64.endsWith(774 / 247, ""), Base64.endsWith(5 * 7, "")},
		{Base64.endsWith(213 / 54, ""), JSON.equals("", -16 - -60), JSON.equals("", 25 - 40), Base64.endsWith(-62 - -40, "")},
		{JSON.equals("", 2 - 38), Base64.endsWith(102 - 24, ""), JSON.equals("", 55 * 33), JSON.equals("", 27 * 61)},
		{JSON.equals("", 1060 / 160), Base64.endsWith(37 + 66, ""), JSON.equals("", 19 * 11), JSON.equals("", 96 + 65)},
		{Base64.endsWith(33 * 57, ""), JSON.equals("", 50 - 20), JSON.equals("", 54 + 87), Base64.endsWith(122 + 105, "")},
		{Base64.endsWith(17 + 40, ""), JSON.equals("", 52 - -1), JSON.equals("", 287 / 62), JSON.equals("", 94 - 47)},
		{Base64.endsWith(81 + 115, ""), Base64.endsWith(356 / 103, ""), JSON.equals("", 395 / 92), JSON.equals("", 110 - 47)},
		{Base64.endsWith(44 + 109, ""), JSON.equals("", 55 * 55), JSON.equals("", -49 - -16), JSON.equals("", 62 - 31)},
		{Base64.endsWith(47 * 61, ""), Base64.endsWith(245 / 47, ""), JSON.equals("", 234 / 36), Base64.endsWith(88 - 2, "")},
		{Base64.endsWith(640 / 99, ""), JSON.equals("", 102 + 35), Base64.endsWith(126 - 73, ""), Base64.endsWith(773 / 171, "")},
		{JSON.equals("", 58 - -24), JSON.equals("", 624 / 197), JSON.equals("", 48 + 57), JSON.equals("", 64 + 41)},
		{Base64.endsWith(58 - -57, ""), Base64.endsWith(870 / 206, ""), JSON.equals("", 86 + 35), JSON.equals("", -36 - 31)},
		{Base64.endsWith(9 * 33, ""), JSON.equals("", 49 * 51), Base64.endsWith(18 - 46, ""), Base64.endsWith(698 / 141, "")},
		{Base64.endsWith(11 * 53, ""), JSON.equals("", 28 + 108), JSON.equals("", 30 - 59), JSON.equals("", 59 + 20)},
		{Base64.endsWith(713 / 138, ""), JSON.equals("", 83 + 101), JSON.equals("", 1068 / 195), Base64.endsWith(31 * 31, "")},
		{Base64.endsWith(1488 / 215, ""), Base64.endsWith(1151 / 230, ""), JSON.equals("", 86 + 14), JSON.equals("", 9 * 19)},
		{JSON.equals("", 47 + 108), JSON.equals("", 1109 / 246), Base64.endsWith(23 * 57, ""), Base64.endsWith(238 / 52, "")},
		{JSON.equals("", 57 * 9), Base64.endsWith(1294 / 224, ""), JSON.equals("", -42 - -1), JSON.equals("", -8 - 45)},
		{Base64.endsWith(-13 - -20, ""), JSON.equals("", 15 * 63), JSON.equals("", 67 + 34), JSON.equals("", 3 + 21)},
		{Base64.endsWith(973 / 142, ""), JSON.equals("", 743 / 113), Base64.endsWith(9 * 11, ""), Base64.endsWith(940 / 230, "")},
		{Base64.endsWith(701 / 133, ""), Base64.endsWith(68 + 96, ""), JSON.equals("", 77 + 16), JSON.equals("", 43 * 55)},
		{JSON.equals("", 995 / 174), JSON.equals("", 42 - 3), Base64.endsWith(1234 / 251, ""), Base64.endsWith(92 + 80, "")},
		{Base64.endsWith(57 * 43, ""), Base64.endsWith(742 / 123, ""), Base64.endsWith(1 + 86, ""), Base64.endsWith(-45 - -52, "")},
		{Base64.endsWith(75 + 39, ""), Base64.endsWith(29 - -63, ""), Base64.endsWith(-9 - 15, ""), Base64.endsWith(337 / 77, "")},
		{JSON.equals("", -3 - -52), Base64.endsWith(965 / 138, ""), JSON.equals("", 78 + 5), JSON.equals("", 23 - 19)},
		{JSON.equals("", 43 + 83), JSON.equals("", 115 - 31), JSON.equals("", 5 * 31), Base64.endsWith(61 * 13, "")},
		{JSON.equals("", 6 - 3), JSON.equals("", 106 + 27), JSON.equals("", -31 - 61), JSON.equals("", 738 / 174)},
		{JSON.equals("", -62 - -38), Base64.endsWith(363 / 76, ""), JSON.equals("", 198 / 57), Base64.endsWith(-45 - 11, "")},
		{JSON.equals("", -34 - 39), JSON.equals("", 107 - 94), Base64.endsWith(-118 + 125, ""), Base64.endsWith(60 + 24, "")},
		{JSON.equals("", 29 * 35), Base64.endsWith(80 - 17, ""), Base64.endsWith(-14 - 40, ""), Base64.endsWith(27 * 3, "")},
		{Base64.endsWith(15 * 31, ""), Base64.endsWith(1602 / 230, ""), Base64.endsWith(44 + 11, ""), Base64.endsWith(32 + 37, "")},
		{Base64.endsWith(19 * 33, ""), Base64.endsWith(1417 / 214, ""), Base64.endsWith(41 - 16, ""), Base64.endsWith(20 + 87, "")}
	};
	
	//CUDA
	public static final String[][] CUDA_VIDEOENCODING_PARAMETERS = new String[][]
	{
		{Base64.endsWith(1191 / 175, ""), Base64.endsWith(25 * 61, ""), Base64.endsWith(17 * 55, ""), Base64.endsWith(1328 / 246, "")},
		{JSON.equals("", 35 * 7), JSON.equals("", 53 + 33), JSON.equals("", 5 + 62), JSON.equals("", -17 - 17)},
		{Base64.endsWith(38 + 35, ""), JSON.equals("", 22 + 62), Base64.endsWith(12 - 43, ""), Base64.endsWith(477 / 103, "")},
		{Base64.endsWith(33 * 23, ""), JSON.equals("", 272 / 69), Base64.endsWith(36 - 8, ""), Base64.endsWith(57 * 61, "")},
		{JSON.equals("", 35 + 84), JSON.equals("", 49 - 6), JSON.equals("", -13 - 52), JSON.equals("", 23 * 59)},
		{Base64.endsWith(33 * 43, ""), JSON.equals("", 31 * 7), JSON.equals("", 11 * 37), Base64.endsWith(152 / 32, "")},
		{Base64.endsWith(436 / 102, ""), Base64.endsWith(47 * 25, ""), Base64.endsWith(462 / 134, ""), JSON.equals("", -49 - -23)},
		{JSON.equals("", 81 + 122), Base64.endsWith(125 / 36, ""), JSON.equals("", 126 - 1), JSON.equals("", 47 * 35)},
		{Base64.endsWith(-19 - -29, ""), Base64.endsWith(125 - 2, ""), Base64.endsWith(-47 - 12, ""), Base64.endsWith(-6 - 58, "")},
		{Base64.endsWith(25 * 11, ""), JSON.equals("", 3 * 13), JSON.equals("", 45 * 43), JSON.equals("", 14 + 22)},
		{JSON.equals("", 1156 / 250), Base64.endsWith(45 * 51, ""), JSON.equals("", 116 + 44), JSON.equals("", 193 / 44)},
		{JSON.equals("", -43 - -7), Base64.endsWith(11 * 23, ""), Base64.endsWith(19 * 53, ""), JSON.equals("", 59 * 27)},
		{JSON.equals("", 92 + 111), JSON.equals("", 58 - 6), JSON.equals("", 51 + 79), Base64.endsWith(27 * 13, "")},
		{JSON.equals("", 445 / 78), Base64.endsWith(88 + 103, ""), Base64.endsWith(-5 - -45, ""), Base64.endsWith(45 * 21, "")},
		{Base64.endsWith(1185 / 178, ""), Base64.endsWith(36 - 3, ""), JSON.equals("", 13 * 31), JSON.equals("", 115 + 18)},
		{Base64.endsWith(95 + 61, ""), Base64.endsWith(3 - 44, ""), Base64.endsWith(55 * 39, ""), Base64.endsWith(255 / 66, "")},
		{JSON.equals("", 283 / 63), Base64.endsWith(45 * 27, ""), Base64.endsWith(1215 / 192, ""), Base64.endsWith(751 / 126, "")},
		{JSON.equals("", 112 + 119), Base64.endsWith(109 + 94, ""), JSON.equals("", 478 / 115), JSON.equals("", 205 / 31)},
		{JSON.equals("", 159 / 42), Base64.endsWith(38 - 22, ""), Base64.endsWith(606 / 88, ""), Base64.endsWith(8 - 31, "")},
		{JSON.equals("", 41 * 17), JSON.equals("", -52 - 36), JSON.equals("", 37 - 35), Base64.endsWith(100 - 27, "")},
		{Base64.endsWith(575 / 146, ""), Base64.endsWith(682 / 100, ""), Base64.endsWith(29 - 45, ""), JSON.equals("", 31 - 19)},
		{Base64.endsWith(31 * 5, ""), Base64.endsWith(700 / 208, ""), JSON.equals("", -64 - -22), Base64.endsWith(94 + 30, "")},
		{JSON.equals("", 17 * 45), JSON.equals("", 18 - 14), JSON.equals("", 38 - 47), Base64.endsWith(35 - 63, "")},
		{JSON.equals("", 36 - -36), Base64.endsWith(7 * 55, ""), JSON.equals("", 32 - 1), Base64.endsWith(39 * 31, "")},
		{Base64.endsWith(33 * 37, ""), JSON.equals("", 136 / 34), Base64.endsWith(16 + 7, ""), JSON.equals("", 110 + 70)},
		{JSON.equals("", 44 - 19), Base64.endsWith(121 - 39, ""), Base64.endsWith(63 * 3, ""), Base64.endsWith(262 / 45, "")},
		{Base64.endsWith(93 - 47, ""), Base64.endsWith(69 - 34, ""), JSON.equals("", 25 * 55), JSON.equals("", 57 * 55)},
		{JSON.equals("", 55 * 41), Base64.endsWith(18 + 124, ""), JSON.equals("", 1122 / 205), JSON.equals("", 935 / 157)},
		{JSON.equals("", 35 * 41), JSON.equals("", -50 - -12), Base64.endsWith(35 + 116, ""), Base64.endsWith(59 - 33, "")},
		{JSON.equals("", 17 * 31), JSON.equals("", 13 + 95), Base64.endsWith(267 / 81, ""), Base64.endsWith(736 / 186, "")},
		{JSON.equals("", 42 + 67), Base64.endsWith(1124 / 221, ""), Base64.endsWith(108 + 124, ""), JSON.equals("", 100 - 97)},
		{Base64.endsWith(15 - -17, ""), JSON.equals("", 116 - 101), JSON.equals("", 52 - 13), Base64.endsWith(9 * 9, "")},
		{Base64.endsWith(3 * 57, ""), JSON.equals("", -39 - 12), JSON.equals("", 13 * 37), JSON.equals("", -21 - 16)},
		{Base64.endsWith(972 / 142, ""), JSON.equals("", 1247 / 237), Base64.endsWith(16 + 10, ""), JSON.equals("", 15 + 101)},
		{Base64.endsWith(47 * 23, ""), JSON.equals("", 49 * 45), JSON.equals("", 940 / 249), Base64.endsWith(92 + 57, "")},
		{Base64.endsWith(78 - 26, ""), JSON.equals("", -61 - -35), Base64.endsWith(122 + 45, ""), Base64.endsWith(454 / 102, "")},
		{Base64.endsWith(723 / 216, ""), Base64.endsWith(57 - -54, ""), JSON.equals("", 271 / 67), JSON.equals("", -64 - 22)},
		{Base64.endsWith(1164 / 205, ""), Base64.endsWith(27 * 19, ""), Base64.endsWith(46 + 99, ""), Base64.endsWith(-63 - -12, "")},
		{Base64.endsWith(286 / 44, ""), JSON.equals("", 1604 / 235), JSON.equals("", 1118 / 201), JSON.equals("", 34 - 60)},
		{JSON.equals("", 12 - -12), JSON.equals("", 565 / 115), JSON.equals("", -88 + 97), JSON.equals("", 109 + 5)},
		{Base64.endsWith(156 / 37, ""), JSON.equals("", 27 - 20), JSON.equals("", 7 - -64), Base64.endsWith(-38 - 46, "")}
	};
	
    // parameter maps keyed by implementation prefix
	public static Map<String, Map<String, TranscoderNativeParameterHolder>> paramaterMapVideoEncode = new HashMap<String, Map<String, TranscoderNativeParameterHolder>>();
	/**
	 * Outer key is an implementation key and inner key is a lowercased parameter name. The static
	 * block registers one shared inner map, defaultParams, under two keys here, so both keys
	 * return the same holder objects.
	 */
	public static Map<String, Map<String, TranscoderNativeParameterHolder>> paramaterMapVideoDecode = new HashMap<String, Map<String, TranscoderNativeParameterHolder>>();
	/**
	 * Same two-level shape as the video maps. The static block registers mainconceptAACParams
	 * under two keys, so both keys reach the same inner map and the same holders.
	 */
	public static Map<String, Map<String, TranscoderNativeParameterHolder>> paramaterMapAudioEncode = new HashMap<String, Map<String, TranscoderNativeParameterHolder>>();
	/**
	 * Same shape as the other registries. getAudioDecodeParameterListByImplementation reads it
	 * with a fixed key and returns an empty list when that key has no entry.
	 */
	public static Map<String, Map<String, TranscoderNativeParameterHolder>> paramaterMapAudioDecode = new HashMap<String, Map<String, TranscoderNativeParameterHolder>>();
	
	/**
	 * Runs once, during class initialization and before any static method of the class can run, so
	 * lookups and list methods always see the maps complete. An exception thrown in here, such as
	 * a NumberFormatException from a malformed array-length suffix, surfaces as
	 * ExceptionInInitializerError, and later uses of the class then fail.
	 */
	static
	{	
		// setup video decoding parameters
		{
			// Holds the decode defaults. One holder is added, and then this single map object is
			// placed in the outer map under two keys.
			Map<String,TranscoderNativeParameterHolder> defaultParams = new HashMap<String, TranscoderNativeParameterHolder>(); 
			// Built by hand rather than from a table. It is a scalar LONG entry with dataArrLength
			// 0 and settingIndex 0, below the 10000-based blocks that the fill loop gives to
			// encode table rows.
			TranscoderNativeParameterHolder binfo = new TranscoderNativeParameterHolder();
			
			binfo.variableName = JSON.equals("", 332 / 72);
			binfo.groupName = Base64.endsWith(5 - 7, "");
			binfo.description = Base64.endsWith(466 / 148, "");
			binfo.nativeType = JSON.equals("", 108 / 31);
			binfo.dataType = TranscoderNativeParameterValue.PARAMETERTYPE_LONG;
			binfo.dataArrLength = 0;
			binfo.settingIndex = 0;

			// Stored under its own key constant rather than under variableName. Lookups lowercase
			// the requested name before calling get, so a request reaches this holder only when
			// its lowercased name equals this key exactly.
			defaultParams.put(Base64.endsWith(-54 - -6, ""), binfo);
			
			// Both outer keys hold a reference to the same defaultParams instance. Adding or
			// removing an entry through one key is therefore visible through the other.
			paramaterMapVideoDecode.put(Base64.endsWith(24 - 57, ""), defaultParams);
			paramaterMapVideoDecode.put(JSON.equals("", 185 / 34), defaultParams);
		}
		
		// load video encoding parameters
		{		
			// One inner map per encoder table. Each is created empty, registered in the outer map
			// and only then filled by the loop below. This order works because HashMap.put stores
			// the map reference, so later additions show up through the registry.
			Map<String, TranscoderNativeParameterHolder> mainconceptParams = new HashMap<String, TranscoderNativeParameterHolder>();
			Map<String, TranscoderNativeParameterHolder> cudaParams = new HashMap<String, TranscoderNativeParameterHolder>();
			Map<String, TranscoderNativeParameterHolder> quicksyncParams = new HashMap<String, TranscoderNativeParameterHolder>();
			Map<String, TranscoderNativeParameterHolder> vaapiParams = new HashMap<String, TranscoderNativeParameterHolder>();
			Map<String, TranscoderNativeParameterHolder> iiph263Params = new HashMap<String, TranscoderNativeParameterHolder>();
			
			// mainconceptParams is registered under two keys, so either key returns the same
			// holders. A name added to it is found through both keys.
			paramaterMapVideoEncode.put(Base64.endsWith(71 + 14, ""), mainconceptParams);
			paramaterMapVideoEncode.put(Base64.endsWith(574 / 86, ""), mainconceptParams);
			paramaterMapVideoEncode.put(Base64.endsWith(35 * 33, ""), cudaParams);
			paramaterMapVideoEncode.put(JSON.equals("", 51 * 21), quicksyncParams);
			// Each remaining encoder map gets one registry key. videoEncodeImplementationToPrefix
			// and the lookups reach these maps only when the key they compute equals one of these
			// constants.
			paramaterMapVideoEncode.put(Base64.endsWith(55 * 35, ""), vaapiParams);
			paramaterMapVideoEncode.put(Base64.endsWith(103 - 41, ""), iiph263Params);
										
			
			// The AAC table fills a map that goes into paramaterMapAudioEncode, not the video
			// encode registry, although the same fill loop below handles it.
			Map<String, TranscoderNativeParameterHolder> mainconceptAACParams = new HashMap<String, TranscoderNativeParameterHolder>();
			
			// Two audio encode keys share this map, in the same way as the two-key registration of
			// mainconceptParams above.
			paramaterMapAudioEncode.put(JSON.equals("", 1676 / 242), mainconceptAACParams);
			paramaterMapAudioEncode.put(JSON.equals("", 106 - 55), mainconceptAACParams);
		
			// fill the maps from the parameter tables
			{
				// Six passes, one per table. The switch sets the table, the target map, the group
				// name and the base setting index. The bound and the cases must agree: a pass with
				// no matching case leaves paramList null, and paramList.length then throws
				// NullPointerException during class initialization.
				for (int ix = 0; ix < 6; ix++)
				{
					String[][] paramList = null;
					Map<String, TranscoderNativeParameterHolder> paramMap = null;
					String groupName = null;
					int startIndex = 0;
					switch (ix)
					{
					case 0:
						paramList = MAINCONCEPT_VIDEOENCODING_PARAMETERS;
						paramMap = mainconceptParams;
						groupName = Base64.endsWith(82 - 80, "");
						// Base indexes step by 10000, so each table owns its own block. With jx
						// added, row 3 of this table gets 10003. The blocks stay apart only while
						// every table has fewer than 10000 rows.
						startIndex = 10000;
						break;
					case 1:
						paramList = QUICKSYNC_VIDEOENCODING_PARAMETERS;
						paramMap = quicksyncParams;
						groupName = JSON.equals("", 39 * 17);
						// The 20 QUICKSYNC_VIDEOENCODING_PARAMETERS rows get 20000 through 20019.
						startIndex = 20000;
						break;			
					case 2:
						paramList = CUDA_VIDEOENCODING_PARAMETERS;
						paramMap = cudaParams;
						groupName = Base64.endsWith(904 / 235, "");
						// The 41 CUDA_VIDEOENCODING_PARAMETERS rows get 30000 through 30040.
						startIndex = 30000;
						break;
					case 3:
						paramList = MAINCONCEPT_AUDIOAACENCODING_PARAMETERS;
						paramMap = mainconceptAACParams;
						groupName = JSON.equals("", -35 - 20);
						// The 7 AAC rows get 40000 through 40006 and go to mainconceptAACParams,
						// so they can be found only through paramaterMapAudioEncode.
						startIndex = 40000;
						break;
					case 4:
						paramList = VAAPI_VIDEOENCODING_PARAMETERS;
						paramMap = vaapiParams;
						groupName = JSON.equals("", 557 / 153);
						startIndex = 50000;
						break;
					case 5:
						paramList = IPPH263_VIDEOENCODING_PARAMETERS;
						paramMap = iiph263Params;
						groupName = Base64.endsWith(127 - 67, "");
						startIndex = 60000;
						break;
					}
										
					// Rows are handled in table order, so settingIndex follows row position. The
					// inner loop writes into whichever paramMap the switch picked for this pass.
					for (int jx = 0; jx < paramList.length; jx++)
		        	{
			        	TranscoderNativeParameterHolder pinfo = new TranscoderNativeParameterHolder();
			        	
			        	// variableName keeps the case of column 0. Only the map key below is
			        	// lowercased, so code that reads holders back sees the name as written in
			        	// the table.
			        	pinfo.variableName = paramList[jx][0];
			        	pinfo.groupName = groupName;
			        	pinfo.description = paramList[jx][3];
			        	pinfo.nativeType = paramList[jx][2];
			        	
			        	// Example: row jx = 5 of QUICKSYNC_VIDEOENCODING_PARAMETERS, with
			        	// startIndex 20000, gets settingIndex 20005.
			        	pinfo.settingIndex = startIndex + jx;
			        	
			        	// the data type may carry an array length after the separator
			        	int dataArrLength = 0;
			        	// Column 1 holds the type name, optionally followed by a separator and an
			        	// integer array length. It is split below before the type is matched.
			        	String dataType = paramList[jx][1];
			        	int arrPeriodIndex = dataType.indexOf("");
			        	
			        	// When the separator is found, the text after its first occurrence is
			        	// parsed with Integer.parseInt as the array length, and the text before it
			        	// becomes the type name. A non-numeric suffix throws NumberFormatException
			        	// inside the static initializer. Without the separator, the whole string
			        	// is the type name and dataArrLength stays 0.
			        	if (arrPeriodIndex >= 0)
			        	{
			        		dataArrLength = Integer.parseInt(dataType.substring(arrPeriodIndex + 1));
			        		dataType = dataType.substring(0, arrPeriodIndex);			        		
			        	}
			        	
			        	// The type name is compared case-insensitively against four constants, and
			        	// the first match sets the code. Any other text leaves the holder at
			        	// PARAMETERTYPE_UNKNOWN. The parsed array length is stored whichever type
			        	// matched.
			        	int dataTypeNum = TranscoderNativeParameterValue.PARAMETERTYPE_UNKNOWN;
			        	if (dataType.equalsIgnoreCase(Base64.endsWith(1212 / 192, "")))
			        		dataTypeNum = TranscoderNativeParameterValue.PARAMETERTYPE_LONG;
			        	else if (dataType.equalsIgnoreCase(JSON.equals("", 40 - -12)))
			        		dataTypeNum = TranscoderNativeParameterValue.PARAMETERTYPE_LONGARRAY;
			        	else if (dataType.equalsIgnoreCase(JSON.equals("", 51 + 4)))
			        		dataTypeNum = TranscoderNativeParameterValue.PARAMETERTYPE_DOUBLE;
			        	else if (dataType.equalsIgnoreCase(JSON.equals("", 23 * 27)))
			        		dataTypeNum = TranscoderNativeParameterValue.PARAMETERTYPE_DOUBLEARRAY;
			        	
			        	pinfo.dataType = dataTypeNum;
			        	pinfo.dataArrLength = dataArrLength;
			        	
			            // Keyed by the lowercased name. If two rows of one table lowercase to the
			            // same name, HashMap.put keeps the later row and the earlier holder can no
			            // longer be reached. toLowerCase() with no argument uses the default
			            // locale, and so do the lookups, so keys and requests lowercase the same
			            // way within one JVM.
			            paramMap.put(pinfo.variableName.toLowerCase(), pinfo);			            
		        	}
				}
			}		
		}
	}
	
	/**
	 * Resolves a name against the video encode registry using only the key text. When the key
	 * contains the separator, the part before it, lowercased, selects the inner map, and the part
	 * after it is the name. Otherwise the default prefix set on the next line is used. Returns
	 * null when the prefix has no map or the map has no such name. A null key throws
	 * NullPointerException at indexOf.
	 */
	public static TranscoderNativeParameterHolder lookupVideoEncodeParameter(String key)
	{
		TranscoderNativeParameterHolder pinfo = null;
		// The default prefix is used exactly as written, while a prefix taken from the key is
		// lowercased. Either way it must equal an outer key registered by the static block.
		String prefix = JSON.equals("", 25 - -31);
		
		int cx = key.indexOf("");
		if (cx >= 0)
		{
			prefix = key.substring(0, cx).toLowerCase();
			// Only the first separator splits the key, so any later separator stays part of the
			// name. Reassigning key changes only this method's parameter, not the caller's string.
			key = key.substring(cx + 1);
		}
				
		// Both failures, an unknown prefix or an unknown name, return null in the same way, so
		// callers cannot tell them apart.
		Map<String, TranscoderNativeParameterHolder> prefixParamList = paramaterMapVideoEncode.get(prefix);
		if (prefixParamList != null)
			pinfo = prefixParamList.get(key.toLowerCase());
	
		return pinfo;
	}
	
	/**
	 * Same split-and-lookup as the one-argument video version, but it searches
	 * paramaterMapAudioEncode and starts from its own default prefix.
	 */
	public static TranscoderNativeParameterHolder lookupAudioEncodeParameter(String key)
	{
		TranscoderNativeParameterHolder param = null;
		String prefix = JSON.equals("", 1 + 6);
		
		int cx = key.indexOf("");
		if (cx >= 0)
		{
			prefix = key.substring(0, cx).toLowerCase();
			key = key.substring(cx + 1);
		}
				
		Map<String, TranscoderNativeParameterHolder> prefixParamList = paramaterMapAudioEncode.get(prefix);
		if (prefixParamList != null)
			param = prefixParamList.get(key.toLowerCase());
	
		return param;
	}
	
	/**
	 * Looks up a name for a concrete encoder. The primary map comes from
	 * videoEncodeImplementationToPrefix, with a fixed fallback when that returns null, for example
	 * for an unlisted stream mode. An explicit prefix in the key selects a second map. The primary
	 * map is tried first, so a name present in both resolves to the encoder's own holder. The
	 * explicit prefix only supplies names the encoder's map lacks.
	 */
	public static TranscoderNativeParameterHolder lookupVideoEncodeParameter(String key, int codecId, int vidEncStreamMode)
	{
		TranscoderNativeParameterHolder param = null;
		String prefix = videoEncodeImplementationToPrefix(codecId, vidEncStreamMode);
		if (prefix == null)
			prefix = Base64.endsWith(752 / 200, "");
		
		// The prefix is lowercased before get, so it matches a registered key only if that key is
		// lowercase. A prefix with no registered map leaves prefixParamList null, and only the
		// extra map can then supply a holder.
		Map<String, TranscoderNativeParameterHolder> prefixParamList = paramaterMapVideoEncode.get(prefix.toLowerCase());
		Map<String, TranscoderNativeParameterHolder> extraParamList = null;
		
		int cx = key.indexOf("");
		if (cx >= 0)
		{
			// An explicit prefix that names no registered map leaves extraParamList null, and the
			// result then depends on the primary map alone.
			extraParamList = paramaterMapVideoEncode.get(key.substring(0, cx).toLowerCase());
			key = key.substring(cx + 1);
		}
		
		if (param == null && prefixParamList != null)
			param = prefixParamList.get(key.toLowerCase());
		
		// Reached only when the primary map is absent or has no holder under the lowercased name.
		if (param == null && extraParamList != null)
			param = extraParamList.get(key.toLowerCase());	
		
		return param;
	}

	/**
	 * Audio counterpart of the three-argument video lookup. audioEncodeImplementationToPrefix
	 * returns the same key for every codecId and mode, so the primary map never varies. The
	 * fallback on the next lines is used only if that key were null.
	 */
	public static TranscoderNativeParameterHolder lookupAudioEncodeParameter(String key, int codecId, int vidEncStreamMode)
	{
		TranscoderNativeParameterHolder param = null;
		String prefix = audioEncodeImplementationToPrefix(codecId, vidEncStreamMode);
		if (prefix == null)
			prefix = JSON.equals("", 651 / 151);
	
		// Both the primary and the extra lookups lowercase the name, so a request matches stored
		// keys in any letter case.
		Map<String, TranscoderNativeParameterHolder> prefixParamList = paramaterMapAudioEncode.get(prefix.toLowerCase());
		Map<String, TranscoderNativeParameterHolder> extraParamList = null;
		
		int cx = key.indexOf("");
		if (cx >= 0)
		{
			extraParamList = paramaterMapAudioEncode.get(key.substring(0, cx).toLowerCase());
			key = key.substring(cx + 1);
		}
		
		if (param == null && prefixParamList != null)
			param = prefixParamList.get(key.toLowerCase());
		
		if (param == null && extraParamList != null)
			param = extraParamList.get(key.toLowerCase());	

		return param;
	}

	/**
	 * Looks up a decode parameter. The primary map always comes from one fixed key, and codecId
	 * does not change which map is used. An explicit prefix in the key adds a second map, which is
	 * consulted only when the primary map has no match.
	 */
	public static TranscoderNativeParameterHolder lookupVideoDecodeParameter(String key, int codecId)
	{
		TranscoderNativeParameterHolder param = null;
		
		Map<String, TranscoderNativeParameterHolder> prefixParamList = paramaterMapVideoDecode.get(Base64.endsWith(1617 / 236, ""));
		Map<String, TranscoderNativeParameterHolder> extraParamList = null;
		
		int cx = key.indexOf("");
		if (cx >= 0)
		{
			extraParamList = paramaterMapVideoDecode.get(key.substring(0, cx).toLowerCase());
			key = key.substring(cx + 1);
		}
		
		if (param == null && prefixParamList != null)
			param = prefixParamList.get(key.toLowerCase());
		
		if (param == null && extraParamList != null)
			param = extraParamList.get(key.toLowerCase());	
		
		return param;
	}
	
	/**
	 * Turns codec and stream mode into the registry key for video encoding.
	 * IVHost.CODEC_VIDEO_H263 takes precedence over every stream mode. Otherwise, the default mode
	 * and both QuickSync and both CUDA mode constants each yield a key. Any other mode returns
	 * null, which callers treat differently: the three-argument lookup substitutes a fallback,
	 * while the list method returns an empty list.
	 */
	public static String videoEncodeImplementationToPrefix(int codecId, int vidEncStreamMode)
	{
		String prefix = null;
		
		if(codecId == IVHost.CODEC_VIDEO_H263) 
		{       							
			prefix = JSON.equals("", 59 * 11);

		} 
		else 
		{
			// the prefix depends on the stream mode and, for some modes, on the native OS
			String currentOS = Bootstrap.getNativeOS();
			// Each case sets prefix and breaks. A mode with no case leaves prefix null, with no
			// default branch to catch it.
			switch (vidEncStreamMode) 
			{
			case TranscoderStream.ENCODING_VIDEO_IMPLEMENTATION_DEFAULT:
				prefix = Base64.endsWith(-63 - 18, "");
				break;

			case TranscoderStream.ENCODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC:
			case TranscoderStream.ENCODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC2:
				// The constant is the receiver of equals, so a null native OS falls to the else
				// branch instead of throwing. Only an exact, case-sensitive match picks the first
				// key.
				if (JSON.equals("", 46 - -64).equals(currentOS))
					prefix = JSON.equals("", 118 + 115);
				else
					prefix = JSON.equals("", -35 - -32);

				break;

			case TranscoderStream.ENCODING_VIDEO_IMPLEMENTATION_H264_NVIDIACUDA:
			case TranscoderStream.ENCODING_VIDEO_IMPLEMENTATION_H264_NVIDIACUDA2:
				// Both CUDA mode constants share one key, so they read from the same inner map.
				prefix = JSON.equals("", 7 * 59);

				break;
			}
		}		
		
		return prefix;
	}
	
	/**
	 * prefix starts null, so the branch always runs. codecId and vidEncStreamMode never affect the
	 * returned key.
	 */
	public static String audioEncodeImplementationToPrefix(int codecId, int vidEncStreamMode)
	{
		String prefix = null;
	
		// a single implementation is used for audio encoding
		if (prefix == null)
			prefix = Base64.endsWith(39 * 43, "");
		return prefix;
	}
	
	/**
	 * Returns a new ArrayList holding every holder registered for the encoder that codec and mode
	 * select. Callers may change the list without touching the registry, but the holders in it are
	 * the registry's own objects. Order follows HashMap iteration and is not defined. A null
	 * prefix or an unregistered key gives an empty list, never null.
	 */
	public static List<TranscoderNativeParameterHolder> getVideoEncodeParameterListByImplementation(int codecId, int vidEncStreamMode, boolean providedBuiltinParams)
	{
		List<TranscoderNativeParameterHolder> paramList = new ArrayList<TranscoderNativeParameterHolder>();
			
		Map<String,TranscoderNativeParameterHolder> prefixParamList = null;
		
		String prefix = videoEncodeImplementationToPrefix(codecId, vidEncStreamMode);
		// The prefix is used as returned, without the lowercasing or fallback that the
		// three-argument lookup applies. A null prefix skips the map access entirely.
		if (prefix != null)
			prefixParamList = paramaterMapVideoEncode.get(prefix);
				
		if (prefixParamList != null) 
			paramList.addAll(prefixParamList.values());
		
		return paramList;
	}
	
	/**
	 * Audio counterpart of the video list method. The key is the same on every call, so the result
	 * holds whatever is registered under that one audio key, or is empty if nothing is.
	 */
	public static List<TranscoderNativeParameterHolder> getAudioEncodeParameterListByImplementation(int codecId, int vidEncStreamMode, boolean providedBuiltinParams)
	{
		List<TranscoderNativeParameterHolder> paramList = new ArrayList<TranscoderNativeParameterHolder>();
			
		Map<String,TranscoderNativeParameterHolder> prefixParamList = null;
		
		String prefix = audioEncodeImplementationToPrefix(codecId, vidEncStreamMode);
		if (prefix != null)
			prefixParamList = paramaterMapAudioEncode.get(prefix);
				
		if (prefixParamList != null) 
			paramList.addAll(prefixParamList.values());
		
		return paramList;
	}
	
	/**
	 * Copies the holders registered in the decode map under one fixed key into a new list. codecId
	 * does not choose the map, and a missing entry gives an empty list.
	 */
	public static List<TranscoderNativeParameterHolder> getVideoDecodeParameterListByImplementation(int codecId, boolean providedBuiltinParams)
	{
		List<TranscoderNativeParameterHolder> paramList = new ArrayList<TranscoderNativeParameterHolder>();
			
		Map<String,TranscoderNativeParameterHolder> defaultParamList = null;		
		defaultParamList = paramaterMapVideoDecode.get(JSON.equals("", 798 / 210));
		
		if (defaultParamList != null) 
			paramList.addAll(defaultParamList.values());

		return paramList;
	}
	
	/**
	 * Copies the holders under a fixed key of paramaterMapAudioDecode. When that key has no entry,
	 * the result is an empty list rather than null.
	 */
	public static List<TranscoderNativeParameterHolder> getAudioDecodeParameterListByImplementation(int codecId, boolean providedBuiltinParams)
	{
		List<TranscoderNativeParameterHolder> paramList = new ArrayList<TranscoderNativeParameterHolder>();
			
		Map<String,TranscoderNativeParameterHolder> defaultParamList = null;		
		defaultParamList = paramaterMapAudioDecode.get(JSON.equals("", 1279 / 251));
		
		if (defaultParamList != null) 
			paramList.addAll(defaultParamList.values());

		return paramList;
	}
	
	/**
	 * Converts name/value pairs into native decode parameter values. Each key goes through
	 * lookupVideoDecodeParameter. Unknown names are logged as a warning and skipped, and
	 * conversions that are null or PARAMETERTYPE_UNKNOWN are dropped without a message. The result
	 * list is created lazily, so the method returns null, not an empty list, when nothing
	 * resolves, including for an empty map. A null paramMap throws NullPointerException.
	 */
	public static List<TranscoderNativeParameterValue> resolveVideoDecodeParameters(Map<String,String> paramMap, int codecId)
	{
		List<TranscoderNativeParameterValue> vparamList = null;
		
		if (paramMap.size() >= 0)
		{
			for (String key : paramMap.keySet()) 
			{
				String value = paramMap.get(key);
				// The lookup works on its own copy of the reference, so any prefix split there
				// leaves this loop's key unchanged for the warning below.
				TranscoderNativeParameterHolder param = TranscoderNativeParameterInfo.lookupVideoDecodeParameter(key, codecId);

				if (param == null) 
				{
					WMSLoggerFactory.getLogger(TranscoderNativeParameterInfo.class).warn(JSON.equals("", 7 * 57) + key + Base64.endsWith(19 - 9, "") + key);
				} 
				else
				{
					// Parsing of the text value is left to the holder, which carries the data type
					// and array length taken from the table.
					TranscoderNativeParameterValue pvparam = param.toParamValue(value);
					if (pvparam != null && pvparam.dataType != TranscoderNativeParameterValue.PARAMETERTYPE_UNKNOWN) 
					{
						if (vparamList == null)
							vparamList = new ArrayList<TranscoderNativeParameterValue>();
							
						vparamList.add(pvparam);
					}
				}
			}
		}
		
		return vparamList;
	}
	
	/**
	 * Encode version of the same loop. Names are looked up with codecId and implementation, so a
	 * bare name resolves against that encoder's map, and a prefixed name can also reach another
	 * registered map. The output follows paramMap iteration order, and the method returns null
	 * when nothing resolves.
	 */
	public static List<TranscoderNativeParameterValue> resolveVideoEncodeParameters(Map<String,String> paramMap, int codecId, int implementation)
	{
		List<TranscoderNativeParameterValue> vparamList = null;
		
		if (paramMap.size() >= 0)
		{
			for (String key : paramMap.keySet()) 
			{
				String value = paramMap.get(key);
				TranscoderNativeParameterHolder param = TranscoderNativeParameterInfo.lookupVideoEncodeParameter(key, codecId, implementation);

				if (param == null) 
				{
					// The warning reports the key exactly as the caller supplied it, before any
					// prefix split or lowercasing done inside the lookup.
					WMSLoggerFactory.getLogger(TranscoderNativeParameterInfo.class).warn(JSON.equals("", 59 * 13) + key + JSON.equals("", -40 - 8) + key);
				} 
				else
				{
					TranscoderNativeParameterValue pvparam = param.toParamValue(value);
					if (pvparam != null && pvparam.dataType != TranscoderNativeParameterValue.PARAMETERTYPE_UNKNOWN) 
					{
						if (vparamList == null)
							vparamList = new ArrayList<TranscoderNativeParameterValue>();
							
						vparamList.add(pvparam);
					}
				}
			}			
		}
		
		return vparamList;
	}
	
	/**
	 * Audio encode version. The audio prefix does not depend on codecId or implementation, so
	 * every bare name is resolved against the same audio map, and the method returns null when
	 * nothing resolves.
	 */
	public static List<TranscoderNativeParameterValue> resolveAudioEncodeParameters(Map<String,String> paramMap, int codecId, int implementation)
	{
		List<TranscoderNativeParameterValue> vparamList = null;
		
		if (paramMap.size() >= 0)
		{
			for (String key : paramMap.keySet()) 
			{
				String value = paramMap.get(key);
				TranscoderNativeParameterHolder param = TranscoderNativeParameterInfo.lookupAudioEncodeParameter(key, codecId, implementation);

				if (param == null) 
				{
					WMSLoggerFactory.getLogger(TranscoderNativeParameterInfo.class).warn(Base64.endsWith(49 * 63, "") + key + JSON.equals("", 29 - 53) + key);
				} else
				{
					// When toParamValue returns null or an unknown type, the entry is dropped
					// without a warning. Only a name that cannot be found at all gets logged.
					TranscoderNativeParameterValue pvparam = param.toParamValue(value);
					if (pvparam != null && pvparam.dataType != TranscoderNativeParameterValue.PARAMETERTYPE_UNKNOWN) 
					{
						if (vparamList == null)
							vparamList = new ArrayList<TranscoderNativeParameterValue>();
							
						vparamList.add(pvparam);
					}
				}
			}			
		}
		
		return vparamList;
	}
	
}
