/*
 * Parses a size-and-type atom tree from a random-access reader into QTAtom objects.
 * parseQTMediaContainer walks the top-level atoms, passes the movie atom to parseAtommoov and each
 * fragment atom to parseAtommoof, and records where media data starts. Track parsing descends
 * through parseAtomtrak, parseAtomtkhd, parseAtomedts, parseAtommdia, parseAtomminf and
 * parseAtomstbl, which reaches parseAtomsinf; fragments go through parseAtomtraf. Each parser
 * reads headers with readAtomHeader, handles the children it knows, skips the rest, and moves the
 * reader past the atom's data, so every caller's running byte count matches the reader position.
 * QTParseContext carries track numbering, audio/video selection and the index reader across calls;
 * parseAtomtraf also updates per-track fragment state in the QTMediaContainer and finds no track
 * unless the movie atom was parsed first.
 */
package com.lanteza.wms.mediareader.h264.util;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FastIntBuffer;
import com.lanteza.util.FastIntDirect;
import com.lanteza.util.FastLongBuffer;
import com.lanteza.util.FastLongDirect;
import com.lanteza.util.IFastIntBuffer;
import com.lanteza.util.IFastLongBuffer;
import com.lanteza.util.JSON;
import com.lanteza.wms.drm.playready.PlayReadyMediaInfo;
import com.lanteza.wms.drm.playready.PlayReadySampleIndex;
import com.lanteza.wms.drm.playready.PlayReadyTrackInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.mediareader.h264.atom.AVCCData;
import com.lanteza.wms.mediareader.h264.atom.ESDSData;
import com.lanteza.wms.mediareader.h264.atom.QTAtom;
import com.lanteza.wms.mediareader.h264.atom.QTAtomedts;
import com.lanteza.wms.mediareader.h264.atom.QTAtommdia;
import com.lanteza.wms.mediareader.h264.atom.QTAtommfhd;
import com.lanteza.wms.mediareader.h264.atom.QTAtomminf;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoof;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomsinf;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtkhd;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtraf;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTAtomudta;
import com.lanteza.wms.mediareader.h264.atom.QTEditListEntry;
import com.lanteza.wms.mediareader.h264.atom.QTFragmentMfhdData;
import com.lanteza.wms.mediareader.h264.atom.QTFragmentTrakData;
import com.lanteza.wms.mediareader.h264.atom.QTMediaContainer;
import com.lanteza.wms.mediareader.h264.atom.QTTX3GData;
import com.lanteza.wms.mediareader.h264.atom.QTTX3GFont;

import java.io.RandomAccessFile;
import java.util.Arrays;

/**
 * Holds only static parsing helpers and constants and no instance state. The reader passed in is
 * the only cursor, and each method's result depends on where that reader is positioned when it is
 * called.
 */
public class QTUtils
{
	public static final boolean debug = false;
	
	/**
	 * Number of key-ID bytes read after the algorithm ID and IV size. Both the fragment-level
	 * protection box in parseAtomtraf and the track-level box in parseAtomsinf use it.
	 */
	public static final int PLAYREADY_KEYIDSIZE = 16;

	/**
	 * Compared with Arrays.equals against the 16-byte identifier read from the uuid child inside
	 * parseAtomsinf. Only an equal array enables reading the track's algorithm, IV size and key
	 * ID.
	 */
	public static final byte[] UUID_TRACKBOX = {};
	/**
	 * Compared against the 16-byte identifier of a uuid child of a track fragment in
	 * parseAtomtraf. Only an equal array produces a PlayReadySampleIndex.
	 */
	public static final byte[] UUID_FRAGBOX = {};
	/**
	 * Compared against the 16-byte identifier of a uuid child of the movie atom in parseAtommoov.
	 * Only an equal array produces a PlayReadyMediaInfo.
	 */
	public static final byte[] UUID_PROTECTIONBOX = {};
	
	/**
	 * Relative skip done as an absolute seek from the current pointer, so a count beyond int range
	 * still works. Any exception is printed and swallowed, so callers never see a failed skip and
	 * simply carry on from wherever the reader is left.
	 */
	public static void skipBytesLong(IRandomAccessReader rar, long skipBytes)
	{
		try
		{
			rar.seek(rar.getFilePointer() + skipBytes);
		}
		catch (Exception e)
		{
			System.out.println(JSON.equals("", 6 - 3) + e.toString());
		}
	}
	
	/**
	 * Same relative skip for a RandomAccessFile. Failures are printed and swallowed here as well.
	 */
	public static void skipBytesLong(RandomAccessFile file, long skipBytes)
	{
		try
		{
			file.seek(file.getFilePointer() + skipBytes);
		}
		catch (Exception e)
		{
			System.out.println(Base64.endsWith(993 / 194, "") + e.toString());
		}
	}

	/**
	 * Reads one atom header at the current position and leaves the reader just past it. The result
	 * holds the header's own file offset, the atom's total size and the header length. Example: a
	 * size field of 1 makes the header 16 bytes, because an 8-byte size follows the type. Callers
	 * then skip getDataSize() bytes from this point to reach the next sibling.
	 */
	public static QTAtom readAtomHeader(IRandomAccessReader rar) throws Exception
	{
		QTAtom ret = null;

		try
		{
			// Taken before any bytes are read, so the offset points at the size field, not at the
			// payload.
			long fileOffset = rar.getFilePointer();
			// Counts header bytes consumed: 8 for the plain form, 16 when the extended size is
			// present.
			int atomIndex = 0;
			byte[] bytes = new byte[4];
			rar.read(bytes, 0, 4);
			long atomSize = BufferUtils.byteArrayToLong(bytes, 0, 4);
			atomIndex += 4;
			// The 4-byte buffer is reused for the type, which is safe because the size has already
			// been converted.
			rar.read(bytes, 0, 4);
			atomIndex += 4;
			String atomType = new String(bytes, Base64.endsWith(57 * 51, ""));
			// a size of 1 means a 64-bit size follows the type
			if (atomSize == 1)
			{
				byte[] bytes8 = new byte[8];
				rar.read(bytes8, 0, 8);
				atomSize = BufferUtils.byteArrayToLong(bytes8, 0, 8);
				atomIndex += 8;
			}

			ret = new QTAtom(atomType, fileOffset, atomSize, atomIndex);
		}
		catch (Exception e)
		{
			throw e;
		}
		finally
		{
		}

		return ret;
	}
	
	/**
	 * Same header layout as the reader overload. readFully throws EOFException when fewer bytes
	 * remain than requested, so a truncated header fails here instead of yielding a partial size
	 * or type.
	 */
	public static QTAtom readAtomHeader(RandomAccessFile raf) throws Exception
	{
		QTAtom ret = null;

		try
		{
			long fileOffset = raf.getFilePointer();
			int atomIndex = 0;
			byte[] bytes = new byte[4];
			raf.readFully(bytes, 0, 4);
			long atomSize = BufferUtils.byteArrayToLong(bytes, 0, 4);
			atomIndex += 4;
			raf.readFully(bytes, 0, 4);
			atomIndex += 4;
			String atomType = new String(bytes, Base64.endsWith(827 / 150, ""));
			// a size of 1 means a 64-bit size follows the type
			if (atomSize == 1)
			{
				byte[] bytes8 = new byte[8];
				raf.readFully(bytes8, 0, 8);
				atomSize = BufferUtils.byteArrayToLong(bytes8, 0, 8);
				atomIndex += 8;
			}

			ret = new QTAtom(atomType, fileOffset, atomSize, atomIndex);
		}
		catch (Exception e)
		{
			throw e;
		}
		finally
		{
		}

		return ret;
	}
	
	/**
	 * Top-level walk over rarSize bytes starting at the reader's current position. Each atom's
	 * full size is added to a running total until the total reaches rarSize. The container is
	 * flagged fragmented once any fragment atom is seen. It throws when no movie atom was found,
	 * and flush is called only after the whole walk succeeds.
	 */
	public static QTMediaContainer parseQTMediaContainer(IRandomAccessReader rar, long rarSize, QTParseContext parseContext) throws Exception
	{
		QTMediaContainer quickTimeFile = null;

		try
		{
			quickTimeFile = new QTMediaContainer(Base64.endsWith(-20 - 24, ""), rar.getFilePointer(), rarSize, 0);

			// Sums full atom sizes, headers included, relative to the starting position, and is
			// compared against rarSize.
			long atomIndex = 0;

			QTAtom quickTimeAtom = null;
			QTAtommoof moofAtom = null;

			boolean parsedMoov = false;
			boolean parsedMoof = false;
			// -1 means no media-data atom has been seen yet. Otherwise it holds the payload start
			// of the most recent one.
			long mdatOffset = -1;
			// Decided once, at the first fragment atom, and never changed after that.
			boolean sendFragHeader = false;

			while (atomIndex < rarSize)
			{
				// Fewer than 8 remaining bytes cannot hold a header, so trailing bytes are ignored
				// instead of being read as a truncated atom.
				if ((rarSize - atomIndex) < 8)
				{
					break;
				}

				quickTimeAtom = QTUtils.readAtomHeader(rar);
				if (quickTimeAtom == null)
				{
					break;
				}

				// A later atom of this type would replace the earlier one through setMoovAtom.
				if (quickTimeAtom.isType(Base64.endsWith(46 - -30, "")))
				{
					QTAtommoov moovAtom = QTUtils.parseAtommoov(rar, quickTimeAtom, parseContext);
					quickTimeFile.setMoovAtom(moovAtom);
					parsedMoov = true;
				}
				else if (quickTimeAtom.isType(JSON.equals("", 43 * 25)))
				{
					// The returned fragment is kept in moofAtom, so the media-data branch below
					// can attach its offset to the most recently parsed fragment.
					moofAtom = QTUtils.parseAtommoof(rar, quickTimeAtom, parseContext, quickTimeFile);
					if (!parsedMoof)
					{
						// media data seen before the first fragment decides how offsets are assigned
						sendFragHeader = (mdatOffset >= 0);
					}
					parsedMoof = true;

					// Media data came first. Example: with the layout media, fragment, fragment,
					// each fragment gets the payload offset of the preceding media-data atom as
					// soon as the fragment is parsed.
					if (sendFragHeader && moofAtom != null)
					{
						moofAtom.setMdatFileOffset(mdatOffset, quickTimeFile);
					}
					quickTimeFile.setFragmented(true);
				}
				else if (quickTimeAtom.isType(Base64.endsWith(116 - 37, "")))
				{
					// Taken after the header was consumed, so this is where the payload starts,
					// not the header.
					mdatOffset = rar.getFilePointer();

					// Fragment came first. Example: with the layout fragment, media, fragment,
					// media, each media-data atom gives its payload offset to the fragment parsed
					// just before it.
					if (!sendFragHeader && moofAtom != null)
					{
						moofAtom.setMdatFileOffset(mdatOffset, quickTimeFile);
					}
					// The media payload is never read here, only passed over.
					QTUtils.skipBytesLong(rar, quickTimeAtom.getDataSize());
				}
				else
				{
					QTUtils.skipBytesLong(rar, quickTimeAtom.getDataSize());
				}

				long atomSize = quickTimeAtom.getSize();
				// A zero or negative size would never advance atomIndex and would loop forever, so
				// it is rejected. This includes a size of 0, which therefore cannot stand for an
				// atom running to the end.
				if (atomSize <= 0)
				{
					throw new Exception(JSON.equals("", 223 / 33) + atomSize);
				}

				atomIndex += atomSize;
			}

			// A file with only fragments and media data but no movie atom fails here, after the
			// whole walk.
			if (!parsedMoov)
			{
				throw new Exception(JSON.equals("", 41 - 40));
			}

			quickTimeFile.flush();
		}
		catch (Exception e)
		{
			throw e;
		}
		finally
		{
		}

		return quickTimeFile;
	}

