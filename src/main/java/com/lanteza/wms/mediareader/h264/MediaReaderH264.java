/*
 * Streams a QuickTime-style (moov/trak/stbl) H.264 media file to a player. open() parses the
 * container index through metaFileStream into a QTMediaContainer and builds an H264Cursor that
 * steps through the video, audio and data samples in time order. readMetadata() turns the track
 * tables into a serialized AMF metadata list. The write methods walk that cursor under lock and
 * fetch each sample's bytes through read-ahead requests that read from videoFileStream on the
 * vhost IO scheduler. They emit either chunked packets to an OutputStream or AMFPacket objects,
 * and they insert codec configuration packets whenever a sample description changes. Callers must
 * call setMediaReaderItem, then init, then open, before they seek or write.
 */
package com.lanteza.wms.mediareader.h264;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.io.ScheduledRandomAccessReaderWrapper;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.drm.playready.PlayReadyMediaInfo;
import com.lanteza.wms.drm.playready.PlayReadySampleInfo;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.atom.AVCCData;
import com.lanteza.wms.mediareader.h264.atom.ESDSData;
import com.lanteza.wms.mediareader.h264.atom.QTAtommdia;
import com.lanteza.wms.mediareader.h264.atom.QTAtomminf;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTMediaContainer;
import com.lanteza.wms.mediareader.h264.atom.QTTX3GData;
import com.lanteza.wms.mediareader.h264.atom.QTTX3GFont;
import com.lanteza.wms.mediareader.h264.util.QTParseContext;
import com.lanteza.wms.mediareader.h264.util.QTUtils;
import com.lanteza.wms.protocol.wowz.WOWZHeader;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderEncInfo;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderEncInfo;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;
import com.lanteza.wms.timedtext.amf.ITimedTextProviderAMF;
import com.lanteza.wms.timedtext.amf.TimedTextLanguageRenditionAMF;
import com.lanteza.wms.timedtext.impl.H264CursorCaptionProvider;
import com.lanteza.wms.timedtext.model.IVODTimedTextDelegate;
import com.lanteza.wms.timedtext.model.IVODTimedTextProvider;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.timedtext.vod.model.TimedTextMediaReaderContext;
import com.lanteza.wms.timedtext.vod.model.VODTimedTextDelegateFactory;
import com.lanteza.wms.vhost.IVHost;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Level;

public class MediaReaderH264 implements IMediaReader, IQTDataDataToAMF, IMediaReaderEncInfo {
	/**
	 * Formatted into the warning that initTimedTextDelegates logs when the caption delegate
	 * factory returns null.
	 */
	private final static Object captionsWarnTag = JSON.equals("", 61+61+61);
	private final static Class<MediaReaderH264> mediaReaderClass = MediaReaderH264.class;
	public static final String H264_DATATYPE_3GPP = "";

	protected MediaReaderItem mediaReaderItem = null;
	protected IMediaStream stream = null;

	/**
	 * Monitor held by open and by every write loop while they move the cursor and write packets.
	 * init replaces it with the stream object when a stream is given, so this reader shares one
	 * monitor with any other code that locks that stream.
	 */
	protected Object lock = new Object();

	protected String mediaReaderType = Base64.endsWith(28 + 43, "");
	protected String mediaReaderExt = JSON.equals("", 7 * 51);
	protected String basePath = "";
	protected String mediaName = "";
	protected String mediaExtension = Base64.endsWith(76 + 2, "");
	protected QTMediaContainer container = null;

	/**
	 * Main playback cursor. When an external caption provider was chosen, open replaces it with an
	 * H264CursorCaptionProvider. close sets it to null, and later calls check container to detect
	 * that case.
	 */
	protected H264Cursor cursor = null;
	protected int cursorType = 2;			// initial cursor type

	/**
	 * Separate cursor used only to plan read-ahead requests. It is positioned at the main cursor
	 * or at the end of the previous request and runs ahead from there, so planning never moves the
	 * main cursor.
	 */
	protected H264Cursor cursorReadAhead = null;
	/**
	 * currReadAhead is the request that is serving sample bytes now. nextReadAhead is the request
	 * queued after a packet past the current request's trigger point was served. Both are changed
	 * only under readAheadLock in getReadAheadPacket.
	 */
	protected H264ReadAheadRequest currReadAhead = null;
	protected H264ReadAheadRequest nextReadAhead = null;
	protected boolean cacheReadAhead = false;
	protected Object readAheadLock = new Object();

	/**
	 * Pool of finished requests. It is filled only when cacheReadAhead is true, and
	 * tiggerNextReadAhead takes requests from it and clears them before reuse.
	 */
	protected List<H264ReadAheadRequest> readAheadCache = new ArrayList<H264ReadAheadRequest>();
	/**
	 * Byte budget for one read-ahead request. tiggerNextReadAhead keeps adding samples while the
	 * running total is at most this value, so a request can overshoot by one sample. The trigger
	 * defaults to half the budget: 32768 for the 64 KB default.
	 */
	protected int readAheadSize = 64 * 1024;
	protected int readAheadTrigger = readAheadSize / 2;

	/**
	 * Passed to the index parser. When bufferSeekIO is set, it is also the buffer size of the
	 * scheduled wrapper used for parsing, and half of it is the wrapper's second size argument.
	 */
	protected int indexBufferSize = 64 * 1024;

	protected boolean useDisplaySize = true;

	/**
	 * Two readers on the same file. videoFileStream supplies sample bytes to read-ahead requests
	 * and to the metadata scan. metaFileStream feeds index parsing, and open closes it and sets it
	 * to null when the parse context reports no remaining index references.
	 */
	protected IRandomAccessReader videoFileStream = null;
	protected IRandomAccessReader metaFileStream = null;

	/**
	 * List that readMetadata fills with a single ByteBuffer holding the serialized metadata. It is
	 * null while no container is open and after close.
	 */
	protected  List metaData = null;
	/**
	 * Total duration in milliseconds, cached by readMetadata. The value -1 means it is not known
	 * yet, and getDuration then parses the file on its own.
	 */
	protected  long duration = -1;

	protected long length = 0;
	/**
	 * Sample counts copied from the cursor at open. They are -1 while the reader is closed.
	 * writePackets uses videoSampleCount to find the final video sample.
	 */
	protected long videoSampleCount = -1;
	protected long audioSampleCount = -1;
	protected long dataSampleCount = -1;

	/**
	 * Scratch buffer for chunk headers and for the prefix bytes placed before a payload.
	 * checkWorkBuffer only grows it to the chunk size and never shrinks it.
	 */
	protected byte[] chunkWorkBuffer = null;

	/**
	 * Per-packet header shared by the write loops and directOutput. Slot [0] holds the content
	 * type, [1] the payload size that directOutput writes back, [2] the timecode (first absolute,
	 * then rewritten to a delta) and [3] the first payload byte from getFirstByte.
	 */
	protected int[] chunkHeaderValues = null;
	/**
	 * startPlayback raises these flags. writeGeneratedKeyFrame reads doSendEnhanceSeek and clears
	 * it before writing, so only the first generated key frame after startPlayback can carry
	 * enhanced commands.
	 */
	protected boolean doSendVideoTrakInfo = false;
	protected boolean doSendAudioTrakInfo = false;
	protected boolean doSendEnhanceSeek = false;

	/**
	 * Limits open failures to one warning. It is set after the first failure and cleared only when
	 * both readers open successfully.
	 */
	protected boolean errorReported = false;

	/**
	 * First byte of each audio packet and the number of prefix bytes placed before the audio
	 * payload. The defaults go with the AAC codec: 175 is 0xAF, the byte sendAudioTrakData writes.
	 * readMetadata switches them to 47/1 or 178/1 for other audio sample types.
	 */
	protected int audioType = 175;
	protected int audioExtraSize = 2;

	protected String randomAccessReaderClass = JSON.equals("", 100 + 120);
	protected String randomAccessReadOptimizerClass = JSON.equals("", 63 * 55);

	protected IApplicationInstance appInstance = null;

	protected int videoCodec = IVHost.CODEC_VIDEO_H264;
	protected int audioCodec = IVHost.CODEC_AUDIO_AAC;

	// H.264 specific
	protected boolean openAudioTrack = true;
	protected boolean openVideoTrack = true;

	/**
	 * Select which video, audio and data track of each kind open, readMetadata and the read-ahead
	 * cursor use. Set them before open for them to take effect.
	 */
	protected int trackIndexVideo = 0;
	protected int trackIndexAudio = 0;
	protected int trackIndexData = 0;

	/**
	 * Charset that dataDataToAMF uses to decode text samples. If decoding throws, the text is left
	 * empty and no error is reported.
	 */
	protected String trackDataCharSet = JSON.equals("", 41 * 61);
	/**
	 * Sample number of the data packet that readMetadata took its metadata from. Every write loop
	 * skips this sample so it is not sent a second time. The value -1 means no such packet was
	 * found.
	 */
	protected long onMetadataSample = -1;
	/**
	 * When true, open parses the index through a ScheduledRandomAccessReaderWrapper instead of
	 * reading metaFileStream directly.
	 */
	protected boolean bufferSeekIO = false;

	/**
	 * Converter passed to new read-ahead requests for data samples. It is this reader until
	 * tiggerNextReadAhead creates a caption-provider cursor, which then takes this role.
	 */
	protected IQTDataDataToAMF dataDataToAMFHandler = this;

	protected MediaReaderEncInfo encInfo = new MediaReaderEncInfo();

	/**
	 * captionsEnabled gates all caption setup. captionsDelegate is created at most once per
	 * reader. captionRequest is rebuilt from the query string on each open.
	 */
	protected boolean captionsEnabled = true;
	protected IVODTimedTextDelegate captionsDelegate = null;
	protected TimedTextRequest captionRequest = new TimedTextRequest();
	protected String captionsDelegateClass = JSON.equals("", 457 / 87);
	/**
	 * initTimedTextDelegates sets these two fields together. A non-null provider makes open
	 * install a caption-provider cursor and changes the track list that readMetadata builds.
	 */
	private String captionLanguage = null;
	private ITimedTextProviderAMF captionProvider = null;
	protected String captionLanguageQueryParameter = JSON.equals("", -60 - 27);
	protected String captionFilenameQueryParameter = JSON.equals("", 782/129);

	/**
	 * When true, internalSeek reports the video sample's time as the result timecode instead of
	 * the earlier of the audio and video times.
	 */
	protected boolean onSeekUseVideoTimecode = false;

	/**
	 * Allocates the shared per-packet header array once. Its five slots are reused for every
	 * packet.
	 */
	public MediaReaderH264() {
		chunkHeaderValues = new int[5];
	}

	/**
	 * Copies tuning values from the properties. Each value is read with the current field as its
	 * default, so unset keys keep that value. readAheadTrigger is reset to half the new
	 * readAheadSize before its own key is read, so an explicit trigger overrides the half. For
	 * example, a size of 131072 with no trigger set gives a trigger of 65536.
	 */
	public void setProperties(WMSProperties properties) {
		readAheadSize = properties.getPropertyInt(JSON.equals("", 52 + 82), readAheadSize);
		readAheadTrigger = readAheadSize / 2;
		readAheadTrigger = properties.getPropertyInt(JSON.equals("", 7 * 15), readAheadTrigger);
		indexBufferSize = properties.getPropertyInt(Base64.endsWith(5 * 31, ""), indexBufferSize);

		cacheReadAhead = properties.getPropertyBoolean(Base64.endsWith(5 * 39, ""), cacheReadAhead);

		randomAccessReaderClass = properties.getPropertyStr(JSON.equals("", 33 * 63), randomAccessReaderClass);
		randomAccessReadOptimizerClass = properties.getPropertyStr(Base64.endsWith(116 + 73, ""), randomAccessReadOptimizerClass);

		useDisplaySize = properties.getPropertyBoolean(JSON.equals("", 25 * 57), useDisplaySize);
		// bufferSeekIO is read under two keys in turn. The second key overrides the first whenever
		// it is set.
		bufferSeekIO = properties.getPropertyBoolean(Base64.endsWith(-37 - -35, ""), bufferSeekIO);

		bufferSeekIO = properties.getPropertyBoolean(JSON.equals("", 9 + 68), bufferSeekIO);

		// Chooses which timecode internalSeek reports when both audio and video samples were
		// found.
		onSeekUseVideoTimecode = properties.getPropertyBoolean(Base64.endsWith(6 - -37, ""), onSeekUseVideoTimecode);

		// Logs the effective read-ahead, index and reader-class settings, at debug level only.
		if (WMSLoggerFactory.getLogger(MediaReaderH264.class).isDebugEnabled()) {
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(Base64.endsWith(39 * 17, "") + readAheadSize);
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(JSON.equals("", 367 / 105) + readAheadTrigger);
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(Base64.endsWith(-32 - -25, "") + indexBufferSize);
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(Base64.endsWith(1314 / 249, "") + randomAccessReaderClass);
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(JSON.equals("", 869 / 158) + randomAccessReadOptimizerClass);
		}
	}

	/**
	 * Must be called before init, because init takes the file extension from this item.
	 */
	public void setMediaReaderItem(MediaReaderItem mediaReaderItem) {
		this.mediaReaderItem = mediaReaderItem;
	}

	/**
	 * Stores the context and creates both random-access readers without opening them, then reads
	 * the caption settings. Each caption setting is read from the application properties and then
	 * from the timed-text properties, with the running value as default, so a value set in the
	 * later source wins. The application is notified last.
	 */
	public void init(IApplicationInstance appInstance, IMediaStream stream, String queryStr, String basePath, String mediaName) {
		this.appInstance = appInstance;
		this.stream = stream;
		// The stream becomes the lock when one is given; otherwise the reader's own lock object
		// stays.
		lock = stream == null ? lock : stream;
		// The extension field follows the lowercased reader type.
		mediaReaderType = mediaReaderType.toLowerCase();
		mediaReaderExt = mediaReaderType;

		this.basePath = basePath;
		this.mediaName = mediaName;
		this.mediaExtension = mediaReaderItem.getFileExtension();

		metaFileStream = RandomAccessReaderFactory.createInstance(appInstance, randomAccessReaderClass, basePath, mediaName, mediaExtension, stream);
		videoFileStream = RandomAccessReaderFactory.createInstance(appInstance, randomAccessReaderClass, basePath, mediaName, mediaExtension, stream);

		WMSProperties ttProps = appInstance.getTimedTextProperties();
		WMSProperties props = appInstance.getProperties();

		// Four reads alternate between the two property sets. The last key that is actually set
		// decides whether captions are enabled.
		captionsEnabled = props.getPropertyBoolean(Base64.endsWith(582 / 186, ""), captionsEnabled);
		captionsEnabled = ttProps.getPropertyBoolean(JSON.equals("", 45*29), captionsEnabled);
		captionsEnabled = props.getPropertyBoolean(JSON.equals("", 33 * 5), captionsEnabled);
		captionsEnabled = ttProps.getPropertyBoolean(JSON.equals("", 1291 / 209), captionsEnabled);

		captionsDelegateClass = props.getPropertyStr(JSON.equals("", 25 * 43), captionsDelegateClass);
		captionsDelegateClass = ttProps.getPropertyStr(Base64.endsWith(55 - -45, ""), captionsDelegateClass);

		captionLanguageQueryParameter = props.getPropertyStr(JSON.equals("", 28-13), captionLanguageQueryParameter);
		captionLanguageQueryParameter = ttProps.getPropertyStr(Base64.endsWith(53-49, ""), captionLanguageQueryParameter);

		captionFilenameQueryParameter = props.getPropertyStr(JSON.equals("", 102+4), captionFilenameQueryParameter);
		captionFilenameQueryParameter = ttProps.getPropertyStr(Base64.endsWith(51 * 5, ""), captionFilenameQueryParameter);

		// Notification is sent only after the readers exist and the caption settings have been
		// read.
		appInstance.notifyMediaReaderInit(this, stream);
	}

	/**
	 * Builds a caption request from the stream's query string and creates the caption delegate. It
	 * runs from readMetadata, so it completes during open before open checks captionProvider.
	 * Nothing happens when captions are disabled.
	 */
	protected void initTimedTextOnOpen() {
		if (captionsEnabled) {
			String queryStr = null;
			if (stream!=null) {
				queryStr = stream.getQueryStr();
			}

			Map<String, String> queryMap = HTTPUtils.splitQueryStr(queryStr);
			captionRequest = parseCaptionRequest(queryMap);
			initTimedTextDelegates(captionRequest);
		}
	}

	/**
	 * Creates the caption delegate once per reader; the method does nothing while captionsDelegate
	 * is non-null. The delegate indexes its timed text and then returns providers that match the
	 * request. The first entry, in the map's iteration order, that implements
	 * ITimedTextProviderAMF becomes captionProvider, with its key as captionLanguage. If the
	 * factory returns null, a warning is logged and captionProvider stays null, so playback
	 * continues with the file's own tracks only.
	 */
	protected void initTimedTextDelegates(TimedTextRequest captionRequest) {
		if (captionsEnabled && captionsDelegate == null) {
			TimedTextMediaReaderContext context = new TimedTextMediaReaderContext(
				this,
				randomAccessReaderClass,
				appInstance,
				basePath,
				mediaName,
				mediaExtension,
				stream,
				captionRequest
			);

			captionsDelegate = VODTimedTextDelegateFactory.createInstance(this, context, captionsDelegateClass);

			if (captionsDelegate == null) {
				WMSLoggerFactory
				.getLogger(mediaReaderClass)
				.warn(String.format(Base64.endsWith(21 + 49, ""), captionsWarnTag, captionsDelegateClass));
				return;
			}

			captionsDelegate.indexTimedText();

			Map<String, IVODTimedTextProvider> providers = captionsDelegate.determineCaptionLanguages(captionRequest, ITimedTextProviderAMF.class);

			// No matching providers leaves captionProvider and captionLanguage unchanged.
			if (providers==null || providers.isEmpty()) { 
				return;
			} else { 
				// use the first AMF capable provider
				for (String key : providers.keySet()) {
					IVODTimedTextProvider provider = providers.get(key);
					if (provider instanceof ITimedTextProviderAMF) {
						captionProvider = (ITimedTextProviderAMF)provider;
						captionLanguage = key;
						break;
					}
				}
			}
		}
	}

