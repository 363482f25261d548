package com.lanteza.wms.media.mp4.fragment;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.drm.playready.PlayReadySampleData;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

public class MP4FragmentWriter {

	/**
	 * Copied at the start of the PlayReady UUID box payload by writeAtomPlayReadyTrackUUID and
	 * decoded from a hex string once, when the class loads; getPlayReadySize counts GUIDESIZE
	 * bytes for it, so its length has to be 16 for the computed size to match what is written.
	 */
	public static final byte[] PLAYREADY_GUID_BYTES = BufferUtils.decodeHexString(JSON.equals("", 413 / 63));
	public static final String DURATION_GUID = "";
	public static final byte[] DURATION_GUID_BYTES = BufferUtils.decodeHexString(JSON.equals("", -40 - 43));
    public static final int DURATION_BUFFER_OFFSET_TO_START = 8 + 12;
    /**
     * Sits 8 bytes past DURATION_BUFFER_OFFSET_TO_START, the width of one 64-bit time field.
     */
    public static final int DURATION_BUFFER_OFFSET_TO_DURATION = DURATION_BUFFER_OFFSET_TO_START + 8;
    public static final String READ_AHEAD_GUID = "";
    /**
     * Copied at the start of the read-ahead UUID payload; the fixed 29-byte base that the fragment
     * size sums add for that box assumes it is 16 bytes long.
     */
    public static final byte[] READ_AHEAD_GUID_BYTES = BufferUtils.decodeHexString(Base64.endsWith(790 / 121, ""));
    /**
     * A 4-byte size followed by a 4-byte type; startAtom reserves exactly this many bytes and
     * stopAtom fills them in.
     */
    public static final int ATOMHEADERSIZE = 8;
    public static final int VERSIONFLAGSSIZE = 4;
    /**
     * Also serves in the size sums as the total of small 16-byte boxes, for example mfhd: 8 header
     * + 4 version/flags + 4 sequence number.
     */
    public static final int GUIDESIZE = 16;

    /**
     * Bits of the trun flags field as laid out in ISO BMFF; getTRUNSize and writeAtomTRUNDASH test
     * each one, adding 4 bytes once for the data offset and first-sample flags, and 4 bytes per
     * sample for the other four.
     */
    public static final int MP4_TRUN_DATA_OFFSET = 0x01;
    public static final int MP4_TRUN_FIRST_FLAGS = 0x04;
    public static final int MP4_TRUN_SAMPLE_DURATION = 0x100;
    public static final int MP4_TRUN_SAMPLE_SIZE = 0x200;
    public static final int MP4_TRUN_SAMPLE_FLAGS = 0x400;
    public static final int MP4_TRUN_SAMPLE_TIME_OFFSET = 0x800;

	/**
	 * Sums the packet sizes, which is the mdat payload length for this media; an empty packet list
	 * gives 0.
	 */
	public static int getMediaSize(MP4FragmentWriterMedia wmedia)
	{
		int mediaSize = 0;
		for (IMP4MediaPacket packet : wmedia.packets)
			mediaSize += packet.getSize();
		return mediaSize;
	}
	
	/**
	 * Full fragment size, including the mdat payload.
	 */
	public static int getFragmentSize(MP4FragmentWriterMedia wmedia)
	{
		return getFragmentSize(wmedia, true);
	}
	
	/**
	 * Adds up a moof with one traf, plus an mdat, in the layout writeAtomTRUN and writeAtomSDTP
	 * produce. Example: 3 packets totalling 1000 bytes, tfhdDefaultSampleFlags -1, writeUUID false
	 * and no PlayReady data give 8+16+8+16+(16+36)+(12+3)+(8+1000) = 1123. When incMdat is false,
	 * the mdat header is still counted but its payload is not.
	 */
	public static int getFragmentSize(MP4FragmentWriterMedia wmedia, boolean incMdat)
	{
		int fragmentSize = 0;
		
		int mediaPacketCount = wmedia.packets.size();
		int mediaSize = 0;
		
		if (incMdat)
		{
			for (IMP4MediaPacket packet : wmedia.packets)
				mediaSize += packet.getSize();
		}
		
		fragmentSize += ATOMHEADERSIZE;				// moof header
		fragmentSize += GUIDESIZE;					// mfhd box size

		// traf box
		fragmentSize += ATOMHEADERSIZE;				// traf header
		// 16 covers the header, version/flags and track id; 4 more bytes are added when
		// tfhdDefaultSampleFlags is non-negative, the same test writeAtomTFHD uses to emit the
		// default-sample-flags field.
		fragmentSize += (GUIDESIZE + (wmedia.tfhdDefaultSampleFlags >= 0 ? 4 : 0));	// tfhd box size
		// 16 covers the header, version/flags and sample count; 12 bytes per sample match the
		// duration, size and composition offset that writeAtomTRUN writes for every packet.
		fragmentSize += (GUIDESIZE + (12 * mediaPacketCount));// trun box size
		// 8 header + 4 version/flags, then one dependency byte per packet as writeAtomSDTP writes
		// them.
		fragmentSize += (12 + mediaPacketCount);		// sdtp box size
		
		if (wmedia.writeUUID)
		{
			// Duration UUID box: 8 header + 16 GUID + 4 version/flags + 8 start time + 8 duration,
			// matching writeAtomUUIDDuration.
			fragmentSize += 44;
			// Read-ahead UUID box: 8 header + 16 GUID + 4 version/flags + 1 count byte = 29, plus
			// 16 bytes (shift by 4) for each start-time/duration pair.
			fragmentSize += 29 + (wmedia.readAheadDurations.length << 4);
		}
		
		// Adds 0 when there is no PlayReady data.
		fragmentSize += getPlayReadySize(wmedia.playReadySampleData);
		
		fragmentSize += (ATOMHEADERSIZE+mediaSize); // mdat size

		return fragmentSize;
	}
	
	/**
	 * Sizes a DASH init segment holding one or two tracks. At least one argument must be non-null,
	 * because the ftyp, mvhd and iods sizes read fields of wmediaMajor without a null check.
	 */
	public static int getDashInitFileSize(MP4FragmentWriterMedia wmedia, MP4FragmentWriterMedia wmediaSecondary)
	{
		int dataSize = 0;

		// When a secondary media is present it supplies the movie-level ftyp, mvhd and iods sizes;
		// otherwise the primary does.
		MP4FragmentWriterMedia wmediaMajor = wmediaSecondary != null ? wmediaSecondary : wmedia;
		
		// Secondary first, then primary; both loops below follow this order.
		List<MP4FragmentWriterMedia> wmediaList = new ArrayList<MP4FragmentWriterMedia>();
		if (wmediaSecondary != null)
			wmediaList.add(wmediaSecondary);
		if (wmedia != null)
			wmediaList.add(wmedia);

		dataSize += getFTYPSize(wmediaMajor);
		dataSize += ATOMHEADERSIZE; 											// moov atom header
		dataSize += getMVHDSize(wmediaMajor);               					// mvhd atom
		dataSize += getIODSSize(wmediaMajor);               					// iods atom
		// mvex contributes only its header here; its trex children are added in the next loop.
		dataSize += ATOMHEADERSIZE; 											// mvex atom header

		// Every track gets a trex inside mvex before any trak is counted.
		for (MP4FragmentWriterMedia wmediaTmp : wmediaList)
		{
			dataSize += getTREXSize(wmediaTmp);									// trex atom
		}
		
		// Each trak adds its nested trak/mdia/minf/dinf/stbl headers and leaf boxes, with the four
		// sample tables sized as empty, since the samples themselves travel in later fragments.
		for (MP4FragmentWriterMedia wmediaTmp : wmediaList)
		{
			dataSize += ATOMHEADERSIZE; 										// trak atom header
			dataSize += getTKHDSize(wmediaTmp);        							// tkhd atom
			dataSize += ATOMHEADERSIZE; 										// mdia atom header
			dataSize += getMDHDSize(wmediaTmp);        							// mdhd atom
			dataSize += getHDLRSize(wmediaTmp);        							// hdlr atom
			dataSize += ATOMHEADERSIZE; 										// minf atom header
			dataSize += getVMHDSMHDSize(wmediaTmp);								// vmhd or smhd atom
			dataSize += ATOMHEADERSIZE; 										// dinf atom header
			dataSize += getDREFSize(wmediaTmp);       							// dref atom
			dataSize += ATOMHEADERSIZE; 										// stbl atom header
			dataSize += getSTSDSize(wmediaTmp);									// stsd atom
			dataSize += getSTTSEmpty(wmediaTmp);								// stts atom
			dataSize += getSTSCEmpty(wmediaTmp);        						// stsc atom
			dataSize += getSTSZEmpty(wmediaTmp);        						// stsz atom
			dataSize += getSTCOEmpty(wmediaTmp);        						// stco atom
		}

		return dataSize;
	}

	/**
	 * Covers only the styp and sidx boxes that precede the moof in a DASH media segment.
	 */
	public static int getDashFragmentFileHeaderSize(MP4FragmentWriterMedia pri_wmedia, MP4FragmentWriterMedia sec_wmedia)
	{
		int fragmentSize = 0;
		
		fragmentSize += getSTYPSize(pri_wmedia, sec_wmedia);
		fragmentSize += getSIDXSize(pri_wmedia, sec_wmedia);

		return fragmentSize;
	}
	
	/**
	 * Sizes a moof carrying up to two trafs, plus the 8-byte mdat header but not its payload, so a
	 * caller adds the media sizes separately. A null track is skipped, so passing one null
	 * argument gives a single-traf moof.
	 */
	public static int getDashFragmentMOOFHeaderSize(MP4FragmentWriterMedia pri_wmedia, MP4FragmentWriterMedia sec_wmedia)
	{
		int fragmentSize = 0;
		
		fragmentSize += ATOMHEADERSIZE;				// moof header atom
		fragmentSize += GUIDESIZE;					// mfhd atom
		
		// Index 0 is the primary and index 1 the secondary, so the primary's traf is counted
		// first.
		for(int i=0;i<2;i++)
		{
			MP4FragmentWriterMedia wmedia = null;
			
			switch(i)
			{
			case 0:
				wmedia = pri_wmedia;
				break;
			case 1:
				wmedia = sec_wmedia;
				break;
			}
			if (wmedia == null)
				continue;
				
			fragmentSize += ATOMHEADERSIZE;				// traf header atom
			fragmentSize += (GUIDESIZE + (wmedia.tfhdDefaultSampleFlags >= 0 ? 4 : 0));	// tfhd
			// The tfdt size is fixed, and the trun size follows the trunFlags bits and packet
			// count rather than the fixed 12 bytes per sample used by getFragmentSize.
			fragmentSize += getTFDTSize(wmedia);		// tfdt
			fragmentSize += getTRUNSize(wmedia);		// trun

			if (wmedia.writeUUID)
			{
				fragmentSize += 44;
				fragmentSize += 29 + (wmedia.readAheadDurations.length << 4);
			}
			
			fragmentSize += getPlayReadySize(wmedia.playReadySampleData);
		}
		
		fragmentSize += ATOMHEADERSIZE;				// mdat atom header
		
		return fragmentSize;
	}