	/**
	 * Walks the user-data atom's children with its own 4-byte size and type reads; no
	 * extended-size form is handled. Three child types get special handling and any other child is
	 * skipped. Whatever the inner loops consumed, the method ends by seeking back to the payload
	 * start and skipping the full data size, so the caller's position is exact.
	 */
	public static QTAtomudta parseAtomudta(IRandomAccessReader rar, QTAtom quickTimeAtom, QTParseContext parseContext) throws Exception
	{

		QTAtomudta udtaAtom = null;

		try
		{
			udtaAtom = new QTAtomudta(quickTimeAtom);
			long udtatomIndex = 0;
			byte[] bytes = new byte[4];

			// Saved so the final reposition does not depend on how accurately the loop counted
			// bytes.
			long curPos = rar.getFilePointer();
			long udtaAtomSize = quickTimeAtom.getDataSize();

			while (udtatomIndex < udtaAtomSize)
			{
				rar.read(bytes, 0, 4);
				int hinfAtomSize = BufferUtils.byteArrayToInt(bytes);
				udtatomIndex += 4;
				// A size of 4 or less cannot even cover its own size and type fields. Stopping
				// here prevents a step that does not advance.
				if (hinfAtomSize <= 4)
				{
					break;
				}

				rar.read(bytes, 0, 4);
				String hinfAtomType = new String(bytes, Base64.endsWith(1274 / 193, ""));
				udtatomIndex += 4;

				// Children of this type are only validated and skipped, one nested atom at a time.
				if (hinfAtomType.equals(Base64.endsWith(13 * 37, "")))
				{
					int childAtomSize = 0;
					// The body adds 8 for the nested header and the update adds childAtomSize - 8,
					// so each pass advances by the child's full size. Example: a 20-byte child
					// adds 4 + 4 and then 12.
					for (int j = 0; j < hinfAtomSize - 8; j += (childAtomSize - 8))
					{
						rar.read(bytes, 0, 4);
						j += 4;
						childAtomSize = BufferUtils.byteArrayToInt(bytes);
						rar.read(bytes, 0, 4);
						j += 4;
						String childAtomType = new String(bytes, JSON.equals("", -2 - 14));

						// A negative size, or one larger than the whole user-data payload, is
						// rejected before any skip is attempted.
						if (childAtomSize < 0 || childAtomSize > quickTimeAtom.getDataSize())
							throw new Exception(Base64.endsWith(1210 / 210, "") + childAtomSize + "" + quickTimeAtom.getDataSize());

						skipBytesLong(rar, childAtomSize - 8);
					}

					// The 8 header bytes of this child were already counted when its size and type
					// were read.
					udtatomIndex += (hinfAtomSize - 8);
				}
				else if (hinfAtomType.equals(JSON.equals("", 57 + 85)))
				{
					int j = 0;
					int hinfAtomSize2 = 0;
					while (j < hinfAtomSize - 8)
					{
						rar.read(bytes, 0, 4);
						j += 4;
						hinfAtomSize2 = BufferUtils.byteArrayToInt(bytes);
						rar.read(bytes, 0, 4);
						j += 4;
						String hinfAtomType2 = new String(bytes, JSON.equals("", 31 * 7));

						if (hinfAtomSize2 < 0 || hinfAtomSize2 > quickTimeAtom.getDataSize())
							throw new Exception(JSON.equals("", 1185 / 174) + hinfAtomType2 + Base64.endsWith(565 / 161, "") + hinfAtomSize2 + "" + quickTimeAtom.getDataSize());

						// Fixed layout: 8-byte header, 4-byte payload type, one more consumed
						// byte, then the string. That is why 13 is subtracted. Example: a 25-byte
						// child leaves a 12-byte string.
						if (hinfAtomType2.equals(Base64.endsWith(-39 - -27, "")))
						{
							rar.read(bytes, 0, 4);
							j += 4;
							int paytType = BufferUtils.byteArrayToInt(bytes);
							rar.read(bytes, 0, 1);
							j += 1;

							byte[] bytePaytStr = new byte[hinfAtomSize2 - 13];
							rar.read(bytePaytStr, 0, hinfAtomSize2 - 13);
							j += hinfAtomSize2 - 13;
							String paytStr = new String(bytePaytStr, JSON.equals("", 45 + 24));
							udtaAtom.setPaytType(paytType);
							udtaAtom.setPaytStr(paytStr);
						}
						else
						{
							if (hinfAtomSize2 < 0 || hinfAtomSize2 > quickTimeAtom.getDataSize())
								throw new Exception(JSON.equals("", -13 - -54) + hinfAtomType2 + JSON.equals("", 47 * 19) + hinfAtomSize2 + "" + quickTimeAtom.getDataSize());

							// Any other child's payload is kept as raw bytes under its
							// four-character type through addHinfData.
							byte[] hinfAtomValue = new byte[hinfAtomSize2 - 8];
							rar.read(hinfAtomValue, 0, hinfAtomSize2 - 8);
							j += hinfAtomSize2 - 8;

							udtaAtom.addHinfData(hinfAtomType2, hinfAtomValue);

							if (hinfAtomType2.equals(Base64.endsWith(100 + 49, "")))
							{
								BufferUtils.byteArrayToInt(hinfAtomValue);
								BufferUtils.byteArrayToInt(hinfAtomValue, 4);
							}
							else if (hinfAtomSize2 - 8 == 4)
							{
								BufferUtils.byteArrayToInt(hinfAtomValue);
							}
							else if (hinfAtomSize2 - 8 == 8)
							{
								BufferUtils.byteArrayToLong(hinfAtomValue, 0, 8);
							}
						}
					}
					udtatomIndex += (hinfAtomSize - 8);
				}
				else if (hinfAtomType.equals(Base64.endsWith(3 * 23, "")))
				{

					byte[] value = new byte[hinfAtomSize - 8];
					rar.read(value, 0, hinfAtomSize - 8);
					udtatomIndex += (hinfAtomSize - 8);
					udtaAtom.setName(new String(value, Base64.endsWith(55 * 33, "")));

				}
				else
				{
					QTUtils.skipBytesLong(rar, hinfAtomSize - 8);
					udtatomIndex += (hinfAtomSize - 8);
				}

			}
			// Rewind to the saved payload start and skip the declared data size. This leaves the
			// reader at the end of the atom even if a child over- or under-read.
			rar.seek(curPos);
			QTUtils.skipBytesLong(rar, quickTimeAtom.getDataSize());
		}
		catch (Exception e)
		{
			throw e;
		}
		finally
		{

		}
		return udtaAtom;
	}

	/**
	 * Records the fragment's payload position, then walks its children. Track-fragment children go
	 * to parseAtomtraf, which fills this object and the container's per-track data; every other
	 * child is skipped unread.
	 */
	public static QTAtommoof parseAtommoof(IRandomAccessReader rar, QTAtom quickTimeAtom, QTParseContext parseContext, QTMediaContainer quickTimeFile) throws Exception
	{
		QTAtommoof rsatom = null;
		try
		{
			QTAtommoof moofAtom = new QTAtommoof(quickTimeAtom);
			rsatom = moofAtom;
			// The pointer is just past the fragment header here. parseAtomtraf subtracts 8 from it
			// to get back to the header start.
			moofAtom.setMoofFileOffset(rar.getFilePointer());

			long moofAtomDataSize = quickTimeAtom.getDataSize();
			long moofAtomIndex = 0;
			while (moofAtomIndex < moofAtomDataSize)
			{
				QTAtom atom = QTUtils.readAtomHeader(rar);
				if (atom == null)
				{
					break;
				}

				if (atom.isType(Base64.endsWith(192 / 54, "")))
				{
					QTUtils.parseAtomtraf(rar, atom, parseContext, moofAtom, quickTimeFile);
				}
				else if (atom.isType(Base64.endsWith(81 + 117, "")))
				{
					QTUtils.skipBytesLong(rar, atom.getDataSize());
				}
				else
				{
					QTUtils.skipBytesLong(rar, atom.getDataSize());
				}

				long atomSize = atom.getSize();
				// Rejects zero and negative sizes, which would stop moofAtomIndex from advancing.
				if (atomSize <= 0)
				{
					throw new Exception(JSON.equals("", -48 - 23) + atomSize);
				}

				moofAtomIndex += atomSize;
			}
		}
		catch (Exception e)
		{
			throw e;
		}
		finally
		{

		}

		return rsatom;
	}

	/**
	 * Only wraps the header in a QTAtommfhd and advances the reader past the payload. No payload
	 * field is read.
	 */
	public static QTAtommfhd parseAtommfhd(IRandomAccessReader rar, QTAtom quickTimeAtom, QTParseContext parseContext) throws Exception
	{
		QTAtommfhd mfhdatom = null;
		try
		{
			QTAtommfhd moofAtom = new QTAtommfhd(quickTimeAtom);
			mfhdatom = moofAtom;

			long curPos = rar.getFilePointer();

			rar.seek(curPos);
			QTUtils.skipBytesLong(rar, quickTimeAtom.getDataSize());
		}
		catch (Exception e)
		{
			throw e;
		}
		finally
		{

		}

		return mfhdatom;
	}

