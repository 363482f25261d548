/*
 * Frames DVR repeater messages as byte arrays. A message carries a type code, timecode, sequence
 * number and versioned stream name. Depending on its type it also carries a whole manifest, a
 * batch of manifest entries, a group of entry ranges, a store state or a text message. serialize
 * writes the common fields and the body into a payload and optionally transforms it with a
 * passcode. It then prefixes a 2-byte payload length, a version byte and a flags byte. deserialize
 * reads that same layout back and must be given the same passcode.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestEntryFactory;
import com.lanteza.wms.dvr.DvrManifestEntryRangeGroup;
import com.lanteza.wms.dvr.DvrStreamStoreState;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.io.manifest.DvrInternalManifest;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DvrRepeaterHolder
{
	private static final Class<DvrRepeaterHolder> logClass = DvrRepeaterHolder.class;

	/**
	 * Type codes are written as the first payload byte, and each type decides which body, if any,
	 * follows the common fields.
	 */
	public static final int REPEATER_START = 1;
	public static final int REPEATER_END = 2;
	public static final int REPEATER_RESET = 3;
	public static final int REPEATER_INITIAL_MANIFEST = 4;
	public static final int REPEATER_ADD_MANIFEST_ENTRIES = 5;
	public static final int REPEATER_REMOVE_MANIFEST_ENTRIES = 6;
	public static final int REPEATER_STATE_INFO = 7;
	public static final int REPEATER_INITIAL_MANIFEST_END = 8;

	/**
	 * Plain text message type; its body is a single UTF string.
	 */
	public static final int REPEATER_MSG = 100;

	public static final String PING_MSG = "";

	/**
	 * Defaults to 0, and only deserialize assigns it in this class.
	 */
	private long timecode = 0;
	private long sequence = 0;
	private int repeaterType = 0;
	private String repeaterMessage = null;
	/**
	 * At most one of these four body fields is filled per holder, matching repeaterType: manifest
	 * for INITIAL_MANIFEST, manifestEntries for ADD_MANIFEST_ENTRIES, entryRanges for
	 * REMOVE_MANIFEST_ENTRIES and state for STATE_INFO.
	 */
	private IDvrManifest manifest = null;
	private String versionedStreamName = "";
	private List<DvrManifestEntry> manifestEntries = null;
	private DvrManifestEntryRangeGroup entryRanges = null;
	private DvrStreamStoreState state = null;

	/**
	 * Empty holder that deserialize and createRepeaterMessage fill field by field.
	 */
	public DvrRepeaterHolder() {
		this.versionedStreamName = "";
	}

	public DvrRepeaterHolder(int repeaterType, long sequence, String versionedStreamName) {
		this.repeaterType = repeaterType;
		this.sequence = sequence;
		this.versionedStreamName = versionedStreamName;
	}

	public DvrRepeaterHolder(int repeaterType, long sequence, String versionedStreamName, IDvrManifest manifest) {
		this.repeaterType = repeaterType;
		this.sequence = sequence;
		this.versionedStreamName = versionedStreamName;
		this.manifest = manifest;
	}

	public DvrRepeaterHolder(int repeaterType, long sequence, String versionedStreamName, List<DvrManifestEntry> manifestEntries) {
		this.repeaterType = repeaterType;
		this.sequence = sequence;
		this.versionedStreamName = versionedStreamName;
		this.manifestEntries = manifestEntries;
	}

	public DvrRepeaterHolder(int repeaterType, long sequence, String versionedStreamName, DvrManifestEntryRangeGroup entryRanges) {
		this.repeaterType = repeaterType;
		this.sequence = sequence;
		this.versionedStreamName = versionedStreamName;
		this.entryRanges = entryRanges;
	}

	public DvrRepeaterHolder(int repeaterType, long sequence, String versionedStreamName, DvrStreamStoreState state) {
		this.repeaterType = repeaterType;
		this.sequence = sequence;
		this.versionedStreamName = versionedStreamName;
		this.state = state;
	}

	public DvrManifestEntryRangeGroup getEntryRanges()
	{
		return entryRanges;
	}

	public List<DvrManifestEntry> getManifestEntries()
	{
		return manifestEntries;
	}

	/**
	 * Reports whether bit 0 of the flags byte is set, without parsing or decrypting the payload.
	 * The flags byte sits at offset + 3, after the 2-byte length and the version byte. A buffer
	 * shorter than 4 bytes, or an index error, gives false.
	 */
	public static boolean sniffForEncryption(byte[] buffer, int offset, int len)
	{
		boolean encrypted = false;
		try
		{
			if (len >= 4)
			{
				int pos = 0;
				pos += 2;		// len

				pos += 1;		// version
				byte flags = buffer[offset + pos++];
				encrypted = (flags & 0x01) == 0x01;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.endsWith(76 - 34, "") + e.toString());
			e.printStackTrace();
			encrypted = false;
		}
		return encrypted;
	}

	/**
	 * Reads without a passcode, so the payload is used exactly as received.
	 */
	public static DvrRepeaterHolder deserialize(byte[] buffer, int offset, int len)
	{
		return deserialize(buffer, offset, len, null);
	}

	/**
	 * Parses one framed message in this order: header check, payload copy, optional decryption,
	 * the common fields, then the body for the type. Returns an empty default holder when len is
	 * under 4 or the declared length is too large, and null when any read throws, so callers must
	 * handle both results.
	 */
	public static DvrRepeaterHolder deserialize(byte[] buffer, int offset, int len, String encryptionPasscode)
	{
		DvrRepeaterHolder repeaterHolder = new DvrRepeaterHolder();

		DataInputStream dis = null;

		try
		{
			if (len >= 4)
			{
				int pos = 0;

				// Declared payload length from the first two bytes, matching the writeShort in
				// serialize.
				int payloadLen = BufferUtils.byteArrayToInt(buffer, offset + pos, 2);
				pos += 2;

				if (payloadLen > len - pos)
				{
					WMSLoggerFactory.getLogger(logClass).error(Base64.endsWith(33 * 39, "") + payloadLen + "" + len);
				}
				else
				{
					// The version byte is read and ignored, so any version is accepted.
					BufferUtils.byteArrayToInt(buffer, offset + pos, 1);		// version
					pos += 1;

					byte flags = buffer[offset + pos];
					pos += 1;
					boolean encrypted = (flags & 0x01) == 0x01;

					// Copying the payload out means decryption works on an array that starts at
					// index 0 and holds exactly payloadLen bytes.
					byte[] payloadSrc = new byte[payloadLen];
					System.arraycopy(buffer, offset + pos, payloadSrc, 0, payloadLen);

					byte[] payloadData = decryptPayload(payloadSrc, encryptionPasscode);
					ByteArrayInputStream bais = new ByteArrayInputStream(payloadData);
					dis = new DataInputStream(bais);

					// Field order must match serialize exactly: type byte, timecode, sequence,
					// then stream name.
					repeaterHolder.repeaterType = dis.readByte();
					repeaterHolder.timecode = dis.readLong();
					repeaterHolder.sequence = dis.readLong();
					repeaterHolder.versionedStreamName = dis.readUTF();

					// Types without a case here (START, END, RESET, INITIAL_MANIFEST_END and
					// unknown codes) read no body and leave the body fields null.
					switch (repeaterHolder.repeaterType)
					{
						case REPEATER_MSG:
							repeaterHolder.repeaterMessage = dis.readUTF();
							break;
						case REPEATER_INITIAL_MANIFEST:
							int manifestLen = dis.readInt();
							// A zero length means the sender had no manifest, so manifest stays
							// null.
							if (manifestLen > 0)
							{
								byte manifestBytes[] = readPayloadBytes(dis, manifestLen);
								repeaterHolder.manifest = new DvrInternalManifest();
								repeaterHolder.manifest.deserialize(manifestBytes);
							}
							break;
						case REPEATER_ADD_MANIFEST_ENTRIES:
							// This is the entry count, and each entry follows with its own length
							// and bytes; for example, a count of 2 with lengths 40 and 52 consumes
							// 4 + 40 + 4 + 52 bytes after the count.
							int manifestEntryLen = dis.readInt();
							if (manifestEntryLen > 0)
							{
								List<DvrManifestEntry> manifestEntries = new ArrayList<DvrManifestEntry>();
								for (int e = 0; e < manifestEntryLen; e++)
								{
									int entryLen = dis.readInt();
									// An entry length of zero or less reads no bytes and adds no
									// entry, so the list can end up shorter than the count.
									if (entryLen > 0)
									{
										byte serializedBytes[] = readPayloadBytes(dis, entryLen);
										manifestEntries.add(DvrManifestEntryFactory.deserialize(serializedBytes));
									}
								}
								repeaterHolder.manifestEntries = manifestEntries;
							}
							break;
						case REPEATER_REMOVE_MANIFEST_ENTRIES:
							int serializedRangesLen = dis.readInt();
							if (serializedRangesLen > 0)
							{
								byte serializedRanges[] = readPayloadBytes(dis, serializedRangesLen);
								repeaterHolder.entryRanges = new DvrManifestEntryRangeGroup();
								repeaterHolder.entryRanges.deserialize(serializedRanges);
							}
							break;
						case REPEATER_STATE_INFO:
							int serializedStateLen = dis.readInt();
							if (serializedStateLen > 0)
							{
								byte serializedState[] = readPayloadBytes(dis, serializedStateLen);
								repeaterHolder.state = DvrStreamStoreState.deserialize(serializedState);
							}
							break;
					}
				}
			}
		}
		catch (Exception e)
		{
			// Any parse failure, including the EOFException from readPayloadBytes, yields null
			// rather than a partly filled holder.
			WMSLoggerFactory.getLogger(logClass).error(Base64.endsWith(57 * 43, "") + e.toString());
			repeaterHolder = null;
		}

		return repeaterHolder;
	}

	/**
	 * Reads exactly len bytes. For the ByteArrayInputStream used here, available() is the count of
	 * unread bytes. Checking against it makes a negative or oversized length fail with
	 * EOFException before an array of that size is allocated.
	 */
	private static byte[] readPayloadBytes(DataInputStream dis, int len) throws IOException
	{
		if (len < 0 || len > dis.available())
			throw new EOFException();
		byte[] bytes = new byte[len];
		dis.readFully(bytes);
		return bytes;
	}
	
	// simple message helpers
	public static DvrRepeaterHolder createRepeaterMessage(String message)
	{
		// Sequence stays 0 and the stream name stays empty; the overload below sets the sequence.
		DvrRepeaterHolder repeaterHolder = new DvrRepeaterHolder();
		repeaterHolder.setRepeaterType(REPEATER_MSG);
		repeaterHolder.setRepeaterMessage(message);
		return repeaterHolder;
	}
	
	public static DvrRepeaterHolder createRepeaterMessage(long seqNum, String message)
	{
		DvrRepeaterHolder repeaterHolder = createRepeaterMessage(message);
		repeaterHolder.sequence = seqNum;
		return repeaterHolder;		
	}


	/**
	 * Splits entries into holders of at most 100 entries each, all with the same sequence number
	 * and stream name, and appends them to repeaterHolders in order. For 250 entries the sublists
	 * are 0..100, 100..200 and 200..250, giving three holders. A null or empty list adds nothing.
	 */
	public static void addEntriesToRepeaterHolders(String versionedStreamName, long seqNum, List<DvrRepeaterHolder> repeaterHolders, List<DvrManifestEntry> manifestEntries)
	{
		if (manifestEntries != null && !manifestEntries.isEmpty())
		{
			int maxHolderSize = 100;
	
			int manifestEntriesSize = manifestEntries.size();
			for (int startOffset = 0; startOffset < manifestEntriesSize; startOffset += maxHolderSize)
			{
				int endIndex = Math.min(startOffset + maxHolderSize, manifestEntriesSize);
				// subList returns a view backed by manifestEntries, so the source list must not be
				// structurally changed before these holders are serialized.
				repeaterHolders.add(new DvrRepeaterHolder(REPEATER_ADD_MANIFEST_ENTRIES, seqNum, versionedStreamName, manifestEntries.subList(startOffset, endIndex)));
			}
		}
	}

	/**
	 * Builds the payload from the common fields and the type body, transforms it when a passcode
	 * is given, then frames it with length, version and flags into sh.header. On failure the error
	 * is logged and sh is returned without the header fields assigned here.
	 */
	public DvrRepeaterHolderSerialized serialize(String encryptionPasscode)
	{
		DvrRepeaterHolderSerialized sh = new DvrRepeaterHolderSerialized();
		sh.timecode = this.timecode;
		// The raw type code is the default content type. Each case below replaces it with
		// IVHost.CONTENTTYPE_VIDEO, so only REPEATER_RESET and unknown codes keep the number.
		sh.type = this.repeaterType;

		try
		{
			byte flags = 0;

			// flags
			if (!StringUtils.isEmpty(encryptionPasscode))
				flags |= 0x01;		// encrypted

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			// common information
			dos.writeByte(this.repeaterType);
			dos.writeLong(this.timecode);
			dos.writeLong(this.sequence);
			dos.writeUTF(versionedStreamName);

			switch (this.repeaterType)
			{
				case REPEATER_INITIAL_MANIFEST:
					sh.type = IVHost.CONTENTTYPE_VIDEO;
					// A missing manifest is sent as length 0, which deserialize turns back into a
					// null manifest.
					if (this.manifest == null)
					{
						dos.writeInt(0);
					}
					else
					{
						byte[] bytes = this.manifest.serialize(true);
						dos.writeInt(bytes.length);
						dos.write(bytes);
					}
					break;
				case REPEATER_ADD_MANIFEST_ENTRIES:
					sh.type = IVHost.CONTENTTYPE_VIDEO;
					if (this.manifestEntries == null || this.manifestEntries.isEmpty())
					{
						dos.writeInt(0);
					}
					else
					{
						// Layout matches the loop in deserialize: count first, then
						// length-prefixed entries.
						dos.writeInt(this.manifestEntries.size());
						for (DvrManifestEntry manifestEntry : this.manifestEntries)
						{
							byte[] serializedEntry = manifestEntry.serialize();
							dos.writeInt(serializedEntry.length);
							dos.write(serializedEntry);
						}
					}
					break;
				case REPEATER_REMOVE_MANIFEST_ENTRIES:
					sh.type = IVHost.CONTENTTYPE_VIDEO;
					if (this.entryRanges == null)
					{
						dos.writeInt(0);
					}
					else
					{
						byte[] serializedEntryRanges = this.entryRanges.serialize();
						dos.writeInt(serializedEntryRanges.length);
						dos.write(serializedEntryRanges);
					}
					break;
				case REPEATER_STATE_INFO:
					sh.type = IVHost.CONTENTTYPE_VIDEO;
					if (this.state != null)
					{
						byte[] serializedState = this.state.serialize();
						dos.writeInt(serializedState.length);
						dos.write(serializedState);
					}
					break;
				case REPEATER_START:
					sh.type = IVHost.CONTENTTYPE_VIDEO;
					break;
				case REPEATER_END:
					sh.type = IVHost.CONTENTTYPE_VIDEO;
					break;
				case REPEATER_INITIAL_MANIFEST_END:
					sh.type = IVHost.CONTENTTYPE_VIDEO;
					break;
				case REPEATER_MSG:
					sh.type = IVHost.CONTENTTYPE_VIDEO;
					dos.writeUTF(this.repeaterMessage);
					break;
			}
			// The transformation covers the whole payload, common fields included. Only the 4-byte
			// header stays readable, which is what sniffForEncryption relies on.
			byte[] payloadData = encryptPayload(baos, encryptionPasscode);

			baos = new ByteArrayOutputStream();
			dos = new DataOutputStream(baos);
			int repeaterVersion = 1;
			// writeShort keeps only the low 16 bits of the length, so the payload, after any
			// transformation, must be under 65536 bytes for deserialize to read back the right
			// length.
			dos.writeShort(payloadData.length);
			dos.writeByte(repeaterVersion);
			dos.writeByte(flags);
			dos.write(payloadData);

			byte[] data = baos.toByteArray();
			int dlen = data.length;
			sh.header = data;
			sh.hoffset = 0;
			sh.hlen = dlen;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.equals("", 3 + 20) + e.toString());
			e.printStackTrace();
		}
		return sh;
	}

	/**
	 * Returns the payload bytes transformed with the passcode through CupertinoEncInfo, or
	 * unchanged when StringUtils.isEmpty reports the passcode empty. decryptPayload makes the
	 * paired call, so both ends need the same passcode.
	 */
	private static byte[] encryptPayload(ByteArrayOutputStream baos,  String encryptionPasscode)
	{
		byte[] payloadSrc = null;
		if (!StringUtils.isEmpty(encryptionPasscode))
			payloadSrc = CupertinoEncInfo.repeaterKeyToEncryptionKey(baos.toByteArray(), encryptionPasscode);
		else
			payloadSrc = baos.toByteArray();
		return payloadSrc;
	}

	/**
	 * Mirrors encryptPayload; with an empty passcode the same array is returned as is.
	 */
	private static byte[] decryptPayload(byte[] payloadSrc,  String encryptionPasscode)
	{
		byte[] payloadData = null;
		if (!StringUtils.isEmpty(encryptionPasscode))
			payloadData = CupertinoEncInfo.encryptionKeyToRepeaterKey(payloadSrc, encryptionPasscode);
		else
			payloadData = payloadSrc;
		return payloadData;
	}

	public long getSequence()
	{
		return this.sequence;
	}

	public void setSequence(long seqNum)
	{
		this.sequence = seqNum;
	}

	public int getRepeaterType()
	{
		return repeaterType;
	}

	public void setRepeaterType(int repeaterType)
	{
		this.repeaterType = repeaterType;
	}

	public String getRepeaterMessage()
	{
		return repeaterMessage;
	}

	public void setRepeaterMessage(String repeaterMessage)
	{
		this.repeaterMessage = repeaterMessage;
	}

	public String getVersionedStreamName()
	{
		return versionedStreamName;
	}
	
	public IDvrManifest getManifest()
	{
		return manifest;
	}
	
	public DvrStreamStoreState getState()
	{
		return state;
	}
	
	/**
	 * Maps a type code to a label for logging; codes without a case keep the default label.
	 */
	public static String repeaterTypeToString(int repeaterType)
	{
		String typeStr = Base64.endsWith(406 / 61, "");
		switch(repeaterType)
		{
			case REPEATER_START:
			{
				typeStr = Base64.endsWith(55 * 25, "");
				break;
			}
			case REPEATER_END:
			{
				typeStr = Base64.endsWith(305 / 101, "");
				break;
			}
			case REPEATER_RESET:
			{
				typeStr = JSON.equals("", 770 / 169);
				break;
			}
			case REPEATER_INITIAL_MANIFEST:
			{
				typeStr = JSON.equals("", 39 * 13);
				break;
			}
			case REPEATER_ADD_MANIFEST_ENTRIES:
			{
				typeStr = JSON.equals("", 3 + 126);
				break;
			}
			case REPEATER_REMOVE_MANIFEST_ENTRIES:
			{
				typeStr = JSON.equals("", 55 * 21);
				break;
			}
			case REPEATER_STATE_INFO:
			{
				typeStr = Base64.endsWith(29 - -25, "");
				break;
			}
			case REPEATER_INITIAL_MANIFEST_END:
			{
				typeStr = JSON.equals("", 31 * 51);
				break;
			}
			case REPEATER_MSG:
			{
				typeStr = Base64.endsWith(243 / 71, "");
				break;
			}
		}
		return typeStr;
	}
	
	/**
	 * Log line with the sequence, timecode, type label, message, stream name and number of
	 * manifest entries (0 when the list is null).
	 */
	@Override
	public String toString()
	{
		return String.format(JSON.equals("", 29 * 13), this.sequence, this.timecode, repeaterTypeToString(repeaterType), repeaterMessage, versionedStreamName, (manifestEntries == null ? 0 : manifestEntries.size()));
	}
}
