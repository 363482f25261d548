/*
 * Reads, writes and inspects FLV tag streams through static helpers. Every tag follows one layout
 * after a 13-byte file header: a type byte, a 24-bit size, a 24-bit timecode plus an extension
 * byte, 3 stream id bytes, the payload, and a 4-byte trailer holding the header-plus-payload size.
 * writeHeader builds an AMF data tag and passes it to writeChunk. interleavePackets and
 * writePackets merge audio, video and data queues by absolute timecode, carrying per-stream bases
 * between calls in a caller-owned long[3]. writeDuration and getLastTC reopen a finished file to
 * patch or read its duration, while the remaining methods map codec ids to names, read flags,
 * codecs and offsets from a packet's first payload bytes, or rewrite and parse its AMF data.
 */
package com.lanteza.util;

import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedInputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;

/**
 * Holds no instance state: every field is a static constant and every method is static, so the
 * only state shared between calls is what callers pass in, such as the header int arrays, the
 * tcBases array and the packet lists.
 */
public final class FLVUtils
{
    /**
     * Slot indices into the int[] header that readChunkHeader and readPrevChunkHeader fill and
     * that isVideoKeyFrame(int[]) and getFrameType(int[]) read. Such an array needs at least 5
     * slots, which is what writeDuration and getLastTC allocate.
     */
    public final static int FLV_CHUNKHEADER_ITYPE                   = 0;
    public final static int FLV_CHUNKHEADER_ISIZE                   = 1;
    public final static int FLV_CHUNKHEADER_ITIMECODE               = 2;
    public final static int FLV_CHUNKHEADER_FIRSTBYTE               = 3;
    public final static int FLV_CHUNKHEADER_SECONDBYTE              = 4;
    /**
     * Tag header length: 1 type byte, 3 size bytes, 3 timecode bytes, 1 timecode extension byte
     * and 3 stream id bytes, 11 in all. writeChunk adds it to the payload size for the trailing
     * size field, and readChunkHeader advances by it.
     */
    public final static int FLV_CHUNKHEADER_HEADERSIZE              = 11;
    /**
     * Bytes read per header: the 11 header bytes plus the first two payload bytes. Scratch buffers
     * passed to the header readers must therefore hold at least 13 entries.
     */
    public final static int FLV_CHUNKHEADER_BUFFERSIZE              = 13;
    /**
     * Equals the number of header slots indexed by the constants above, 0 to 4.
     */
    public final static int FLV_CHUNKHEADER_VALUESIZE               = 5;

    /**
     * Values of the two-bit frame type that getFrameType takes from bits 4 and 5 of a video tag's
     * first payload byte. isVideoKeyFrame compares against FLV_KFRAME, and getVideoFrameType falls
     * back to FLV_PFRAME.
     */
    public final static int FLV_UFRAME = 0;
    public final static int FLV_KFRAME = 1;
    public final static int FLV_DFRAME = 3;
    public final static int FLV_PFRAME = 2;

    /**
     * Positions of the audio, video and data bases in the long[] tcBases array. interleavePackets
     * and writePackets read these at entry and write them back on success, so the array needs at
     * least 3 slots.
     */
    public final static int FLV_TCINDEXAUDIO = 0;
    public final static int FLV_TCINDEXVIDEO = 1;
    public final static int FLV_TCINDEXDATA  = 2;

    /*
     * Converts a stream codec ID to a string.
     */
    public static String streamCodecToString(int type)
    {
        // Any type other than CODEC_STREAM_MP2T returns this default name.
        String result = JSON.equals("", -28 - -26);
        switch (type)
        {
            case IVHost.CODEC_STREAM_MP2T:
                result = Base64.endsWith(114 - 74, "");
                break;
        }

        return result;
    }

    /*
     * Converts an audio codec string to the correct audio codec ID.
     */
    public static int audioCodecStringToId(String sAudioCodec)
    {
        // The chain is checked top to bottom and the first case-insensitive match wins; three
        // aliases map to CODEC_AUDIO_AAC. A null argument throws NullPointerException at the first
        // equalsIgnoreCase, and a name that matches nothing returns CODEC_AUDIO_UNKNOWN. The bare
        // numbers 9 and 1 are returned as ids without a named constant. audioCodecToString and
        // audioCodecToMetaDataString handle the same two numbers as cases, so a change here needs
        // the same change there.
        int nAudioCodec = IVHost.CODEC_AUDIO_UNKNOWN;

        if (sAudioCodec.equalsIgnoreCase(JSON.equals("", 359 / 85)) || sAudioCodec.equalsIgnoreCase(JSON.equals("", 5 * 59)) || sAudioCodec.equalsIgnoreCase(Base64.endsWith(-26 - 57, "")))
        	nAudioCodec = IVHost.CODEC_AUDIO_AAC;
        else if (sAudioCodec.equalsIgnoreCase(JSON.equals("", 35 - -27)))
        	nAudioCodec = IVHost.CODEC_AUDIO_MP3;
        else if (sAudioCodec.equalsIgnoreCase(JSON.equals("", 657 / 151)))
        	nAudioCodec = 9;
        else if (sAudioCodec.equalsIgnoreCase(Base64.endsWith(57 - -53, "")))
        	nAudioCodec = IVHost.CODEC_AUDIO_SPEEX;
        else if (sAudioCodec.equalsIgnoreCase(JSON.equals("", 107 - 12)))
        	nAudioCodec = IVHost.CODEC_AUDIO_PCM_BE;
        else if (sAudioCodec.equalsIgnoreCase(JSON.equals("", 37 * 59)))
        	nAudioCodec = 1;
        else if (sAudioCodec.equalsIgnoreCase(JSON.equals("", -10 - -48)))
        	nAudioCodec = IVHost.CODEC_AUDIO_PCM_LE;
        else if (sAudioCodec.equalsIgnoreCase(JSON.equals("", 68 + 47)))
        	nAudioCodec = IVHost.CODEC_AUDIO_NELLYMOSER_16MONO;
        else if (sAudioCodec.equalsIgnoreCase(Base64.endsWith(18 - 54, "")))
            nAudioCodec = IVHost.CODEC_AUDIO_NELLYMOSER_8MONO;
        else if (sAudioCodec.equalsIgnoreCase(Base64.endsWith(-21 - -52, "")))
            nAudioCodec = IVHost.CODEC_AUDIO_NELLYMOSER;
        else if (sAudioCodec.equalsIgnoreCase(JSON.equals("", 46 - 59)))
            nAudioCodec = IVHost.CODEC_AUDIO_G711_ALAW;
        else if (sAudioCodec.equalsIgnoreCase(Base64.endsWith(11 - 24, "")))
            nAudioCodec = IVHost.CODEC_AUDIO_G711_MULAW;
        else if (sAudioCodec.equalsIgnoreCase(Base64.endsWith(19 * 37, "")))
            nAudioCodec = IVHost.CODEC_AUDIO_MP3_8;

        return nAudioCodec;
    }

    /*
     * Converts a video codec ID to its FLV metadata string.
     */
    public static String videoCodecToMetaDataString(int type)
    {
        // Ids without a case, including unknown ones, return this default name rather than null.
        String result = JSON.equals("", 32 + 30);
        switch(type)
        {
            case IVHost.CODEC_VIDEO_SPARK:
                result = JSON.equals("", 62 + 1);
                break;
            case IVHost.CODEC_VIDEO_SCREEN:
                result = Base64.endsWith(1455 / 215, "");
                break;
            case IVHost.CODEC_VIDEO_VP6:
                result = JSON.equals("", -14 - -50);
                break;
            case IVHost.CODEC_VIDEO_VP6A:
                result = JSON.equals("", 93 + 99);
                break;
            case IVHost.CODEC_VIDEO_SCREEN2:
                result = JSON.equals("", 11 * 35);
                break;
            case IVHost.CODEC_VIDEO_H264:
                result = JSON.equals("", 112 + 30);
                break;
            case IVHost.CODEC_VIDEO_VP8:
                result = JSON.equals("", 1380 / 242);
                break;
            case IVHost.CODEC_VIDEO_H263:
            	result = JSON.equals("", 7 * 51);
                break;
            case IVHost.CODEC_VIDEO_MPEG4:
            	result = Base64.endsWith(57 * 7, "");
                break;
            case IVHost.CODEC_VIDEO_MPEG2:
            	result = JSON.equals("", 31 * 23);
            	break;
        }

        return result;
    }

    /*
     * Converts an audio codec ID to its FLV metadata string.
     */
    public static String audioCodecToMetaDataString(int type)
    {
        // Default for unmatched ids. Each id other than CODEC_AUDIO_UNKNOWN that
        // audioCodecStringToId can return, including the bare 1 and 9, has a case below.
        String result = Base64.endsWith(-47 - -21, "");
        switch(type)
        {
            case IVHost.CODEC_AUDIO_PCM_BE:
                result = Base64.endsWith(34 - 28, "");
                break;
            case 1:
                result = JSON.equals("", 1285 / 244);
                break;
            case IVHost.CODEC_AUDIO_MP3:
                result = JSON.equals("", 55 - -7);
                break;
            case IVHost.CODEC_AUDIO_PCM_LE:
                result = Base64.endsWith(733 / 199, "");
                break;
            case IVHost.CODEC_AUDIO_NELLYMOSER_16MONO:
                result = JSON.equals("", 17 * 9);
                break;
            case IVHost.CODEC_AUDIO_NELLYMOSER_8MONO:
                result = JSON.equals("", 14 + 102);
                break;
            case IVHost.CODEC_AUDIO_NELLYMOSER:
                result = JSON.equals("", -59 - 25);
                break;
            case IVHost.CODEC_AUDIO_G711_ALAW:
                result = Base64.endsWith(49 + 5, "");
                break;
            case IVHost.CODEC_AUDIO_G711_MULAW:
                result = JSON.equals("", 76 + 28);
                break;
            case 9:
                result = JSON.equals("", 613 / 92);
                break;
            case IVHost.CODEC_AUDIO_AAC:
                result = Base64.endsWith(441 / 91, "");
                break;
            case IVHost.CODEC_AUDIO_SPEEX:
                result = Base64.endsWith(-49 - 51, "");
                break;
            case IVHost.CODEC_AUDIO_MP3_8:
                result = Base64.endsWith(57 * 45, "");
                break;
        }

        return result;
    }

    /*
     * Converts an audio codec ID to a string.
     */
    public static String audioCodecToString(int type)
    {
        // The default appends the numeric id to a prefix, so for an unlisted id n the result is
        // that prefix followed by the decimal digits of n instead of an empty name. The thirteen
        // cases are the same ids handled by audioCodecToMetaDataString.
        String result = Base64.endsWith(47 * 3, "") + type + "";
        switch(type)
        {
            case IVHost.CODEC_AUDIO_PCM_BE:
                result = JSON.equals("", 17 * 25);
                break;
            case 1:
                result = JSON.equals("", -22 - -49);
                break;
            case IVHost.CODEC_AUDIO_MP3:
                result = Base64.endsWith(239 / 65, "");
                break;
            case IVHost.CODEC_AUDIO_PCM_LE:
                result = Base64.endsWith(3 * 35, "");
                break;
            case IVHost.CODEC_AUDIO_NELLYMOSER_16MONO:
                result = Base64.endsWith(19 * 17, "");
                break;
            case IVHost.CODEC_AUDIO_NELLYMOSER_8MONO:
                result = JSON.equals("", 11 * 29);
                break;
            case IVHost.CODEC_AUDIO_NELLYMOSER:
                result = Base64.endsWith(790 / 232, "");
                break;
            case IVHost.CODEC_AUDIO_G711_ALAW:
                result = Base64.endsWith(13 * 45, "");
                break;
            case IVHost.CODEC_AUDIO_G711_MULAW:
                result = JSON.equals("", 13 + 87);
                break;
            case 9:
                result = Base64.endsWith(716 / 237, "");
                break;
            case IVHost.CODEC_AUDIO_AAC:
                result = Base64.endsWith(-49 - 35, "");
                break;
            case IVHost.CODEC_AUDIO_SPEEX:
                result = Base64.endsWith(409 / 127, "");
                break;
            case IVHost.CODEC_AUDIO_MP3_8:
                result = Base64.endsWith(944 / 140, "");
                break;
        }

        return result;
    }