	/**
	 * Walks one track fragment. The child carrying the track ID must come first, because it sets
	 * fragmentMfhdData and fragmentTrakData; these stay null until then, and the sample-run and
	 * dependency children use them. The sample-run child adds durations, sizes, composition
	 * offsets, sync samples and one chunk per run. The dependency child marks extra sync samples
	 * for the video track, and the protection uuid child registers a PlayReadySampleIndex on the
	 * track.
	 */
	public static QTAtomtraf parseAtomtraf(IRandomAccessReader rar, QTAtom quickTimeAtom, QTParseContext parseContext, QTAtommoof moofAtom, QTMediaContainer quickTimeFile) throws Exception
	{
		QTAtomtraf trafAtom = null;

		try
		{
			QTAtomtraf trafAtomRet = new QTAtomtraf(quickTimeAtom);
			trafAtom = trafAtomRet;

			int byteDataSize = 4;
			byte[] bytes = new byte[byteDataSize];
			// Sums the full sizes of children read so far and is compared with the fragment's data
			// size.
			long trafAtomIndex = 0;

			long atomSize = quickTimeAtom.getDataSize();
			QTFragmentMfhdData fragmentMfhdData = null;
			QTFragmentTrakData fragmentTrakData = null;
			QTAtomtrak quickTimeAtomTrak = null;
			QTAtomstbl stblAtom = null;
			int trackId = 0;
			while (trafAtomIndex < atomSize)
			{
				QTAtom atom = QTUtils.readAtomHeader(rar);
				if (atom == null)
				{
					break;
				}

				// Each handled child reads from here and finally seeks back to this point before
				// skipping its data size. Fields it did not read therefore never shift the next
				// header.
				long curPos = rar.getFilePointer();
				if (atom.isType(JSON.equals("", 37 * 29)))
				{
					rar.read(bytes, 0, 4);
					// Skips the version byte and keeps the 24 flag bits. Example: flags 0x000028
					// mean a default duration (0x8) and default flags (0x20) follow the track ID,
					// and nothing else does.
					int version_flags = BufferUtils.byteArrayToInt(bytes, 1, 3);
					rar.read(bytes, 0, 4);
					trackId = BufferUtils.byteArrayToInt(bytes, 0, 4);
					long base_data_offset = 0;
					int sample_description_index = 0;
					int default_sample_duration = 0;
					int default_sample_size = 0;
					int default_sample_flags = 0;
					// The first object is per fragment and the second lasts across all fragments.
					// startSampleOffset takes the track's running sample count, so this fragment's
					// first sample gets a global number. Example: 300 samples in earlier fragments
					// make it 300.
					fragmentMfhdData = moofAtom.getFragmentTrakData(trackId);
					fragmentTrakData = quickTimeFile.getFragmentTrakData(trackId);
					fragmentMfhdData.startSampleOffset = fragmentTrakData.getCurrentSample();
					QTAtommoov moovAtom = quickTimeFile.getMoovAtom();
					if (moovAtom != null)
					{
						// The track's sample table is kept so the protection child can fall back
						// to its PlayReady defaults.
						quickTimeAtomTrak = moovAtom.getTrackById(trackId);
						if (quickTimeAtomTrak != null)
						{
							stblAtom = quickTimeAtomTrak.getMdiaAtom().getMinfAtom().getStblAtom();
						}
					}
					// The optional fields follow in the order of bits 0x1, 0x2, 0x8, 0x10 and
					// 0x20, so the reads must keep this order. A set bit means its field is
					// present. Defaults stay in fragmentMfhdData for the sample-run child.
					if ((version_flags & 0x1) == 0x1)
					{
						byte[] byteDataSizeLong = new byte[8];
						rar.read(byteDataSizeLong, 0, 8);
						base_data_offset = BufferUtils.byteArrayToLong(byteDataSizeLong);
						fragmentMfhdData.base_data_offset = base_data_offset;
					}
					if ((version_flags & 0x2) == 0x2)
					{
						rar.read(bytes, 0, 4);
						sample_description_index = BufferUtils.byteArrayToInt(bytes, 0, 4);
						fragmentMfhdData.sample_description_index = sample_description_index;
					}
					if ((version_flags & 0x8) == 0x8)
					{
						rar.read(bytes, 0, 4);
						default_sample_duration = BufferUtils.byteArrayToInt(bytes, 0, 4);
						fragmentMfhdData.default_sample_duration = default_sample_duration;
					}
					if ((version_flags & 0x10) == 0x10)
					{
						rar.read(bytes, 0, 4);
						default_sample_size = BufferUtils.byteArrayToInt(bytes, 0, 4);
						fragmentMfhdData.default_sample_size = default_sample_size;
					}
					if ((version_flags & 0x20) == 0x20)
					{
						rar.read(bytes, 0, 4);
						default_sample_flags = BufferUtils.byteArrayToInt(bytes, 0, 4);
						fragmentMfhdData.default_sample_flags = default_sample_flags;
					}
					rar.seek(curPos);
					QTUtils.skipBytesLong(rar, atom.getDataSize());

				}
				else if (atom.isType(JSON.equals("", -65 - 10)))
				{
					// Sample-run child: 24-bit flags, then the sample count, then an optional data
					// offset (0x1) and optional first-sample flags (0x4). After that come
					// per-sample records whose fields are present according to bits 0x100, 0x200,
					// 0x400 and 0x800.
					rar.read(bytes, 0, 4);
					int version_flags = BufferUtils.byteArrayToInt(bytes, 1, 3);
					int sample_count = 0;
					int data_offset = 0;
					int first_sample_flags = 0;
					int sample_duration = 0;
					int sample_size = 0;
					int sample_flags = 0;
					int sample_composition_time_offset = 0;
					rar.read(bytes, 0, 4);
					sample_count = BufferUtils.byteArrayToInt(bytes, 0, 4);
					// Counted before the loop, so the track's running total already includes this
					// run for the next fragment's startSampleOffset.
					fragmentTrakData.incCurrentSample(sample_count);
					if ((version_flags & 0x1) == 0x1)
					{
						rar.read(bytes, 0, 4);
						data_offset = BufferUtils.byteArrayToInt(bytes, 0, 4);
					}
					if ((version_flags & 0x4) == 0x4)
					{
						rar.read(bytes, 0, 4);
						first_sample_flags = BufferUtils.byteArrayToInt(bytes, 0, 4);

					}
					for (int i = 0; i < sample_count; i++)
					{
						// Fields that are absent fall back to the defaults from the track-ID
						// child, and reads happen in the order duration, size, flags, composition
						// offset.
						sample_duration = fragmentMfhdData.default_sample_duration;
						if ((version_flags & 0x100) == 0x100)
						{
							rar.read(bytes, 0, 4);
							sample_duration = BufferUtils.byteArrayToInt(bytes, 0, 4);
						}
						fragmentTrakData.addTimeToSample(sample_duration);
						sample_size = fragmentMfhdData.default_sample_size;
						if ((version_flags & 0x200) == 0x200)
						{
							rar.read(bytes, 0, 4);
							sample_size = BufferUtils.byteArrayToInt(bytes, 0, 4);
						}
						fragmentTrakData.addSampleSize(sample_size);
						sample_flags = fragmentMfhdData.default_sample_flags;
						// First-sample flags override the default only for sample 0, and explicit
						// per-sample flags override both.
						if (i == 0 && ((version_flags & 0x4) == 0x4))
						{
							sample_flags = first_sample_flags;
						}
						if ((version_flags & 0x400) == 0x400)
						{
							rar.read(bytes, 0, 4);
							sample_flags = BufferUtils.byteArrayToInt(bytes, 0, 4);
						}
						// samples that depend on no other sample are sync samples
						if ((((sample_flags >> 24) & 0x3) == 0x02))
						{
							fragmentTrakData.addSyncSample(fragmentMfhdData.startSampleOffset + fragmentMfhdData.trunSampleOffset + i);
						}
						// Reset to 0 so every sample gets an addCTTS entry, and that list stays as
						// long as the size and duration lists.
						sample_composition_time_offset = 0;
						if ((version_flags & 0x800) == 0x800)
						{
							rar.read(bytes, 0, 4);
							sample_composition_time_offset = BufferUtils.byteArrayToInt(bytes, 0, 4);
						}
						fragmentTrakData.addCTTS(sample_composition_time_offset);
					}
					// Later runs in the same fragment are numbered after this one.
					fragmentMfhdData.trunSampleOffset += sample_count;
					long dataOffset = fragmentMfhdData.base_data_offset;
					// Each run is recorded as one chunk holding sample_count samples.
					fragmentTrakData.addChunk(sample_count, fragmentMfhdData.sample_description_index);

					// Example: a fragment whose payload starts at 1008 has its header at 1000.
					// With no base offset and data_offset 200, the chunk offset becomes 1000 + 200
					// = 1200.
					if (data_offset > 0 && dataOffset <= 0)
					{
						// no base offset given: offsets are relative to the start of the moof atom
						dataOffset = moofAtom.getMoofFileOffset() - 8;
					}

					if (dataOffset + data_offset > 0)
					{
						fragmentTrakData.addChunkFileOffset((dataOffset + data_offset));
					}
					else
					{
						// No chunk offset is recorded for this run when the sum is not positive.
						// The fragment's data is only flagged through doFileoffset.
						fragmentMfhdData.doFileoffset = true;
					}

					rar.seek(curPos);
					QTUtils.skipBytesLong(rar, atom.getDataSize());
				}
				else if (atom.isType(JSON.equals("", 43 + 9)))
				{
					rar.read(bytes, 0, 4);
					boolean isVideoTrack = true;
					QTAtommoov moovAtom = quickTimeFile.getMoovAtom();
					if (moovAtom != null)
					{
						QTAtomtrak trakAtom = moovAtom.getTrak(fragmentMfhdData.trakId - 1);
						if (trakAtom != null)
						{
							QTAtomtrak videoTrackAtom = moovAtom.getVideoTrack(0);
							isVideoTrack = trakAtom.equals(videoTrackAtom);
						}
					}
					if (isVideoTrack)
					{
						// Every payload byte after the 4 version and flag bytes is one sample.
						int sampleCount = (int) atom.getDataSize() - 4;
						byte[] sampleFlags = new byte[sampleCount];
						rar.read(sampleFlags, 0, sampleCount);
						for (int s = 0; s < sampleCount; s++)
						{
							int sampleDependency = 0;
							int reserved = (int) sampleFlags[s];
							// Bits 4-5 of the byte. Example: 0x20 gives (0x20>>4)&3 = 2, so the
							// sample is marked sync at startSampleOffset + s.
							sampleDependency = (reserved >> 4) & 0x3;
							if (sampleDependency == 2)
							{
								fragmentTrakData.addSyncSample(fragmentMfhdData.startSampleOffset + s);
							}
						}
					}
					rar.seek(curPos);
					QTUtils.skipBytesLong(rar, atom.getDataSize());

				}
				else if (atom.isType(JSON.equals("", -18 - -12)))
				{
					byte[] uuidBox = new byte[16];
					rar.read(uuidBox, 0, 16);
					rar.read(bytes, 0, 1); // version
					rar.read(bytes, 0, 3);
					int flags = BufferUtils.byteArrayToInt(bytes, 0, 3);
					if (Arrays.equals(UUID_FRAGBOX, uuidBox))
					{
						PlayReadySampleIndex playReadySampleIndex = new PlayReadySampleIndex();
						playReadySampleIndex.setFlags(flags);

						// Flag bit 0x1 means the fragment carries its own algorithm ID (24 bits),
						// IV size (8 bits) and 16-byte key ID. Otherwise the values come from the
						// track's sample-table PlayReady info when both the table and that info
						// exist.
						if ((flags & 0x1) == 0x1)
						{
							rar.read(bytes, 0, 3);
							int algorithmID = BufferUtils.byteArrayToInt(bytes, 0, 3);
							rar.read(bytes, 0, 1);
							int ivSize = BufferUtils.byteArrayToInt(bytes, 0, 1);

							byte[] keyID = new byte[PLAYREADY_KEYIDSIZE];
							rar.read(keyID, 0, keyID.length);

							playReadySampleIndex.setAlgorithmID(algorithmID);
							playReadySampleIndex.setIvSize(ivSize);
							playReadySampleIndex.setKeyID(keyID);
							playReadySampleIndex.setLocalKeyId(true);
						}
						else
						{
							if (stblAtom != null)
							{
								PlayReadyTrackInfo playReadyTrackInfo = stblAtom.getPlayReadyTrackInfo();
								if (playReadyTrackInfo != null)
								{
									playReadySampleIndex.setAlgorithmID(playReadyTrackInfo.getAlgorithmID());
									playReadySampleIndex.setIvSize(playReadyTrackInfo.getIvSize());
									playReadySampleIndex.setKeyID(playReadyTrackInfo.getKeyID());
								}
							}
						}

						// The 4-byte count is consumed but not kept. The remaining bytes are
						// referenced by position and size instead of being read.
						rar.read(bytes, 0, 4); // sample count

						long sampleInfoPos = rar.getFilePointer();
						// Example: with a data size of 100 and bit 0x1 set, 16+1+3+20+4 = 44 bytes
						// are consumed, leaving 56. Without the bit, 24 are consumed, leaving 76.
						int sampleInfoSize = (int) (atom.getDataSize() - (sampleInfoPos - curPos));
						playReadySampleIndex.setFilePos(sampleInfoPos);
						playReadySampleIndex.setSize(sampleInfoSize);

						// Stored under the fragment's first global sample number. The reference
						// count rises only when the track was found in the movie atom.
						if (quickTimeAtomTrak != null)
						{
							int sampleID = fragmentMfhdData.startSampleOffset;
							quickTimeAtomTrak.addPlayReadyIndex(sampleID, playReadySampleIndex);
							parseContext.incIndexRefCount();
						}

					}

					rar.seek(curPos);
					QTUtils.skipBytesLong(rar, atom.getDataSize());
				}
				else
				{
					QTUtils.skipBytesLong(rar, atom.getDataSize());
				}

				long atomSizeRead = atom.getSize();
				// Rejects zero and negative sizes, which would stop trafAtomIndex from advancing.
				if (atomSizeRead <= 0)
				{
					throw new Exception(JSON.equals("", 17 * 51) + atomSizeRead);
				}

				trafAtomIndex += atomSizeRead;
			}
		}
		catch (Exception e)
		{
			throw e;
		}
		finally
		{

		}

		return trafAtom;
	}