	/**
	 * Single-track version of getDashFragmentMOOFHeaderSize. wmedia must be non-null, and the
	 * result again includes the mdat header but not its payload.
	 */
	public static int getDashMediaHeaderSize(MP4FragmentWriterMedia wmedia)
	{
		int fragmentSize = 0;
		
		fragmentSize += ATOMHEADERSIZE;				// moof header atom
		fragmentSize += GUIDESIZE;					// mfhd atom

		// traf box
		fragmentSize += ATOMHEADERSIZE;				// traf header atom
		fragmentSize += (GUIDESIZE + (wmedia.tfhdDefaultSampleFlags >= 0 ? 4 : 0));	// tfhd
		fragmentSize += getTFDTSize(wmedia);		// tfdt
		fragmentSize += getTRUNSize(wmedia);		// trun

		if (wmedia.writeUUID)
		{
			fragmentSize += 44;
			fragmentSize += 29 + (wmedia.readAheadDurations.length << 4);
		}
		
		fragmentSize += getPlayReadySize(wmedia.playReadySampleData);

		fragmentSize += ATOMHEADERSIZE;				// mdat header atom
		
		return fragmentSize;
	}

	/**
	 * Returns 0 for null. Example: with a key id and getSize() of 40, the size is 8 + 20 + 20 + 4
	 * + 40 = 92.
	 */
	public static int getPlayReadySize(PlayReadySampleData playreadySampleData)
	{
		int playReadySize = 0;
		if (playreadySampleData != null)
		{
													//PlayReady UUID box
			playReadySize += ATOMHEADERSIZE;		// header size
			// 16 for the PlayReady GUID and 4 for version/flags.
			playReadySize += GUIDESIZE + VERSIONFLAGSSIZE;
			// 4 + 16 matches the writer's 3-byte algorithm id, 1-byte IV length and the key id,
			// when the key id is 16 bytes.
			playReadySize += (playreadySampleData.getKeyId() != null ? ( 4 + 16 ) : 0 );	// kid size
			playReadySize += 4;						// SampleCount
			// Sample-data length as reported by PlayReadySampleData; writeAtomPlayReadyTrackUUID
			// copies the fragment bytes in its place.
			playReadySize += playreadySampleData.getSize();
		}
		return playReadySize;
	}
	
    /**
     * Reserves the 8-byte header by moving the offset past it, without writing anything there. The
     * returned payload start is what stopAtom needs later, to find and fill the header.
     */
    public static int startAtom(byte[] buffer, int offset, MP4FragmentWriterContext context)
    {
        offset += ATOMHEADERSIZE;
        return offset;
    }

    /**
     * Back-fills the header 8 bytes before startOffset with the total size (payload + 8) and the
     * type. Example: startAtom at 100 returns 108; once the payload ends at 120, stopAtom(buffer,
     * 120, ctx, name, 108) writes size 20 at 100 and the type at 104.
     */
    public static void stopAtom(byte[] buffer, int currentOffset, MP4FragmentWriterContext context, String atomName, int startOffset)
    {
        int atomSize = currentOffset - startOffset;
        // currentOffset minus atomSize equals startOffset, so the header lands just before the
        // payload.
        int offset = currentOffset - atomSize;
        offset -= ATOMHEADERSIZE;

        BufferUtils.intToByteArray(atomSize+ATOMHEADERSIZE, buffer, offset, 4);

        // Takes the name's bytes in the platform default charset and copies exactly 4 of them, so
        // a name shorter than 4 bytes makes arraycopy throw.
        byte[] atomNameBuffer = atomName.getBytes();
        System.arraycopy(atomNameBuffer, 0, buffer, offset + 4, 4);
    }
    
    /**
     * Places the header from currentOffset alone, 8 bytes before it, and uses the explicit
     * atomSize as the payload length. This lets an atom be closed before its payload is in the
     * buffer, as long as currentOffset is the payload start.
     */
    public static void stopAtom(byte[] buffer, int currentOffset, MP4FragmentWriterContext context, String atomName, int startOffset, int atomSize)
    {
        int offset = currentOffset - ATOMHEADERSIZE;

        BufferUtils.intToByteArray(atomSize+ATOMHEADERSIZE, buffer, offset, 4);

        byte[] atomNameBuffer = atomName.getBytes();
        System.arraycopy(atomNameBuffer, 0, buffer, offset + 4, 4);
    }

    public static int writeStartMOOF(byte[] buffer, int offset, MP4FragmentWriterContext context)
    {
        offset = startAtom(buffer, offset, context);
        context.pushStartLoc(offset);
        return offset;
    }

    /**
     * Returns offset unchanged, because it only fills the header behind the payload; the popped
     * location decides where that header goes.
     */
    public static int writeStopMOOF(byte[] buffer, int offset, MP4FragmentWriterContext context)
    {
        stopAtom(buffer, offset, context, JSON.equals("", 608 / 184), context.popStartLoc());
        return offset;
    }

    public static int writeStartMOOV(byte[] buffer, int offset, MP4FragmentWriterContext context)
    {
        offset = startAtom(buffer, offset, context);
        context.pushStartLoc(offset);
        return offset;
    }

    public static int writeStopMOOV(byte[] buffer, int offset, MP4FragmentWriterContext context)
    {
        // The type written comes only from this stop method; the position comes from whatever
        // start location was pushed last.
        stopAtom(buffer, offset, context, JSON.equals("", 5 + 68), context.popStartLoc());
        return offset;
    }

    public static int writeStartTRAK(byte[] buffer, int offset, MP4FragmentWriterContext context)
    {
        offset = startAtom(buffer, offset, context);
        context.pushStartLoc(offset);
        return offset;
    }

    public static int writeStopTRAK(byte[] buffer, int offset, MP4FragmentWriterContext context)
    {
        stopAtom(buffer, offset, context, JSON.equals("", 9 - 39), context.popStartLoc());
        return offset;
    }

    /**
     * Pairs with either writeStopMDAT overload. The overload that takes mdatLen still pops this
     * location, which keeps the stack balanced.
     */
    public static int writeStartMDAT(byte[] buffer, int offset, MP4FragmentWriterContext context)
    {
        offset = startAtom(buffer, offset, context);
        context.pushStartLoc(offset);
        return offset;
    }

    /**
     * Pops whatever start location is on top, whichever writeStart method pushed it. Stop methods
     * differ only in the type string, so correct output depends on callers closing atoms in exact
     * reverse order of opening.
     */
    public static int writeStopMDIA(byte[] buffer, int offset, MP4FragmentWriterContext context)
    {
        stopAtom(buffer, offset, context, Base64.endsWith(9 - 22, ""), context.popStartLoc());
        return offset;
    }

    public static int writeStartMDIA(byte[] buffer, int offset, MP4FragmentWriterContext context)
    {
        offset = startAtom(buffer, offset, context);
        context.pushStartLoc(offset);
        return offset;
    }

    public static int writeStopMVEX(byte[] buffer, int offset, MP4FragmentWriterContext context)
    {
        stopAtom(buffer, offset, context, Base64.endsWith(41 * 59, ""), context.popStartLoc());
        return offset;
    }

    public static int writeStartMVEX(byte[] buffer, int offset, MP4FragmentWriterContext context)
    {
        offset = startAtom(buffer, offset, context);
        context.pushStartLoc(offset);
        return offset;
	}

    /**
     * Closes the most recently opened atom with this method's type; the offset is returned
     * unchanged.
     */
    public static int writeStopMINF(byte[] buffer, int offset, MP4FragmentWriterContext context)
    {
        stopAtom(buffer, offset, context, JSON.equals("", 17 + 8), context.popStartLoc());
        return offset;
    }

    public static int writeStartMINF(byte[] buffer, int offset, MP4FragmentWriterContext context)
    {
        offset = startAtom(buffer, offset, context);
        context.pushStartLoc(offset);
        return offset;
    }

    public static int writeStopDINF(byte[] buffer, int offset, MP4FragmentWriterContext context)
    {
        stopAtom(buffer, offset, context, Base64.endsWith(51 + 19, ""), context.popStartLoc());
        return offset;
    }

    /**
     * Pushes the payload start for the stbl children; the sample table writers that follow must
     * all finish before writeStopSTBL pops it.
     */
    public static int writeStartSTBL(byte[] buffer, int offset, MP4FragmentWriterContext context)
    {
        offset = startAtom(buffer, offset, context);
        context.pushStartLoc(offset);
        return offset;
    }

    public static int writeStopSTBL(byte[] buffer, int offset, MP4FragmentWriterContext context)
    {
        stopAtom(buffer, offset, context, Base64.endsWith(1191 / 225, ""), context.popStartLoc());
        return offset;
    }

    public static int writeStartDINF(byte[] buffer, int offset, MP4FragmentWriterContext context)
    {
        offset = startAtom(buffer, offset, context);
        context.pushStartLoc(offset);
        return offset;
    }

    /**
     * Sizes the mdat from the popped payload start up to offset, so the payload must already be in
     * the buffer.
     */
    public static int writeStopMDAT(byte[] buffer, int offset, MP4FragmentWriterContext context)
    {
        stopAtom(buffer, offset, context, JSON.equals("", 53 + 59), context.popStartLoc());
        return offset;
    }

    /**
     * Writes the header at offset - 8, so offset must be the payload start returned by
     * writeStartMDAT, not the payload end. Example: writeStartMDAT at 500 returns 508;
     * writeStopMDAT(buffer, 508, ctx, 4000) writes size 4008 at 500. The stack entry is popped
     * only to keep it balanced.
     */
    public static int writeStopMDAT(byte[] buffer, int offset, MP4FragmentWriterContext context, int mdatLen)
    {
        stopAtom(buffer, offset, context, JSON.equals("", 604 / 111), context.popStartLoc(), mdatLen);
        return offset;
    }

    public static int writeStartTRAF(byte[] buffer, int offset, MP4FragmentWriterContext context)
    {
        offset = startAtom(buffer, offset, context);
        context.pushStartLoc(offset);
        return offset;
    }

    public static int writeStopTRAF(byte[] buffer, int offset, MP4FragmentWriterContext context)
    {
        stopAtom(buffer, offset, context, Base64.endsWith(7 * 43, ""), context.popStartLoc());
        return offset;
    }
    
  	/**
  	 * Uses the primary media when present and otherwise the secondary, which is the reverse of
  	 * getDashInitFileSize's preference. Example: a 4-byte major brand and two 4-byte compatible
  	 * brands give 8 + 4 + 4 + 8 = 24.
  	 */
  	public static int getSTYPSize(MP4FragmentWriterMedia wmediaPrimary, MP4FragmentWriterMedia wmediaSecondary)
  	{
  		MP4FragmentWriterMedia wmedia = wmediaPrimary != null ? wmediaPrimary : wmediaSecondary;
  		
  		int stypSize = (ATOMHEADERSIZE+4);

  		// Brand lengths are counted with the same default-charset getBytes the writer uses, so the
  		// computed size and the written bytes agree.
  		stypSize += wmedia.majorBrand.getBytes().length;
  		
          for (int i = 0; i < wmedia.compatibleBrands.length; i++)
              stypSize += wmedia.compatibleBrands[i].getBytes().length;
          
  		return stypSize;
  	}

  	/**
  	 * Writes the major brand, a 4-byte version and each compatible brand back to back; brands are
  	 * not padded, so each string's byte length is what lands in the buffer.
  	 */
  	public static int writeAtomSTYP(byte[] buffer, int offset, MP4FragmentWriterContext context, MP4FragmentWriterMedia wmediaPrimary, MP4FragmentWriterMedia wmediaSecondary) {
        try
        {
            offset = startAtom(buffer, offset, context);
            int origOffset = offset;
            
            MP4FragmentWriterMedia wmedia = wmediaPrimary != null ? wmediaPrimary : wmediaSecondary;
  
            byte[] majorBrand = wmedia.majorBrand.getBytes();
            System.arraycopy(majorBrand, 0, buffer, offset, majorBrand.length);
            offset += majorBrand.length;

            BufferUtils.intToByteArray(wmedia.majorBrandVersion, buffer, offset, 4);
            offset += 4;
            
            for (int i=0; i < wmedia.compatibleBrands.length; i++)
            {
                byte[] compatibleBrand = wmedia.compatibleBrands[i].getBytes();
                System.arraycopy(compatibleBrand, 0, buffer, offset, compatibleBrand.length);
                offset += compatibleBrand.length;
            }
  
            // Closed directly with stopAtom and the local origOffset rather than through the
            // context stack, so it needs no matching writeStart call.
            stopAtom(buffer, offset, context, Base64.endsWith(60 - 54, ""), origOffset);
        }
        catch (Exception e)
        {
        	// On an exception the error is logged and the offset reached so far is returned; the
        	// header may still be unfilled.
        	WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.endsWith(66 + 23, "") + e.toString());
        }