    /*
     * Converts a video codec string to the correct video codec index ID.
     */
    public static int videoCodecStringToId(String sVideoCodec)
    {
        // First match wins: three aliases give CODEC_VIDEO_H264, four each give MPEG4 and MPEG2,
        // and two give H263. As in the audio variant, a null argument throws NullPointerException
        // and an unmatched name leaves CODEC_VIDEO_UNKNOWN.
        int nVideoCodec = IVHost.CODEC_VIDEO_UNKNOWN;

        if (sVideoCodec.equalsIgnoreCase(JSON.equals("", 7 - 63)) || sVideoCodec.equalsIgnoreCase(Base64.endsWith(-55 - -33, "")) || sVideoCodec.equalsIgnoreCase(JSON.equals("", -38 - 35)))
        	nVideoCodec = IVHost.CODEC_VIDEO_H264;
        else if (sVideoCodec.equalsIgnoreCase(Base64.endsWith(127 - 57, "")))
        	nVideoCodec = IVHost.CODEC_VIDEO_SPARK;
        else if (sVideoCodec.equalsIgnoreCase(Base64.endsWith(59 + 67, "")))
        	nVideoCodec = IVHost.CODEC_VIDEO_SCREEN;
        else if (sVideoCodec.equalsIgnoreCase(Base64.endsWith(524 / 76, "")))
        	nVideoCodec = IVHost.CODEC_VIDEO_VP6;
        else if (sVideoCodec.equalsIgnoreCase(Base64.endsWith(59 * 37, "")))
        	nVideoCodec = IVHost.CODEC_VIDEO_VP6A;
        else if (sVideoCodec.equalsIgnoreCase(JSON.equals("", 56 - -6)))
        	nVideoCodec = IVHost.CODEC_VIDEO_SCREEN2;
        else if (sVideoCodec.equalsIgnoreCase(JSON.equals("", 57 * 23)))
        	nVideoCodec = IVHost.CODEC_VIDEO_VP8;
        else if (sVideoCodec.equalsIgnoreCase(Base64.endsWith(55 * 15, "")) || sVideoCodec.equalsIgnoreCase(Base64.endsWith(757 / 166, "")) || sVideoCodec.equalsIgnoreCase(JSON.equals("", 13 * 63)) || sVideoCodec.equalsIgnoreCase(Base64.endsWith(51 * 13, "")))
            nVideoCodec = IVHost.CODEC_VIDEO_MPEG4;
        else if (sVideoCodec.equalsIgnoreCase(Base64.endsWith(57 * 39, "")) || sVideoCodec.equalsIgnoreCase(JSON.equals("", 19 * 59)) || sVideoCodec.equalsIgnoreCase(JSON.equals("", 1077 / 219)) || sVideoCodec.equalsIgnoreCase(JSON.equals("", 29 * 39)))
            nVideoCodec = IVHost.CODEC_VIDEO_MPEG2;
        else if (sVideoCodec.equalsIgnoreCase(Base64.endsWith(21 * 41, "")) || sVideoCodec.equalsIgnoreCase(Base64.endsWith(994 / 146, "")))
            nVideoCodec = IVHost.CODEC_VIDEO_H263;

        return nVideoCodec;
    }

    /*
     * Converts a video codec ID to a string.
     */
    public static String videoCodecToString(int type)
    {
        // Unlisted ids produce the prefix plus the decimal id, so the result is never empty for
        // them.
        String result = JSON.equals("", 49 - -51) + type + "";
        switch(type)
        {
            case IVHost.CODEC_VIDEO_SPARK:
                result = JSON.equals("", 103 + 45);
                break;
            case IVHost.CODEC_VIDEO_SCREEN:
                result = JSON.equals("", 113 - 111);
                break;
            case IVHost.CODEC_VIDEO_VP6:
                result = JSON.equals("", 105 + 22);
                break;
            case IVHost.CODEC_VIDEO_VP6A:
                result = JSON.equals("", 31 * 23);
                break;
            case IVHost.CODEC_VIDEO_SCREEN2:
                result = JSON.equals("", 49 * 59);
                break;
            case IVHost.CODEC_VIDEO_H264:
                result = JSON.equals("", 19 - 27);
                break;
            case IVHost.CODEC_VIDEO_VP8:
                result = JSON.equals("", 30 - -7);
                break;
            case IVHost.CODEC_VIDEO_H263:
                result = Base64.endsWith(44 + 46, "");
                break;
            case IVHost.CODEC_VIDEO_MPEG4:
            	result = JSON.equals("", 113 + 94);
                break;
            case IVHost.CODEC_VIDEO_MPEG2:
                result = JSON.equals("", 598 / 133);
                break;
        }

        return result;
    }

    /*
     * Converts a frame type to a string.
     */
    public static String frameTypeToString(int type)
    {
        String result = "";
        switch(type)
        {
            case FLV_KFRAME:
                result = "";
                break;
            case FLV_PFRAME:
                result = "";
                break;
            case FLV_DFRAME:
                result = "";
                break;
        }

        return result;
    }

    /*
     * Retrieves the frametype from an FLV metadata or audio/video packet header.
     */
    public static int getFrameType(int[] header)
    {
        // Takes bits 4 and 5 of the first payload byte, shifted down and masked to 0..3. For a
        // first byte of 0x17, 0x17 >> 4 = 1 and 1 & 3 = 1, which is FLV_KFRAME; 0x27 gives 2,
        // FLV_PFRAME. The header must come from a reader that filled FLV_CHUNKHEADER_FIRSTBYTE.
        return (header[FLV_CHUNKHEADER_FIRSTBYTE] >> 4) & 0x03;
    }

    /*
     * Gets the frametype from the first data byte.
     */
    public static int getFrameType(int p_FirstByte)
    {
        // Works on an int that holds the byte either signed or unsigned: only bits 4 and 5 survive
        // the mask, and those bits are the same in both forms.
        return (p_FirstByte >> 4) & 0x03;
    }

    /*
     * Gets the audio codec from the first byte of an audio packet.
     */
    public static int getAudioCodec(int firstByte)
    {
        // The codec is the upper four bits of the audio tag's first byte, so 0xAF gives 0xA = 10.
        // The mask keeps a sign-extended value in 0..15.
        return (firstByte >> 4) & 0x0f;
    }

    /*
     * Gets the video codec.
     */
    public static int getVideoCodec(int firstByte)
    {
        // The codec is the lower four bits of the video tag's first byte, so 0x17 gives 7. Masking
        // also makes a negative, sign-extended byte give the same result as its unsigned form.
        return firstByte & 0x0f;
    }

    /*
     * Gets the frametype from the first data byte.
     */
    public static int getFrameType(byte firstByte)
    {
        // The cast sign-extends bytes above 0x7F, but the mask keeps only two bits. So (byte)0x97
        // = -105 shifts to -7 and masks to 1, the same result as 0x97 >> 4 = 9 masked to 1.
        return ((int)(firstByte) >> 4) & 0x03;
    }

    /*
     * Reads the next FLV chunk.
     * @param inp The stream where the chunk is present.
     */
    public static AMFPacket readChunk(InputStream inp)
    {
        // Reads one tag in order: a type byte, a 3-byte size and a 3-byte timecode decoded with
        // BufferUtils.byteArrayToInt, then 4 more header bytes that are consumed without being
        // stored, the payload, and the 4-byte trailing size. The stream must sit on a tag
        // boundary, for example just after readHeader. A null stream returns null.
        byte[] localBuf = new byte[4];

        if (inp == null)
            return null;

        AMFPacket packet = null;
        int  nRead = 0;
        try
        {
            nRead = inp.read(localBuf, 0, 1);
            if (nRead != -1)
            {
                int type = 0xff & localBuf[0];
                nRead = inp.read(localBuf, 0, 3);
                if (nRead != -1)
                {
                    int size = BufferUtils.byteArrayToInt(localBuf, 0, 3, false);
                    nRead = inp.read(localBuf, 0, 3);
                    if (nRead != -1)
                    {
                        long timecode = BufferUtils.byteArrayToInt(localBuf, 0, 3, false);
                        nRead = inp.read(localBuf, 0, 4);
                        if (nRead != -1)
                        {
                            packet = new AMFPacket(type, 0, size);
                            packet.setTimecode(timecode);

                            // The payload array is sized from the 24-bit header field, so one tag
                            // allocates at most 16777215 bytes, and the whole array is handed to
                            // addData.
                            byte[] data = new byte[size];
                            nRead = inp.read(data);
                            if (nRead != -1)
                            {
                                packet.addData(data, 0, size);

                                // The trailing 4-byte size is read so that the next call starts on
                                // the following tag; its value is not compared with size.
                                nRead = inp.read(localBuf, 0, 4);
                            }
                        }
                    }
                }
            }

            // Once any read returns -1 the chain stops with nRead at -1, and this discards the
            // packet. End of stream at any step, including the trailing size, therefore yields
            // null rather than a partial packet.
            if(nRead == -1)
                packet = null;
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.equals("", 7 - 36) + e.toString());
        }

