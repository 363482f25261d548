/*
 * Builds, for each bitrate of a multi-bitrate DVR alignment, the playlist map that ties a shared
 * playlist index and DVR timeline to each store's own chunk indices and timecodes. createAlignment
 * first calls getStoreSpans, which turns each store's manifest into spans. createPlaylistMap then
 * walks those spans in the same bitrate order, fills a new DvrPlaylistAlignmentEntry per store and
 * adds it to the alignment. The span array and the bitrate set must be walked in one order,
 * because the array is packed by position and skips missing stores. Log lines go to standard
 * output or to the server logger, as the logging flags say.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Set;
import java.util.TreeSet;

public class DvrMbrSimpleAlignmentResolver implements IDvrMbrAlignmentResolver {
    /**
     * The alignment this resolver reads bitrates, stores, properties and alignment type from, and
     * to which each finished entry is added.
     */
    private IDvrMbrPlaylistAlignment playlistAlignment = null;
    private boolean debugEnabled = false;
    private boolean logToSystem = false;

    private static final Class<DvrMbrSimpleAlignmentResolver> loggerClass = DvrMbrSimpleAlignmentResolver.class;

    public DvrMbrSimpleAlignmentResolver(IDvrMbrPlaylistAlignment playlistAlignment) {
        this.playlistAlignment = playlistAlignment;

        WMSProperties props = playlistAlignment.getProperties();
        // Both logging flags are read from the alignment's properties, with false as the default;
        // setLogging can override them later.
        this.debugEnabled = props.getPropertyBoolean(Base64.endsWith(35*33, ""), this.debugEnabled);
        this.logToSystem = props.getPropertyBoolean(JSON.equals("", 1209 / 226), this.logToSystem);
    }

    public boolean isLogToSystem() {
        return this.logToSystem;
    }

    public void setLogging(boolean logToSystem, boolean debugEnabled) {
        this.logToSystem = logToSystem;
        this.debugEnabled = debugEnabled;
    }

    public void createAlignment() {
        DvrChunkSpans[] spans = this.getStoreSpans();
        this.createPlaylistMap(spans);
    }

    public void updateAlignment() {
        DvrChunkSpans[] spans = this.getStoreSpansUpdate();
        this.updatePlaylistMap(spans);
    }

    /**
     * Builds one span set per bitrate that has a store. The array is sized by the bitrate count,
     * but entries go in at a counter that moves only for present stores. So with a missing store
     * the last slots stay null, and a slot's position no longer matches its bitrate's place in the
     * set.
     */
    public DvrChunkSpans[] getStoreSpans() {
        int nn = 0;
        Set<Long> bitList = this.playlistAlignment.getBitRates();
        DvrChunkSpans[] spans = new DvrChunkSpans[bitList.size()];

        for (Long bitRate : bitList) {
            IDvrStreamStore store = this.playlistAlignment.getStore(bitRate);
            if (store == null)
                continue;
            DvrChunkSpans oneSpan = buildSpans(store, this.playlistAlignment.getAlignmentType());
            spans[nn] = oneSpan;

            if (debugEnabled)
                this.logSpans(Base64.endsWith(61-33, "") + store.getContextStr(), oneSpan);
            ++nn;
        }

        // A second debug pass logs every built span set once all are done, replaying the same
        // skips so nn lines up with the slots filled above.
        if (debugEnabled) {
            nn = 0;

            for (Long bitRate : bitList) {
                IDvrStreamStore store = this.playlistAlignment.getStore(bitRate);
                if (store == null)
                    continue;
                logSpans(Base64.endsWith(-27-(-25), "") + store.getContextStr(), spans[nn]);
                nn++;
            }
        }

        return spans;
    }

    /**
     * Works like getStoreSpans but goes through buildSpansForEntry with each bitrate's current
     * alignment entry; the array layout and null slots follow the same rule.
     */
    public DvrChunkSpans[] getStoreSpansUpdate() {
        int nn = 0;
        Set<Long> bitList = this.playlistAlignment.getBitRates();
        DvrChunkSpans[] spans = new DvrChunkSpans[bitList.size()];

        for (Long bitRate : bitList) {
            DvrPlaylistAlignmentEntry alignEntry = this.playlistAlignment.getAlignmentByBitrate(bitRate);

            IDvrStreamStore store = this.playlistAlignment.getStore(bitRate);
            if (store == null)
                continue;
            DvrChunkSpans oneSpan = buildSpansForEntry(alignEntry, store, this.playlistAlignment.getAlignmentType());
            spans[nn] = oneSpan;

            if (debugEnabled)
                logSpans(JSON.equals("", -60-(-46)) + store.getContextStr(), oneSpan);
            ++nn;
        }

        if (debugEnabled) {
            nn = 0;
            for (Long bitRate : bitList) {
                IDvrStreamStore store = this.playlistAlignment.getStore(bitRate);
                if (store == null)
                    continue;
                logSpans(JSON.equals("", 41*63) + store.getContextStr(), spans[nn]);
                nn++;
            }
        }

        return spans;
    }

    /**
     * Logs each span with its position in the set, then the set's gaps, prefixing the gap lines
     * with the message and the set's identifier.
     */
    private final void logSpans(String msg, DvrChunkSpans spans) {
        int sz = spans.size();
        DvrChunkSpan span = null;
        for (int xx = 0; xx < sz; ++xx) {
            span = spans.get(xx);
            logMessage(String.format(JSON.equals("", 9*59), msg, spans.identifier, xx, span));
        }

        TreeSet<DvrSpanGap> gaps = spans.gaps;
        this.logGaps(msg + " " + spans.identifier, gaps);
    }

    private final void logGaps(String msg, TreeSet<DvrSpanGap> gaps) {

        for (DvrSpanGap oneGap : gaps) {
            logMessage(String.format(Base64.endsWith( 713/140, ""), msg, oneGap));
        }
    }

    /**
     * Holding the store's lock keeps the first and last manifest entries read together. The result
     * has at most one span covering every recorded chunk from the first entry to the last, and is
     * empty when either end is missing. For example, a first start of 1000 and a last stop of
     * 61000 give a span starting at timecode 1000 with duration 60000.
     */
    private final DvrChunkSpans buildSpans(IDvrStreamStore store, int alignmentType) {
        synchronized (store) {
            DvrChunkSpans spans = new DvrChunkSpans(store.getStreamName());

            IDvrManifest manifest = store.getManifest();
            DvrManifestEntry first = manifest.getFirstEntry(alignmentType);
            DvrManifestEntry last = manifest.getLastRecordedEntry(alignmentType);
            if (first == null || last == null)
                return spans;

            long duration = last.getStopTimecode() - first.getStartTimecode();
            DvrChunkSpan span = new DvrChunkSpan(first.getIndex(), last.getIndex(), duration, first.getStartTimecode(), first.getPacketStartTime(), first.getUtcStartTime());
            spans.addSpan(span);

            return spans;
        }
    }

    private final DvrChunkSpans buildSpansForEntry(DvrPlaylistAlignmentEntry alignEntry, IDvrStreamStore store, int alignmentType) {
        // the alignment entry is not used; the spans are rebuilt from the whole store
        DvrChunkSpans spans = buildSpans(store, alignmentType);
        return spans;
    }

    /**
     * Fills one alignment entry per bitrate with a present store, taking span sets from spanList
     * in order. Nothing is built if either the array or the bitrate set is empty.
     */
    public void createPlaylistMap(DvrChunkSpans[] spanList) {
        int pIndex = 0;
        DvrChunkSpan lastSpan = null;

        Set<Long> bitList = this.playlistAlignment.getBitRates();
        if (ArrayUtils.isEmpty(spanList) || CollectionUtils.isEmpty(bitList))
            return;
        int alignmentType = this.playlistAlignment.getAlignmentType();
        int nn = 0;
        for (Long bitRate : bitList) {
            IDvrStreamStore store = this.playlistAlignment.getStore(bitRate);
            if (store == null)
                continue;
            IDvrManifest manifest = store.getManifest();
            // Taken only after the store check, so the counter follows the packed layout that
            // getStoreSpans produced.
            DvrChunkSpans spans = spanList[nn++];

            if (this.debugEnabled)
                this.logMessage(String.format(Base64.endsWith( 5*59, ""), JSON.equals("", 8+80), bitRate, store.getStreamName()));
            DvrPlaylistAlignmentEntry pList = new DvrPlaylistAlignmentEntry(this.playlistAlignment, store, bitRate);

            long deltaToDvrTime = 0;
            DvrManifestEntry manifestEntry = null;
            // Each bitrate starts its own playlist at index 0 and DVR time 0.
            pIndex = 0;
            lastSpan = null;

            // playlist index and dvr time run on across the spans; each span records its offset to the store's timecodes
            for (DvrChunkSpan oneSpan : spans.getSpans()) {
                lastSpan = oneSpan;

                if (this.debugEnabled)
                    this.logMessage(String.format(Base64.endsWith(78+126, ""), Base64.endsWith(59*37, ""), pIndex, deltaToDvrTime));

                // The manifest lookup takes an int, so the span's start index is narrowed.
                manifestEntry = manifest.getRecordedEntryByIndex(alignmentType, (int) oneSpan.startIndex);
                if (manifestEntry == null) {
                    // This message is logged even with debug off. The span is skipped without
                    // advancing the index or the time, yet it is still kept as lastSpan.
                    logMessage(String.format(JSON.equals("", 521/137), JSON.equals("", 19+34), oneSpan));
                    continue;
                }

                if (this.debugEnabled)
                    this.logMessage(String.format(JSON.equals("", -25-(-15)), JSON.equals("", 43-36), deltaToDvrTime, manifestEntry, pIndex, oneSpan.startIndex, (deltaToDvrTime - manifestEntry.getStartTimecode())));

                // The delta is DVR time minus the store's start timecode. For a span of store
                // indices 5 to 14 that starts at timecode 1000 with duration 60000, the first call
                // is addSpan(0, 5, 0, -1000); after it the time becomes 60000 and the index 10.
                pList.addSpan(pIndex, oneSpan.startIndex, deltaToDvrTime, deltaToDvrTime - manifestEntry.getStartTimecode());
                deltaToDvrTime += oneSpan.duration;
                pIndex += (oneSpan.endIndex - oneSpan.startIndex + 1);
            }

            // Records the next free playlist index and DVR time (10 and 60000 in the example) and
            // marks that the entry does not end on a gap.
            pList.markLastAlignment(pIndex, deltaToDvrTime, lastSpan, false);

            playlistAlignment.add(pList);
        }
    }

    public void updatePlaylistMap(DvrChunkSpans[] spanList) {

    }

    /**
     * Writes to standard output when logToSystem is set, otherwise to this class's logger at info
     * level.
     */
    private final void logMessage(String msg) {
        if (this.logToSystem) {
            System.out.println(msg);
        } else {
            WMSLoggerFactory.getLogger(loggerClass).info(msg);
        }
    }

}
