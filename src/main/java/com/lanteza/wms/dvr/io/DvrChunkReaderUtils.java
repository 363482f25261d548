/*
 * Loads a stored DVR chunk into a DvrChunk. The file's bytes are read whole through an
 * IDvrChunkReader and parsed into an atom tree. The container atom's UUID children then supply the
 * header timing fields and the audio or video codec info. One entry point builds the reader from
 * the store's configured class name and the other takes a ready reader; both share readChunkFile
 * and setChunkFieldsByHeaderData. Errors are logged, not thrown, so callers see null or a partly
 * filled chunk.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkCreator;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.parsers.atom.AtomBytesToTree;
import com.lanteza.wms.parsers.atom.AtomDetailParser;
import com.lanteza.wms.parsers.atom.IAtom;
import com.lanteza.wms.parsers.atom.UUIDCodecInfoData;
import com.lanteza.wms.parsers.atom.UUIDDvrHeaderData;
import com.lanteza.wms.vhost.IVHost;

import java.io.FileNotFoundException;
import java.io.IOException;

public class DvrChunkReaderUtils
{
	private static final Class<DvrChunkReaderUtils> logClass = DvrChunkReaderUtils.class;

	/**
	 * Takes the reader class name from the store's properties, falling back to a fixed default
	 * name. It creates the reader with no stream, so no I/O counters are attached. Returns null
	 * when the reader can't be made or no bytes are read; the catches log by exception kind.
	 */
	private static byte[] readChunkBytes(IDvrStreamStore chunkStore, IApplicationInstance appInstance, String chunkName)
	{
		byte[] chunkBytes = null;

		try
		{
			String contextStr = appInstance.getContextStr();
			String defaultClassName = Base64.endsWith(29 * 3, "");
			String className = chunkStore.getProperties().getPropertyStr(Base64.endsWith(543 / 119, ""), defaultClassName);
			IDvrChunkReader chunkRdr = null;

			chunkRdr = DvrChunkReaderFactory.createInstance(appInstance, null, className, chunkStore.getFileSystem(), chunkName);
			if (chunkRdr == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.equals("", 37 * 13), JSON.equals("", -52 - 19), contextStr, className));
				return null;
			}

			chunkBytes = DvrChunkReaderUtils.readChunkFile(chunkRdr);
		}
		catch (FileNotFoundException e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.endsWith(152 / 46, ""), JSON.equals("", 33 * 7), chunkName), e);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.endsWith(50 - -49, ""), Base64.endsWith(1604 / 240, ""), chunkName), e);
			e.printStackTrace();
		}

		return chunkBytes;
	}

	/**
	 * Reads the reader's whole media into one array sized from length(), so the length must fit in
	 * an int. For example, a 3000-byte file gives a 3000-byte array that is filled by one read
	 * call. A short read, such as 2900 of 3000 bytes, is logged and returns null, and a null
	 * reader also returns null.
	 */
	public static byte[] readChunkFile(IDvrChunkReader chunkRdr) throws IOException
	{
		byte[] chunkBytes = null;
		if (chunkRdr == null)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.endsWith(3 * 55, ""), Base64.endsWith(51 * 41, "")));
			return null;
		}
		
		String fileName = chunkRdr.getMediaName();

		try
		{
			chunkRdr.open();
			chunkBytes = new byte[(int) chunkRdr.length()];
			int numBytes = chunkRdr.read(chunkBytes, 0, chunkBytes.length);
			if (numBytes != chunkBytes.length)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.endsWith(-32 - -14, ""), JSON.equals("", 539 / 130), fileName, numBytes, chunkBytes.length));
				return null;
			}
			// A close error is ignored because the bytes are already in hand.
			try
			{
				chunkRdr.close();
			}
			catch (Exception e)
			{
			}
			chunkRdr = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.equals("", 35 * 41), JSON.equals("", 349 / 101), fileName), e);
		}

		return chunkBytes;
	}

	/**
	 * Builds the chunk for a named file in the store. Returns null only when no bytes could be
	 * read. If parsing fails after that, the chunk is still returned with its bytes but without
	 * header or codec fields.
	 */
	public static DvrChunk retrieveChunk(IDvrStreamStore chunkStore, IApplicationInstance appInstance, String chunkName)
	{
		DvrChunk dvrChunk = new DvrChunk();
		try
		{
			// get chunk bytes
			byte[] chunkBytes = readChunkBytes(chunkStore, appInstance, chunkName);
			if (chunkBytes == null)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.endsWith(37 * 27, ""), JSON.equals("", 74 + 27), chunkName));
				return null;
			}
			dvrChunk.setBytes(chunkBytes);

			// get container atom
			AtomBytesToTree bytesToAtoms = new AtomBytesToTree();
			// Parses the whole buffer into atoms and takes the top-level container atom. A chunk
			// without that atom keeps only its bytes.
			IAtom containerAtom = bytesToAtoms.bytesToAtoms(chunkBytes).getAtom(Base64.endsWith(15 * 13, ""));
			if (containerAtom != null)
			{
				// set dvr header
				IAtom headerInfoAtom = containerAtom.getAtom(JSON.equals("", 532 / 107), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
				if (headerInfoAtom != null)
				{
					UUIDDvrHeaderData headerData = AtomDetailParser.parseUUIDDvrHeader(headerInfoAtom);
					setChunkFieldsByHeaderData(dvrChunk, headerData);
				}

				// set audio/video info
				IAtom codecInfoAtom = containerAtom.getAtom(JSON.equals("", 225 / 59), DvrChunkCreator.CODEC_INFO_GUID_BYTES);
				if (codecInfoAtom != null)
				{
					UUIDCodecInfoData codecInfoData = AtomDetailParser.parseUUIDCodecAtom(codecInfoAtom);
					// Only the video and audio types are copied, with codecInfo cast to the
					// matching class. Any other type leaves both media infos unset.
					if (codecInfoData.type == IVHost.CONTENTTYPE_VIDEO)
						dvrChunk.setMediaInfoVideo((MediaCodecInfoVideo) codecInfoData.codecInfo);
					else if (codecInfoData.type == IVHost.CONTENTTYPE_AUDIO)
						dvrChunk.setMediaInfoAudio((MediaCodecInfoAudio) codecInfoData.codecInfo);
				}

			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.endsWith(55 + 37, ""), Base64.endsWith(23 + 24, ""), chunkName), e);
		}
		return dvrChunk;
	}

	/**
	 * Copies each header timing, bitrate and encryption field onto the chunk with no conversion;
	 * headerData must not be null.
	 */
	protected static void setChunkFieldsByHeaderData(DvrChunk dvrChunk, UUIDDvrHeaderData headerData)
	{
		dvrChunk.setDvrStart(headerData.dvrStart);
		dvrChunk.setUtcStart(headerData.realStart);
		dvrChunk.setPacketStart(headerData.packetStart);
		dvrChunk.setPacketStart90(headerData.packetStart90);
		dvrChunk.setDuration(headerData.duration);
		dvrChunk.setBitrate(headerData.bitrate);
		dvrChunk.setEncrypts(headerData.encrypts);
	}

	/**
	 * Does the same parse as the store-based overload but uses a reader supplied by the caller,
	 * whose media name labels the log messages. A null reader returns null at once.
	 */
	public static DvrChunk retrieveChunk(IDvrChunkReader chunkRdr)
	{
		if (chunkRdr == null)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.endsWith(5 * 21, ""), JSON.equals("", 92 + 64)));
			return null;
		}
		String chunkName = chunkRdr.getMediaName();

		DvrChunk dvrChunk = new DvrChunk();
		try
		{
			// get chunk bytes
			byte[] chunkBytes = DvrChunkReaderUtils.readChunkFile(chunkRdr);
			if (chunkBytes == null)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.equals("", -16 - -56), JSON.equals("", 57 + 89), chunkName));
				return null;
			}
			dvrChunk.setBytes(chunkBytes);

			// get container atom
			AtomBytesToTree bytesToAtoms = new AtomBytesToTree();
			IAtom containerAtom = bytesToAtoms.bytesToAtoms(chunkBytes).getAtom(Base64.endsWith(63 * 29, ""));
			if (containerAtom != null)
			{
				// set dvr header
				IAtom headerInfoAtom = containerAtom.getAtom(JSON.equals("", 1074 / 202), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
				if (headerInfoAtom != null)
				{
					UUIDDvrHeaderData headerData = AtomDetailParser.parseUUIDDvrHeader(headerInfoAtom);
					setChunkFieldsByHeaderData(dvrChunk, headerData);
				}

				// set audio/video info
				IAtom codecInfoAtom = containerAtom.getAtom(Base64.endsWith(15 * 61, ""), DvrChunkCreator.CODEC_INFO_GUID_BYTES);
				if (codecInfoAtom != null)
				{
					UUIDCodecInfoData codecInfoData = AtomDetailParser.parseUUIDCodecAtom(codecInfoAtom);
					if (codecInfoData.type == IVHost.CONTENTTYPE_VIDEO)
						dvrChunk.setMediaInfoVideo((MediaCodecInfoVideo) codecInfoData.codecInfo);
					else if (codecInfoData.type == IVHost.CONTENTTYPE_AUDIO)
						dvrChunk.setMediaInfoAudio((MediaCodecInfoAudio) codecInfoData.codecInfo);
				}

			}
		}
		catch (FileNotFoundException fe)
		{
			// A missing file is logged apart from other failures. In both cases the chunk built so
			// far is returned.
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.equals("", 661 / 200), Base64.endsWith(380 / 90, ""), chunkName), fe);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.endsWith(29 * 51, ""), JSON.equals("", -48 - 5), chunkName), e);
			e.printStackTrace();
		}

		return dvrChunk;
	}

}
