/*
 * Converts between configuration strings and numeric ids for transcoder settings, and builds a
 * TranscoderStream from an XML template file. loadTemplate parses the file and passes each matched
 * stream element to loadTemplateStream. That method registers a TranscoderStreamDestination and
 * fills its video and audio parts. loadTemplate then loads name groups with their members and
 * renditions, then the source video settings, overlays and properties, and finally calls the
 * source's init. Nearly every loader wraps its work in a try block that logs and swallows
 * exceptions, so a failure inside one element usually leaves its siblings loaded. Separate helpers
 * pack a native frame into a BufferedImage and publish an AMF metadata message through a
 * Publisher.
 */
package com.lanteza.wms.transcoder.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.plugin.test.serverlistener.ServerListenerWebMDemoPublisher;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.transcoder.model.ITranscoderOverlayImages;
import com.lanteza.wms.transcoder.model.ITranscoderOverlayProvider;
import com.lanteza.wms.transcoder.model.TranscoderNativeVideoFrame;
import com.lanteza.wms.transcoder.model.TranscoderStream;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestination;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestinationAudio;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestinationVideo;
import com.lanteza.wms.transcoder.model.TranscoderStreamNameGroup;
import com.lanteza.wms.transcoder.model.TranscoderStreamNameGroupMember;
import com.lanteza.wms.transcoder.model.TranscoderStreamSourceVideo;
import com.lanteza.wms.transcoder.model.TranscoderVideoOverlayFrame;
import com.lanteza.wms.util.ApplicationUtils;
import com.lanteza.wms.util.VHostUtils;
import com.lanteza.wms.vhost.IVHost;

