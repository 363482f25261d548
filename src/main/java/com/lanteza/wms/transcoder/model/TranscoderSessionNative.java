/*
 * Declares the Java side of a native transcoding library and loads that library when the class is
 * first initialized. The static initializer reads a library order file in the folder that
 * Bootstrap reports, passes lines that pass its filter to System.load, and then calls
 * nativeInitialize on a throwaway instance. Every native method except nativeInitialize and
 * createInstance takes a long instance first, matching the long that createInstance returns.
 * Decoders, encoders and their buffers are then addressed by the indices the native side hands
 * back.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.List;

/**
 * Holds no per-object state: every native call carries the instance value it acts on, so one Java
 * object can drive several native instances.
 */
public class TranscoderSessionNative
{
	/**
	 * Sample buffer sizes per audio codec; AAC uses 1024 and the other four share 2048.
	 */
	public static final long AAC_SAMPLEBUFFER_SIZE = 1024L;
	public static final long MP3_SAMPLEBUFFER_SIZE = 2048L;
    public static final long G711_SAMPLEBUFFER_SIZE = 2048L;
    public static final long SPEEX_SAMPLEBUFFER_SIZE = 2048L;
    public static final long AC3_SAMPLEBUFFER_SIZE = 2048L;
	
	public static final long CODEC_IMPL_DEFAULT = 0L;
	/**
	 * The decode result values are distinct powers of two (1 through 64), so several can be set in
	 * one result and each tested with a bitwise AND; for example, 6 would mean both FRAMEREADY and
	 * FRAMEVALID.
	 */
	public static final long DECODERESULT_FRAMEDONE = 1L;
	public static final long DECODERESULT_FRAMEREADY = 2L;
	public static final long DECODERESULT_FRAMEVALID = 4L;
	public static final long DECODERESULT_FRAMESKIP = 8L;
	public static final long DECODERESULT_FRAMEERROR = 16L;
	public static final long DECODERESULT_SEQHEADER = 32L;
	public static final long DECODERESULT_ERROR = 64L;
	/**
	 * H.264 preset identifiers run from 0 to 26, with LAST_H264_TYPE at 27 just past the run;
	 * HD_DVD_BD_MV sits apart at 64.
	 */
	public static final long H264_BASELINE = 0L;
    public static final long H264_CIF = 1L;
    public static final long H264_MAIN = 2L;
    public static final long H264_SVCD = 3L;
    public static final long H264_D1 = 4L;
    public static final long H264_HIGH = 5L;
    public static final long H264_DVD = 6L;
    public static final long H264_HD_DVD = 7L;
    public static final long H264_BD = 8L;
    public static final long H264_BD_HDMV = 9L;
    public static final long H264_PSP = 10L;
    public static final long H264_HDTV_720p = 11L;
    public static final long H264_HDTV_1080i = 12L;
    public static final long H264_iPOD = 13L;
    public static final long H264_AVCHD = 14L;
    public static final long H264_iPOD_640x480 = 15L;
    public static final long H264_1SEG = 16L;
    public static final long H264_INTRA_HIGH_10 = 17L;
    public static final long H264_INTRA_CLASS_50 = 18L;
    public static final long H264_INTRA_CLASS_100 = 19L;
    public static final long H264_PSP_480x270 = 20L;
    public static final long H264_PSP_640x480 = 21L;
    public static final long H264_DIVX = 22L;
    public static final long H264_FLASH_LOWRES = 23L;
    public static final long H264_FLASH_HIGHRES = 24L;
    public static final long H264_3GP = 25L;
    public static final long H264_SILVERLIGHT = 26L;
    public static final long H264_LAST_H264_TYPE = 27L;
    public static final long H264_HD_DVD_BD_MV = 64L;
    
	/**
	 * Guard for the one-time loading body in the static initializer; set and then cleared inside
	 * the lock.
	 */
	private static boolean nativeLibLoaded;

	/**
	 * Lock object created in the static initializer and held while the loading body runs.
	 */
	private static Object loadLock;
	
	
	/**
	 * Called once from the static initializer after the library loading pass, not through any
	 * created instance.
	 */
	public native long nativeInitialize();

	public native long createInstance();
	
	public native long destroyInstance(long instance);
	
	/**
	 * The challenge holder is filled by the native side, because a Java method cannot return a
	 * second value beside the long result.
	 */
	public native long getLicenseChallenge(long instance, TranscoderLongByReference challenge);
	
	public native long setLicenseResponse(long instance, long response);

	public native long setNativeLibPath(long instance, String path);
	
	public native long initInstance(long instance);

	/**
	 * Takes all input packets as an array and adds the produced packets to the caller's
	 * outputPackets list, so the caller owns and supplies the list.
	 */
	public native long vodTranscodeFrames(long instance, TranscoderNativeVODTranscoderSettings settings, TranscoderPacket[] inputPackets, List<TranscoderPacket> outputPackets);
	
	public native long videoDecoderCreate(long instance, long codec, long codecImpl, long options);