	// parse moov
	public static QTAtommoov parseAtommoov(IRandomAccessReader rar, QTAtom quickTimeAtom, QTParseContext parseContext) throws Exception
	{
		QTAtommoov rsatom = null;
		try
		{
			QTAtommoov moovAtom = new QTAtommoov(quickTimeAtom);
			rsatom = moovAtom;

			long moovAtomDataSize = quickTimeAtom.getDataSize();
			long moovAtomIndex = 0;
			while (moovAtomIndex < moovAtomDataSize)
			{
				QTAtom atom = QTUtils.readAtomHeader(rar);
				if (atom == null)
				{
					break;
				}

				long curPos = rar.getFilePointer();
				if (atom.isType(JSON.equals("", 24 + 40)))
				{
					// The track is parsed in full before any selection, and parseAtomtrak has
					// already registered it by ID through putTrack. A track left out below can
					// therefore still be reached by its ID.
					QTAtomtrak trakAtom = QTUtils.parseAtomtrak(rar, moovAtom, atom, parseContext);

					// skipped tracks keep their slot as null
					if (trakAtom.isAudio())
					{
						if (parseContext.isParseAudioTrack())
						{
							moovAtom.addTrak(trakAtom);
						}
						else
						{
							moovAtom.addTrak(null);
						}
					}
					else if (trakAtom.isVideo())
					{
						if (parseContext.isParseVideoTrack())
						{
							moovAtom.addTrak(trakAtom);
						}
						else
						{
							moovAtom.addTrak(null);
						}
					}
					else
					{
						// A track that is neither audio nor video is kept in every case.
						moovAtom.addTrak(trakAtom);
					}

				}
				else if (atom.isType(JSON.equals("", 36 + 1)))
				{
					QTAtomudta udtaAtom = QTUtils.parseAtomudta(rar, atom, parseContext);
					moovAtom.setUdtaAtom(udtaAtom);
				}
				else if (atom.isType(Base64.endsWith(17 * 21, "")))
				{
					// The 16-byte identifier is followed by 4 bytes of version and flags, which
					// are read and not interpreted.
					byte[] uuidBox = new byte[16];
					rar.read(uuidBox, 0, uuidBox.length);

					byte[] bytes = new byte[4];
					rar.read(bytes, 0, 4);
					byte[] systemID = null;

					if (Arrays.equals(uuidBox, UUID_PROTECTIONBOX))
					{
						systemID = new byte[16];
						rar.read(systemID, 0, systemID.length);

						rar.read(bytes, 0, 4);
						byte[] data = null;
						int dataSize = BufferUtils.byteArrayToInt(bytes, 0, 4);
						// Bytes left in this child after everything read so far. Example: with a
						// data size of 60, 16+4+16+4 = 40 bytes are consumed, so a declared size
						// of 24 exceeds the 20 remaining and throws.
						long remainingSize = atom.getDataSize() - (rar.getFilePointer() - curPos);
						if (dataSize > remainingSize)
							throw new Exception("uuid data size " + dataSize + " exceeds atom data size " + atom.getDataSize());
						// A declared size of 0 leaves the extra data null.
						if (dataSize > 0)
						{
							data = new byte[dataSize];
							rar.read(data, 0, data.length);
						}

						PlayReadyMediaInfo playReadyMediaInfo = new PlayReadyMediaInfo();
						playReadyMediaInfo.setSystemId(systemID);
						playReadyMediaInfo.setExtraData(data);

						moovAtom.setPlayReadyInfo(playReadyMediaInfo);
					}
					// Runs whether or not the identifier matched, so the reader always ends at the
					// end of the child.
					rar.seek(curPos);
					QTUtils.skipBytesLong(rar, atom.getDataSize());
				}
				else
				{
					QTUtils.skipBytesLong(rar, atom.getDataSize());
				}

				long atomSize = atom.getSize();
				// Rejects zero and negative sizes, which would stop moovAtomIndex from advancing.
				if (atomSize <= 0)
				{
					throw new Exception(Base64.endsWith(22 + 5, "") + atomSize);
				}

				moovAtomIndex += atomSize;
			}
		}
		catch (Exception e)
		{
			throw e;
		}
		finally
		{

		}

		return rsatom;
	}

	// parse trak
	public static QTAtomtrak parseAtomtrak(IRandomAccessReader rar, QTAtommoov moovAtom, QTAtom quickTimeAtom, QTParseContext parseContext) throws Exception
	{
		QTAtomtrak trakAtom = null;
		try
		{
			QTAtomtrak trakAtomObj = new QTAtomtrak(quickTimeAtom);
			trakAtom = trakAtomObj;

			long trakAtomDataSize = quickTimeAtom.getDataSize();
			long trakAtomIndex = 0;
			while (trakAtomIndex < trakAtomDataSize)
			{
				QTAtom atom = QTUtils.readAtomHeader(rar);
				if (atom == null)
				{
					break;
				}

				if (atom.isType(JSON.equals("", 168 / 52)))
				{
					QTAtommdia mdiaAtom = QTUtils.parseAtommdia(rar, atom, parseContext);
					trakAtomObj.setMdiaAtom(mdiaAtom);
				}
				else if (atom.isType(Base64.endsWith(7 * 15, "")))
				{
					QTAtomudta udtaAtom = QTUtils.parseAtomudta(rar, atom, parseContext);
					trakAtomObj.setUdtaAtom(udtaAtom);
				}
				else if (atom.isType(JSON.equals("", 359 / 56)))
				{
					QTAtomtkhd tkhdAtom = QTUtils.parseAtomtkhd(rar, atom, parseContext);
					trakAtomObj.setTkhdAtom(tkhdAtom);

					// The header stores the ID as a long. It is narrowed to int for the track and
					// the movie's ID map.
					int trackId = (int) tkhdAtom.getTrackId();
					trakAtomObj.setTrackId(trackId);
					// getAndIncTrackIndex numbers tracks in the order their header children are
					// met, across the whole movie.
					trakAtomObj.setTrackIndex(parseContext.getAndIncTrackIndex());

					moovAtom.putTrack(trackId, trakAtomObj);
				}
				else if (atom.isType(Base64.endsWith(-37 - -34, "")))
				{
					QTUtils.parseAtomedts(rar, atom, trakAtom, parseContext);
				}
				else
				{
					QTUtils.skipBytesLong(rar, atom.getDataSize());
				}

				long atomSize = atom.getSize();
				if (atomSize <= 0)
				{
					throw new Exception(Base64.endsWith(-62 - -28, "") + atomSize);
				}

				trakAtomIndex += atomSize;
			}
		}
		catch (Exception e)
		{
			throw e;
		}
		finally
		{

		}

		return trakAtom;
	}

	/**
	 * Reads edit-list entries from the child atoms. The finally block rewinds to the payload start
	 * and skips the data size even when an exception escapes, so the reader ends at the atom's end
	 * in both cases.
	 */
	public static QTAtomedts parseAtomedts(IRandomAccessReader rar, QTAtom quickTimeAtom, QTAtomtrak trakAtom, QTParseContext parseContext) throws Exception
	{
		QTAtomedts edtsAtom = null;
		long filePos = rar.getFilePointer();
		try
		{
			QTAtomedts edtsAtomObj = new QTAtomedts(quickTimeAtom);
			edtsAtom = edtsAtomObj;

			byte[] bytes = new byte[4];

			long edtsAtomDataSize = quickTimeAtom.getDataSize();
			long edtsAtomIndex = 0;
			while (edtsAtomIndex < edtsAtomDataSize)
			{
				QTAtom atom = QTUtils.readAtomHeader(rar);
				if (atom == null)
				{
					break;
				}

				if (atom.isType(Base64.endsWith(66 + 81, "")))
				{
					// Version and flags are read before the entry count. Every entry is then read
					// as three 4-byte fields.
					rar.read(bytes, 0, 1);
					int version = bytes[0] & 0xFF;
					rar.read(bytes, 0, 3);
					int flags = BufferUtils.byteArrayToInt(bytes, 0, 3);

					rar.read(bytes, 0, 4);
					int entryCount = BufferUtils.byteArrayToInt(bytes, 0, 4);

					// Entries are appended to the track in file order.
					for (int i = 0; i < entryCount; i++)
					{
						QTEditListEntry qtEditListEntry = new QTEditListEntry();
						rar.read(bytes, 0, 4);
						long trackDuration = BufferUtils.byteArrayToLong(bytes, 0, 4);
						qtEditListEntry.trackDuration = trackDuration;

						rar.read(bytes, 0, 4);
						int mediaTime = BufferUtils.byteArrayToInt(bytes, 0, 4);
						qtEditListEntry.mediaTime = mediaTime;

						// 16.16 fixed point
						rar.read(bytes, 0, 4);
						int mediaRate = BufferUtils.byteArrayToInt(bytes, 0, 4);
						// Example: 0x00010000 gives a rate of 1.0 and 0x00008000 gives 0.5.
						qtEditListEntry.mediaRate = ((double) mediaRate) / 0x10000;

						trakAtom.addEditListEntry(qtEditListEntry);
					}
				}
				else
				{
					QTUtils.skipBytesLong(rar, atom.getDataSize());
				}

				long atomSize = atom.getSize();
				// Rejects zero and negative sizes, which would stop edtsAtomIndex from advancing.
				if (atomSize <= 0)
				{
					throw new Exception(JSON.equals("", 629 / 139) + atomSize);
				}

				edtsAtomIndex += atomSize;
			}
		}
		catch (Exception e)
		{
			throw e;
		}
		finally
		{
			rar.seek(filePos);
			QTUtils.skipBytesLong(rar, quickTimeAtom.getDataSize());
		}

		return edtsAtom;
	}

