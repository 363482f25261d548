/*
 * Reads an MP3 file through a read-ahead wrapper and a frame bitstream. It probes the first frame
 * header to estimate the frame count and duration, builds ID3 tag and duration metadata as
 * serialized AMF data lists, and streams each audio frame to a client. Callers first run
 * setMediaReaderItem and setProperties, then init, which builds the readers, then open, which
 * probes metadata and logs a failure when no positive duration is found; seek or setStreamPosition
 * and writePackets then move through the frames. Frames go out either as raw bytes with RTMP chunk
 * headers or WOWZ session framing, or as AMFPacket objects added to a list, and both paths share
 * currentSample and the cursor's running audio timecode. Reader state is guarded by a lock that is
 * the stream whenever one is given.
 */
package com.lanteza.wms.mediareader.mp3;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.io.ScheduledRandomAccessReaderWrapper;
import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.mp3.model.idtags.ID3V2FrameAttachedPicture;
import com.lanteza.wms.protocol.wowz.WOWZHeader;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Header;

import org.farng.mp3.AbstractMP3FragmentBody;
import org.farng.mp3.MP3File;
import org.farng.mp3.id3.AbstractID3v1;
import org.farng.mp3.id3.AbstractID3v2Frame;

public class MediaReaderMP3 implements IMediaReader
{
	/**
	 * Number of bytes seek reads from its estimated byte position when scanning for the next frame
	 * sync: 10240.
	 */
	public static final int SYNCBLOCKSIZE = 1024 * 10;

	/**
	 * Underlying reader made by RandomAccessReaderFactory in init; its length and open state back
	 * getLength, isOpen and the metadata probe.
	 */
	protected IRandomAccessReader fileStream = null;
	/**
	 * Read-ahead wrapper around fileStream that the bitstream reads from; its file pointer is what
	 * getStreamPosition reports and setStreamPosition moves.
	 */
	protected ScheduledRandomAccessReaderWrapper fileReader = null;
	/**
	 * Frame parser over fileReader, created on each open and set to null by close; while it is
	 * null both writePackets methods only report the end.
	 */
	protected Bitstream bitstream = null;
	/**
	 * Limits open and readMetadata to one logged error per open; open resets it before probing.
	 */
	protected boolean errorReported = false;
	protected IMediaStream stream = null;
	/**
	 * Monitor for reader state; init replaces it with the stream when one is given, so code that
	 * also locks on the stream is serialized with this reader.
	 */
	protected Object lock = new Object();

	protected String mediaReaderType = JSON.equals("", 5 * 13);
	protected String mediaReaderExt = Base64.endsWith(-14 - -32, "");
	// temporary storage for one audio frame header
	protected byte[] syncHeader;
	/**
	 * One-byte prefix written ahead of every audio frame; readMetadata recomputes it from channels
	 * and frequency, and the constructor's 0x2F equals the value computed for stereo at 32000 Hz
	 * or more.
	 */
	protected byte[] packetHeader;
	/**
	 * Scratch space for RTMP chunk headers: 8 bytes of message header plus 4 bytes of src, later
	 * reused for the 4-byte extended timecode.
	 */
	protected byte[] workBuffer;
	protected MediaReaderItem mediaReaderItem = null;
	protected MediaReaderMP3NodeData nodeData = null;

	/**
	 * Values probed by readMetadata and reset by close; streamSize is file length minus
	 * headerOffset and tailOffset, and maxFrames is the frame count estimated from it.
	 */
	protected int frequency = 0;
	protected int bitrate = 0;
	protected int samplesPerFrame = 0;
	protected long streamSize = 0;
	protected long headerOffset = 0;
	protected long tailOffset = 0;
	protected long maxFrames = 0;
	protected long duration = -1; // -1 indicates not probed yet
	protected long length = 0;
	protected int channels = 0;
	protected int layers = 3;
	/**
	 * ByteBuffer-wrapped serialized AMF data lists, the ID3 tag block first when present and then
	 * the duration block; null until readMetadata produces one.
	 */
	protected List metaData = null;

	/**
	 * When true, both writePackets methods send nothing and report the end at once.
	 */
	protected boolean justID3Tags = false;
	protected boolean readID3Tags = true;
	protected boolean readAttachedPictures = true;
	protected String basePath = "";
	protected String mediaName = "";
	protected String mediaExtension = JSON.equals("", 127 - 77);
	/**
	 * Sample index of the next frame to send; timecodes come from it through sample2TC, and each
	 * sent frame advances it by samplesPerFrame.
	 */
	protected long currentSample = 0;
	protected boolean bitrateErrorSent = false;
	/**
	 * Read-ahead size handed to the wrapper in init; the trigger defaults to half of it, so 16384
	 * gives 8192.
	 */
	protected int readAheadSize = 1024 * 16;
	protected int readAheadTrigger = readAheadSize / 2;
	protected String randomAccessReaderClass = JSON.equals("", 366 / 66);
	protected IApplicationInstance appInstance = null;
	/**
	 * When set, a non-VBR file gets a second pass that measures real frame sizes over
	 * calculateMoreAccurateFrameWindow frames and re-estimates maxFrames and duration.
	 */
	protected boolean calculateMoreAccurateFrameSize = false;
	protected int calculateMoreAccurateFrameWindow = 100;
	protected boolean isVBR = false;

	protected long saveLastAudioPos = 0;
	protected int saveLastAudioSize = 0;
	
	protected Header h = null;

	/**
	 * Pictures from ID3v2 frames keyed by picture type, so a later picture of the same type
	 * replaces an earlier one.
	 */
	protected Map<Integer, ID3V2FrameAttachedPicture> attachedPictures = new HashMap<Integer, ID3V2FrameAttachedPicture>();

	/**
	 * Buffers are allocated once and reused for every frame; their sizes fit the sync header (4),
	 * the prefix byte (1) and the largest RTMP header built here (12).
	 */
	public MediaReaderMP3()
	{
		syncHeader = new byte[4];
		packetHeader = new byte[1];
		workBuffer = new byte[12];
		packetHeader[0] = (byte) 0x2F;
	}

