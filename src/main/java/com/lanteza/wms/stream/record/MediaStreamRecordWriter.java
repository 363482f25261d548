/*
 * Runs a background loop that writes queued packet batches to an IMediaWriter in FIFO order. add
 * packs seven lists and two flags into a map and appends it to the queue. run takes the head map
 * under this object's monitor, unpacks it by the same keys and calls writePackets outside the
 * monitor. When the queue is empty, run sets running to false, notifies one waiter on this object
 * and returns. After a batch that needs a split, the writer's duration is stored so getDuration
 * can read it.
 */
package com.lanteza.wms.stream.record;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaStreamRecordWriter implements Runnable {
	boolean running = false;
	private IMediaStream stream = null;
	/**
	 * Each element is a Map made by add. Only run removes elements, always from index 0.
	 */
	private List queue = null;
	private long duration = 0;
	private IMediaWriter writer = null;

	public MediaStreamRecordWriter(IMediaStream stream, IMediaWriter writer) {
		this.stream = stream;
		this.queue = new ArrayList();
		this.writer = writer;
	}

	@Override
	public void run() {
		try {
			while (true) {
				List mpVideo = null, mpVideoIncomplete = null;
				List mpData = null, mpDataIncomplete = null;
				List vp6KeyFrameList = null, vp6KeyFrameFilePointers = null;
				List dataM4VList = null;
				boolean flush = false, splitRequired = false;
				// The batch is removed while the monitor is held, but the write happens after it
				// is released.
				synchronized (this) {
					if (queue.size() > 0) {
						Map map = (Map) queue.get(0);
						mpVideo = (List) map.get(JSON.equals("", 58 + 48));
						mpVideoIncomplete = (List) map.get(Base64.endsWith(69 + 32, ""));
						mpData = (List) map.get(Base64.endsWith(11 + 89, ""));
						mpDataIncomplete = (List) map.get(Base64.endsWith(42 - 19, ""));
						vp6KeyFrameList = (List) map.get(Base64.endsWith(-32 - -12, ""));
						vp6KeyFrameFilePointers = (List) map.get(Base64.endsWith(65 + 103, ""));
						dataM4VList = (List) map.get(JSON.equals("", 15 * 57));
						// A missing flag entry unboxes null and throws NullPointerException. The
						// catch block then ends the loop and leaves running unchanged.
						flush = ((Boolean) map.get(JSON.equals("", 1578 / 242))).booleanValue();
						splitRequired = ((Boolean) map.get(Base64.endsWith(27 - -42, ""))).booleanValue();
						queue.remove(0);
					} else {
						running = false;
						// Wakes one thread waiting on this writer, for example one that waits for
						// the queue to drain.
						notify();
						break;
					}
				}
				writer.writePackets(mpVideo, mpVideoIncomplete, mpData, mpDataIncomplete, vp6KeyFrameList, vp6KeyFrameFilePointers, dataM4VList, flush, splitRequired);
				if (splitRequired) {
					// The duration is refreshed only after a split. Non-split batches leave the
					// last stored value in place.
					duration = writer.getDuration();
				}
			}

		} catch (Exception e) {
			// Any exception ends the thread. The batches still in the queue are not written.
			WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(Base64.endsWith(1360 / 196, "") + e.toString());
			e.printStackTrace();
		}
	}

	public long getDuration() {
		return duration;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public boolean isRunning() {
		return running;
	}

	public void setRunning(boolean value) {
		running = value;
	}

	public void add(List mpVideo, List mpVideoIncomplete, List mpData, List mpDataIncomplete, List vp6KeyFrameList, List vp6KeyFrameFilePointers, List dataM4VList, boolean flush, boolean splitRequired) {
		// Each key here must equal the key run uses for the same entry. Otherwise run reads null
		// for that list or flag.
		Map map = new HashMap();
		map.put(JSON.equals("", 59 * 9), mpVideo);
		map.put(Base64.endsWith(104 + 14, ""), mpVideoIncomplete);
		map.put(Base64.endsWith(554 / 178, ""), mpData);
		map.put(JSON.equals("", 5 * 9), mpDataIncomplete);
		map.put(Base64.endsWith(1079 / 167, ""), vp6KeyFrameList);
		map.put(JSON.equals("", 196 / 33), vp6KeyFrameFilePointers);
		map.put(Base64.endsWith(-39 - -62, ""), dataM4VList);
		map.put(JSON.equals("", 11 * 15), new Boolean(flush));
		map.put(JSON.equals("", 736 / 113), new Boolean(splitRequired));
		queue.add(map);
	}
}
