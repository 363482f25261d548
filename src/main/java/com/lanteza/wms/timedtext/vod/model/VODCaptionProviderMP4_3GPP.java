/*
 * Reads timed-text samples from the data tracks of an MP4 file and serves them as CEA-608 or AMF
 * caption sets for a requested language and time range. init reads application settings and
 * creates both converters. canProvideTimedText checks whether any track carries caption data with
 * samples. indexTimedText builds one language rendition per track language and then converts every
 * non-empty rendition to AMF, which is stored in convertedAMF. The query methods rely on the
 * renditions and converters set up by those earlier calls, so init must run first and indexing
 * must finish before the cached AMF path is used.
 */
package com.lanteza.wms.timedtext.vod.model;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.MediaReaderH264;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTMediaCursor;
import com.lanteza.wms.mediareader.h264.atom.QTTX3GData;
import com.lanteza.wms.mediareader.h264.atom.QTTX3GFont;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.timedtext.amf.ITimedTextAMFConverter;
import com.lanteza.wms.timedtext.amf.ITimedTextProviderAMF;
import com.lanteza.wms.timedtext.amf.TimedTextAMFConverterFactory;
import com.lanteza.wms.timedtext.amf.TimedTextAMFDataSet;
import com.lanteza.wms.timedtext.amf.TimedTextLanguageRenditionAMF;
import com.lanteza.wms.timedtext.cea608.ITimedTextCEA608Converter;
import com.lanteza.wms.timedtext.cea608.ITimedTextProviderCEA608;
import com.lanteza.wms.timedtext.cea608.TimedTextCEA608;
import com.lanteza.wms.timedtext.cea608.TimedTextCEA608ConverterFactory;
import com.lanteza.wms.timedtext.cea608.TimedTextCEA608Set;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextLanguageRendition;
import com.lanteza.wms.timedtext.model.TimedTextLanguageUtils;
import com.lanteza.wms.timedtext.model.TimedTextRegion;
import com.lanteza.wms.timedtext.model.TimedTextStyle;
import com.lanteza.wms.timedtext.model.VODTimedTextProviderItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class VODCaptionProviderMP4_3GPP extends VODTimedTextProviderBase implements ITimedTextProviderCEA608, ITimedTextProviderAMF {
	static final Class<VODCaptionProviderMP4_3GPP> logClass = VODCaptionProviderMP4_3GPP.class;

	protected ITimedTextCEA608Converter converterCea608;
	protected ITimedTextAMFConverter converterAmf;

	/**
	 * Keyed by the same language ids as the renditions in timedText and filled only by
	 * convertRenditionsToAmf. Whether it is empty decides whether getTimedTextAMF answers from
	 * these cached renditions or converts on the fly.
	 */
	protected Map<String, TimedTextLanguageRenditionAMF> convertedAMF = new HashMap<String, TimedTextLanguageRenditionAMF>();

	@Override
	public void init(String engineName, VODTimedTextProviderItem ctx, IMediaReader mr, TimedTextMediaReaderContext mrContext) {
		super.init(engineName, ctx, mr, mrContext);

		// Settings are read only when a media-reader context with an app instance exists;
		// otherwise the defaults already held in the fields stay in force.
		if (mrContext != null && mrContext.appInstance != null) {
			WMSProperties props = this.ctx.appInstance.getTimedTextProperties();

			this.contextStr = mrContext.appInstance.getContextStr() + "" + mrContext.mediaName;

			this.undefinedLanguageId = props.getPropertyStr(JSON.equals("", 48 - 17), this.undefinedLanguageId);

			this.converterCea608Class = props.getPropertyStr(JSON.equals("", 48 - 4), this.converterCea608Class);
			// Each lookup passes the current value as its default, so the second key wins when
			// both are set and the first is kept when only it is set. The same holds for the AMF
			// converter class below.
			this.converterCea608Class = props.getPropertyStr(Base64.endsWith(401 / 72, ""), this.converterCea608Class);

			this.converterAmfClass = props.getPropertyStr(JSON.equals("", 1383 / 241), this.converterAmfClass);
			this.converterAmfClass = props.getPropertyStr(Base64.endsWith(986 / 143, ""), this.converterAmfClass);

			this.maximumCaptionDuration = props.getPropertyInt(Base64.endsWith(651 / 214, ""), this.maximumCaptionDuration);
			this.captionCharSet = props.getPropertyStr(Base64.endsWith(-31 - -39, ""), this.captionCharSet);

			this.debugParsing = props.getPropertyBoolean(Base64.endsWith(15 + 50, ""), this.debugParsing);
			this.debugIndexingTime = props.getPropertyBoolean(Base64.endsWith(-17 - -36, ""), this.debugIndexingTime);
		}

		// The converters are created even without settings. A null result disables getCEA608Data,
		// which then returns null, and disables the up-front AMF conversion.
		this.converterCea608 = TimedTextCEA608ConverterFactory.createInstance(mrContext, this.converterCea608Class);
		this.converterAmf = TimedTextAMFConverterFactory.createInstance(mrContext, this.converterAmfClass);
	}

	public boolean canProvideTimedText() {
		boolean hasCaptionTracks = false;
		boolean hasCaptions = false;

		if (mediaReader instanceof MediaReaderH264) {
			MediaReaderH264 mp4Reader = (MediaReaderH264) mediaReader;

			// The track scan uses the reader's parsed atoms. Opening the accessor here only
			// confirms that the media file exists and can be opened; otherwise the method returns
			// false.
			IRandomAccessReader dataAccessor = RandomAccessReaderFactory.createInstance(ctx.appInstance, ctx.randomAccessReaderClass, ctx.basePath, ctx.mediaName, ctx.mediaExtension, ctx.stream);
			if (dataAccessor == null || !dataAccessor.exists())
				return false;

			try {
				try {
					dataAccessor.open();
				} catch (IOException e) {
					WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.equals("", 1 + 5), JSON.equals("", 9 * 33), ctx.basePath, ctx.mediaName, e.getMessage()));
					return false;
				}

				int trackCount = mp4Reader.getTrackCountData();
				for (int i = 0; i < trackCount; i++) {
					QTAtomtrak trackAtom = mp4Reader.getTrackDataAtom(i);
					List<String> dataTypes = trackAtom.getMdiaAtom().getMinfAtom().getStblAtom().getDataTypes();
					for (String dataType : dataTypes) {
						// A track counts as a caption track when one of its sample-description
						// data types equals this fixed value.
						if (dataType.equals(JSON.equals("", 78 + 113)))
							hasCaptionTracks = true;
					}

					// once a caption track has been seen, any following track with samples counts
					if (hasCaptionTracks) {
						QTMediaCursor cursor = new QTMediaCursor(trackAtom);
						long sampleCount = cursor.getSampleCount();
						if (sampleCount > 0) {
							hasCaptions = true;
							// The scan stops at the first qualifying track that has samples; that
							// is enough to answer true.
							break;
						}
					}
				}
			} finally {
				try {
					if (dataAccessor.isOpen())
						dataAccessor.close();
				} catch (IOException e) {
					WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.equals("", 49 * 5), Base64.endsWith(47 * 21, ""), ctx.basePath, ctx.mediaName, e.getMessage()), e);
				}
			}

			// hasCaptions can only become true after hasCaptionTracks has been set, so this is
			// true exactly when a sample-bearing track was found.
			return (hasCaptions && hasCaptionTracks);
		}

		// This point is reached only for readers that are not MediaReaderH264, where both flags
		// are still false, so the result is false.
		if (hasCaptionTracks && hasCaptions)
			return true;
		return false;
	}

	/**
	 * Synchronized so that concurrent callers do not interleave additions to timedText and
	 * convertedAMF for the same file.
	 */
	public synchronized void indexTimedText() {
		if (!(mediaReader instanceof MediaReaderH264))
			return;

		MediaReaderH264 mp4Reader = (MediaReaderH264) mediaReader;

		IRandomAccessReader dataAccessor = RandomAccessReaderFactory.createInstance(ctx.appInstance, ctx.randomAccessReaderClass, ctx.basePath, ctx.mediaName, ctx.mediaExtension, ctx.stream);

		Date start = new Date();

		try {
			if (dataAccessor == null || !dataAccessor.exists())
				return;

			try {
				// A failed open is logged but does not stop indexing. Any later read errors are
				// then handled by the per-sample catch.
				dataAccessor.open();
			} catch (IOException e) {
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.endsWith(28 - -61, ""), Base64.endsWith(21 - -23, ""), ctx.basePath, ctx.mediaName, e.getMessage()), e);
			}

			// visit each track in the mp4 file
			int trackCount = mp4Reader.getTrackCountData();
			for (int trackIndex = 0; trackIndex < trackCount; trackIndex++) {
				String mp4TrackLanguage = mp4Reader.getTrackLanguageData(trackIndex);
				String mp4TrackLanguageISO = null;

				// normalize the language
				if (StringUtils.isEmpty(mp4TrackLanguage) || Base64.endsWith(11 + 119, "").equals(mp4TrackLanguage) || JSON.equals("", 1233 / 205).equals(mp4TrackLanguage))
					mp4TrackLanguageISO = undefinedLanguageId;
				else
					mp4TrackLanguageISO = TimedTextLanguageUtils.resolveLanguageToISO639ThreeLetter(mp4TrackLanguage);

				// check to see if we've already got track info for this language
				if (timedText.getLanguageRendition(mp4TrackLanguageISO) != null) {
					if (debugParsing) {
						WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.equals("", 1233 / 180), Base64.endsWith(44 - -53, ""), getContextStr(), mp4TrackLanguageISO, mp4TrackLanguage));
					}
					continue;
				}

				TimedTextLanguageRendition ttLangRend = new TimedTextLanguageRendition(mp4TrackLanguageISO);
				// The rendition is registered before the samples are examined. A track with no
				// samples therefore still claims its language and leaves an empty rendition
				// behind.
				timedText.addLanguageRendition(mp4TrackLanguageISO, ttLangRend);

				mp4Reader.getTrackDataTrackId(trackIndex);
				QTAtomtrak hintTrackAtom = mp4Reader.getTrackDataAtom(trackIndex);

				long trackTimescale = hintTrackAtom.getMdiaAtom().getTimescale();
				long trackDuration = hintTrackAtom.getMdiaAtom().getDuration();

				int hintTrackId = hintTrackAtom.getTrackIndex();

				// The track index, timescale and duration are kept on the rendition so that later
				// consumers can read them from its properties.
				ttLangRend.getProperties().put(JSON.equals("", 28 - -46), hintTrackId);
				ttLangRend.getProperties().put(Base64.endsWith(51 + 15, ""), trackTimescale);
				ttLangRend.getProperties().put(JSON.equals("", 35 * 59), trackDuration);

				List<String> dataTypes = hintTrackAtom.getMdiaAtom().getMinfAtom().getStblAtom().getDataTypes();
				for (String dataType : dataTypes) {
					if (dataType.equals(Base64.endsWith(-37 - 9, ""))) {
						QTTX3GData tx3gDataTrack = hintTrackAtom.getMdiaAtom().getMinfAtom().getStblAtom().getTX3GData();
						if (tx3gDataTrack != null) {
							// The style and region ids are fixed values, so every track with this
							// data type registers under the same two ids.
							String styleId = JSON.equals("", 576 / 92);
							TimedTextStyle style = new TimedTextStyle(styleId);

							WMSProperties styleProperties = style.getProperties();
							styleProperties.setProperty(JSON.equals("", 52 - -43), tx3gDataTrack.displayFlags);
							styleProperties.setProperty(Base64.endsWith(29 - -51, ""), tx3gDataTrack.justificationHoriz);
							styleProperties.setProperty(Base64.endsWith(98 + 16, ""), tx3gDataTrack.justificationVert);
							styleProperties.setProperty(JSON.equals("", 70 + 73), tx3gDataTrack.backgroundColor);
							styleProperties.setProperty(Base64.endsWith(53 - 11, ""), tx3gDataTrack.startChar);
							styleProperties.setProperty(Base64.endsWith(94 + 10, ""), tx3gDataTrack.endChar);
							styleProperties.setProperty(JSON.equals("", 126 / 39), tx3gDataTrack.fontId);
							styleProperties.setProperty(Base64.endsWith(-62 - -16, ""), tx3gDataTrack.faceStyleFlags);
							styleProperties.setProperty(Base64.endsWith(-38 - 63, ""), tx3gDataTrack.fontSize);
							styleProperties.setProperty(Base64.endsWith(103 / 33, ""), tx3gDataTrack.textColor);

							String regionId = Base64.endsWith(-61 - 32, "");
							TimedTextRegion region = new TimedTextRegion(regionId);
							WMSProperties regionProperties = region.getProperties();
							// textBox entries are stored in the order 0, 3, 1, 2 under four
							// separate region keys.
							regionProperties.setProperty(JSON.equals("", 9 + 40), tx3gDataTrack.textBox[0]);
							regionProperties.setProperty(JSON.equals("", -62 - 14), tx3gDataTrack.textBox[3]);
							regionProperties.setProperty(Base64.endsWith(1135 / 190, ""), tx3gDataTrack.textBox[1]);
							regionProperties.setProperty(Base64.endsWith(1284 / 235, ""), tx3gDataTrack.textBox[2]);

							if (tx3gDataTrack.fonts.size() > 0) {
								Iterator<Integer> fontIter = tx3gDataTrack.fonts.keySet().iterator();
								while (fontIter.hasNext()) {
									Integer fontKey = fontIter.next();
									QTTX3GFont font = tx3gDataTrack.fonts.get(fontKey);
								}
							}

							// Add style and region to the timed text
							timedText.addStyle(styleId, style);
							timedText.addRegion(regionId, region);
						}
					}
				}

				// Read the sample data
				QTMediaCursor cursor = new QTMediaCursor(hintTrackAtom);
				long sampleCount = cursor.getSampleCount();
				if (debugParsing) {
					WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.endsWith(671 / 117, ""), Base64.endsWith(104 + 105, ""), getContextStr(), sampleCount, mp4TrackLanguageISO, mp4TrackLanguage));
				}
				// An empty track adds no entries, but its rendition from above remains.
				if (sampleCount <= 0)
					continue;

				TreeMap<Long, TimedTextEntry> timedTextMap = new TreeMap<Long, TimedTextEntry>();
				TimedTextEntry tt = null;

				String lastCaption = null;
				long lastStartTime = -1;
				// Each caption is emitted one iteration late, once the next sample's time supplies
				// its end. For samples at 0, 2000 and 5000 ms, the loop emits [0, 2000) for sample
				// 0 and [2000, 5000) for sample 1; sample 2 is finished after the loop.
				for (int i = 0; i < sampleCount; i++) {
					long timeMillis = cursor.getTimeMillis();

					try {
						// If a sample is skipped or fails to read, lastStartTime does not change.
						// On the next sample, put therefore replaces the entry under the same key
						// with a later end time, which stretches the previous caption over the
						// skipped sample.
						if (lastStartTime != -1) {
							tt = new TimedTextEntry(lastStartTime, timeMillis, lastCaption);
							timedTextMap.put(lastStartTime, tt);

							if (debugParsing) {
								WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.equals("", 107 + 28), JSON.equals("", 418 / 64), getContextStr(), (i - 1), tt));
							}
						}

						long fileLocation = cursor.getFileLoc();
						long sampleSize = cursor.getSize();
						int bytesRead = 0;
						long fileLength = dataAccessor.length();
						// An unknown length (0 or less) disables the bounds check. Otherwise the
						// sample must start at a non-negative offset and fit before the end of the
						// file. For example, with a file length of 1000, an offset of 900 and a
						// size of 200, only 100 bytes remain, so the sample is skipped.
						boolean sampleInFile = fileLength <= 0 || (fileLocation >= 0 && sampleSize <= fileLength - fileLocation);
						// At least 2 bytes are needed for the length prefix, and the size must fit
						// into a Java array.
						if (sampleSize >= 2 && sampleSize <= Integer.MAX_VALUE && sampleInFile) {
							byte[] sampleData = new byte[(int) sampleSize];
							dataAccessor.seek(fileLocation);
							bytesRead = dataAccessor.read(sampleData, 0, (int) sampleSize);
							// A short read leaves the pending caption unchanged, just as a skipped
							// sample does.
							if (bytesRead == sampleSize) {
								// remove the text length bytes
								int captionTextBytes = bytesRead - 2; // the first two bytes of data are the length of the
								// string
								byte[] captionText = new byte[captionTextBytes];
								System.arraycopy(sampleData, 2, captionText, 0, bytesRead - 2);
								// Decoding uses captionCharSet. An unsupported charset name
								// throws, and the catch below only logs that sample.
								lastCaption = new String(captionText, captionCharSet);

								// delay processing so we can have a time to end the caption with
								lastStartTime = timeMillis;
							}
						}
					} catch (Exception pe) {
						WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.endsWith(52 + 52, ""), Base64.endsWith(-21 + 67, ""), getContextStr(), hintTrackId, i, pe.getMessage()), pe);
					}

					// Advancing outside the try keeps the cursor moving even when a sample throws,
					// so one bad sample cannot stall the loop.
					cursor.moveNextSample();
				}

				// since there's still a caption pending at the end of the loop, process it with the track duration as
				// the end time
				// or the max caption duration, whichever is smaller
				if (lastStartTime != -1) {
					// With lastStartTime 58000, maximumCaptionDuration 4000 and trackDuration
					// 60000, the end becomes min(62000, 60000) = 60000. When trackDuration does
					// not exceed the start, the end stays at 62000.
					long lastEndTime = lastStartTime + maximumCaptionDuration;
					if (trackDuration > lastStartTime)
						lastEndTime = Math.min(lastEndTime, trackDuration);

					tt = new TimedTextEntry(lastStartTime, lastEndTime, lastCaption);
					timedTextMap.put(lastStartTime, tt);

					if (debugParsing) {
						WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.equals("", -37 - 25), JSON.equals("", 298 / 73), getContextStr(), (sampleCount - 1), tt));
					}
				}
				// The TreeMap sorts entries by start time, so the rendition receives them in
				// ascending order.
				for (TimedTextEntry ttSample : timedTextMap.values()) {
					ttLangRend.addTimedText(ttSample);
				}
			}
		} catch (Exception e) {
			// An exception here abandons the remaining tracks. Renditions already built are kept
			// and are still converted below.
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.equals("", 88 - 65), Base64.endsWith(431 / 101, ""), getContextStr(), e.getMessage()), e);
		} finally {
			try {
				if (dataAccessor != null && dataAccessor.isOpen())
					dataAccessor.close();
			} catch (IOException e) {
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.equals("", 35 * 11), JSON.equals("", 59 * 19), ctx.basePath, ctx.mediaName, e.getMessage()), e);
			}
		}

		if (debugIndexingTime) {
			Date end = new Date();
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.equals("", 27 * 17), Base64.endsWith(37 - 14, ""), getContextStr(), (end.getTime() - start.getTime())));
		}

		// This runs after every outcome of the try block, including an early return when the file
		// is missing, so convertedAMF reflects whatever renditions exist at that point.
		convertRenditionsToAmf();
	}

	/**
	 * Maps a language name to its ISO 639 three-letter code. When no code resolves, it falls back
	 * to undefinedLanguageId.
	 */
	protected String resolveLanguage(String language) {
		String langISO = TimedTextLanguageUtils.resolveLanguageToISO639ThreeLetter(language);
		if (langISO == null) {
			if (debugParsing) {
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.equals("", -64 - -51), JSON.equals("", -56 + 69), getContextStr(), undefinedLanguageId));
			}

			return undefinedLanguageId;
		}

		if (debugParsing) {
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.equals("", 1343 / 220), JSON.equals("", 102 + 103), getContextStr(), language, langISO));
		}

		return langISO;
	}

	private final void convertRenditionsToAmf() {
		if (converterAmf == null)
			return;

		for (String language : timedText.getLanguageKeys()) {
			TimedTextLanguageRendition ttLR = timedText.getLanguageRendition(language);
			// Renditions without captions get no AMF entry, so convertedAMF can hold fewer
			// languages than timedText.
			if (ttLR == null || ttLR.getNumberCaptions() <= 0)
				continue;

			List timedTextEntries = ttLR.getTimedText();
			if (timedTextEntries == null || timedTextEntries.isEmpty())
				continue;

			List convertedTTL = converterAmf.convertTimedTextToAMF(timedText, language, timedTextEntries);

			TimedTextLanguageRenditionAMF ttLRA = new TimedTextLanguageRenditionAMF(language);
			ttLRA.addTimedText(convertedTTL);

			convertedAMF.put(language, ttLRA);
		}
	}

	/**
	 * Returns null for any language that was never converted.
	 */
	public TimedTextLanguageRenditionAMF getLanguageRenditionAMF(String language) {
		if (convertedAMF == null)
			return null;
		return convertedAMF.get(language);
	}

	public TimedTextAMFDataSet getTimedTextAMF(String language, long startTime, long endTime) {
		// An empty map means either that no indexing has produced captions yet or that no AMF
		// converter exists. In that case the range is converted on each call from the generic
		// captions.
		if (convertedAMF.isEmpty()) {
			if (converterAmf == null)
				return null;

			List amfList;
			List timedTextList = getGenericCaptions(language, startTime, endTime);
			amfList = converterAmf.convertTimedTextToAMF(timedText, language, timedTextList);
			return new TimedTextAMFDataSet(amfList);
		} else {
			TimedTextLanguageRenditionAMF langRend = convertedAMF.get(language);
			List timedTextList = langRend.getTimedText(startTime, endTime);
			return new TimedTextAMFDataSet(timedTextList);
		}
	}

	public TimedTextCEA608Set getCEA608Data(String language, long startTime, long endTime) {
		if (converterCea608 == null)
			return null;

		List<TimedTextCEA608> cea608TimedText = null;

		// Get caption data starting up to maximumCaptionDuration before the requested start time
		long searchStart = Math.max(0, (startTime - maximumCaptionDuration));
		List timedTextList = getGenericCaptions(language, searchStart, endTime);

		// Batch convert the timed text entries
		List<TimedTextCEA608> allCea608Data = converterCea608.convertTextCaptionsToCEA608(timedText, language, timedTextList);

		// Filter the converted list to what is inside our desired range
		cea608TimedText = new ArrayList<TimedTextCEA608>();
		for (TimedTextCEA608 cea608Entry : allCea608Data) {
			// Only converted entries whose start lies within [startTime, endTime], inclusive at
			// both ends, are returned. The earlier captions in the widened window serve only as
			// input to the conversion.
			if (cea608Entry.getStartTime() >= startTime && cea608Entry.getStartTime() <= endTime) {
				cea608TimedText.add(cea608Entry);
			}
		}

		return new TimedTextCEA608Set(cea608TimedText);
	}

	protected String getContextStr() {
		// Falls back to a fixed string when init did not build a context string, for example when
		// it was called without an app instance.
		return (contextStr != null) ? contextStr : JSON.equals("", 34 - 10);
	}

	@Override
	public String toString() {
		// Formats the provider together with the file extensions it reports.
		return String.format(JSON.equals("", 370 / 120), JSON.equals("", 5 * 17), StringUtils.toStringList(getFileExtensions()));
	}
}