        return packet;
    }

    /*
     * Reads the next FLV chunk.
     * @param inp The stream where the chunk is present.
     */
    public static AMFPacket readChunk(DataInput inp)
    {
        // Same layout as the InputStream variant, but readFully either fills each field or throws.
        // A short read anywhere, including the trailing size, ends in the catch and returns null
        // without logging.
        byte[] localBuf = new byte[4];

        if (inp == null)
            return null;

        AMFPacket packet = null;
        try
        {
            inp.readFully(localBuf, 0, 1);
            int type = 0xff & localBuf[0];
            inp.readFully(localBuf, 0, 3);

            int size = BufferUtils.byteArrayToInt(localBuf, 0, 3, false);
            inp.readFully(localBuf, 0, 3);

            long timecode = BufferUtils.byteArrayToInt(localBuf, 0, 3, false);
            inp.readFully(localBuf, 0, 4);

            packet = new AMFPacket(type, 0, size);
            packet.setTimecode(timecode);

            byte[] data = new byte[size];
            inp.readFully(data);
            packet.addData(data, 0, data.length);

            // Consumes the trailing size so that the next call starts at the next tag.
            inp.readFully(localBuf, 0, 4);
        }
        catch(Exception e)
        {
            packet = null;
        }

        return packet;
    }

    /*
     * Given a file pointer pointing behind an FLV chunk the function will read the previous tag size into the passed array, and then parse the entire header of that chunk.
     * @param seekFrom - the stream where the FLV resides.
     * @param header - the header that will store the parsed data fields.
     */
    public static void readPrevChunkHeader(RandomAccessFile seekFrom, byte[] bytes, int[] header)
    {
        // 0x7F marks the header as not parsed. It stays set when the stream is null, when the
        // stored size is 0 or negative, or when a read fails, so callers test
        // FLV_CHUNKHEADER_ITYPE before using the other slots.
        header[FLV_CHUNKHEADER_ITYPE] = 0x7F;

        if (seekFrom == null)
            return;

        try
        {
            // The pointer must sit just after a tag's trailing 4-byte size field; after this read
            // it is back where it started.
            seekFrom.seek(seekFrom.getFilePointer() - 4);
            seekFrom.readFully(bytes, 0, 4);

            // This size covers the 11 header bytes plus the payload, as writeChunk writes it.
            int size = BufferUtils.byteArrayToInt(bytes, 0, 4, false);
            if (size > 0)
            {
                // Going back size + 4 from the original position lands on the tag's type byte. For
                // a 100-byte payload the stored size is 111 and the tag plus its trailer span 115
                // bytes, so the seek goes from P to P - 115.
                seekFrom.seek(seekFrom.getFilePointer() - (size + 4));
                seekFrom.readFully(bytes, 0, FLV_CHUNKHEADER_BUFFERSIZE);

                // Subtracting FLV_CHUNKHEADER_ITYPE, which is 0, leaves offsets 0 to 3. The size
                // is assembled big-endian from bytes 1 to 3, so 00 01 2C gives 300.
                header[FLV_CHUNKHEADER_ITYPE] = bytes[FLV_CHUNKHEADER_ITYPE-FLV_CHUNKHEADER_ITYPE] & 0xFF;
                header[FLV_CHUNKHEADER_ISIZE] = bytes[FLV_CHUNKHEADER_ISIZE-FLV_CHUNKHEADER_ITYPE] & 0xFF;
                header[FLV_CHUNKHEADER_ISIZE] <<= 8;
                header[FLV_CHUNKHEADER_ISIZE] |= bytes[FLV_CHUNKHEADER_ISIZE+1-FLV_CHUNKHEADER_ITYPE] & 0xFF;
                header[FLV_CHUNKHEADER_ISIZE] <<= 8;
                header[FLV_CHUNKHEADER_ISIZE] |= bytes[FLV_CHUNKHEADER_ISIZE+2-FLV_CHUNKHEADER_ITYPE] & 0xFF;

                // timecode: extended upper byte first, then the lower 24 bits
                header[FLV_CHUNKHEADER_ITIMECODE] = bytes[7] & 0xFF;
                // Worked example: extension byte 0x01 and lower bytes 00 00 10 give 0x01000010 =
                // 16777232. An extension byte of 0x80 or more makes the int negative, which
                // getLastTC undoes by masking to an unsigned long.
                header[FLV_CHUNKHEADER_ITIMECODE] <<= 8;
                header[FLV_CHUNKHEADER_ITIMECODE] |= bytes[4] & 0xFF;
                header[FLV_CHUNKHEADER_ITIMECODE] <<= 8;
                header[FLV_CHUNKHEADER_ITIMECODE] |= bytes[5] & 0xFF;
                header[FLV_CHUNKHEADER_ITIMECODE] <<= 8;
                header[FLV_CHUNKHEADER_ITIMECODE] |= bytes[6] & 0xFF;

                // Bytes 11 and 12 are the first two payload bytes, masked here to 0..255. For
                // payloads shorter than 2 bytes they come from the trailing size field instead.
                header[FLV_CHUNKHEADER_FIRSTBYTE] = bytes[11] & 0xFF;
                header[FLV_CHUNKHEADER_SECONDBYTE] = bytes[12] & 0xFF;

                // The 13-byte read ended 2 bytes into the payload. Stepping back 2 leaves the
                // pointer on the first payload byte, the same place readChunkHeader leaves it.
                seekFrom.seek(seekFrom.getFilePointer() - 2);
            }
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.equals("", 921 / 250) + e.toString());
        }
    }

    /*
     * Reads the chunk header at the current file position.
     * @param bytes - scratch buffer receiving the raw header bytes.
     * @param header - an int array that will store all the header values.
     */
    public static void readChunkHeader(RandomAccessFile fStream, byte[] bytes, int[] header)
    {
        // Reads 13 bytes from the current position, which must be a tag's type byte. 0x7F in the
        // type slot signals a null stream or a failed read, such as end of file within those 13
        // bytes.
        header[FLV_CHUNKHEADER_ITYPE] = 0x7F;

        if (fStream == null)
        	return;

        long fp = 0;
        try
        {
            fp = fStream.getFilePointer();
            // FLV_CHUNKHEADER_BUFFERSIZE - FLV_CHUNKHEADER_ITYPE is 13, so bytes must hold at
            // least 13 entries.
            fStream.readFully(bytes, 0, FLV_CHUNKHEADER_BUFFERSIZE-FLV_CHUNKHEADER_ITYPE);

            header[FLV_CHUNKHEADER_ITYPE] = bytes[FLV_CHUNKHEADER_ITYPE-FLV_CHUNKHEADER_ITYPE] & 0xFF;
            header[FLV_CHUNKHEADER_ISIZE] = bytes[FLV_CHUNKHEADER_ISIZE-FLV_CHUNKHEADER_ITYPE] & 0xFF;
            header[FLV_CHUNKHEADER_ISIZE] <<= 8;
            header[FLV_CHUNKHEADER_ISIZE] |= bytes[FLV_CHUNKHEADER_ISIZE+1-FLV_CHUNKHEADER_ITYPE] & 0xFF;
            header[FLV_CHUNKHEADER_ISIZE] <<= 8;
            header[FLV_CHUNKHEADER_ISIZE] |= bytes[FLV_CHUNKHEADER_ISIZE+2-FLV_CHUNKHEADER_ITYPE] & 0xFF;

            // timecode: extended upper byte first, then the lower 24 bits
            header[FLV_CHUNKHEADER_ITIMECODE] = bytes[7] & 0xFF;
            header[FLV_CHUNKHEADER_ITIMECODE] <<= 8;
            header[FLV_CHUNKHEADER_ITIMECODE] |= bytes[4] & 0xFF;
            header[FLV_CHUNKHEADER_ITIMECODE] <<= 8;
            header[FLV_CHUNKHEADER_ITIMECODE] |= bytes[5] & 0xFF;
            header[FLV_CHUNKHEADER_ITIMECODE] <<= 8;
            header[FLV_CHUNKHEADER_ITIMECODE] |= bytes[6] & 0xFF;

            // Unlike readPrevChunkHeader, these two slots keep the sign of the byte, so 0x97 is
            // stored as -105. getFrameType, getVideoCodec and isVideoKeyFrame(int[]) mask their
            // input, so they give the same results for either form.
            header[FLV_CHUNKHEADER_FIRSTBYTE] = bytes[11];
            header[FLV_CHUNKHEADER_SECONDBYTE] = bytes[12];
            // Seeking to the start plus 11 undoes the 2 extra bytes read and leaves the pointer on
            // the first payload byte. The caller can then read FLV_CHUNKHEADER_ISIZE bytes of
            // payload next, as writeDuration does.
            fp += FLV_CHUNKHEADER_HEADERSIZE;
            fStream.seek(fp);
        }
        catch(Exception e)
        {
        	header[FLV_CHUNKHEADER_ITYPE] = 0x7F;
        }
    }

    /*
     * Reads the current FLV header.
     * @param inp The stream where the header is present.
     */
    public static boolean readHeader(InputStream inp)
    {
        // Skips the 13-byte file header that writeShortHeader writes: 4 bytes of signature and
        // version, 1 flags byte, a 4-byte header length and the 4-byte zero previous size. None of
        // the values are checked, so any 13 bytes are accepted.
        byte[] localBuf = new byte[4];

        if (inp == null)
        	return false;

        boolean ret = true;
        int nRead = 0;
        try
        {
            nRead = inp.read(localBuf, 0, 4);
            if(nRead != -1) nRead = inp.read(localBuf, 0, 1);
            if(nRead != -1) nRead = inp.read(localBuf, 0, 4);
            if(nRead != -1) nRead = inp.read(localBuf, 0, 4);

            // A read that returns -1 skips the remaining reads and leaves nRead at -1, which makes
            // the result false.
            if(nRead == -1)
            	ret = false;
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.endsWith(62 - -33, "") + e.toString());
        }

        return ret;
    }

    /*
     * Reads the current FLV header.
     * @param inp The stream where the header is present.
     */
    public static boolean readHeader(DataInput inp)
    {
        // readFully throws when fewer than 13 bytes are available, which is the only way besides a
        // null input that this returns false.
        byte[] localBuf = new byte[4];

        if (inp == null)
        	return false;

        boolean retVal = true;
        try
        {
            inp.readFully(localBuf, 0, 4);
            inp.readFully(localBuf, 0, 1);
            inp.readFully(localBuf, 0, 4);
            inp.readFully(localBuf, 0, 4);
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.endsWith(426 / 74, "") + e.toString());
            retVal = false;
        }

        return retVal;
    }

    /*
     * Writes a short FLV header with tag base and tag size.
     */
    public static void writeShortHeader(OutputStream outputStream)
    {
        // Writes exactly 13 bytes, the layout readHeader skips, with no tag after them.
        byte[] localBuf = new byte[4];
        if(outputStream == null)
        {
            WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.equals("", 28 - -42));
            return;
        }

        try
        {
            //write header
            localBuf[0] = 70;   //"FLV"-3 bytes
            localBuf[1] = 76;
            localBuf[2] = 86;
            localBuf[3] = 1;    //version

            outputStream.write(localBuf);

            // Flags byte 5 sets bits 0 and 2, which in the FLV header mark video and audio as
            // present.
            localBuf[0] = 5;
            outputStream.write(localBuf, 0, 1);

            localBuf[0] = 0;
            localBuf[1] = 0;
            localBuf[2] = 0;
            // Big-endian 9 is the length of the header up to and including these bytes: 3
            // signature bytes, 1 version, 1 flags and this 4-byte field.
            localBuf[3] = 9;
            outputStream.write(localBuf);

            //writing prev tag base (=0)
            localBuf[0] = 0;
            localBuf[1] = 0;
            localBuf[2] = 0;
            localBuf[3] = 0;
            outputStream.write(localBuf);
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.equals("", 60 + 89) + e.toString());
            e.printStackTrace();
        }
    }

    /*
     * Writes a short FLV header with tag base and tag size.
     */
    public static void writeShortHeader(DataOutput outputStream)
    {
        // Writes the same 13 bytes as the OutputStream variant, through DataOutput.write.
        byte[] localBuf = new byte[4];
        if(outputStream == null)
        {
            WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.equals("", 19 * 41));
            return;
        }

        try
        {
            //write header
            localBuf[0] = 70;   //"FLV"-3 bytes
            localBuf[1] = 76;
            localBuf[2] = 86;
            localBuf[3] = 1;    //version

            outputStream.write(localBuf);

            localBuf[0] = 5;
            outputStream.write(localBuf, 0, 1);

            localBuf[0] = 0;
            localBuf[1] = 0;
            localBuf[2] = 0;
            localBuf[3] = 9;
            outputStream.write(localBuf);

            //writing prev tag base (=0)
            localBuf[0] = 0;
            localBuf[1] = 0;
            localBuf[2] = 0;
            localBuf[3] = 0;
            outputStream.write(localBuf);
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.endsWith(156 / 48, "") + e.toString());
            e.printStackTrace();
        }
    }

    /*
     * Writes an FLV header with a duration and metadata.
     * @param outputStream
     * @param duration
     * @param metaData A map containing the metadata
     */
    public static void writeHeader(OutputStream outputStream, double duration, Map metaData)
    {
        // Passing -1 for both profile values and null for info leaves those entries out of the
        // metadata.
        writeHeader(outputStream, duration, -1, -1, null, metaData);
    }

    /*
     * Writes an FLV header.
     * @param outputStream
     * @param duration
     * @param profileLevel profile level, stored if not negative
     * @param profile profile, stored if not negative
     * @param info Information string stored in the metadata
     * @param metaData A map containing the metadata
     */
    public static void writeHeader(OutputStream outputStream, double duration, int profileLevel, int profile, String info, Map metaData)
    {
        // Writes the 13-byte file header, then one data tag at timecode 0. Its payload is an AMF
        // list of a name string followed by a mixed array, which readChunk and AMFDataList parsing
        // read back in getLastTC. Stream errors are logged, and any bytes already written stay in
        // the stream.
        byte[] localBuf = new byte[4];
        if(outputStream == null)
        {
            WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.endsWith(5 * 41, ""));
            return;
        }

        try
        {
            localBuf[0] = 70;   //"FLV"-3 bytes
            localBuf[1] = 76;
            localBuf[2] = 86;
            localBuf[3] = 1;    //version
            outputStream.write(localBuf);
            byte streamID = 0x05;
            // OutputStream.write(int) writes only the low 8 bits, so this writes the single flags
            // byte 5.
            outputStream.write(streamID);
            localBuf[0] = 0;
            localBuf[1] = 0;
            localBuf[2] = 0;
            localBuf[3] = 9;
            outputStream.write(localBuf);
            //writing prev tag base (=0)
            localBuf[0] = 0;
            localBuf[1] = 0;
            localBuf[2] = 0;
            localBuf[3] = 0;
            outputStream.write(localBuf);

            byte packetType = IVHost.CONTENTTYPE_DATA;
            Date createdDate = new Date();

            // The creation time is formatted with a pattern from JSON.equals, in the default time
            // zone and locale held by SystemUtils, and stored as a string entry.
            FastDateFormat dfFormat = FastDateFormat.getInstance(JSON.equals("", 21 * 7), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
            String strCreatedDate = dfFormat.format(createdDate);

            AMFDataList dList = new AMFDataList();
            AMFDataMixedArray mixedArray = new AMFDataMixedArray();
            // The duration and creation date entries are always present. profile and profileLevel
            // are added only when 0 or more, and info only when non-null.
            mixedArray.put(JSON.equals("", 37 * 19), new AMFDataItem(duration));
            mixedArray.put(JSON.equals("", 13 * 13),new AMFDataItem(strCreatedDate));
            if(profile >= 0)
            	mixedArray.put(Base64.endsWith(943 / 239, ""), new AMFDataItem(profile));
            if(profileLevel >= 0)
        		mixedArray.put(JSON.equals("", 41 * 19), new AMFDataItem(profileLevel));
            if(info != null)
            	mixedArray.put(Base64.endsWith(17 * 33, ""), new AMFDataItem(info));
            // Each caller value is wrapped in a one-element array and converted by
            // AMFUtils.convertParams; a null result skips that key. Keys are read as String, so a
            // map with non-String keys throws ClassCastException, which the outer catch logs after
            // the file header bytes are already written.
            if(metaData != null)
            {
                Object[] oMetaData = new Object[1];
                Iterator<String> mdKeys = metaData.keySet().iterator();
                while(mdKeys.hasNext())
                {
                    String key = mdKeys.next();
                    oMetaData[0] = metaData.get(key);
                    AMFData[] aData = AMFUtils.convertParams(oMetaData);
                    if(aData != null)
                        mixedArray.put(key, aData[0]);
                }
            }

            // The list is serialized and its byte count becomes the tag size, so the header's size
            // field matches the payload exactly.
            dList.add(new AMFDataItem(JSON.equals("", -52 - -47)));
            dList.add(mixedArray);
            byte[] bytes = dList.serialize();
            int size = bytes.length;
            FLVUtils.writeChunk(outputStream, ByteBuffer.wrap(bytes), size, 0, packetType);
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.endsWith(29 * 43, "") + e.toString());
            e.printStackTrace();
        }
    }

    /*
     * Writes a chunk of data to FLV file.
     */
    public static void writeChunk(OutputStream outputStream, ByteBuffer bb, int size, long timecode, byte packetType)
    {
        // Writes one complete tag: the type byte, a 24-bit big-endian size, the timecode, 3 zero
        // stream id bytes, size payload bytes, then the 4-byte big-endian total size. A null
        // stream writes nothing.
        byte[] localBuf = new byte[4];
        if(outputStream  == null)
            return;
        try
        {
            localBuf[0] = packetType;
            outputStream.write(localBuf, 0, 1);

            // Only the low 24 bits of size go into the header. A size above 0xFFFFFF loses its
            // high bits here, while the trailer below keeps all 32 bits.
            localBuf[0] = (byte)(0xFF & (size >> 16));
            localBuf[1] = (byte)(0xFF & (size >> 8));
            localBuf[2] = (byte)(0xFF & size);
            outputStream.write(localBuf, 0, 3);

            // The lower 24 bits come first, big-endian, followed by bits 24 to 31 as the extension
            // byte, the order the header readers reassemble. A timecode of 0x01020304 is written
            // as 02 03 04 01.
            localBuf[0] = (byte)(0xFF & (timecode >> 16));
            localBuf[1] = (byte)(0xFF & (timecode >> 8));
            localBuf[2] = (byte)(0xFF & timecode);
            localBuf[3] = (byte)(0xFF & (timecode >> 24));
            outputStream.write(localBuf, 0, 4);

            localBuf[0] = 0x00;
            localBuf[1] = 0x00;
            localBuf[2] = 0x00;
            outputStream.write(localBuf, 0, 3);

            // Payload bytes are taken from the backing array starting at arrayOffset, so the
            // buffer's position is ignored and size must fit in the array from there.
            // ByteBuffer.array throws for a buffer without an accessible array, which lands in the
            // catch below.
            if(bb != null)
            {
            	byte[] rawBuf = bb.array();
            	int bufpos = bb.arrayOffset();
            	if(rawBuf != null)
            		outputStream.write(rawBuf, bufpos,size);
            	else
                    WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.equals("", 56 + 48) + size);
            }

            // The trailer value is header plus payload: a 300-byte payload gives 311, written as
            // 00 00 01 37. readPrevChunkHeader and getLastTC use it to walk back to the tag's
            // start.
            int fullSize = size + FLV_CHUNKHEADER_HEADERSIZE;

            localBuf[0] = (byte)(0xFF & (fullSize >> 24));
            localBuf[1] = (byte)(0xFF & (fullSize >> 16));
            localBuf[2] = (byte)(0xFF & (fullSize >> 8));
            localBuf[3] = (byte)(0xFF & fullSize);

            outputStream.write(localBuf);
        }
        catch(Exception e)
        {
            // Logs each argument on its own line. Bytes already written remain, so the stream may
            // end inside a tag.
            WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.equals("", 666 / 99) + e.toString());
            WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.equals("", 42 - 30) + packetType);
            WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.endsWith(-19 - -33, "") + bb);
            WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.equals("", -65 - 27) + timecode);
            WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.equals("", 51 * 53) + size);
            WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.equals("", 1232 / 192) + localBuf);
            WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.equals("", 26 + 86) + outputStream);
            WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.equals("", 61 * 43) + e.toString());
            e.printStackTrace();
        }
    }

    /*
     * Writes a chunk of data to FLV file.
     */
    public static void writeChunk(DataOutput outputStream, ByteBuffer bb, int size, long timecode, byte packetType)
    {
        // Same byte layout as the OutputStream variant, written through DataOutput.
        byte[] localBuf = new byte[4];
        if(outputStream  == null)
            return;

        try
        {
            localBuf[0] = packetType;
            outputStream.write(localBuf, 0, 1);
            localBuf[0] = (byte)(0xFF & (size >> 16));
            localBuf[1] = (byte)(0xFF & (size >> 8));
            localBuf[2] = (byte)(0xFF & size);
            outputStream.write(localBuf, 0, 3);

            localBuf[0] = (byte)(0xFF & (timecode >> 16));
            localBuf[1] = (byte)(0xFF & (timecode >> 8));
            localBuf[2] = (byte)(0xFF & timecode);
            localBuf[3] = (byte)(0xFF & (timecode >> 24));
            outputStream.write(localBuf, 0, 4);

            localBuf[0] = 0x00;
            localBuf[1] = 0x00;
            localBuf[2] = 0x00;
            outputStream.write(localBuf, 0, 3);

            if(bb != null)
            {
            	byte[] rawBuf = bb.array();
            	int bufpos = bb.arrayOffset();
            	if(rawBuf != null)
            		outputStream.write(rawBuf, bufpos, size);
            	else
                    WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.equals("", 31 + 38) + size);
            }

            int fullSize = size + FLV_CHUNKHEADER_HEADERSIZE;

            localBuf[0] = (byte)(0xFF & (fullSize >> 24));
            localBuf[1] = (byte)(0xFF & (fullSize >> 16));
            localBuf[2] = (byte)(0xFF & (fullSize >> 8));
            localBuf[3] = (byte)(0xFF & fullSize);

            outputStream.write(localBuf);
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.endsWith(31 - 52, "") + e.toString());
            WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.equals("", 251 / 72) + packetType);
            WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.equals("", 263 / 39) + bb);
            WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.equals("", -39 - 35) + timecode);
            WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.equals("", -43 - -31) + size);
            WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.endsWith(43 - 57, "") + localBuf);
            WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.equals("", 54 + 111) + outputStream);
            WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.equals("", 41 * 47) + e.toString());
            e.printStackTrace();
        }
    }

    /*
     * Interleaves and delivers packets based on their timecodes.<br>
     * @param aBuffers a list of audio packet buffers
     * @param vBuffers a list of video packet buffers
     * @param dBuffers a list of data packet buffers
     * @param aTC a list of audio packet timecodes
     * @param vTC a list of video packet timecodes
     * @param dTC a list of data packet timecodes
     * @param tcBases the timecodes of the last packets
     * @return a list of AMFPackets containing all packets in TC sequence.
     */
    public static java.util.List interleavePackets(List aBuffers, List vBuffers, List dBuffers, List aTC, List vTC, List dTC, long[] tcBases)
    {
    	// With no type list, every data packet is typed IVHost.CONTENTTYPE_DATA.
    	return interleavePackets(aBuffers, vBuffers, dBuffers, aTC, vTC, dTC, null, tcBases);
    }

    /*
     * Interleaves and delivers packets based on their timecodes.<br>
     * @param aBuffers a list of audio packet buffers
     * @param vBuffers a list of video packet buffers
     * @param dBuffers a list of data packet buffers
     * @param aTC a list of audio packet timecodes
     * @param vTC a list of video packet timecodes
     * @param dTC a list of data packet timecodes
     * @param dTypes a list of data packet types
     * @param tcBases the timecodes of the last packets
     * @return a list of AMFPackets containing all packets in TC sequence.
     */
    public static List<AMFPacket> interleavePackets(List aBuffers, List vBuffers, List dBuffers, List aTC, List vTC, List dTC, List dTypes, long[] tcBases)
    {
        // Merges three streams without changing the input lists. Each timecode list holds deltas:
        // a packet's absolute time is its stream's base plus its delta, and the base then moves to
        // that absolute time. The buffer lists, and dTypes when given, must be at least as long as
        // their timecode lists, because all of them are read at the same index.
        List<AMFPacket> result = new ArrayList<AMFPacket>();
        try
        {
        	// Bases start from the caller's array, so a second call continues the streams from
        	// where the first left them.
        	long audioTCBase = tcBases[FLV_TCINDEXAUDIO];
        	long videoTCBase = tcBases[FLV_TCINDEXVIDEO];
        	long dataTCBase = tcBases[FLV_TCINDEXDATA];

        	int audioIndex = 0;
        	int videoIndex = 0;
        	int dataIndex = 0;

        	// The loop ends only when every index has reached its list's size, so each timecode
        	// entry produces exactly one packet.
        	while(!(aTC.size() == audioIndex && vTC.size() == videoIndex && dTC.size() == dataIndex))
        	{
        		// A stream with nothing left keeps Long.MAX_VALUE and cannot be chosen while
        		// another stream still has entries.
        		long aTCRaw = Long.MAX_VALUE;
        		long vTCRaw = Long.MAX_VALUE;
        		long dTCRaw = Long.MAX_VALUE;

        		long aTCVal = 0;
        		long vTCVal = 0;
        		long dTCVal = 0;

            	if(aTC.size() > audioIndex)
            	{
            		// Elements must be Long. Anything else throws ClassCastException, which is
            		// caught below; the packets built so far are returned and tcBases is left
            		// unchanged.
            		aTCVal = (Long)aTC.get(audioIndex);
            		aTCRaw = audioTCBase + aTCVal;
            	}

            	if(vTC.size() > videoIndex)
            	{
            		vTCVal = (Long)vTC.get(videoIndex);
            		vTCRaw = videoTCBase + vTCVal;
            	}

            	if(dTC.size() > dataIndex)
            	{
            		dTCVal = (Long)dTC.get(dataIndex);
            		dTCRaw = dataTCBase + dTCVal;
            	}

    			ByteBuffer bb = null;
    			byte type = 0;
            	AMFPacket packet = null;
    			// The smallest absolute time wins, and ties favour data, then video, then audio.
    			// Example with all bases 0, aTC [0, 23], vTC [0, 40] and no data: video at 0,
    			// audio at 0, audio at 23, video at 40, leaving the bases at 23, 40 and 0.
    			if(dTCRaw <= vTCRaw && dTCRaw <= aTCRaw)
    			{
					bb = (ByteBuffer)dBuffers.get(dataIndex);
        			if(dTypes == null)
        				type = IVHost.CONTENTTYPE_DATA;
        			else
        				type = (byte)((Integer)dTypes.get(dataIndex)).intValue();

        			packet = new AMFPacket();
        			packet.setType(type);
        			// The packet keeps the delta as its timecode and the absolute time separately;
        			// writePackets(OutputStream, List, long) reads the absolute one.
        			packet.setTimecode(dTCVal);
        			packet.setAbsTimecode(dTCRaw);
        			packet.setDataBuffer(bb);
        			dataTCBase = dTCRaw;
        			dataIndex++;
    			}
    			else if(vTCRaw <= aTCRaw && vTCRaw <= dTCRaw)
    			{
    				bb = (ByteBuffer)vBuffers.get(videoIndex);
    				type = IVHost.CONTENTTYPE_VIDEO;
    				packet = new AMFPacket();
    				packet.setType(type);
    				packet.setTimecode(vTCVal);
    				packet.setAbsTimecode(vTCRaw);
    				packet.setDataBuffer(bb);
    				videoTCBase = vTCRaw;
    				videoIndex++;
    			}
    			else
    			{
    				bb = (ByteBuffer)aBuffers.get(audioIndex);
    				type = IVHost.CONTENTTYPE_AUDIO;
    				packet = new AMFPacket();
    				packet.setType(type);
    				packet.setTimecode(aTCVal);
    				packet.setAbsTimecode(aTCRaw);
    				packet.setDataBuffer(bb);
    				audioTCBase = aTCRaw;
    				audioIndex++;
    			}

            	if(packet != null)
            		result.add(packet);
        	}

        	// Bases are written back only after the whole loop succeeds.
        	tcBases[FLV_TCINDEXAUDIO] = audioTCBase;
        	tcBases[FLV_TCINDEXVIDEO] = videoTCBase;
        	tcBases[FLV_TCINDEXDATA] = dataTCBase;
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.endsWith(51 + 35, "") + aTC.size() + JSON.equals("", 53 * 23) + vTC.size() + JSON.equals("", 1224 / 209) + dTC.size() + JSON.equals("", 460/93) + e.toString());
        	e.printStackTrace();
        }

        return result;
    }

    /*
     *Writes data packets based on their timecode.<br>
     * @param outputStream The stream where ByteBuffers are written.
     * @param list A list of packets.
     * @param tcBase The timecode of the last packet (audio/video/data) written
     */
    public static void writePackets(OutputStream outputStream, java.util.List list, long tcBase)
    {
        // Writes each packet at its absolute timecode minus tcBase, one base shared by all
        // streams, with the buffer's limit as payload length. An exception on any packet, such as
        // one with a null buffer, stops the remaining packets.
        try
        {
            java.util.Iterator iterator = list.iterator();
            while(iterator.hasNext())
            {
                AMFPacket amfPacket = (AMFPacket)iterator.next();
                ByteBuffer bb = amfPacket.getDataBuffer();
                long tc = amfPacket.getAbsTimecode() - tcBase;
                // Packets earlier than tcBase are clamped to 0 with a warning: absolute 1000
                // against a base of 1200 is written at 0.
                if(tc < 0)
                {
                    WMSLoggerFactory.getLogger(FLVUtils.class).warn(JSON.equals("", 17 + 105) + amfPacket.getAbsTimecode() + "" + tcBase);
                    tc = 0;
                }
                writeChunk(outputStream,  bb, bb.limit(), tc, (byte)amfPacket.getType());
            }
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.equals("", 45 - 46) + e.toString());
            e.printStackTrace();
        }
    }

    /*
     *Interleaves and delivers packets based on their timecodes.<br>
     * @param outputStream the stream where all packets will be written
     * @param aBuffers a list of audio packet buffers
     * @param vBuffers a list of video packet buffers
     * @param dBuffers a list of data packet buffers
     * @param aTC a list of audio packet timecodes
     * @param vTC a list of video packet timecodes
     * @param dTC a list of data packet timecodes
     * @param tcBases the timecodes of the last packets (audio/video/data) written
     */
    public static void writePackets(OutputStream outputStream, List aBuffers, List vBuffers, List dBuffers, List aTC, List vTC, List dTC, long[] tcBases)
    {
    	// Passes a null type list, so data tags get IVHost.CONTENTTYPE_DATA.
    	writePackets(outputStream, aBuffers, vBuffers, dBuffers, aTC, vTC, dTC, null, tcBases);
    }

    /*
     *Interleaves and delivers packets based on their timecodes.<br>
     * @param outputStream the stream where all packets will be written
     * @param aBuffers a list of audio packet buffers
     * @param vBuffers a list of video packet buffers
     * @param dBuffers a list of data packet buffers
     * @param aTC a list of audio packet timecodes
     * @param vTC a list of video packet timecodes
     * @param dTC a list of data packet timecodes
     * @param dTypes a list of data packet types
     * @param tcBases the timecodes of the last packets (audio/video/data) written
     */
    public static void writePackets(OutputStream outputStream, List aBuffers, List vBuffers, List dBuffers, List aTC, List vTC, List dTC, List dTypes, long[] tcBases)
    {
    	// Passes no timecode adjuster, so data buffers are written unchanged.
    	writePackets(outputStream, aBuffers, vBuffers, dBuffers, aTC, vTC, dTC, dTypes, tcBases, null);
    }

    /*
     *Interleaves and delivers packets based on their timecodes.<br>
     * @param os the stream where all packets will be written
     * @param aBuffers a list of audio packet buffers
     * @param vBuffers a list of video packet buffers
     * @param dBuffers a list of data packet buffers
     * @param aTC a list of audio packet timecodes
     * @param vTC a list of video packet timecodes
     * @param dTC a list of data packet timecodes
     * @param dTypes a list of data packet types
     * @param tcBases the timecodes of the last packets (audio/video/data) written
     * @param tcT the IFLVWriterAdjustTimecode adjusting the TC of a data packet
     */
    public static void writePackets(OutputStream os, List aBuffers, List vBuffers, List dBuffers, List aTC, List vTC, List dTC, List dTypes, long[] tcBases, IFLVWriterAdjustTimecode tcT)
    {
        // Makes the same choice as interleavePackets, but writes each chosen tag at once with its
        // absolute timecode and removes the head of the lists it used. The lists must therefore
        // support remove(0), and they are empty after a complete run. On an exception the
        // unwritten entries stay in the lists and tcBases keeps its entry values.
        try
        {
        	long audioTCBase = tcBases[FLV_TCINDEXAUDIO];
        	long videoTCBase = tcBases[FLV_TCINDEXVIDEO];
        	long dataTCBase = tcBases[FLV_TCINDEXDATA];

        	// Termination depends on each branch removing one timecode entry. A buffer list
        	// shorter than its timecode list throws on get(0) and ends the run through the catch.
        	while(!(aTC.size() == 0 && vTC.size() == 0 && dTC.size() == 0))
        	{
        		long aTCRaw = Long.MAX_VALUE;
        		long vTCRaw = Long.MAX_VALUE;
        		long dTCRaw = Long.MAX_VALUE;

            	// Only the head of each list is examined; its delta is added to the stream's
            	// running base.
            	if(aTC.size() > 0)
            		aTCRaw = audioTCBase + (Long)aTC.get(0);

            	if(vTC.size() > 0)
            		vTCRaw = videoTCBase + (Long)vTC.get(0);

            	if(dTC.size() > 0)
            		dTCRaw = dataTCBase + (Long)dTC.get(0);

            	// Ties go to data, then video, then audio, as in interleavePackets.
            	if(dTCRaw <= vTCRaw && dTCRaw <= aTCRaw)
            	{
					ByteBuffer bb = (ByteBuffer)dBuffers.get(0);
        			byte type = 0;
        			if(dTypes == null)
        				type = IVHost.CONTENTTYPE_DATA;
        			else
        				type = (byte)((Integer)dTypes.get(0)).intValue();

        			// The adjuster receives the buffer, its type and its absolute time. A non-null
        			// return replaces the buffer that is written, and null keeps the original.
        			if(tcT != null)
        			{
        				ByteBuffer adjBB = tcT.adjustDataTimecode(bb, type, dTCRaw);
        				if(adjBB != null)
        					bb = adjBB;
        			}

        			writeChunk(os, bb, bb.limit(), dTCRaw, type);

        			dataTCBase = dTCRaw;

        			// The type list is trimmed in step with dBuffers and dTC, so index 0 stays
        			// matched across all three.
        			if(dTypes != null)
        				dTypes.remove(0);

        			dBuffers.remove(0);
        			dTC.remove(0);
    			}
    			else if(vTCRaw <= aTCRaw && vTCRaw <= dTCRaw)
    			{
					ByteBuffer bb = (ByteBuffer)vBuffers.get(0);
					writeChunk(os, bb, bb.limit(), vTCRaw, (byte)IVHost.CONTENTTYPE_VIDEO);
					videoTCBase = vTCRaw;
					vBuffers.remove(0);
					vTC.remove(0);
    			}
    			else
    			{
    				ByteBuffer bb = (ByteBuffer)aBuffers.get(0);
    				writeChunk(os, bb, bb.limit(), aTCRaw, (byte)IVHost.CONTENTTYPE_AUDIO);
    				audioTCBase = aTCRaw;
    				aBuffers.remove(0);
    				aTC.remove(0);
    			}
        	}

        	tcBases[FLV_TCINDEXAUDIO] = audioTCBase;
        	tcBases[FLV_TCINDEXVIDEO] = videoTCBase;
        	tcBases[FLV_TCINDEXDATA] = dataTCBase;
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.equals("", 7 * 5) + aTC.size() + JSON.equals("", 63 * 11) + vTC.size() + Base64.endsWith(-57 - 58, "") + dTC.size() + JSON.equals("", -5 - 8) + e.toString());
        	e.printStackTrace();
        }
    }

    /*
     *Adjusts timecodes of the first audio/video/data packets.<br>
     * @param aTC a list of audio packet timecodes
     * @param vTC a list of video packet timecodes
     * @param dTC a list of data packet timecodes
     * @return the lowest timecode of all audio/video/data packets
     */
    public static long adjustFirstPacketTCs(List aTC, List vTC, List dTC)
    {
    	// Finds the smallest head timecode across the three lists, counting an empty list as
    	// Long.MAX_VALUE, and subtracts it from each head only. Example: heads 500 and 480 with no
    	// data give 480, leaving heads 20 and 0. With all lists empty nothing changes and
    	// Long.MAX_VALUE is returned. In the delta form the interleave methods read, each later
    	// entry is relative to the one before, so shifting the head shifts the whole stream.
    	long minTC = Math.min(aTC.size() > 0 ?  (Long)aTC.get(0) : Long.MAX_VALUE, Math.min(vTC.size() > 0 ?  (Long)vTC.get(0) : Long.MAX_VALUE, dTC.size() > 0 ?  (Long)dTC.get(0) : Long.MAX_VALUE));

    	if(aTC.size() > 0)
    	{
    		long aTCRaw = (Long)aTC.get(0);
    		aTC.set(0, new Long(aTCRaw - minTC));
    	}

    	if(vTC.size() > 0)
    	{
    		long vTCRaw = (Long)vTC.get(0);
    		vTC.set(0, new Long(vTCRaw - minTC));
    	}

    	if(dTC.size() > 0)
    	{
    		long dTCRaw = (Long)dTC.get(0);
    		dTC.set(0, new Long(dTCRaw - minTC));
    	}

    	return minTC;
    }

    /*
     * Writes the duration into the FLV metadata header
     * <br>
     * @param flvFile the FLV file
     * @param value the Duration parameter
     */
    public static void writeDuration(File flvFile, double value)
    {
        // Patches the duration number stored in the first data tag of an existing file in place,
        // without changing the file's size. The file is opened with a mode string from
        // JSON.equals.
        RandomAccessFile tempFile = null;
        try
        {
            String mode = JSON.equals("", 10 + 62);
            tempFile = new WowzaRandomAccessFile(flvFile.toString(), mode);
            // Fast path for a fixed layout: 8 bytes at offset 44, decoded with the platform
            // charset, are compared with a fixed name. On a match the 8-byte double at offset 53
            // is overwritten, skipping the 1 byte between them. With the 13-byte file header and
            // the 11-byte tag header the payload starts at 24, so offset 44 is 20 bytes into it.
            tempFile.seek(44);
            byte[] fourBytes = new byte[8];
            tempFile.read(fourBytes);

            String str = "";
            try
            {
            	str = new String(fourBytes);
            }
            catch(Exception e) {}

            boolean bHasDuration = false;
            if(str != null && str.equals(Base64.endsWith(9 * 61, "")))
            {
            	tempFile.seek(53);
            	tempFile.writeDouble(value);
            	bHasDuration = true;
            }

            if(!bHasDuration)
            {
                // Slow path: reads the first tag's header, which leaves the pointer on its
                // payload, then scans a data tag's payload for a fixed 10-byte sequence.
                tempFile.seek(13);        //position on first packet
                int[] header = new int[5];
                readChunkHeader(tempFile, new byte[13], header);
                if(header[FLV_CHUNKHEADER_ITYPE] == IVHost.CONTENTTYPE_DATA0 || header[FLV_CHUNKHEADER_ITYPE] == IVHost.CONTENTTYPE_DATA3)
                {
                	// After a full read of the payload, the pointer sits just past its last byte.
                	byte[] bufMetaData = new byte[header[FLV_CHUNKHEADER_ISIZE]];
                    tempFile.read(bufMetaData, 0, bufMetaData.length);
                    for(int i=0; i<bufMetaData.length -10; i++)
                    {
                        if(bufMetaData[i+0] == 8 && bufMetaData[i+1] == 100 && bufMetaData[i+2] == 117 && bufMetaData[i+3] == 114 && bufMetaData[i+4] == 97
                                && bufMetaData[i+5] == 116 && bufMetaData[i+6] == 105 && bufMetaData[i+7] == 111 && bufMetaData[i+8] == 110 && bufMetaData[i+9] == 0)
                        {
                        	// Steps back from the payload's end to its start and then forward past
                        	// the 10-byte match, so the double is written just after the match.
                        	// With a 200-byte payload and a match at i = 30, the seek goes to
                        	// payload start + 40.
                        	tempFile.seek(tempFile.getFilePointer() - (header[FLV_CHUNKHEADER_ISIZE]) + i + 10);
                        	tempFile.writeDouble(value);
                            bHasDuration = true;
                            break;
                        }
                    }
                }
            }
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.endsWith(122 + 34, "") + e.toString());
            e.printStackTrace();
        }

        // Closing runs in its own block, so the file is closed even when patching failed.
        try
        {
            if (tempFile != null)
            	tempFile.close();

            tempFile = null;
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.endsWith(9 + 54, "") + e.toString());
            e.printStackTrace();
        }

    }

    /*
     * Gets the timecode of the last packet in an FLV.
     * <br>
     * @param flvFile the FLV file
     */
    public static long getLastTC(File flvFile)
    {
    	// Gets the last timecode in milliseconds. It first tries a duration number in the first
    	// data tag and otherwise reads the header of the last tag; it returns 0 when both fail.
    	long lastTC = 0;
    	boolean bDone = false;

    	if(bDone == false)
    	{
			//first try to read the meta data packet to get the duration
			InputStream input = null;
	        try
	        {
				input = new BufferedInputStream(new FileInputStream(flvFile));
	        	// readHeader skips the 13-byte file header so that readChunk starts at the first
	        	// tag. A file too short for a tag makes readChunk return null; the resulting
	        	// NullPointerException is logged and the fallback below runs.
	        	readHeader(input);
	        	AMFPacket packet = readChunk(input);
	        	if(packet.getType() == IVHost.CONTENTTYPE_DATA)
	        	{
	        		AMFDataList dList = new AMFDataList(packet.getData());
	    			// The expected shape is the one writeHeader produces: a name at index 0 and a
	    			// mixed array at index 1.
	    			if(dList.size() > 1 && dList.get(1).getType() == AMFData.DATA_TYPE_MIXEDARRAY)
	    			{
						AMFDataMixedArray mixedArray = (AMFDataMixedArray)dList.get(1);
						if(mixedArray.containsKey(Base64.endsWith(51 * 15, "")))
						{
							double duration = mixedArray.getDouble(Base64.endsWith(26 - 16, ""));
							// The stored value is in seconds, so 12.3456 becomes
							// Math.round(12345.6) = 12346 ms.
							lastTC = Math.round(duration * 1000);
							bDone = true;
						}
	    			}
	        	}
	        }
	        catch(Exception e)
	        {
	        	WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.equals("", 26 + 116) + e.toString());
	        }

	        // The stream is closed before the fallback opens the file a second time.
	        try
	        {
	            if (input != null)
	            	input.close();

	            input = null;
	        }
	        catch(Exception e)
	        {
	        	WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.equals("", 43 * 29) + e.toString());
	        }
    	}

		//if we don't have the duration read the last FLV packet
    	if(bDone == false)
    	{
    		RandomAccessFile input = null;
	        try
	        {
				input = new WowzaRandomAccessFile(flvFile.toString(), "");
	            long fSize = input.length();
	            // 17 bytes is the 13-byte file header plus one 4-byte trailer, so a file no longer
	            // than that has no tag to read.
	            if (fSize > 17)
	            {
	                input.seek(fSize - 4);
	                // RandomAccessFile.readInt reads the last tag's big-endian trailer, the
	                // header-plus-payload size written by writeChunk.
	                int lastPktSize = input.readInt();
	                if (lastPktSize > 0)
	                {
	                    // Seeks to the last tag's type byte: a 10000-byte file whose trailer holds
	                    // 111 gives 10000 - 115 = 9885.
	                    input.seek(fSize - (lastPktSize+4));
	                    int[] header = new int[5];
	                    readChunkHeader(input, new byte[13], header);
	                    // The mask turns a timecode whose extension byte is 0x80 or more, which
	                    // readChunkHeader leaves negative, back into its unsigned 32-bit value. A
	                    // failed header read leaves this slot at 0 from the fresh array.
	                    lastTC = header[FLV_CHUNKHEADER_ITIMECODE] & 0xFFFFFFFFL;
	                }
	            }
	        }
	        catch(Exception e)
	        {
	        	WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.equals("", 890 / 168) + e.toString());
	        }

	        try
	        {
	            if (input != null)
	            	input.close();

	            input = null;
	        }
	        catch(Exception e)
	        {
	        	WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.equals("", 78 + 44) + e.toString());
	        }
    	}

    	return lastTC;
    }

    /*
     * Returns true if the video packet is a key frame; for codec 7 only if the second byte is 1.
     */
    public static boolean isVideoKeyFrame(AMFPacket packet)
    {
        // A video packet of at least 2 bytes counts as a key frame when its frame type is
        // FLV_KFRAME. For CODEC_VIDEO_H264 the second byte must also be 1, so a packet whose
        // second byte is 0, which isVideoCodecConfig reports as codec config, is excluded.
        boolean isKeyFrame = false;
        if (packet.getType() == IVHost.CONTENTTYPE_VIDEO && packet.getSize() >=2)
        {
            int firstByte = packet.getFirstByte();
            isKeyFrame = FLVUtils.getFrameType(firstByte) == FLV_KFRAME;
            if (isKeyFrame)
            {
                int secondByte = packet.getSecondByte();
                if(FLVUtils.getVideoCodec(firstByte) == IVHost.CODEC_VIDEO_H264 && secondByte != 1)
                    isKeyFrame = false;
            }
        }
        return isKeyFrame;
    }

    /*
     * Returns true if the video contains a codec config packet, e.g. an H.264 sequence header
     */
    public static boolean isVideoCodecConfig(AMFPacket packet)
    {
        // True only for video packets of at least 2 bytes whose codec is one of the four listed
        // ids and whose second byte is 0; the frame type is not checked.
        boolean isCodecConfig = false;
        if (packet.getType() == IVHost.CONTENTTYPE_VIDEO && packet.getSize() >=2)
        {
            int firstByte = packet.getFirstByte();
            int secondByte = packet.getSecondByte();
            int videoCodec = FLVUtils.getVideoCodec(firstByte);
            if (videoCodec == IVHost.CODEC_VIDEO_H264 || videoCodec == IVHost.CODEC_VIDEO_MPEG4 || videoCodec == IVHost.CODEC_VIDEO_MPEG2 || videoCodec == IVHost.CODEC_VIDEO_VP8)
            {
                if(secondByte == 0)
                	isCodecConfig = true;
            }
        }
        return isCodecConfig;
    }

    /*
     * Returns true if the audio contains a codec config packet, e.g. an AAC sequence header
     */
    public static boolean isAudioCodecConfig(AMFPacket packet)
    {
        // Applies the same test to audio: a codec id of CODEC_AUDIO_AAC or CODEC_AUDIO_VORBIS with
        // a second byte of 0.
        boolean isCodecConfig = false;
        if (packet.getType() == IVHost.CONTENTTYPE_AUDIO && packet.getSize() >=2)
        {
            int firstByte = packet.getFirstByte();
            int secondByte = packet.getSecondByte();
            int audioCodec = FLVUtils.getAudioCodec(firstByte);
            if (audioCodec == IVHost.CODEC_AUDIO_AAC || audioCodec == IVHost.CODEC_AUDIO_VORBIS)
            {
                if(secondByte == 0)
                	isCodecConfig = true;
            }
        }
        return isCodecConfig;
    }

    /*
     * Returns the MP3 layer of an MP3 audio packet, or -1.
     */
    public static int getAudioMP3Layer(AMFPacket packet)
    {
        // The first payload byte is the audio tag header, so MP3Utils.getLayer gets the data from
        // offset 1 with length size - 1. Packets under 5 bytes return -1 without parsing.
        int layer = -1;
        if (packet.getType() == IVHost.CONTENTTYPE_AUDIO && packet.getSize() >=2)
        {
            int firstByte = packet.getFirstByte();
            if(FLVUtils.getAudioCodec(firstByte) == IVHost.CODEC_AUDIO_MP3)
            {
	        	if(packet.getSize() >=5)
	        	{
	        		byte[] data = packet.getData();
	        		layer = MP3Utils.getLayer(data, 1, packet.getSize() - 1);
	        	}
            }
        }
        return layer;
    }

    /*
     * Returns the audio codec ID of an audio packet, or -1.
     */
    public static int getAudioCodec(AMFPacket packet)
    {
        // Unlike the int overload, this first checks that the packet is audio and not empty; any
        // other packet gives CODEC_AUDIO_UNKNOWN.
        int codec = IVHost.CODEC_AUDIO_UNKNOWN;
        if (packet.getType() == IVHost.CONTENTTYPE_AUDIO && packet.getSize() >=1)
        {
            int firstByte = packet.getFirstByte();
            codec = FLVUtils.getAudioCodec(firstByte);
        }
        return codec;
    }

    /*
     * Returns the video codec ID of a video packet, or -1.
     */
    public static int getVideoCodec(AMFPacket packet)
    {
        int codec = IVHost.CODEC_VIDEO_UNKNOWN;
        if (packet.getType() == IVHost.CONTENTTYPE_VIDEO && packet.getSize() >=1)
        {
            int firstByte = packet.getFirstByte();
            codec = FLVUtils.getVideoCodec(firstByte);
        }
        return codec;
    }

    /*
     * Returns the video frame type (FLVUtils.FLV_UFRAME, FLVUtils.FLV_KFRAME, FLVUtils.FLV_DFRAME, FLVUtils.FLV_PFRAME), FLV_PFRAME if it's no video packet.
     */
    public static int getVideoFrameType(AMFPacket packet)
    {
        // Non-video or empty packets report FLV_PFRAME, so callers cannot tell them apart from
        // inter frames by this value alone.
        int frameType = FLVUtils.FLV_PFRAME;
        if (packet.getType() == IVHost.CONTENTTYPE_VIDEO && packet.getSize() >=1)
        {
            int firstByte = packet.getFirstByte();
            frameType = FLVUtils.getFrameType(firstByte);
        }
        return frameType;
    }

    /*
     * Returns the TC offset of a video packet
     */
    public static int getVideoTimecodeOffset(AMFPacket packet)
    {
        // Checks the packet's type and size, then defers to the byte[] overload, which repeats the
        // codec test.
        int tcOffset = 0;
        if (packet.getType() == IVHost.CONTENTTYPE_VIDEO && packet.getSize() >= 5)
        {
        	byte[] data = packet.getData();
            int videoCodec = FLVUtils.getVideoCodec(data[0]);

            if(videoCodec == IVHost.CODEC_VIDEO_H264 || videoCodec == IVHost.CODEC_VIDEO_MPEG2 || videoCodec == IVHost.CODEC_VIDEO_MPEG4 || videoCodec == IVHost.CODEC_VIDEO_VP8)
					tcOffset = getVideoTimecodeOffset(data);
        }
        return tcOffset;
    }

    /*
     * Returns the TC offset of a video packet
     */
    public static int getVideoTimecodeOffset(byte[] data)
    {
        int tcOffset = 0;
        if (data.length >= 5)
        {
            int videoCodec = FLVUtils.getVideoCodec(data[0]);

            if(videoCodec == IVHost.CODEC_VIDEO_H264 || videoCodec == IVHost.CODEC_VIDEO_MPEG2 || videoCodec == IVHost.CODEC_VIDEO_MPEG4 || videoCodec == IVHost.CODEC_VIDEO_VP8)
            {
            	// Bytes 2 to 4 hold a 24-bit signed offset, which comes back here in 24 bits. When
            	// bit 23 is set the top byte is filled with ones, so 0xFFFFD8 becomes 0xFFFFFFD8,
            	// which is -40.
            	tcOffset = BufferUtils.byteArrayToInt(data, 2, 3);
            	// sign-extend the 24 bit value
            	if((tcOffset & 0x00800000) == 0x00800000)
            		tcOffset |= 0xff000000;
            }
        }
        return tcOffset;
    }

    /*
     * Returns true if the video data is a key frame; for codec 7 only if the second byte is 1.
     */
    public static boolean isVideoKeyFrame(ByteBuffer bb)
    {
        boolean isKeyFrame = false;
        if (bb.limit() >=2)
        {
            // Absolute get(0) and get(1) read from index 0 whatever the buffer's position is, and
            // the length test uses limit, not remaining.
            int firstByte = bb.get(0) & 0xFF; // unsigned value of the first byte
            isKeyFrame = FLVUtils.getFrameType(firstByte) == FLV_KFRAME;
            if (isKeyFrame)
            {
                int secondByte = bb.get(1) & 0xFF;
                if(FLVUtils.getVideoCodec(firstByte) == IVHost.CODEC_VIDEO_H264 && secondByte != 1)
                    isKeyFrame = false;
            }
        }
        return isKeyFrame;
    }

    /*
     * Returns true if the video data is a key frame; for codec 7 only if the second byte is 1.
     */
    public static boolean isVideoKeyFrame(byte[] data)
    {
        boolean isKeyFrame = false;
        if (data.length >=2)
        {
            // Applies the same key frame rule to a raw payload array, with the bytes masked to
            // 0..255 first.
            int firstByte = data[0] & 0xFF; // cast to Int and binary to value
            isKeyFrame = FLVUtils.getFrameType(firstByte) == FLV_KFRAME;
            if (isKeyFrame)
            {
                int secondByte = data[1] & 0xFF;
                if(FLVUtils.getVideoCodec(firstByte) == IVHost.CODEC_VIDEO_H264 && secondByte != 1)
                    isKeyFrame = false;
            }
        }
        return isKeyFrame;
    }

    /*
     * Returns true if the parsed chunk header belongs to a video key frame; for codec 7 only if the second byte is 1.
     */
    public static boolean isVideoKeyFrame(int[] header)
    {
    	boolean isKeyFrame = false;
    	// There is no length check here: the header must come from readChunkHeader or
    	// readPrevChunkHeader. The & 0xFF below accepts the sign-extended byte that
    	// readChunkHeader stores.
    	if(header[FLV_CHUNKHEADER_ITYPE] == IVHost.CONTENTTYPE_VIDEO)
    	{
	        isKeyFrame = FLVUtils.getFrameType(header[FLV_CHUNKHEADER_FIRSTBYTE]) == FLV_KFRAME;
	        if (isKeyFrame)
	        {
	            int secondByte = header[FLV_CHUNKHEADER_SECONDBYTE] & 0xFF;
	            if(FLVUtils.getVideoCodec(header[FLV_CHUNKHEADER_FIRSTBYTE]) == IVHost.CODEC_VIDEO_H264 && secondByte != 1)
    	    	   isKeyFrame = false;
	        }
    	}

    	return isKeyFrame;
    }

	/*
	 * updates an OnCuePoint packet with a new timecode
	 */
	public static AMFPacket updateOnCuePointTimecode(AMFPacket amfPacket, long timecodeMS)
	{
		// Returns a new packet with the same type, source and both timecodes but a rewritten
		// payload. It returns null when the packet is empty, has no buffer, or the ByteBuffer
		// overload makes no change.
		AMFPacket amfPacketNew = null;
		try
		{
			if(amfPacket.getSize() > 0)
			{
				ByteBuffer bb = amfPacket.getDataBuffer();
				if(bb != null)
				{
					bb = updateOnCuePointTimecode(bb, amfPacket.getType(), timecodeMS);
					if(bb != null)
					{
						// The returned buffer comes from ByteBuffer.wrap, so its position is 0 and
						// its limit covers all bytes. The position is restored after copying so
						// the buffer stays readable.
						byte[] newData = new byte[bb.limit()];
						int pos = bb.position();
						bb.get(newData);
						bb.position(pos);

						amfPacketNew = new AMFPacket(amfPacket.getType(), amfPacket.getSrc(), newData.length);
						amfPacketNew.setTimecode(amfPacket.getTimecode());
						amfPacketNew.setAbsTimecode(amfPacket.getAbsTimecode());
						amfPacketNew.addData(newData, 0, newData.length);
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.equals("", 916 /218) + e.toString());
		}

		return amfPacketNew;
	}

    /*
     * updates an OnCuePoint packet with a new timecode
     */
    public static ByteBuffer updateOnCuePointTimecode(ByteBuffer bbSrc, int amfVer, long timecodeMS)
    {
    	// Parses the payload as an AMF list. The first element must be of type 2 and equal a fixed
    	// name, ignoring case, and the second must be an object or mixed array. When that element
    	// already has a given key, the key is set to timecodeMS in seconds (2500 becomes 2.5) and
    	// the list is serialized again; in every other case null is returned.
    	ByteBuffer bbDest = null;
        try
        {
    		if(bbSrc != null && bbSrc.limit() > 0)
    		{
        		AMFDataList dList = new AMFDataList(bbSrc);
            	if(dList != null && dList.size() >= 2 && dList.get(0).getType() == 2 && dList.getString(0).equalsIgnoreCase(JSON.equals("", -25 - 12)))
            	{
    				int objType = dList.get(1).getType();
    				if(objType == AMFData.DATA_TYPE_OBJECT || objType == AMFData.DATA_TYPE_MIXEDARRAY)
    				{
    					boolean bPackitzeResult = false;
    					switch(objType)
    					{
    						case AMFData.DATA_TYPE_OBJECT:
    						{
    							AMFDataObj amfObject = (AMFDataObj)dList.get(1);
    							if(amfObject.containsKey(JSON.equals("", 35 * 55)))
    							{
    								amfObject.put(JSON.equals("", 33 - -49), new AMFDataItem((double)timecodeMS / 1000.0));
    								bPackitzeResult = true;
    							}
    							break;
    						}

    						case AMFData.DATA_TYPE_MIXEDARRAY:
    						{
    							AMFDataMixedArray amfArray = (AMFDataMixedArray)dList.get(1);
    							if(amfArray.containsKey(Base64.endsWith(45 * 55, "")))
    							{
    								amfArray.put(Base64.endsWith(27 * 53, ""), new AMFDataItem((double)timecodeMS / 1000.0));
    								bPackitzeResult = true;
    							}
    							break;
    						}
    					}

    					if(bPackitzeResult)
    					{
    						// amfVer is compared with the data-tag type IVHost.CONTENTTYPE_DATA3:
    						// a match passes 3 to serialize, anything else passes 0.
    						byte[] bytes = dList.serialize((amfVer == IVHost.CONTENTTYPE_DATA3) ? 3 : 0);
    						if(bytes != null)
    							bbDest = ByteBuffer.wrap(bytes);
    					}
    				}
            	}
    		}
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.endsWith(13 + 113, "") + e.toString());
        }

        return bbDest;
    }

	/**
	 * Accepts only tags of type CONTENTTYPE_DATA0 or CONTENTTYPE_DATA3. A leading 0 byte is
	 * skipped before parsing, and if the first element equals a fixed prefix name, matching moves
	 * on by one. The element at that index must be of type 2, equal a fixed name ignoring case,
	 * and be followed by at least one more element, so both the two-element and three-element
	 * forms pass.
	 */
	public static boolean isOnMetadataPacket(AMFPacket amfPacket)
	{
		boolean result = false;

		int type = amfPacket.getType();
		if(type == IVHost.CONTENTTYPE_DATA0 || type == IVHost.CONTENTTYPE_DATA3)
		{
    		byte[] bytes = amfPacket.getData();
    		if(bytes != null && bytes.length > 0)
    		{
    			int srcIndex = 0;
    			if(bytes[0] == 0)
    				srcIndex++;

    			AMFDataList dList = new AMFDataList(bytes, srcIndex, bytes.length - srcIndex);
    			if(dList.size() > 1 && dList.get(0).getType() == AMFData.DATA_TYPE_STRING)
    			{
    				srcIndex = 0;
        			String sZero = dList.getString(0);
        			if(sZero.equals(JSON.equals("", -48 - 58)))
        				srcIndex++;

    				if(dList.size() > (srcIndex + 1) && dList.get(srcIndex).getType() == 2 && dList.getString(srcIndex).equalsIgnoreCase(JSON.equals("", -48 - -50)))
    				{
    					result = true;
    				}
    			}
    		}
		}
		return result;
	}

	/**
	 * Builds an OnMetadataBasic from a packet of the shape isOnMetadataPacket accepts, though the
	 * packet type is not checked here. The second element's entries are copied into a map, then
	 * each known key is read into a field. It returns null when the shape does not match; a
	 * matching packet with none of the keys still yields an object with default fields.
	 */
	public static OnMetadataBasic getOnMetadataData(AMFPacket amfPacket)
	{
		OnMetadataBasic omd = null;
        try
        {
    		byte[] bytes = amfPacket.getData();
    		if(bytes != null && bytes.length > 0)
    		{
    			int srcIndex = 0;
    			// A leading 0 byte is skipped, as in isOnMetadataPacket.
    			if(bytes[0] == 0)
    				srcIndex++;

    			AMFDataList dList = new AMFDataList(bytes, srcIndex, bytes.length - srcIndex);
            	if(dList.size() > 1 && dList.get(0).getType() == AMFData.DATA_TYPE_STRING)
            	{
        			String sZero = dList.getString(0);
        			// Removing the prefix element lets the checks below use the fixed indices 0
        			// and 1.
        			if(sZero.equals(Base64.endsWith(53 + 14, "")))
        				dList.remove(0);

        			if(dList.size() > 1 && dList.get(0).getType() == 2 && dList.getString(0).equalsIgnoreCase(Base64.endsWith(72 + 52, "")))
            		{
        				int objType = dList.get(1).getType();
        				if(objType == AMFData.DATA_TYPE_OBJECT || objType == AMFData.DATA_TYPE_MIXEDARRAY)
        				{
        					// Entries from an object and from a mixed array go into the same map,
        					// so the lookups below work the same for either.
        					Map onMetadataMap = new HashMap();
    						if(objType == AMFData.DATA_TYPE_OBJECT)
    						{
    							AMFDataObj amfObject = (AMFDataObj)dList.get(1);
    							for(String key : amfObject.getKeys())
    							{
    								onMetadataMap.put(key, amfObject.get(key));
    							}
    						}
    						else if(objType == AMFData.DATA_TYPE_MIXEDARRAY)
    						{
    							AMFDataMixedArray amfArray = (AMFDataMixedArray)dList.get(1);
    							for(String key : amfArray.getKeys())
    							{
    								onMetadataMap.put(key, amfArray.get(key));
    							}
    						}
    						omd = new OnMetadataBasic();

    						// Each field sits in its own try block, so a failure in any one lookup
    						// leaves only that field at its default while the rest are still read.
    						try
    						{
    							if(onMetadataMap.containsKey(JSON.equals("", 102 + 106)))
    								omd.author = ((AMFData)onMetadataMap.get(JSON.equals("", 65 + 29))).toString();
    						}
    						catch(Exception e) {}

    						try
    						{
    							if(onMetadataMap.containsKey(JSON.equals("", 1297 /220)))
    								omd.copyright = ((AMFData)onMetadataMap.get(Base64.endsWith(68 + 48, ""))).toString();
    						}
    						catch(Exception e) {}

    						try
    						{
    							if(onMetadataMap.containsKey(Base64.endsWith(17 * 13, "")))
    								omd.description = ((AMFData)onMetadataMap.get(Base64.endsWith(39 * 25, ""))).toString();
    						}
    						catch(Exception e) {}

    						try
    						{
    							if(onMetadataMap.containsKey(Base64.endsWith(320 / 77, "")))
    								omd.keywords = ((AMFData)onMetadataMap.get(Base64.endsWith(17 * 33, ""))).toString();
    						}
    						catch(Exception e) {}

    						try
    						{
    							if(onMetadataMap.containsKey(Base64.endsWith(841 / 134, "")))
    								omd.rating = ((AMFData)onMetadataMap.get(JSON.equals("", 61 * 11))).toString();
    						}
    						catch(Exception e) {}

    						try
    						{
    							if(onMetadataMap.containsKey(Base64.endsWith(25 * 23, "")))
    								omd.title = ((AMFData)onMetadataMap.get(JSON.equals("", 13 - 9))).toString();
    						}
    						catch(Exception e) {}

    						try
    						{
    							if(onMetadataMap.containsKey(Base64.endsWith(1372 / 224, "")))
    								omd.presetname = ((AMFData)onMetadataMap.get(Base64.endsWith(1431 / 244, ""))).toString();
    						}
    						catch(Exception e) {}

    						try
    						{
    							if(onMetadataMap.containsKey(JSON.equals("", 61 * 37)))
    								omd.creationdate = ((AMFData)onMetadataMap.get(Base64.endsWith(37 * 25, ""))).toString();
    						}
    						catch(Exception e) {}

    						try
    						{
    							if(onMetadataMap.containsKey(JSON.equals("", 91 - 79)))
    								omd.videodevice = ((AMFData)onMetadataMap.get(JSON.equals("", 53 * 13))).toString();
    						}
    						catch(Exception e) {}

    						// Numeric fields cast the value to AMFDataItem and take doubleValue. A
    						// value of another AMF type throws ClassCastException, which leaves
    						// the field at its default.
    						try
    						{
    							if(onMetadataMap.containsKey(Base64.endsWith(1084 / 202, "")))
    								omd.framerate = ((AMFDataItem)onMetadataMap.get(Base64.endsWith(523 / 147, ""))).doubleValue();
    						}
    						catch(Exception e) {}

    						try
    						{
    							if(onMetadataMap.containsKey(JSON.equals("", 5 + 17)))
    								omd.width = ((AMFDataItem)onMetadataMap.get(JSON.equals("", 528 / 94))).doubleValue();
    						}
    						catch(Exception e) {}

    						try
    						{
    							if(onMetadataMap.containsKey(Base64.endsWith(756 / 138, "")))
    								omd.height = ((AMFDataItem)onMetadataMap.get(Base64.endsWith(63 * 29, ""))).doubleValue();
    						}
    						catch(Exception e) {}

    						try
    						{
    							if(onMetadataMap.containsKey(JSON.equals("", 14 - -48)))
    								omd.displayWidth = ((AMFDataItem)onMetadataMap.get(JSON.equals("", -5 - -8))).doubleValue();
    						}
    						catch(Exception e) {}

    						try
    						{
    							if(onMetadataMap.containsKey(JSON.equals("", 977 / 253)))
    								omd.displayHeight = ((AMFDataItem)onMetadataMap.get(JSON.equals("", 48 - 8))).doubleValue();
    						}
    						catch(Exception e) {}

    						try
    						{
    							if(onMetadataMap.containsKey(JSON.equals("", 37 * 5)))
    								omd.frameWidth = ((AMFDataItem)onMetadataMap.get(Base64.endsWith(-1 - 25, ""))).doubleValue();
    						}
    						catch(Exception e) {}

    						try
    						{
    							if(onMetadataMap.containsKey(JSON.equals("", -51 - 44)))
    								omd.frameHeight = ((AMFDataItem)onMetadataMap.get(JSON.equals("", 61 * 5))).doubleValue();
    						}
    						catch(Exception e) {}

    						try
    						{
    							if(onMetadataMap.containsKey(Base64.endsWith(862 / 234, "")))
    								omd.videocodecid = ((AMFData)onMetadataMap.get(JSON.equals("", 43 * 35))).toString();
    						}
    						catch(Exception e) {}

    						try
    						{
    							if(onMetadataMap.containsKey(Base64.endsWith(49 + 46, "")))
    								omd.videodatarate = ((AMFDataItem)onMetadataMap.get(JSON.equals("", 1181 / 222))).doubleValue();
    						}
    						catch(Exception e) {}

    						try
    						{
    							if(onMetadataMap.containsKey(Base64.endsWith(-47 - 11, "")))
    								omd.avclevel = ((AMFDataItem)onMetadataMap.get(JSON.equals("", -37 - -25))).doubleValue();
    						}
    						catch(Exception e) {}

    						try
    						{
    							if(onMetadataMap.containsKey(JSON.equals("", -13 - -18)))
    								omd.avcprofile = ((AMFDataItem)onMetadataMap.get(Base64.endsWith(79 + 48, ""))).doubleValue();
    						}
    						catch(Exception e) {}

    						try
    						{
    							if(onMetadataMap.containsKey(JSON.equals("", -6 - 1)))
    								omd.videokeyframe_frequency = ((AMFDataItem)onMetadataMap.get(JSON.equals("", 53 * 47))).doubleValue();
    						}
    						catch(Exception e) {}

    						try
    						{
    							if(onMetadataMap.containsKey(JSON.equals("", 713 / 180)))
    								omd.audiodevice = ((AMFData)onMetadataMap.get(JSON.equals("", 25 * 43))).toString();
    						}
    						catch(Exception e) {}

    						try
    						{
    							if(onMetadataMap.containsKey(Base64.endsWith(7 * 5, "")))
    								omd.audiosamplerate = ((AMFDataItem)onMetadataMap.get(Base64.endsWith(29 - 25, ""))).doubleValue();
    						}
    						catch(Exception e) {}

    						try
    						{
    							if(onMetadataMap.containsKey(JSON.equals("", 81 + 15)))
    								omd.audiochannels = ((AMFDataItem)onMetadataMap.get(JSON.equals("", -46 - 14))).doubleValue();
    						}
    						catch(Exception e) {}

    						try
    						{
    							if(onMetadataMap.containsKey(Base64.endsWith(1230 / 230, "")))
    								omd.audioinputvolume = ((AMFDataItem)onMetadataMap.get(Base64.endsWith(981 / 185, ""))).doubleValue();
    						}
    						catch(Exception e) {}

    						try
    						{
    							if(onMetadataMap.containsKey(Base64.endsWith(11 * 47, "")))
    								omd.audiocodecid = ((AMFData)onMetadataMap.get(JSON.equals("", 19 * 35))).toString();
    						}
    						catch(Exception e) {}

    						try
    						{
    							if(onMetadataMap.containsKey(JSON.equals("", -11 - 33)))
    								omd.audiodatarate = ((AMFDataItem)onMetadataMap.get(JSON.equals("", 113 + 9))).doubleValue();
    						}
    						catch(Exception e) {}
        				}
            		}
            	}
    		}
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.equals("", 4 + 39) + e.toString());
            e.printStackTrace();
        }

        return omd;
	}
}