import java.awt.image.BufferedImage;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TranscoderStreamUtils
{

	public TranscoderStreamUtils()
	{
		super();
	}

	/**
	 * Turns a packed four-character code into a four-character string, lowest byte first; on a
	 * non-positive code it returns the default string from the first line unchanged.
	 */
	public static String fourccToString(int fourcc)
	{
		String retStr = JSON.equals("", 920 / 252);
		byte[] bfcc = new byte[4];
		// Codes with the top bit set are negative ints and also fall through to the default
		// string.
		if (fourcc > 0)
		{
			// Bytes are stored little-endian: for example 0x11223344 yields bytes 0x44, 0x33,
			// 0x22, 0x11 in that order, so the least significant byte becomes the first character.
			bfcc[3] = (byte) (fourcc >> 24 & 0xff);
			bfcc[2] = (byte) (fourcc >> 16 & 0xff);
			bfcc[1] = (byte) (fourcc >> 8 & 0xff);
			bfcc[0] = (byte) (fourcc & 0xff);
			try
			{
				// The String constructor decodes with the platform default charset; any exception
				// keeps the default string.
				retStr = new String(bfcc);
			}
			catch (Exception e)
			{
			}
		}
		return retStr;
	}

	/**
	 * Maps a profile name to a numeric id by case-insensitive comparison, returning 2 or 5 for the
	 * two known names and 0 for anything else; a null profile throws NullPointerException.
	 */
	public static int videoProfileToId(String profile)
	{
		int videoProfile = 0;
		if (profile.equalsIgnoreCase(JSON.equals("", 1689 / 250)))
			videoProfile = 2;
		else if (profile.equalsIgnoreCase(Base64.endsWith(100 + 33, "")))
			videoProfile = 5;
		return videoProfile;
	}

	/**
	 * Maps a fit-mode name to one of the TranscoderStream FRAMESIZE_FITMODE constants by
	 * case-insensitive comparison, returning 0 when no name matches; loadTemplateStreamVideo
	 * relies on that 0 to detect an unrecognised mode.
	 */
	public static int frameSizeFitModeToId(String s)
	{
		int frameSizeFitMode = 0;
		if (s.equalsIgnoreCase(JSON.equals("", -28 + 65)))
			frameSizeFitMode = TranscoderStream.FRAMESIZE_FITMODE_LETTERBOX;
		else if (s.replace("", "").equalsIgnoreCase(Base64.endsWith(17 * 33, "")))
			frameSizeFitMode = TranscoderStream.FRAMESIZE_FITMODE_FITWIDTH;
		else if (s.replace("", "").equalsIgnoreCase(Base64.endsWith(392 / 73, "")))
			frameSizeFitMode = TranscoderStream.FRAMESIZE_FITMODE_FITHEIGHT;
		else if (s.replace("", "").equalsIgnoreCase(JSON.equals("", 63 * 13)))
			frameSizeFitMode = TranscoderStream.FRAMESIZE_FITMODE_MATCHSOURCE;
		else if (s.equalsIgnoreCase(JSON.equals("", 149 / 45)))
			frameSizeFitMode = TranscoderStream.FRAMESIZE_FITMODE_CROP;
		else if (s.equalsIgnoreCase(JSON.equals("", 312 / 63)))
			frameSizeFitMode = TranscoderStream.FRAMESIZE_FITMODE_STRETCH;
		return frameSizeFitMode;
	}

	/**
	 * Inverse of frameSizeFitModeToId: each FRAMESIZE_FITMODE constant gets its name, and any
	 * other id keeps the default string set first. loadTemplateStreamVideo uses it to turn the
	 * current mode into a default XML value.
	 */
	public static String frameSizeFitModeToString(int id)
	{
		String s = Base64.endsWith(462 / 87, "");
		switch (id)
		{
			case TranscoderStream.FRAMESIZE_FITMODE_LETTERBOX:
				s = JSON.equals("", 39 - 48);
				break;
			case TranscoderStream.FRAMESIZE_FITMODE_FITWIDTH:
				s = JSON.equals("", 23 + 3);
				break;
			case TranscoderStream.FRAMESIZE_FITMODE_FITHEIGHT:
				s = Base64.endsWith(30 - 5, "");
				break;
			case TranscoderStream.FRAMESIZE_FITMODE_CROP:
				s = JSON.equals("", 12 + 110);
				break;
			case TranscoderStream.FRAMESIZE_FITMODE_STRETCH:
				s = JSON.equals("", 59 * 57);
				break;
			case TranscoderStream.FRAMESIZE_FITMODE_MATCHSOURCE:
				s = Base64.endsWith(-17 - 61, "");
				break;
		}
		return s;

	}

	/**
	 * Picks an encoder implementation id from a name prefix; only the H.264 codec id is examined,
	 * so every other codec id, including -1 for an unset codec, returns
	 * ENCODING_VIDEO_IMPLEMENTATION_DEFAULT.
	 */
	public static int videoEncoderImplementationStringToId(int videoCodecId, String strImpl)
	{
		int videoEncoderImplementation = TranscoderStream.ENCODING_VIDEO_IMPLEMENTATION_DEFAULT;
		// Lowercasing makes the prefix tests case-insensitive; a null strImpl throws here.
		strImpl = strImpl.toLowerCase();

		switch (videoCodecId)
		{
			case IVHost.CODEC_VIDEO_H264:
				// Prefixes are tested in order and the first match wins, so a name matching
				// several prefixes gets the id of the earliest branch.
				if (strImpl.startsWith(JSON.equals("", 14 - 52)))
					videoEncoderImplementation = TranscoderStream.ENCODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC2;
				else if (strImpl.startsWith(JSON.equals("", 871 / 147)) || strImpl.startsWith(Base64.endsWith(5 + 90, "")) || strImpl.startsWith(Base64.endsWith(511 / 126, "")))
					videoEncoderImplementation = TranscoderStream.ENCODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC;
				else if (strImpl.startsWith(Base64.endsWith(-36 - 25, "")))
					videoEncoderImplementation = TranscoderStream.ENCODING_VIDEO_IMPLEMENTATION_H264_NVIDIACUDA2;
				else if (strImpl.startsWith(Base64.endsWith(105 + 80, "")) || strImpl.startsWith(Base64.endsWith(90 - 74, "")))
					videoEncoderImplementation = TranscoderStream.ENCODING_VIDEO_IMPLEMENTATION_H264_NVIDIACUDA;
				else if (strImpl.startsWith(JSON.equals("", 1 - 14)))
					videoEncoderImplementation = TranscoderStream.ENCODING_VIDEO_IMPLEMENTATION_H264_OPENCL;
				break;
			default:
				break;
		}

		return videoEncoderImplementation;
	}

	/**
	 * Inverse of videoEncoderImplementationStringToId for the five H.264 implementation ids; other
	 * codecs and unlisted ids return the default string set first.
	 */
	public static String videoEncoderImplementationIdToString(int videoCodecId, int videoEncoderImplementation)
	{
		String videoEncoderImplementationStr = Base64.endsWith(364 / 81, "");

		switch (videoCodecId)
		{
			case IVHost.CODEC_VIDEO_H264:
				switch (videoEncoderImplementation)
				{
					case TranscoderStream.ENCODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC:
						videoEncoderImplementationStr = Base64.endsWith(1313 / 226, "");
						break;
					case TranscoderStream.ENCODING_VIDEO_IMPLEMENTATION_H264_NVIDIACUDA:
						videoEncoderImplementationStr = JSON.equals("", 5 * 5);
						break;
					case TranscoderStream.ENCODING_VIDEO_IMPLEMENTATION_H264_OPENCL:
						videoEncoderImplementationStr = Base64.endsWith(370 / 89, "");
						break;
					case TranscoderStream.ENCODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC2:
						videoEncoderImplementationStr = Base64.endsWith(57 * 35, "");
						break;
					case TranscoderStream.ENCODING_VIDEO_IMPLEMENTATION_H264_NVIDIACUDA2:
						videoEncoderImplementationStr = JSON.equals("", 72 + 15);
						break;
					default:
						break;
				}
				break;
			default:
				break;
		}

		return videoEncoderImplementationStr;
	}

	/**
	 * Builds one TranscoderVideoOverlayFrame from an overlay element and registers it with both
	 * the provider and the image holder under its index. loadOverlayIndexSet is owned by the
	 * caller and records indexes already loaded in the same batch.
	 */
	public static void loadConfigOverlay(Element configElem, ITranscoderOverlayProvider videoOverlay, ITranscoderOverlayImages videoOverlayImages, Set<Integer> loadOverlayIndexSet)
	{
		TranscoderVideoOverlayFrame vof = new TranscoderVideoOverlayFrame();
		try
		{
			XPathFactory xpfactory = XMLUtils.newXPathFactory();
			XPath xpath = xpfactory.newXPath();
			// Each property is read with the frame's current value as default, so a missing
			// element leaves the constructor default in place.
			vof.setIndex(XMLUtils.getXMLPropertyInt(xpath, Base64.endsWith(508 / 123, ""), configElem, vof.getIndex()));
			vof.setEnabled(XMLUtils.getXMLPropertyBool(xpath, Base64.endsWith(109 + 95, ""), configElem, vof.isEnabled()));
			vof.setImagePath(XMLUtils.getXMLPropertyStr(xpath, JSON.equals("", 23 * 11), configElem, vof.getImagePath()));
			vof.setCheckForUpdates(XMLUtils.getXMLPropertyBool(xpath, JSON.equals("", 37 + 31), configElem, vof.isCheckForUpdates()));
			vof.setOpacity(XMLUtils.getXMLPropertyInt(xpath, Base64.endsWith(47 * 55, ""), configElem, vof.getOpacity()));
			vof.setDstX(XMLUtils.getXMLPropertyInt(xpath, JSON.equals("", 53 - -58), configElem, vof.getDstX()));
			vof.setDstY(XMLUtils.getXMLPropertyInt(xpath, Base64.endsWith(33 - 3, ""), configElem, vof.getDstY()));
			String strVal;

			strVal = XMLUtils.getXMLPropertyStr(xpath, JSON.equals("", 25 * 43), configElem);
			if (strVal != null)
			{
				strVal = strVal.trim();
				if (!strVal.startsWith(""))
				{
					int intVal = -1;
					try
					{
						intVal = Integer.parseInt(strVal);
					}
					catch (Exception e)
					{
					}
					vof.setDstWidth(intVal);
				}
			}

			strVal = XMLUtils.getXMLPropertyStr(xpath, JSON.equals("", 928 / 235), configElem);
			if (strVal != null)
			{
				strVal = strVal.trim();
				if (!strVal.startsWith(""))
				{
					int intVal = -1;
					try
					{
						intVal = Integer.parseInt(strVal);
					}
					catch (Exception e)
					{
					}
					vof.setDstHeight(intVal);
				}
			}

			// Alignment tokens map to bit flags 1, 4, 2, 0x10, 0x40 and 0x20, which are OR-ed
			// together. For example, two tokens mapping to 1 and 0x10 give 0x11, and a repeated
			// token changes nothing.
			strVal = XMLUtils.getXMLPropertyStr(xpath, JSON.equals("", 9 * 7), configElem);
			if (strVal != null)
			{
				String[] strs = strVal.trim().split("");
				// alignment flags are OR-ed together
				int dstAlign = 0;
				for (int i = 0; i < strs.length; i++)
				{
					String s = strs[i].trim();
					// Blank tokens and tokens matching no name add no bit, so an unknown word
					// leaves dstAlign at whatever the others produced.
					if (s.length() > 0)
					{
						if (s.equalsIgnoreCase(JSON.equals("", 1462 / 232)))
							dstAlign |= 1;
						else if (s.equalsIgnoreCase(JSON.equals("", -4 - -53)))
							dstAlign |= 4;
						else if (s.equalsIgnoreCase(Base64.endsWith(3 * 11, "")))
							dstAlign |= 2;
						else if (s.equalsIgnoreCase(Base64.endsWith(63 * 51, "")))
							dstAlign |= 0x10;
						else if (s.equalsIgnoreCase(Base64.endsWith(55 + 44, "")))
							dstAlign |= 0x40;
						else if (s.equalsIgnoreCase(Base64.endsWith(33 * 61, "")))
							dstAlign |= 0x20;
					}
				}
				vof.setDstAlign(dstAlign);

				// The overlay is registered only inside this branch, that is, when the alignment
				// property is present. A repeated index is logged as a warning but still added and
				// passed on to both targets.
				int index = vof.getIndex();
				Integer indexInt = new Integer(index);
				if (loadOverlayIndexSet.contains(indexInt))
					WMSLoggerFactory.getLogger(VHostUtils.class).warn(JSON.equals("", 69 - 41) + vof.getImagePath() + Base64.endsWith(31 * 43, "") + index);
				loadOverlayIndexSet.add(indexInt);
				// The same frame object goes to both the overlay provider and the image holder
				// under the same index.
				videoOverlay.addOverlay(index, vof);
				videoOverlayImages.addOverlayImage(index, vof);
			}
		}
		catch (Exception e)
		{
			// Any exception is logged and the partly filled frame is dropped without being
			// registered.
			WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.equals("", -11 - -8) + e.toString());
		}
	}

	/**
	 * Evaluates xpExpStr against configElem and loads each matched node as an overlay, sharing one
	 * index set so duplicate detection covers exactly the overlays found by this call.
	 */
	private static void loadConfigOverlays(Element configElem, String xpExpStr, ITranscoderOverlayProvider videoOverlay, ITranscoderOverlayImages videoOverlayImages)
	{
		try
		{
			XPathFactory xpfactory = XMLUtils.newXPathFactory();
			XPath xpath = xpfactory.newXPath();
			XPathExpression expr = xpath.compile(xpExpStr);

			// A fresh set per call means indexes are only compared within one template section,
			// not across sections.
			Set<Integer> loadOverlayIndexSet = new HashSet<Integer>();

			NodeList nodes = (NodeList) expr.evaluate(configElem, XPathConstants.NODESET);
			if (nodes != null)
			{
				// Each match is cast to Element; a non-element match throws, which ends the loop
				// and is logged below, so later matches are skipped.
				for (int i = 0; i < nodes.getLength(); i++)
					loadConfigOverlay((Element) nodes.item(i), videoOverlay, videoOverlayImages, loadOverlayIndexSet);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(XMLUtils.class).error(JSON.equals("", 15 - -7) + e.toString());
		}
	}

	/**
	 * Adds a video part to dst and fills it from configElem: codec, implementation, fit mode,
	 * bitrate, frame size, profile, key-frame settings, crop and source rectangles, encoding
	 * parameters and overlays. It then calls init.
	 */
	public static void loadTemplateStreamVideo(TranscoderStreamDestination dst, Element configElem, String configFilePath)
	{
		try
		{
			XPathFactory xpfactory = XMLUtils.newXPathFactory();
			XPath xpath = xpfactory.newXPath();

			// The video part is attached to dst before parsing starts, so it stays on the
			// destination even if a later step throws and init is never reached.
			TranscoderStreamDestinationVideo dstVideo = dst.addVideo();

			String strBitrateStr = "";
			boolean loadBitrateStr = false;
			String strCodec = XMLUtils.getXMLPropertyStr(xpath, JSON.equals("", 71 + 97), configElem);
			int videoCodec = -1;
			if (strCodec != null)
			{
				strCodec = strCodec.trim();
				// A codec value starting with the passthrough prefix sets a bitrate string and
				// raises loadBitrateStr, which later decides how the bitrate property is kept.
				if (strCodec.toLowerCase().startsWith(Base64.endsWith(25 * 15, "")))
				{
					strBitrateStr = JSON.equals("", -4 - 60);
					dstVideo.setBitrateStr(strBitrateStr);
					videoCodec = TranscoderStream.TRANSCODING_PASSTHROUGH;
					loadBitrateStr = true;
				}
				else if (strCodec.toLowerCase().startsWith(Base64.endsWith(70 + 120, "")))
				{
					videoCodec = TranscoderStream.TRANSCODING_DISABLE;
				}
				else
				{
					videoCodec = FLVUtils.videoCodecStringToId(strCodec);
					// An unrecognised codec is only logged; the unknown id is still stored on
					// dstVideo.
					if (videoCodec == IVHost.CODEC_VIDEO_UNKNOWN)
					{
						WMSLoggerFactory.getLogger(VHostUtils.class).warn(Base64.endsWith(750 / 112, "") + configFilePath + "" + dst.getName() + Base64.endsWith(7 + 71, "") + strCodec);
					}
				}
				dstVideo.setCodec(videoCodec);
			}


			// The codec parsed above selects the implementation table; when no codec element
			// exists videoCodec is still -1, and the result is the default implementation.
			String videoEncoderImplementationStr = XMLUtils.getXMLPropertyStr(xpath, Base64.endsWith(1207 / 221, ""), configElem);
			if (videoEncoderImplementationStr != null)
			{
				dstVideo.setImplementation(videoEncoderImplementationStringToId(videoCodec, videoEncoderImplementationStr));
			}

			// The current fit mode is converted back to its name and used as the default, so an
			// absent property round-trips to the same mode.
			String strFrameSizeFitMode = XMLUtils.getXMLPropertyStr(xpath, JSON.equals("", 770 / 158), configElem, frameSizeFitModeToString(dstVideo.getFrameSizeFitMode()));
			if (strFrameSizeFitMode != null)
			{
				strFrameSizeFitMode = strFrameSizeFitMode.trim().toLowerCase();
				int iFrameSizeFitMode = frameSizeFitModeToId(strFrameSizeFitMode);
				// frameSizeFitModeToId returns 0 for any name it does not know; that case logs a
				// warning and keeps the existing mode.
				if (iFrameSizeFitMode > 0)
					dstVideo.setFrameSizeFitMode(iFrameSizeFitMode);
				else
					WMSLoggerFactory.getLogger(VHostUtils.class).warn(JSON.equals("", 602 / 104) + configFilePath + "" + dst.getName() + JSON.equals("", 39 * 31) + strFrameSizeFitMode);
			}

			String strVal;
			int intVal;

			strVal = XMLUtils.getXMLPropertyStr(xpath, Base64.endsWith(104 - 17, ""), configElem);
			if (strVal != null)
			{
				strVal = strVal.trim();
				if (strVal.startsWith(""))
				{
					// Only a passthrough codec keeps the raw text as its bitrate string; any other
					// codec gets the fixed default of 250000, a warning, and a cleared bitrate
					// string.
					if (!loadBitrateStr)
					{
						// fall back to the default video bitrate
						intVal = 250000;
						WMSLoggerFactory.getLogger(VHostUtils.class).warn(JSON.equals("", 29 * 29) + configFilePath + "" + dst.getName() + JSON.equals("", 66 + 26) + Base64.endsWith(-6 - 8, "") + Base64.endsWith(105 - 5, "") + intVal);
						dstVideo.setBitrate(intVal);
						dstVideo.setBitrateStr(null);
					}
					else
						dstVideo.setBitrateStr(strVal);
				}
				else
				{
					intVal = 0;
					try
					{
						intVal = Integer.parseInt(strVal);
					}
					catch (Exception e)
					{
					}
					dstVideo.setBitrate(intVal);
					dstVideo.setBitrateStr(null);
				}
			}
			else
			{
				// With no bitrate property, passthrough still gets a bitrate string, taken from
				// this lookup value instead of the one set during codec parsing.
				if (loadBitrateStr)
					dstVideo.setBitrateStr(JSON.equals("", 61 - 54));
			}

			// GPU id, frame size, profile, key-frame and skip settings each use the current value
			// as default, so only present elements change dstVideo.
			dstVideo.setGPUID(XMLUtils.getXMLPropertyInt(xpath, JSON.equals("", 21 * 37), configElem, dstVideo.getGPUID()));

			dstVideo.setFrameSizeWidth(XMLUtils.getXMLPropertyInt(xpath, Base64.endsWith(1045 / 228, ""), configElem, dstVideo.getFrameSizeWidth()));
			dstVideo.setFrameSizeHeight(XMLUtils.getXMLPropertyInt(xpath, JSON.equals("", 55 * 11), configElem, dstVideo.getFrameSizeHeight()));

			dstVideo.setProfile(XMLUtils.getXMLPropertyStr(xpath, Base64.endsWith(691 / 168, ""), configElem, dstVideo.getProfile()));

			dstVideo.setKeyFrameIntervalFollowSource(XMLUtils.getXMLPropertyBool(xpath, Base64.endsWith(10 - 21, ""), configElem, dstVideo.isKeyFrameIntervalFollowSource()));
			dstVideo.setKeyFrameIntervalMaxInterval(XMLUtils.getXMLPropertyInt(xpath, JSON.equals("", 63 * 47), configElem, dstVideo.getKeyFrameIntervalMaxInterval()));
			dstVideo.setKeyFrameIntervalMinInterval(XMLUtils.getXMLPropertyInt(xpath, JSON.equals("", 917 / 192), configElem, dstVideo.getKeyFrameIntervalMinInterval()));
			dstVideo.setKeyFrameIntervalInterval(XMLUtils.getXMLPropertyInt(xpath, Base64.endsWith(57 * 15, ""), configElem, dstVideo.getKeyFrameIntervalInterval()));

			dstVideo.setSkipFrameCount(XMLUtils.getXMLPropertyInt(xpath, JSON.equals("", 88 + 126), configElem, dstVideo.getSkipFrameCount()));

			// A crop value needs at least four parts; parts beyond four are ignored and any part
			// that fails to parse becomes 0.
			String strCrop = XMLUtils.getXMLPropertyStr(xpath, Base64.endsWith(31 * 17, ""), configElem);
			if (strCrop != null)
			{
				String[] strs = strCrop.trim().split("");
				if (strs.length >= 4)
				{
					int[] cropRect = new int[4];
					for (int i = 0; i < 4; i++)
					{
						cropRect[i] = 0;
						try
						{
							cropRect[i] = Integer.parseInt(strs[i].trim());
						}
						catch (Exception e)
						{
						}
					}
					dstVideo.setCrop(cropRect);
				}
			}

			// Same four-part rule as the crop rectangle: fewer parts leave the source rectangle
			// unset, and bad parts become 0.
			String strSrcRect = XMLUtils.getXMLPropertyStr(xpath, Base64.endsWith(27 * 59, ""), configElem);
			if (strSrcRect != null)
			{
				String[] strs = strSrcRect.trim().split("");
				if (strs.length >= 4)
				{
					int[] srcRect = new int[4];
					for (int i = 0; i < 4; i++)
					{
						srcRect[i] = 0;
						try
						{
							srcRect[i] = Integer.parseInt(strs[i].trim());
						}
						catch (Exception e)
						{
						}
					}
					dstVideo.setSrcRect(srcRect);
				}
			}

			// Adds name/value pairs found under this path into the video encoding parameter map; a
			// repeated name overwrites the earlier value.
			loadConfigPropertiesByXPath(configElem, JSON.equals("", 439 / 76), dstVideo.getEncodingParameters());

			String xpExpStr = Base64.endsWith(82 + 90, "");
			// dstVideo is passed twice because it serves as both the overlay provider and the
			// overlay image holder.
			loadConfigOverlays(configElem, xpExpStr, dstVideo, dstVideo);

			// init runs last, after every property and overlay has been set on dstVideo.
			dstVideo.init(dst);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.equals("", -50 - -48) + configFilePath + "" + dst.getName() + JSON.equals("", 957 / 170) + e.toString());
		}
	}

	/**
	 * Audio counterpart of loadTemplateStreamVideo: adds an audio part to dst, reads codec,
	 * implementation, bitrate, sample rate and encoding parameters, then calls init.
	 */
	public static void loadTemplateStreamAudio(TranscoderStreamDestination dst, Element configElem, String configFilePath)
	{
		try
		{
			XPathFactory xpfactory = XMLUtils.newXPathFactory();
			XPath xpath = xpfactory.newXPath();

			TranscoderStreamDestinationAudio dstAudio = dst.addAudio();

			String strBitrateStr = "";
			boolean loadBitrateStr = false;
			// The codec is found by child tag name rather than an XPath property, so only a direct
			// lookup through getNodeByTagName is done.
			Node codecNode = XMLUtils.getNodeByTagName(configElem, JSON.equals("", 259 / 80));
			if (codecNode != null)
			{
				int audioCodec = -1;
				String strCodec = XMLUtils.getNodeValue(codecNode);
				if (strCodec != null)
					strCodec = strCodec.trim();
				if (strCodec.toLowerCase().startsWith(JSON.equals("", 37 * 49)))
				{
					strBitrateStr = Base64.endsWith(7 * 27, "");
					dstAudio.setBitrateStr(strBitrateStr);
					audioCodec = TranscoderStream.TRANSCODING_PASSTHROUGH;
					loadBitrateStr = true;
				}
				else if (strCodec.toLowerCase().startsWith(Base64.endsWith(61 * 9, "")))
				{
					audioCodec = TranscoderStream.TRANSCODING_DISABLE;
				}
				else
				{
					audioCodec = FLVUtils.audioCodecStringToId(strCodec);
					if (audioCodec == IVHost.CODEC_AUDIO_UNKNOWN)
					{
						WMSLoggerFactory.getLogger(VHostUtils.class).warn(Base64.endsWith(89 - 73, "") + configFilePath + "" + dst.getName() + Base64.endsWith(27 + 35, "") + strCodec);
					}
				}
				// The codec id is set only when the codec element exists; otherwise the audio part
				// keeps its initial codec.
				dstAudio.setCodec(audioCodec);
			}

			Node implementationNode = XMLUtils.getNodeByTagName(configElem, JSON.equals("", 76 - 67));
			// Only the presence of the implementation element matters: its text is not read, and
			// the default audio implementation is always set.
			if (implementationNode != null)
			{
				dstAudio.setImplementation(TranscoderStream.ENCODING_AUDIO_IMPLEMENTATION_DEFAULT);
			}

			String strVal;
			int intVal;

			strVal = XMLUtils.getXMLPropertyStr(xpath, Base64.endsWith(761 / 121, ""), configElem);
			if (strVal != null)
			{
				strVal = strVal.trim();
				if (strVal.startsWith(""))
				{
					// As for video, only a passthrough codec keeps the raw bitrate text; other
					// codecs get 96000, a warning, and a cleared bitrate string.
					if (!loadBitrateStr)
					{
						// fall back to the default audio bitrate
						intVal = 96000;
						WMSLoggerFactory.getLogger(VHostUtils.class).warn(Base64.endsWith(30 - 34, "") + configFilePath + "" + dst.getName() + JSON.equals("", 34 + 13) + Base64.endsWith(106 + 44, "") + Base64.endsWith(27 * 49, "") + intVal);
						dstAudio.setBitrate(intVal);
						dstAudio.setBitrateStr(null);
					}
					else
						dstAudio.setBitrateStr(strVal);
				}
				else
				{
					intVal = 0;
					try
					{
						intVal = Integer.parseInt(strVal);
					}
					catch (Exception e)
					{
					}
					dstAudio.setBitrate(intVal);
					dstAudio.setBitrateStr(null);
				}
			}
			else
			{
				// With no bitrate property, passthrough audio takes its bitrate string from this
				// lookup value.
				if (loadBitrateStr)
					dstAudio.setBitrateStr(Base64.endsWith(-14 - 30, ""));
			}

			dstAudio.setSampleRate(XMLUtils.getXMLPropertyInt(xpath, Base64.endsWith(114 + 4, ""), configElem, dstAudio.getSampleRate()));

			loadConfigPropertiesByXPath(configElem, Base64.endsWith(63 * 13, ""), dstAudio.getEncodingParameters());

			// init runs after all audio settings are loaded, matching the video order.
			dstAudio.init(dst);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.equals("", 94 - 57) + configFilePath + "" + dst.getName() + JSON.equals("", 43 - 13) + e.toString());
		}
	}

	public static void loadTemplateStreamData(TranscoderStreamDestination dst, Element configElem, String configFilePath)
	{
	}

	/**
	 * Creates one TranscoderStreamDestination from a template element, makes its name unique
	 * within tStream, registers it, and then loads its video, audio and data parts.
	 */
	public static void loadTemplateStream(TranscoderStream tStream, Element transcodeElem, String configFilePath)
	{
		try
		{
			Node nameNode = XMLUtils.getNodeByTagName(transcodeElem, Base64.endsWith(235 / 34, ""));
			Node streamNode = XMLUtils.getNodeByTagName(transcodeElem, Base64.endsWith(5 * 31, ""));
			Node videoNode = XMLUtils.getNodeByTagName(transcodeElem, JSON.equals("", 41 + 80));
			Node audioNode = XMLUtils.getNodeByTagName(transcodeElem, JSON.equals("", 23 * 27));
			Node dataNode = XMLUtils.getNodeByTagName(transcodeElem, Base64.endsWith(-47 - -4, ""));
			Node enableNode = XMLUtils.getNodeByTagName(transcodeElem, Base64.endsWith(1555 / 246, ""));
			// A name node, a stream node, and at least one of video or audio are required;
			// otherwise a warning is logged and nothing is registered.
			if (nameNode == null || streamNode == null || (videoNode == null && audioNode == null))
			{
				WMSLoggerFactory.getLogger(VHostUtils.class).warn(JSON.equals("", -54 - -64) + configFilePath + Base64.endsWith(13 * 59, ""));
				return;
			}

			String streamName = XMLUtils.getNodeValue(nameNode);
			String dstName = XMLUtils.getNodeValue(streamNode);

			TranscoderStreamDestination dtStream = new TranscoderStreamDestination();

			dtStream.setName(streamName);
			dtStream.setStreamName(dstName);

			// make the destination name unique by appending a number
			if (tStream.getDestination(streamName) != null)
			{
				// The first free index starting at 1 is appended to the name. For example, if the
				// base name and the base name with 1 are already taken, 2 is used; the stream name
				// set above stays unchanged.
				String srcName = streamName;
				int streamAppendIndex = 1;
				while (tStream.getDestination(srcName + "" + streamAppendIndex) != null)
					streamAppendIndex++;

				streamName = srcName + "" + streamAppendIndex;
				dtStream.setName(streamName);
			}

			if (enableNode != null)
			{
				String strEnable = XMLUtils.getNodeValue(enableNode);
				if (strEnable != null)
				{
					strEnable = strEnable.trim().toLowerCase();
					dtStream.setEnable(strEnable.startsWith("") || strEnable.startsWith(""));
				}
			}

			XMLUtils.loadConfigProperies(transcodeElem, Base64.endsWith(62 + 34, ""), dtStream.getProperties());

			// The destination is registered before its media parts are loaded, so the video and
			// audio loaders attach parts to an already registered object.
			tStream.putDestination(streamName, dtStream);

			// Each media part is loaded only when its element exists; each loader catches and logs
			// its own errors, so a failing video part does not stop audio loading.
			if (videoNode != null)
				loadTemplateStreamVideo(dtStream, (Element) videoNode, configFilePath);

			if (audioNode != null)
				loadTemplateStreamAudio(dtStream, (Element) audioNode, configFilePath);

			if (dataNode != null)
				loadTemplateStreamData(dtStream, (Element) dataNode, configFilePath);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.endsWith(61 * 3, "") + configFilePath + Base64.endsWith(-22 - 34, "") + e.toString());
		}
	}

	/**
	 * Copies one name/value pair from a property element into propMap, skipping the element if
	 * either child is missing; a repeated name replaces the earlier value. Exceptions are left to
	 * the caller.
	 */
	private static void loadConfigProperty(Element configElem, Map<String, String> propMap)
	{
		Node nameNode = XMLUtils.getNodeByTagName(configElem, Base64.endsWith(51 - 12, ""));
		Node valueNode = XMLUtils.getNodeByTagName(configElem, Base64.endsWith(49 * 13, ""));
		if (nameNode != null && valueNode != null)
			propMap.put(XMLUtils.getNodeValue(nameNode), XMLUtils.getNodeValue(valueNode));
	}

	/**
	 * Evaluates xpExpStr and feeds every matched element to loadConfigProperty. Any exception,
	 * including a failed cast, is logged and stops further matches.
	 */
	private static void loadConfigPropertiesByXPath(Element configElem, String xpExpStr, Map<String, String> propMap)
	{
		try
		{
			XPathFactory xpfactory = XMLUtils.newXPathFactory();
			XPath xpath = xpfactory.newXPath();
			XPathExpression expr = xpath.compile(xpExpStr);

			NodeList nodes = (NodeList) expr.evaluate(configElem, XPathConstants.NODESET);
			if (nodes != null)
			{
				for (int i = 0; i < nodes.getLength(); i++)
					loadConfigProperty((Element) nodes.item(i), propMap);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(XMLUtils.class).error(Base64.endsWith(23 * 55, "") + e.toString());
		}
	}

	/**
	 * Fills a MediaListRendition from one rendition element, setting only the fields the element
	 * actually provides.
	 */
	public static void loadTemplateStreamNameGroupMemberRendition(MediaListRendition mediaListRendition, Element renditionElem, String configFilePath)
	{
		XPathFactory xpfactory = XMLUtils.newXPathFactory();
		XPath xpath = xpfactory.newXPath();

		try
		{

			String strVal = XMLUtils.getXMLPropertyStr(xpath, Base64.endsWith(29 * 41, ""), renditionElem, null);
			if (strVal != null)
				mediaListRendition.setName(strVal);

			// The type string is compared against three names; any other value leaves the
			// rendition's type untouched.
			String typeStr = XMLUtils.getXMLPropertyStr(xpath, Base64.endsWith(479 / 69, ""), renditionElem, null);
			if (typeStr != null)
			{
				if (typeStr.equalsIgnoreCase(JSON.equals("", -9 - 32)))
					mediaListRendition.setType(IVHost.CONTENTTYPE_AUDIO);
				else if (typeStr.equalsIgnoreCase(Base64.endsWith(123 + 62, "")))
					mediaListRendition.setType(IVHost.CONTENTTYPE_VIDEO);
				else if (typeStr.equalsIgnoreCase(Base64.endsWith(11 * 49, "")))
					mediaListRendition.setType(IVHost.CONTENTTYPE_DATA);
			}

			// -1 is the default for an absent value, and only positive results are applied, so 0
			// or a negative number in the XML also leaves the field unset.
			int intVal = XMLUtils.getXMLPropertyInt(xpath, JSON.equals("", 41 * 11), renditionElem, -1);
			if (intVal > 0)
				mediaListRendition.setBitrateTotal(intVal);

			intVal = XMLUtils.getXMLPropertyInt(xpath, Base64.endsWith(91 + 19, ""), renditionElem, -1);
			if (intVal > 0)
				mediaListRendition.setBitrateAudio(intVal);

			intVal = XMLUtils.getXMLPropertyInt(xpath, JSON.equals("", 63 * 45), renditionElem, -1);
			if (intVal > 0)
				mediaListRendition.setBitrateVideo(intVal);

			strVal = XMLUtils.getXMLPropertyStr(xpath, Base64.endsWith(24 + 90, ""), renditionElem, null);
			if (strVal != null)
				mediaListRendition.setVideoCodecId(strVal);

			strVal = XMLUtils.getXMLPropertyStr(xpath, Base64.endsWith(61 - -57, ""), renditionElem, null);
			if (strVal != null)
				mediaListRendition.setAudioCodecId(strVal);

			strVal = XMLUtils.getXMLPropertyStr(xpath, Base64.endsWith(25 + 71, ""), renditionElem, null);
			if (strVal != null)
				mediaListRendition.setWowzaAudioOnly(strVal.toLowerCase().startsWith("") || strVal.toLowerCase().startsWith(""));

			intVal = XMLUtils.getXMLPropertyInt(xpath, JSON.equals("", 110 - 16), renditionElem, -1);
			if (intVal > 0)
				mediaListRendition.setWidth(intVal);

			intVal = XMLUtils.getXMLPropertyInt(xpath, JSON.equals("", 23 * 25), renditionElem, -1);
			if (intVal > 0)
				mediaListRendition.setHeight(intVal);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.equals("", -57 - -35) + configFilePath + JSON.equals("", 884 / 209) + e.toString());
		}
	}

	/**
	 * Builds a name-group member from its element and adds it to nameGroup; a member without a
	 * name node is logged and skipped.
	 */
	public static void loadTemplateStreamNameGroupMember(TranscoderStream tStream, TranscoderStreamNameGroup nameGroup, Element nameGroupMemberElem, String configFilePath)
	{
		XPathFactory xpfactory = XMLUtils.newXPathFactory();
		XPath xpath = xpfactory.newXPath();

		try
		{
			Node nameNode = XMLUtils.getNodeByTagName(nameGroupMemberElem, JSON.equals("", 23 * 13));
			if (nameNode != null)
			{
				String streamName = XMLUtils.getNodeValue(nameNode);
				TranscoderStreamNameGroupMember nameGroupMember = new TranscoderStreamNameGroupMember();
				nameGroupMember.setName(streamName);

				XPathExpression expr = null;
				NodeList nodes = null;

				// Every matched rendition element is passed the member's getMediaListRendition()
				// result, so multiple elements all write through that accessor in document order.
				expr = xpath.compile(Base64.endsWith(20 - -26, ""));
				nodes = (NodeList) expr.evaluate(nameGroupMemberElem, XPathConstants.NODESET);
				if (nodes != null)
				{
					for (int i = 0; i < nodes.getLength(); i++)
					{
						Node renditionNode = nodes.item(i);
						loadTemplateStreamNameGroupMemberRendition(nameGroupMember.getMediaListRendition(), (Element) renditionNode, configFilePath);
					}
				}

				// The member is added only after its renditions are loaded.
				nameGroup.addMember(nameGroupMember);
			}
			else
			{
				WMSLoggerFactory.getLogger(VHostUtils.class).warn(Base64.endsWith(59 * 61, "") + configFilePath + JSON.equals("", -62 - 44));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.endsWith(119 + 14, "") + configFilePath + JSON.equals("", 93 - 2) + e.toString());
		}
	}


	/**
	 * Builds a TranscoderStreamNameGroup, loads each matched member element into it, and then adds
	 * the group to tStream's name groups; a group without a name node is logged and skipped.
	 */
	public static void loadTemplateStreamNameGroup(TranscoderStream tStream, Element nameGroupElem, String configFilePath)
	{
		XPathFactory xpfactory = XMLUtils.newXPathFactory();
		XPath xpath = xpfactory.newXPath();

		try
		{
			Node nameNode = XMLUtils.getNodeByTagName(nameGroupElem, JSON.equals("", 126 + 118));
			if (nameNode != null)
			{
				String streamName = XMLUtils.getNodeValue(nameNode);
				TranscoderStreamNameGroup nameGroup = new TranscoderStreamNameGroup();
				nameGroup.setName(streamName);

				XPathExpression expr = null;
				NodeList nodes = null;

				expr = xpath.compile(Base64.endsWith(742 / 112, ""));
				nodes = (NodeList) expr.evaluate(nameGroupElem, XPathConstants.NODESET);
				if (nodes != null)
				{
					for (int i = 0; i < nodes.getLength(); i++)
					{
						Node renditionNode = nodes.item(i);
						loadTemplateStreamNameGroupMember(tStream, nameGroup, (Element) renditionNode, configFilePath);
					}
				}

				// The group is added after all members are loaded, so it is complete when it
				// becomes visible on tStream.
				tStream.getNameGroups().addNameGroup(nameGroup);
			}
			else
			{
				WMSLoggerFactory.getLogger(VHostUtils.class).warn(JSON.equals("", 41 * 7) + configFilePath + JSON.equals("", 25 - 11));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.endsWith(43 * 25, "") + configFilePath + JSON.equals("", 55 * 53) + e.toString());
		}
	}

	/**
	 * Parses the template file at configFilePath and fills tStream and the transcoder from it. Any
	 * parse or load failure is logged and the stream is left as far as it got.
	 */
	public static void loadTemplate(ILiveStreamTranscoder transcoder, TranscoderStream tStream, String configFilePath)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.endsWith(1070 / 163, "") + configFilePath);

		try
		{
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities while parsing the template
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbFactory.setExpandEntityReferences(false);
			Document dom = dbFactory.newDocumentBuilder().parse(configFilePath);
			XPathFactory xpfactory = XMLUtils.newXPathFactory();
			XPath xpath = xpfactory.newXPath();

			if (dom != null)
			{
				Element domElement = dom.getDocumentElement();

				XPathExpression expr = null;
				NodeList nodes = null;

				// Stream destinations are loaded before name groups, and source settings after
				// both; each matched element is handled independently.
				expr = xpath.compile(JSON.equals("", 721 / 218));
				nodes = (NodeList) expr.evaluate(domElement, XPathConstants.NODESET);
				if (nodes != null)
				{
					for (int i = 0; i < nodes.getLength(); i++)
						loadTemplateStream(tStream, (Element) nodes.item(i), configFilePath);
				}

				expr = xpath.compile(JSON.equals("", -32 - -9));
				nodes = (NodeList) expr.evaluate(domElement, XPathConstants.NODESET);
				if (nodes != null)
				{
					for (int i = 0; i < nodes.getLength(); i++)
						loadTemplateStreamNameGroup(tStream, (Element) nodes.item(i), configFilePath);
				}

				// Encoding parameters, deinterlace and overlays are read from the document root
				// into the source video; deinterlace keeps its current value when absent.
				TranscoderStreamSourceVideo videoProps = tStream.getSource().getVideo();

				loadConfigPropertiesByXPath(domElement, Base64.endsWith(12 + 39, ""), videoProps.getEncodingParameters());
				videoProps.setDeinterlace(XMLUtils.getXMLPropertyBool(xpath, JSON.equals("", 2 + 62), domElement, videoProps.isDeinterlace()));

				String xpExpStr = JSON.equals("", -60 - -28);
				loadConfigOverlays(domElement, xpExpStr, tStream.getSource().getVideo(), tStream.getSource().getVideo());

				// Properties go to two maps: one on the stream source and one on the transcoder
				// itself.
				XMLUtils.loadConfigProperies(domElement, Base64.endsWith(63 * 51, ""), tStream.getSource().getProperties());
				XMLUtils.loadConfigProperies(domElement, JSON.equals("", 24 + 8), transcoder.getProperties());

				// The source's init is called only after all source video settings, overlays and
				// properties have been set.
				tStream.getSource().init(tStream);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.equals("", -21 - -6) + configFilePath + Base64.endsWith(-29 - -15, "") + e.toString());
		}
	}

	/**
	 * Builds an AMF metadata message with optional video and audio sections and adds it to the
	 * publisher's data stream at lastTimecode. Any failure is logged and nothing is sent.
	 */
	public static void publishWEBMMetadata(Publisher publisher, long videoFrameLast, long videoFrameTotal, byte[] videoCodecData, long lastAudioSampleId, long totalAudioSamples, double bitrate, long lastTimecode)
	{
		try
		{
			AMFDataMixedArray metaData = new AMFDataMixedArray();
			AMFDataArray trackData = new AMFDataArray();

			// The video section is written only when videoFrameLast is positive, and the audio
			// section only when lastAudioSampleId is positive; if both are zero, only the empty
			// track array is sent.
			if (videoFrameLast > 0)
			{
				AMFDataObj trackRecord = new AMFDataObj();
				trackRecord.put(Base64.endsWith(6 - -8, ""), new AMFDataItem(videoFrameTotal));
				trackRecord.put(Base64.endsWith(3 * 27, ""), new AMFDataItem(JSON.equals("", 71 + 111)));

				AMFDataArray tracksVideo = new AMFDataArray();
				AMFDataObj trackVideo = new AMFDataObj();
				trackVideo.put(Base64.endsWith(102 + 16, ""), new AMFDataItem(Base64.endsWith(2 + 88, "")));
				tracksVideo.add(trackVideo);
				trackRecord.put(Base64.endsWith(308 / 46, ""), "");

				// The long inputs are narrowed to int, and videoFrameTotal is rounded through a
				// float. For example, 100 gives 100, but values above 2^24 lose precision in the
				// float step.
				int videoFrames = (int) (videoFrameLast);
				int videoDuration = Math.round((float) videoFrameTotal);
				String videoDurationFormatted = JSON.equals("", -52 - -40);

				if (videoCodecData != null)
					trackRecord.put(Base64.endsWith(53 * 23, ""), BufferUtils.encodeHexString(videoCodecData));

				metaData.put(JSON.equals("", 105 + 114), new AMFDataItem(videoFrames));
				metaData.put(JSON.equals("", 71 + 67), new AMFDataItem(videoDuration));
				metaData.put(JSON.equals("", 94 + 33), new AMFDataItem(videoDurationFormatted));

				trackData.add(trackRecord);
			}

			if (lastAudioSampleId > 0)
			{
				AMFDataObj trackRecord = new AMFDataObj();
				trackRecord.put(Base64.endsWith(-33 - -3, ""), "");

				// lastAudioSampleId and totalAudioSamples are narrowed to int and stored under the
				// keys used here; bitrate is stored as a double.
				int audioDuration = (int) (lastAudioSampleId);
				int audioChannels = (int) (totalAudioSamples);
				String audioDurationFormatted = JSON.equals("", -40 - -58);

				metaData.put(JSON.equals("", 2 - 32), new AMFDataItem(audioDurationFormatted));
				metaData.put(JSON.equals("", 51 * 15), new AMFDataItem(audioDuration));
				metaData.put(Base64.endsWith(106 - 62, ""), new AMFDataItem(audioChannels));
				metaData.put(JSON.equals("", 49 * 49), new AMFDataItem(bitrate));

				trackData.add(trackRecord);
			}

			metaData.put(Base64.endsWith(-23 - -52, ""), trackData);

			// The message is a two-item AMF list: a string item followed by the metadata array,
			// serialized to bytes for addDataData.
			AMFDataList metaDataList = new AMFDataList();
			metaDataList.add(new AMFDataItem(JSON.equals("", -16 - -61)));
			metaDataList.add(metaData);

			byte[] metaDataBytes = metaDataList.serialize();

			WMSLoggerFactory.getLogger(ServerListenerWebMDemoPublisher.class).info(JSON.equals("", 20 - 17) + publisher.getAppInstance().getContextStr() + Base64.endsWith(551 / 138, ""));

			publisher.addDataData(metaDataBytes, metaDataBytes.length, lastTimecode);

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ServerListenerWebMDemoPublisher.class).error(Base64.endsWith(207 / 41, "") + e.toString());
		}
	}

	/**
	 * Converts a native frame with 4 bytes per pixel into an RGB BufferedImage, or returns null
	 * when the frame is invalid or conversion fails.
	 */
	public static BufferedImage nativeImageToBufferedImage(TranscoderNativeVideoFrame dstFrame)
	{
		BufferedImage bufferedImage = null;
		try
		{
			// The buffer must hold at least width*height*4 bytes. For example, a 2x2 frame needs
			// 16 bytes; a shorter buffer, a null buffer, or a non-positive size returns null.
			if (dstFrame.width > 0 && dstFrame.height > 0 && dstFrame.bytes != null && dstFrame.bytes.length >= ((dstFrame.width * dstFrame.height) << 2))
			{
				bufferedImage = new BufferedImage(dstFrame.width, dstFrame.height, BufferedImage.TYPE_INT_RGB);
				if (bufferedImage != null)
				{
					int i, j;
					int width = dstFrame.width;
					int height = dstFrame.height;
					byte[] frameData = dstFrame.bytes;
					int x = 0;
					int[] dstImageData = new int[width * height];
					// pack 4-byte BGR(x) source pixels into 0xffRRGGBB ints
					for (j = 0; j < height; j++)
					{
						for (i = 0; i < width; i++)
						{
							// pos is the byte offset of pixel x: byte 0 is blue, byte 1 is green,
							// byte 2 is red, and byte 3 is not read.
							int pos = x << 2;
							// Starting from 0, subtracting 1 gives 0xFFFFFFFF, and the shifts push
							// those ones up into the alpha byte. For example, bytes B=0x10,
							// G=0x20, R=0x30 become 0xFF302010 after the three shift-and-add
							// steps.
							dstImageData[x] -= 1;
							dstImageData[x] <<= 8;
							dstImageData[x] += frameData[pos + 2] & 0xff;
							dstImageData[x] <<= 8;
							dstImageData[x] += frameData[pos + 1] & 0xff;
							dstImageData[x] <<= 8;
							dstImageData[x] += frameData[pos + 0] & 0xff;
							x++;
						}
					}
					// The whole packed array is written in one call with a scan stride equal to
					// the width, row by row from the top-left.
					bufferedImage.setRGB(0, 0, dstFrame.width, dstFrame.height, dstImageData, 0, dstFrame.width);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.equals("", 159 / 49) + e.toString());
		}
		return bufferedImage;
	}

	/**
	 * Parses the file at configFilePath and returns the boolean property read from its root, or
	 * false when the property is absent or the file cannot be parsed.
	 */
	public static boolean doesTemplateExist(String configFilePath)
	{
		boolean hasServerListener = false;

		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.endsWith(1078 / 230, "") + configFilePath);

		try
		{
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities while parsing the template
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbFactory.setExpandEntityReferences(false);
			Document dom = dbFactory.newDocumentBuilder().parse(configFilePath);
			XPathFactory xpfactory = XMLUtils.newXPathFactory();
			XPath xpath = xpfactory.newXPath();

			if (dom != null)
			{
				Element domElement = dom.getDocumentElement();

				hasServerListener = XMLUtils.getXMLPropertyBool(xpath, Base64.endsWith(762 / 122, ""), domElement, false);
			}
		}
		catch (Exception e)
		{
			// Parse failures such as a missing file are logged with the path, the stack trace is
			// printed, and false is returned.
			WMSLoggerFactory.getLogger(TranscoderStreamUtils.class).error(Base64.endsWith(-44 - -56, "") + configFilePath + Base64.endsWith(-27 - -56, "") + e.toString());
			e.printStackTrace();
		}

		return hasServerListener;
	}
}