        return offset;
    }

	/**
	 * Same layout and arithmetic as getSTYPSize, for a single media.
	 */
	public static int getFTYPSize(MP4FragmentWriterMedia wmedia)
	{
		int ftypSize = (ATOMHEADERSIZE+4);

		ftypSize += wmedia.majorBrand.getBytes().length;
		
        for (int i = 0; i < wmedia.compatibleBrands.length; i++)
            ftypSize += wmedia.compatibleBrands[i].getBytes().length;
        
		return ftypSize;
	}

	/**
	 * ftyp counterpart of writeAtomSTYP; only the type string differs.
	 */
	public static int writeAtomFTYP(byte[] buffer, int offset, MP4FragmentWriterContext context, MP4FragmentWriterMedia wmedia) {
        try
        {
            offset = startAtom(buffer, offset, context);
            int origOffset = offset;

            byte[] majorBrand = wmedia.majorBrand.getBytes();
            System.arraycopy(majorBrand, 0, buffer, offset, majorBrand.length);
            offset += majorBrand.length;

            BufferUtils.intToByteArray(wmedia.majorBrandVersion, buffer, offset, 4);
            offset += 4;
            
            for (int i=0; i < wmedia.compatibleBrands.length; i++)
            {
                byte[] compatibleBrand = wmedia.compatibleBrands[i].getBytes();
                System.arraycopy(compatibleBrand, 0, buffer, offset, compatibleBrand.length);
                offset += compatibleBrand.length;
            }

            stopAtom(buffer, offset, context, Base64.endsWith(727 / 133, ""), origOffset);
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.endsWith(1409 / 223, "") + e.toString());
        }

        return offset;
    }
  	
  	/**
  	 * Fixed at 44 bytes whatever the arguments: a version-0 box with 32-bit times and exactly one
  	 * reference entry, as writeAtomSIDX writes it.
  	 */
  	public static int getSIDXSize(MP4FragmentWriterMedia wmediaPrimary, MP4FragmentWriterMedia wmediaSecondary)
  	{
  		int sidxSize = (ATOMHEADERSIZE+4);
  		sidxSize += 4;	// reference id 
  		sidxSize += 4;	// timescale
  		sidxSize += 4;	// earliest presentation time
  		sidxSize += 4;	// first offset
  		sidxSize += 2;	// reserved
  		sidxSize += 2;	// reference_count

  		sidxSize += 4;	// referenced size
  		sidxSize += 4;	// subsegment_duration
  		sidxSize += 4;	// stream access point  		
  		
  		return sidxSize;
  	}

  	/**
  	 * headerSize is added to the media sizes to form the single reference size. The timescale,
  	 * reference id, first offset and duration come from the primary media when present, otherwise
  	 * from the secondary.
  	 */
  	public static int writeAtomSIDX(byte[] buffer, int offset, MP4FragmentWriterContext context, MP4FragmentWriterMedia wmediaPrimary, MP4FragmentWriterMedia wmediaSecondary, int headerSize) {
        try
        {
            offset = startAtom(buffer, offset, context);
            int origOffset = offset;
            
            MP4FragmentWriterMedia wmedia = wmediaPrimary != null ? wmediaPrimary : wmediaSecondary;
            
            if(wmedia != null )
            {
			    buffer[offset] = 0;
			    offset++;
			    BufferUtils.intToByteArray(0, buffer, offset, 3);
			    offset += 3;
			    
			    BufferUtils.intToByteArray(wmedia.sidxReferenceId, buffer, offset, 4);
			    offset += 4;
			    BufferUtils.longToByteArray(wmedia.timescale, buffer, offset, 4);
			    offset += 4;
			    // Starts at Long.MAX_VALUE and keeps the smaller start timecode of the present
			    // tracks; at least one track is present inside this branch, so the sentinel is
			    // always replaced.
			    long earliest_presentation_time = Long.MAX_VALUE;
			    // Example: headerSize 100, primary mediaSize 5000 and secondary mediaSize 2000
			    // give a reference size of 7100.
			    int total_reference_size = headerSize;
			    
				if (wmediaPrimary != null)
				{
					total_reference_size += wmediaPrimary.mediaSize;
					if(wmediaPrimary.startTimecode < earliest_presentation_time)
						earliest_presentation_time = wmediaPrimary.startTimecode;
				}
				
				if (wmediaSecondary != null)
				{
					total_reference_size += wmediaSecondary.mediaSize;
					if(wmediaSecondary.startTimecode < earliest_presentation_time)
						earliest_presentation_time = wmediaSecondary.startTimecode;
				}
			    
                // Written into 4 bytes, so start timecodes need to fit in 32 bits.
                BufferUtils.longToByteArray(earliest_presentation_time, buffer, offset, 4);	// earliest_presentation_time
                offset += 4;
                
                BufferUtils.longToByteArray(wmedia.sidxFirstOffset, buffer, offset, 4);	// first_offset
                offset += 4;
                BufferUtils.intToByteArray(0, buffer, offset, 2);							// reserved
                offset += 2;
                // The referenced size and duration below form the one entry this count announces.
                BufferUtils.intToByteArray(1, buffer, offset, 2);							// reference_count                
                offset += 2;
                BufferUtils.intToByteArray(total_reference_size, buffer, offset, 4);     // reference_size
                offset += 4;
                // Only the chosen media's duration is used, even when two tracks are referenced.
                BufferUtils.longToByteArray(wmedia.duration, buffer, offset, 4);					// subsegment_duration
                offset += 4;

            	// 0x80000000 sets only the top bit, starts_with_SAP, and only when a secondary
            	// media is given; the SAP type and delta stay zero.
            	long startsWithSAP = 0;
                
            	if(wmediaSecondary != null)
            		startsWithSAP = 0x80000000;
            	
                BufferUtils.longToByteArray(startsWithSAP, buffer, offset, 4);					// starts with SAP / SAP type
                offset += 4;

	            stopAtom(buffer, offset, context, JSON.equals("", 31 - 44), origOffset);
            }
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.endsWith(18 - -54, "") + e.toString());
        }

        return offset;
    }
  	
    /**
     * mfhd holds only version 0, zero flags and the fragment's sequence number, 16 bytes in all.
     */
    public static int writeAtomMFHD(byte[] buffer, int offset, MP4FragmentWriterContext context, MP4FragmentWriterMedia wmedia) {
        try {
            offset = startAtom(buffer, offset, context);
            int origOffset = offset;

            // always version 0
            buffer[offset] = (byte) 0;
            offset++;

            BufferUtils.intToByteArray(0, buffer, offset, 3);		// flags is always 0
            offset += 3;
            
            // Sequence number taken from the media, so callers advance it between fragments.
            BufferUtils.intToByteArray(wmedia.sequenceNumber, buffer, offset, 4);
            offset += 4;

            stopAtom(buffer, offset, context, Base64.endsWith(816 / 240, ""), origOffset);
        }
        catch (Exception e) {
        	WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.endsWith(30 - -55, "") + e.toString());
        }     
        return offset;
    }    
    
    /**
     * tfhd has version 0 and the track id, and adds the default sample flags only when
     * tfhdDefaultSampleFlags is non-negative; a negative value switches the field off.
     */
    public static int writeAtomTFHD(byte[] buffer, int offset, MP4FragmentWriterContext context, MP4FragmentWriterMedia wmedia) {
        try {
            offset = startAtom(buffer, offset, context);
            int origOffset = offset;

            // always version 0
            buffer[offset] = (byte) 0;
            offset++;

            int flags = 0;
            if (wmedia.tfhdDefaultSampleFlags >= 0)
            	flags |= 0x20;
            BufferUtils.intToByteArray(flags, buffer, offset, 3);
            offset += 3;
            
            BufferUtils.intToByteArray(wmedia.trackId, buffer, offset, 4);
            offset += 4;

            if (wmedia.tfhdDefaultSampleFlags >= 0)
            {
	            BufferUtils.longToByteArray(wmedia.tfhdDefaultSampleFlags, buffer, offset, 4);
	            offset += 4;
            }
            stopAtom(buffer, offset, context, Base64.endsWith(59 * 51, ""), origOffset);
        }
        catch (Exception e) {
        	WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.endsWith(-42 - 13, "") + e.toString());
        }     
        return offset;
    }    

    /**
     * The size is 16: header, version/flags and a zero entry count.
     */
    public static int getSTTSEmpty(MP4FragmentWriterMedia wmedia) {
        int sttsSize = (ATOMHEADERSIZE+4);
        sttsSize += 4; // entry count
        return sttsSize;
    }

    /**
     * Writes an stts with no entries; the sample timing lives in the fragments' trun boxes.
     */
    public static int writeAtomSTTSEmpty(byte[] buffer, int offset, MP4FragmentWriterContext context, MP4FragmentWriterMedia wmedia) {
        try {
            offset = startAtom(buffer, offset, context);
            int origOffset = offset;

            // always version 0
            buffer[offset] = (byte) 0;
            offset++;

            BufferUtils.intToByteArray(0, buffer, offset, 3);		// flags is always 0
            offset += 3;

            BufferUtils.intToByteArray(0, buffer, offset, 4);
            offset += 4;

            stopAtom(buffer, offset, context, JSON.equals("", 44 - 17), origOffset);
        }
        catch (Exception e) {
        	WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.endsWith(51 + 20, "") + e.toString());
        }

        return offset;
    }

    /**
     * Also 16 bytes, for an entry count of zero.
     */
    public static int getSTSCEmpty(MP4FragmentWriterMedia wmedia) {
        int stscSize = (ATOMHEADERSIZE+4);
        stscSize += 4; // entry count
        return stscSize;
    }

    /**
     * Same empty layout as writeAtomSTTSEmpty, for stsc.
     */
    public static int writeAtomSTSCEmpty(byte[] buffer, int offset, MP4FragmentWriterContext context, MP4FragmentWriterMedia wmedia) {
        try {
            offset = startAtom(buffer, offset, context);
            int origOffset = offset;

            // always version 0
            buffer[offset] = (byte) 0;
            offset++;

            BufferUtils.intToByteArray(0, buffer, offset, 3);		// flags is always 0
            offset += 3;
            
            BufferUtils.intToByteArray(0, buffer, offset, 4);
            offset += 4;

            stopAtom(buffer, offset, context, Base64.endsWith(1192 / 171, ""), origOffset);
        }
        catch (Exception e) {
        	WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.equals("", 63 - -36) + e.toString());
        }

        return offset;
    }

    /**
     * 20 bytes: one field more than the other empty tables, because stsz carries a default sample
     * size as well as a count.
     */
    public static int getSTSZEmpty(MP4FragmentWriterMedia wmedia) {
        int stszSize = (ATOMHEADERSIZE+4);
        stszSize += 4;	// sample size 0
        stszSize += 4; 	// sample count 0
        return stszSize;
    }

    /**
     * A zero sample size together with a zero count describes a table with no samples.
     */
    public static int writeAtomSTSZEmpty(byte[] buffer, int offset, MP4FragmentWriterContext context, MP4FragmentWriterMedia wmedia) {
        try {
            offset = startAtom(buffer, offset, context);
            int origOffset = offset;

            // always version 0
            buffer[offset] = (byte) 0;
            offset++;

            BufferUtils.intToByteArray(0, buffer, offset, 3);		// flags is always 0
            offset += 3;
            
            // sample size;
            BufferUtils.intToByteArray(0, buffer, offset, 4);
            offset += 4;

            // write sample count
            BufferUtils.intToByteArray(0, buffer, offset, 4);
            offset += 4;
            
            stopAtom(buffer, offset, context, Base64.endsWith(274 / 51, ""), origOffset);
        }
        catch (Exception e) {
        	WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.equals("", 563 / 173) + e.toString());
        }

        return offset;
    }

    /**
     * 16 bytes: header, version/flags and a zero chunk-offset count.
     */
    public static int getSTCOEmpty(MP4FragmentWriterMedia wmedia) {
        return (ATOMHEADERSIZE+4) + 4;
    }

    /**
     * Writes an stco with no chunk offsets.
     */
    public static int writeAtomSTCOEmpty(byte[] buffer, int offset, MP4FragmentWriterContext context, MP4FragmentWriterMedia wmedia) {
        try {
            offset = startAtom(buffer, offset, context);
            int origOffset = offset;

            // always version 0
            buffer[offset] = (byte) 0;
            offset++;

            BufferUtils.intToByteArray(0, buffer, offset, 3);		// flags is always 0
            offset += 3;

            BufferUtils.intToByteArray(0, buffer, offset, 4);
            offset += 4;

            stopAtom(buffer, offset, context, JSON.equals("", 22 - -30), origOffset);
        }
        catch (Exception e) {
        	WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.endsWith(21 * 51, "") + e.toString());
        }

        return offset;
    }
    
	/**
	 * 8 header + 4 version/flags + a 2-byte descriptor header + 7 payload bytes = 21, matching
	 * writeAtomIODS.
	 */
	public static int getIODSSize(MP4FragmentWriterMedia wmediaPrimary) {
		int iodsSize = ATOMHEADERSIZE; // atom header size
		iodsSize += VERSIONFLAGSSIZE;
		
		iodsSize += (getDescriptorHeaderSize(0x10, 0x07) + 7);

		return iodsSize;
	}

	/**
	 * Writes an object descriptor (tag 0x10) with a 7-byte payload: 2 bytes of id/flags and five
	 * profile-level bytes. The payload length passed to writeDescriptorHeader must stay 7 to match
	 * getIODSSize.
	 */
	public static int writeAtomIODS(byte[] buffer, int offset, MP4FragmentWriterContext context, MP4FragmentWriterMedia wmediaPrimary, MP4FragmentWriterMedia wmediaSecondary) {
		try {
			offset = startAtom(buffer, offset, context);
			int origOffset = offset;

			// next 4 bytes		
			buffer[offset] = 0;		// version 0
			offset += 1;
			BufferUtils.intToByteArray(0, buffer, offset, 3);			// flags
			offset += 3;
			
			// object descriptor header
			offset = writeDescriptorHeader(buffer, offset,
					0x10,		// object descriptor type
					0x07		// size
					);

			BufferUtils.intToByteArray(79, buffer, offset, 2);		// ID, URL flag
			offset += 2;
			buffer[offset] = (byte) 0xFF;	// profile level indication
			offset++;
			buffer[offset] = (byte) 0xFF;	// profile level indication
			offset++;
			// The fourth and fifth profile bytes depend on which tracks exist: 0xFE when the
			// primary or secondary media is present, 0xFF when it is absent.
			buffer[offset] = (byte) (wmediaPrimary != null ? 0xFE : 0xFF);	// profile level indication
			offset++;
			buffer[offset] = (byte) (wmediaSecondary != null ? 0xFE : 0xFF);	// profile level indication
			offset++;
			buffer[offset] = (byte) 0xFF;	// profile level indication
			offset++;

	        stopAtom(buffer, offset, context, JSON.equals("", 53 + 106), origOffset);
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.equals("", 41 * 5) + e.toString());
		}

		return offset;
	}
	
	/**
	 * 8 header + 4 version/flags + 5 four-byte fields = 32.
	 */
	public static int getTREXSize(MP4FragmentWriterMedia wmedia) {
		
		int trexSize = ATOMHEADERSIZE; // atom header size

		trexSize += VERSIONFLAGSSIZE;
		trexSize += 4;			// track id
		trexSize += 4;			// default sample desc index
		trexSize += 4;			// default sample duration
		trexSize += 4;			// default sample size
		trexSize += 4;			// default sample flags
	        
		return trexSize;
	}

	/**
	 * Writes track defaults that fragments may inherit: description index 1, duration 1 and size
	 * 1; trun or tfhd values override the duration and size when present.
	 */
	public static int writeAtomTREX(byte[] buffer, int offset, MP4FragmentWriterContext context, MP4FragmentWriterMedia wmedia) {
		try {
			offset = startAtom(buffer, offset, context);
			int origOffset = offset;

			// always version 0
			buffer[offset] = (byte) 0;
			offset++;

			BufferUtils.intToByteArray(0, buffer, offset, 3);		// flags is always 0
			offset += 3;

			BufferUtils.intToByteArray(wmedia.trackId, buffer, offset, 4);
			offset += 4;

			BufferUtils.intToByteArray(1, buffer, offset, 4);	// default sample description index
			offset += 4;

			BufferUtils.intToByteArray(1, buffer, offset, 4);	// default sample duration
			offset += 4;

			BufferUtils.intToByteArray(1, buffer, offset, 4);	// default sample size
			offset += 4;
			
			// Default sample flags are 0 for video tracks and 0x00010000 for all others.
			BufferUtils.intToByteArray(wmedia.trackType == IVHost.CONTENTTYPE_VIDEO ? 0 : 0x00010000, buffer, offset, 4);	// default sample flags
			offset += 4;
	            
			stopAtom(buffer, offset, context, Base64.endsWith(1264 / 239, ""), origOffset);
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.equals("", 52 - 45) + e.toString());
		}

		return offset;
	}
    
	/**
	 * 16 covers header, version/flags and sample count. Example: trunFlags 0x301 (data offset,
	 * duration, size) with 5 packets gives 16 + 4 + 20 + 20 = 60.
	 */
	public static int getTRUNSize(MP4FragmentWriterMedia wmedia) {

        int len = (4 * 4);
        int trunFlags = wmedia.trunFlags;
        if ((trunFlags & MP4_TRUN_DATA_OFFSET) == MP4_TRUN_DATA_OFFSET)
            len += 4;
        if ((trunFlags & MP4_TRUN_FIRST_FLAGS) == MP4_TRUN_FIRST_FLAGS)
            len += 4;
        int packetCount = wmedia.packets.size();
        if ((trunFlags & MP4_TRUN_SAMPLE_DURATION) == MP4_TRUN_SAMPLE_DURATION)
            len += (4 * packetCount);
        if ((trunFlags & MP4_TRUN_SAMPLE_SIZE) == MP4_TRUN_SAMPLE_SIZE)
            len += (4 * packetCount);
        if ((trunFlags & MP4_TRUN_SAMPLE_FLAGS) == MP4_TRUN_SAMPLE_FLAGS)
            len += (4 * packetCount);
        if ((trunFlags & MP4_TRUN_SAMPLE_TIME_OFFSET) == MP4_TRUN_SAMPLE_TIME_OFFSET)
            len += (4 * packetCount);
        return len;
    }
	
	/**
	 * 12 is the 8-byte header plus version/flags. Version 0 totals 108 bytes and any higher
	 * version 120, because creation/modification times and duration widen from 32 to 64 bits.
	 */
	public static int getMVHDSize(MP4FragmentWriterMedia wmediaPrimary) {
	
	    int len = (4 * 3);

	    len += (wmediaPrimary.mvhdVersion > 0 ? 16 : 8); // create time/modify time > 32bit
	    len += 4; // timescale
	    len += (wmediaPrimary.mvhdVersion > 0 ? 8 : 4); // duration > 32 bit

	    len += 4; // rate
	    len += 2; // volume
	    len += 2; // reserved
	    len += 4; // reserved
	    len += 4; // reserved

	    len += 36; // matrix structure 
	    len += 24; // pre-defined
	    len += 4; // next trackid

		return len;
	}
	
	/**
	 * Uses the same version test as getMVHDSize, so the widths written match the reserved size.
	 * nextTrackId comes from the caller, not from the media.
	 */
	public static int writeAtomMVHD(byte[] buffer, int offset, MP4FragmentWriterContext context, MP4FragmentWriterMedia wmediaPrimary, int nextTrackId) {
		try {
			offset = startAtom(buffer, offset, context);
			int origOffset = offset;

			// The version byte comes straight from mvhdVersion, and any positive value selects the
			// 64-bit fields.
			buffer[offset] = (byte) wmediaPrimary.mvhdVersion;
			offset += 1;

			BufferUtils.intToByteArray(0, buffer, offset, 3); // flags are 3 bytes long
			offset += 3;

			// create time
			if (wmediaPrimary.mvhdVersion > 0) {
				// createTime is written twice, once as the creation time and once as the
				// modification time.
				BufferUtils.longToByteArray(wmediaPrimary.createTime, buffer, offset, 8);
				offset += 8;

				BufferUtils.longToByteArray(wmediaPrimary.createTime, buffer, offset, 8);
				offset += 8;

			} else {
				BufferUtils.longToByteArray(wmediaPrimary.createTime, buffer, offset, 4);
				offset += 4;

				BufferUtils.longToByteArray(wmediaPrimary.createTime, buffer, offset, 4);
				offset += 4;
			}

			// Movie timescale; the duration below is expressed in its units.
			BufferUtils.longToByteArray(wmediaPrimary.timescale, buffer, offset, 4);
			offset += 4;

			if (wmediaPrimary.mvhdVersion > 0) {
				BufferUtils.longToByteArray(wmediaPrimary.duration, buffer, offset, 8);
				offset += 8;

			} else {
				BufferUtils.longToByteArray(wmediaPrimary.duration, buffer, offset, 4);
				offset += 4;
			}

			BufferUtils.longToByteArray(0x00010000, buffer, offset, 4); // rate
																	// fixed_point
																	// 16.16 1.0
			offset += 4;

			BufferUtils.longToByteArray(0x0100, buffer, offset, 2); // full
																	// volume
			offset += 2;

			BufferUtils.longToByteArray(0x00, buffer, offset, 2); // reserved =
																	// 0
			offset += 2;

			// reserved;
			BufferUtils.longToByteArray(0x00, buffer, offset, 4);
			offset += 4;

			// reserved;
			BufferUtils.longToByteArray(0x00, buffer, offset, 4);
			offset += 4;

			// matrix[0]=1.0;
			BufferUtils.longToByteArray(0x00010000, buffer, offset, 4);
			offset += 4;

			// matrix[1]=0.0;
			BufferUtils.longToByteArray(0x00, buffer, offset, 4);
			offset += 4;

			// matrix[2]=0.0;
			BufferUtils.longToByteArray(0x00, buffer, offset, 4);
			offset += 4;

			// matrix[3]=0.0;	
			BufferUtils.longToByteArray(0x00, buffer, offset, 4);
			offset += 4;

			// matrix[4]=1.0;	
			BufferUtils.longToByteArray(0x00010000, buffer, offset, 4);
			offset += 4;

			// matrix[5]=0.0;	
			BufferUtils.longToByteArray(0x00, buffer, offset, 4);
			offset += 4;

			// matrix[6]=0.0;
			BufferUtils.longToByteArray(0x00, buffer, offset, 4);
			offset += 4;

			// matrix[7]=0.0;
			BufferUtils.longToByteArray(0x00, buffer, offset, 4);
			offset += 4;

			// matrix[8]=1.0;
			BufferUtils.longToByteArray(0x40000000, buffer, offset, 4);
			offset += 4;

			// pre-defined [6]
			// reserved[0];
			BufferUtils.longToByteArray(0x00, buffer, offset, 4);
			offset += 4;

			// reserved[1];
			BufferUtils.longToByteArray(0x00, buffer, offset, 4);
			offset += 4;

			// reserved[2];
			BufferUtils.longToByteArray(0x00, buffer, offset, 4);
			offset += 4;

			// reserved[3];
			BufferUtils.longToByteArray(0x00, buffer, offset, 4);
			offset += 4;

			// reserved[4];
			BufferUtils.longToByteArray(0x00, buffer, offset, 4);
			offset += 4;

			// reserved[5];
			BufferUtils.longToByteArray(0x00, buffer, offset, 4);
			offset += 4;

			// Written after the six zero pre-defined words; the caller picks the id so it exceeds
			// the ids of the tracks it writes.
			BufferUtils.longToByteArray(nextTrackId, buffer, offset, 4);
			offset += 4;

	        stopAtom(buffer, offset, context, JSON.equals("", 16 + 98), origOffset);
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.endsWith(55 - 2, "") + e.toString());
		}
        
		return offset;
	}
    
	/**
	 * Sized by mvhdVersion, while writeAtomTKHD chooses field widths by tkhdVersion, so the two
	 * values must agree for the reserved space to equal what is written. Version 0 gives 92 bytes
	 * and higher versions 104.
	 */
	public static int getTKHDSize(MP4FragmentWriterMedia wmedia) {
		int len = (4 * 3);
	        
		len += (wmedia.mvhdVersion > 0 ? 16 : 8); // create time/modify time > 32bit
			
		len += 4;	// track id
		len += 4;	// reserved 

		len += (wmedia.mvhdVersion > 0 ? 8 : 4); // duration > 32 bit

		len += 4;	// reserved
		len += 4;	// reserved
		len += 4;	// layer & alternate group

		len += 2;	// volume
		len += 2;	// reserved

		len += 36;	// matrix

		len += 4;	// preferred width; fixed 16.16
		len += 4;	// preferred height; fixed 16.16		
	        
	    return len;
	}
		
	public static int writeAtomTKHD(byte[] buffer, int offset, MP4FragmentWriterContext context, MP4FragmentWriterMedia wmedia) {
		try {
			offset = startAtom(buffer, offset, context);
			int origOffset = offset;

			buffer[offset] = (byte) wmedia.tkhdVersion;
			offset += 1;
			// Bit 1 marks the track enabled; for audio and video, 6 adds the next two flag bits,
			// giving 7.
			short flags = 1; // enabled is bit 1;
			flags |= (wmedia.trackType == IVHost.CONTENTTYPE_VIDEO || wmedia.trackType == IVHost.CONTENTTYPE_AUDIO) ? 6 : 0;
	            
			BufferUtils.intToByteArray(flags, buffer, offset, 3); // flags are 3 bytes long
			offset += 3;

			if (wmedia.tkhdVersion > 0) {
				BufferUtils.longToByteArray(wmedia.createTime, buffer, offset, 8);
				offset += 8;
				BufferUtils.longToByteArray(wmedia.createTime, buffer, offset, 8);
				offset += 8;
			} else {
				BufferUtils.longToByteArray(wmedia.createTime, buffer, offset, 4);
				offset += 4;
				BufferUtils.longToByteArray(wmedia.createTime, buffer, offset, 4);
				offset += 4;
			}

			// Track id and the reserved word take 4 bytes each in both versions; only the times
			// and duration change width.
			BufferUtils.longToByteArray(wmedia.trackId, buffer, offset, 4);	// track id
			offset += 4;
			BufferUtils.longToByteArray(0x00, buffer, offset, 4);			// reserved
			offset += 4;

			if (wmedia.tkhdVersion > 0) {
				BufferUtils.longToByteArray(wmedia.trackDuration, buffer, offset, 8);
				offset += 8;
			} else {
				BufferUtils.longToByteArray(wmedia.trackDuration, buffer, offset, 4);
				offset += 4;
			}

			BufferUtils.longToByteArray(0x00, buffer, offset, 4);			// reserved
			offset += 4;
			BufferUtils.longToByteArray(0x00, buffer, offset, 4);			// reserved
			offset += 4;
			BufferUtils.longToByteArray(0x00, buffer, offset, 4);			// layer = 0, alternate group = 0
			offset += 4;

			BufferUtils.longToByteArray(0x0100, buffer, offset, 2);			// volume
			offset += 2;
			BufferUtils.longToByteArray(0x00, buffer, offset, 2);			// reserved
			offset += 2;

			BufferUtils.longToByteArray(0x00010000, buffer, offset, 4);		// matrix
			offset += 4;
			BufferUtils.longToByteArray(0x00, buffer, offset, 4);
			offset += 4;
			BufferUtils.longToByteArray(0x00, buffer, offset, 4);
			offset += 4;
			BufferUtils.longToByteArray(0x00, buffer, offset, 4);
			offset += 4;
			BufferUtils.longToByteArray(0x00010000, buffer, offset, 4);
			offset += 4;
			BufferUtils.longToByteArray(0x00, buffer, offset, 4);
			offset += 4;
			BufferUtils.longToByteArray(0x00, buffer, offset, 4);
			offset += 4;
			BufferUtils.longToByteArray(0x00, buffer, offset, 4);
			offset += 4;
			BufferUtils.longToByteArray(0x40000000, buffer, offset, 4);
			offset += 4;

			// Width and height are shifted left 16 to form 16.16 fixed-point values; non-video
			// tracks get zero for both.
			if (wmedia.trackType == IVHost.CONTENTTYPE_VIDEO) {
				BufferUtils.longToByteArray((wmedia.trackWidth << 16), buffer, offset, 4);
				offset += 4;
				BufferUtils.longToByteArray((wmedia.trackHeight << 16), buffer, offset, 4);
				offset += 4;
			} else {
				BufferUtils.longToByteArray(0x00, buffer, offset, 4);
				offset += 4;
				BufferUtils.longToByteArray(0x00, buffer, offset, 4);
				offset += 4;
			}

			stopAtom(buffer, offset, context, JSON.equals("", 1140 / 216), origOffset);

		} catch (Exception e) {
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.endsWith(39 * 5, "") + e.toString());
		}

		return offset;
	}

	/**
	 * Like getTKHDSize, sized by mvhdVersion while writeAtomMDHD branches on mdhdVersion, so they
	 * have to match. Version 0 gives 32 bytes and higher versions 44.
	 */
	public static int getMDHDSize(MP4FragmentWriterMedia wmedia) {
	
	    int len = (4 * 3);

	    len += (wmedia.mvhdVersion > 0 ? 16 : 8); // create time/modify time > 32bit
	    len += 4; // timescale
	    len += (wmedia.mvhdVersion > 0 ? 8 : 4); // duration > 32 bit

	    len += 4; // language & pre_defined

		return len;
	}

	/**
	 * Media header with the track's own timescale and duration, not the movie-level values used by
	 * mvhd.
	 */
	public static int writeAtomMDHD(byte[] buffer, int offset, MP4FragmentWriterContext context, MP4FragmentWriterMedia wmedia) {
        try {
            offset = startAtom(buffer, offset, context);
            int origOffset = offset;

            buffer[offset] = (byte) wmedia.mdhdVersion;
            offset += 1;
            BufferUtils.intToByteArray(0, buffer, offset, 3);	// no flags
            offset += 3;
            if (wmedia.mdhdVersion > 0) {
                BufferUtils.longToByteArray(wmedia.createTime, buffer, offset, 8);
                offset += 8;
                BufferUtils.longToByteArray(wmedia.createTime, buffer, offset, 8);
                offset += 8;
            }
            else {
                BufferUtils.longToByteArray(wmedia.createTime, buffer, offset, 4);
                offset += 4;
                BufferUtils.longToByteArray(wmedia.createTime, buffer, offset, 4);
                offset += 4;
            }
            
            BufferUtils.longToByteArray(wmedia.trackTimescale, buffer, offset, 4);
            offset += 4;

            if (wmedia.mdhdVersion > 0) {
                BufferUtils.longToByteArray(wmedia.trackDuration, buffer, offset,
                        8);
                offset += 8;
            } else {
                BufferUtils.longToByteArray(wmedia.trackDuration, buffer, offset,
                        4);
                offset += 4;
            }

            // The fixed 16-bit value 5575 fills the language field, followed by a zero pre_defined
            // field.
            BufferUtils.longToByteArray((long) 5575, buffer, offset, 2);
            offset += 2;
            BufferUtils.longToByteArray((long) 0, buffer, offset, 2);
            offset += 2;

            stopAtom(buffer, offset, context, JSON.equals("", -23 - 8), origOffset);
        } catch (Exception e) {
        	WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.equals("", -14 - 50) + e.toString());
        }

        return offset;
    }

	/**
	 * 8 header + 4 version/flags + 4 pre-defined + 4 handler type + 12 reserved + the component
	 * name's bytes and a terminating zero byte.
	 */
	public static int getHDLRSize(MP4FragmentWriterMedia wmedia) {
		
		int len = ATOMHEADERSIZE;
		len += VERSIONFLAGSSIZE;
		
		len += 4;	// pre-defined
		
		len += 4;	// handler type
		
		len += 4;	//reserved [3]
		len += 4;
		len += 4;
		
		len += (wmedia.componentName.getBytes().length + 1);	//component name

		return len;
	}
	
	public static int writeAtomHDLR(byte[] buffer, int offset, MP4FragmentWriterContext context, MP4FragmentWriterMedia wmedia) {
		try {
			offset = startAtom(buffer, offset, context);
			int origOffset = offset;

			buffer[offset] = (byte) 0;
			offset += 1;
			BufferUtils.intToByteArray(0, buffer, offset, 3);	// no flags
			offset += 3;

			BufferUtils.intToByteArray(0, buffer, offset, 4);
			offset += 4;

			// The handler type follows trackType: one value for audio, one for video and one for
			// any other type. The size sum counts 4 bytes here, so each string must yield exactly
			// 4 bytes.
			byte[] handlerType = null;
			switch (wmedia.trackType) {
			case IVHost.CONTENTTYPE_AUDIO:
				handlerType = JSON.equals("", 13 * 51).getBytes();
				break;
			case IVHost.CONTENTTYPE_VIDEO:
				handlerType = Base64.endsWith(23 * 3, "").getBytes();
				break;
			default:
				handlerType = JSON.equals("", 50 - -29).getBytes();
			}

			System.arraycopy(handlerType, 0, buffer, offset, handlerType.length);
			offset += handlerType.length;

			// reserved
			BufferUtils.intToByteArray(0, buffer, offset, 4);
			offset += 4;

			BufferUtils.intToByteArray(0, buffer, offset, 4);
			offset += 4;

			BufferUtils.intToByteArray(0, buffer, offset, 4);
			offset += 4;

			byte[] componentNameBytes = wmedia.componentName.getBytes();
			System.arraycopy(componentNameBytes, 0, buffer, offset, componentNameBytes.length);
			offset += componentNameBytes.length;

			// Terminates the component name with a zero byte, which getHDLRSize counts as the +1.
			buffer[offset] = (byte) 0;
			offset += 1;

			stopAtom(buffer, offset, context, Base64.endsWith(-51 - -19, ""), origOffset);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.equals("", 37 - 17) + e.toString());
		}

		return offset;
	}

	/**
	 * 20 bytes for video, 16 for audio, and 12 for any other track type.
	 */
	public static int getVMHDSMHDSize(MP4FragmentWriterMedia wmedia) {
		int len = ATOMHEADERSIZE;
	
		len += VERSIONFLAGSSIZE;
		if (wmedia.trackType == IVHost.CONTENTTYPE_VIDEO) {
			len += 8;
		}
		else if(wmedia.trackType == IVHost.CONTENTTYPE_AUDIO) {
			len += 4;
		}

		return len;
	}

	/**
	 * Writes the 4-byte audio body for audio tracks and the 8-byte video body for every other
	 * type.
	 */
	public static int writeAtomVMHDSMHD(byte[] buffer, int offset, MP4FragmentWriterContext context, MP4FragmentWriterMedia wmedia) {
		try {
			offset = startAtom(buffer, offset, context);
			int origOffset = offset;

			buffer[offset] = (byte) 0;
			offset += 1;
			// Flags value 1 is written in both branches.
			BufferUtils.intToByteArray(1, buffer, offset, 3); // flags
			offset += 3;

			if (wmedia.trackType == IVHost.CONTENTTYPE_AUDIO) {
				// audio
				BufferUtils.intToByteArray(0, buffer, offset, 2);
				offset += 2;
				BufferUtils.intToByteArray(0, buffer, offset, 2);
				offset += 2;

				stopAtom(buffer, offset, context, JSON.equals("", 47 + 64), origOffset);
			} else {
				// video
				BufferUtils.intToByteArray(0, buffer, offset, 2);
				offset += 2;
				BufferUtils.intToByteArray(0, buffer, offset, 2);
				offset += 2;
				BufferUtils.intToByteArray(0, buffer, offset, 2);
				offset += 2;
				BufferUtils.intToByteArray(0, buffer, offset, 2);
				offset += 2;
				
				stopAtom(buffer, offset, context, JSON.equals("", 123 + 45), origOffset);
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.endsWith(24 - 61, "") + e.toString());
		}

		return offset;
	}
	
	/**
	 * Fixed 16 bytes: header, version/flags, balance and reserved.
	 */
	public static int getSMHDSize(MP4FragmentWriterMedia wmedia) {
		int len = ATOMHEADERSIZE;
	
		len += VERSIONFLAGSSIZE;
		len += 2;	// balance;
		len += 2;	// reserved

		return len;
	}

	/**
	 * Unlike writeAtomVMHDSMHD, this writer uses zero flags.
	 */
	public static int writeAtomSMHD(byte[] buffer, int offset, MP4FragmentWriterContext context, MP4FragmentWriterMedia wmedia) {
		try {
			offset = startAtom(buffer, offset, context);
			int origOffset = offset;

			buffer[offset] = (byte) 0;
			offset += 1;
			BufferUtils.intToByteArray(0, buffer, offset, 3); // no flags
			offset += 3;

			// Write balance
			BufferUtils.intToByteArray(0, buffer, offset, 2);
			offset += 2;
			
			// Reserved
			BufferUtils.intToByteArray(0, buffer, offset, 2);
			offset += 2;

			stopAtom(buffer, offset, context, Base64.endsWith(59 * 45, ""), origOffset);

		} catch (Exception e) {
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.endsWith(54 - 62, "") + e.toString());
		}

		return offset;
	}
	
	/**
	 * 8 header + 4 version/flags + 4 entry count + one nested 12-byte entry = 28.
	 */
	public static int getDREFSize(MP4FragmentWriterMedia wmedia) {
		int len = ATOMHEADERSIZE;
	
		len += VERSIONFLAGSSIZE;
		len += 4;			// entryCount
		len += ATOMHEADERSIZE;	// header size
		len += VERSIONFLAGSSIZE;

		return len;
	}
	
	public static int writeAtomDREF(byte[] buffer, int offset, MP4FragmentWriterContext context, MP4FragmentWriterMedia wmedia) {
        try {
            offset = startAtom(buffer, offset, context);
            int origOffset = offset;

            buffer[offset] = (byte) 0;
            offset += 1;
            BufferUtils.intToByteArray(0, buffer, offset, 3);
            offset += 3;
            
            // Entry count of 1, for the single nested entry written next.
            BufferUtils.intToByteArray(1, buffer, offset, 4);
            offset += 4;
            
            // Opens the nested entry; only its version/flags are written, with no location string.
            offset = startAtom(buffer, offset, context);
            int entryOffset = offset;
            
            buffer[offset] = (byte) 0;
            offset += 1;
            // Flags value 1 is the ISO BMFF self-contained flag: the media is in the same file, so
            // no location follows.
            BufferUtils.intToByteArray(1, buffer, offset, 3);
            offset += 3;
            
            // The inner entry is closed before the outer dref; both use the same end offset,
            // because the entry is the last thing inside dref.
            stopAtom(buffer, offset, context, Base64.endsWith(33 + 107, ""), entryOffset);
            stopAtom(buffer, offset, context, JSON.equals("", 847 / 229), origOffset);

        } catch (Exception e) {
        	WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.endsWith(-35 - 18, "") + e.toString());
        }
        return offset;
    }
	
	/**
	 * Returns the total descriptor length: payload + 1 tag byte + the number of 7-bit length bytes
	 * needed. Example: 7 needs one length byte, giving 9; 200 needs two (200 >> 7 = 1), giving
	 * 203.
	 */
	static int getDescriptorSize(int DescriptorSize)
	{
		int lenBytes = 1;

		while((DescriptorSize >> (lenBytes*7)) > 0)
			lenBytes++;
		
		return DescriptorSize+1+lenBytes;
	}
	
	/**
	 * Returns tag plus length bytes. The loop adds one byte for each length byte beyond the first,
	 * so 7 gives 2 and 200 gives 3. The tag value does not affect the result.
	 */
	static int getDescriptorHeaderSize(int tag, int DescriptorSize)
	{
		int	headerSize = 2;
		try
		{
			// getDescriptorSize minus payload minus 2 is the count of extra length bytes, 0 for
			// payloads under 128.
			int lenBytes = getDescriptorSize(DescriptorSize) - DescriptorSize - 2;
			
			while(lenBytes > 0)
			{
				headerSize++;
				lenBytes--;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.endsWith(471 / 127, "")+e.toString());
		}
		return headerSize;
	}

	/**
	 * Writes the tag, then the length in 7-bit groups, most significant first, with 0x80 set on
	 * every byte but the last. Example: tag with size 200 writes tag, 0x81, 0x48.
	 */
	static int writeDescriptorHeader(byte[] buffer, int offset, int tag, int DescriptorSize)
	{
		try
		{
			int lenBytes = getDescriptorSize(DescriptorSize) - DescriptorSize - 2;

			buffer[offset] = (byte)tag;
			offset++;

			while(lenBytes > 0)
			{
				// Shifts by lenBytes*7 while lenBytes counts down, so the higher 7-bit groups go
				// out first.
				buffer[offset] = (byte)((DescriptorSize>> (lenBytes*7)) | 0x80);
				offset++;
				lenBytes--;
			}
			
			// The final length byte has no continuation bit, which ends the length for a reader.
			buffer[offset] = (byte)((DescriptorSize)&0x7f);
			offset++;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.endsWith(35 + 82, "")+e.toString());
		}
		return offset;
	}

    /**
     * Base 16 covers the stsd header, version/flags and entry count. Only H.264 video, AAC audio
     * and MP3 audio add a sample entry; any other codec is sized with no entries, as the writer
     * emits them.
     */
    public static int getSTSDSize(MP4FragmentWriterMedia wmedia) {
        int stsdAtomSize = 16;
        
        if (wmedia.trackType == IVHost.CONTENTTYPE_VIDEO && wmedia.trackCodec == IVHost.CODEC_VIDEO_H264) {
            // The 86-byte visual entry is the 8-byte header plus 78 bytes of fields, including a
            // 32-byte name field; the avcC child adds its 8-byte header and the stored
            // configuration bytes.
            stsdAtomSize += 86;
            if(wmedia.trackAVCCBytes != null)
            	stsdAtomSize += (8+wmedia.trackAVCCBytes.length);
        } else if (wmedia.trackType == IVHost.CONTENTTYPE_AUDIO && wmedia.trackCodec == IVHost.CODEC_AUDIO_AAC) {
            // 36 is the audio entry header plus 28 bytes of fields; 12 is the esds header plus
            // version/flags.
            stsdAtomSize += 36;
            stsdAtomSize += 12;
            byte[] audioSpecificConfigBytes = wmedia.trackAACConfigBytes;
            int audioSpecificConfigSize = 0;
            if (audioSpecificConfigBytes != null)
            	audioSpecificConfigSize = getDescriptorSize(audioSpecificConfigBytes.length);

            // ES descriptor payload: 3 bytes of ES id and flags, plus the full decoder-config
            // descriptor (13 fixed bytes + the optional audio-specific config descriptor) and the
            // full 1-byte SL descriptor. Example: a 2-byte config gives 3 + 19 + 3 = 25, and the
            // whole stsd comes to 91.
            stsdAtomSize += getDescriptorHeaderSize(0x03, 3 + getDescriptorSize(13+audioSpecificConfigSize) + getDescriptorSize(1));
            stsdAtomSize += 2;
            stsdAtomSize += 1;
            
            // Only the header of each descriptor is counted through getDescriptorHeaderSize; its
            // fixed fields follow as separate additions.
            stsdAtomSize += getDescriptorHeaderSize(0x04, 13+audioSpecificConfigSize);
            stsdAtomSize += 1;	// object type id
            stsdAtomSize += 1;	// stream type
            stsdAtomSize += 3;	// buffer size db
            stsdAtomSize += 4;	// max bitrate
            stsdAtomSize += 4;	// avg bitrate
            if (audioSpecificConfigBytes != null)
            {
	            stsdAtomSize += getDescriptorHeaderSize(0x05, audioSpecificConfigBytes.length);
	            stsdAtomSize += audioSpecificConfigBytes.length;
            }
            stsdAtomSize += getDescriptorHeaderSize(0x06, 1);
            stsdAtomSize += 1;
        } else if(wmedia.trackType == IVHost.CONTENTTYPE_AUDIO && wmedia.trackCodec == IVHost.CODEC_AUDIO_MP3) {
            // MP3 entries are the 8-byte header plus the same 28 bytes of audio fields, with no
            // child box.
            stsdAtomSize += (8+28);    
        }
        return stsdAtomSize;
    }
    
    /**
     * Writes the same layouts that getSTSDSize counts. Nested boxes (sample entry, avcC, esds) are
     * opened with startAtom and closed with stopAtom on their own local offsets, innermost first,
     * so the context stack is not used here.
     */
    public static int writeAtomSTSD(byte[] buffer, int offset, MP4FragmentWriterContext context, MP4FragmentWriterMedia wmedia) {
		try {
			offset = startAtom(buffer, offset, context);
			int origOffset = offset;

			buffer[offset] = (byte) 0;
			offset += 1;
			BufferUtils.intToByteArray(0, buffer, offset, 3);		// no flags
			offset += 3;	
			
			if (wmedia.trackType == IVHost.CONTENTTYPE_VIDEO && wmedia.trackCodec == IVHost.CODEC_VIDEO_H264) {
				
				BufferUtils.intToByteArray(1, buffer, offset, 4);
				offset += 4;
	            
	            offset = startAtom(buffer, offset, context);
				int position = offset;

				BufferUtils.intToByteArray(0, buffer, offset, 4);		// reserved
				offset += 4;
				BufferUtils.intToByteArray(0, buffer, offset, 2);		// reserved
				offset += 2;
				BufferUtils.intToByteArray(1, buffer, offset, 2);		// data ref index
				offset += 2;
				BufferUtils.intToByteArray(0, buffer, offset, 2);		// reserved
				offset += 2;
				BufferUtils.intToByteArray(0, buffer, offset, 2);		// reserved
				offset += 2;
				BufferUtils.intToByteArray(0, buffer, offset, 4);		// reserved
				offset += 4;
				BufferUtils.intToByteArray(0, buffer, offset, 4);		// reserved
				offset += 4;
				BufferUtils.intToByteArray(0, buffer, offset, 4);		// reserved
				offset += 4;
				BufferUtils.intToByteArray(wmedia.trackWidth, buffer, offset, 2);
				offset += 2;
				BufferUtils.intToByteArray(wmedia.trackHeight, buffer, offset, 2);
				offset += 2;
				BufferUtils.intToByteArray(0x00480000, buffer, offset, 4);	// horizresolution
				offset += 4;
				BufferUtils.intToByteArray(0x00480000, buffer, offset, 4);	// vertresolution
				offset += 4;
				BufferUtils.intToByteArray(0, buffer, offset, 4);		// data size
				offset += 4;
				BufferUtils.intToByteArray(1, buffer, offset, 2);		// frame count
				offset += 2;
	            
				// The name takes a length byte plus a fixed 31-byte field; the offset always moves
				// 31 bytes, so names longer than 31 bytes do not fit the field.
				byte[] nameBytes = wmedia.componentName.getBytes();
				buffer[offset] = (byte) (nameBytes.length & 0xff);
				offset += 1;
				System.arraycopy(nameBytes, 0, buffer, offset, nameBytes.length);
				offset += 31;

				BufferUtils.intToByteArray(24, buffer, offset, 2);		// bit depth
				offset += 2;
				BufferUtils.intToByteArray(65535, buffer, offset, 2);	// reserved
				offset += 2;

				// avcC is written only when configuration bytes exist, matching the conditional 8
				// + length in getSTSDSize, and it is closed before the enclosing sample entry.
				if(wmedia.trackAVCCBytes != null)
				{
					offset = startAtom(buffer, offset, context);
					int configOffset = offset;
	            
		            System.arraycopy(wmedia.trackAVCCBytes, 0, buffer, offset, wmedia.trackAVCCBytes.length);
		            offset += wmedia.trackAVCCBytes.length;

		            stopAtom(buffer, offset, context, Base64.endsWith(49 - -8, ""), configOffset);
				}
	            
				stopAtom(buffer, offset, context, Base64.endsWith(62 - -39, ""), position);

			} else if (wmedia.trackType == IVHost.CONTENTTYPE_AUDIO && wmedia.trackCodec == IVHost.CODEC_AUDIO_AAC) {
	            
				BufferUtils.intToByteArray(1, buffer, offset, 4);
				offset += 4;
	            
	            offset = startAtom(buffer, offset, context);
				int position = offset;
	            
				BufferUtils.intToByteArray(0, buffer, offset, 4);	// reserved
				offset += 4;
				BufferUtils.intToByteArray(0, buffer, offset, 2);	// reserved
				offset += 2;
				BufferUtils.intToByteArray(1, buffer, offset, 2);	// data ref index
				offset += 2;
				BufferUtils.intToByteArray(0, buffer, offset, 2);	// reserved
				offset += 2;
				BufferUtils.intToByteArray(0, buffer, offset, 2);	// reserved
				offset += 2;
				BufferUtils.intToByteArray(0, buffer, offset, 4);	// reserved
				offset += 4;
				// The channel count and sample rate come from the media; the rate goes into the
				// upper 16 bits of a 16.16 field, so rates above 65535 do not fit.
				BufferUtils.intToByteArray(wmedia.trackAudioChannelCount, buffer, offset, 2);	// num channels
				offset += 2;
				BufferUtils.intToByteArray(16, buffer, offset, 2);	// sample size
				offset += 2;
				BufferUtils.intToByteArray(0, buffer, offset, 2);	// compression id
				offset += 2;
				BufferUtils.intToByteArray(0, buffer, offset, 2);	// packet size
				offset += 2;
				BufferUtils.intToByteArray(wmedia.trackAudioSampleRate, buffer, offset, 2);	// sample rate
				offset += 2;
				BufferUtils.intToByteArray(0, buffer, offset, 2);	// reserved
				offset += 2;

				// Opens the esds child; the 4 zero bytes written first are its version and flags.
				offset = startAtom(buffer, offset, context);
				int origOffset2 = offset;

	            BufferUtils.intToByteArray(0, buffer, offset, 4);
	            offset += 4;
	            
				byte[] audioSpecificConfigBytes = wmedia.trackAACConfigBytes;

				// Full length of the optional audio-specific config descriptor, or 0 when there is
				// none; the same value feeds both enclosing descriptor lengths below.
				int audioSpecificConfigSize = 0;
				if (audioSpecificConfigBytes != null)
					audioSpecificConfigSize = getDescriptorSize(audioSpecificConfigBytes.length);
				
				// The ES descriptor length must match the one getSTSDSize computes, or the box
				// sizes and the reserved space diverge.
				offset = writeDescriptorHeader(buffer, offset, 0x03,
						3 + getDescriptorSize(13+audioSpecificConfigSize) + getDescriptorSize(1));				
				
				BufferUtils.intToByteArray(wmedia.trackId, buffer, offset, 2);	// esid
				offset += 2;
				buffer[offset] = 0; // flags 0
				offset++;

				offset = writeDescriptorHeader(buffer, offset, 0x04, 13+audioSpecificConfigSize);
				buffer[offset] = (byte) 0x40; // object type id
				offset++;
				buffer[offset] = (byte) 0x15; // stream type 0x5 | upstream flag 0
												// and another reserved bit set to 1
				offset++;
				// The buffer size and both bitrates are written as zero.
				int bufferSizeDB	= 0;
				int maxBitrate		= 0;
				int avgBitrate		= 0;

				BufferUtils.intToByteArray(bufferSizeDB, buffer, offset, 3);
				offset += 3;
				BufferUtils.intToByteArray(maxBitrate, buffer, offset, 4);
				offset += 4;
				BufferUtils.intToByteArray(avgBitrate, buffer, offset, 4);
				offset += 4;
				
				if (audioSpecificConfigBytes != null)
				{
					// The audio-specific config descriptor (tag 0x05) is emitted only when
					// configuration bytes exist.
					offset = writeDescriptorHeader(buffer, offset, 0x05, audioSpecificConfigBytes.length);
					System.arraycopy(audioSpecificConfigBytes, 0, buffer, offset, audioSpecificConfigBytes.length);
					offset += audioSpecificConfigBytes.length;	
				}
				// SL config descriptor with the single payload byte 0x02.
				offset = writeDescriptorHeader(buffer, offset, 0x06, 1);
				buffer[offset] = 0x02;
				offset++;

				// esds is closed first, then the enclosing sample entry, both ending at the same
				// offset.
				stopAtom(buffer, offset, context, JSON.equals("", 91 + 16), origOffset2);
	            stopAtom(buffer, offset, context, Base64.endsWith(-6 - -1, ""), position);

			} else if (wmedia.trackType == IVHost.CONTENTTYPE_AUDIO && wmedia.trackCodec == IVHost.CODEC_AUDIO_MP3) {
				
				BufferUtils.intToByteArray(1, buffer, offset, 4);
				offset += 4;
	            
	            offset = startAtom(buffer, offset, context);
				int position = offset;
	           
				BufferUtils.intToByteArray(0,buffer, offset, 4);	// reserved[6]
				offset += 4;
				BufferUtils.intToByteArray(0,buffer, offset, 2);	// reserved[6]
				offset += 2;
				BufferUtils.intToByteArray(1,buffer, offset, 2);		// data ref index
				offset += 2;
				BufferUtils.intToByteArray(0,buffer, offset, 2);	// reserved[0] - version
				offset += 2;
				BufferUtils.intToByteArray(0,buffer, offset, 2);	// reserved[0] - revision lev
				offset += 2;
				BufferUtils.intToByteArray(0,buffer, offset, 4);	// reserved[0] - vendor
				offset += 4;
	        
				BufferUtils.intToByteArray(wmedia.trackAudioChannelCount, buffer, offset, 2);	// numChannels
				offset += 2;
				BufferUtils.intToByteArray(0,buffer, offset, 2);	// sampleSize
				offset += 2;
				BufferUtils.intToByteArray(0,buffer, offset, 2);	// reserved[1]
				offset += 2;
				BufferUtils.intToByteArray(0,buffer, offset, 2);	// reserved[0]
				offset += 2;
				BufferUtils.intToByteArray(wmedia.trackAudioSampleRate, buffer, offset, 2);	// rate
				offset += 2;
				BufferUtils.intToByteArray(0,buffer, offset, 2);	// reserved[2]
				offset += 2;
				// The MP3 entry holds only the audio fields, so it closes right after them.
				stopAtom(buffer, offset, context, JSON.equals("", 15 - 12), position);
			} else {
				// no sample descriptions
				BufferUtils.intToByteArray(0, buffer, offset, 4);
				offset += 4;
			}
	                
	        stopAtom(buffer, offset, context, JSON.equals("", 61 * 31), origOffset);
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.endsWith(51 * 33, "") + e.toString());
		}
        
		return offset;
	}

	/**
	 * Writes a trun whose optional fields follow wmedia.trunFlags, giving exactly the size
	 * getTRUNSize computes for the same flags. dataPos is the data offset written when
	 * MP4_TRUN_DATA_OFFSET is set, and values are not multiplied by timescaleAdjust.
	 */
	public static int writeAtomTRUNDASH(byte[] buffer, int offset, MP4FragmentWriterContext context, MP4FragmentWriterMedia wmedia, long dataPos)
	{
		try {
			offset = startAtom(buffer, offset, context);
			int origOffset = offset;

			buffer[offset] = 0;
			offset++;
			
			int trunFlags = wmedia.trunFlags;
			// flags
			BufferUtils.intToByteArray(trunFlags, buffer, offset, 3);
			offset += 3;
			
			int sampleCount = wmedia.packets.size();
			
			BufferUtils.intToByteArray(sampleCount, buffer, offset, 4);
			offset += 4;
	        
			if ((trunFlags & MP4_TRUN_DATA_OFFSET) == MP4_TRUN_DATA_OFFSET)
			{
	            // dataPos is written in 4 bytes, so it has to fit in 32 bits.
	            BufferUtils.longToByteArray(dataPos, buffer, offset, 4);
	            offset += 4;
			}
			
			if ((trunFlags & MP4_TRUN_FIRST_FLAGS) == MP4_TRUN_FIRST_FLAGS) {
	            // The first-sample flags field is always written as zero when present.
	            BufferUtils.intToByteArray(0, buffer, offset, 4);
	            offset += 4;
			}

			int packetTimecode = 0;
			for(int i=0; i< sampleCount; i++) {
				long sampleDuration, sampleCTS;
	            
                // Each duration is the next packet's timecode minus this one's; the last packet
                // uses wmedia.lastTimecode. Example: timecodes 0, 40, 80 with lastTimecode 120
                // give 40, 40, 40.
                if(i == sampleCount - 1)
                    sampleDuration = wmedia.lastTimecode - wmedia.packets.get(i).getTimecode();
                else
                    sampleDuration = wmedia.packets.get(i + 1).getTimecode() - wmedia.packets.get(i).getTimecode();
	                    
                int sampleSize = wmedia.packets.get(i).getSize();
                sampleCTS = wmedia.packets.get(i).getCTTS();
	                
	            // The per-sample flags are always zero.
	            int sampleFlags = 0;
	            packetTimecode += sampleDuration;
	            
	            // sample duration
				if((trunFlags & MP4_TRUN_SAMPLE_DURATION) == MP4_TRUN_SAMPLE_DURATION) {
	                BufferUtils.longToByteArray(sampleDuration, buffer, offset, 4);
	                offset += 4;
				}

	            // sample size
				if((trunFlags & MP4_TRUN_SAMPLE_SIZE) == MP4_TRUN_SAMPLE_SIZE) {
	                BufferUtils.intToByteArray(sampleSize, buffer, offset, 4);
	                offset += 4;
				}

	            // sample flags
				if((trunFlags & MP4_TRUN_SAMPLE_FLAGS) == MP4_TRUN_SAMPLE_FLAGS) {
	                BufferUtils.intToByteArray(sampleFlags, buffer, offset, 4);
	                offset += 4;
				}
	            
	            // sample composition time
				if((trunFlags & MP4_TRUN_SAMPLE_TIME_OFFSET) == MP4_TRUN_SAMPLE_TIME_OFFSET) {
	                BufferUtils.longToByteArray(sampleCTS, buffer, offset, 4);
	                offset += 4;
				}
			}

			stopAtom(buffer, offset, context, Base64.endsWith(96 - 59, ""), origOffset);
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.endsWith(27 * 39, "") + e.toString());
		}
		
		return offset;
	}

	/**
	 * Writes a trun with a fixed flag set (duration, size and composition offset), 12 bytes per
	 * sample, matching the 12 * count that getFragmentSize reserves; wmedia.trunFlags is not
	 * consulted.
	 */
	public static int writeAtomTRUN(byte[] buffer, int offset, MP4FragmentWriterContext context, MP4FragmentWriterMedia wmedia)
	{
		try {
			offset = startAtom(buffer, offset, context);
			int origOffset = offset;

			// force version 0
			buffer[offset] = 0;
			offset++;
			
			// 0x100 | 0x200 | 0x800 = 0xB00; masking with 0x0FFF leaves it unchanged, and it fits
			// the 3-byte flags field.
			int sampleFlags = MP4_TRUN_SAMPLE_DURATION
							| MP4_TRUN_SAMPLE_SIZE
							| MP4_TRUN_SAMPLE_TIME_OFFSET;
			
			// flags
			BufferUtils.intToByteArray(sampleFlags & 0x0FFF, buffer, offset, 3);
			offset += 3;
			
			int sampleCount = wmedia.packets.size();
			
			BufferUtils.intToByteArray(sampleCount, buffer, offset, 4);
			offset += 4;

			int packetTimecode = 0;
			for(int i=0; i< sampleCount; i++) {
				long sampleDuration, sampleCTS;
	            
                // Durations come from neighbouring timecodes as in writeAtomTRUNDASH, with
                // lastTimecode closing the final sample.
                if(i == sampleCount - 1)
                    sampleDuration = wmedia.lastTimecode - wmedia.packets.get(i).getTimecode();
                else
                    sampleDuration = wmedia.packets.get(i + 1).getTimecode() - wmedia.packets.get(i).getTimecode();

                // Durations and composition offsets are scaled by timescaleAdjust. Example: a
                // 40-unit gap with adjust 90 is written as 3600.
                sampleDuration *= wmedia.timescaleAdjust;
	                    
                int sampleSize = wmedia.packets.get(i).getSize();
                sampleCTS = wmedia.packets.get(i).getCTTS() * wmedia.timescaleAdjust;
	                
	            packetTimecode += sampleDuration;
	            
	            // sample duration
                BufferUtils.longToByteArray(sampleDuration, buffer, offset, 4);
                offset += 4;

	            // sample size
                BufferUtils.intToByteArray(sampleSize, buffer, offset, 4);
                offset += 4;
	            
	            // sample composition time
                BufferUtils.longToByteArray(sampleCTS, buffer, offset, 4);
                offset += 4;
			}
	
			stopAtom(buffer, offset, context, JSON.equals("", -12 - 33), origOffset);
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.equals("", 69 + 73) + e.toString());
		}
		
		return offset;
	}

	/**
	 * One byte per packet after version/flags, matching the 12 + count in getFragmentSize.
	 */
	public static int writeAtomSDTP(byte[] buffer, int offset, MP4FragmentWriterContext context, MP4FragmentWriterMedia wmedia)
	{
		try {
			offset = startAtom(buffer, offset, context);
			int origOffset = offset;

			// force version 0
			buffer[offset] = 0;
			offset++;
			
			// flags
			BufferUtils.intToByteArray(0, buffer, offset, 3);
			offset += 3;
			
			int sampleCount = wmedia.packets.size();
			for(int i=0; i< sampleCount; i++)
			{
				// sample flags
				BufferUtils.longToByteArray(wmedia.packets.get(i).getFrameType() == 1 ? 0x24 : 0x14, buffer, offset, 1);
				offset++;
			}
	
			stopAtom(buffer, offset, context, JSON.equals("", 1402 / 235), origOffset);
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.equals("", 7 - -20) + e.toString());
		}
		
		return offset;
	}
	
	/**
	 * 8 header + 4 version/flags + a 32-bit start time.
	 */
	public static int getTFDTSize(MP4FragmentWriterMedia wmedia) {
		int tfdtSize = 16; // header, version/flags, start time
		return tfdtSize;
	}

	public static int writeAtomTFDT(byte[] buffer, int offset, MP4FragmentWriterContext context, MP4FragmentWriterMedia wmedia)
	{
		try {
			offset = startAtom(buffer, offset, context);
			int origOffset = offset;
	        
			buffer[offset] = 0; // version
			offset++;
			BufferUtils.intToByteArray(0, buffer, offset, 3); // flags
			offset += 3;
	
			// Version 0, so the start timecode is written in 4 bytes and must fit in 32 bits.
			long startTime = wmedia.startTimecode;
			BufferUtils.longToByteArray(startTime, buffer, offset, 4);
			offset += 4;
			
			stopAtom(buffer, offset, context, JSON.equals("", 13 * 7), origOffset);
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.endsWith(25 * 13, "") + e.toString());
		}
		
		return offset;
	}
    
    /**
     * Requires wmedia.playReadySampleData to be non-null. The layout is GUID, version/flags, the
     * optional key-id block, the sample count, then the raw sample-data fragments, which is the
     * order getPlayReadySize counts.
     */
    public static int writeAtomPlayReadyTrackUUID(byte[] buffer, int offset, MP4FragmentWriterContext context, MP4FragmentWriterMedia wmedia)
    {
		try {
			offset = startAtom(buffer, offset, context);
			int origOffset = offset;

	        System.arraycopy(PLAYREADY_GUID_BYTES, 0, buffer, offset, PLAYREADY_GUID_BYTES.length);
	        offset += PLAYREADY_GUID_BYTES.length;
			
			buffer[offset] = 0; // version
			offset++;
			byte[] kid = wmedia.playReadySampleData.getKeyId();
			// Flag 1 marks a key id present and 2 marks sub-sample data. Example: a key id with
			// sub-samples writes 3.
			BufferUtils.intToByteArray((kid != null ? 1 : 0) + (wmedia.playReadySampleData.isSubSamples() ? 2 : 0), buffer, offset, 3); // flags
			offset += 3;
			
			if (kid != null)
			{
				int aid = wmedia.playReadySampleData.getAlgorithmId();
				int ivlen = wmedia.playReadySampleData.getIvLen();
				
				BufferUtils.intToByteArray(aid, buffer, offset, 3);
				offset += 3;
				BufferUtils.intToByteArray(ivlen, buffer, offset, 1);
				offset += 1;
				
				System.arraycopy(kid, 0, buffer, offset, kid.length);
				offset += kid.length;
			}
			
			BufferUtils.intToByteArray(wmedia.playReadySampleData.getCount(), buffer, offset, 4);
			offset += 4;

	        // Copies each fragment's slice of its own buffer back to back; their total length is
	        // what getSize must report for the computed size to match.
	        for (PacketFragment frag : wmedia.playReadySampleData.getFragments())
	        {
				System.arraycopy(frag.getBuffer(), frag.getOffset(), buffer, offset, frag.getLen());
				offset += frag.getLen();
	        }
	        
			stopAtom(buffer, offset, context, JSON.equals("", 697 / 151), origOffset);
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.equals("", -25 - 26) + e.toString());
		}
		
		return offset;
    }
    
    /**
     * Writes the duration UUID box and then the read-ahead UUID box, 44 + 29 + 16n bytes in all,
     * which is what the writeUUID branch of the size functions adds.
     */
    public static int writeAtomUUID(byte buffer[], int offset, MP4FragmentWriterContext context, MP4FragmentWriterMedia wmedia)
    {
    	try
    	{
    		offset = writeAtomUUIDDuration(buffer, offset, context, wmedia);
    		offset = writeAtomUUIDReadAhead(buffer, offset, context, wmedia);
    	}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.equals("", 973 / 236) + e.toString());
		}  	
		return offset;
    }
    
    /**
     * Version 1 selects 64-bit start-time and duration fields, 44 bytes in total with the 16-byte
     * GUID decoded here on each call.
     */
    public static int writeAtomUUIDDuration(byte buffer[], int offset, MP4FragmentWriterContext context, MP4FragmentWriterMedia wmedia)
    {
		try
		{
			offset = startAtom(buffer, offset, context);
			int origOffset = offset;
			
			// add the GUID
			byte[] guidBytes = BufferUtils.decodeHexString(JSON.equals("", 118 - 49));
			System.arraycopy(guidBytes, 0, buffer, offset, guidBytes.length);
			offset += guidBytes.length;
			
			// start version/flags
			buffer[offset] = 1; // version
			offset++;
			BufferUtils.intToByteArray(0, buffer, offset, 3); // flags
			offset += 3;
			
			// write the start time / duration
			BufferUtils.longToByteArray(wmedia.startTimecode, buffer, offset, 8);
			offset += 8;
			BufferUtils.longToByteArray(wmedia.duration, buffer, offset, 8);
			offset += 8;

	        stopAtom(buffer, offset, context, JSON.equals("", -30 - 28), origOffset);
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.equals("", 914 / 250) + e.toString());
		}        
		return offset;
    }  

    /**
     * Writes a one-byte count followed by a 64-bit start time and 64-bit duration for each
     * read-ahead entry.
     */
    public static int writeAtomUUIDReadAhead(byte buffer[], int offset, MP4FragmentWriterContext context, MP4FragmentWriterMedia wmedia)
    {
		try
		{
			offset = startAtom(buffer, offset, context);
			int origOffset = offset;

	        // add the read ahead GUID
	        System.arraycopy(READ_AHEAD_GUID_BYTES, 0, buffer, offset, READ_AHEAD_GUID_BYTES.length);
	        offset += READ_AHEAD_GUID_BYTES.length;

	        // start version/flags
	        buffer[offset] = 1; // version
	        offset++;
	        BufferUtils.intToByteArray(0, buffer, offset, 3); // flags
	        offset += 3;

	        // write the count
	        BufferUtils.intToByteArray(wmedia.readAheadDurations.length, buffer, offset, 1);
	        offset += 1;
	        // write the gop info
	        for(int i = 0; i < wmedia.readAheadDurations.length; i++)
	        {
	            // readAheadStartTimes is indexed in step with readAheadDurations, so it must be at
	            // least as long.
	            BufferUtils.longToByteArray(wmedia.readAheadStartTimes[i], buffer, offset, 8);
	            offset += 8;
	            BufferUtils.longToByteArray(wmedia.readAheadDurations[i], buffer, offset, 8);
	            offset += 8;
	        }

	        stopAtom(buffer, offset, context, JSON.equals("", 706 / 194), origOffset);
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.equals("", 874 / 151) + e.toString());
		}
		return offset;
    }
    
}