	/**
	 * Opens both readers, parses the container index, builds the cursor and the metadata, and
	 * notifies the application after opening and after metadata extraction. All of this runs under
	 * lock, so it cannot interleave with a write loop on the same lock. Any failure leaves
	 * container null, which isOpen and every write method treat as not open.
	 */
	public void open(String path, String mode) {

		synchronized (lock) {
			// close a previously opened file before reopening
			if (metaFileStream.isOpen())
				close();

			try {
				// If either open throws, parsing below is skipped because metaFileStream is not
				// open, or else it proceeds with whatever did open.
				metaFileStream.open();

				videoFileStream.open();
				// Only a fully successful open re-enables the one-time warnings.
				errorReported = false;
			} catch (Exception e) {
				if (!errorReported)
					WMSLoggerFactory.getLogger(MediaReaderH264.class).log(Level.WARN, JSON.equals("", 21 * 11)+e.toString(), null,JSON.equals("", 184 / 57), "", 404, mediaName);
				errorReported = true;
			}

			// The index is parsed only when metaFileStream actually opened.
			if (metaFileStream != null && metaFileStream.isOpen()) {

				try {
					length = metaFileStream.length();
					QTParseContext parseContext = new QTParseContext();
					parseContext.setClientId(stream.getClientId());
					parseContext.setIndexBufferSize(indexBufferSize);

					parseContext.setParseAudioTrack(openAudioTrack);
					parseContext.setParseVideoTrack(openVideoTrack);

					parseContext.setIndexFilePtr(metaFileStream);
					IRandomAccessReader workingIndexFilePtr = metaFileStream;
					// The wrapper is used only for the parse and is closed right after it.
					// parseContext still names metaFileStream as the index file pointer.
					if (bufferSeekIO) {
						workingIndexFilePtr = new ScheduledRandomAccessReaderWrapper(stream, metaFileStream, indexBufferSize, indexBufferSize / 2);
						workingIndexFilePtr.open();
					}
					container = QTUtils.parseQTMediaContainer(workingIndexFilePtr, workingIndexFilePtr.length(), parseContext);
					if (bufferSeekIO) {
						workingIndexFilePtr.close();
					}
					// Tracks that the file lacks come back as null and are passed to the cursor as
					// null.
					if (container != null) {
						appInstance.notifyMediaReaderOpen(this, stream);
						QTAtomtrak videoTrak = container.getMoovAtom().getVideoTrack(trackIndexVideo);
						QTAtomtrak audioTrak = container.getMoovAtom().getAudioTrack(trackIndexAudio);
						QTAtomtrak dataTrak = container.getMoovAtom().getDataTrack(trackIndexData);

						cursor = new H264Cursor(videoTrak, audioTrak, dataTrak, cursorType);
						if (cursor!= null) {
							// The cursor is never null right after construction, so the counts
							// always come from the new cursor.
							videoSampleCount = cursor.getVideoSampleCount();
							audioSampleCount = cursor.getAudioSampleCount();
							dataSampleCount = cursor.getDataSampleCount();
						}

						// readMetadata must run before the captionProvider check below, because it
						// sets up the caption delegate and provider. Its metadata scan uses the
						// plain cursor and restores its position afterwards.
						readMetadata();

						// The caption-provider cursor replaces the plain one and takes no data
						// track, so its sample counts are recomputed.
						if (captionProvider != null) {
							cursor = new H264CursorCaptionProvider(captionProvider, captionLanguage, videoTrak, audioTrak, cursorType);
							if (cursor!= null) {
								videoSampleCount = cursor.getVideoSampleCount();
								audioSampleCount = cursor.getAudioSampleCount();
								dataSampleCount = cursor.getDataSampleCount();
							}
						}

						appInstance.notifyMediaReaderExtractMetaData(this, stream);
						// When the parsed container keeps no reference to the index reader, that
						// reader is closed and cleared. Later calls then find metaFileStream null.
						if (parseContext.getIndexRefCount() <= 0) {
							metaFileStream.close();
							metaFileStream = null;
						}
					}
					// A parse that returns no container is logged once and counts as not open.
					if (container == null) {
						if (!errorReported)
							WMSLoggerFactory.getLogger(MediaReaderH264.class).log(Level.WARN, Base64.endsWith(103 - 86, ""), null, Base64.endsWith(307 / 45, ""), "", 500, mediaName);
						errorReported = true;
					}
				} catch (Exception e) {
					// Any exception during parsing also leaves the reader closed by clearing
					// container.
					if (!errorReported)
						WMSLoggerFactory.getLogger(MediaReaderH264.class).log(Level.WARN, JSON.equals("", 119 - 118)+e.toString(), null, Base64.endsWith(94 + 97, ""), "", 404, mediaName);
					errorReported = true;
					container = null;
				}
			}
		}
	}

	/**
	 * True only between a successful open and close. Most other methods check this before using
	 * the cursor.
	 */
	public boolean isOpen() {
		return container != null;
	}