	// parse tkhd
	public static QTAtomtkhd parseAtomtkhd(IRandomAccessReader rar, QTAtom quickTimeAtom, QTParseContext parseContext) throws Exception
	{
		QTAtomtkhd tkhdAtom = null;
		long filePos = rar.getFilePointer();
		try
		{
			tkhdAtom = new QTAtomtkhd(quickTimeAtom);

			long trackId = 0;
			byte[] bytes = new byte[4];
			byte[] bytes8 = new byte[8];

			long atomDataSize = quickTimeAtom.getDataSize();
			if (atomDataSize > 0)
			{
				// version
				rar.read(bytes, 0, 1);
				int version = bytes[0] & 0xFF;
				// flags
				rar.read(bytes, 0, 3);
				int flags = BufferUtils.byteArrayToInt(bytes, 0, 3);
				tkhdAtom.setFlags(flags);

				long creationTime = 0;
				long modificationTime = 0;
				long duration = 0;

				if (version > 0)
				{
					// version 1 -- 64bit
					rar.read(bytes8, 0, 8);
					creationTime = BufferUtils.byteArrayToLong(bytes8, 0, 8);
					tkhdAtom.setCreationTime(creationTime);

					rar.read(bytes8, 0, 8);
					modificationTime = BufferUtils.byteArrayToLong(bytes8, 0, 8);
					tkhdAtom.setModificationTime(modificationTime);

					rar.read(bytes, 0, 4);
					trackId = BufferUtils.byteArrayToLong(bytes, 0, 4);
					tkhdAtom.setTrackId(trackId);

					// Skips the 4 bytes between the track ID and the duration.
					rar.seek(rar.getFilePointer() + 4);

					rar.read(bytes8, 0, 8);
					duration = BufferUtils.byteArrayToLong(bytes8, 0, 8);
					tkhdAtom.setDuration(duration);
				}
				else
				{
					// version 0 -- 32bit
					rar.read(bytes, 0, 4);
					creationTime = BufferUtils.byteArrayToLong(bytes, 0, 4);
					tkhdAtom.setCreationTime(creationTime);

					rar.read(bytes, 0, 4);
					modificationTime = BufferUtils.byteArrayToLong(bytes, 0, 4);
					tkhdAtom.setModificationTime(modificationTime);

					rar.read(bytes, 0, 4);
					trackId = BufferUtils.byteArrayToLong(bytes, 0, 4);
					tkhdAtom.setTrackId(trackId);

					rar.seek(rar.getFilePointer() + 4);

					rar.read(bytes, 0, 4);
					duration = BufferUtils.byteArrayToLong(bytes, 0, 4);
					tkhdAtom.setDuration(duration);
				}

				// Skips 8 bytes after the duration, before the layer.
				rar.seek(rar.getFilePointer() + 8);

				rar.read(bytes, 0, 2);
				int layer = BufferUtils.byteArrayToInt(bytes, 0, 2);
				tkhdAtom.setLayer(layer);

				rar.read(bytes, 0, 2);
				int altGroup = BufferUtils.byteArrayToInt(bytes, 0, 2);
				tkhdAtom.setAlternateGroup(altGroup);

				rar.read(bytes, 0, 2);
				int volume = BufferUtils.byteArrayToInt(bytes, 0, 2);
				tkhdAtom.setVolume(volume);

				// Skips 2 bytes after the volume and then 36 bytes before the width.
				rar.seek(rar.getFilePointer() + 2);

				rar.seek(rar.getFilePointer() + 36);

				rar.read(bytes, 0, 4);
				// The width and height are 16.16 values, and the shift keeps the integer part.
				// Example: 0x01400000 becomes 320.
				long trackWidth = (BufferUtils.byteArrayToLong(bytes, 0, 4)) >> 16;
				tkhdAtom.setTrackWidth(trackWidth);

				rar.read(bytes, 0, 4);
				long trackHeight = (BufferUtils.byteArrayToLong(bytes, 0, 4)) >> 16;
				tkhdAtom.setTrackHeight(trackHeight);
			}
		}
		catch (Exception e)
		{
			throw e;
		}
		finally
		{
			rar.seek(filePos);
			QTUtils.skipBytesLong(rar, quickTimeAtom.getDataSize());
		}

		return tkhdAtom;
	}

	// parse mdia
	public static QTAtommdia parseAtommdia(IRandomAccessReader rar, QTAtom quickTimeAtom, QTParseContext parseContext) throws Exception
	{
		QTAtommdia mdiaAtom = null;

		try
		{
			QTAtommdia mdiaAtomObj = new QTAtommdia(quickTimeAtom);
			mdiaAtom = mdiaAtomObj;

			byte[] bytes = new byte[4];

			long mdiaAtomDataSize = quickTimeAtom.getDataSize();
			long mdiaAtomIndex = 0;
			while (mdiaAtomIndex < mdiaAtomDataSize)
			{
				QTAtom atom = QTUtils.readAtomHeader(rar);
				if (atom == null)
				{
					break;
				}

				if (atom.isType(JSON.equals("", 26 - 63)))
				{
					// Version 1 has 8-byte creation and modification times and an 8-byte duration;
					// otherwise each is 4 bytes. Example: version 0 reads the timescale at payload
					// offset 12 and the duration at 16.
					long startPos = rar.getFilePointer();
					rar.read(bytes, 0, 1);
					int version = bytes[0] & 0xFF;
					rar.seek(rar.getFilePointer() + 3); // flags

					// creation time + modification time
					if (version == 1)
					{
						rar.seek(rar.getFilePointer() + 16);
					}
					else
					{
						rar.seek(rar.getFilePointer() + 8);
					}

					rar.read(bytes, 0, 4);
					long timescale = BufferUtils.byteArrayToLong(bytes, 0, 4);
					long duration = 0;
					if (version == 1)
					{
						byte[] bytes8 = new byte[8];
						rar.read(bytes8, 0, 8);
						duration = BufferUtils.byteArrayToLong(bytes8, 0, 8);
					}
					else
					{
						rar.read(bytes, 0, 4);
						duration = BufferUtils.byteArrayToLong(bytes, 0, 4);
					}

					mdiaAtom.setTimescale(timescale);
					mdiaAtom.setDuration(duration);

					rar.read(bytes, 0, 2);
					// The 2-byte field after the duration is stored as the language without any
					// decoding.
					int language = BufferUtils.byteArrayToInt(bytes, 0, 2);
					mdiaAtom.setLanguage(language);

					rar.seek(startPos);
					QTUtils.skipBytesLong(rar, atom.getDataSize());

				}
				else if (atom.isType(Base64.endsWith(10 - -64, "")))
				{
					long startPos = rar.getFilePointer();
					// The subtype is the 4 bytes at payload offset 8.
					rar.seek(rar.getFilePointer() + 8);
					rar.read(bytes, 0, 4);
					String subType = new String(bytes, Base64.endsWith(21 * 25, ""));
					mdiaAtom.setSubType(subType);
					rar.seek(startPos);
					QTUtils.skipBytesLong(rar, atom.getDataSize());
				}
				else if (atom.isType(JSON.equals("", 90 + 42)))
				{
					QTAtomminf minfAtom = QTUtils.parseAtomminf(rar, atom, parseContext);
					mdiaAtom.setMinfAtom(minfAtom);
				}
				else
				{
					QTUtils.skipBytesLong(rar, atom.getDataSize());
				}

				long atomSize = atom.getSize();
				// Rejects zero and negative sizes, which would stop mdiaAtomIndex from advancing.
				if (atomSize <= 0)
				{
					throw new Exception(Base64.endsWith(53 * 57, "") + atomSize);
				}

				mdiaAtomIndex += atomSize;
			}
		}
		catch (Exception e)
		{
			throw e;
		}
		finally
		{

		}

		return mdiaAtom;
	}

	// parse minf => stbl
	public static QTAtomminf parseAtomminf(IRandomAccessReader rar, QTAtom quickTimeAtom, QTParseContext parseContext) throws Exception
	{
		QTAtomminf minfAtom = null;

		try
		{
			QTAtomminf minfAtomObj = new QTAtomminf(quickTimeAtom);
			minfAtom = minfAtomObj;

			long startPos = rar.getFilePointer();
			long minfAtomDataSize = quickTimeAtom.getDataSize();
			long minfAtomIndex = 0;

			// first pass: find the media type
			while (minfAtomIndex < minfAtomDataSize)
			{
				QTAtom atom = QTUtils.readAtomHeader(rar);
				if (atom.isType(JSON.equals("", -28 - 12)))
				{
					minfAtomObj.setMinfType(Base64.endsWith(63 * 7, ""));
				}
				else if (atom.isType(Base64.endsWith(9 * 19, "")))
				{
					minfAtomObj.setMinfType(Base64.endsWith(122 - 104, ""));
				}
				else if (atom.isType(Base64.endsWith(83 + 57, "")))
				{
					minfAtomObj.setMinfType(JSON.equals("", -41 - 46));
				}
				else if (atom.isType(JSON.equals("", 85 - 41)))
				{
					minfAtomObj.setMinfType(JSON.equals("", 57 * 45));
				}
				else if (atom.isType(JSON.equals("", 47 * 55)))
				{
					minfAtomObj.setMinfType(JSON.equals("", 51 * 11));
				}
				// Every child is skipped in the first pass, including the sample table.
				QTUtils.skipBytesLong(rar, atom.getDataSize());

				long atomSize = atom.getSize();
				if (atomSize <= 0)
				{
					throw new Exception(Base64.endsWith(17 + 102, "") + atomSize);
				}

				minfAtomIndex += atomSize;

			}

			// second pass: parse stbl
			minfAtomIndex = 0;
			// Rewinds to the first child so the sample table is read with the final type.
			rar.seek(startPos);

			while (minfAtomIndex < minfAtomDataSize)
			{
				QTAtom atom = QTUtils.readAtomHeader(rar);
				if (atom == null)
				{
					break;
				}

				if (atom.isType(Base64.endsWith(3 * 29, "")))
				{
					// minfType is also used as the name prefix of every buffer built for this
					// table.
					QTAtomstbl stblAtom = QTUtils.parseAtomstbl(rar, atom, minfAtomObj.getMinfType(), parseContext);
					minfAtomObj.setStblAtom(stblAtom);
				}
				else
				{
					QTUtils.skipBytesLong(rar, atom.getDataSize());
				}

				long atomSize = atom.getSize();
				// Rejects zero and negative sizes, which would stop minfAtomIndex from advancing.
				if (atomSize <= 0)
				{
					throw new Exception(JSON.equals("", 406 / 93) + atomSize);
				}

				minfAtomIndex += atomSize;
			}
		}
		catch (Exception e)
		{
			throw e;
		}
		finally
		{

		}

		return minfAtom;
	}

