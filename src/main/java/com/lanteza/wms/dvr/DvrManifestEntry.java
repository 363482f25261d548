package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

/**
 * This class is the base entry type used in manifest file for DVR (dvrfile). Derived classes abstracts the type of
 * entries available.
 **/
public abstract class DvrManifestEntry
{
	protected static final byte SERIALIZE_CURRENT_VERSION = 2;
	
	// json manifest declarations
	public final static String MANIFESTFILE_KEY_TYPE = "type";
	public final static String MANIFESTFILE_KEY_INDEX = "index";
	public final static String MANIFESTFILE_KEY_START = "start";
	public final static String MANIFESTFILE_KEY_STOP = "stop";
	public final static String MANIFESTFILE_KEY_ARTIFACT = "artifact";
	public final static String MANIFESTFILE_KEY_SIZE = "size";
	public final static String MANIFESTFILE_KEY_DVRTIME = "";
	public final static String MANIFESTFILE_KEY_CHUNKINDEX = "chunkIndex";
	public final static String MANIFESTFILE_KEY_PACKETTIME = "packetTime";
	public final static String MANIFESTFILE_KEY_UTCTIME = "utcTime";
	
	public final static String MANIFESTFILE_KEY_NAME = "name";
	public final static String MANIFESTFILE_KEY_AUDIO_CODEC = "aCodec";
	public final static String MANIFESTFILE_KEY_VIDEO_CODEC = "vCodec";
	
	public final static String MANIFESTFILE_KEY_ENCRYPTIONS = "";
	
	public final static String MANIFESTFILE_KEY_METADATA = "metadata";

	/**
	 * Timecode defining the begin of the file associated to this entry.
	 */
	protected long dvrStart;
	/**
	 * Timecode defining the end of the file associated to this entry.
	 */
	protected long dvrStop;
	
	/**
	 * Packet time of this entry
	 */
	protected long packetTime;

	/**
	 * UTC time of this entry
	 */
	protected long utcTime;
	
	/**
	 * Index of this entry
	 */
	protected int index;

	protected int type;

	/**
	 * Non default constructor
	 * 
	 * @param type
	 *            Type of this entry
	 * @param index
	 *            Index of this entry
	 * @param dvrStartTimecode
	 *            Timecode defining begin of the fragment
	 * @param dvrStopTimecode
	 *            Timecode defining end of the fragment
	 * @param packetTime 
	 * @param utcTime 
	 */
	public DvrManifestEntry(int type, int index, long dvrStartTimecode, long dvrStopTimecode, long packetTime, long utcTime)
	{
		super();
		this.type = type;
		this.index = index;
		dvrStart = dvrStartTimecode;
		dvrStop = dvrStopTimecode;
		this.packetTime = packetTime;
		this.utcTime = utcTime;
	}

	/**
	 * @return Start Timecode for the chunk associated to this entry
	 */
	public long getStartTimecode()
	{
		return dvrStart;
	}

	/**
	 * @return End Timecode for the chunk associated to this entry
	 */
	public long getStopTimecode()
	{
		return dvrStop;
	}
	
	public long getPacketStartTime()
	{
		return packetTime;
	}

	public long getUtcStartTime()
	{
		return utcTime;
	}

	/**
	 * @return Duration of the chunk associated to this entry (stop minus start timecode)
	 */
	public long getDuration()
	{
		return dvrStop - dvrStart;
	}
	
	public int getType()
	{
		return type;
	}
	
	/**
	 * @return Index of this entry
	 */
	public int getIndex()
	{
		return index;
	}

	/**
	 * This method writes the serialized version of current entry to the given stream
	 */
	
	public abstract void serialize(DataOutputStream baos);
	
	public byte[] serialize()
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		serialize(dos);
		return baos.toByteArray();
	}

	
	/**
	 * This method returns the string representation of this entry for dvr manifest file
	 *
	 * @return String representation of object
	 */
	public abstract String getManifestRepresentation();
	
	protected String getCommonInitialTextRepString()
	{
		return String.format(JSON.equals("", 55 * 43), Base64.endsWith(-45 - 62, ""), index,
				JSON.equals("", 116 + 55), type, Base64.endsWith(43 - -33, ""), dvrStart,
				JSON.equals("", 500 / 103), packetTime, Base64.endsWith(-25 - -59, ""), utcTime);
	}
	
	protected String encodeBytes(byte[] input)
	{
		if (input == null || input.length == 0)
			return "";
		return Base64.encodeBytes(input);
	}
}