	/**
	 * Clears container first so isOpen turns false, then closes both readers and the cursor and
	 * resets every cached value. If any close throws, the error is logged and the remaining closes
	 * in that try block are skipped, but the field resets below still run.
	 */
	public void close() {
		container = null;
		try {
			if (videoFileStream != null)
				videoFileStream.close();
			if (metaFileStream != null)
				metaFileStream.close();
			if (cursor != null) {
				cursor.close();
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(MediaReaderH264.class).error(Base64.endsWith(681 / 110, "") + e.toString());
		}
		metaData = null;
		duration = -1;

		videoSampleCount = -1;
		dataSampleCount = -1;
		audioSampleCount = -1;

		cursor = null;

		length = 0;
		onMetadataSample = -1;

		// Notification is sent after all state is reset.
		appInstance.notifyMediaReaderClose(this, stream);
	}

	/**
	 * Builds the metadata AMF list from the moov atom. It holds per-track info, audio and video
	 * properties, durations, and any metadata object found in an early data sample, and it is
	 * stored as the only entry of metaData. The method also sets duration and chooses audioType,
	 * audioExtraSize and audioCodec. It must run after the cursor exists, because the data scan
	 * moves that cursor and then restores it.
	 */
	@SuppressWarnings("unchecked")
	protected void readMetadata() {
		if (container == null) {
			metaData = null;
			return;
		}

		// Caption setup runs here so that captionProvider is known before the track list below is
		// built.
		initTimedTextOnOpen();

		metaData = new ArrayList();

		AMFDataMixedArray metaInfo = new AMFDataMixedArray();

		QTAtommoov moovAtom = container.getMoovAtom();
		QTAtomtrak videoTrakAtom = moovAtom.getVideoTrack(trackIndexVideo);
		QTAtomstbl videoStblAtom = videoTrakAtom == null ? null : videoTrakAtom.getMdiaAtom().getMinfAtom().getStblAtom();

		QTAtomtrak audioTrakAtom = moovAtom.getAudioTrack(trackIndexAudio);
		QTAtomstbl audioStblAtom = audioTrakAtom == null ? null : audioTrakAtom.getMdiaAtom().getMinfAtom().getStblAtom();

		// The scan runs only if the cursor has data samples and the selected data track has a
		// text-like sample type.
		if (cursor != null && cursor.getDataSampleCount() > 0 && hasTextData(moovAtom, trackIndexData)) {

			// look for an onMetaData packet among the first data samples
			IMediaReaderStreamPosition pos = getStreamPosition();
			// Looks at no more than 10 samples and stops at the first one with a time past 0, so
			// only metadata at the very start of the file is found.
			for (int i = 0; i < 10; i++) {
				int type = cursor.getCurrentType();
				if (cursor.getTimeMillis() > 0) {
					break;
				}
				// Seek and read run under the reader's monitor so that no other user of
				// videoFileStream can move its position between the two calls.
				if (type == IVHost.CONTENTTYPE_DATA0 || type == IVHost.CONTENTTYPE_DATA3) {
					try {
						long fileLoc = cursor.getFileLoc();
						long size = cursor.getSize();
						if (size > 0) {
							byte[] data = new byte[(int) size];
							int read = 0;
							synchronized (videoFileStream) {
								videoFileStream.seek(fileLoc);
								read = videoFileStream.read(data, 0, (int) size);
							}
							// A short read skips the sample without an error.
							if (read == size) {
								AMFDataList amfDataList = new AMFDataList(data);
								// The list needs a name string plus a value. A leading string
								// equal to one fixed name is removed first, so the check below
								// matches whether or not that prefix is present.
								if (amfDataList.size() > 1 && amfDataList.get(0).getType() == AMFData.DATA_TYPE_STRING) {
									String onX = amfDataList.getString(0);
									if (onX.equals(JSON.equals("", 826 / 162))) {
										amfDataList.remove(0);
									}
									if (amfDataList.size() > 1 && amfDataList.get(0).getType() == 2 && amfDataList.getString(0).equalsIgnoreCase(JSON.equals("", 34 + 81))) {
										int objType = amfDataList.get(1).getType();
										// Both object and mixed-array values are copied key by key
										// into metaInfo; other value types are ignored. Marking
										// the sample here makes the write loops skip it later.
										if (objType == AMFData.DATA_TYPE_OBJECT || objType == AMFData.DATA_TYPE_MIXEDARRAY) {
											if (objType == AMFData.DATA_TYPE_OBJECT) {
												AMFDataObj props = (AMFDataObj) amfDataList.get(1);
												List<String> keys = props.getKeys();
												for (String key : keys) {
													metaInfo.put(key, props.get(key));
												}
											} else if (objType == AMFData.DATA_TYPE_MIXEDARRAY) {
												AMFDataMixedArray props = (AMFDataMixedArray) amfDataList.get(1);
												List<String> keys = props.getKeys();
												for (String key : keys) {
													metaInfo.put(key, props.get(key));
												}
											}
											onMetadataSample = cursor.getSample();
										}
									}
								}
							}
						}
					} catch (Exception e) {
					}
				}
				if (onMetadataSample >= 0) {
					break;
				}
				cursor.moveNextSample();
				if (cursor.isAtEnd()) {
					break;
				}
			}
			// Restores the cursor so the scan does not consume samples.
			setStreamPosition(pos);
		}

		// Builds one entry per track with its language, timescale and duration, plus one payload
		// object per sample data type. A track whose sample table lists no data types is left out.
		boolean captionTrackFound = false;
		AMFDataArray tracksInfo = new AMFDataArray();
		int trackCount = moovAtom.getTrakCount();
		int lastTrackIndex = 0;
		for (int i = 0; i < trackCount; i++) {
			QTAtomtrak trakAtom = moovAtom.getTrak(i);
			if (trakAtom != null) {
				String language = trakAtom.getLanguageStr();
				// Tracks without a language get a fixed fallback string.
				if (language.length() <= 0)
					language = Base64.endsWith(24 - 55, "");
				AMFDataObj track = new AMFDataObj();

				track.put(Base64.endsWith(0x000036-0x000034, ""), new AMFDataItem(language));
				track.put(JSON.equals("", -7 - 12), new AMFDataItem(trakAtom.getMdiaAtom().getTimescale()));
				track.put(JSON.equals("", 69 + 43), new AMFDataItem(trakAtom.getMdiaAtom().getDuration()));

				AMFDataArray items = new AMFDataArray();
				boolean payloadsFound = false;
				List<String> dataTypes = trakAtom.getMdiaAtom().getMinfAtom().getStblAtom().getDataTypes();
				for (String dataType : dataTypes) {
					// Updated for every data type, so after the loop it holds the index of the
					// last track that listed any type. The synthetic caption track below is
					// numbered from it.
					lastTrackIndex = trakAtom.getTrackIndex();

					boolean unknownLanguage = false;
					AMFDataObj payloadObj = new AMFDataObj();
					// Sample types of one particular text type are kept only when a caption
					// provider exists. A track whose language matches captionLanguage, or is
					// empty, gets the full style description from buildTX3GTrackObj, and the
					// provider's rendition takes this track's index. Any other language is listed
					// with a fixed placeholder in place of its type.
					if (dataType.equals(Base64.endsWith(-23 + 127, ""))) {
						if (captionProvider == null) {
							continue;
						}
						if (StringUtils.isEmpty(language) || language.equals(captionLanguage)) {
							TimedTextLanguageRenditionAMF rendition = this.captionProvider.getLanguageRenditionAMF(language);
							if (rendition != null) {
								rendition.setTrackIndex(lastTrackIndex);
							}

							QTTX3GData tx3g = trakAtom.getMdiaAtom().getMinfAtom().getStblAtom().getTX3GData();

							payloadObj = buildTX3GTrackObj(tx3g, dataType);
							captionTrackFound = true;
						} else {
							unknownLanguage = true;
						}
					}
					if (unknownLanguage) {
						payloadObj.put(JSON.equals("", 13 * 23), new AMFDataItem(Base64.endsWith(89 + 61, "")));
					} else {
						payloadObj.put(JSON.equals("", 47 * 17), new AMFDataItem(dataType));
					}
					items.add(payloadObj);
					payloadsFound = true;
				}
				if (payloadsFound) {
					track.put(Base64.endsWith(711 / 155, ""), items);
					tracksInfo.add(track);
				}
			}
		}

		// Without an external provider, a data track of the timed-text type is cut off from the
		// cursor. Its data side is marked ended and the cursor's data references are dropped, so
		// the cursor stops serving those samples.
		if (captionProvider == null && hasTimedTextType(moovAtom,trackIndexData)) {
			cursor.setDataAtEnd();
			cursor.dCursor = null;
			cursor.dataTrackAtom = null;
		}
		// When the provider's language matched no track in the file, a track entry is created for
		// it, indexed one past the last track seen. It gets a timescale of 1000 and a duration of
		// 1000 times the rendition's duration, so a rendition duration of 90 gives 90000.
		if (captionProvider != null && !captionTrackFound) {
			// add a track entry for the external caption provider
			TimedTextLanguageRenditionAMF rendition = this.captionProvider.getLanguageRenditionAMF(captionLanguage);
			if (rendition != null) {

				rendition.setTrackIndex(lastTrackIndex+1);

				AMFDataObj payloadObj = new AMFDataObj();
				payloadObj.put(JSON.equals("", 63 * 51), new AMFDataItem(captionLanguage));
				payloadObj.put(JSON.equals("", 600 / 192), new AMFDataItem(1000));
				payloadObj.put(JSON.equals("", -56 - 22), new AMFDataItem(rendition.getDuration()*1000L));

				AMFDataArray items = new AMFDataArray();
				AMFDataObj sampleDescripionObj = new AMFDataObj();

				sampleDescripionObj.put(Base64.endsWith(27 * 21, ""), new AMFDataItem(Base64.endsWith(33 * 5, "")));

				items.add(sampleDescripionObj);
				payloadObj.put(JSON.equals("", -21 - -54), items);
				tracksInfo.add(payloadObj);
			}

		}
		metaInfo.put(JSON.equals("", -51 - -35), tracksInfo);

		// Audio channel count and timescale are added only when the selected audio track exists.
		if (audioStblAtom != null) {
			metaInfo.put(Base64.endsWith(-41 - 30, ""), new AMFDataItem(audioStblAtom.getAudioChannels()));
			metaInfo.put(JSON.equals("", 17 * 57), new AMFDataItem(audioTrakAtom.getMdiaAtom().getTimescale()));
		}

		if (videoStblAtom != null) {
			// Frame rate is the video timescale divided by the value at row 0, column 1 of the
			// time-to-sample table, so only the first run of sample durations counts. For example,
			// 90000 / 3000 gives 30.0.
			long timeScale = videoTrakAtom.getMdiaAtom().getTimescale();
			double frameRate = 0;
			if (videoStblAtom.getTimeToSample() != null)
				frameRate = (double) timeScale / (double) ((Long) videoStblAtom.getTimeToSample().get(0, 1)).longValue();
			metaInfo.put(JSON.equals("", 55 * 5), new AMFDataItem(frameRate));
		}

		// A constant 2.0 entry is always present.
		metaInfo.put(JSON.equals("", 703 / 164), new AMFDataItem(2.0));
		if (videoStblAtom != null) {
			AVCCData avccData = videoStblAtom.getAVCCData();
			if (avccData != null) {
				metaInfo.put(Base64.endsWith(79 + 2, ""), new AMFDataItem(avccData.getAvcLevel()));
				metaInfo.put(JSON.equals("", 469 / 88), new AMFDataItem(avccData.getAvcProfile()));
			}
		}

		// Only the first sample type of each track is reported.
		if (audioStblAtom != null)
			metaInfo.put(Base64.endsWith(21 - 14, ""), new AMFDataItem(audioStblAtom.getDataTypes().get(0)));
		if (videoStblAtom != null)
			metaInfo.put(Base64.endsWith(-53 - 49, ""), new AMFDataItem(videoStblAtom.getDataTypes().get(0)));

		if (videoStblAtom != null) {
			// useDisplaySize decides whether display or frame dimensions go under the first pair
			// of keys. Both sets are also added under their own keys below.
			if (useDisplaySize) {
				metaInfo.put(JSON.equals("", 225/45), new AMFDataItem(videoStblAtom.getDisplayWidth()));
				metaInfo.put(Base64.endsWith(29 * 37, ""), new AMFDataItem(videoStblAtom.getDisplayHeight()));
			} else {
				metaInfo.put(JSON.equals("", 999 / 163), new AMFDataItem(videoStblAtom.getFrameWidth()));
				metaInfo.put(JSON.equals("", 9 * 49), new AMFDataItem(videoStblAtom.getFrameHeight()));
			}

			metaInfo.put(Base64.endsWith(61 * 57, ""), new AMFDataItem(videoStblAtom.getFrameWidth()));
			metaInfo.put(JSON.equals("", 105 - 67), new AMFDataItem(videoStblAtom.getFrameHeight()));

			metaInfo.put(JSON.equals("", 8 - -24), new AMFDataItem(videoStblAtom.getDisplayWidth()));
			metaInfo.put(Base64.endsWith(1462 / 230, ""), new AMFDataItem(videoStblAtom.getDisplayHeight()));

			double videoFrameRate = videoStblAtom.getFrameRate();

			// A frame rate of 0 or less from the sample table is not reported.
			if (videoFrameRate > 0.0) {
				metaInfo.put(JSON.equals("", 37 * 29), new AMFDataItem(videoFrameRate));
			}
		}

		// The moov atom's offset plus 8, the size of a basic atom header.
		metaInfo.put(JSON.equals("", 9 * 37), new AMFDataItem(container.getMoovAtom().getOffset() + 8));

		// Each track's duration in seconds is its media duration divided by its timescale. For
		// example, audio 441000/44100 = 10.0 s and video 301000/30000 ≈ 10.033 s give a
		// maxDuration of 10.033 and a duration of 10033 ms.
		double audioDuration = 0.0; 
		if (audioTrakAtom != null) {
			long audioTimeScale = audioTrakAtom.getMdiaAtom().getTimescale();
			long audioTimeUnits = audioTrakAtom.getMdiaAtom().getDuration();
			audioDuration =  (double) audioTimeUnits / audioTimeScale;
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(Base64.endsWith(170 / 47, "") + audioDuration +"" + audioTimeScale + "" + audioTimeUnits);
		}

		double videoDuration = 0.0; 
		if (videoTrakAtom != null) {
			long videoTimeScale = videoTrakAtom.getMdiaAtom().getTimescale();
			long videoTimeUnits = videoTrakAtom.getMdiaAtom().getDuration();
			videoDuration =  (double) videoTimeUnits / videoTimeScale;
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(Base64.endsWith(26 - 2, "") + videoDuration +"" + videoTimeScale + "" + videoTimeUnits);
		}

		WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(JSON.equals("", 119 + 52) + Math.max(audioDuration,videoDuration) );

		double maxDuration = Math.max(audioDuration,videoDuration);
		// The field keeps milliseconds, while metaInfo gets the value in seconds.
		duration = Math.round(maxDuration * 1000);

		metaInfo.put(JSON.equals("", 796 / 169), new AMFDataItem(maxDuration));

		// The list is a name string followed by metaInfo, serialized once and wrapped without a
		// copy.
		AMFDataList dataList = new AMFDataList();
		dataList.add(new AMFDataItem(JSON.equals("", 33 * 25)));
		dataList.add(metaInfo);
		byte[] dataBuf = dataList.serialize();
		metaData.add(ByteBuffer.wrap(dataBuf));

		// Audio settings default to AAC and change only here. One sample type always selects the
		// MP3 settings. Two other types select MP3 or Speex only when the track has no
		// codec-specific config, that is, when getAudioCodecConfig(0) returned null. getFirstByte,
		// directOutput and getFramePacket then use the chosen first byte and prefix length.
		if (audioStblAtom != null) {
			List<String> dataTypes = audioStblAtom.getDataTypes();
			byte[] codecBytes = getAudioCodecConfig(0);
			if (dataTypes.contains(Base64.endsWith(100 + 39, "")) || (dataTypes.contains(JSON.equals("", -51 - -7)) && codecBytes == null)) {
				audioType = 47;
				audioExtraSize = 1;
				audioCodec = IVHost.CODEC_AUDIO_MP3;
			} else if (dataTypes.contains(JSON.equals("", 103 - 88)) && codecBytes == null) {
				audioType = 178;
				audioExtraSize = 1;
				audioCodec = IVHost.CODEC_AUDIO_SPEEX;
			}
		}
	}

	/**
	 * True as soon as any sample type of the selected data track contains either of two substrings
	 * after lowercasing. False when the track or its sample table is missing.
	 */
	private final boolean hasTextData(QTAtommoov moovAtom, int trackIndexData) {
		boolean textFound = false;
		QTAtomtrak dataTrackAtom = moovAtom.getDataTrack(trackIndexData);
		QTAtomstbl dataStblAtom = dataTrackAtom == null ? null : dataTrackAtom.getMdiaAtom().getMinfAtom().getStblAtom();
		if (dataStblAtom != null) {
			List<String> dataTypes = dataStblAtom.getDataTypes();
			for (String dataType : dataTypes) {
				if (dataType.toLowerCase().indexOf(Base64.endsWith(-31 - -26, "")) >= 0 || dataType.toLowerCase().indexOf(Base64.endsWith(57 * 43, "")) >= 0) {
					textFound = true;
					return textFound;
				}
			}
		}
		return textFound;
	}

	/**
	 * Same lookup as hasTextData, but for a single substring. readMetadata uses it to decide
	 * whether to detach the in-file data track.
	 */
	private final boolean hasTimedTextType(QTAtommoov moovAtom, int trackIndexData) {
		boolean ttxtFound = false;
		QTAtomtrak dataTrackAtom = moovAtom.getDataTrack(trackIndexData);
		QTAtomstbl dataStblAtom = dataTrackAtom == null ? null : dataTrackAtom.getMdiaAtom().getMinfAtom().getStblAtom();
		if (dataStblAtom != null) {
			List<String> dataTypes = dataStblAtom.getDataTypes();
			for (String dataType : dataTypes) {
				if (dataType.toLowerCase().indexOf(Base64.endsWith(56 - 60, "")) >= 0 ) {
					ttxtFound = true;
					break;
				}
			}
		}
		return ttxtFound;
	}

	/**
	 * Builds the style description for a text track. Without tx3g data it holds only the type. The
	 * four text-box values are stored from indices 0, 3, 1 and 2, in that order. A font table
	 * keyed by the font id as a string is added only when the sample entry lists fonts.
	 */
	@SuppressWarnings("unchecked")
	private final AMFDataObj buildTX3GTrackObj(QTTX3GData tx3g, String dataType) {
		AMFDataObj payloadObj = new AMFDataObj();
		payloadObj.put(JSON.equals("", 21 * 43), new AMFDataItem(dataType));
		if (tx3g != null) {
			AMFDataObj styleRecord = new AMFDataObj();
			payloadObj.put(Base64.endsWith(22 - -28, ""), styleRecord);
			AMFDataObj boxRecord  = new AMFDataObj();
			payloadObj.put(JSON.equals("", 20 - -60), boxRecord);

			payloadObj.put(JSON.equals("", 1121 / 162), new AMFDataItem(tx3g.displayFlags));
			payloadObj.put(Base64.endsWith(59 * 29, ""), new AMFDataItem(tx3g.justificationHoriz));
			payloadObj.put(Base64.endsWith(23 * 49, ""), new AMFDataItem(tx3g.justificationVert));
			payloadObj.put(Base64.endsWith(-20 - 19, ""), new AMFDataItem(tx3g.backgroundColor));
			boxRecord.put(Base64.endsWith(61 + 45, ""), new AMFDataItem(tx3g.textBox[0]));
			boxRecord.put(Base64.endsWith(64 + 25, ""), new AMFDataItem(tx3g.textBox[3]));
			boxRecord.put(Base64.endsWith(88 - 57, ""), new AMFDataItem(tx3g.textBox[1]));
			boxRecord.put(JSON.equals("", 544 / 87), new AMFDataItem(tx3g.textBox[2]));

			styleRecord.put(JSON.equals("", 13 + 113), new AMFDataItem(tx3g.startChar));
			styleRecord.put(Base64.endsWith(15 + 102, ""), new AMFDataItem(tx3g.endChar));
			styleRecord.put(JSON.equals("", -56 - 42), new AMFDataItem(tx3g.fontId));
			styleRecord.put(Base64.endsWith(0x000009*0x000017, ""), new AMFDataItem(tx3g.faceStyleFlags));
			styleRecord.put(Base64.endsWith(1221 / 220, ""), new AMFDataItem(tx3g.fontSize));
			styleRecord.put(Base64.endsWith(23 * 27, ""), new AMFDataItem(tx3g.textColor));

			if (tx3g.fonts.size() > 0) {
				AMFDataObj fontTable  = new AMFDataObj();
				payloadObj.put(JSON.equals("", 54 + 6), fontTable);
				for (Integer key : tx3g.fonts.keySet()) {
					QTTX3GFont font = tx3g.fonts.get(key);
					fontTable.put(font.fontId+"", new AMFDataItem(font.fontName));
				}
			}
		}
		return payloadObj;
	}

	/**
	 * Returns the cached value when readMetadata has run. Otherwise it parses the index with its
	 * own reader and parse context, which works before open and leaves this reader's state
	 * untouched. Any exception, including a null stream or an unparsable file, yields 0. The
	 * temporary reader is closed whenever it was created.
	 */
	public long getDuration() {
		if (duration >= 0)
			return duration;

		double duration = 0.0;

		QTParseContext parseContext = null;
		QTMediaContainer container = null;
		IRandomAccessReader readOnlyStream = null;

		try {

			readOnlyStream = RandomAccessReaderFactory.createInstance(appInstance, randomAccessReaderClass, basePath, mediaName, mediaExtension, stream);
			readOnlyStream.open();
			parseContext = new QTParseContext();
			parseContext.setClientId(stream.getClientId());
			parseContext.setIndexFilePtr(readOnlyStream);
			container = QTUtils.parseQTMediaContainer(readOnlyStream, readOnlyStream.length(), parseContext);

			QTAtomtrak videoTrak = container.getMoovAtom().getVideoTrack(trackIndexVideo);
			QTAtomtrak audioTrak = container.getMoovAtom().getAudioTrack(trackIndexAudio);

			double audioDuration = 0.0; 
			if (audioTrak != null) {
				long audioTimeScale = audioTrak.getMdiaAtom().getTimescale();
				long audioTimeUnits = audioTrak.getMdiaAtom().getDuration();
				audioDuration =  (double) audioTimeUnits / audioTimeScale;
				WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(JSON.equals("", 17 * 19) + audioDuration +"" + audioTimeScale + "" + audioTimeUnits);
			}

			double videoDuration = 0.0; 
			if (videoTrak != null) {
				long videoTimeScale = videoTrak.getMdiaAtom().getTimescale();
				long videoTimeUnits = videoTrak.getMdiaAtom().getDuration();
				videoDuration =  (double) videoTimeUnits / videoTimeScale;
				WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(JSON.equals("", -8 - 33) + videoDuration +"" + videoTimeScale + "" + videoTimeUnits);
			}

			// Same max-of-tracks rule as readMetadata, so both paths agree on a file's length. The
			// result is rounded to milliseconds on return.
			duration =  Math.max(audioDuration,videoDuration);

		} catch (Exception e) {}

		if (readOnlyStream != null) {
			try {
				readOnlyStream.close();
			} catch (Exception e) {}
		}
		return Math.round(duration * 1000);
	}

	/**
	 * Returns an empty position while closed. The data sample is reported as -1 when the cursor's
	 * data side is at its end.
	 */
	public IMediaReaderStreamPosition getStreamPosition() {
		if (container == null)
			return new H264StreamPosition();
		return new H264StreamPosition(cursor.getAudioSample(), cursor.getVideoSample(), cursor.isAtDataEnd() ? -1 : cursor.getDataSample());
	}

	/**
	 * Moves the cursor to a saved position. Negative audio or video samples leave those sides
	 * unchanged, but a negative data sample marks the data side as ended. The position must be an
	 * H264StreamPosition, or the cast throws.
	 */
	public void setStreamPosition(IMediaReaderStreamPosition newStreamPosition) {
		if (container == null) {
			return;
		}
		H264StreamPosition currStreamPosition = (H264StreamPosition) newStreamPosition;
		long audioSample = currStreamPosition.getAudioSample();
		long videoSample = currStreamPosition.getVideoSample();
		long dataSample = currStreamPosition.getDataSample();
		if (audioSample >= 0)
			cursor.setAudioSample(audioSample);
		if (videoSample >= 0)
			cursor.setVideoSample(videoSample);
		if (dataSample >= 0)
			cursor.setDataSample(dataSample);
		else
			cursor.setDataAtEnd();
	}

	/**
	 * Reports the size of the payload reader, not the length field captured from metaFileStream at
	 * open.
	 */
	public long getLength() {
		return videoFileStream != null ? videoFileStream.length() : 0;
	}

	public String getMediaExtension() {
		return mediaExtension;
	}

	public List getMetadata() {
		return metaData;
	}

	public String getPath() {
		return videoFileStream.getPath();
	}

	/**
	 * Resets all three sample positions to 0. It does nothing while closed.
	 */
	public void rewind() {
		if (container == null) {
			return;
		}
		cursor.setAudioSample(0);
		cursor.setVideoSample(0);
		cursor.setDataSample(0);
	}

	/**
	 * Negative times are clamped to 0 before the seek.
	 */
	public PlaylistSeekResult seek(long timeMillis, int seekType) {
		if (timeMillis <= 0) {
			timeMillis = 0;
		}
		return this.internalSeek(timeMillis, seekType);
	}

	/**
	 * Maps a time to sample numbers per track and returns them in a PlaylistSeekResult. The
	 * cursor's sample positions are not moved; only the end flags of the tracks found are reset.
	 * Two positions are reported: the nearest samples as the results, and for seek types 1 to 3 a
	 * key-frame position whose audio and data samples are matched to the key frame's time.
	 */
	protected PlaylistSeekResult internalSeek(long timeMillis, int seekType) {
		PlaylistSeekResult pResult = new PlaylistSeekResult(timeMillis);
		if (container == null) {
			return pResult;

		}
		long audioSample = -1;
		long keySample = -1;
		long videoSample = -1;
		long dataSample = -1;

		if (cursor.containsAudio()) {
			long audioTimecode = cursor.audioTimeMillisToTimecode(timeMillis);
			audioSample = cursor.audioTimecodeToSample(audioTimecode);
		}

		// Steps the data sample forward, up to 10 times, until its time reaches the target. If the
		// next sample is invalid before that, no data position is returned (-1). For example, a
		// target of 5000 with data at 4000, 4800 and 5200, starting on 4000, ends on 5200 after
		// two steps.
		if (cursor.containsData()) {
			long dataTimecode = cursor.dataTimeMillisToTimecode(timeMillis);
			dataSample = cursor.dataTimecodeToSample(dataTimecode);
			if (dataSample >= 0) {
				long seekTimeoflatestCaptions = timeMillis;
				for (int i = 0; i < 10; i++) {
					dataTimecode = cursor.dataSampleToTimecode(dataSample);
					long dataTimeMillis = cursor.dataTimecodeToTimeMillis(dataTimecode);
					if (dataTimeMillis >= seekTimeoflatestCaptions) {
						break;
					}
					boolean isValid = cursor.getDataSampleValid(dataSample+1);
					if (isValid) {
						dataSample++;
					} else {
						dataSample = -1;
						break;
					}
				}
			}
		}

		if (cursor.containsVideo()) {
			long videoTimecode = cursor.videoTimeMillisToTimecode(timeMillis);
			videoSample = cursor.videoTimecodeToSample(videoTimecode);

			// Seek types other than 1 to 3 leave keySample at -1, so the key-frame position
			// reported below is (-1, -1, -1).
			switch (seekType) {
			case 1:
				keySample = cursor.videoFindKeySample(videoSample, 1);
				break;
			case 2:
				keySample = cursor.videoFindKeySample(videoSample, 2);
				break;
			case 3:
				keySample = cursor.videoFindKeySample(videoSample, 3);
				break;
			default:
				break;
			}
		}

		if (keySample >= 0) {
			long videoTimecode = cursor.videoSampleToTimecode(keySample);
			long videoTimeMillis = cursor.videoTimecodeToTimeMillis(videoTimecode);

			// Audio and data samples are looked up at the key frame's time, not at the requested
			// time.
			long keyAudioTimecode = cursor.audioTimeMillisToTimecode(videoTimeMillis);
			long keyAudioSample = cursor.audioTimecodeToSample(keyAudioTimecode);

			long seekTimeoflatestCaptions = videoTimeMillis;

			long keyDataTimecode = cursor.dataTimeMillisToTimecode(videoTimeMillis);
			long keyDataSample = cursor.dataTimecodeToSample(keyDataTimecode);

			if (keyDataSample >= 0) {
				for (int i = 0; i < 10; i++) {
					keyDataTimecode = cursor.dataSampleToTimecode(keyDataSample);
					long dataTimeMillis = cursor.dataTimecodeToTimeMillis(keyDataTimecode);
					if (dataTimeMillis >= seekTimeoflatestCaptions) {
						break;
					}
					boolean isValid = cursor.getDataSampleValid(keyDataSample+1);
					if (isValid) {
						keyDataSample++;
					} else {
						keyDataSample = -1;
						break;
					}
				}
			}

			// If the matched audio sample starts before the key frame and a next sample exists,
			// audio moves one sample later. Only one step is taken.
			long newTime = cursor.audioSampleToTimecode(keyAudioSample);
			long audioTimeMillis = cursor.audioTimecodeToTimeMillis(newTime);
			if (audioTimeMillis < videoTimeMillis && cursor.getAudioSampleValid(keyAudioSample+1)) {
				keyAudioSample++;
				newTime = cursor.audioSampleToTimecode(keyAudioSample);
				audioTimeMillis = cursor.audioTimecodeToTimeMillis(newTime);
			}

			H264StreamPosition videoStreamPos = new H264StreamPosition(keyAudioSample, keySample, keyDataSample);
			pResult.setVideoStreamPos(videoStreamPos);

			// With audio present, the key-frame result reports the earlier of the two times.
			if (audioSample >= 0) {
				pResult.setResultVideoTimecode(Math.min(audioTimeMillis, videoTimeMillis));
			} else {
				pResult.setResultVideoTimecode(videoTimeMillis);
			}
			cursor.resetVideoAtEnd();
		} else {
			pResult.setVideoStreamPos(new H264StreamPosition(-1, -1, -1));
		}

		// The plain result timecode uses the nearest samples. For example, video at 10010 and
		// audio at 9995 give 9995, or 10010 when onSeekUseVideoTimecode is set. Only the tracks
		// that were found have their end flags reset.
		long newTC = 0;
		if (audioSample >= 0 && videoSample >= 0) {
			long newTime = cursor.audioSampleToTimecode(audioSample);
			long audioTimeMillis = cursor.audioTimecodeToTimeMillis(newTime);
			newTime = cursor.videoSampleToTimecode(videoSample);
			long videoTimeMillis = cursor.videoTimecodeToTimeMillis(newTime);
			if (onSeekUseVideoTimecode) {
				newTC = videoTimeMillis;
			} else {
				newTC = Math.min(audioTimeMillis, videoTimeMillis);
			}
			cursor.resetAudioAtEnd();
			cursor.resetVideoAtEnd();
		} else if (videoSample >= 0) {
			long newTime = cursor.videoSampleToTimecode(videoSample);
			long videoTimeMillis = cursor.videoTimecodeToTimeMillis(newTime);
			newTC = videoTimeMillis;
			cursor.resetVideoAtEnd();
		} else if (audioSample >= 0) {
			long newTime = cursor.audioSampleToTimecode(audioSample);
			long audioTimeMillis = cursor.audioTimecodeToTimeMillis(newTime);
			newTC = audioTimeMillis;
			cursor.resetAudioAtEnd();
		}
		if (dataSample >= 0)
			cursor.resetDataAtEnd();
		pResult.setResults(new H264StreamPosition(audioSample, videoSample, dataSample), newTC, IVHost.CONTENTTYPE_AUDIO, 1);

		pResult.setResultTimecode(newTC);
		pResult.setSearchTimecode(timeMillis);

		return pResult;
	}

	/**
	 * Grows the shared scratch buffer and never shrinks it. After a 4096-byte chunk size, later
	 * calls with 128 keep the 4096-byte buffer.
	 */
	protected void checkWorkBuffer(int workBufferSizeNeeded) {
		boolean reallocateBuffer = false;
		if (chunkWorkBuffer == null) {
			reallocateBuffer = true;
		} else {
			if (chunkWorkBuffer.length < workBufferSizeNeeded) {
				reallocateBuffer = true;
			}
		}
		if (reallocateBuffer)
			chunkWorkBuffer = new byte[workBufferSizeNeeded];
	}

	/**
	 * Raises the one-shot flags that the first generated key frame after playback starts reads.
	 */
	public void startPlayback() {
		doSendVideoTrakInfo = true;
		doSendAudioTrakInfo = true;
		doSendEnhanceSeek = true;
	}

	/**
	 * A stream with no client is never enhanced-seek capable. Otherwise the result depends only on
	 * testFlashVersion returning 0 or more for an empty version array.
	 */
	protected boolean isEnhancedSeekCapable(IMediaStream stream) {
		IClient client = stream.getClient();
		boolean isEnhanced = false;
		if (client != null) {
			int flashVer = client.testFlashVersion(new int[]{});
			if (flashVer >= 0) {
				isEnhanced = true;
			}
		}
		return isEnhanced;
	}

	/**
	 * Prefers the sample description stored in the read-ahead packet, which was captured when the
	 * request was planned, and falls back to the cursor's own. getReadAheadPacket can block while
	 * a read completes and can queue new reads.
	 */
	protected long getSampleDesc(H264Cursor cursor, long sample, int currentType) {
		long sampleDesc = 0;

		// Check cache
		H264ReadAheadPacket packet = getReadAheadPacket(currentType, sample);
		if (packet != null) {
			sampleDesc = packet.getSampleDesc();
		} else {
			sampleDesc = cursor.getSampleDesc();
		}

		return sampleDesc;
	}

	/**
	 * Writes video frames only, starting at the current cursor position; audio and data samples
	 * are stepped over without being written. With seekTarget 4 it keeps writing until the
	 * cursor's video sample reaches the seek start position's video sample; otherwise it stops
	 * after the first frame. On the first call after startPlayback, when the client is
	 * enhanced-seek capable, the frames are framed by enhanced commands carrying 0 before and 1
	 * after.
	 */
	public int writeGeneratedKeyFrame(IMediaStream stream, OutputStream outputStream, AMFObj audioPacketObj, AMFObj videoPacketObj, AMFObj dataPacketObj, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long stats[], FastPlaySettings fps, boolean zeroPacketTimecodes) {
		if (container == null) {
			return 0;
		}

		int totalPackets = 0;
		int framesWritten = 0;

		boolean enhancedSeek = doSendEnhanceSeek;
		doSendEnhanceSeek = false;

		// Without a seek start position the target is -1, so with seekTarget 4 the loop stops
		// after the first sample.
		long targetSample = cursor.getSeekStartStreamPos() == null ? -1 : ((H264StreamPosition) cursor.getSeekStartStreamPos()).getVideoSample();
		int seekTarget = cursor.getSeekTarget();

		// The forced time is read once and cleared. It gives the first frame its absolute timecode
		// and is recorded as the last video time for every frame.
		long forceVideoTC = cursor.getForceVideoTC();
		cursor.setForceVideoTC(-1);

		boolean enhancedSeekCapable = isEnhancedSeekCapable(stream);

		int chunkSize = cursor.getWriteControl().getChunkSize();

		checkWorkBuffer(chunkSize);

		// Sample bytes are read in forward order here.
		videoFileStream.setDirecton(1);

		boolean firstPacket = true;

		do {
			synchronized (lock) {
				// The cursor parameter is the PlaylistCursor and supplies the interrupt flag;
				// this.cursor is the H264Cursor being walked.
				if (cursor.isBreakLoop()) {// check if we have been interrupted
					break;
				}

				// check if we have reached the end of the file
				if (this.cursor.isAtEnd()) {
					writeResults.setHitEnd(true);
					break;
				}

				// get current frame timecode
				chunkHeaderValues[2] = (int) this.cursor.getTimeMillis();

				// get current frame
				chunkHeaderValues[0] = this.cursor.getCurrentType();

				// determine first byte
				chunkHeaderValues[3] = getFirstByte(this.cursor);

				// get sample
				long sample = this.cursor.getSample();

				long sampleDesc = getSampleDesc(this.cursor, sample, chunkHeaderValues[0]);

				switch (chunkHeaderValues[0]) {
				case IVHost.CONTENTTYPE_VIDEO:
				{
					if (!stream.isReceiveVideo()) {
						break;
					}
					// Only the first frame carries an absolute timecode: the forced time plus the
					// start offset. Every later frame is sent with a zero delta, so all generated
					// frames share one timestamp.
					boolean sendAbsTimecode = cursor.isSendAbsVideoTC();
					if (sendAbsTimecode) {
						chunkHeaderValues[2] = (int) (forceVideoTC + cursor.getStartTCOffset());
						cursor.setSendAbsVideoTC(false);
					} else {
						chunkHeaderValues[2] = 0;
					}
					cursor.setLastVideoTC(forceVideoTC);
					cursor.incVideoPacketCount();

					if (zeroPacketTimecodes) {
						chunkHeaderValues[2] = 0;
					}

					// The opening enhanced command goes out just before the first video packet,
					// and only once per call.
					if (firstPacket) {
						if (enhancedSeekCapable && enhancedSeek) {
							totalPackets += writeEnhancedCmd(87, 0, chunkHeaderValues[2], sendAbsTimecode, stream, outputStream, videoPacketObj, stats, chunkSize);
						}
						firstPacket = false;
					}

					// A new sample description sends a video config packet unless
					// compareAndSetVideoCodecConfig returns true. When bytes were sent, the frame
					// follows with a zero relative timecode.
					if (sampleDesc != cursor.getVideoSampleDesc()) {
						byte[] codecBytes = getVideoCodecConfig(sampleDesc);
						if (!cursor.compareAndSetVideoCodecConfig(codecBytes) && sendVideoTrakData(chunkHeaderValues[2], sendAbsTimecode, stream, outputStream, videoPacketObj, cursor, writeControl, writeResults, stats, zeroPacketTimecodes, codecBytes) > 0) {
							sendAbsTimecode = false;
							chunkHeaderValues[2] = 0;
						}
						cursor.setVideoSampleDesc(sampleDesc);
					}

					int payloadSize = directOutput(chunkHeaderValues, sample, sendAbsTimecode, stream.getSrc(), outputStream, videoPacketObj, this.chunkWorkBuffer, chunkSize, this.cursor, false);
					totalPackets += payloadSize;
					writeResults.incVideoPackets();
					writeResults.setLastTC(forceVideoTC);
					stats[2] += payloadSize;
					stats[3]++;
					framesWritten++;
					break;
				}
				default:
					break;
				}

				this.cursor.moveNextSample();

				// The cursor advances after each sample whether or not it was written, so skipped
				// audio and data samples are consumed.
				if (seekTarget == 4) {
					if (this.cursor.getVideoSample() >= targetSample) {
						break;
					}
				} else {
					if (framesWritten > 0)
						break;
				}
				continue;
			}
		} while (true);

		// The closing command is sent only if an opening one could have been sent, which requires
		// that a video packet was reached.
		if (!firstPacket && enhancedSeekCapable && enhancedSeek) {
			totalPackets += writeEnhancedCmd(87, 1, 0, false, stream, outputStream, videoPacketObj, stats, chunkSize);
		}

		writeResults.setTotalSize(totalPackets);
		return totalPackets;
	}

	/**
	 * Audio packets start with audioType, video with 0x17 or 0x27 depending on the key-frame flag,
	 * and data packets with 0. Any other type also gives 0.
	 */
	public byte getFirstByte(H264Cursor cursor2) {
		byte firstByte = 0;
		switch (cursor2.getCurrentType()) {
		case IVHost.CONTENTTYPE_AUDIO:
			firstByte = (byte) (audioType);
			break;
		case IVHost.CONTENTTYPE_VIDEO:
			// AVC key frame or inter frame
			firstByte = (byte) (cursor2.isKeyFrame() ? 0x17 : 0x27);
			break;
		case IVHost.CONTENTTYPE_DATA0:
			firstByte = 0;
			break;
		case IVHost.CONTENTTYPE_DATA3:
			firstByte = 0;
			break;
		}
		return firstByte;
	}

	/**
	 * Sends a two-byte video message: the event code and the low byte of extData. It returns 0
	 * without a client. Write errors are logged and the bytes counted so far are returned.
	 */
	protected int writeEnhancedCmd(int extEvent, int extData, int timecode, boolean sendAbsoluteTimecode, IMediaStream stream, OutputStream outputStream, AMFObj videoPacketObj, long[] stats, int chunkSize) {
		int totalPackets = 0;
		if (stream.getClient() == null)
			return 0;

		try {
			int[] headerValues = new int[5];
			headerValues[1] = 0;
			headerValues[2] = timecode;
			headerValues[0] = IVHost.CONTENTTYPE_VIDEO;

			byte[] ecBuff = new byte[2];
			ecBuff[0] = (byte) extEvent;
			ecBuff[1] = (byte) (extData & 0xFF);
			headerValues[1] = ecBuff.length;
			int send = directOutputBuf(headerValues, sendAbsoluteTimecode, stream.getSrc(), outputStream, videoPacketObj, this.chunkWorkBuffer, chunkSize, ecBuff);
			totalPackets += send;
			stats[2] += send;
			stats[3]++;
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(MediaReaderH264.class).error(Base64.endsWith(117 - 20, "") + e.toString());
		}
		return totalPackets;
	}

	/**
	 * Only the video type produces output: a 5-byte video payload of 0x17, 2 and three zero bytes
	 * with the given timecode. Any other type sends nothing and returns 0.
	 */
	@Override
	public int sendZeroLengthPacket(int zeroPacketType, int timecode, boolean sendAbsoluteTimecode, IMediaStream stream, OutputStream outputStream, AMFObj videoPacketObj, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] reportParamsTemp, boolean zeroPacketTimecodes) {
		int payloadSize = 0;
		switch (zeroPacketType) {
		case IVHost.CONTENTTYPE_VIDEO:
			{
				QTAtomstbl stblAtom = null;
				AVCCData avccData = null;

				QTAtommoov moovAtom = container.getMoovAtom();
				if (moovAtom != null) {
					QTAtomtrak videoTrack = moovAtom.getVideoTrack(trackIndexVideo);
					if (videoTrack != null) {
						QTAtommdia mdiaAtom = videoTrack.getMdiaAtom();
						if (mdiaAtom != null) {
							QTAtomminf minfAtom = mdiaAtom.getMinfAtom();
							if (minfAtom != null) {
								stblAtom = minfAtom.getStblAtom();
								if (stblAtom != null) {
									long sampleDesc = cursor.getVideoSampleDesc();
									// A negative current description is treated as description 0.
									if (sampleDesc < 0) {
										sampleDesc = 0;
									}

									avccData = stblAtom.getAVCCData((int)sampleDesc);
									if (avccData != null) {
										avccData.getAvccBytes();
									}
								}
							}
						}
					}
				}

				int chunkSize = cursor.getWriteControl().getChunkSize();
				checkWorkBuffer(chunkSize);

				byte[] avccBuff = new byte[5];	
				int[] headerValues = new int[5];
				headerValues[1] = 0;
				headerValues[2] = timecode;
				headerValues[0] = IVHost.CONTENTTYPE_VIDEO;
				avccBuff[0] = 0x17;
				avccBuff[1] = 2;	// sub codec type
				avccBuff[2] = 0;
				avccBuff[3] = 0;
				avccBuff[4] = 0;
				headerValues[1] = avccBuff.length;
				int sent = directOutputBuf(headerValues, sendAbsoluteTimecode, stream.getSrc(), outputStream, videoPacketObj, this.chunkWorkBuffer, chunkSize, avccBuff);
				payloadSize += sent;
				reportParamsTemp[2] += sent;
				reportParamsTemp[3]++;
			}
			break;
		default:
		}
		return payloadSize;
	}