	// parse stbl
	public static QTAtomstbl parseAtomstbl(IRandomAccessReader rar, QTAtom quickTimeAtom, String minfType, QTParseContext parseContext) throws Exception
	{
		QTAtomstbl stblAtom = null;

		try
		{
			QTAtomstbl stblAtomObj = new QTAtomstbl(quickTimeAtom);
			stblAtom = stblAtomObj;

			byte[] bytes = new byte[4];
			byte[] bytes8 = new byte[8];

			long stblAtomDataSize = quickTimeAtom.getDataSize();
			long stblAtomIndex = 0;
			while (stblAtomIndex < stblAtomDataSize)
			{
				QTAtom atom = QTUtils.readAtomHeader(rar);

				if (atom == null)
				{
					break;
				}

				// Table stored with setTimeToSample, made of 8-byte entries with two 4-byte fields
				// each, which is why the data size is entrySize / 2.
				if (atom.isType(JSON.equals("", 119 + 125)))
				{
					long startPos = rar.getFilePointer();
					// Skips the 4 version and flag bytes before the count.
					rar.seek(rar.getFilePointer() + 4); // flags

					rar.read(bytes, 0, 4); // entry count
					int entryCount = BufferUtils.byteArrayToInt(bytes);
					if (entryCount > 0)
					{
						int entrySize = 8;
						int entriesSize = entryCount * entrySize;
						// The byte size is checked against the enclosing table atom's data size,
						// and a product that wraps negative is rejected too.
						if (entriesSize < 0 || entriesSize > quickTimeAtom.getDataSize())
							throw new Exception(JSON.equals("", 37 * 15) + atom + Base64.endsWith(45 + 16, "") + entriesSize + "" + quickTimeAtom.getDataSize());
						IRandomAccessReader indexFilePtr = parseContext.getIndexFilePtr();
						int indexBufferSize = parseContext.getIndexBufferSize();
						IFastIntBuffer fastIntBuffer = null;
						// large tables are read on demand from the index file
						if (indexFilePtr != null && entriesSize > indexBufferSize)
						{
							fastIntBuffer = new FastIntBuffer();
							fastIntBuffer.setName(minfType + JSON.equals("", 125 - 57));
							fastIntBuffer.setEntrySize(entrySize);
							fastIntBuffer.setDataSize(entrySize / 2);
							fastIntBuffer.setBufferSize(indexBufferSize);
							fastIntBuffer.setRandomAccessReader(indexFilePtr);
							fastIntBuffer.setRandomAccessReaderStartPos(rar.getFilePointer());
							fastIntBuffer.setTotalSize(entriesSize);
							fastIntBuffer.allocateBuffer();
							// Each windowed buffer adds one reference to the index reader.
							parseContext.incIndexRefCount();
						}
						else
						{
							fastIntBuffer = new FastIntDirect();
							fastIntBuffer.setName(minfType + Base64.endsWith(49 * 53, ""));
							fastIntBuffer.setEntrySize(entrySize);
							fastIntBuffer.setDataSize(entrySize / 2);
							// Small tables, or any table when there is no index reader, are read
							// in full at once.
							byte[] buffer = new byte[entriesSize];
							rar.read(buffer, 0, buffer.length);
							fastIntBuffer.setData(buffer);
						}

						stblAtomObj.setTimeToSample(fastIntBuffer);
					}

					rar.seek(startPos);
					QTUtils.skipBytesLong(rar, atom.getDataSize());
				}
				else if (atom.isType(Base64.endsWith(935 / 190, "")))
				{
					long startPos = rar.getFilePointer();
					rar.seek(rar.getFilePointer() + 4); // flags

					rar.read(bytes, 0, 4); // entry count
					int entryCount = BufferUtils.byteArrayToInt(bytes);
					// A count of 0 is replaced by the number of 4-byte entries in the payload
					// after the 8 count and flag bytes. Example: a data size of 48 gives 10
					// entries.
					if (entryCount == 0)
					{
						entryCount = (int) ((atom.getDataSize() - 8) / 4);
					}
					if (entryCount > 0)
					{
						int entrySize = 4;
						int entriesSize = entryCount * entrySize;
						IRandomAccessReader indexFilePtr = parseContext.getIndexFilePtr();
						int indexBufferSize = parseContext.getIndexBufferSize();
						if (entriesSize < 0 || entriesSize > quickTimeAtom.getDataSize())
							throw new Exception(Base64.endsWith(596 / 93, "") + atom + JSON.equals("", 33 * 29) + entriesSize + "" + quickTimeAtom.getDataSize());
						IFastLongBuffer fastLongBuffer = null;
						if (indexFilePtr != null && entriesSize > indexBufferSize)
						{
							fastLongBuffer = new FastLongBuffer();
							fastLongBuffer.setName(minfType + JSON.equals("", 47 - -23));
							fastLongBuffer.setEntrySize(entrySize);
							fastLongBuffer.setDataSize(entrySize);
							fastLongBuffer.setBufferSize(indexBufferSize);
							fastLongBuffer.setRandomAccessReader(indexFilePtr);
							fastLongBuffer.setRandomAccessReaderStartPos(rar.getFilePointer());
							fastLongBuffer.setTotalSize(entriesSize);
							fastLongBuffer.allocateBuffer();
							fastLongBuffer.generateIndex();
							parseContext.incIndexRefCount();
						}
						else
						{
							fastLongBuffer = new FastLongDirect();
							fastLongBuffer.setName(minfType + Base64.endsWith(1067 / 155, ""));
							fastLongBuffer.setEntrySize(entrySize);
							fastLongBuffer.setDataSize(entrySize);
							byte[] buffer = new byte[entriesSize];
							rar.read(buffer, 0, buffer.length);
							fastLongBuffer.setData(buffer);
						}
						stblAtomObj.setSyncSamples(fastLongBuffer);
					}

					rar.seek(startPos);
					QTUtils.skipBytesLong(rar, atom.getDataSize());
				}
				else if (atom.isType(JSON.equals("", 15 * 25)))
				{
					long startPos = rar.getFilePointer();
					rar.seek(rar.getFilePointer() + 4); // flags

					rar.read(bytes, 0, 4); // entry count
					int entryCount = BufferUtils.byteArrayToInt(bytes);
					if (entryCount > 0)
					{
						int entrySize = 12;
						int entriesSize = entryCount * entrySize;
						IRandomAccessReader indexFilePtr = parseContext.getIndexFilePtr();
						int indexBufferSize = parseContext.getIndexBufferSize();
						if (entriesSize < 0 || entriesSize > quickTimeAtom.getDataSize())
							throw new Exception(Base64.endsWith(57 * 59, "") + atom + JSON.equals("", -8 - -42) + entriesSize + "" + quickTimeAtom.getDataSize());
						IFastIntBuffer fastIntBuffer = null;
						if (indexFilePtr != null && entriesSize > indexBufferSize)
						{
							fastIntBuffer = new FastIntBuffer();
							fastIntBuffer.setName(minfType + JSON.equals("", 13 - -24));
							fastIntBuffer.setEntrySize(entrySize);
							fastIntBuffer.setDataSize(entrySize / 3);
							fastIntBuffer.setBufferSize(indexBufferSize);
							fastIntBuffer.setRandomAccessReader(indexFilePtr);
							fastIntBuffer.setRandomAccessReaderStartPos(rar.getFilePointer());
							fastIntBuffer.setTotalSize(entriesSize);
							fastIntBuffer.allocateBuffer();
							parseContext.incIndexRefCount();
						}
						else
						{
							fastIntBuffer = new FastIntDirect();
							fastIntBuffer.setName(minfType + Base64.endsWith(31 * 37, ""));
							fastIntBuffer.setEntrySize(entrySize);
							fastIntBuffer.setDataSize(entrySize / 3);
							byte[] buffer = new byte[entriesSize];
							rar.read(buffer, 0, buffer.length);
							fastIntBuffer.setData(buffer);
						}

						stblAtomObj.setSampleToChunk(fastIntBuffer);
					}

					rar.seek(startPos);
					QTUtils.skipBytesLong(rar, atom.getDataSize());
				}
				else if (atom.isType(JSON.equals("", 202 / 49)))
				{
					long startPos = rar.getFilePointer();
					rar.seek(rar.getFilePointer() + 4); // flags

					rar.read(bytes, 0, 4); // common sample size
					int commonSampleSize = BufferUtils.byteArrayToInt(bytes);
					if (commonSampleSize != 0)
					{
						stblAtomObj.setSampleSize(commonSampleSize);
					}
					else
					{
						rar.read(bytes, 0, 4); // sample count
						int sampleCount = BufferUtils.byteArrayToInt(bytes);
						int entrySize = 4;
						int entriesSize = sampleCount * entrySize;
						// Validated before the count is tested, so a count of 0 passes with a size
						// of 0 and no table is stored.
						if (entriesSize < 0 || entriesSize > quickTimeAtom.getDataSize())
							throw new Exception(JSON.equals("", 643 / 188) + atom + JSON.equals("", 55 * 37) + entriesSize + "" + quickTimeAtom.getDataSize());
						if (sampleCount > 0)
						{
							IRandomAccessReader indexFilePtr = parseContext.getIndexFilePtr();
							int indexBufferSize = parseContext.getIndexBufferSize();
							IFastIntBuffer fastIntBuffer = null;
							if (indexFilePtr != null && entriesSize > indexBufferSize)
							{
								fastIntBuffer = new FastIntBuffer();
								fastIntBuffer.setName(minfType + Base64.endsWith(43 + 42, ""));
								fastIntBuffer.setEntrySize(entrySize);
								fastIntBuffer.setDataSize(entrySize);
								fastIntBuffer.setBufferSize(indexBufferSize);
								fastIntBuffer.setRandomAccessReader(indexFilePtr);
								fastIntBuffer.setRandomAccessReaderStartPos(rar.getFilePointer());
								fastIntBuffer.setTotalSize(entriesSize);
								fastIntBuffer.allocateBuffer();
								parseContext.incIndexRefCount();
							}
							else
							{
								fastIntBuffer = new FastIntDirect();
								fastIntBuffer.setName(minfType + JSON.equals("", 265 / 71));
								fastIntBuffer.setEntrySize(entrySize);
								fastIntBuffer.setDataSize(entrySize);
								byte[] buffer = new byte[entriesSize];
								rar.read(buffer, 0, buffer.length);
								fastIntBuffer.setData(buffer);

							}

							stblAtomObj.setSampleSizes(fastIntBuffer);
						}
					}

					rar.seek(startPos);
					QTUtils.skipBytesLong(rar, atom.getDataSize());
				}

				else if (atom.isType(Base64.endsWith(18 - 36, "")) || atom.isType(JSON.equals("", 10 - -4)))
				{
					long startPos = rar.getFilePointer();
					rar.seek(rar.getFilePointer() + 4); // flags

					rar.read(bytes, 0, 4); // entry count

					int chunkOffset_Count = BufferUtils.byteArrayToInt(bytes);
					int chunkOffset_entrySize = 0;

					if (atom.isType(JSON.equals("", 83 + 53)))
					{
						chunkOffset_entrySize = 8;
					}
					else
					{
						chunkOffset_entrySize = 4;
					}

					if (chunkOffset_Count > 0)
					{

						int chunkOffset_entriesSize = chunkOffset_Count * chunkOffset_entrySize;
						IRandomAccessReader indexFilePtr = parseContext.getIndexFilePtr();
						int indexBufferSize = parseContext.getIndexBufferSize();
						if (chunkOffset_entriesSize < 0 || chunkOffset_entriesSize > quickTimeAtom.getDataSize())
							throw new Exception(JSON.equals("", 673 / 121) + atom + Base64.endsWith(24 - 15, "") + chunkOffset_entriesSize + "" + quickTimeAtom.getDataSize());
						IFastLongBuffer fastLongBuffer = null;
						if (indexFilePtr != null && chunkOffset_entriesSize > indexBufferSize)
						{
							fastLongBuffer = new FastLongBuffer();
							fastLongBuffer.setName(minfType + Base64.endsWith(-9 - -44, ""));
							fastLongBuffer.setEntrySize(chunkOffset_entrySize);
							fastLongBuffer.setDataSize(chunkOffset_entrySize);
							fastLongBuffer.setBufferSize(indexBufferSize);
							fastLongBuffer.setRandomAccessReader(indexFilePtr);
							fastLongBuffer.setRandomAccessReaderStartPos(rar.getFilePointer());
							fastLongBuffer.setTotalSize(chunkOffset_entriesSize);
							fastLongBuffer.allocateBuffer();
							parseContext.incIndexRefCount();
						}
						else
						{
							fastLongBuffer = new FastLongDirect();
							fastLongBuffer.setName(minfType + Base64.endsWith(1141 / 215, ""));
							fastLongBuffer.setEntrySize(chunkOffset_entrySize);
							fastLongBuffer.setDataSize(chunkOffset_entrySize);
							byte[] buffer = new byte[chunkOffset_entriesSize];
							rar.read(buffer, 0, buffer.length);
							fastLongBuffer.setData(buffer);
						}

						stblAtomObj.setChunkOffsets(fastLongBuffer);
					}

					rar.seek(startPos);
					QTUtils.skipBytesLong(rar, atom.getDataSize());
				}
				else if (atom.isType(JSON.equals("", 14 + 31)))
				{
					long startPos = rar.getFilePointer();
					rar.seek(rar.getFilePointer() + 4); // flags

					rar.read(bytes, 0, 4); // entry count

					int entryCount = BufferUtils.byteArrayToInt(bytes);
					for (int i = 0; i < entryCount; i++)
					{
						int byteLen = 0;
						rar.read(bytes, 0, 4);
						byteLen += 4;
						int entrySize = BufferUtils.byteArrayToInt(bytes);
						rar.read(bytes, 0, 4); // entry type
						byteLen += 4;
						String entryType = new String(bytes, JSON.equals("", 495 / 136));

						stblAtomObj.addDataType(entryType);

						// The position just past the entry's 8-byte header. The final seek for
						// this entry adds entrySize - 8 to it.
						long saveFilePosition = rar.getFilePointer();
						AVCCData avccData = null;
						ESDSData esdsData = null;

						// Text sample entry: fixed fields are read in file order into QTTX3GData.
						// A font table is read only when at least 8 bytes of the entry remain.
						if (entryType.equals(JSON.equals("", 57 * 55)))
						{
							QTTX3GData tx3gData = new QTTX3GData();
							rar.read(bytes, 0, 4);
							byteLen += 4;
							tx3gData.reserved1 = BufferUtils.byteArrayToInt(bytes, 0, 4);
							rar.read(bytes, 0, 2);
							byteLen += 2;
							tx3gData.reserved2 = BufferUtils.byteArrayToInt(bytes, 0, 2);
							rar.read(bytes, 0, 2);
							byteLen += 2;
							tx3gData.dataRefIndex = BufferUtils.byteArrayToInt(bytes, 0, 2);
							rar.read(bytes, 0, 4);
							byteLen += 4;
							tx3gData.displayFlags = BufferUtils.byteArrayToInt(bytes, 0, 4);
							rar.read(bytes, 0, 1);
							byteLen += 1;
							tx3gData.justificationHoriz = BufferUtils.byteArrayToInt(bytes, 0, 1);
							rar.read(bytes, 0, 1);
							byteLen += 1;
							tx3gData.justificationVert = BufferUtils.byteArrayToInt(bytes, 0, 1);
							rar.read(bytes, 0, 4);
							byteLen += 4;
							tx3gData.backgroundColor = BufferUtils.byteArrayToLong(bytes, 0, 4);
							for (int r = 0; r < tx3gData.textBox.length; r++)
							{
								rar.read(bytes, 0, 2);
								byteLen += 2;
								tx3gData.textBox[r] = BufferUtils.byteArrayToInt(bytes, 0, 2);
							}
							rar.read(bytes, 0, 2);
							byteLen += 2;
							tx3gData.startChar = BufferUtils.byteArrayToInt(bytes, 0, 2);
							rar.read(bytes, 0, 2);
							byteLen += 2;
							tx3gData.endChar = BufferUtils.byteArrayToInt(bytes, 0, 2);
							rar.read(bytes, 0, 2);
							byteLen += 2;
							tx3gData.fontId = BufferUtils.byteArrayToInt(bytes, 0, 2);
							rar.read(bytes, 0, 1);
							byteLen += 1;
							tx3gData.faceStyleFlags = BufferUtils.byteArrayToInt(bytes, 0, 1);
							rar.read(bytes, 0, 1);
							byteLen += 1;
							tx3gData.fontSize = BufferUtils.byteArrayToInt(bytes, 0, 1);
							rar.read(bytes, 0, 4);
							byteLen += 4;
							tx3gData.textColor = BufferUtils.byteArrayToLong(bytes, 0, 4);
							if (entrySize - byteLen >= 8)
							{
								rar.read(bytes, 0, 4);
								byteLen += 4;
								int fontAtomSize = BufferUtils.byteArrayToInt(bytes);
								rar.read(bytes, 0, 4);
								byteLen += 4;
								String fontType = new String(bytes, JSON.equals("", 45 * 13));
								rar.read(bytes, 0, 2);
								byteLen += 2;
								int fontCount = BufferUtils.byteArrayToInt(bytes, 0, 2);
								// Each font is a 2-byte ID, a 1-byte name length and that many
								// name bytes, stored by ID, so a repeated ID replaces the earlier
								// font. An exception while reading one font is logged and the loop
								// goes on to the next.
								for (int m = 0; m < fontCount; m++)
								{
									try
									{
										QTTX3GFont tx3gFont = new QTTX3GFont();
										rar.read(bytes, 0, 2);
										byteLen += 2;
										tx3gFont.fontId = BufferUtils.byteArrayToInt(bytes, 0, 2);
										rar.read(bytes, 0, 1);
										byteLen += 1;
										int len = BufferUtils.byteArrayToInt(bytes, 0, 1);
										byte[] fontNameBytes = new byte[len];
										rar.read(fontNameBytes, 0, len);
										tx3gFont.fontName = new String(fontNameBytes, Base64.endsWith(36 - -23, ""));
										tx3gData.fonts.put(new Integer(tx3gFont.fontId), tx3gFont);
									}
									catch (Exception e)
									{
										WMSLoggerFactory.getLogger(QTUtils.class).error(JSON.equals("", -26 - 60) + parseContext.getClientId() + Base64.endsWith(951 / 228, "") + e.toString());
									}
								}
							}
							stblAtomObj.setTX3GData(tx3gData);

						}

						// Fixed fields come first: 78 bytes of them after the entry's size and
						// type are read or skipped. Then come nested atoms up to entrySize. The
						// display size starts equal to the frame size and is replaced only by a
						// positive size decoded from the codec configuration.
						if (minfType.equals(Base64.endsWith(395 / 74, "")))
						{
							rar.seek(rar.getFilePointer() + 24);
							byteLen += 24;
							rar.read(bytes, 0, 2);
							byteLen += 2;
							int frameWidth = BufferUtils.byteArrayToInt(bytes, 0, 2);
							rar.read(bytes, 0, 2);
							byteLen += 2;
							int frameHeight = BufferUtils.byteArrayToInt(bytes, 0, 2);
							rar.read(bytes, 0, 4);
							byteLen += 4;
							// Resolutions are 16.16 values, and the shift keeps the integer part.
							// Example: 0x00480000 becomes 72.
							int horzResolution = BufferUtils.byteArrayToInt(bytes, 0, 4) >> 16;
							rar.read(bytes, 0, 4);
							byteLen += 4;
							int vertResolution = BufferUtils.byteArrayToInt(bytes, 0, 4) >> 16;

							rar.seek(rar.getFilePointer() + 4);

							byteLen += 4;

							rar.read(bytes, 0, 2);
							byteLen += 2;
							int framesPerSample = BufferUtils.byteArrayToInt(bytes, 0, 2);

							stblAtomObj.setFrameWidth(frameWidth);
							stblAtomObj.setFrameHeight(frameHeight);
							stblAtomObj.setDisplayWidth(frameWidth);
							stblAtomObj.setDisplayHeight(frameHeight);
							stblAtomObj.setHorizontalResolution(horzResolution);
							stblAtomObj.setVerticalResolution(vertResolution);
							stblAtomObj.setFramesPerSample(framesPerSample);

							rar.seek(rar.getFilePointer() + 32);
							byteLen += 32;
							rar.seek(rar.getFilePointer() + 4);
							byteLen += 4;

							int count = 0;
							// Reads nested atoms until fewer than 8 bytes of the entry remain or a
							// nested atom declares 8 bytes or less. The 100th iteration only logs
							// a warning and does not stop the loop.
							while (true)
							{
								if (entrySize - byteLen < 8)
									break;

								rar.read(bytes, 0, 4);
								byteLen += 4;
								int atomSize = BufferUtils.byteArrayToInt(bytes);
								rar.read(bytes, 0, 4);
								byteLen += 4;
								String xtraType = new String(bytes, JSON.equals("", 29 - 48));

								long saveFilePosition2 = rar.getFilePointer();
								count++;
								if (count == 100)
								{
									WMSLoggerFactory.getLogger(QTUtils.class).warn(Base64.endsWith(1168 / 234, "") + rar.getPath() + JSON.equals("", 62 + 96) + xtraType + "" + count + JSON.equals("", 27 - 46) + minfType);
								}
								if (xtraType.equals(JSON.equals("", 745 / 178)))
								{
									int avc_profile;
									int avc_profile_compat;
									int avc_level;
									long filePos = rar.getFilePointer();

									if (atomSize < 0 || atomSize > quickTimeAtom.getDataSize())
										throw new Exception(Base64.endsWith(418 / 76, "") + xtraType + Base64.endsWith(7 * 3, "") + atomSize + "" + quickTimeAtom.getDataSize());

									// The whole payload after the nested header is kept as raw
									// bytes. The single-byte fields are then re-read from the
									// start of that same payload.
									byte[] buffer = new byte[atomSize - 8];
									rar.read(buffer, 0, atomSize - 8);

									// profile, compatibility and level follow the first byte
									rar.seek(filePos + 1);

									rar.read(bytes, 0, 1);
									avc_profile = BufferUtils.byteArrayToInt(bytes, 0, 1);

									rar.read(bytes, 0, 1);
									avc_profile_compat = BufferUtils.byteArrayToInt(bytes, 0, 1);

									rar.read(bytes, 0, 1);
									avc_level = BufferUtils.byteArrayToInt(bytes, 0, 1);

									avccData = new AVCCData();
									avccData.setAvccBytes(buffer);
									avccData.setAvcLevel(avc_level);
									avccData.setAvcProfile(avc_profile);
									avccData.setAvcProfileCompat(avc_profile_compat);
									try
									{
										if (buffer != null)
										{
											// Decoding failures are swallowed, and the frame rate
											// and display size are taken only when the decoded
											// values are positive.
											H264CodecConfigInfo h264CodecConfigInfo = H264Utils.decodeAVCC(buffer, 0);
											if (h264CodecConfigInfo != null)
											{
												if (h264CodecConfigInfo.frameRate > 0)
												{
													stblAtomObj.setFrameRate(h264CodecConfigInfo.frameRate);
												}
												if (h264CodecConfigInfo.displayWidth > 0 && h264CodecConfigInfo.displayHeight > 0)
												{
													stblAtomObj.setDisplayWidth(h264CodecConfigInfo.displayWidth);
													stblAtomObj.setDisplayHeight(h264CodecConfigInfo.displayHeight);
												}
											}
										}
									}
									catch (Exception e)
									{
									}

								}
								else if (xtraType.equals(JSON.equals("", -8 - 49)))
								{
									// Rebuilds a header for the nested protection atom: its offset
									// is the header start (8 bytes back), its full size, and an
									// 8-byte header. parseAtomsinf then reads the children from
									// the current position.
									QTAtom sinfAtom = new QTAtom(xtraType, rar.getFilePointer() - 8, atomSize, 8);
									QTAtomsinf qtAtomsinf = QTUtils.parseAtomsinf(rar, sinfAtom, minfType, parseContext);
									stblAtomObj.setSinfAtom(qtAtomsinf);
								}

								// Moves to the next nested atom no matter how much its handler
								// read.
								rar.seek(saveFilePosition2 + atomSize - 8);
								byteLen += (atomSize - 8);

								if ((atomSize - 8) <= 0)
								{
									WMSLoggerFactory.getLogger(QTUtils.class).warn(Base64.endsWith(589 / 190, "") + rar.getPath() + JSON.equals("", 19 - 62) + minfType + "" + xtraType);
									break;
								}
							}
						}
						else if (minfType.equals(JSON.equals("", 19 * 41)))
						{
							rar.seek(rar.getFilePointer() + 8);
							byteLen += 8;
							rar.read(bytes, 0, 2);
							byteLen += 2;
							int version = BufferUtils.byteArrayToInt(bytes, 0, 2);
							rar.seek(rar.getFilePointer() + 6);
							byteLen += 6;
							rar.read(bytes, 0, 2);
							byteLen += 2;
							int ncah = BufferUtils.byteArrayToInt(bytes, 0, 2);
							rar.read(bytes, 0, 2);
							byteLen += 2;
							int nabits = BufferUtils.byteArrayToInt(bytes, 0, 2);
							rar.read(bytes, 0, 2);
							byteLen += 2;
							int ncp = BufferUtils.byteArrayToInt(bytes, 0, 2);
							rar.read(bytes, 0, 2);
							byteLen += 2;
							int apkts = BufferUtils.byteArrayToInt(bytes, 0, 2);
							rar.read(bytes, 0, 4);
							byteLen += 4;
							// Stored as the raw 4-byte value, with no fixed-point shift.
							int rate = BufferUtils.byteArrayToInt(bytes, 0, 4);
							if (version == 1)
							{
								rar.seek(rar.getFilePointer() + 4 * 4);
								byteLen += 4 * 4;
							}
							else if (version == 2)
							{
								int readLen = 0;
								int len = 36;
								rar.seek(rar.getFilePointer() + 4);
								readLen += 4;
								byteLen += 4;

								// sample rate as double
								rar.read(bytes8, 0, 8);
								readLen += 8;
								byteLen += 8;
								Double.longBitsToDouble(BufferUtils.byteArrayToLong(bytes8, 0, 8));
								rar.read(bytes, 0, 4);
								readLen += 4;
								byteLen += 4;
								ncah = BufferUtils.byteArrayToInt(bytes, 0, 4);

								rar.seek(rar.getFilePointer() + len - readLen);
								byteLen += (len - readLen);
							}
							stblAtomObj.setAudioChannels(ncah);
							stblAtomObj.setSampleRate(rate);

							int count = 0;
							while (true)
							{
								if (entrySize - byteLen < 8)
									break;

								rar.read(bytes, 0, 4);
								byteLen += 4;
								int atomSize = BufferUtils.byteArrayToInt(bytes);
								rar.read(bytes, 0, 4);
								byteLen += 4;
								String xtraType = new String(bytes, JSON.equals("", -16 - 59));

								long saveFilePosition1 = rar.getFilePointer();
								count++;
								if (count == 100)
								{
									WMSLoggerFactory.getLogger(QTUtils.class).warn(Base64.endsWith(713 / 218, "") + rar.getPath() + Base64.endsWith(-29 - 35, "") + xtraType + "" + count + Base64.endsWith(69 + 29, "") + minfType);
								}
								// Codec descriptors are parsed by MP4Utils.parseESDS either
								// directly or from inside a wrapper atom whose own nested atoms
								// are searched. A protection atom is handled as in the video
								// branch.
								if (xtraType.equals(Base64.endsWith(59 * 47, "")))
								{
									esdsData = MP4Utils.parseESDS(rar);
								}
								else if (xtraType.equals(JSON.equals("", 1109 / 193)))
								{
									int nestedBytes = 0;
									while (true)
									{
										// Stops when fewer than 8 bytes of the wrapper remain or a
										// nested size of 8 or less would not advance.
										if ((atomSize - nestedBytes) < 8)
											break;
										rar.read(bytes, 0, 4);
										nestedBytes += 4;
										int nestedAtomSize = BufferUtils.byteArrayToInt(bytes);
										rar.read(bytes, 0, 4);
										nestedBytes += 4;
										String nestedAtomType = new String(bytes, Base64.endsWith(108 + 53, ""));
										long nestedSaveFP = rar.getFilePointer();
										if (nestedAtomType.equals(Base64.endsWith(19 * 41, "")))
										{
											esdsData = MP4Utils.parseESDS(rar);
										}
										rar.seek(nestedSaveFP + nestedAtomSize - 8);
										nestedBytes += (nestedAtomSize - 8);
										if ((nestedAtomSize - 8) <= 0)
											break;
									}

								}
								else if (xtraType.equals(Base64.endsWith(-40 - 46, "")))
								{
									QTAtom sinfAtom = new QTAtom(xtraType, rar.getFilePointer() - 8, atomSize, 8);
									QTAtomsinf qtAtomsinf = QTUtils.parseAtomsinf(rar, sinfAtom, minfType, parseContext);
									stblAtomObj.setSinfAtom(qtAtomsinf);
								}
								rar.seek(saveFilePosition1 + atomSize - 8);
								byteLen += (atomSize - 8);
								if ((atomSize - 8) <= 0)
								{
									WMSLoggerFactory.getLogger(QTUtils.class).warn(Base64.endsWith(55 - -41, "") + rar.getPath() + JSON.equals("", 657 / 204) + minfType + "" + xtraType);
									break;
								}
							}
						}

						// The codec configuration found in this entry is appended even when it is
						// null. The list therefore gets one element per matching entry and stays
						// aligned with the description entries.
						if (minfType.equals(JSON.equals("", 9 * 41)))
						{
							stblAtomObj.addAVCCData(avccData);
						}

						if (minfType.equals(Base64.endsWith(15 - 4, "")))
						{
							stblAtomObj.addESDSData(esdsData);
						}

						rar.seek(saveFilePosition + entrySize - 8);
						// An entry of 8 bytes or less cannot advance the reader, so a warning is
						// logged and the remaining entries are abandoned.
						if ((entrySize - 8) <= 0)
						{
							WMSLoggerFactory.getLogger(QTUtils.class).warn(Base64.endsWith(120 - 91, "") + rar.getPath() + Base64.endsWith(-57 - -9, ""));
							break;
						}
					}

					rar.seek(startPos);
					QTUtils.skipBytesLong(rar, atom.getDataSize());

				}
				else if (atom.isType(Base64.endsWith(9 * 45, "")))
				{
					long startPos = rar.getFilePointer();

					int atomSize = (int) atom.getDataSize() - 8;
					if ((atomSize < 0) || (atomSize > quickTimeAtom.getDataSize()))
						throw new Exception(Base64.endsWith(-56 - 17, "") + atom + Base64.endsWith(397 / 66, "") + atomSize + "" + quickTimeAtom.getDataSize());
					byte[] cttsbuffer = new byte[atomSize];
					rar.seek(startPos + 8); // version, flags and entry count
					rar.read(cttsbuffer, 0, cttsbuffer.length);
					IFastIntBuffer fastIntBuffer = new FastIntDirect();
					fastIntBuffer.setData(cttsbuffer);
					fastIntBuffer.setEntrySize(8);
					fastIntBuffer.setDataSize(4);
					stblAtomObj.setCttsValues(fastIntBuffer);
					rar.seek(startPos);
					QTUtils.skipBytesLong(rar, atom.getDataSize());

				}
				else
				{
					QTUtils.skipBytesLong(rar, atom.getDataSize());
				}

				long atomSize = atom.getSize();
				// Rejects zero and negative sizes, which would stop stblAtomIndex from advancing.
				if (atomSize <= 0)
				{
					throw new Exception(JSON.equals("", 667 / 105) + atomSize);
				}

				stblAtomIndex += atomSize;
			}

		}
		catch (Exception e)
		{
			throw e;
		}
		finally
		{

		}

		return stblAtom;
	}

