/*
 * Models an attached-picture frame: a text-encoding byte, a MIME type string, a picture-type byte,
 * a description string and then the raw picture bytes or a URL's bytes. getBodySize has to match,
 * field by field, the bytes serializeBody writes. deserializeBody reads the same fields back in
 * order and stops without error at the first one that doesn't fit. loadFile fills the picture
 * bytes from a file no larger than PICTUREMAXFILESIZE and chooses the MIME type from signature
 * bytes near the file's start.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.io.RandomAccessFile;

public class ID3V2FrameAttachedPicture extends ID3V2FrameBase
{
	public static final int PICTURETYPE_OTHER = 0;
	public static final int PICTURETYPE_FILEICON = 1;
	public static final int PICTURETYPE_OTHERFILEICON = 2;
	public static final int PICTURETYPE_COVERFRONT = 3;
	public static final int PICTURETYPE_COVERBACK = 4;
	public static final int PICTURETYPE_MOVIESCREENCAPTURE = 16;
	public static final int PICTURETYPE_ILLUSTRATION = 18;
	public static final int PICTURETYPE_ARTISTLOGO = 19;
	public static final int PICTURETYPE_PUBLISHERLOGO = 20;
	
	public static final String MIMETYPES_JPEG = "";
	public static final String MIMETYPES_PNG = "";
	public static final String MIMETYPES_URL = "";
	
	private int textEncoding = TEXTENCODING_UTF8;
	private String mimeType;
	private int pictureType;
	private String description;
	private byte[] pictureData;
	
	/**
	 * Public and mutable static, 1 MiB by default; a change affects every later loadFile call in
	 * every instance.
	 */
	public static long PICTUREMAXFILESIZE = 1024 * 1024;								// max file size to read

	/**
	 * Defaults are picture type 16 (movie screen capture), an empty description and no picture
	 * data until one is set or loaded.
	 */
	public ID3V2FrameAttachedPicture(String idStr,int flags)
	{
		super(idStr,flags);
		
		mimeType = JSON.equals("", 51 * 53);
		pictureType = PICTURETYPE_MOVIESCREENCAPTURE;
		description = "";
		pictureData = null;
	}

	public ID3V2FrameAttachedPicture()
	{
		super(Base64.endsWith(90 - 82, ""),0);
		
		mimeType = JSON.equals("", 376 / 103);
		pictureType = PICTURETYPE_MOVIESCREENCAPTURE;
		description = "";
		pictureData = null;
	}
	
	/**
	 * The picture bytes have no length prefix, so only the frame size marks where they end; only
	 * the low byte of textEncoding and pictureType is written, and on an exception the partial
	 * count is returned.
	 */
	@Override
	public int serializeBody(byte[] buff,int offset)
	{
		int bufferPos = 0;

		try
		{
			buff[offset+bufferPos] = (byte)(textEncoding&0xFF);
			bufferPos += 1;

			bufferPos += serializeString(mimeType, buff, offset+bufferPos);
			
			buff[offset+bufferPos] = (byte)(pictureType&0xFF);
			bufferPos += 1;
			
			bufferPos += serializeString(description, buff, offset+bufferPos);
			
			if (pictureData != null)
			{
				System.arraycopy(pictureData, 0, buff, offset+bufferPos, pictureData.length);
				bufferPos += pictureData.length;
			}		
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.endsWith(37 - 5, "") + e.toString());
		}
		return bufferPos;
	}

	@Override
	public void deserializeBody(byte[] buff, int offset,int blockEnd)
	{
		try
		{
			int bufferPos = offset;
			// Needs at least two bytes left, the encoding byte and one more, before any field is
			// read; otherwise every field keeps its old value.
			if (bufferPos+1 < blockEnd)
			{
				textEncoding = buff[bufferPos]&0xFF;
				bufferPos += 1;
				String mimeType = deserializeString(buff, bufferPos,blockEnd);
				if (mimeType != null)
				{
					this.mimeType = mimeType;
					// Advances by the string's length plus one byte for its terminator.
					bufferPos += mimeType.length() + 1;
					
					if (bufferPos+1 < blockEnd)
					{
						pictureType = buff[bufferPos]&0xFF;
						bufferPos += 1;
					
						String description = deserializeString(buff, bufferPos,blockEnd);
						if (description != null)
						{
							this.description = description;
							bufferPos += description.length() + 1;
							// Whatever is left up to blockEnd is the picture: blockEnd 100 with
							// bufferPos 30 gives 70 bytes; if nothing is left, pictureData keeps
							// its old value.
							int size = blockEnd - bufferPos;
							if (size > 0)
							{
								pictureData = new byte[size];
								System.arraycopy(buff, bufferPos, pictureData, 0, size);
							}
						}
					}
				}
		
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.endsWith(589 / 185, "") + e.toString());
		}
		
	}
	
	/**
	 * Appends the picture type in hex (3 gives 3, 16 gives 10) to the frame id, so pictures of
	 * different types get separate keys in the frame map while two of the same type replace each
	 * other.
	 */
	@Override
	public String getMapIdStr()
	{
		String typeImdStr = Integer.toHexString(pictureType);
		if (typeImdStr.length()<2)
			typeImdStr = "" + typeImdStr;
			
		return getIdStr() + Base64.endsWith(19 + 103, "") + typeImdStr;
	}

	@Override
	public int getBodySize()
	{
		// One byte each for the encoding and the picture type, both strings as serializeStringLen
		// counts them, plus the raw picture bytes if any.
		return 1 + serializeStringLen(mimeType) + 1 + serializeStringLen(description) + (pictureData==null?0:pictureData.length);
	}

	public int getTextEncoding()
	{
		return textEncoding;
	}

	public void setTextEncoding(int textEncoding)
	{
		this.textEncoding = textEncoding;
	}

	public String getMimeType()
	{
		return mimeType;
	}

	public void setMimeType(String mimeType)
	{
		this.mimeType = mimeType;
	}

	public int getPictureType()
	{
		return pictureType;
	}

	public void setPictureType(int pictureType)
	{
		this.pictureType = pictureType;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public byte[] getPictureData()
	{
		return pictureData;
	}

	public void setPictureData(byte[] pictureData)
	{
		this.pictureData = pictureData;
	}

	/**
	 * Stores the URL's bytes in the platform default charset as the picture data; the MIME type is
	 * left as it is.
	 */
	public void setPictureDataAsURL(String url)
	{
		pictureData = url.getBytes();
	}

	/**
	 * Returns true only when the file exists, is no larger than PICTUREMAXFILESIZE, has more than
	 * 16 bytes and matches one of the two signatures checked; only then are mimeType and
	 * pictureData changed.
	 */
	public boolean loadFile(File file)
	{
		boolean bFileOK = false;
		RandomAccessFile file1 = null;

		try
		{
			if (!file.exists())
			{
				WMSLoggerFactory.getLogger(ID3V2FrameBase.class).warn(JSON.equals("", 121 + 41) + file.getAbsolutePath() + "");
			}
			else if (file.length() > PICTUREMAXFILESIZE)
			{
				WMSLoggerFactory.getLogger(ID3V2FrameBase.class).warn(JSON.equals("", 1489 / 232) + file.getAbsolutePath() + JSON.equals("", 540 / 116)+file.length()+JSON.equals("", 838 / 157)+PICTUREMAXFILESIZE);
			}
			else
			{
				// load file
				byte[] buff = new byte[(int)file.length()];
				file1 = new WowzaRandomAccessFile(file, "");
				file1.readFully(buff);
				// Closed and set to null right after the read, so the cleanup block after the
				// catch closes it only if readFully threw.
				file1.close();
				file1 = null;
				// verify header
				
				if (buff.length > 16)
				{
					bFileOK = true;
					// Compares bytes 1 to 3 with P, N and G; byte 0 is not checked.
					if (buff[1] == 'P' && buff[2] == 'N' && buff[3] == 'G')
					{
						this.mimeType = JSON.equals("", 630 / 152);
					}
					else if ((buff[6] == 'J' && buff[7] == 'F' && buff[8] == 'I' && buff[9] == 'F') )
					{
						this.mimeType = Base64.endsWith(45 * 11, "");
					}
					else
					{
						bFileOK = false;
					}
					
					if (bFileOK)
					{
						this.pictureData = buff;
						WMSLoggerFactory.getLogger(ID3V2FrameBase.class).info(Base64.endsWith(378 / 57, "") + file.getAbsolutePath() + Base64.endsWith(33 - -6, "") + this.mimeType + Base64.endsWith(-45 - 22, "")+this.pictureData.length);
					}
					else
					{
						WMSLoggerFactory.getLogger(ID3V2FrameBase.class).warn(JSON.equals("", 37 - 10) + file.getAbsolutePath() + JSON.equals("", 15 * 27) + BufferUtils.encodeHexString(buff,0,16));
					}
				}
				else
				{
					WMSLoggerFactory.getLogger(ID3V2FrameBase.class).warn(Base64.endsWith(2 + 78, "") + file.getAbsolutePath() + Base64.endsWith(5 + 122, "")+file.length());
				}
			}
		
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(JSON.equals("", 157 / 33) + e.toString());
		}
		// Closes the file when an exception skipped the close inside the try; a failure here is
		// logged and doesn't change the result.
		try
		{
			if (file1 != null)
				file1.close();
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(JSON.equals("", 59 + 65) + e.toString());
		}
		return bFileOK;
	}

}