	/**
	 * Walks moov, trak, mdia, minf and stbl to the avcC data for one sample description of the
	 * selected video track. It returns null if any level is missing.
	 */
	protected byte[] getVideoCodecConfig(long sampleDesc) {
		byte[] avccBuff = null;
		@SuppressWarnings("unused")
		QTAtomstbl stblAtom = null;
		@SuppressWarnings("unused")
		AVCCData avccData = null;

		QTAtommoov moovAtom = container.getMoovAtom();
		if (moovAtom != null) {
			QTAtomtrak videoTrack = moovAtom.getVideoTrack(trackIndexVideo);
			if (videoTrack != null) {
				QTAtommdia mdiaAtom = videoTrack.getMdiaAtom();
				if (mdiaAtom != null) {
					QTAtomminf minfAtom = mdiaAtom.getMinfAtom();
					if (minfAtom != null) {
						stblAtom = minfAtom.getStblAtom();
						if (stblAtom != null) {
							avccData = stblAtom.getAVCCData((int)sampleDesc);
							if (avccData != null) {
								avccBuff = avccData.getAvccBytes();
							}
						}
					}
				}
			}
		}
		return avccBuff;
	}

	/**
	 * Sends the avcC bytes behind a 5-byte prefix (0x17, sub type 0, three zero bytes) as one
	 * video message. With null bytes nothing is sent and 0 is returned, which callers read as no
	 * config sent.
	 */
	public int sendVideoTrakData(int timecode, boolean sendAbsoluteTimecode, IMediaStream stream, OutputStream outputStream, AMFObj videoPacketObj, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] reportParamsTemp, boolean zeroPacketTimecodes, byte[] avccBytes) {
		int totalSent = 0;
		boolean sendDoubleConfig = false;

		int chunkSize = cursor.getWriteControl().getChunkSize();
		checkWorkBuffer(chunkSize);

		int cbSize = 5 + (avccBytes == null ? 0 : avccBytes.length);
		byte[] avccBuff = new byte[cbSize];	
		int[] headerValues = new int[5];
		headerValues[1] = 0;
		headerValues[2] = timecode;
		headerValues[0] = IVHost.CONTENTTYPE_VIDEO;
		if (avccBytes != null) {
			avccBuff[0] = 0x17;
			avccBuff[1] = 0;	// sub codec type
			avccBuff[2] = 0;
			avccBuff[3] = 0;
			avccBuff[4] = 0;
			System.arraycopy(avccBytes, 0, avccBuff, 5, avccBytes.length);
			headerValues[1] = avccBuff.length;

			// The config always goes out with timecode 0 and a relative timecode, whatever
			// timecode and flag the caller passed.
			headerValues[2] = 0;

			boolean sendAbsTC = false;
			// sendDoubleConfig is always false here, so the config is written once.
			for (int i = 0; i < (sendDoubleConfig == true ? 2 : 1); i++) {
				int payloadSize = directOutputBuf(headerValues, sendAbsTC, stream.getSrc(), outputStream, videoPacketObj, this.chunkWorkBuffer, chunkSize, avccBuff);
				totalSent += payloadSize;
				reportParamsTemp[2] += payloadSize;
				reportParamsTemp[3]++;
			}
		}
		return totalSent;
	}

	/**
	 * Same walk as getVideoCodecConfig, but returns the esds specific data of the selected audio
	 * track. readMetadata also uses a null result to choose the audio codec.
	 */
	protected byte[] getAudioCodecConfig(long sampleDesc) {
		byte[] codecBuff = null;
		@SuppressWarnings("unused")
		QTAtomstbl stblAtom = null;
		@SuppressWarnings("unused")
		ESDSData esdsData = null;

		QTAtommoov moovAtom = container.getMoovAtom();
		if (moovAtom != null) {
			QTAtomtrak audioTrack = moovAtom.getAudioTrack(trackIndexAudio);
			if (audioTrack != null) {
				QTAtommdia mdiaAtom = audioTrack.getMdiaAtom();
				if (mdiaAtom != null) {
					QTAtomminf minfAtom = mdiaAtom.getMinfAtom();
					if (minfAtom != null) {
						stblAtom = minfAtom.getStblAtom();
						if (stblAtom != null) {
							esdsData = stblAtom.getESDSData((int)sampleDesc);
							if (esdsData != null) {
								codecBuff = esdsData.specData;
							}
						}
					}
				}
			}
		}
		return codecBuff;
	}

	/**
	 * Sends the audio specific config behind a two-byte prefix (0xAF, type 0), using the caller's
	 * timecode and absolute flag, unlike the video config. With null bytes it sends nothing and
	 * returns 0. Its bytes count in stats slots 0 and 1.
	 */
	public int sendAudioTrakData(int timecode, boolean sendAbsoluteTimecode, IMediaStream stream, OutputStream outputStream, AMFObj audioPacketObj, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] reportParamsTemp, boolean zeroPacketTimecodes, byte[] audioSpecBytes) {
		int totalSent = 0;
		if (audioSpecBytes != null) {

			int chunkSize = cursor.getWriteControl().getChunkSize();
			checkWorkBuffer(chunkSize);

			int[] headerValues = new int[5];
			headerValues[1] = 0;
			headerValues[2] = timecode;
			headerValues[0] = IVHost.CONTENTTYPE_AUDIO;
			byte[] codecBuff = new byte[audioSpecBytes.length + 2];
			codecBuff[0] = (byte) 0xAF;	// AAC, 44 kHz, 16 bit, stereo
			codecBuff[1] = 0;	// type
			System.arraycopy(audioSpecBytes, 0, codecBuff, 2, audioSpecBytes.length);
			headerValues[1] = codecBuff.length;

			int payloadSize = directOutputBuf(headerValues, sendAbsoluteTimecode, stream.getSrc(), outputStream, audioPacketObj, this.chunkWorkBuffer, chunkSize, codecBuff);
			totalSent += payloadSize;
			reportParamsTemp[0] += payloadSize;
			reportParamsTemp[1]++;
		}
		return totalSent;
	}

	/**
	 * Returns 0 while closed. With FastPlaySettings the call is routed by their direction; without
	 * them the normal writer below runs.
	 */
	public int writePackets(IMediaStream stream, OutputStream outputStream, AMFObj audioPacketObj, AMFObj videoPacketObj, AMFObj dataPacketObj, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] reportParamsTemp, FastPlaySettings fps, boolean zeroPacketTimecodes) {
		if(container == null)
			return 0;
		
		if(fps != null) {
			if (fps.getDirection() < 0) {
				return writePackets(stream, outputStream,audioPacketObj,videoPacketObj,dataPacketObj,cursor,writeControl,writeResults,reportParamsTemp,zeroPacketTimecodes);
			}
			else {
				return writePacketsFastPlay(stream, outputStream,audioPacketObj, videoPacketObj, dataPacketObj,cursor,writeControl,writeResults,reportParamsTemp, fps, zeroPacketTimecodes);
			}
		}
		
		return writePackets(stream, outputStream,audioPacketObj, videoPacketObj, dataPacketObj,cursor,writeControl,writeResults,reportParamsTemp, zeroPacketTimecodes);
	}

	/**
	 * Normal forward writer. Under lock, per sample, it computes the timecode, filters by type and
	 * write control, sends codec config packets when the sample description changes, and writes
	 * the packet through directOutput. Timecodes are deltas from the last time of the same type,
	 * except for the first packet after an absolute-timecode request. Stats slots: 0/1 audio bytes
	 * and count, 2/3 video, 4/5 data, 6/7 frames rejected by testVideoFrame.
	 */
	public int writePackets(IMediaStream stream, OutputStream outputStream, AMFObj audioPacketObj, AMFObj videoPacketObj, AMFObj dataPacketObj, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] reportParamsTemp, boolean zeroPacketTimecodes) {
		int totalSent = 0;
		int packetCount = 0;
		boolean hitKeyframeEnd = false;

		// A maxTimecode of 0 means one batch: stop after the first video packet, or after more
		// than 20 samples.
		long maxTimecode = writeControl.getMaxTC();

		videoFileStream.setDirecton(1);

		int chunkSize = cursor.getWriteControl().getChunkSize();
		checkWorkBuffer(chunkSize);

		do {
			synchronized (lock) {
				if (cursor.isBreakLoop()) {// check if we have been interrupted
					break;
				}

				// check if we have reached the end of the file
				if (this.cursor.isAtEnd()) {
					writeResults.setHitEnd(true);
					break;
				}

				// get current frame timecode
				chunkHeaderValues[2] = (int) this.cursor.getTimeMillis();

				// get current frame
				chunkHeaderValues[0] = this.cursor.getCurrentType();

				// determine first byte
				chunkHeaderValues[3] = getFirstByte(this.cursor);

				// get sample
				long sample = this.cursor.getSample();

				long sampleDesc = getSampleDesc(this.cursor, sample, chunkHeaderValues[0]);

				// The timecode is widened to an unsigned 32-bit value, so an int of -1 becomes
				// 4294967295.
				long packetAbsTC = chunkHeaderValues[2] & 0xFFFFFFFFL;

				// A sample at or past the limit is left unconsumed, so the next call starts on it.
				if (maxTimecode > 0 && packetAbsTC >= maxTimecode) {
					break;
				}

				switch (chunkHeaderValues[0]) {
				case IVHost.CONTENTTYPE_AUDIO:
				{
					// Filtered audio breaks out of the switch, but the sample is still consumed
					// below.
					if (!stream.isReceiveAudio() || writeControl.isSkipAudio() || writeControl.isAudioFilter()) {
						break;
					}
					// The first audio packet after a request carries the absolute time plus the
					// start offset. For example, 5000 with an offset of -4000 sends 1000, while an
					// offset of -6000 gives -1000 and the sample is dropped, not retried.
					boolean sendAbsTimecode = cursor.isSendAbsAudioTC();
					if (cursor.isSendAbsAudioTC()) {
						chunkHeaderValues[2] = (int) (chunkHeaderValues[2] + cursor.getStartTCOffset());
						if (chunkHeaderValues[2] < 0) {
							break; // start timecode is greater than current timecode
						}
						cursor.setSendAbsAudioTC(false);
					} else {
						// Otherwise the delta from the last audio time is sent, masked to 32 bits:
						// 1023 after 1000 gives 23.
						chunkHeaderValues[2] = (int) ((packetAbsTC - cursor.getLastAudioTC()) & 0xFFFFFFFFL);
					}

					if (chunkHeaderValues[2] >= 0) {
						if (zeroPacketTimecodes) {
							chunkHeaderValues[2] = 0;
						}

						// A changed audio description sends the config first. When config bytes
						// went out, the frame follows with a zero relative timecode.
						if (sampleDesc != cursor.getAudioSampleDesc()) {
							byte[] codecBytes = getAudioCodecConfig(sampleDesc);
							if (!cursor.compareAndSetAudioCodecConfig(codecBytes) && sendAudioTrakData(chunkHeaderValues[2], sendAbsTimecode, stream, outputStream, audioPacketObj, cursor, writeControl, writeResults, reportParamsTemp, zeroPacketTimecodes, codecBytes) > 0) {
								sendAbsTimecode = false;
								chunkHeaderValues[2] = 0;
							}
							cursor.setAudioSampleDesc(sampleDesc);
						}

						// Recorded before writing so that the next audio delta is measured from
						// this packet.
						cursor.setLastAudioTC(packetAbsTC);
						cursor.incAudioPacketCount();

						int payloadSize = directOutput(chunkHeaderValues, sample, sendAbsTimecode, stream.getSrc(), outputStream, audioPacketObj, this.chunkWorkBuffer, chunkSize, this.cursor, false);
						totalSent += payloadSize;
						writeResults.incAudioPackets();
						reportParamsTemp[0] += payloadSize;
						reportParamsTemp[1]++;
					}
					break;
				}
				case IVHost.CONTENTTYPE_VIDEO:
				{
					// Video is skipped entirely only when the client refuses video and the codec
					// is not H.264. For H.264 a header-only packet is still sent below.
					if (!stream.isReceiveVideo() && videoCodec != IVHost.CODEC_VIDEO_H264) {
						break;
					}
					// Until a key frame arrives, non-key video samples are dropped; the cursor
					// still advances past them.
					if (cursor.isWaitForKeyFrame()) {
						int type = FLVUtils.getFrameType(chunkHeaderValues[3]);
						if (type != FLVUtils.FLV_KFRAME)
							break;					// don't increment sample if we haven't reached a key frame
						cursor.setWaitForKeyFrame(false);
					}
					boolean sendAbsTimecode = cursor.isSendAbsVideoTC();
					// A forced video time, when set, replaces the sample's own time for both the
					// sent timecode and packetAbsTC.
					if (cursor.isSendAbsVideoTC()) {
						long absTC = cursor.getForceVideoTC();
						if (absTC >= 0) {
							chunkHeaderValues[2] = (int) (absTC + cursor.getStartTCOffset());
							packetAbsTC = absTC;
						} else {
							chunkHeaderValues[2] = (int) (chunkHeaderValues[2] + cursor.getStartTCOffset());
						}
						if (chunkHeaderValues[2] < 0) {
							break; // start timecode is greater than current timecode
						}
						cursor.setForceVideoTC(-1);
						cursor.setSendAbsVideoTC(false);
					} else {
						chunkHeaderValues[2] = (int) ((packetAbsTC - cursor.getLastVideoTC()) & 0xFFFFFFFFL);
					}

					// Write control can reject a frame by its first byte; rejected frames are
					// counted in slots 6 and 7.
					boolean sendPacket = writeControl.testVideoFrame(chunkHeaderValues[3]);

					if (chunkHeaderValues[2] >= 0 && sendPacket) {
						if (zeroPacketTimecodes) {
							chunkHeaderValues[2] = 0;
						}

						if (sampleDesc != cursor.getVideoSampleDesc()) {
							byte[] codecBytes = getVideoCodecConfig(sampleDesc);
							if (!cursor.compareAndSetVideoCodecConfig(codecBytes)) {
								int bytesSent = sendVideoTrakData(chunkHeaderValues[2], sendAbsTimecode, stream, outputStream, videoPacketObj, cursor, writeControl, writeResults, reportParamsTemp, zeroPacketTimecodes, codecBytes);
								if (bytesSent > 0) {
									sendAbsTimecode = false;
									chunkHeaderValues[2] = 0;
								}
								totalSent += bytesSent;
							}
							cursor.setVideoSampleDesc(sampleDesc);
						}

						cursor.setLastVideoTC(packetAbsTC);
						cursor.incVideoPacketCount();

						// header only when the client does not receive video
						boolean skip = !stream.isReceiveVideo() && videoCodec == IVHost.CODEC_VIDEO_H264;

						int payloadSize = directOutput(chunkHeaderValues, sample, sendAbsTimecode, stream.getSrc(), outputStream, videoPacketObj, this.chunkWorkBuffer, chunkSize, this.cursor, skip);
						totalSent += payloadSize;
						writeResults.incVideoPackets();
						// After the final video sample, a second, header-only copy is written with
						// the same header values.
						if (videoSampleCount > 0 && sample == videoSampleCount - 1) {
							totalSent += directOutput(chunkHeaderValues, sample, sendAbsTimecode, stream.getSrc(), outputStream, videoPacketObj, this.chunkWorkBuffer, chunkSize, this.cursor, true);
							writeResults.incVideoPackets();
						}

						// Any written video packet ends a batch when maxTimecode is 0.
						hitKeyframeEnd = true;

						reportParamsTemp[2] += payloadSize;
						reportParamsTemp[3]++;
						break;
					}
					if (!sendPacket) {
						reportParamsTemp[6] += chunkHeaderValues[1];
						reportParamsTemp[7]++;
					}
					break;
				}
				case IVHost.CONTENTTYPE_DATA3:
				case IVHost.CONTENTTYPE_DATA0:
				{
					// Skip first onMetadata packet
					if (onMetadataSample >= 0 && sample == onMetadataSample) {
						break;
					}

					// Data packets follow the same absolute-then-delta timecode rule, using the
					// broadcast time fields.
					boolean sendAbsTimecode = cursor.isSendAbsBroadcastTC();
					if (cursor.isSendAbsBroadcastTC()) {
						chunkHeaderValues[2] = (int) (chunkHeaderValues[2] + cursor.getStartTCOffset());
						if (chunkHeaderValues[2] < 0) {
							break; // start timecode is greater than current timecode
						}
						cursor.setSendAbsBroadcastTC(false);
					} else {
						chunkHeaderValues[2] = (int) ((packetAbsTC - cursor.getLastBroadcastTC()) & 0xFFFFFFFFL);
					}

					cursor.setLastBroadcastTC(packetAbsTC);
					cursor.incDataPacketCount();

					if (zeroPacketTimecodes) {
						chunkHeaderValues[2] = 0;
					}

					int payloadSize = directOutput(chunkHeaderValues, sample, sendAbsTimecode, stream.getSrc(), outputStream, dataPacketObj, this.chunkWorkBuffer, chunkSize, this.cursor, false);
					totalSent += payloadSize;
					reportParamsTemp[4] += payloadSize;
					reportParamsTemp[5]++;
					break;
				}
				default:
					break;
				}

				// The last time is recorded for every sample, written or skipped.
				writeResults.setLastTC(packetAbsTC);

				packetCount++;

				this.cursor.moveNextSample();

				// With a limit, the loop also stops after handling a sample at or past it.
				if (maxTimecode == 0) {// generate either all packets or single key frame
					if (hitKeyframeEnd || packetCount > 20) {
						break;
					}
				} else {// check for end timecode
					if (packetAbsTC >= maxTimecode)
						break;
				}

				continue;
			}
		} while (true);

		writeResults.setTotalSize(totalSent);

		return totalSent;
	}

	/**
	 * Fast-play writer. It sends only video key frames, plus data packets; audio samples are
	 * stepped over. Timecodes are scaled by the play multiplier, and the cursor moves backward
	 * when the direction is negative. It stops once a video frame was written and, when a limit is
	 * set, the adjusted timecode has reached it.
	 */
	public int writePacketsFastPlay(IMediaStream stream, OutputStream outputStream, AMFObj audioPacketObj, AMFObj videoPacketObj, AMFObj dataPacketObj, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] reportParamsTemp, FastPlaySettings fps, boolean zeroPacketTimecodes) {
		int totalSent = 0;
		double multiplier = fps.getMultiplier();
		int direction = fps.getDirection();
		Math.round(1000.0 / fps.getFps());
		long startTC = fps.getStartTC();

		// The reader is told the direction before any sample bytes are requested.
		videoFileStream.setDirecton(direction);

		// Going backward, the cursor is told it cannot use P or D frames.
		if (direction < 0) {
			cursor.setVideoCanDFrame(false);
			cursor.setVideoCanPFrame(false);
		}

		int chunkSize = cursor.getWriteControl().getChunkSize();
		checkWorkBuffer(chunkSize);

		boolean videoWritten = false;
		long maxTimecode = writeControl.getMaxTC();

		do {
			synchronized (lock) {
				if (cursor.isBreakLoop()) {// check if we have been interrupted
					break;
				}

				// check if we have reached the end of the file
				if (this.cursor.isAtEnd()) {
					writeResults.setHitEnd(true);
					break;
				}

				chunkHeaderValues[2] = (int) this.cursor.getTimeMillis();
				chunkHeaderValues[0] = this.cursor.getCurrentType();
				chunkHeaderValues[3] = getFirstByte(this.cursor);

				long sample = this.cursor.getSample();

				long sampleDesc = getSampleDesc(this.cursor, sample, chunkHeaderValues[0]);

				long packetAbsTC = chunkHeaderValues[2] & 0xFFFFFFFFL;

				if (maxTimecode > 0 && packetAbsTC >= maxTimecode) {
					break;
				}

				switch (chunkHeaderValues[0]) {
				case IVHost.CONTENTTYPE_VIDEO:
				{
					int frameType = FLVUtils.getFrameType(chunkHeaderValues[3]);
					if (cursor.isWaitForKeyFrame()) {
						if (frameType != FLVUtils.FLV_KFRAME) {
							break;
						}
						cursor.setWaitForKeyFrame(false);
					}
					// In relative mode only key frames pass. The first frame after an absolute
					// request is always sent.
					boolean sendFrame = true;
					boolean sendAbsVideoTC = cursor.isSendAbsVideoTC();
					boolean sendAbsTimecode = cursor.isSendAbsVideoTC();
					if (sendAbsVideoTC) {
						long absTC = cursor.getForceVideoTC();
						if (absTC >= 0) {
							chunkHeaderValues[2] = (int) (absTC + cursor.getStartTCOffset());
							packetAbsTC = absTC;
						} else {
							chunkHeaderValues[2] = (int) (chunkHeaderValues[2] + cursor.getStartTCOffset());
						}
						if (chunkHeaderValues[2] < 0) {
							break;
						}
						cursor.setForceVideoTC(-1);
						cursor.setSendAbsVideoTC(false);
						// The absolute packet time becomes the anchor for the scaled deltas that
						// follow.
						cursor.setLastVideoFastTC(packetAbsTC);
					} else {
						// only key frames are sent, timecodes scaled by the play multiplier
						long lastFastOffset = cursor.getLastVideoFastTC() - startTC;
						// Each key frame's distance from startTC is divided by the multiplier, and
						// the offset already sent is subtracted. For example, with startTC 10000,
						// a multiplier of 4 and an anchor of 10000, a key frame at 14000 gives
						// 1000 and moves the anchor to 11000; the next at 18000 gives 2000 − 1000
						// = 1000. The absolute value makes the same formula work backward.
						long fastDelta = Math.round(Math.abs(startTC - packetAbsTC) / multiplier) - lastFastOffset;
						sendFrame = frameType == FLVUtils.FLV_KFRAME;
						if (sendFrame) {
							chunkHeaderValues[2] = (int) (fastDelta & 0xFFFFFFFFL);
							cursor.incLastVideoFastTC(fastDelta);
						}
					}

					if (sendFrame) {
						if (zeroPacketTimecodes) {
							chunkHeaderValues[2] = 0;
						}

						if (sampleDesc != cursor.getVideoSampleDesc()) {
							byte[] codecBytes = getVideoCodecConfig(sampleDesc);
							if (!cursor.compareAndSetVideoCodecConfig(codecBytes) && sendVideoTrakData(chunkHeaderValues[2], sendAbsTimecode, stream, outputStream, videoPacketObj, cursor, writeControl, writeResults, reportParamsTemp, zeroPacketTimecodes, codecBytes) > 0) {
								sendAbsTimecode = false;
								chunkHeaderValues[2] = 0;
							}
							cursor.setVideoSampleDesc(sampleDesc);
						}

						cursor.setLastVideoTC(packetAbsTC);
						cursor.incVideoPacketCount();

						int payloadSize = directOutput(chunkHeaderValues, sample, sendAbsTimecode, stream.getSrc(), outputStream, videoPacketObj, this.chunkWorkBuffer, chunkSize, this.cursor, false);
						totalSent += payloadSize;
						videoWritten = true;
						reportParamsTemp[2] += payloadSize;
						reportParamsTemp[3]++;
						writeResults.incVideoPackets();

						// Going forward, after a written frame P frames are allowed, and D frames
						// too after a key frame.
						if (direction > 0) {
							cursor.setVideoCanPFrame(true);
							if (frameType == FLVUtils.FLV_KFRAME) {
								cursor.setVideoCanDFrame(true);
							}
						}
						break;
					}
					// Going forward, after a skipped frame the same flags are cleared.
					if (direction > 0) {
						cursor.setVideoCanPFrame(false);
						if (frameType == FLVUtils.FLV_KFRAME) {
							cursor.setVideoCanDFrame(false);
						}
					}
					break;
				}
				case IVHost.CONTENTTYPE_DATA3:
				case IVHost.CONTENTTYPE_DATA0:
				{
					// Skip first onMetadata packet
					if (onMetadataSample >= 0 && sample == onMetadataSample) {
						break;
					}
					// Data packets are always sent with an absolute timecode: the sample time plus
					// the start offset, adjusted by calcTCAdj. A negative sum drops the packet.
					boolean sendAbsTimecode = true;
					long adjustedTC = (chunkHeaderValues[2] & 0xFFFFFFFFL) + cursor.getStartTCOffset();
					if (adjustedTC < 0) {
						break;
					}
					chunkHeaderValues[2] = (int) (cursor.calcTCAdj(adjustedTC) & 0xFFFFFFFFL);
					if (zeroPacketTimecodes) {
						chunkHeaderValues[2] = 0;
					}

					int payloadSize = directOutput(chunkHeaderValues, sample, sendAbsTimecode, stream.getSrc(), outputStream, dataPacketObj, this.chunkWorkBuffer, chunkSize, this.cursor, false);
					totalSent += payloadSize;
					cursor.setLastBroadcastTC(packetAbsTC);
					cursor.incDataPacketCount();
					reportParamsTemp[4] += payloadSize;
					reportParamsTemp[5]++;
					break;
				}
				default:
					break;
				}

				writeResults.setLastTC(packetAbsTC);

				// Backward play steps to the previous sample; otherwise to the next.
				if (direction < 0) {
					this.cursor.movePrevSample();
				} else {
					this.cursor.moveNextSample();
				}

				// The loop keeps going until a video frame has been written. With a limit set, it
				// also continues while the adjusted timecode of the last sample is below the
				// limit.
				if (!videoWritten || (maxTimecode != 0 && cursor.calcTCAdj(packetAbsTC) < maxTimecode)) {
					continue;
				}
				break;
			}
		} while (true);

		writeResults.setTotalSize(totalSent);
		return totalSent;
	}

	/**
	 * Writes one sample as a message whose payload comes from the read-ahead packet, preceded by
	 * the type's prefix bytes: audioExtraSize for audio, 5 for video, none for data. The WOWZ path
	 * (protocol 4) sends a session header and then the payload. The other path writes a chunk
	 * header and splits the payload into chunkSize pieces, each piece after the first with a
	 * continuation header. It returns the bytes written and writes headerValues[1] back.
	 */
	protected int directOutput(int[] headerValues, long sample, boolean sendAbsTC, int src, OutputStream outputStream, AMFObj packetObj, byte[] chunkWorkBuffer, int chunkSize, H264Cursor cursor, boolean ignoreFrame) {
		int totalSend = 0;
		try {
			long timecode = headerValues[2] & 0xFFFFFFFFL;
			int targetSize = 0;
			int type = headerValues[0];

			byte[] readAheadBuffer = null;
			int readAheadBufferOffset = 0;

			long readAheadSize = 0;

			// Without a read-ahead packet the payload is empty, and only the prefix bytes are
			// sent.
			H264ReadAheadPacket readAheadPacket = getReadAheadPacket(type, sample);

			if (readAheadPacket != null) {
				readAheadBuffer = readAheadPacket.getBuffer();
				readAheadBufferOffset = readAheadPacket.getBufferOffet();
				readAheadSize = readAheadPacket.getSize();

				targetSize = (int) readAheadSize;
				// A data payload whose first byte is 0 is sent with the DATA3 type.
				if (targetSize > 0 && (type == IVHost.CONTENTTYPE_DATA0 || type == IVHost.CONTENTTYPE_DATA3) && readAheadBuffer[readAheadBufferOffset] == 0) {
					type = IVHost.CONTENTTYPE_DATA3;
				}

			}
			// send the header only, without payload
			if (ignoreFrame)
				targetSize = 0;

			// When ignoreFrame is set, the payload size is forced to 0 so only the header and
			// prefix go out.
			headerValues[1] = targetSize;

			int extraSpace = 0;

			if (type == IVHost.CONTENTTYPE_AUDIO) {
				extraSpace = audioExtraSize;
			} else if (type == IVHost.CONTENTTYPE_VIDEO) {
				extraSpace = 5;
			}

			// The length counts the prefix bytes: a 300-byte video sample is sent as 305 bytes.
			int packetLength = targetSize + extraSpace;

			int protocol = IFasterByteArrayOutputStream.getProtocol(outputStream);
			int cid = packetObj.getId();
			boolean newPacket = packetObj.isNew();
			// A packet object that is still new forces an absolute timecode once, and is marked
			// not new right after.
			sendAbsTC = sendAbsTC | newPacket;
			boolean doubleTimecode = false;
			int workCounter = 0;

			packetObj.setNew(false);

			// The WOWZ session carries the whole header, so the payload is written in chunkSize
			// slices without per-chunk headers.
			if (protocol == 4) {
				WOWZSession session = IFasterByteArrayOutputStream.getWOWZSession(outputStream);
				WOWZHeader wowzHeader = new WOWZHeader();
				wowzHeader.cid = cid;
				wowzHeader.timecode = timecode;
				wowzHeader.isTimecodeAbs = sendAbsTC;
				wowzHeader.size = packetLength;
				wowzHeader.type = type;
				wowzHeader.src = src;
				wowzHeader.updateFlags();

				packetObj.setSize(packetLength);
				packetObj.setType(type);
				packetObj.setTimecode(timecode);
				packetObj.setLastSentAbsTimecode(newPacket ? true : false);
				packetObj.setSrc(src);

				totalSend += session.sendStart(outputStream);
				totalSend += session.writeHeader(outputStream, wowzHeader);

				if (packetLength > 0) {
					int totalSize = packetLength;
					int totalSent = 0;
					boolean firstChunk = true;
					byte[] audioBuffer2 = readAheadBuffer;
					int audioBufferOffset2 = readAheadBufferOffset;
					do {
						int sendSize = chunkSize;
						if (sendSize > totalSize - totalSent) {
							sendSize = totalSize - totalSent;
						}
						try {

							// The first slice starts with the prefix: the first byte, sub type 1,
							// and for video the composition offset as a 24-bit big-endian value.
							// An offset of 66 ms gives 0, 0, 0x42.
							if (extraSpace > 0 && firstChunk) {


								chunkWorkBuffer[0] = getFirstByte(cursor);
								chunkWorkBuffer[1] = 1;		// sub codec type
								if (extraSpace >= 5 && cursor.getCurrentType() == IVHost.CONTENTTYPE_VIDEO) {
									int ttms = cursor.getCTTSMillis();
									chunkWorkBuffer[2] = (byte) ((ttms >> 16) & 0xFF);
									chunkWorkBuffer[3] = (byte) ((ttms >> 8) & 0xFF);
									chunkWorkBuffer[4] = (byte) ((ttms) & 0xFF);
								}

								outputStream.write(chunkWorkBuffer, 0, extraSpace);
							}
							if (audioBuffer2 != null) {
								int size = sendSize;
								if (firstChunk)
									size -= extraSpace;

								outputStream.write(audioBuffer2, audioBufferOffset2, size);
								audioBufferOffset2 += size;

							}
							firstChunk = false;
						} catch (Exception e) {
							WMSLoggerFactory.getLogger(MediaReaderH264.class).error(JSON.equals("", 223 / 35) + e.toString());
							e.printStackTrace();
						}

						totalSend += sendSize;
						totalSent += sendSize;

					} while (totalSent != totalSize);
				}
				totalSend += session.sendStop(outputStream);
			} else {

				// Chunk header: the channel id byte, a 3-byte timecode, a 3-byte length and the
				// type, then the source id (least significant byte first) when the timecode is
				// absolute or the source changed. That makes a header of 8 or 12 bytes.
				int bytesWritten = 0;
				chunkWorkBuffer[workCounter++] = (byte) (0xFF & cid);

				// Timecodes of 0xFFFFFF or more are written as 0xFFFFFF, and the full 32-bit value
				// follows the header. For example, 20,000,000 takes this path.
				if (timecode >= 0x0FFFFFF) {
					doubleTimecode = true;
					chunkWorkBuffer[workCounter++] = (byte) 0xFF;
					chunkWorkBuffer[workCounter++] = (byte) 0xFF;
					chunkWorkBuffer[workCounter++] = (byte) 0xFF;
				}
				else {
					chunkWorkBuffer[workCounter++] = (byte) (0xFF & (timecode >> 16));
					chunkWorkBuffer[workCounter++] = (byte) (0xFF & (timecode >> 8));
					chunkWorkBuffer[workCounter++] = (byte) (0xFF & (timecode));
				}
				chunkWorkBuffer[workCounter++] = (byte) (0xFF & (packetLength >> 16));
				chunkWorkBuffer[workCounter++] = (byte) (0xFF & (packetLength >> 8));
				chunkWorkBuffer[workCounter++] = (byte) (0xFF & (packetLength));
				chunkWorkBuffer[workCounter++] = (byte) type;
				bytesWritten = 8;

				packetObj.setSize(packetLength);
				packetObj.setType(type);
				packetObj.setTimecode(timecode);

				if (sendAbsTC || packetObj.getSrc() != src) {
					chunkWorkBuffer[workCounter++] = (byte) (0xFF & (src));
					chunkWorkBuffer[workCounter++] = (byte) (0xFF & (src >> 8));
					chunkWorkBuffer[workCounter++] = (byte) (0xFF & (src >> 16));
					chunkWorkBuffer[workCounter++] = (byte) (0xFF & (src >> 24));
					bytesWritten += 4;
					packetObj.setSrc(src);
				}
				// Channel ids of 64 or more are written as a marker byte plus id − 64 in one byte,
				// or in two bytes when id − 64 exceeds 255. The single id byte already in the work
				// buffer is then skipped.
				if (cid >= 64) {
					int extraChannelId = cid - 64;

					int extraIDSize = extraChannelId > 255 ? 3 : 2;
					byte[] buf = new byte[extraIDSize];
					if (bytesWritten < 12) {
						buf[0] = (byte) (0x00 + 0x40 + (extraIDSize - 2));
					}
					buf[1] = (byte) (0xFF & extraChannelId);
					if (extraIDSize == 3) {
						buf[2] = (byte) (0xFF & (extraChannelId >> 8));
					}
					outputStream.write(buf, 0, extraIDSize);
					outputStream.write(chunkWorkBuffer, 1, bytesWritten - 1);
					totalSend += bytesWritten + 1;
				} else {
					// The 0x40 bit is set in the first byte only on the 8-byte header, that is,
					// when no source id is included.
					if (bytesWritten < 12) {
						chunkWorkBuffer[0] |= 0x40;
					}
					outputStream.write(chunkWorkBuffer, 0, bytesWritten);
					totalSend += bytesWritten;
				}

				if (doubleTimecode) {
					chunkWorkBuffer[0] = (byte) (0xFF & (timecode >> 24));
					chunkWorkBuffer[1] = (byte) (0xFF & (timecode >> 16));
					chunkWorkBuffer[2] = (byte) (0xFF & (timecode >> 8));
					chunkWorkBuffer[3] = (byte) (0xFF & (timecode));
					outputStream.write(chunkWorkBuffer, 0, 4);
					totalSend += 4;
				}

				boolean firstChunk = true;
				if (packetLength > 0) {
					int totalSize = packetLength;
					int totalSent = 0;

					int loopcount = 0;

					byte[] audioBuffer2 = readAheadBuffer;
					int audioBufferOffset2 = readAheadBufferOffset;

					do {

						// loop around if more data to send
						if (loopcount > 0) {
							// continuation chunk header
							if (cid >= 64) {
								// Continuation chunks repeat only the channel id, with the top two
								// bits set (0xC0), in the same one- or multi-byte form as the
								// first header.
								int extraChannelId = cid - 64;

								int extraIDSize = extraChannelId > 255 ? 3 : 2;
								chunkWorkBuffer[0] = (byte) (0xC0 + 0x00 + (extraIDSize - 2));
								chunkWorkBuffer[1] = (byte) (0xFF & extraChannelId);
								if (extraIDSize == 3) {
									chunkWorkBuffer[2] = (byte) (0xFF & (extraChannelId >> 8));
								}
								outputStream.write(chunkWorkBuffer, 0, extraIDSize);
								totalSend += extraIDSize;
							} else {
								chunkWorkBuffer[0] = (byte) (0xFF & cid | 0xC0);
								outputStream.write(chunkWorkBuffer, 0, 1);
								totalSend += 1;
							}

							// extended timestamp is repeated on each chunk
							if (doubleTimecode) {
								chunkWorkBuffer[0] = (byte) (0xFF & (timecode >> 24));
								chunkWorkBuffer[1] = (byte) (0xFF & (timecode >> 16));
								chunkWorkBuffer[2] = (byte) (0xFF & (timecode >> 8));
								chunkWorkBuffer[3] = (byte) (0xFF & (timecode));
								outputStream.write(chunkWorkBuffer, 0, 4);
								totalSend += 4;
							}

						}

						// The payload is split into chunkSize pieces. For example, 305 bytes at
						// 128 per chunk are sent as 128, 128 and 49.
						int sendSize = chunkSize;
						if (sendSize > totalSize - totalSent) {
							sendSize = totalSize - totalSent;
						}

						try {

							if (extraSpace > 0 && firstChunk) {
								chunkWorkBuffer[0] = getFirstByte(cursor);
								chunkWorkBuffer[1] = 1;		// sub codec type
								if (extraSpace >= 5 && cursor.getCurrentType() == IVHost.CONTENTTYPE_VIDEO) {
									int ttms = cursor.getCTTSMillis();
									chunkWorkBuffer[2] = (byte) ((ttms >> 16) & 0xFF);
									chunkWorkBuffer[3] = (byte) ((ttms >> 8) & 0xFF);
									chunkWorkBuffer[4] = (byte) ((ttms) & 0xFF);
								}
								outputStream.write(chunkWorkBuffer, 0, extraSpace);
							}
							if (audioBuffer2 != null) {

								int size = sendSize;
								// The first piece carries the prefix, so it takes that many fewer
								// payload bytes: 123 of the 300 in the example above.
								if (firstChunk)
									size -= extraSpace;
								outputStream.write(audioBuffer2, audioBufferOffset2, size);
								audioBufferOffset2 += size;

							}
							firstChunk = false;
						} catch (Exception e) {
							WMSLoggerFactory.getLogger(MediaReaderH264.class).error(Base64.endsWith(1394 / 232, "") + e.toString());
							e.printStackTrace();
						}

						totalSend += sendSize;
						totalSent += sendSize;

						loopcount++;
					} while (totalSent != totalSize);
				}
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(MediaReaderH264.class).error(JSON.equals("", 75 + 76) + e.toString());
			e.printStackTrace();
		}

		return totalSend;
	}

	/**
	 * Sends a prebuilt payload with the same header and chunking rules as directOutput, but with
	 * no prefix bytes. headerValues[1] must already hold the payload length, and packetBuf must be
	 * at least that long.
	 */
	protected int directOutputBuf(int[] headerValues, boolean sendAbsoluteTimecode, int srcId, OutputStream outputStream, AMFObj packetObj, byte[] chunkWorkBuffer, int chunkSize, byte[] packetBuf) {
		int totalSend = 0;
		try {
			long timecode = headerValues[2] & 0xFFFFFFFFL;
			int totalSize = headerValues[1];
			int type = headerValues[0];

			int protocol = IFasterByteArrayOutputStream.getProtocol(outputStream);
			int cid = packetObj.getId();
			boolean newPacket = packetObj.isNew();
			boolean sendAbsTimecode = sendAbsoluteTimecode | newPacket;
			boolean doubleTimecode = false;
			int workCounter = 0;

			packetObj.setNew(false);

			// On the WOWZ path the whole buffer is written in one call between the session start
			// and stop.
			if (protocol == 4) {
				WOWZSession session = IFasterByteArrayOutputStream.getWOWZSession(outputStream);
				WOWZHeader wowzHeader = new WOWZHeader();
				wowzHeader.cid = cid;
				wowzHeader.timecode = timecode;
				wowzHeader.isTimecodeAbs = sendAbsTimecode;
				wowzHeader.size = totalSize;
				wowzHeader.type = type;
				wowzHeader.src = srcId;
				wowzHeader.updateFlags();

				packetObj.setSize(totalSize);
				packetObj.setType(type);
				packetObj.setTimecode(timecode);
				packetObj.setLastSentAbsTimecode(newPacket ? true : false);
				packetObj.setSrc(srcId);

				totalSend += session.sendStart(outputStream);
				totalSend += session.writeHeader(outputStream, wowzHeader);

				if (totalSize > 0) {
					outputStream.write(packetBuf, 0, totalSize);
					totalSend += totalSize;
				}
				totalSend += session.sendStop(outputStream);
			} else {

				int bytesWritten = 0;
				chunkWorkBuffer[workCounter++] = (byte) (0xFF & cid);

				if (timecode >= 0x0FFFFFF) {
					doubleTimecode = true;
					chunkWorkBuffer[workCounter++] = (byte) 0xFF;
					chunkWorkBuffer[workCounter++] = (byte) 0xFF;
					chunkWorkBuffer[workCounter++] = (byte) 0xFF;
				}
				else {
					chunkWorkBuffer[workCounter++] = (byte) (0xFF & (timecode >> 16));
					chunkWorkBuffer[workCounter++] = (byte) (0xFF & (timecode >> 8));
					chunkWorkBuffer[workCounter++] = (byte) (0xFF & (timecode));
				}
				chunkWorkBuffer[workCounter++] = (byte) (0xFF & (totalSize >> 16));
				chunkWorkBuffer[workCounter++] = (byte) (0xFF & (totalSize >> 8));
				chunkWorkBuffer[workCounter++] = (byte) (0xFF & (totalSize));
				chunkWorkBuffer[workCounter++] = (byte) type;
				bytesWritten = 8;

				packetObj.setSize(totalSize);
				packetObj.setType(type);
				packetObj.setTimecode(timecode);

				if (sendAbsTimecode || packetObj.getSrc() != srcId) {
					chunkWorkBuffer[workCounter++] = (byte) (0xFF & (srcId));
					chunkWorkBuffer[workCounter++] = (byte) (0xFF & (srcId >> 8));
					chunkWorkBuffer[workCounter++] = (byte) (0xFF & (srcId >> 16));
					chunkWorkBuffer[workCounter++] = (byte) (0xFF & (srcId >> 24));
					bytesWritten += 4;
					packetObj.setSrc(srcId);
				}
				if (cid >= 64) {
					int extraChannelId = cid - 64;

					int extraIDSize = extraChannelId > 255 ? 3 : 2;
					byte[] buf = new byte[extraIDSize];
					if (bytesWritten < 12) {
						buf[0] = (byte) (0x00 + 0x40 + (extraIDSize - 2));
					}
					buf[1] = (byte) (0xFF & extraChannelId);
					if (extraIDSize == 3) {
						buf[2] = (byte) (0xFF & (extraChannelId >> 8));
					}
					outputStream.write(buf, 0, extraIDSize);
					outputStream.write(chunkWorkBuffer, 1, bytesWritten - 1);
					totalSend += bytesWritten + 1;
				} else {
					if (bytesWritten < 12) {
						chunkWorkBuffer[0] |= 0x40;
					}
					outputStream.write(chunkWorkBuffer, 0, bytesWritten);
					totalSend += bytesWritten;
				}

				if (doubleTimecode) {
					chunkWorkBuffer[0] = (byte) (0xFF & (timecode >> 24));
					chunkWorkBuffer[1] = (byte) (0xFF & (timecode >> 16));
					chunkWorkBuffer[2] = (byte) (0xFF & (timecode >> 8));
					chunkWorkBuffer[3] = (byte) (0xFF & (timecode));
					outputStream.write(chunkWorkBuffer, 0, 4);
					totalSend += 4;
				}

				if (totalSize > 0) {
					int totalSent = 0;

					do {

						// loop around if more data to send
						if (totalSent > 0) {
							// continuation chunk header
							if (cid >= 64) {
								int extraChannelId = cid - 64;

								int extraIDSize = extraChannelId > 255 ? 3 : 2;
								chunkWorkBuffer[0] = (byte) (0xC0 + 0x00 + (extraIDSize - 2));
								chunkWorkBuffer[1] = (byte) (0xFF & extraChannelId);
								if (extraIDSize == 3) {
									chunkWorkBuffer[2] = (byte) (0xFF & (extraChannelId >> 8));
								}
								outputStream.write(chunkWorkBuffer, 0, extraIDSize);
								totalSend += extraIDSize;
							} else {
								chunkWorkBuffer[0] = (byte) (0xFF & cid | 0xC0);
								outputStream.write(chunkWorkBuffer, 0, 1);
								totalSend += 1;
							}

							// extended timestamp is repeated on each chunk
							if (doubleTimecode) {
								chunkWorkBuffer[0] = (byte) (0xFF & (timecode >> 24));
								chunkWorkBuffer[1] = (byte) (0xFF & (timecode >> 16));
								chunkWorkBuffer[2] = (byte) (0xFF & (timecode >> 8));
								chunkWorkBuffer[3] = (byte) (0xFF & (timecode));
								outputStream.write(chunkWorkBuffer, 0, 4);
								totalSend += 4;
							}

						}

						int sendSize = chunkSize;
						if (sendSize > totalSize - totalSent) {
							sendSize = totalSize - totalSent;
						}

						try {
							// A failed chunk write is logged, and the loop still counts the chunk
							// as sent.
							outputStream.write(packetBuf, totalSent, sendSize);
						} catch (Exception e) {
							WMSLoggerFactory.getLogger(MediaReaderH264.class).error(JSON.equals("", 53 * 53) + e.toString());
						}

						totalSend += sendSize;
						totalSent += sendSize;
					} while (totalSent != totalSize);
				}
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(MediaReaderH264.class).error(JSON.equals("", 5 * 41) + e.toString());
			e.printStackTrace();
		}
		return totalSend;
	}

	/**
	 * Walks a fresh cursor of type 1 over the whole file and logs every sample whose size is 0 or
	 * less, or at least the limit, then logs the count. The count leaves out the final sample, so
	 * a 3-sample file reports 2. The method requires an open container.
	 */
	public void debugPackets(int limit) {
		WMSLogger logger = WMSLoggerFactory.getLogger(MediaReaderH264.class);

		QTAtomtrak videoTrak = container.getMoovAtom().getVideoTrack(trackIndexVideo);
		QTAtomtrak audioTrak = container.getMoovAtom().getAudioTrack(trackIndexAudio);
		QTAtomtrak dataTrak = container.getMoovAtom().getDataTrack(trackIndexData);

		H264Cursor tempCursor = new H264Cursor(videoTrak, audioTrak, dataTrak, 1);

		int count = 0;
		do {
			int size = (int) tempCursor.getSize();
			tempCursor.getTimeMillis();
			if (size <= 0 || size >= limit) {
				logger.info(JSON.equals("", 75 - 13) + size + "" + limit);
			}
			tempCursor.moveNextSample();
			if (tempCursor.isAtEnd())
				break;
			count++;

		} while (true);

		logger.info(JSON.equals("", 31 + 120) + count);

	}

	/**
	 * Plans the next read-ahead request. It positions the read-ahead cursor at the end of
	 * parentRequest, or at the main cursor when there is none, and collects sample locations until
	 * the byte budget is exceeded. The request is then queued on the vhost IO scheduler. It
	 * returns null when the read-ahead cursor is already at the end.
	 */
	protected H264ReadAheadRequest tiggerNextReadAhead(H264ReadAheadRequest parentRequest) {
		H264ReadAheadRequest readAheadRequest = null;
		QTAtomtrak videoTrak = container.getMoovAtom().getVideoTrack(trackIndexVideo);
		QTAtomtrak audioTrak = container.getMoovAtom().getAudioTrack(trackIndexAudio);
		QTAtomtrak dataTrak = container.getMoovAtom().getDataTrack(trackIndexData);

		// The read-ahead cursor is created once. With a caption provider it also becomes the
		// data-to-AMF converter for requests created after this point.
		if (cursorReadAhead == null) {
			if (captionProvider == null) {
				cursorReadAhead = new H264Cursor(videoTrak, audioTrak, dataTrak);
			} else {
				cursorReadAhead = new H264CursorCaptionProvider(captionProvider, captionLanguage, videoTrak, audioTrak);
				dataDataToAMFHandler = (IQTDataDataToAMF)cursorReadAhead;
			}
		}

		if (parentRequest != null) {
			cursorReadAhead.setCurrentPosition(parentRequest.getCursorPosition());
		} else {
			cursorReadAhead.setCurrentPosition(cursor.getCurrentPosition());
		}

		if (!cursorReadAhead.isAtEnd()) {
			// Pooled requests are reused after clear(). Only new requests get the data track and
			// converter set here.
			if (readAheadCache.size() > 0) {
				readAheadRequest = readAheadCache.remove(0);
				readAheadRequest.clear();
			} else {
				readAheadRequest = new H264ReadAheadRequest();
				readAheadRequest.setDataTrack(dataTrak);
				readAheadRequest.setDataDataToAMFHandler(dataDataToAMFHandler);
			}

			readAheadRequest.setFileStream(videoFileStream);
			readAheadRequest.setReadAheadTrigger(readAheadTrigger);

			long readSize = 0;
			long totalSize = 0;
			// At least one sample is added. With a 65536-byte budget and 30000-byte samples, the
			// loop stops after the third sample, at 90000 bytes.
			do {
				readSize = cursorReadAhead.getSize();
				int type = cursorReadAhead.getCurrentType();
				long sample = cursorReadAhead.getSample();
				long sampleDesc = cursorReadAhead.getSampleDesc();
				readAheadRequest.addPacket(type, sample, cursorReadAhead.getFileLoc(), readSize, sampleDesc);
				totalSize += readSize;
				cursorReadAhead.moveNextSample();
			} while (totalSize <= readAheadSize && !cursorReadAhead.isAtEnd());

			if (readAheadRequest != null) {
				// The end position lets the following request continue exactly where this one
				// stops.
				readAheadRequest.setCursorPosition(cursorReadAhead.getCurrentPosition());

				if (stream != null) {
					// Without a stream the request is returned without being queued.
					stream.getStreams().getVHost().getIOScheduler().executeRaw(readAheadRequest);
				}
			}
		}
		return readAheadRequest;
	}

	/**
	 * Finds the bytes for one sample. It tries the current request, then the queued next request,
	 * then a new request started at the main cursor, blocking on each until its read completes.
	 * Requests that do not hold the sample are dropped, or pooled when cacheReadAhead is set. Once
	 * a packet past its request's trigger point is served, the following request is queued from
	 * the current request's end.
	 */
	protected H264ReadAheadPacket getReadAheadPacket(int currentType, long sample) {
		H264ReadAheadPacket packet = null;
		synchronized (readAheadLock) {
			findPacket: {
				if (currReadAhead != null) {
					currReadAhead.waitForComplete();
					packet = currReadAhead.getReadAheadPacket(currentType, sample);
					if (packet != null) {
						break findPacket;
					}
					if (cacheReadAhead) {
						readAheadCache.add(currReadAhead);
					}
					currReadAhead = null;
				}

				currReadAhead = nextReadAhead;
				nextReadAhead = null;
				if (currReadAhead != null) {
					currReadAhead.waitForComplete();
					packet = currReadAhead.getReadAheadPacket(currentType, sample);
					if (packet != null) {
						break findPacket;
					}
					if (cacheReadAhead) {
						readAheadCache.add(currReadAhead);
					}
					currReadAhead = null;
				}

				// Reaching this point means neither request held the sample, for example after a
				// seek, so reading restarts from the main cursor's position.
				currReadAhead = tiggerNextReadAhead(null);
				if (currReadAhead != null) {
					currReadAhead.waitForComplete();
					packet = currReadAhead.getReadAheadPacket(currentType, sample);
					if (packet == null) {
						if (cacheReadAhead) {
							readAheadCache.add(currReadAhead);
						}
						currReadAhead = null;
					}
				}
			}

			// start the next read ahead once the trigger point is passed
			if (packet != null) {
				if (nextReadAhead == null) {
					if (packet.isAfterTrigger) {
						nextReadAhead = tiggerNextReadAhead(currReadAhead);
					}
				}
			}
		}
		return packet;
	}

	/**
	 * Variant that builds AMFPacket objects into packetList instead of writing bytes. Each packet
	 * carries its absolute time through setAbsTimecode. Otherwise it follows the normal writer's
	 * filtering, its onMetadataSample skip and its batch rules. It also stops when the H264Cursor
	 * has been cleared by close.
	 */
	@Override
	public int writePackets(List<AMFPacket> packetList, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] reportParamsTemp, FastPlaySettings fps) {
		int totalSent = 0;
		int packetCount = 0;
		boolean hitKeyframeEnd = false;

		long maxTimecode = writeControl.getMaxTC();

		videoFileStream.setDirecton(1);

		do {
			synchronized (lock) {
				if (cursor.isBreakLoop() || this.cursor == null) {// check if we have been interrupted
					break;
				}

				// check if we have reached the end of the file
				if (this.cursor.isAtEnd()) {// sent all of the packets in cursor
					writeResults.setHitEnd(true);
					break;
				}

				// get current frame timecode
				chunkHeaderValues[2] = (int) this.cursor.getTimeMillis();

				// get current frame
				chunkHeaderValues[0] = this.cursor.getCurrentType();

				// determine first byte
				chunkHeaderValues[3] = getFirstByte(this.cursor);

				// get sample
				long sample = this.cursor.getSample();

				long sampleDesc = getSampleDesc(this.cursor, sample, chunkHeaderValues[0]);

				long packetAbsTC = chunkHeaderValues[2] & 0xFFFFFFFFL;

				if (maxTimecode > 0 && packetAbsTC >= maxTimecode) {
					break;
				}

				switch (chunkHeaderValues[0]) {
				case IVHost.CONTENTTYPE_AUDIO:
				{
					if (!stream.isReceiveAudio()) {
						break;
					}
					if (writeControl.isSkipAudio() || writeControl.isAudioFilter()) {
						break;
					}
					cursor.setLastAudioTC(packetAbsTC);
					cursor.incAudioPacketCount();

					// Audio config packets are built only for AAC; readMetadata may have switched
					// the codec to MP3 or Speex. The description is recorded only when a config
					// packet was actually built.
					if (audioCodec == IVHost.CODEC_AUDIO_AAC) {
						if (sampleDesc != cursor.getAudioSampleDesc()) {
							byte[] codecBytes = getAudioCodecConfig(sampleDesc);
							if (!cursor.compareAndSetAudioCodecConfig(codecBytes)) {
								AMFPacket aacPacket = buildAudioCodecPacket(chunkHeaderValues[2], codecBytes);
								if (aacPacket != null) {
									aacPacket.setAbsTimecode(packetAbsTC);
									packetList.add(aacPacket);
									packetCount++;
									int payloadSize = aacPacket.getSize();
									totalSent += payloadSize;
									reportParamsTemp[0] += payloadSize;
									reportParamsTemp[1]++;
									cursor.setAudioSampleDesc(sampleDesc);
								}
							}
						}
					}
					AMFPacket aacPacket = getFramePacket(chunkHeaderValues, sample);
					if (aacPacket != null) {
						aacPacket.setAbsTimecode(packetAbsTC);
						packetList.add(aacPacket);
						packetCount++;
						int payloadSize = aacPacket.getSize();
						totalSent += payloadSize;
						writeResults.incAudioPackets();
						// Audio and data packets reset the flag, so a batch with maxTimecode 0
						// ends only when the last packet written before the check was video.
						hitKeyframeEnd = false;
						reportParamsTemp[0] += payloadSize;
						reportParamsTemp[1]++;
					}
					break;
				}
				case IVHost.CONTENTTYPE_VIDEO:
				{
					if (!stream.isReceiveVideo()) {
						break;
					}
					if (cursor.isWaitForKeyFrame()) {
						int type = FLVUtils.getFrameType(chunkHeaderValues[3]);
						if (type != FLVUtils.FLV_KFRAME)
							break;					// don't increment sample if we haven't reached a key frame
						cursor.setWaitForKeyFrame(false);
					}

					// Frames rejected by write control are counted in slots 6 and 7 and produce no
					// packet.
					boolean sendPacket = writeControl.testVideoFrame(chunkHeaderValues[3]);

					if (sendPacket) {
						if (sampleDesc != cursor.getVideoSampleDesc()) {
							byte[] codecBytes = getVideoCodecConfig(sampleDesc);
							if (!cursor.compareAndSetVideoCodecConfig(codecBytes)) {
								AMFPacket avccPacket = buildVideoCodecPacket(chunkHeaderValues[2], codecBytes);
								if (avccPacket != null) {
									avccPacket.setAbsTimecode(packetAbsTC);
									packetList.add(avccPacket);
									packetCount++;

									int payloadSize = avccPacket.getSize();

									totalSent += payloadSize;
									writeResults.incVideoPackets();
									reportParamsTemp[2] += payloadSize;
									reportParamsTemp[3]++;
									cursor.setVideoSampleDesc(sampleDesc);

								}
							}
						}

						cursor.setLastVideoTC(packetAbsTC);
						cursor.incVideoPacketCount();

						AMFPacket avcPacket = getFramePacket(chunkHeaderValues, sample);
						if (avcPacket != null) {
							avcPacket.setAbsTimecode(packetAbsTC);
							packetList.add(avcPacket);
							packetCount++;

							int payloadSize = avcPacket.getSize();
							totalSent += payloadSize;
							writeResults.incVideoPackets();
							reportParamsTemp[2] += payloadSize;
							reportParamsTemp[3]++;
							hitKeyframeEnd = true;
						}
					} else {
						reportParamsTemp[6] += chunkHeaderValues[1];
						reportParamsTemp[7]++;
					}
					break;
				}
				case IVHost.CONTENTTYPE_DATA3:
				case IVHost.CONTENTTYPE_DATA0:
				{
					// Skip first onMetadata packet
					if (onMetadataSample >= 0 && sample == onMetadataSample) {
						break;
					}

					cursor.incDataPacketCount();
					AMFPacket scriptPacket = getFramePacket(chunkHeaderValues, sample);
					if (scriptPacket != null) {
						scriptPacket.setAbsTimecode(packetAbsTC);
						packetList.add(scriptPacket);
						packetCount++;

						int payloadSize = scriptPacket.getSize();
						totalSent += payloadSize;
						writeResults.incDataPackets();
						hitKeyframeEnd = false;
						reportParamsTemp[4] += payloadSize;
						reportParamsTemp[5]++;
					}
					break;
				}
				default:
					break;
				}

				writeResults.setLastTC(packetAbsTC);

				this.cursor.moveNextSample();

				// Same stopping rules as the byte-writing loop: one batch when maxTimecode is 0,
				// otherwise stop after reaching the limit.
				if (maxTimecode == 0) {				// generate either all packets or single key frame
					if (hitKeyframeEnd || packetCount > 20) {
						break;
					}
				} else {				// check for end timecode
					if (packetAbsTC >= maxTimecode)
						break;
				}

				continue;
			}
		} while (true);

		writeResults.setTotalSize(totalSent);

		return totalSent;
	}

	/**
	 * Builds a video config packet: a 5-byte prefix (0x17, sub type 0, three zeros), then
	 * avccBuff, which is passed to addDataEx with destination position 5. Null input gives a null
	 * packet, and callers then skip it.
	 */
	private final AMFPacket buildVideoCodecPacket(int timecode, byte[] avccBuff) {
		AMFPacket avcC = null;
		if (avccBuff != null) {
			avcC = new AMFPacket(IVHost.CONTENTTYPE_VIDEO, 0, avccBuff.length + 5);
			byte[] packetData = avcC.getData();
			packetData[0] = 0x17;
			packetData[1] = 0;	// sub codec type
			packetData[2] = 0;
			packetData[3] = 0;
			packetData[4] = 0;
			avcC.addDataEx(avccBuff, 0, 5, avccBuff.length);
		}
		return avcC;
	}

	/**
	 * Builds an audio config packet: a 0xAF, 0 prefix, then codecBuff, passed to addDataEx with
	 * destination position 2. Null input gives null.
	 */
	private final AMFPacket buildAudioCodecPacket(int timecode, byte[] codecBuff) {
		AMFPacket aacC = null;
		if (codecBuff != null) {
			aacC = new AMFPacket(IVHost.CONTENTTYPE_AUDIO, 0, codecBuff.length + 2);
			byte[] packetData = aacC.getData();
			packetData[0] = (byte) 0xAF;	// AAC, 44 kHz, 16 bit, stereo
			packetData[1] = 0;	// type
			aacC.addDataEx(codecBuff, 0, 2, codecBuff.length);
		}
		return aacC;
	}

	/**
	 * Builds one frame packet from the read-ahead bytes, with the same prefixes directOutput
	 * writes: 5 bytes for video, audioExtraSize for audio, none for data. It returns null when no
	 * bytes were found or the size is 0. Exceptions are logged, and null is returned if they occur
	 * before the packet exists.
	 */
	protected AMFPacket getFramePacket(int[] headerValues, long sample) {
		AMFPacket packet = null;
		try {
			int type = headerValues[0];

			H264ReadAheadPacket readAheadPacket = getReadAheadPacket(type, sample);

			int targetSize = 0;

			if (readAheadPacket != null) {
				targetSize = (int) readAheadPacket.getSize();
			}

			if (targetSize > 0) {
				int extraSpace = 5;
				if (type == IVHost.CONTENTTYPE_AUDIO) {
					extraSpace = audioExtraSize;
				} else if (type == IVHost.CONTENTTYPE_DATA0 || type == IVHost.CONTENTTYPE_DATA3) {
					extraSpace = 0;
				}

				packet = new AMFPacket(headerValues[0], 0, targetSize + extraSpace);
				byte[] packetData = packet.getData();

				// The first byte comes from the chunkHeaderValues field. Every caller passes that
				// same array as headerValues.
				packetData[0] = (byte) (chunkHeaderValues[3]);
				if (extraSpace > 1) {
					packetData[1] = 1;
				}
				if (extraSpace == 5) {
					// The composition offset comes from the main H264Cursor field and is written
					// as a 24-bit big-endian value.
					int ttms = cursor.getCTTSMillis();
					packetData[2] = (byte) ((ttms >> 16) & 0xFF);
					packetData[3] = (byte) ((ttms >> 8) & 0xFF);
					packetData[4] = (byte) ((ttms) & 0xFF);
				}

				byte[] audioBuffer2 = null;
				int audioBufferOffset2 = 0;
				if (readAheadPacket != null) {
					audioBuffer2 = readAheadPacket.getBuffer();

					audioBufferOffset2 = readAheadPacket.boffset;
				}

				packet.addDataEx(audioBuffer2, audioBufferOffset2, extraSpace, targetSize);
			}

		} catch (Exception e) {
			WMSLoggerFactory.getLogger(MediaReaderH264.class).error(JSON.equals("", 100 + 98) + e.toString());
			e.printStackTrace();
		}
		return packet;
	}

	/**
	 * Track index accessors. New values apply to cursors and metadata built after the change, that
	 * is, at the next open.
	 */
	public int getTrackIndexVideo() {
		return trackIndexVideo;
	}

	public void setTrackIndexVideo(int trackIndexVideo) {
		this.trackIndexVideo = trackIndexVideo;
	}

	public int getTrackIndexAudio() {
		return trackIndexAudio;
	}

	public void setTrackIndexAudio(int trackIndexAudio) {
		this.trackIndexAudio = trackIndexAudio;
	}

	public int getTrackIndexData() {
		return trackIndexData;
	}

	public void setTrackIndexData(int trackIndexData) {
		this.trackIndexData = trackIndexData;
	}

	/**
	 * The track counts are 0 while no container is open.
	 */
	public int getTrackCountVideo() {
		int count = 0;
		if (container != null)
			count = container.getMoovAtom().getVideoTrackCount();
		return count;
	}

	public int getTrackCountAudio() {
		int count = 0;
		if (container != null)
			count = container.getMoovAtom().getAudioTrackCount();
		return count;
	}

	public int getTrackCountData() {
		int count = 0;
		if (container != null)
			count = container.getMoovAtom().getDataTrackCount();
		return count;
	}

	/**
	 * The language getters return an empty string while closed and otherwise take the language
	 * from the moov atom for the given track index.
	 */
	public String getTrackLanguageAudio(int trackIndex) {
		String lang = "";
		if (container != null)
			lang = container.getMoovAtom().getAudioTrackLanguage(trackIndex);
		return lang;
	}

	public String getTrackLanguageData(int trackIndex) {
		String lang = "";
		if (container != null)
			lang = container.getMoovAtom().getDataTrackLanguage(trackIndex);
		return lang;
	}

	/**
	 * The track id getters return -1 while closed or when no track of that kind exists at the
	 * index.
	 */
	public long getTrackDataTrackId(int trackIndex) {
		long trackId = -1;
		if (container != null) {
			QTAtomtrak trak = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_DATA, trackIndex);
			if (trak != null) {
				trackId = trak.getTkhdAtom().getTrackId();
			}
		}
		return trackId;
	}

	public long getTrackAudioTrackId(int trackIndex) {
		long trackId = -1;
		if (container != null) {
			QTAtomtrak trak = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_AUDIO, trackIndex);
			if (trak != null) {
				trackId = trak.getTkhdAtom().getTrackId();
			}
		}
		return trackId;
	}

	/**
	 * The track atom getters return null while closed or when no track of that kind exists at the
	 * index.
	 */
	public QTAtomtrak getTrackDataAtom(int trackIndex) {
		QTAtomtrak trakValue = null;
		if (container != null) {
			QTAtomtrak trak = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_DATA, trackIndex);
			if (trak != null) {
				trakValue = trak;
			}
		}
		return trakValue;
	}

	public QTAtomtrak getTrackAudioAtom(int trackIndex) {
		QTAtomtrak trakValue = null;
		if (container != null) {
			QTAtomtrak trak = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_AUDIO, trackIndex);
			if (trak != null) {
				trakValue = trak;
			}
		}
		return trakValue;
	}

	public QTAtomtrak getTrackVideoAtom(int trackIndex) {
		QTAtomtrak trakValue = null;
		if (container != null) {
			QTAtomtrak trak = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_VIDEO, trackIndex);
			if (trak != null) {
				trakValue = trak;
			}
		}
		return trakValue;
	}

	public long getTrackVideoTrackId(int trackIndex) {
		long trackId = -1;
		if (container != null) {
			QTAtomtrak trak = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_VIDEO, trackIndex);
			if (trak != null) {
				trackId = trak.getTkhdAtom().getTrackId();
			}
		}
		return trackId;
	}

	/**
	 * The track width and height getters return -1 while closed or when no track exists, and
	 * otherwise read the track header.
	 */
	public long getTrackVideoWidth(int trackIndex) {
		long width = -1;
		if (container != null) {
			QTAtomtrak trak = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_VIDEO, trackIndex);
			if (trak != null) {
				width = trak.getTkhdAtom().getTrackWidth();
			}
		}
		return width;
	}

	public long getTrackVideoHeight(int trackIndex) {
		long width = -1;
		if (container != null) {
			QTAtomtrak trak = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_VIDEO, trackIndex);
			if (trak != null) {
				width = trak.getTkhdAtom().getTrackHeight();
			}
		}
		return width;
	}

	public String getTrackDataCharSet() {
		return trackDataCharSet;
	}

	public void setTrackDataCharSet(String trackDataCharSet) {
		this.trackDataCharSet = trackDataCharSet;
	}

	/**
	 * Converts one text-track sample into a serialized AMF list: a name string, then an object
	 * with fixed fields, the track index and the language. For other track types it returns null.
	 * The first two bytes give the text length. The text is added only when that length is
	 * positive and fits in the rest of the sample; for example, size 10 accepts a length of up to
	 * 8.
	 */
	@Override
	public byte[] dataDataToAMF(long sample, QTAtomtrak dataTrackAtom, byte[] data, int offset, int size) {
		byte[] sampleData = null;
		AMFDataList amfDataList = null;
		QTAtomstbl stblAtom = dataTrackAtom == null ? null : dataTrackAtom.getMdiaAtom().getMinfAtom().getStblAtom();
		if (stblAtom != null && stblAtom.getDataTrackType() == QTAtomstbl.DATATRACKTYPE_TEXT) {
			int writeOffset = 0;
			amfDataList = new AMFDataList();
			AMFDataObj amfData = new AMFDataObj();
			amfDataList.add(new AMFDataItem(JSON.equals("", -60 - 22)));
			amfDataList.add(amfData);
			String language = dataTrackAtom.getLanguageStr();
			amfData.put(Base64.endsWith(97 - 86, ""), new AMFDataItem(""));
			amfData.put(JSON.equals("", 51 * 21), new AMFDataItem(dataTrackAtom.getTrackIndex()));
			amfData.put(Base64.endsWith(794 / 202, ""), new AMFDataItem(language));
			if (size >= 2) {
				int textSize = BufferUtils.byteArrayToInt(data, offset, 2);
				writeOffset += 2;
				if (textSize <= 0 || textSize > size - writeOffset) {
					// invalid text size
				} else {
					int length = textSize;
					String str = "";
					try {
						// A charset that cannot decode leaves the string empty without any error.
						str = new String(data, offset + writeOffset, length, trackDataCharSet);
					} catch (Exception e) {
					}
					amfData.put(JSON.equals("", 5 + 104), new AMFDataItem(str));
				}
			}
		}
		// The list is serialized with the argument 0.
		if (amfDataList != null)
			sampleData = amfDataList.serialize(0);
		return sampleData;
	}

	public int getCursorType() {
		return cursorType;
	}

	public void setCursorType(int cursorType) {
		this.cursorType = cursorType;
	}

	/**
	 * Reads sample info for the audio track at the given index through metaFileStream. It returns
	 * null when the moov atom or the track is missing.
	 */
	public PlayReadySampleInfo getPlayReadyAudioTrackInfo(int trackIndex) {
		PlayReadySampleInfo prsi = null;
		QTAtommoov moovAtom = container.getMoovAtom();
		if (moovAtom != null) {
			QTAtomtrak atomTrak = moovAtom.getAudioTrack(trackIndex);
			if (atomTrak != null) {
				prsi = atomTrak.getPlayReadySampleInfo(metaFileStream, 0);
			}
		}
		return prsi;
	}

	/**
	 * Same as the audio variant, for the video track at the given index.
	 */
	public PlayReadySampleInfo getPlayReadyVideoTrackInfo(int trackIndex) {
		PlayReadySampleInfo prsi = null;
		QTAtommoov moovAtom = container.getMoovAtom();
		if (moovAtom != null) {
			QTAtomtrak atomTrak = moovAtom.getVideoTrack(trackIndex);
			if (atomTrak != null) {
				prsi = atomTrak.getPlayReadySampleInfo(metaFileStream, 0);
			}
		}

		return prsi;
	}

	/**
	 * Returns the moov atom's media info, or null when the moov atom is missing.
	 */
	public PlayReadyMediaInfo getPlayReadyInfo() {
		PlayReadyMediaInfo pri = null;
		QTAtommoov moovAtom = container.getMoovAtom();
		if (moovAtom != null) {
			pri = moovAtom.getPlayReadyInfo();
		}
		return pri;
	}

	/**
	 * Builds a caption request from the query map. The language parameter is lowercased and parsed
	 * into language IDs; if parsing throws, the request has no language settings. The filename
	 * parameter is copied as is. Absent or empty parameters leave those fields unset.
	 */
	private final TimedTextRequest parseCaptionRequest(Map<String, String> queryMap) {
		TimedTextRequest captionRequest = new TimedTextRequest();

		String languageIDStr = queryMap.get(captionLanguageQueryParameter);

		if (StringUtils.isNotEmpty(languageIDStr)) {
			languageIDStr = languageIDStr.toLowerCase();
			try {
				List languageIDs = TimedTextRequest.parseTimedTextLanguageIDs(languageIDStr);
				captionRequest.setLanguageURLRequestName(captionLanguageQueryParameter);
				captionRequest.setLanguageRequestStr(languageIDStr);
				captionRequest.setLanguageIDs(languageIDs);
			} catch (Exception e) {
			}
		}

		String filename = queryMap.get(captionFilenameQueryParameter);
		if (StringUtils.isNotEmpty(filename)) {
			captionRequest.setFilenameQueryParam(captionFilenameQueryParameter);
			captionRequest.setFilename(filename);
		}

		return captionRequest;
	}

	/**
	 * Returns the same MediaReaderEncInfo instance on every call.
	 */
	public MediaReaderEncInfo getEncInfo() {
		return encInfo;
	}
}