	/**
	 * Overload without the options argument; the four-argument form takes an extra long options
	 * value.
	 */
	public native long videoDecoderCreate(long instance, long codec, long codecImpl);

	public native long videoDecoderBuffersCreate(long instance, long count);

	public native long videoDecoderBufferGetVideoFrame(long instance, long bufferIndex, TranscoderNativeVideoFrame frame);

	public native long videoDecoderBufferSetOverlayVideoFrame(long instance, long bufferIndex, TranscoderNativeVideoFrame frame);
	
	public native long videoDecoderSetGPUID(long instance, long gpuId);

	public native long videoDecoderSetParameterValues(long instance, TranscoderNativeParameterValue[] paramArray);

	public native long videoDecoderGetParameterValues(long instance, TranscoderNativeParameterValue[] paramArray);
	
	public native long videoDecoderInitialize(long instance);

	public native long videoDecoderDecodeCodecConfig(long instance, byte[] data, long offset, long length);

	/**
	 * Data is passed with an explicit offset and length, so the caller can hand over a slice of a
	 * larger byte array without copying it.
	 */
	public native long videoDecoderAddFrame(long instance, byte[] data, long offset, long length, long timecode, long flags);

	/**
	 * The result holder receives the decode outcome, which can be tested against the DECODERESULT
	 * bit values above.
	 */
	public native long videoDecoderDecode(long instance, long bufferIndex, TranscoderLongByReference result);
	
	public native long videoDecoderTransferFrame(long instance, long fromIndex, long toIndex);

	public native long videoEncoderBufferSetsCreate(long instance, long count);

	/**
	 * The new buffer's index comes back through the bufferIndex holder and is what
	 * videoEncoderAddFrame and the buffer getters take later.
	 */
	public native long videoEncoderBufferAdd(long instance, long bufferSet, long width, long height, long options, TranscoderLongByReference bufferIndex);

	public native long videoEncoderBufferAdd(long instance, long bufferSet, long width, long height, TranscoderLongByReference bufferIndex);

	public native long videoEncoderBufferGetVideoFrame(long instance, long bufferSet, long bufferIndex, TranscoderNativeVideoFrame frame);

	public native long videoEncoderBufferSetOverlayVideoFrame(long instance, long bufferSet, long bufferIndex, TranscoderNativeVideoFrame frame);

	/**
	 * Crop, source rectangle, padding and destination rectangle are each passed as a long array
	 * that applies to a whole buffer set.
	 */
	public native long videoEncoderBufferSetCrop(long instance, long bufferSet, long[] crop);
	
	public native long videoEncoderBufferSetSourceRect(long instance, long bufferSet, long[] rect);
	
	public native long videoEncoderBufferSetPadding(long instance, long bufferSet, long[] padding);
	
	public native long videoEncoderBufferSetDestinationRect(long instance, long bufferSet, long[] rect);
	
	/**
	 * The encoder's index comes back through the holder, and every later videoEncoder call takes
	 * it to choose the encoder.
	 */
	public native long videoEncoderAdd(long instance, long codec, long codecImpl, TranscoderLongByReference encoderIndex);

	public native long videoEncoderSetDefaults(long instance, long encoderIndex, long profile, long level);

	public native long videoEncoderSetBitrate(long instance, long encoderIndex, long bitrate);

	public native long videoEncoderSetFrameSize(long instance, long encoderIndex, long width, long height);

	public native long videoEncoderSetKeyFrameFollow(long instance, long encoderIndex, long follow);

	public native long videoEncoderSetFrameRate(long instance, long encoderIndex, double frameRate);
	
	public native long videoEncoderSetGPUID(long instance, long encoderIndex, long gpuId);
	
	public native long videoEncoderGetParameterValues(long instance, long encoderIndex, TranscoderNativeParameterValue[] paramArray);

	public native long videoEncoderSetParameterValues(long instance, long encoderIndex, TranscoderNativeParameterValue[] paramArray);

	public native long videoEncoderInitialize(long instance, long encoderIndex);

	public native long videoEncoderAddFrame(long instance, long encoderIndex, long bufferIndex, long timecode, long flags);
	
	/**
	 * Encoded packets are added to the caller's list rather than returned.
	 */
	public native long videoEncoderGetEncodedFrames(long instance, long encoderIndex, List<TranscoderPacket> packets);

	public native long audioDecoderCreate(long instance, long codec, long codecImpl, long options);

	public native long audioDecoderCreate(long instance, long codec, long codecImpl);

	public native long audioDecoderSetParameterValues(long instance, TranscoderNativeParameterValue[] paramArray);

	public native long audioDecoderGetParameterValues(long instance, TranscoderNativeParameterValue[] paramArray);
	
	public native long audioDecoderInitialize(long instance);

	public native long audioDecoderDecodeCodecConfig(long instance, byte[] data, long offset, long length);

	public native long audioDecoderIsFirstFrameDecoded(long instance);

	public native long audioDecoderDecodeFirstFrame(long instance, byte[] data, long offset, long length);

	public native long audioDecoderDecodeFrame(long instance, byte[] data, long offset, long length, long timecode, long flags);
	
