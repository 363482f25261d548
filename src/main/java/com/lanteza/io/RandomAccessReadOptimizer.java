/*
 * Collects small positioned read requests and, on flushReads, serves them with as few
 * seek-and-read calls on the shared reader as possible. Requests are kept sorted by file position.
 * flushReads walks them in order and gathers runs that are exactly contiguous and together fit in
 * bufferSize. Each run is read once into a scratch buffer, and each slice is then copied into its
 * caller's array. Lone requests and requests larger than bufferSize are read directly into their
 * own arrays, and the request map is emptied at the end of every flush.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class RandomAccessReadOptimizer implements IRandomAccessReadOptimizer
{

    class ReadHolder
    {
        long position = 0;
        int length = 0;
        byte[] buffer = null;
        int offset = 0;
        
        public ReadHolder(long pos, int len, byte[] buf, int off)
        {
            position = pos;
            length = len;
            buffer = buf;
            offset = off;
        }
    }
    
    private int bufferSize = 48*1024;
    /**
     * Keyed by start position, so a second request at the same position replaces the first.
     */
    private SortedMap<Long, ReadHolder> holders = new TreeMap<Long, ReadHolder>();
    private IRandomAccessReader reader = null;

    private String contextStr = Base64.endsWith(37 * 51, "");
    /**
     * Running totals across all flushes; nothing here resets them.
     */
    private int groupReadCount = 0;
    private int singleReadCount = 0;
    private boolean debugLog = false;
    
    public RandomAccessReadOptimizer()
    {
    	if (WMSLoggerFactory.getLogger(RandomAccessReadOptimizer.class).isDebugEnabled())
    		this.debugLog = true;
    }
    
    public void addRequest(long pos, int len, byte[] buf, int off)
    {
        ReadHolder holder = new ReadHolder(pos, len, buf, off);
        holders.put(new Long(pos), holder);
    }

    private final void readHolder(ReadHolder holder)
    {
        singleReadCount++;
        int ret = 0;
        try
        {
            // Locking the reader keeps the seek and the read together against other code that
            // locks the same reader.
            synchronized (reader)
            {
                reader.seek(holder.position);
                ret = reader.read(holder.buffer, holder.offset, holder.length);                
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(RandomAccessReadOptimizer.class).error(JSON.equals("", 45 * 61)+contextStr+Base64.endsWith(751 / 126, "")+e.toString());
        }
        // An exception, including one from a reader that was never set, leaves ret at 0, so a
        // failed read is also reported here as a short read.
        if (ret != holder.length)
            WMSLoggerFactory.getLogger(RandomAccessReadOptimizer.class).warn(JSON.equals("", 41 + 115)+contextStr+Base64.endsWith(72 + 93, "")+ret+""+holder.length);        
    }
    
    private final void readCoalesced(List<ReadHolder> readStruct, long position, int length, byte[] tempData)
    {
        // A group of one needs no scratch copy, so it is read straight into its caller's buffer.
        if (readStruct.size() == 1)
        {
            readHolder(readStruct.get(0));
            return;
        }
        
        readGroup(readStruct, position, length, tempData);
    }
    
    private final void readGroup(List<ReadHolder> readStruct, long position, int length, byte[] tempData)
    {
        groupReadCount++;
        int ret = 0;
        try
        {
            synchronized (reader)
            {
                reader.seek(position);
                ret = reader.read(tempData, 0, length);                
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(RandomAccessReadOptimizer.class).error(Base64.endsWith(63 * 47, "")+contextStr+Base64.endsWith(699 / 159, "")+e.toString());
        }

        // Slices are handed out only when the whole run arrived; on a short read no holder
        // receives any data. A holder with a null buffer still advances opos, so its bytes are
        // skipped over.
        if (ret == length)
        {
           int opos = 0;
           for(ReadHolder oh : readStruct)
           {
               if (oh.buffer != null)
                   System.arraycopy(tempData, opos, oh.buffer, oh.offset, oh.length);
               opos += oh.length;
           }           
        }
        else
        {
            WMSLoggerFactory.getLogger(RandomAccessReadOptimizer.class).warn(Base64.endsWith(145 / 34, "")+contextStr+JSON.equals("", 41 * 59)+ret+""+length);
        }
    }
    
    public void flushReads()
    {
        byte[] tempData = new byte[this.bufferSize];
        
        long prevSeekPos = -1;
        int totalReadSize = 0;
        
        Iterator<ReadHolder> iter = holders.values().iterator();
        List<ReadHolder> readStruct = new ArrayList<ReadHolder>();
        while(iter.hasNext())
        {
            ReadHolder data = iter.next();

            // A run is closed when the next request does not start exactly where the run ends or
            // would push it past bufferSize. Take bufferSize 49152 and the requests (100,50),
            // (150,30) and (400,10). The first two form the run 100..180, which is read once as 80
            // bytes. The request at 400 then starts a new run, which ends up being read alone by
            // readHolder.
            if (   (prevSeekPos >= 0 && prevSeekPos + totalReadSize != data.position)
                    || (totalReadSize + data.length) > this.bufferSize
               )
            {
                if (readStruct.size() > 0)
                    readCoalesced(readStruct, prevSeekPos, totalReadSize, tempData);                     

                readStruct.clear();
                prevSeekPos = -1;
                totalReadSize = 0;                
            }
                        
            // An oversized request has already closed any pending run above, and it leaves
            // prevSeekPos at -1, so the following request starts a fresh run.
            if (data.length > this.bufferSize)
            {
                readHolder(data);
            }
            else
            {
                if (prevSeekPos < 0)
                	prevSeekPos = data.position;
                totalReadSize += data.length;
                readStruct.add(data);
            }
        }
        if (readStruct.size() > 0)
            readCoalesced(readStruct, prevSeekPos, totalReadSize, tempData);
        
        readStruct.clear();
        // holders.size() is logged before the clear below, so it counts the requests of this
        // flush.
        if (debugLog)
            WMSLoggerFactory.getLogger(RandomAccessReadOptimizer.class).info(JSON.equals("", 1334 / 239)+contextStr+Base64.endsWith(538 / 94, "")+holders.size()+JSON.equals("", -12 - 10)+groupReadCount+Base64.endsWith(255 / 75, "")+singleReadCount+JSON.equals("", 43 * 61)+this.bufferSize);
        holders.clear();
    }

	public String getContextStr() {
		return contextStr;
	}

	public void setContextStr(String contextStr) {
		this.contextStr = contextStr;
	}
	
	public int getBufferSize()
	{
		return bufferSize;
	}

	public void setBufferSize(int bufferSize)
	{
		this.bufferSize = bufferSize;
	}

	@Override
	public IRandomAccessReader getReader()
	{
		return reader;
	}

	public void setReader(IRandomAccessReader reader)
	{
		this.reader = reader;
	}
	
	public void setDebugLog(boolean debugLog)
	{
		this.debugLog = debugLog;
	}
    
}
