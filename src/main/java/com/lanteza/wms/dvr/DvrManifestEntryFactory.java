/*
 * Rebuilds manifest entries from the binary form the entry classes write. It reads a version byte
 * and a type code, and the type picks the layout: 999 is a codec entry, 0 a metadata entry, 8, 9
 * and 18 a chunk entry, and 998 a time map entry. Unknown types, and any exception while reading,
 * yield null after logging.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.nio.ByteBuffer;

/**
   Creates manifest entries from their serialized form
 **/
public class DvrManifestEntryFactory
{
	private static final Class<DvrManifestEntryFactory> loggerClass = DvrManifestEntryFactory.class;

	public static DvrManifestEntry deserialize(byte[] bytes)
	{
		return deserialize(ByteBuffer.wrap(bytes));
	}

	public static DvrManifestEntry deserialize(ByteBuffer buffer)
	{
		DvrManifestEntry entry = null;

		try
		{
			byte version = buffer.get();
			
			int type = buffer.getInt();

			switch(type)
			{
				// codec entry
				case 999:
				{
					int index = buffer.getInt();
					long startTimecode = buffer.getLong();
					long packetTime = 0;
					long utcTime = 0;
					
					// Only records above version 1 carry packet and UTC times; older records leave
					// them at 0.
					if(version > 1)
					{
						packetTime = buffer.getLong();
						utcTime = buffer.getLong();
					}
					
					MediaCodecInfoVideo videoCodec = null;
					MediaCodecInfoAudio audioCodec = null;
					
					// The video codec comes before the audio codec, matching the codec entry's
					// write order; a length of 0 leaves that codec null.
					int codecSize = buffer.getInt();
					if(codecSize > 0)
					{
						byte[] data = new byte[codecSize];
						buffer.get(data, 0, codecSize);
						
						videoCodec = new MediaCodecInfoVideo();
						videoCodec.deserialize(data, 0, data.length);
					}
					
					codecSize = buffer.getInt();
					if(codecSize > 0)
					{
						byte[] data = new byte[codecSize];
						buffer.get(data, 0, codecSize);
						
						audioCodec = new MediaCodecInfoAudio();
						audioCodec.deserialize(data, 0, data.length);
					}
					
					entry = new DvrManifestCodecEntry(index, startTimecode, packetTime, utcTime, audioCodec, videoCodec);					
					break;
				}
				
				// onMetadata entry
				case 0:
				{
					int index = buffer.getInt();
					long startTimecode = buffer.getLong();
					long packetTime = 0;
					long utcTime = 0;
					
					if(version > 1)
					{
						packetTime = buffer.getLong();
						utcTime = buffer.getLong();
					}
					
					// artifact
					int len = buffer.getInt();
					String container = null;
					String artifact = null;
	
					if(len > 0)
					{
						byte[] data = new byte[len];
						buffer.get(data, 0, len);
						container = new String(data);
					}
					
					len = buffer.getInt();
					if(len > 0)
					{
						byte[] data = new byte[len];
						buffer.get(data, 0, len);
						artifact = new String(data);
					}
					
					// The size is read even when no artifact is built, so the buffer stays
					// positioned at the next field.
					int size = buffer.getInt();
					
					DvrChunkArtifact dvrArtifacts = null;
					// An artifact is built only when both the container and artifact names were
					// present; a zero length for either drops it.
					if(container != null && artifact != null)
						dvrArtifacts = new DvrChunkArtifact(container, artifact, size);
					
					len = buffer.getInt();
					// Only a positive data length produces an entry; with length 0 this case
					// leaves entry null and the method returns null.
					if(len > 0)
					{
						byte[] data = new byte[len];
						buffer.get(data, 0, len);
						entry = new DvrManifestOnMetadataEntry(index, startTimecode, packetTime, utcTime, dvrArtifacts, data);
					}					
					break;
				}
				
				// chunk entry
				case 8:
				case 9:
				// The three chunk types share one layout, and the type that was read is passed to
				// the entry so it round-trips. A version 2 record has 41 bytes of fixed fields
				// before the artifact lengths (1 + 4 + 4 + 8 × 4).
				case 18:
				{
					int index = buffer.getInt();
					long dvrStartTime = buffer.getLong();
					long dvrStopTime = buffer.getLong();
					long packetTime = 0;
					long utcTime = 0;
					
					if(version > 1)
					{
						packetTime = buffer.getLong();
						utcTime = buffer.getLong();
					}
					
					// artifact
					int len = buffer.getInt();
					String container = null;
					String artifact = null;
					
					if(len > 0)
					{
						byte[] data = new byte[len];
						buffer.get(data, 0, len);
						container = new String(data);
					}
					
					len = buffer.getInt();
					if(len > 0)
					{
						byte[] data = new byte[len];
						buffer.get(data, 0, len);
						artifact = new String(data);
					}
					
					int size = buffer.getInt();
					
					DvrChunkArtifact dvrArtifact = null;
					if(container != null && artifact != null)
						dvrArtifact = new DvrChunkArtifact(container, artifact, size);
					
					// encryption infos
					DvrEncryptionInfoHolder dvrEncryptions = null;
					len = buffer.getInt();
					if(len > 0)
					{
						byte[] data = new byte[len];
						buffer.get(data, 0, len);
						// The holder logs and swallows its own read errors, so a bad encryption
						// block gives a partly filled holder rather than failing this entry.
						dvrEncryptions = new DvrEncryptionInfoHolder();
						dvrEncryptions.deserialize(data);
					}
					
					entry = new DvrManifestChunkEntry(type, index, dvrStartTime, dvrStopTime, packetTime, utcTime, dvrArtifact, dvrEncryptions);
					break;
				}
				
				// time map entry
				case 998:
				{
					int index = buffer.getInt();
					long timecode = buffer.getLong();
					int chunkIndex = 0;
					long packetTime = 0;
					long utcTime = 0;
					
					if(version > 1)
					{
						// Time map records above version 1 also carry a chunk index, read before
						// the two times.
						chunkIndex = buffer.getInt();
						packetTime = buffer.getLong();
						utcTime = buffer.getLong();
					}
					
					int len = buffer.getInt();
					TimeMapRecord timeMapRecord = null;
					if(len > 0)
					{
						byte[] data = new byte[len];
						buffer.get(data, 0, len);
						
						timeMapRecord = new TimeMapRecord();
						timeMapRecord.deserialize(data, 0, data.length);
					}
					
					entry = new DvrManifestTimeMapEntry(index, chunkIndex, timecode, packetTime, utcTime, timeMapRecord);
					break;
				}
			}
		}
		catch (Exception ex)
		{
			// Because entry is set only at the end of each case, a failure partway through returns
			// null instead of a partial entry.
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.equals("", 53 + 119) + ex.toString());
			ex.printStackTrace();
		}
		
		return entry;
	}
}