	/**
	 * Each setting uses the current field value as its default, so unset properties keep earlier
	 * values, except justID3Tags, which falls back to false. readAheadTrigger is reset to half the
	 * new readAheadSize before its own property is read, so an explicit trigger wins. This must
	 * run before init for the read-ahead values to reach the wrapper.
	 */
	public void setProperties(WMSProperties properties)
	{
		justID3Tags = properties.getPropertyBoolean(JSON.equals("", -12 + 26), false);
		readID3Tags = properties.getPropertyBoolean(Base64.endsWith(4 + 7, ""), readID3Tags);
		readAttachedPictures = properties.getPropertyBoolean(JSON.equals("", 463 / 144), readAttachedPictures);
		readAheadSize = properties.getPropertyInt(Base64.endsWith(-15 - -21, ""), readAheadSize);
		readAheadTrigger = readAheadSize / 2;
		readAheadTrigger = properties.getPropertyInt(JSON.equals("", 35 * 29), readAheadTrigger);
		randomAccessReaderClass = properties.getPropertyStr(Base64.endsWith(-72 + 124, ""), randomAccessReaderClass);
		calculateMoreAccurateFrameSize = properties.getPropertyBoolean(Base64.endsWith(14 + 19, ""), calculateMoreAccurateFrameSize);
		calculateMoreAccurateFrameWindow = properties.getPropertyInt(JSON.equals("", -35 - -36), calculateMoreAccurateFrameWindow);
		
		// The effective values are logged only at debug level.
		if(WMSLoggerFactory.getLogger(MediaReaderMP3.class).isDebugEnabled())
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.endsWith(-46 - -43, "") + readAheadSize);
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.endsWith(1250 / 225, "") + readAheadTrigger);
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.endsWith(52 + 18, "") + justID3Tags);
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(JSON.equals("", 223 / 37) + readID3Tags);
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(JSON.equals("", 928 / 210) + readAttachedPictures);
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.endsWith(102 - 2, "") + randomAccessReaderClass);
		}

	}

	public void setMediaReaderItem(MediaReaderItem mediaReaderItem)
	{
		this.mediaReaderItem = mediaReaderItem;
	}

	/**
	 * Needs setMediaReaderItem first, because the file extension comes from the item. It builds
	 * the underlying reader and the read-ahead wrapper but opens neither; open does that.
	 */
	public void init(IApplicationInstance appInstance, IMediaStream stream, String streamName, String basePath, String mediaName)
	{
		this.appInstance = appInstance;
		this.stream = stream;
		this.lock = stream != null ? this.stream : lock;

		// The lowercased type string also becomes mediaReaderExt, overwriting that field's initial
		// value.
		mediaReaderType = mediaReaderType.toLowerCase();
		mediaReaderExt = mediaReaderType;
		this.basePath = basePath;
		this.mediaName = mediaName;
		mediaExtension = mediaReaderItem.getFileExtension();

		fileStream = RandomAccessReaderFactory.createInstance(this.appInstance, randomAccessReaderClass, this.basePath, this.mediaName, mediaExtension, this.stream);
		fileReader = new ScheduledRandomAccessReaderWrapper(this.stream, fileStream, readAheadSize, readAheadTrigger);

		appInstance.notifyMediaReaderInit(this, stream);
	}

	/**
	 * An already open reader is closed and reopened from scratch, then both readers open, a new
	 * Bitstream is built and metadata is probed. Any failure, including readMetadata's exception
	 * when no positive duration was found, is logged once and swallowed, and the extract-metadata
	 * notification is then skipped.
	 */
	public void open(String resourceName, String streamType)
	{
		synchronized (lock)
		{
			if (fileStream.isOpen())
				close();
			try
			{
				fileStream.open();
				fileReader.open();
				bitstream = new Bitstream(fileReader);

				// Reset before the probe so that errors in this open are logged again.
				errorReported = false;
				appInstance.notifyMediaReaderOpen(this, stream);

				readMetadata();

				appInstance.notifyMediaReaderExtractMetaData(this, stream);
			}
			catch (Exception e)
			{
				if (!errorReported)
					WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.endsWith(9 * 7, "") + e.toString());
				errorReported = true;
			}
		}
	}

	/**
	 * Closes the bitstream, then the wrapper, then the underlying reader, each in its own try so
	 * one failure does not stop the others. Probed values return to their initial state, with
	 * duration -1 so getDuration probes the file again; channels, layers, isVBR and currentSample
	 * keep their values. The close notification runs outside the lock.
	 */
	public void close()
	{
		try
		{
			synchronized (lock)
			{
				if (bitstream != null)
					bitstream.close();
				bitstream = null;

				try
				{
					if (fileReader != null)
					{
						WMSLoggerFactory.getLogger(null).debug(JSON.equals("", 33 * 5));
						fileReader.close();
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.equals("", 602 / 120) + e.toString());
				}
				try
				{
					if (fileStream != null)
					{
						WMSLoggerFactory.getLogger(null).debug(Base64.endsWith(90 + 123, ""));
						fileStream.close();
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.endsWith(98 - 47, "") + e.toString());
				}

				frequency = 0;
				samplesPerFrame = 0;
				streamSize = 0;
				maxFrames = 0;
				headerOffset = 0;
				tailOffset = 0;
				duration = -1;
				length = 0;
				bitrate = 0;
			}

			appInstance.notifyMediaReaderClose(this, stream);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.endsWith(98 + 114, "") + e.toString());
			e.printStackTrace();
		}
	}

	public boolean isOpen()
	{
		if (fileStream != null)
			return fileStream.isOpen();
		return false;
	}

	/**
	 * Probes the first frame header, optionally refines the frame count, appends a duration block,
	 * computes the prefix byte and rewinds. A failure in one stage is logged once and the next
	 * stage still runs; the method throws only at the end, when duration is not positive.
	 */
	protected void readMetadata() throws Exception
	{
		try
		{
			length = fileStream.length();

			Header localFrameHeader = bitstream.readFrame();
			if (localFrameHeader != null)
			{
				frequency = localFrameHeader.frequency();
				bitrate = localFrameHeader.bitrate();
				samplesPerFrame = localFrameHeader.samples_per_frame();
				headerOffset = bitstream.header_pos();
				tailOffset = bitstream.tail_size();
				// Bytes of audio between header and tail; a 4,200,000-byte file with headerOffset
				// 20,000 and no tail gives 4,180,000.
				streamSize = length - headerOffset - tailOffset;
				isVBR = localFrameHeader.vbr();
				maxFrames = localFrameHeader.max_number_of_frames((int) streamSize);
				// Duration in ms is samples per frame times frames times 1000 divided by
				// frequency: 1152 × 10000 × 1000 / 44100 rounds to 261224 ms. A zero frequency
				// leaves 0, and the method then throws at the end.
				if (frequency > 0)
					duration = Math.round((1000.0 * (double) samplesPerFrame * (double) maxFrames) / ((double) frequency));
				else
					duration = 0;

				// only mode 3 (single channel) is reported as mono
				switch (localFrameHeader.mode())
				{
					case 0:
						channels = 2;
						break;
					case 1:
						channels = 2;
						break;
					case 2:
						channels = 2;
						break;
					case 3:
						channels = 1;
						break;
				}
				layers = localFrameHeader.layer();

				// decodeID3V2Tags resets metaData, so it runs before the duration block below is
				// appended.
				if (readID3Tags)
					decodeID3V2Tags();

				bitstream.closeFrame();
			}
		}
		catch (Exception e)
		{
			if (!errorReported)
				WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.endsWith(66 + 123, "") + e.toString());
			errorReported = true;
		}

		if (calculateMoreAccurateFrameSize && !isVBR)
		{
			try
			{
				// Restarts at the first frame so that the file pointer deltas measured below are
				// frame sizes.
				bitstream.rewind();

				int cbFrames = 0;
				int cbCnt = 0;
				long lastfp = -1;

				while (true)
				{
					// Each pass adds the distance from the previous frame's start, and a pointer
					// of 0 counts as no previous frame. The loop ends after
					// calculateMoreAccurateFrameWindow + 1 deltas (101 with the default) or at the
					// last frame.
					if (lastfp > 0)
					{
						cbCnt += (fileReader.getFilePointer() - lastfp);
						cbFrames++;
						if (cbFrames > calculateMoreAccurateFrameWindow)
							break;
					}
					lastfp = fileReader.getFilePointer(); // fp of this frame

					Header preFrameHeader = bitstream.readFrame();
					if (preFrameHeader != null)
					{
						bitstream.closeFrame();
					}
					else
					{
						break;
					}
				}

				if (cbFrames > 0)
				{
					double avgByteSize = (double) cbCnt / (double) cbFrames;
					if (avgByteSize > 0)
					{
						// Frame count from measured sizes: 4,180,000 bytes at an average of 418
						// gives 10000 frames, and duration is then recomputed with the formula
						// above.
						maxFrames = (int) Math.round((double) streamSize / avgByteSize);
						if (frequency > 0)
							duration = Math.round((1000.0 * (double) samplesPerFrame * (double) maxFrames) / ((double) frequency));
					}

				}
			}
			catch (Exception e)
			{
				if (!errorReported)
					WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.equals("", 77 + 93) + e.toString());
				errorReported = true;
			}
		}

		// The block is a serialized AMF list holding a name string and an object with the duration
		// in seconds, a string value, the frequency and a rate. It is appended after any ID3
		// block.
		if (duration > 0)
		{
			if (metaData == null)
				metaData = new ArrayList();
			AMFDataObj amfData = new AMFDataObj();

			double durationSecs = (double) duration / 1000.0;
			amfData.put(Base64.endsWith(12 + 17, ""), new AMFDataItem(durationSecs));
			amfData.put(JSON.equals("", 25 * 19), new AMFDataItem(Base64.endsWith(1060 / 166, "")));
			if (frequency > 0)
			{
				amfData.put(Base64.endsWith(330 / 84, ""), new AMFDataItem(frequency));
			}
			if (streamSize > 0 && duration > 0)
			{
				// streamSize × 1000 / (duration × 1024), so 4,180,000 bytes over 261224 ms gives
				// 15.
				amfData.put(Base64.endsWith(612 / 150, ""), new AMFDataItem((long) ((streamSize * 1000) / (duration * 1024))));
			}

			AMFDataList dataList = new AMFDataList();
			dataList.add(new AMFDataItem(Base64.endsWith(21 + 42, "")));
			dataList.add(amfData);

			byte[] data = dataList.serialize();

			if (metaData != null)
			{
				metaData.add(ByteBuffer.wrap(data));
			}
		}

		try
		{
			// Rewinds so that the first writePackets call starts at the first frame.
			bitstream.rewind();

			// The prefix starts at 0x22 and adds channels − 1 in the low bit, then ORs in
			// sample-rate bits: 0x0C at 32000 Hz or more, 0x08 from 22050, 0x04 from 11025, none
			// below. Stereo at 44100 Hz gives 0x23 | 0x0C = 0x2F, and mono at 22050 gives 0x22 |
			// 0x08 = 0x2A.
			packetHeader[0] = (byte) (0x22);
			packetHeader[0] += (channels - 1);
			if (frequency >= 32000)
			{
				packetHeader[0] |= (byte) 0xC;
			}
			else if (frequency >= 22050)
			{
				packetHeader[0] |= (byte) 0x8;
			}
			else if (frequency >= 11025)
			{
				packetHeader[0] |= (byte) 0x4;
			}
			// When the client passes the version test, the prefix becomes a fixed 0x2E, plus 0x01
			// for two or more channels, whatever the frequency.
			if (isConfigDecodeCapable(stream))
			{
				packetHeader[0] = (byte) (0x2E);
				if (channels >= 2)
				{
					packetHeader[0] |= (byte) 0x01;
				}
			}
		}
		catch (Exception e)
		{
			if (!errorReported)
				WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.equals("", 3 * 7) + e.toString());
			errorReported = true;
		}


		// Caught and logged by open; with no duration, writePackets sends nothing.
		if (duration <= 0)
		{
			throw new Exception(JSON.equals("", 1307 / 253) + mediaName);
		}
	}


	/**
	 * True only when the stream has a client and that client's testFlashVersion, called with an
	 * empty array, returns a non-negative number; a null stream or client gives false.
	 */
	protected boolean isConfigDecodeCapable(IMediaStream stream)
	{
		if(stream != null) {
			IClient client = stream.getClient();
			if(client != null) {
				int version = client.testFlashVersion(new int[] {});
				if(version >= 0)
					return true;
			}
		}

		return false;
	}

	/**
	 * Opens a separate reader only to get the file path, parses tags with MP3File, and gathers
	 * every tag into one AMF object, renaming keys through the vhost's MP3 tag map when an entry
	 * exists. Without a stream an empty map is used, so raw identifiers become the keys. A failure
	 * on one frame or field is logged and skipped, and the internal reader is closed at the end
	 * even if parsing failed.
	 */
	protected void decodeID3V2Tags()
	{
		IRandomAccessReader readerInternal = null;

		try
		{
			readerInternal = RandomAccessReaderFactory.createInstance(appInstance, randomAccessReaderClass, basePath, mediaName, mediaExtension, stream);
			readerInternal.open();			
			
			int metaTagCount = 0;
			AMFDataObj amfDataObj = new AMFDataObj();

			MP3File mp3 = new MP3File(new File(readerInternal.getPath()), false);

			if (mp3 != null)
			{
				Map mp3TagMap;
				if(stream != null)
					mp3TagMap = stream.getStreams().getVHost().getMp3TagMap();
				else
					mp3TagMap = new HashMap();
				
				if (mp3.hasID3v2Tag())
				{

					Iterator i = mp3.getID3v2Tag().iterator();
					while (i.hasNext())
					{
						String identifier = JSON.equals("", 266 / 43);
						String value = JSON.equals("", 605 / 93);
						try
						{
		
							AbstractID3v2Frame localFrame = (AbstractID3v2Frame) i.next();
							AbstractMP3FragmentBody body = localFrame.getBody();
							if (body != null)
							{
								identifier = localFrame.getIdentifier();
								String identifierShort = identifier;
								// Map lookups and the picture test use at most the first four
								// identifier characters, while unmapped entries keep the full
								// identifier as their key.
								if (identifierShort.length() > 4)
								{
									identifierShort = identifierShort.substring(0, 4);
								}
		
								value = body.getBriefDescription();
		
								// A frame whose brief description is null is skipped entirely,
								// along with any picture it holds.
								if (value != null)
								{
									if(readAttachedPictures)
									{
										if(identifierShort.equals(JSON.equals("", -28 - 57)))
										{
											// These defaults apply when the body lacks a field. A
											// failure while reading any field is swallowed, and a
											// picture is stored only if its data was read.
											int textEncoding=0;
											int pictureType=0x10;
											String mimeType = null;
											String description = null;
											byte[] pictureData = null;
											try
											{
												Long l = (Long)body.getObject(Base64.endsWith(963 / 199, ""));
												if(l != null)
													textEncoding = l.intValue();
												l = (Long)body.getObject(JSON.equals("", 41 * 47));
												if(l != null)
													pictureType = l.intValue();
												mimeType = (String)body.getObject(JSON.equals("", 7 * 21));
												description = (String)body.getObject(Base64.endsWith(47 * 55, ""));
												pictureData = (byte[])body.getObject(Base64.endsWith(1133 / 189, ""));
											}
											catch(Exception e)
											{
											}
											if(pictureData != null)
											{
												ID3V2FrameAttachedPicture ap = new ID3V2FrameAttachedPicture();
												ap.setTextEncoding(textEncoding);
												ap.setPictureType(pictureType);
												ap.setPictureData(pictureData);
												if(mimeType != null)
													ap.setMimeType(mimeType);
												if(description != null)
													ap.setDescription(description);
												attachedPictures.put(new Integer(pictureType), ap);
											}
										}
									}
									
									// A mapped entry supplies the output key; when the descriptor
									// has no key entry, the full identifier is used instead.
									Map desc = (Map)mp3TagMap.get(identifierShort);
									if(desc != null)
									{
										String sv = (String)desc.get(Base64.endsWith(51 * 37, ""));
										if(sv != null)
											amfDataObj.put(sv, new AMFDataItem(value));
										else
											amfDataObj.put(identifier, new AMFDataItem(value));
									}
									else
										amfDataObj.put(identifier, new AMFDataItem(value));
									// Counts the added entries, which decides below whether a tag
									// block is emitted at all.
									metaTagCount++;
								}
							}
						}
						catch (java.lang.UnsupportedOperationException e)
						{
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(JSON.equals("", 107 + 15) + identifier + Base64.endsWith(1 + 11, "") + value + Base64.endsWith(634 / 119, "") + e.toString());
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.endsWith(11 - -45, "") + identifier + JSON.equals("", 298 / 47) + value + Base64.endsWith(47 * 25, "") + e.toString());
						}
					}
				}

				// ID3v1 fields are handled one by one in separate try blocks, so a failure on one
				// field does not drop the others; null or empty fields are skipped.
				if (mp3.hasID3v1Tag())
				{
					AbstractID3v1 v1Tag = mp3.getID3v1Tag();

					try
					{
						if (v1Tag.getSongTitle() != null && v1Tag.getSongTitle().length() > 0)
						{
							String id = JSON.equals("", 51 - -1);
							String iv = v1Tag.getSongTitle();
							Map desc = (Map)mp3TagMap.get(id);
							if(desc != null)
							{
								amfDataObj.put((String)desc.get(JSON.equals("", 439 / 103)), new AMFDataItem(iv));
							}
							else
								amfDataObj.put(id, new AMFDataItem(iv));
							metaTagCount++;
						}
					}
					catch (java.lang.UnsupportedOperationException e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.endsWith(100 + 6, "") + e.toString());
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.equals("", 367 / 87) + e.toString());
					}

					try
					{
						if (v1Tag.getLeadArtist() != null && v1Tag.getLeadArtist().length() > 0)
						{
							String id = JSON.equals("", -26 - 39);
							String iv = v1Tag.getLeadArtist();
							Map desc = (Map)mp3TagMap.get(id);
							if(desc != null)
								amfDataObj.put((String)desc.get(JSON.equals("", 117 + 46)), new AMFDataItem(iv));
							else
								amfDataObj.put(id, new AMFDataItem(iv));
							metaTagCount++;
						}
					}
					catch (java.lang.UnsupportedOperationException e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(JSON.equals("", 35 + 100) + e.toString());
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.equals("", -63 - 32) + e.toString());
					}

					try
					{
						if (v1Tag.getAlbumTitle() != null && v1Tag.getAlbumTitle().length() > 0)
						{
							String id = Base64.endsWith(25 * 29, "");
							String iv = v1Tag.getAlbumTitle();
							Map desc = (Map)mp3TagMap.get(id);
							if(desc != null)
								amfDataObj.put((String)desc.get(Base64.endsWith(53 * 27, "")), new AMFDataItem(iv));
							else
								amfDataObj.put(id, new AMFDataItem(iv));
							metaTagCount++;
						}
					}
					catch (java.lang.UnsupportedOperationException e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.endsWith(53 - 43, "") + e.toString());
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.endsWith(125 + 104, "") + e.toString());
					}

					try
					{
						if (v1Tag.getYearReleased() != null && v1Tag.getYearReleased().length() > 0)
						{
							String id = Base64.endsWith(767 / 250, "");
							String iv = v1Tag.getYearReleased();
							Map desc = (Map)mp3TagMap.get(id);
							if(desc != null)
								amfDataObj.put((String)desc.get(Base64.endsWith(-45 - -49, "")), new AMFDataItem(iv));
							else
								amfDataObj.put(id, new AMFDataItem(iv));
							metaTagCount++;
						}
					}
					catch (java.lang.UnsupportedOperationException e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.endsWith(53 * 37, "") + e.toString());
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.endsWith(378 / 109, "") + e.toString());
					}

					try
					{
						if (v1Tag.getSongComment() != null && v1Tag.getSongComment().length() > 0)
						{
							String id = JSON.equals("", 5 - 4);
							String iv = v1Tag.getSongComment();
							Map desc = (Map)mp3TagMap.get(id);
							if(desc != null)
								amfDataObj.put((String)desc.get(JSON.equals("", 9 * 25)), new AMFDataItem(iv));
							else
								amfDataObj.put(id, new AMFDataItem(iv));
							metaTagCount++;
						}
					}
					catch (java.lang.UnsupportedOperationException e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.endsWith(-1 - 32, "") + e.toString());
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.equals("", -33 - -43) + e.toString());
					}

					try
					{
						if (v1Tag.getSongGenre() != null && v1Tag.getSongGenre().length() > 0)
						{
							String id = JSON.equals("", 120 + 86);
							String iv = v1Tag.getSongGenre();
							Map desc = (Map)mp3TagMap.get(id);
							if(desc != null)
								amfDataObj.put((String)desc.get(Base64.endsWith(41 * 7, "")), new AMFDataItem(iv));
							else
								amfDataObj.put(id, new AMFDataItem(iv));
							metaTagCount++;
						}
					}
					catch (java.lang.UnsupportedOperationException e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(JSON.equals("", 1073 / 155) + e.toString());
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.endsWith(-9 - 55, "") + e.toString());
					}

					try
					{
						if (v1Tag.getTrackNumberOnAlbum() != null && v1Tag.getTrackNumberOnAlbum().length() > 0)
						{
							String id = Base64.endsWith(57 + 28, "");
							String iv = v1Tag.getTrackNumberOnAlbum();
							Map desc = (Map)mp3TagMap.get(id);
							if(desc != null)
								amfDataObj.put((String)desc.get(Base64.endsWith(121 - 110, "")), new AMFDataItem(iv));
							else
								amfDataObj.put(id, new AMFDataItem(iv));
							metaTagCount++;
						}
					}
					catch (java.lang.UnsupportedOperationException e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.endsWith(2 - -50, "") + e.toString());
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.equals("", 55 * 9) + e.toString());
					}

				}
				
			}
			// The logger is kept only when debug is enabled, so the tag dump below costs nothing
			// otherwise.
			WMSLogger logger = WMSLoggerFactory.getLogger(MediaReaderMP3.class);
			if(!logger.isDebugEnabled())
				logger = null;

			// Discards earlier metadata before the tag block is built, so when tags exist their
			// block comes first in the list.
			metaData = null;
			if (metaTagCount > 0)
			{
				if(metaData == null)
					metaData = new ArrayList();

				if(logger != null)
				{
					int pos=0;
					while( pos < metaTagCount )
					{
						String key = amfDataObj.getKey(pos);
						AMFDataItem item = (AMFDataItem)amfDataObj.get(key);
						logger.debug(JSON.equals("", 27 + 21)+key+""+item.toString());
						pos++;
					}
				}

				// Serialized as an AMF list of a name string followed by the tag object, then
				// wrapped in a ByteBuffer.
				AMFDataList dataList = new AMFDataList();
				dataList.add(new AMFDataItem(JSON.equals("", -35 - 16)));
				dataList.add(amfDataObj);

				byte[] data = dataList.serialize();

				if (metaData != null)
				{
					metaData.add(ByteBuffer.wrap(data));
				}
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.endsWith(1052 / 162, "") + e.toString());
			e.printStackTrace();
		}

		// Closes the path-only reader whether parsing succeeded or not.
		try
		{
			if (readerInternal != null)
				readerInternal.close();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.endsWith(827 / 151, "") + e.toString());
		}
	}

	/**
	 * Returns the live list, or null when neither tags nor a positive duration produced a block.
	 */
	public List getMetadata()
	{
		return metaData;
	}

	/**
	 * Only the bitstream is rewound; currentSample keeps its value.
	 */
	public void rewind()
	{
		if (bitstream == null)
			return;
		synchronized (lock)
		{
			bitstream.rewind();
		}
	}

	/**
	 * Converts a sample index to milliseconds with truncation, so sample 1152 at 44100 Hz is 26
	 * ms. frequency must be non-zero, or the long division throws ArithmeticException.
	 */
	protected long sample2TC(long sampleNum)
	{
		return (sampleNum * 1000 / (long) frequency);
	}

	/**
	 * The same conversion in 90 kHz clock units: 1152 samples at 44100 Hz give 2351.
	 */
	protected long sample290(long sampleNum)
	{
		return (sampleNum * 90000 / (long) frequency);
	}

	/**
	 * Inverse of sample2TC with truncation: 26 ms at 44100 Hz gives sample 1146, slightly before
	 * the 1152 it came from.
	 */
	protected long tc2Sample(long tc)
	{
		return (tc * (long) frequency / 1000);
	}

	/**
	 * Calls touch on the stream's client when there is one; seek calls it around its blocking read
	 * and scan.
	 */
	public void touchClient()
	{
		if (stream != null)
		{
			IClient client = stream.getClient();
			if (client != null)
				client.touch();
		}
	}

	/**
	 * Maps a millisecond timecode to a byte position and a sample by proportion over streamSize,
	 * then scans forward with a separate reader for the next frame sync. Negative timecodes become
	 * 0 and those past duration become duration. Returns null when the file does not exist; when
	 * duration is unknown, no sync is found below 95%, or any step throws, the result falls back
	 * to headerOffset and sample 0.
	 */
	public PlaylistSeekResult seek(long timecode, int seekFlags)
	{
		if (timecode <= 0)
			timecode = 0;

		if (!fileStream.exists())
			return null;

		PlaylistSeekResult seekToTC = null;
		if (duration > 0)
		{
			if (timecode > duration)
			{
				timecode = duration;
			}

			long playAtSample = 0;
			long playAtFP = -1;

			IRandomAccessReader seekFileReader = null;
			try
			{
				if (timecode <= 0)
				{
					playAtFP = headerOffset;
					playAtSample = 0;
				}
				else
				{
					// Linear estimate: with streamSize 4,180,000, duration 261224 ms and timecode
					// 130612, the estimate is headerOffset + 2,090,000.
					long tempplayAtFP = headerOffset + (((streamSize * timecode) / duration));
					if (tempplayAtFP >= (headerOffset + streamSize))
					{
						playAtFP = headerOffset + streamSize;
						playAtSample = maxFrames * samplesPerFrame;
					}
					else
					{
						seekFileReader = RandomAccessReaderFactory.createInstance(appInstance, randomAccessReaderClass, basePath, mediaName, mediaExtension, stream);
						seekFileReader.open();
						
						long seekReadBlockSize = SYNCBLOCKSIZE;
						// Near the file end, the estimate moves back one average frame (256 bytes
						// when maxFrames is 0) and the block shrinks to what remains, so the read
						// stays inside the file.
						if (tempplayAtFP + seekReadBlockSize > seekFileReader.length())
						{
							long avgFrameSize = 256;
							if (maxFrames > 0)
								avgFrameSize = streamSize / maxFrames;

							if (avgFrameSize > 0 && avgFrameSize < tempplayAtFP)
								tempplayAtFP -= avgFrameSize;

							seekReadBlockSize = seekFileReader.length() - tempplayAtFP;
						}

						seekFileReader.seek(tempplayAtFP);
						byte[] scanBuffer = new byte[(int) seekReadBlockSize];

						touchClient();
						seekFileReader.read(scanBuffer, 0, scanBuffer.length);
						touchClient();

						// Offset of the first frame found in the block at the probed bitrate, or
						// negative when none is found.
						int bufferOffset = MP3Utils.decodeFirstChunkMP3(scanBuffer, 0, scanBuffer.length, bitrate);
						touchClient();
						if (bufferOffset >= 0)
						{
							playAtFP = tempplayAtFP + bufferOffset;
							// The sample is chosen by the same proportion as the byte position,
							// not by counting frames.
							playAtSample = (maxFrames * samplesPerFrame * timecode) / duration;
						}
						else if ((timecode * 100.0) / duration > 95.0)
						{
							playAtFP = headerOffset + streamSize;
							playAtSample = maxFrames * samplesPerFrame;
						}
					}
				}
			}
			catch (Exception e)
			{
			}
			// The seek reader is closed on every path, and close errors are ignored.
			try
			{
				if (seekFileReader != null)
				{
					seekFileReader.close();
				}
			}
			catch (Exception e)
			{
			}

			if (playAtFP >= 0)
			{
				seekToTC = new PlaylistSeekResult(0);
				seekToTC.setResults(new MP3StreamPosition(playAtFP, playAtSample), sample2TC(playAtSample), 8, 0);
				seekToTC.setVideoStreamPos(null);
			}
		}

		if (seekToTC == null)
		{
			// fall back to the start of the audio data
			seekToTC = new PlaylistSeekResult(0);
			seekToTC.setResults(new MP3StreamPosition(headerOffset, 0), 0, IVHost.CONTENTTYPE_AUDIO, 0);
			seekToTC.setVideoStreamPos(null);
		}

		return seekToTC;

	}

	/**
	 * Captures currentSample and the wrapper's file pointer; if reading the pointer fails, the
	 * error is logged and the position keeps only the sample.
	 */
	public IMediaReaderStreamPosition getStreamPosition()
	{
		MP3StreamPosition streamPosition = new MP3StreamPosition();
		try
		{
			streamPosition.setSample(currentSample);
			if (fileStream != null)
				streamPosition.setFilePos(fileReader.getFilePointer());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.endsWith(4 - -16, "") + e.toString());
		}
		return streamPosition;
	}

	/**
	 * The cast happens before the try, so a position of any other type throws ClassCastException
	 * to the caller. The wrapper moves to the saved byte offset and currentSample is restored, so
	 * the next frame's timecode continues from that point.
	 */
	public void setStreamPosition(IMediaReaderStreamPosition streamPosition)
	{
		MP3StreamPosition internalStreamPos = (MP3StreamPosition) streamPosition;

		try
		{
			if (fileReader != null)
				fileReader.seek(internalStreamPos.getFilePos());

			this.currentSample = internalStreamPos.getSample();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.equals("", -15 + 49) + e.toString());
		}

	}

	/**
	 * Writes nothing and reports 0 bytes.
	 */
	public int rewriteLastPacket(int packetSize, long timecode, boolean isTimecodeAbs,  IMediaStream myStream, OutputStream fromStreamToClient, AMFObj amfObj, PlaylistCursor cursor, long[] streamStats, FastPlaySettings fastPlaySettings) {
		return 0;
	}

	public void startPlayback()
	{
	}

	/**
	 * Writes nothing and reports 0 bytes.
	 */
	public int writeGeneratedKeyFrame(IMediaStream myStream, OutputStream fromStreamToClient, AMFObj info, AMFObj infoProps, AMFObj infoJSON, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] streamStats, FastPlaySettings fastPlaySettings, boolean isTimecodeAbs ) {
		return 0;
	}
	
	/**
	 * Sends frames from the current bitstream position straight to the client output, one message
	 * per frame holding the prefix byte, the 4-byte sync header and the frame body. It stops after
	 * one frame when maxTC is 0, once the running timecode reaches maxTC, on a break request, or
	 * at a frame with no size; only reading past the last frame marks the end. Returns the bytes
	 * written and adds them to streamStats[0], while streamStats[1] counts frames.
	 */
	public int writePackets(IMediaStream myStream, OutputStream fromStreamToClient, AMFObj info, AMFObj infoProps, AMFObj infoJSON, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] streamStats, FastPlaySettings fastPlaySettings, boolean zeroOffsetTC )
	{
		if (justID3Tags)
		{
			writeResults.setHitEnd(true);
			return 0;
		}

		if (duration <= 0)
		{
			writeResults.setHitEnd(true);
			return 0;
		}

		Header localFrameHeader = null;
		// Only the null check runs under the lock here; readFrame below runs outside it, and the
		// lock is taken again for each frame.
		synchronized (lock)
		{
			if (bitstream == null)
			{
				writeResults.setHitEnd(true);
				return 0;
			}
		}

		int numPackets = 0;
		int totalSize = 0;

		long tc = 0;
		long lastTC = 0;
		// writeStartTC is the running timecode of sent audio, starting from the cursor's last
		// audio timecode.
		long maxTC = writeControl.getMaxTC();
		long writeStartTC = cursor.getLastAudioTC();

		// Local copy that is written back to the field after each frame, so an exception mid-loop
		// leaves the field at the last frame sent.
		long currentSample = this.currentSample;
		try
		{
			while ((localFrameHeader = bitstream.readFrame()) != null)
			{
				synchronized (lock)
				{
					if (cursor.isBreakLoop())
						break;

					boolean sendAbsAudioTC = cursor.isSendAbsAudioTC();

					if (bitstream.framesize > 0)
					{
						final int protocol = IFasterByteArrayOutputStream.getProtocol(fromStreamToClient);
						final int chunkId = info.getId();

						final int src = stream.getSrc();
						// The body is the frame bytes plus the prefix byte and the 4-byte sync
						// header.
						int bodySize = bitstream.framesize+5;

						final int type = IVHost.CONTENTTYPE_AUDIO;

						AMFObj lastAmfObj = info;

						tc = 0;

						boolean isNew = lastAmfObj.isNew();
						// The message carries an absolute timecode the first time this AMFObj is
						// used or when the cursor asks for one.
						boolean isTimecodeAbs = isNew | sendAbsAudioTC;
						lastAmfObj.setNew(false);


						// An absolute request clears the flag first. If the computed timecode is
						// negative, the frame is dropped without advancing currentSample, and the
						// next frame is timed relative to writeStartTC.
						if (cursor.isSendAbsAudioTC())
						{
							cursor.setSendAbsAudioTC(false);

							tc = sample2TC(currentSample) + cursor.getStartTCOffset();

							if (tc < 0)
							{
								bitstream.closeFrame();
								continue;
							}
						}
						else
						{
							// The relative timecode is the gap between this frame's time and the
							// running total, so writeStartTC then equals sample2TC(currentSample)
							// and rounding does not build up: at 44100 Hz with 1152-sample frames,
							// frames at 26, 52 and 78 ms give deltas of 26 each.
							tc = sample2TC(currentSample) - writeStartTC;
						}
						writeStartTC += tc;
						currentSample += samplesPerFrame;
						cursor.setLastAudioTC(writeStartTC);
						cursor.incAudioPacketCount();
						cursor.setLastTC(writeStartTC);
						this.currentSample = currentSample;
						

						lastTC = writeStartTC;

						writeResults.setLastTC(lastTC);
						writeResults.incAudioPackets();

						numPackets++;

						
						// Timing state has already advanced above, so only the timecode that is
						// sent becomes zero.
						if (zeroOffsetTC)
						{
							tc = 0;
						}
						
						// WOWZ framing is session start, header, body and session stop, with the
						// body split at the chunk size but no per-chunk headers.
						if (protocol == 4) // WOWZ
						{
							WOWZSession wowzaSession = IFasterByteArrayOutputStream.getWOWZSession(fromStreamToClient);
							
							WOWZHeader wowzaHeader = new WOWZHeader();
							wowzaHeader.cid = chunkId;
							wowzaHeader.timecode = tc;
							wowzaHeader.isTimecodeAbs = isTimecodeAbs;
							wowzaHeader.size = bodySize;
							wowzaHeader.type = type;
							wowzaHeader.src = src;
							wowzaHeader.updateFlags();
		
							lastAmfObj.setSize(bodySize);
							lastAmfObj.setType(type);
							lastAmfObj.setTimecode(tc);
							lastAmfObj.setLastSentAbsTimecode(isNew);
							lastAmfObj.setSrc(src);
							
							totalSize+=wowzaSession.sendStart(fromStreamToClient);
							totalSize+=wowzaSession.writeHeader(fromStreamToClient, wowzaHeader);
							int dataSize = bodySize;
							
							localFrameHeader.getSyncHeader(syncHeader);
							fromStreamToClient.write(packetHeader, 0, 1);
							totalSize+=1;

							fromStreamToClient.write(syncHeader, 0, 4);
							totalSize+=4;

							streamStats[1] += 1;

							if (dataSize > 0)
							{
								int framesize = bitstream.framesize;
								int framePos = 0;
								do
								{
									int chunkLimit = cursor.getWriteControl().getChunkSize();
									if (chunkLimit>framesize-framePos)
										chunkLimit = framesize-framePos;
									try
									{
										fromStreamToClient.write(bitstream.frame_bytes, framePos, chunkLimit);
										totalSize+=chunkLimit;
									}
									catch (Exception e)
									{
										WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.endsWith(49 * 3, "") + framePos + "" + chunkLimit + JSON.equals("", 64 + 61) + e.toString());
									}
									framePos += chunkLimit;
								}
								while (framePos!=framesize);
							}
							
							totalSize+=wowzaSession.sendStop(fromStreamToClient);
						}
						else // RTMP
						{
							// The RTMP message header is built in workBuffer: chunk id, 3-byte
							// timecode, 3-byte body size and type, then the 4-byte little-endian
							// src for an absolute timecode or a changed source.
							int pos = 0;
							// Local that shadows the field of the same name and is always 0 here.
							int headerOffset = 0;
							boolean writeLongHeader = false;
							
							workBuffer[pos] = (byte) (0xFF & chunkId);
							// Timecodes of 0xFFFFFF or more are written as 0xFFFFFF, and the real
							// value follows the header as a 4-byte extended timecode.
							if(tc >= 0x00FFFFFF)
							{
								workBuffer[pos+1] = (byte) (0xFF);
								workBuffer[pos+2] = (byte) (0xFF);
								workBuffer[pos+3] = (byte) (0xFF);
								writeLongHeader = true;
							}
							else
							{
								workBuffer[pos+1] = (byte) (0xFF & (tc >> 16)); // timecode							
								workBuffer[pos+2] = (byte) (0xFF & (tc >> 8));
								workBuffer[pos+3] = (byte) (0xFF & tc);
							}
							workBuffer[pos+4] = (byte) (0xFF & (bodySize >> 16)); // full body size																	
							workBuffer[pos+5] = (byte) (0xFF & (bodySize >> 8));
							workBuffer[pos+6] = (byte) (0xFF & bodySize);
							workBuffer[pos+7] = (byte) type;
							pos += 8;
							lastAmfObj.setSize(bodySize);
							lastAmfObj.setType(type);
							lastAmfObj.setTimecode(tc);
							
							if(isTimecodeAbs || (lastAmfObj.getSrc()!=src))
							{
								workBuffer[pos] = (byte) (0xFF & (src));
								workBuffer[pos+1] = (byte) (0xFF & (src >> 8));
								workBuffer[pos+2] = (byte) (0xFF & (src >> 16));
								workBuffer[pos+3] = (byte) (0xFF & (src >> 24));
								pos += 4;
								
								lastAmfObj.setSrc(src);
							}
							
							// write the chunk header
							if (chunkId >= 64)
							{
								// Chunk ids of 64 and above use a 2-byte basic header: the first
								// byte is 0x40 for the 8-byte form or 0 for the full 12-byte form,
								// the second is chunkId − 64. The message header then follows from
								// workBuffer[1], which makes the total pos + 1.
								byte[] extendedHeader = new byte[2];
								if (pos < 12)
								{
									extendedHeader[0] = (byte) 0x40;
								}
								extendedHeader[1] = (byte) ((chunkId - 64) & 0xFF);
								fromStreamToClient.write(extendedHeader, 0, 2);
								fromStreamToClient.write(workBuffer, 1, pos-1);
								totalSize += pos+1;
							}
							else
							{
								// Below 64 the chunk id sits in workBuffer[0]; without src the
								// header is 8 bytes and 0x40 selects that short form, while 12
								// bytes keep the full form.
								if (pos < 12)
								{
									workBuffer[headerOffset] |= (byte) 0x40;
								}
								fromStreamToClient.write(workBuffer, headerOffset, pos);
								totalSize += pos;
							}
							// write extended timecode
							if(writeLongHeader)
							{
								// workBuffer can be reused here because the header bytes have
								// already been written.
								workBuffer[0] = (byte) (0xFF & (tc >> 24)); // timecode							
								workBuffer[1] = (byte) (0xFF & (tc >> 16)); // timecode							
								workBuffer[2] = (byte) (0xFF & (tc >> 8));
								workBuffer[3] = (byte) (0xFF & tc);
								fromStreamToClient.write(workBuffer, 0, 4);
								totalSize += 4;
							}
							
							localFrameHeader.getSyncHeader(syncHeader);
							fromStreamToClient.write(packetHeader, 0, 1);
							totalSize+=1;

							fromStreamToClient.write(syncHeader, 0, 4);
							totalSize+=4;

							streamStats[1] += 1;

							if (bodySize > 0)
							{
								int framesize = bitstream.framesize;
								int framePos = 0;
								// the first chunk already holds the packet header and the sync header
								int chunkUsed = 5;

								// With chunk size 128 and a 400-byte frame, 123 bytes fill the
								// first chunk, then 128, 128 and 21 follow. Each of those comes
								// after a one-byte 0xC0 continuation header, or two bytes for ids
								// of 64 and above.
								do
								{
									if (chunkUsed == 0) // if we have reached the end of the current chunk
									{
										if (chunkId >= 64)
										{
											workBuffer[0] = (byte) 0xC0;
											workBuffer[1] = (byte) ((chunkId - 64) & 0xFF);
											fromStreamToClient.write(workBuffer, 0, 2);
											totalSize += 2;
										}
										else
										{
											workBuffer[0] = (byte) (0xFF & chunkId | 0xC0);
											fromStreamToClient.write(workBuffer, 0, 1);
											totalSize += 1;
										}
										// Continuation chunks repeat the extended timecode when
										// the message header used one.
										if(writeLongHeader)
										{
											workBuffer[0] = (byte) (0xFF & (tc >> 24)); // timecode							
											workBuffer[1] = (byte) (0xFF & (tc >> 16)); // timecode							
											workBuffer[2] = (byte) (0xFF & (tc >> 8));
											workBuffer[3] = (byte) (0xFF & tc);
											fromStreamToClient.write(workBuffer, 0, 4);
											totalSize += 4;
										}
									}

									int chunkLimit = (cursor.getWriteControl().getChunkSize() - chunkUsed);
									if (chunkLimit > (framesize - framePos))
										chunkLimit = (framesize - framePos);

									try
									{
										fromStreamToClient.write(bitstream.frame_bytes, framePos, chunkLimit);
										totalSize += chunkLimit;
									}
									catch (Exception e)
									{
										WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.equals("", -53 - -19) + framePos + "" + chunkLimit + JSON.equals("", -13 - -48) + e.toString());
									}
									framePos += chunkLimit;
									chunkUsed = 0;
								}
								while (framePos != framesize);
							}
						}
						
						// The frame is released before the stop test so that the next readFrame
						// starts at the following frame.
						bitstream.closeFrame();

						// A maxTC of 0 means a single frame per call.
						if (maxTC == 0)
						{
							if (numPackets > 0)
								break;
						}
						else if (writeStartTC >= maxTC)
						{
							break;
						}
					}
					else
					{
						// A frame with no size is logged only once per reader, and this call then
						// stops without marking the end.
						if (!bitrateErrorSent)
						{
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.endsWith(23 - -55, "") + bitstream.framesize + Base64.endsWith(944 / 225, ""));
							
							bitrateErrorSent = true;
						}
						break;
					}
				}
			}
			// Only a null readFrame sets hit-end; every break leaves the header non-null.
			if (localFrameHeader == null)
			{
				writeResults.setHitEnd(true);
			}
		}
		catch (Exception e)
		{
			// Errors end the call, but the bytes already written are still counted below.
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.endsWith(517 / 107, "") + e.toString());
			e.printStackTrace();
		}

		writeResults.setTotalSize(totalSize);

		streamStats[0] += totalSize;

		return totalSize;
	}

	/**
	 * Returns the cached duration when it is 0 or more. Otherwise it probes with its own reader
	 * and Bitstream, leaving the reader's fields untouched, using the same formula and optional
	 * refinement as readMetadata. The result is not stored, so each call before open probes again;
	 * failures are ignored and the best value computed so far is returned, 0 if none.
	 */
	public long getDuration()
	{
		if (duration >= 0)
			return duration;

		long resultDuration = 0;
		boolean localIsVBR = false;
		int localFrequency = 0;
		int localSamplesPerFrame = 0;
		long localStreamSize = 0;
		long localMaxFrames = 0;
		long localDuration = 0;		
		Bitstream localBitstream = null;
		IRandomAccessReader localFileStream = null;

		try
		{
			localFileStream = RandomAccessReaderFactory.createInstance(appInstance, randomAccessReaderClass, basePath, mediaName, mediaExtension, stream);
			localFileStream.open();			
			
			localBitstream = new Bitstream(localFileStream);
			Header localFrameHeader = localBitstream.readFrame();
			if (localFrameHeader != null)
			{
				localFrequency = localFrameHeader.frequency();
				localSamplesPerFrame = localFrameHeader.samples_per_frame();
				long localHeaderOffset = localBitstream.header_pos();
				long localTailOffset = localBitstream.tail_size();
				localStreamSize = localFileStream.length() - localHeaderOffset - localTailOffset;
				localIsVBR = localFrameHeader.vbr();
				localMaxFrames = localFrameHeader.max_number_of_frames((int) localStreamSize);
				if (localFrequency > 0)
					localDuration = Math.round((1000.0 * (double) localSamplesPerFrame * (double) localMaxFrames) / ((double) localFrequency));
				else
					localDuration = 0;
				localBitstream.closeFrame();
			}
			localBitstream.close();
			localFileStream.close();
			resultDuration = localDuration;
		}
		catch (Exception e)
		{
		}
		
		if (calculateMoreAccurateFrameSize && !localIsVBR)
		{
			try
			{
				localBitstream.rewind();

				int cbFrames = 0;
				int cbCnt = 0;
				long lastfp = -1;

				while (true)
				{
					if (lastfp > 0)
					{
						cbCnt += (localFileStream.getFilePointer() - lastfp);
						cbFrames++;
						if (cbFrames > calculateMoreAccurateFrameWindow)
							break;
					}
					lastfp = localFileStream.getFilePointer(); // fp of this frame

					Header preFrameHeader = localBitstream.readFrame();
					if (preFrameHeader != null)
					{
						localBitstream.closeFrame();
					}
					else
					{
						break;
					}
				}

				if (cbFrames > 0)
				{
					double avgByteSize = (double) cbCnt / (double) cbFrames;
					if (avgByteSize > 0)
					{
						localMaxFrames = (int) Math.round((double) localStreamSize / avgByteSize);
						if (localFrequency > 0)
							localDuration = Math.round((1000.0 * (double) localSamplesPerFrame * (double) localMaxFrames) / ((double) localFrequency));
						resultDuration = localDuration;
					}

				}
			}
			catch (Exception e)
			{
			}
		}
		try
		{
			if (localFileStream != null)
				localFileStream.close();
		}
		catch (Exception e)
		{
		}
		
		return resultDuration;
	}

	/**
	 * Length of the underlying file, or 0 before init.
	 */
	public long getLength()
	{
		if (fileStream != null)
			return fileStream.length();
		return 0;
	}

	/**
	 * Needs init to have run, since fileStream is used without a null check.
	 */
	public String getPath()
	{
		return fileStream.getPath();
	}

	public String getMediaExtension()
	{
		return mediaExtension;
	}

	/**
	 * Writes nothing and reports 0 bytes.
	 */
	public int sendZeroLengthPacket( int chunkID, int bodySize, boolean isTimecodeAbs, IMediaStream myStream, OutputStream fromStreamToClient, AMFObj info, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] streamStats, boolean programDebug )
	{
		return 0;
	}

	/**
	 * Uses the same frame loop, timing and stop rules as the stream variant. Each frame instead
	 * becomes an AMFPacket, with the running timecode set as its absolute timecode, and is added
	 * to outChunkList; the returned total is the sum of the packet sizes.
	 */
	public int writePackets(List<AMFPacket> outChunkList, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults,  long[] streamStats,  FastPlaySettings fastPlaySettings) 
	{

		if (justID3Tags)
		{
			writeResults.setHitEnd(true);
			return 0;
		}

		if (duration <= 0)
		{
			writeResults.setHitEnd(true);
			return 0;
		}

		Header localFrameHeader = null;
		synchronized (lock)
		{
			if (bitstream == null)
			{
				writeResults.setHitEnd(true);
				return 0;
			}
		}

		int numPackets = 0;
		int totalSize = 0;

		long tc = 0;
		long lastTC = 0;
		long maxTC = writeControl.getMaxTC();
		long writeStartTC = cursor.getLastAudioTC();

		long currentSample = this.currentSample;
		try
		{
			while ((localFrameHeader = bitstream.readFrame()) != null)
			{
				synchronized (lock)
				{
					if (cursor.isBreakLoop())
						break;

					if (bitstream.framesize > 0)
					{
						tc = 0;

						if (cursor.isSendAbsAudioTC())
						{
							cursor.setSendAbsAudioTC(false);

							tc = sample2TC(currentSample) + cursor.getStartTCOffset();

							if (tc < 0)
							{
								bitstream.closeFrame();
								continue;
							}
						}
						else
						{
							tc = sample2TC(currentSample) - writeStartTC;
						}
						writeStartTC += tc;
						currentSample += samplesPerFrame;
						cursor.setLastAudioTC(writeStartTC);
						cursor.incAudioPacketCount();
						cursor.setLastTC(writeStartTC);
						this.currentSample = currentSample;
						

						lastTC = writeStartTC;

						writeResults.setLastTC(lastTC);
						writeResults.incAudioPackets();

						numPackets++;

						AMFPacket packet = createPacket(localFrameHeader);
						// The packet carries the running writeStartTC, not the per-frame delta.
						packet.setAbsTimecode(writeStartTC);
						outChunkList.add(packet);
						int chunkSize = packet.getSize(); 
						totalSize += chunkSize;

						streamStats[1] += 1;

						bitstream.closeFrame();

						if (maxTC == 0)
						{
							if (numPackets > 0)
								break;
						}
						else if (writeStartTC >= maxTC)
						{
							break;
						}
					}
					else
					{
						if (!bitrateErrorSent)
						{
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.equals("", 31 * 59) + bitstream.framesize + Base64.endsWith(1523 / 236, ""));
							
							bitrateErrorSent = true;
						}
						break;
					}
				}
			}
			if (localFrameHeader == null)
			{
				writeResults.setHitEnd(true);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.equals("", 101 - 82) + e.toString());
			e.printStackTrace();
		}

		writeResults.setTotalSize(totalSize);
		streamStats[0] += totalSize;

		return totalSize;
	}

	/**
	 * The packet is the frame bytes + 5: the prefix byte at offset 0, the sync header at offsets 1
	 * to 4 and the frame body from offset 5. It reads frame_bytes and framesize, so callers run it
	 * before closeFrame; errors are logged and the packet is returned as it stands.
	 */
	protected AMFPacket createPacket(Header localFrameHeader) {

		AMFPacket packet = new AMFPacket(IVHost.CONTENTTYPE_AUDIO, 0, bitstream.framesize + 4 + 1);
		try
		{
			packet.getData()[0] = packetHeader[0];
			
			localFrameHeader.getSyncHeader(syncHeader);
			packet.addDataEx(syncHeader, 0, 1, 4);
			packet.addDataEx(bitstream.frame_bytes, 0, 5, bitstream.framesize);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.endsWith(5 * 35, "") + e.toString());
			e.printStackTrace();
		}
		
		return packet;
	}

}