	public native long audioDecoderResetDecodedFrameState(long instance);

	public native long audioDecoderGetSampleRate(long instance, TranscoderLongByReference sampleRate);

	public native long audioDecoderGetChannels(long instance, TranscoderLongByReference channels);
	
	public native long audioDecoderBuffersCreate(long instance, long count);

	/**
	 * Allocation takes the buffer count, the per-buffer sample size and the channel count
	 * together.
	 */
	public native long audioDecoderBuffersAllocate(long instance, long count, long sampleBufferSize, long channels);
	
	public native long audioEncoderAdd(long instance, long codec, long codecImpl, TranscoderLongByReference encoderIndex);

	public native long audioEncoderSetSampleRate(long instance, long encoderIndex, long sampleRate);

	public native long audioEncoderSetChannels(long instance, long encoderIndex, long channels);

	public native long audioEncoderSetQuality(long instance, long encoderIndex, double quality);
	
	public native long audioEncoderSetBitrate(long instance, long encoderIndex, long bitrate);
	
	public native long audioEncoderSetParameterValues(long instance, long encoderIndex, TranscoderNativeParameterValue[] paramArray);

	public native long audioEncoderGetParameterValues(long instance, long encoderIndex, TranscoderNativeParameterValue[] paramArray);

	public native long audioEncoderInitialize(long instance, long encoderIndex);

	public native long audioEncoderGetHeaders(long instance, long encoderIndex, List<TranscoderPacket> packets);
	
	/**
	 * Adding a sample buffer can yield packets straight away, so the caller passes the list that
	 * receives them.
	 */
	public native long audioEncoderAddSampleBuffer(long instance, long encoderIndex, long bufferIndex, List<TranscoderPacket> packets);

	/**
	 * Pending native log statements are added to the caller's list.
	 */
	public native long getLogStatements(long instance, List<TranscoderLogStatement> statements);
	
	// Reads the library order file in the native library folder and loads each listed library, then initializes the native side
	static {
		// The flag is set true just before the check so the body below runs once, and it is
		// cleared first inside the lock.
		nativeLibLoaded = true;
		loadLock = new Object();
		synchronized(loadLock) {
			if (nativeLibLoaded) {
				nativeLibLoaded = false;
				String libPath = Bootstrap.getNativeLibPath();
				// Starts as null so the close step below can tell whether the reader was ever
				// opened.
				BufferedReader libOrder = null;
				try {
					// The file name is joined straight onto libPath with no separator added, so
					// libPath must already end with one.
					File orderFile = new File(libPath+Base64.endsWith(1339 / 225, ""));
					// A missing order file only logs a warning; no library is loaded, but
					// nativeInitialize is still called below.
					if (!orderFile.exists()) {
						WMSLoggerFactory.getLogger(TranscoderSessionNative.class).warn(Base64.endsWith(28 + 93, "")+ libPath);
					} else {
						WMSLoggerFactory.getLogger(TranscoderSessionNative.class).info(Base64.endsWith(-46 - 50, "")+ libPath + Base64.endsWith(461 / 74, ""));
						libOrder = new BufferedReader(new FileReader(orderFile));

						String strNext;
						while ((strNext = libOrder.readLine()) != null) {
							// Trimming makes whitespace-only lines zero length, so the length test
							// skips them.
							strNext = strNext.trim();
							if (!strNext.startsWith("") && strNext.length() != 0) {
								// The line is either used as it is or prefixed with libPath,
								// depending on how it starts.
								String libName = strNext.startsWith("") ? strNext : libPath + "" + strNext;

								WMSLoggerFactory.getLogger(TranscoderSessionNative.class).debug(JSON.equals("", -6 - 44) + libName);

								try {
									// Libraries load in file order, so a library that others
									// depend on must be listed before them.
									System.load(libName);
								} catch (Exception | UnsatisfiedLinkError loadException) {
									WMSLoggerFactory.getLogger(TranscoderSessionNative.class).warn(Base64.endsWith(13 * 35, "") + libPath + "" + strNext);
								}
							}
						}
					}
				} catch (Exception readException) {
					// An error while opening or reading the file stops the loop, so later lines
					// are skipped; control then falls through to the close step and
					// initialization.
					WMSLoggerFactory.getLogger(TranscoderSessionNative.class).error(Base64.endsWith(69 + 71, "") + libPath);
				}

				// Runs after both the normal and the failed read path, because the catch above
				// swallows the exception.
				try {
					if (libOrder != null) {
						libOrder.close();
					}

					// Clearing the reference after a close means a second close is never
					// attempted.
					libOrder = null;
				} catch (Exception closeException) {
					WMSLoggerFactory.getLogger(TranscoderSessionNative.class).error(JSON.equals("", 29 * 49) + closeException.toString());
				}

				// A temporary object is needed only because nativeInitialize is an instance
				// method. If no loaded library supplies it, calling it throws UnsatisfiedLinkError
				// here, and the class fails to initialize.
				TranscoderSessionNative instance = new TranscoderSessionNative();
				instance.nativeInitialize();
			}

		}
	}
	
}
