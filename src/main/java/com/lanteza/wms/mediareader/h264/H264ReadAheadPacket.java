/*
 * Holds one sample's location in the media file (type, sample number, file offset, size, desc)
 * plus where its bytes end up once a read-ahead fills a shared buffer. H264ReadAheadRequest.run
 * sets buffer, boffset and isAfterTrigger, and getReadAheadPacket may hand out a clone that points
 * at separate bytes.
 */
package com.lanteza.wms.mediareader.h264;

import com.lanteza.util.Base64;

public class H264ReadAheadPacket {
   public int type = -1;
   public long sample = -1L;
   public long foffset = -1L;
   public long size = 0L;
   public long desc = 0L;
   
   /**
    * Stays -1 until a read-ahead run assigns the packet's start position inside the shared buffer.
    */
   public int boffset = -1;
   public boolean isAfterTrigger = false;
   
   public byte[] buffer = null;

   public H264ReadAheadPacket()
   {
	   
   }
   
   public H264ReadAheadPacket(int type, long sample, long foffset, long size, long desc)
   {
	   this.type=type;
	   this.sample=sample;
	   this.foffset=foffset;
	   this.size=size;
	   this.desc=desc;
   }
   
   /**
    * Shallow copy: the clone gets the same buffer array reference, so reassigning its buffer
    * leaves this packet alone, but writing into the array affects both.
    */
   public H264ReadAheadPacket clone()
   {
	   H264ReadAheadPacket np = new H264ReadAheadPacket();
	   np.type=type;
	   np.sample=sample;
	   np.foffset=foffset;
	   np.size=size;
	   np.desc=desc;
	   np.boffset=boffset;
	   np.isAfterTrigger=isAfterTrigger;
	   np.buffer=buffer;
	   return np;
   }
   
   public byte[] getBuffer()
   {
	   return buffer;
   }
   
   public int getBufferOffet()
   {
	   return boffset;
   }   
   
   public boolean isAfterTrigger()
   {
	   return isAfterTrigger;
   }
   
   public long getSize()
   {
	   return size;
   }
   
   public long getSampleDesc()
   {
	   return desc;
   }
   
   @Override
   public String toString() {
      return String.format(Base64.endsWith(89 + 46, ""),sample,type,size,foffset,boffset,desc,isAfterTrigger);
   }
   
}