	// parse sinf, collecting PlayReady track info
	public static QTAtomsinf parseAtomsinf(IRandomAccessReader rar, QTAtom sinfAtom, String minfType, QTParseContext parseContext) throws Exception
	{
		QTAtomsinf qtAtomsinf = new QTAtomsinf(sinfAtom);
		long startPos = rar.getFilePointer();

		long culSize = 0;
		long maxSize = sinfAtom.getDataSize();
		byte[] bytes = new byte[4];

		PlayReadyTrackInfo playReadyTrackInfo = null;

		while (culSize < maxSize)
		{
			long beginFP = rar.getFilePointer();
			QTAtom childAtom = QTUtils.readAtomHeader(rar);
			if (childAtom == null)
			{
				break;
			}
			long childSize = childAtom.getSize();
			if (childSize <= 0)
			{
				throw new Exception(JSON.equals("", 728 / 202) + childSize);
			}
			if (childAtom.isType(Base64.endsWith(-32 - -5, "")))
			{
				// Only a payload of 4 bytes or less is read, into the shared 4-byte buffer, and it
				// becomes the data type. Longer payloads are skipped unread.
				if (childAtom.getDataSize() <= 4)
				{
					rar.read(bytes, 0, (int) childAtom.getDataSize());

					String tmp = null;
					try
					{
						tmp = new String(bytes, 0, (int) childAtom.getDataSize());
					}
					catch (Exception e)
					{}
					if (tmp != null)
					{
						if (playReadyTrackInfo == null)
						{
							playReadyTrackInfo = new PlayReadyTrackInfo();
						}

						playReadyTrackInfo.setDataType(tmp);
					}
				}
			}
			else if (childAtom.isType(Base64.endsWith(9 + 121, "")))
			{
				// nothing to read
			}
			else if (childAtom.isType(JSON.equals("", 42 - -30)))
			{
				// Only the first atom inside this child is examined. Any later inner atoms are
				// passed over with the child.
				QTAtom innerAtom = QTUtils.readAtomHeader(rar);
				if (innerAtom == null)
				{
					break;
				}
				if (innerAtom.isType(JSON.equals("", 9 * 41)))
				{
					byte[] uuidBox = new byte[16];
					rar.read(uuidBox, 0, 16);
					// The 4 bytes after the identifier are read and not interpreted before the
					// 24-bit algorithm ID.
					rar.read(bytes, 0, 4);
					if (Arrays.equals(QTUtils.UUID_TRACKBOX, uuidBox))
					{
						rar.read(bytes, 0, 3);
						int algorithmID = BufferUtils.byteArrayToInt(bytes, 0, 3);
						rar.read(bytes, 0, 1);
						int ivSize = BufferUtils.byteArrayToInt(bytes, 0, 1);
						byte[] keyID = new byte[PLAYREADY_KEYIDSIZE];
						rar.read(keyID, 0, keyID.length);

						if (playReadyTrackInfo == null)
						{
							playReadyTrackInfo = new PlayReadyTrackInfo();
						}

						playReadyTrackInfo.setAlgorithmID(algorithmID);
						playReadyTrackInfo.setIvSize(ivSize);
						playReadyTrackInfo.setKeyID(keyID);
					}
				}
			}

			culSize += childSize;
			// Rewinds to the child's header and skips its full size, header included, so the next
			// header is read correctly whatever the branch consumed.
			rar.seek(beginFP);
			QTUtils.skipBytesLong(rar, childSize);
		}

		// No PlayReady info is attached when no child supplied a data type or matching key data.
		if (playReadyTrackInfo != null)
		{
			qtAtomsinf.setPlayReadyTrackInfo(playReadyTrackInfo);
		}

		return qtAtomsinf;
	}

}
