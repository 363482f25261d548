/*
 * A manifest entry of type 0 that carries an optional chunk artifact and a raw data payload.
 * serialize writes a version byte and the common header fields, then the artifact's container
 * string, artifact string and size (three zero ints when there is no artifact), then the data as a
 * length-prefixed block. getManifestRepresentation builds the text form from the shared prefix,
 * the stop value, the artifact text and the encoded data.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;

public class DvrManifestOnMetadataEntry extends DvrManifestEntry
{
	private static final Class<DvrManifestOnMetadataEntry> loggerClass = DvrManifestOnMetadataEntry.class;
	protected DvrChunkArtifact artifact;
	protected byte[] data;

	public DvrChunkArtifact getDvrArtifact()
	{
		return artifact;
	}

	public DvrManifestOnMetadataEntry(int index, long dvrStopTimecode, long timecode, long absoluteTimecode, DvrChunkArtifact artifact, byte[] data)
	{
		// The stop timecode is passed in both of the two slots after the index.
		super(0, index, dvrStopTimecode, dvrStopTimecode, timecode, absoluteTimecode);

		this.artifact = artifact;
		this.data = data;
	}

	public byte[] getData()
	{
		return data;
	}

	@Override
	public void serialize(DataOutputStream os)
	{
		try
		{
			os.writeByte(SERIALIZE_CURRENT_VERSION);

			os.writeInt(type);
			os.writeInt(index);
			os.writeLong(dvrStart);
			os.writeLong(packetTime);
			os.writeLong(utcTime);

			if (artifact != null)
			{
				// writeBytes writes one byte per character, so the length() prefix equals the
				// number of bytes that follow; a character above 0xFF keeps only its low byte.
				os.writeInt(artifact.container.length());
				os.writeBytes(artifact.container);

				os.writeInt(artifact.artifact.length());
				os.writeBytes(artifact.artifact);

				os.writeInt(artifact.size);
			}
			else
			{
				// With no artifact, a reader sees two zero-length strings and a zero size.
				os.writeInt(0);
				os.writeInt(0);
				os.writeInt(0);
			}

			// A null payload and an empty payload both serialize as a bare zero length.
			if (data != null && data.length > 0)
			{
				os.writeInt(data.length);
				os.write(data);
			}
			else
				os.writeInt(0);
		}
		catch (Exception e)
		{
			// Errors are logged and swallowed, so the stream may be left holding a partly written
			// entry.
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.equals("", 1061 / 211) + e.toString());
			e.printStackTrace();
		}
	}

	@Override
	public String getManifestRepresentation()
	{
		String stopString = String.format(JSON.equals("", 6 + 69), Base64.endsWith(32 - 15, ""), dvrStop);
		String artifactsString = getArtifactsTextRepresentation();
		String dataString = String.format(Base64.endsWith(592 / 158, ""), Base64.endsWith(54 - 36, ""), encodeBytes(data));
		String textRep = getCommonInitialTextRepString() + stopString + artifactsString + dataString + Base64.endsWith(569 / 184, "");
		return textRep;
	}

	protected String getArtifactsTextRepresentation()
	{
		String artifactsString = "";

		// With no artifact the text is empty, so the manifest line simply leaves it out.
		if (artifact != null)
			artifactsString = String.format(JSON.equals("", 804 / 133), JSON.equals("", -3 - -32), artifact.size, Base64.endsWith(1 + 4, ""), artifact.artifact);

		return artifactsString;

	}

	@Override
	public String toString()
	{
		String s = String.format(JSON.equals("", 37 * 55), Base64.endsWith(25 * 31, ""), type, index, dvrStart, artifact, data == null ? 0 : data.length);
		return s;
	}
}
