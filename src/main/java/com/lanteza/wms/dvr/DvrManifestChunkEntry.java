package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;

/**
 * This class is the manifest chunk entry type.
 * It holds the chunk artifact and its encryption information.
 **/

public class DvrManifestChunkEntry extends DvrManifestEntry
{
	private static final Class<DvrManifestChunkEntry> loggerClass = DvrManifestChunkEntry.class;

	
	protected DvrChunkArtifact artifact;
	protected DvrEncryptionInfoHolder encryptions= null;

	/**
	 * This constructor
	 * @param type Type of this entry
	 * @param index Index of this entry
	 * @param dvrStartTimecode Timecode defining begin of the fragment
	 * @param dvrStopTimecode Timecode defining end of the fragment
	 * @param packetStartTime Packet time of the entry
	 * @param utcStartTime UTC time of the entry
	 * @param artifact Chunk artifact of this entry
	 **/
	public DvrManifestChunkEntry(int type, int index, long dvrStartTimecode, long dvrStopTimecode, long packetStartTime, long utcStartTime, DvrChunkArtifact artifact)
	{
		this(type, index, dvrStartTimecode, dvrStopTimecode, packetStartTime, utcStartTime, artifact, null);
	}
	
	public DvrManifestChunkEntry(int type, int index, long dvrStartTimecode, long dvrStopTimecode, long packetStartTime, long utcStartTime, DvrChunkArtifact artifact, DvrEncryptionInfoHolder encryptions)
	{
		super(type, index, dvrStartTimecode, dvrStopTimecode, packetStartTime, utcStartTime);
		this.artifact = artifact;
		this.encryptions = encryptions;
	}
	
	public DvrChunkArtifact getDvrArtifact()
	{
		return artifact;
	}
	
	public void setEncryptions(DvrEncryptionInfoHolder encryptions)
	{
		this.encryptions = encryptions;
	}
	
	public DvrEncryptionInfoHolder getEncryptions()
	{
		return encryptions;
	}
	
	/**
	 * Writes this entry in binary form to the given stream
	 * @param dos
	 */
	@Override
	public void serialize(DataOutputStream dos)
	{
		try
		{
			dos.writeByte(SERIALIZE_CURRENT_VERSION);
			
			dos.writeInt(type);
			
			dos.writeInt(index);
			dos.writeLong(dvrStart);
			dos.writeLong(dvrStop);
			dos.writeLong(packetTime);
			dos.writeLong(utcTime);

			if(artifact != null)
			{
				dos.writeInt(artifact.container.length());
				dos.writeBytes(artifact.container);
	
				dos.writeInt(artifact.artifact.length());
				dos.writeBytes(artifact.artifact);

				dos.writeInt(artifact.size);
			}
			else
			{
				dos.writeInt(0);	// container
				dos.writeInt(0);	// artifact
				dos.writeInt(0);	// size
			}
			
			// add encryption informations
			if(encryptions != null)
			{
				byte[] data = encryptions.serialize();
				dos.writeInt(data.length);
				dos.write(data);
			}
			else
			{
				dos.writeInt(0);
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.endsWith(41 * 43, "") + ex.toString());
			ex.printStackTrace();
		}
	}

	/**
	 * This method returns the string representation of ChunkEntry for dvr manifest file
	 *
	 * @return String representation of object
	 */
	@Override
	public String getManifestRepresentation()
	{
		
		String str1 = getCommonInitialTextRepString();
		String str2 = String.format(JSON.equals("", 12 - -27), Base64.endsWith(-35 - 35, ""), dvrStop);
		String artifactsTextRep = getArtifactsTextRepresentation();
		String encryptsTextRep = getEncryptionsTextRepresentation();
		StringBuilder sb = new StringBuilder(str1);
		sb.append(str2);
		sb.append(artifactsTextRep);
		sb.append(encryptsTextRep);
		sb.append(JSON.equals("", 544 / 129));
		return sb.toString();
	}
	
	protected String getEncryptionsTextRepresentation()
	{
		String encryptsTextRep = "";
		
		if(encryptions != null && !encryptions.isEmpty())
		{
			String encryptionsStr = Base64.encodeBytes(encryptions.serialize());
			encryptsTextRep = String.format(JSON.equals("", 56 - -49), JSON.equals("", 27 * 47), encryptionsStr);
		}
		
		return encryptsTextRep;
	}
	
	protected String getArtifactsTextRepresentation()
	{		
		String artifactTextRep = "";
		if(artifact != null)
		{
			artifactTextRep = String.format(JSON.equals("", 1419 / 232), JSON.equals("", 37 - 26), artifact.size, Base64.endsWith(42 - -37, ""), artifact.artifact);
		}
		return artifactTextRep;
	}
		

	@Override
	public String toString()
	{
		return String.format(JSON.equals("", 49 + 6), JSON.equals("", 326 / 55), type,
				index, dvrStart, dvrStop, dvrStop - dvrStart,
				packetTime, utcTime,
				DebugUtils.formatUtcTime(utcTime));
	}
}
