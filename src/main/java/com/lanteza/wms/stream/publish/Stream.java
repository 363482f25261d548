/*
 * Publishes one named output stream by playing a list of source items in order on a worker thread.
 * The factory methods create a Publisher and call open, which publishes the name; the first play
 * or addToPlaylist call starts the thread that runs run(). Each pass of run picks an item,
 * startItem builds an IPublishingProvider for it, chosen by the item's start value, and
 * provider.play is polled until it returns false, after which the loop moves on and wraps when
 * repeat is set. The lock object guards the playlist, current and next items, provider, publisher
 * and closed flag, while listeners have their own monitor and are called outside lock. close only
 * sets a flag; the worker then tears down, closes the provider and unpublishes.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Stream
    implements Runnable
{
	/**
	 * When true, startItem writes an info log line each time it switches to an item.
	 */
	private boolean switchLog = true;
    private Publisher publisher = null;
    private IPublishingProvider provider = null;
    private String name = null;
    private boolean closed = false;
    private Thread thread = null;
    private boolean running = false;
    /**
     * Items in play order; add and remove methods keep each item's index equal to its list
     * position, and run, next and previous step by that index. Set to null when run finishes.
     */
    private List<PlaylistItem> playlist = new ArrayList<PlaylistItem>();
    /**
     * Item the worker is playing; null before the first start, and after the list ends when repeat
     * is off.
     */
    private PlaylistItem currentItem = null;
    /**
     * Item requested by play(int), next or previous; run takes it ahead of normal order on its
     * next pass and clears it.
     */
    private PlaylistItem nextItem = null;
    private boolean repeat = true;
    /**
     * Milliseconds the worker sleeps between polls; open may replace the default of 75 from the
     * stream properties.
     */
    private int pollingInterval = 75;
    /**
     * Monitor shared by the worker thread and callers for all playlist and provider state.
     */
    private Object lock = new Object();
    private List<IStreamActionNotify> listeners = new ArrayList<IStreamActionNotify>();
    /**
     * True until the worker first reaches a play; a flushing play resets it so a non-repeating
     * list can start again from its head.
     */
    private boolean firstPlay = true;
    private boolean sendOnMetadata = false;
    private boolean timesInMilliseconds = false;
    /**
     * Passed unchanged to each live provider.
     */
    private long startOnPreviousBufferTime = 4100;
    private boolean startOnPreviousKeyFrame = false;
    /**
     * Milliseconds added to the publisher's highest timecode when an item starts, but only when
     * that timecode is above zero.
     */
    private int timeOffsetBetweenItems = 0;
    /**
     * Passed to each live provider; exposed through the isMoveToNextIfLiveStreamMissing accessors.
     */
    private boolean stopIfStreamMissing = true;

    /**
     * Delegates to the four-argument overload, passing the value returned by JSON.equals for these
     * arguments as the instance name.
     */
    public static Stream createInstance(IVHost vhost, String appName, String streamName)
    {
        return createInstance(vhost, appName, JSON.equals("", 89 - 5), streamName);
    }
    
    /**
     * Returns null when Publisher.createInstance returns null; otherwise the Stream is already
     * published but no thread runs until an item is added.
     */
    public static Stream createInstance(IVHost vhost, String appName, String appInstName, String streamName)
    {
        Stream stream = null;
        Publisher publisher = Publisher.createInstance(vhost, appName, appInstName);
        if (publisher != null)
        {
        	stream = new Stream();
            stream.open(publisher, streamName);
        }
        return stream;
    }
    
    /**
     * Lets callers hold the internal monitor across several calls; while held, the worker cannot
     * change current item or provider.
     */
    public Object getLock() {
    	return this.lock;
    }
    
    /**
     * Same as the vhost overload but builds the Publisher from an existing application instance.
     */
    public static Stream createInstance(IApplicationInstance appInstance, String streamName)
    {
        Stream stream = null;
        Publisher publisher = Publisher.createInstance(appInstance);
        if (publisher != null)
        {
        	stream = new Stream();
            stream.open(publisher, streamName);
        }
        return stream;
    }

    private final void open(Publisher publisher, String name)
    {
        // Reads an integer stream property, falling back to the current 75 ms; open must run
        // before any play because startItem and run need the publisher.
        this.pollingInterval = publisher.getAppInstance().getStreamProperties().getPropertyInt(Base64.endsWith(21 * 59, ""), this.pollingInterval);
        
    	this.name = name;
        this.publisher = publisher;
        this.publisher.publish(this.name);
    }

    /**
     * Each pass chooses an item under lock, notifies stop of the replaced item, exits if closed,
     * sleeps if nothing to play, starts a new item when one was chosen, then calls provider.play
     * once; false means the item ended and the playlist advances.
     */
    public void run()
    {
        try
        {
            while (true)
            {
                PlaylistItem nextPlaylistItem = null;
                PlaylistItem lastPlaylistItem = null;
                boolean play = true;
                // A requested nextItem wins; otherwise, with nothing playing, the head of the
                // playlist starts unless a non-repeating list has already been played once.
                // Example: 3 items, repeat off, last item ended so currentItem is null and
                // firstPlay false, so play is false and the loop idles.
                synchronized (lock)
                {
                    if (nextItem != null)
                    {
                        play = true;
                        nextPlaylistItem = nextItem;
                        lastPlaylistItem = currentItem;
                        currentItem = nextPlaylistItem;
                        nextItem = null;
                    }
                    else if (currentItem == null)
                    {
                    	if (playlist.size() > 0)
                    	{
	                    	// firstPlay lets the very first start happen even when repeat is off.
	                    	if (!firstPlay && !repeat)
			                    play = false;
			            	else
	                    	{
                            	play = true;
                            	nextPlaylistItem = playlist.get(0);
	                            lastPlaylistItem = currentItem;
	                            currentItem = nextPlaylistItem;
	                    	}
	                    }
	                    else
			            	play = false;
                    }
                }

                // Listeners get the stop for the replaced item before startItem sends the start
                // for the new one.
                if(lastPlaylistItem != null)
                	notifyStop(lastPlaylistItem);
                
                if (closed)
                    break;
                else if (!play)
                {
                    Thread.sleep(pollingInterval);
                    continue;
                }
                else if (nextPlaylistItem != null)
                {
                    startItem(nextPlaylistItem);
                }
                // Cleared after the first pass that reaches here, so later list ends honour
                // repeat.
                firstPlay = false;
                
                IPublishingProvider _provider = null;
                Publisher _publisher = null;
                
                // Re-checks closed and snapshots provider and publisher under lock so
                // provider.play runs without holding the monitor.
                synchronized(lock)
                {
                	if(closed)
                		break;
                	_provider = this.provider;
                	_publisher = this.publisher;
                }

                // Provider is null when startItem found no publisher; the loop waits rather than
                // spinning.
                if (_publisher == null || _provider == null)
                {
                    Thread.sleep(pollingInterval);
                    continue;
                }

                // True means the provider still has data, so the loop sleeps one interval and
                // polls again.
                boolean didPlay = _provider.play(_publisher);
                if (!didPlay)
                {
                    PlaylistItem startItem = null;
                    PlaylistItem stopItem = null;
                	synchronized (lock)
                    {
                		if(currentItem != null)
                		{
	                        // Relies on index matching position. Example: 3 items and current
	                        // index 2 gives 3, which is past the end, so it wraps to item 0 with
	                        // repeat on, or clears currentItem and idles with repeat off.
	                        int nextItemIndex = currentItem.getIndex() + 1;
	                        if (nextItemIndex >= playlist.size())
	                        {
	                            if (playlist.size() > 0 && repeat)
	                            {
	                                startItem = playlist.get(0);
	                                stopItem = currentItem;
	                                currentItem = startItem;
	                            }
	                            else
	                            {
	                                stopItem = currentItem;
	                                currentItem = null;
	                            }
	                        }
	                        else
	                        {
	                            startItem = playlist.get(nextItemIndex);
	                            stopItem = currentItem;
	                            currentItem = startItem;
	                        }
                		}
                    }
                	
                	// Notifications and startItem run after the lock is released, since startItem
                	// takes the lock itself.
                	if(stopItem != null)
                		notifyStop(stopItem);
                	if(startItem != null) {
                		startItem(startItem);
                	}
                }
                else
                    Thread.sleep(pollingInterval);
            }
        }
        catch (InterruptedException e)
        {
            // An interrupt ends the loop the same way as close.
            closed = true;
        }
        
        // Teardown snapshots and clears all shared state under lock, then closes the provider and
        // unpublishes outside it; running becoming false is what closeAndWait waits for.
        IPublishingProvider _provider = null;
        Publisher _publisher = null;
        synchronized(lock) {
        	_provider = this.provider;
        	_publisher = this.publisher;
        	this.playlist.clear();
        	this.provider = null;
        	this.publisher = null;
        	this.playlist = null;
        	this.running = false;
        }

        if(_provider!=null)
        {
        	_provider.close();
        }
        
        if(_publisher!= null)
        {
            _publisher.unpublish();
            _publisher.close();
        }
    }
    
    /**
     * Returns a copy so callers can iterate without the lock; the items in it are the same objects
     * the worker uses.
     */
    public List<PlaylistItem> getPlaylist()
    {
    	List<PlaylistItem> list = new ArrayList<PlaylistItem>();
    	synchronized(lock) {
    		list.addAll(this.playlist);
    	}
    	return list;
    }
    
    public PlaylistItem getCurrentItem()
    {
    	PlaylistItem item = null;
    	synchronized(lock) {
    		item = this.currentItem;
    	}
    	return item;
    }

    /**
     * Appends one item and returns false only when closed. With flush, the list is emptied, the
     * playing item gets a stop notification and firstPlay resets so the new list starts even with
     * repeat off.
     */
    public boolean play(String liveStreamName, int inPointSec, int outPointSec, boolean flush)
    {
        PlaylistItem flushCurrentItem = null;
        boolean createThread = false;
        
        synchronized(lock)
        {
            if(closed)
                return false;
            if(flush)
            {
                this.playlist.clear();
                flushCurrentItem = this.currentItem;
            	this.currentItem = null;
                this.firstPlay = true;
            }

            // The new item's index equals the old size, matching its position at the end.
            int index = playlist.size();
            PlaylistItem item = new PlaylistItem(liveStreamName, inPointSec, outPointSec, index);
            this.playlist.add(item);
            
	        // Only one worker thread is ever created per Stream; later calls just feed the running
	        // loop.
	        if(this.thread == null)
	        {
	            this.thread = new Thread(this);
	            this.running = true;
	            createThread = true;
	        }
        }
        
        // Stop notification and thread start happen after the monitor is released.
        if(flushCurrentItem != null)
        	notifyStop(flushCurrentItem);
        if(createThread)
        	this.thread.start();
        return true;
    }

    
    /**
     * Inserts at a position clamped to 0..size, for example 10 into a 3-item list becomes 3, an
     * append. Returns false only when closed.
     */
    public boolean addToPlaylist(int index, String liveStreamName, int inPointSec, int outPointSec)
    {
        boolean createThread = false;
        
        synchronized(lock)
        {
            if(closed)
                return false;
            
            if (index < 0)
            	index = 0;
            else if (index > playlist.size())
            	index = playlist.size();
            
            PlaylistItem item = new PlaylistItem(liveStreamName, inPointSec, outPointSec, index);
            playlist.add(index, item);
            int len = playlist.size();
            // Renumbers every item from the insertion point on; the playing item is renumbered too
            // because it is the same object, so run still advances correctly.
            for(int i=index; i<len; i++)
            	playlist.get(i).setIndex(i);
            
	        if(this.thread == null)
	        {
	            this.thread = new Thread(this);
	            this.running = true;
	            createThread = true;
	        }
        }

        if(createThread)
        	this.thread.start();
        return true;
    }
    
    /**
     * Inserts right after the first item named afterLiveStreamName and returns false, without
     * starting a thread, when no item has that name.
     */
    public boolean addToPlaylist(String afterLiveStreamName, String liveStreamName, int inPointSec, int outPointSec)
    {
        boolean createThread = false;
        boolean ret = false;
        
        synchronized(lock)
        {
        	int len = playlist.size();
        	int index = 0;
        	// Linear scan that stops at the first match, so with duplicate names the new item goes
        	// after the earliest one.
        	while(index < len && !playlist.get(index).getName().equals(afterLiveStreamName))
        		index++;
        	
        	if(index < len)
        	{
        		index = index + 1;
	            PlaylistItem item = new PlaylistItem(liveStreamName, inPointSec, outPointSec, index);
	            playlist.add(index, item);
	            ret = true;
	            for(int i=index; i<playlist.size(); i++)
	            	playlist.get(i).setIndex(i);

	            if(this.thread == null)
		        {
		            this.thread = new Thread(this);
		            this.running = true;
		            createThread = true;
		        }		        
        	}
        }
        
        if(createThread)
        	this.thread.start();
        return ret;
    }
    
    /**
     * Refuses to remove the playing or requested item and logs a warning with its index and name;
     * an index at or past the size logs a warning with the size. Returns true only when an item
     * was removed.
     */
    public boolean removeFromPlaylist(int index)
    {
    	boolean ret = false;
        
        synchronized(lock)
        {
        	int curIndex = (this.currentItem == null ? -1 : this.currentItem.getIndex());
        	int nextIndex = (this.nextItem == null ? -1 : this.nextItem.getIndex());
        	
        	if(index < playlist.size())
            {
            	PlaylistItem item = playlist.get(index);
        		// Compares indexes, which is only sound because indexes are kept equal to
        		// positions.
        		if(index == curIndex || index == nextIndex)
        		{
        			WMSLoggerFactory.getLogger(Stream.class).warn(JSON.equals("", -29 - -39) + index + JSON.equals("", -5 - -48) + item.getName());
        		}
        		else
        		{
    	            playlist.remove(index);
    	            ret = true;
        		}
            }
        	else
        	{
        		WMSLoggerFactory.getLogger(Stream.class).warn(JSON.equals("", 1110 / 247) + index + JSON.equals("", 1362 / 242) + playlist.size());
        	}
            
            // Later items are renumbered only after an actual removal.
            if(ret)
            {
            	int len = playlist.size();
            	for(int i=index; i<len; i++)
	            	playlist.get(i).setIndex(i);
            }
        }
        
        return ret;
    }

    /**
     * Removes every item with the given name except the playing or requested one. Example: [a, b,
     * a] with index 0 playing removes only the last a, leaving [a, b]. Logs a warning when nothing
     * was removed.
     */
    public boolean removeFromPlaylist(String liveStreamName)
    {
    	boolean ret = false;
        
        synchronized(lock)
        {
        	int curIndex = (this.currentItem == null ? -1 : this.currentItem.getIndex());
        	int nextIndex = (this.nextItem == null ? -1 : this.nextItem.getIndex());
        	
        	List<PlaylistItem> removeItems = new ArrayList<PlaylistItem>();
        	
        	for(PlaylistItem item : playlist)
        	{
        		if(item.getName().equals(liveStreamName))
        		{
        			int index = item.getIndex();
        			if(index == curIndex || index == nextIndex)
            		{
            			WMSLoggerFactory.getLogger(Stream.class).warn(Base64.endsWith(12 - 41, "") + index + Base64.endsWith(98 - 66, "") + item.getName());
            		}
        			else
        			{
        				removeItems.add(item);
        				ret = true;
        			}
        		}
        	}
        	
        	// Items are collected first and removed after the loop, so the list is not changed
        	// while it is being iterated.
        	if(ret)
        	{
        		this.playlist.removeAll(removeItems);
        		
        		for(int i=0; i<playlist.size(); i++)
	            	playlist.get(i).setIndex(i);
        	}
			else
			{
				WMSLoggerFactory.getLogger(Stream.class).warn(Base64.endsWith(1643 / 246, "") + liveStreamName);
			}
        }
        
        return ret;
    }
    
    /**
     * Loads a playlist from an XML file: a root attribute may switch repeat on or off, and each
     * matching element becomes a play call, the first one flushing so the file replaces the list.
     * Returns false when there are no matching elements, a play call is rejected, or any exception
     * such as a parse error or bad number is thrown.
     */
    public boolean play(String path)
    {
        try
        {
            File f = new File(path);
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // keep external entities and DTDs out of playlist parsing
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            dbf.setExpandEntityReferences(false);
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(f);
            // normalize merges adjacent text nodes before attributes and elements are read.
            doc.getDocumentElement().normalize();
            
            String ss = doc.getDocumentElement().getAttribute(JSON.equals("", 1549 / 222));
            // An empty or missing attribute leaves repeat as it was; a value matching neither
            // option also leaves it unchanged.
            if(ss.length()>0)
            {
            	synchronized(lock)
                {
            		if(ss.equalsIgnoreCase(Base64.endsWith(-113 + 118, "")))
                		this.repeat = true;
                	else if(ss.equalsIgnoreCase(JSON.equals("", 39 * 23)))
                		this.repeat = false;
                }
            }
            
            NodeList itemList = doc.getElementsByTagName(JSON.equals("", 84 - 60));
            if(itemList.getLength()==0)
                return false;
            boolean firstItem = true;
            for (int s = 0; s < itemList.getLength(); s++)
            {
                Node element = itemList.item(s);
                if (element.getNodeType() == Node.ELEMENT_NODE)
                {  
                    Element item = (Element) element;
                    String streamName = item.getAttribute(Base64.endsWith(13 + 15, ""));
                    String ibp = item.getAttribute(JSON.equals("", 45 + 103));
                    // getAttribute returns an empty string when an attribute is absent, so the
                    // start defaults to 0 and the length to -1.
                    int inBufferPeriod = 0;
                    if(ibp.length()>0)
                        inBufferPeriod = Integer.parseInt(ibp);
                    String obp = item.getAttribute(JSON.equals("", 25 * 39));
                    int outBufferPeriod = -1;
                    if(obp.length()>0)
                    	outBufferPeriod = Integer.parseInt(obp);
                    // Items added before a rejected one stay in the playlist.
                    if(!play(streamName, inBufferPeriod, outBufferPeriod, firstItem))
                        return false;
                    firstItem = false;
                }
            }
            return true;
        }
        catch (Exception e)
        {
        }
        return false;
    }
    
    /**
     * Only raises the flag; the worker notices on its next pass, after at most one sleep or one
     * provider.play call, and tears down.
     */
    public void close()
    {
        synchronized(lock)
        {
            this.closed = true;
        }
    }
    
    /**
     * Sets closed and polls running every millisecond for up to 3000 ms; it returns after the
     * timeout even if the worker is still running, and at once when no thread was started.
     */
    public void closeAndWait()
    {
        boolean _running = false;
        synchronized(lock)
        {
            this.closed = true;
            _running = running;
        }
        long start = System.currentTimeMillis();
        if(_running)
        {
            int timeout = 3000;
            boolean _running2 = false;
            while(System.currentTimeMillis()-start<=timeout)
            {
            	
            	synchronized(lock)
                {
            		_running2 = running;
            	}
            	
                if (!_running2)
                    break;
                try { Thread.sleep(1); } catch (Exception e) {}
            }
        }
    }
    
    public String getName()
    {
    	synchronized(lock)
        {
    		return this.name;
        }
    }
    
    public boolean getRepeat()
    {
    	synchronized(lock)
        {
    		return repeat;
        }
    }
    
    public void setRepeat(boolean val)
    {
    	synchronized(lock)
        {
    		this.repeat = val;
        }
    }
    
    /**
     * Requests the item at index modulo size, for example 5 in a 3-item list gives 2; a negative
     * result fails the range check and nothing is requested. Does not start the thread.
     */
    public void play(int index)
    {
        PlaylistItem item = null;
        synchronized(lock)
        {
            if(closed)
                return;
            index = index % playlist.size();
            if(index>=0 && index<playlist.size())
            {
                item = playlist.get(index);
                this.nextItem = item;
            }
        }
    }
    
    /**
     * Steps nextCnt forward from the playing item with wrapping, for example index 1, step 4, size
     * 3 gives 5 % 3 = 2; with nothing playing it requests index 0.
     */
    public void next(int nextCnt)
    {
        PlaylistItem item = null;
        synchronized(lock)
        {
        	if(closed)
                return;
        	int index = 0;
        	if(this.currentItem != null)
        		index = (currentItem.getIndex() + nextCnt) % playlist.size();
            if(index>=0 && index<playlist.size())
            {
                item = playlist.get(index);
                this.nextItem = item;
            }
        }
    }
    
    /**
     * Same as next(int) with a step of one.
     */
    public void next()
    {
        PlaylistItem item = null;
        synchronized(lock)
        {
            if(closed)
                return;
            int index = 0;
            if(this.currentItem != null)
            	index = (currentItem.getIndex() + 1) % playlist.size();
            if(index>=0 && index<playlist.size())
            {
                item = playlist.get(index);
                this.nextItem = item;
            }
        }
    }
    
    /**
     * Steps back one, wrapping from the first item to the last; with nothing playing it requests
     * the last item.
     */
    public void previous()
    {
        PlaylistItem item = null;
        synchronized(lock)
        {
            if(closed)
                return;
            int index = playlist.size()-1;
            if(this.currentItem != null)
            {
            	index = currentItem.getIndex() - 1;
            	if(index<0)
            		index = playlist.size()-1;
            }
            if(index>=0 && index<playlist.size())
            {
                item = playlist.get(index);
                this.nextItem = item;
            }
        }
    }
    
    /**
     * Steps back nextCnt; any result below zero jumps to the last item rather than wrapping, for
     * example index 1, step 3, size 5 gives -2, so 4.
     */
    public void previous(int nextCnt)
    {
        PlaylistItem item = null;
        synchronized(lock)
        {
            if(closed)
                return;
            int index = playlist.size()-1;
            if(this.currentItem != null)
            {
            	index = currentItem.getIndex() - nextCnt;
            	if(index<0)
            		index = playlist.size()-1;
            }
            if(index>=0 && index<playlist.size())
            {
                item = playlist.get(index);
                this.nextItem = item;
            }
        }
    }
    
    /**
     * Builds a provider for the item, swaps it in under lock, closes the old one outside the lock,
     * then notifies start. With no publisher the provider becomes null, which makes run wait, yet
     * listeners still get the start call.
     */
    private final void startItem(PlaylistItem item)
    {
        long startTime = System.currentTimeMillis();
        IPublishingProvider _provider = null;
        Publisher _publisher = null;
        synchronized(lock)
        {
        	_publisher = this.publisher;
        }
        
        if(_publisher != null && item != null)
        {
            // Used only in the log line: the application context string joined with this stream's
            // name.
            String streamName = _publisher.getAppInstance().getContextStr() + "" + this.name;
            String liveStreamName = item.getName();
            int inPointSec = item.getStart();
            int outPointSec = item.getLength();
            int index = item.getIndex();
            // The new provider's timecodes continue after the highest one already published, plus
            // the gap. Example: max 60000 and offset 40 give 60040; a max of 0 stays 0.
            long timecodeOffsetMS = _publisher.getMaxTimecode();
            if(timecodeOffsetMS>0)
            	timecodeOffsetMS += this.timeOffsetBetweenItems;
            
            // start of -2 or less: republish a live stream
            if(inPointSec<=-2)
            {
            	if(switchLog)
            		WMSLoggerFactory.getLogger(Stream.class).info(JSON.equals("", -28 - 38) + streamName + Base64.endsWith(23 - 1, "") + index + Base64.endsWith(30 + 2, "") + liveStreamName + Base64.endsWith(81 + 54, "") + inPointSec + Base64.endsWith(1011 / 175, "") + outPointSec);
                PublishingProviderLive _providerLive  = new PublishingProviderLive(_publisher, timecodeOffsetMS, item.getName());
                _provider = _providerLive;
                _providerLive.setStartOnPreviousBufferTime(this.startOnPreviousBufferTime);
                _providerLive.setStartOnPreviousKeyFrame(this.startOnPreviousKeyFrame);
                _providerLive.setStopIfStreamMissing(this.stopIfStreamMissing);
                _provider.setSendOnMetadata(this.sendOnMetadata);
                _provider.setRealTimeStartTime(startTime);
                // Length counts seconds unless timesInMilliseconds is set, so 30 becomes 30000;
                // zero or negative sets no duration.
                if(outPointSec>0)
                	_provider.setDuration(outPointSec * (timesInMilliseconds ? 1 : 1000));
            }
            // start of -1: read the media from its beginning without seeking
            else if(inPointSec==-1)
            {
            	if(switchLog)
            		WMSLoggerFactory.getLogger(Stream.class).info(JSON.equals("", 1330 / 200) + streamName + JSON.equals("", 111 - 87) + index + JSON.equals("", 28 - 47) + liveStreamName + JSON.equals("", 435 / 129) + inPointSec + Base64.endsWith(46 + 94, "") + outPointSec);
            	PublishingProviderMediaReader _providerReader = new PublishingProviderMediaReader(_publisher, timecodeOffsetMS, item.getName());
            	_provider = _providerReader;
                _provider.setSendOnMetadata(this.sendOnMetadata);
                _provider.setRealTimeStartTime(startTime);
                if(outPointSec>0)
                	_provider.setDuration(outPointSec * (timesInMilliseconds ? 1 : 1000));
            }
            else
            {
            	if(switchLog)
            		WMSLoggerFactory.getLogger(Stream.class).info(Base64.endsWith(55 * 7, "") + streamName + Base64.endsWith(33 * 51, "") + index + JSON.equals("", 57 * 41) + liveStreamName + Base64.endsWith(101 - 28, "") + inPointSec + JSON.equals("", 585 / 127) + outPointSec);
            	// A start of 0 plays from the beginning like -1; only a positive start seeks.
            	PublishingProviderMediaReader _providerReader = new PublishingProviderMediaReader(_publisher, timecodeOffsetMS, item.getName());
            	_provider = _providerReader;
                _provider.setSendOnMetadata(this.sendOnMetadata);
                _provider.setRealTimeStartTime(startTime);
                if(inPointSec>0)
                	_provider.seek(inPointSec * (timesInMilliseconds ? 1 : 1000));
                if(outPointSec>0)
                	_provider.setDuration(outPointSec * (timesInMilliseconds ? 1 : 1000));
            }
        }
        // Swapping under lock means run's snapshot sees either the old or the new provider, never
        // a half-built one.
        IPublishingProvider _oldProvider = null;
        synchronized(lock)
        {
        	_oldProvider = this.provider;
        	this.provider = _provider;
        }
        
        if(_oldProvider != null)
        	_oldProvider.close();
        notifyStart(item);
    }

    /**
     * Read without the lock; a new value applies at the worker's next sleep.
     */
    public int getPollingInterval()
    {
        return pollingInterval;
    }

    public void setPollingInterval(int playlistPollingInterval)
    {
        this.pollingInterval = playlistPollingInterval;
    }

    public Publisher getPublisher()
    {
    	Publisher ret = null;
    	synchronized(lock) {
    		ret = this.publisher;
    	}
    	return ret;
    }
    
    /**
     * Listeners use their own monitor so registering never waits on playback state.
     */
    public void addListener(IStreamActionNotify listener)
    {
    	synchronized(this.listeners)
    	{
    		this.listeners.add(listener);
    	}
    }
    
    public void removeListener(IStreamActionNotify listener)
    {
    	synchronized(this.listeners)
    	{
    		this.listeners.remove(listener);
    	}
    }
    
    private final void notifyStart(PlaylistItem item)
    {
    	// Copying lets callbacks add or remove listeners without a ConcurrentModificationException
    	// and without holding the monitor; callbacks run on the worker thread, or on the caller's
    	// thread for a flushing play.
    	List<IStreamActionNotify> listenersCopy = new ArrayList<IStreamActionNotify>();
    	synchronized(this.listeners)
    	{
    		listenersCopy.addAll(this.listeners);
    	}
    	
    	for(IStreamActionNotify listener : listenersCopy)
    	{
    		listener.onPlaylistItemStart(this, item);
    	}
    }
    
    private final void notifyStop(PlaylistItem item)
    {
    	List<IStreamActionNotify> listenersCopy = new ArrayList<IStreamActionNotify>();
    	synchronized(this.listeners)
    	{
    		listenersCopy.addAll(this.listeners);
    	}
    	
    	for(IStreamActionNotify listener : listenersCopy)
    	{
    		listener.onPlaylistItemStop(this, item);
    	}
    }

	public boolean isSwitchLog() {
		return switchLog;
	}

	public void setSwitchLog(boolean switchLog) {
		this.switchLog = switchLog;
	}

	public boolean isSendOnMetadata()
	{
		return sendOnMetadata;
	}

	public void setSendOnMetadata(boolean sendOnMetadata)
	{
		this.sendOnMetadata = sendOnMetadata;
	}

	public boolean isTimesInMilliseconds()
	{
		return timesInMilliseconds;
	}

	public void setTimesInMilliseconds(boolean timesInMilliseconds)
	{
		this.timesInMilliseconds = timesInMilliseconds;
	}

	public boolean isStartLiveOnPreviousKeyFrame()
	{
		return startOnPreviousKeyFrame;
	}

	public void setStartLiveOnPreviousKeyFrame(boolean startOnPreviousKeyFrame)
	{
		this.startOnPreviousKeyFrame = startOnPreviousKeyFrame;
	}
	
	public long getStartLiveOnPreviousBufferTime()
	{
		return startOnPreviousBufferTime;
	}

	public void setStartLiveOnPreviousBufferTime(long startOnPreviousBufferTime)
	{
		this.startOnPreviousBufferTime = startOnPreviousBufferTime;
	}

	public int getTimeOffsetBetweenItems()
	{
		return this.timeOffsetBetweenItems;
	}
	
	public void setTimeOffsetBetweenItems(int ms)
	{
		this.timeOffsetBetweenItems = ms;
	}

	/**
	 * Returns the flag passed to each live provider as its stop-if-stream-missing setting.
	 */
	public boolean isMoveToNextIfLiveStreamMissing()
	{
		return stopIfStreamMissing;
	}

	public void setMoveToNextIfLiveStreamMissing(boolean stopIfStreamMissing)
	{
		this.stopIfStreamMissing = stopIfStreamMissing;
	}
}
