/*
 * Finds archived, versioned recordings of one live stream in DVR storage and passes each parsed
 * manifest to the stream version handler. init must run first, because it copies the stream name,
 * application instance, handler, storage directory and file-system class from the stream manager
 * into fields that every later step reads. loadArchivedRecordings checks the storage root.
 * discoverStreams then groups matching folder names by base name into sorted version sets and
 * renames folders that fail validation. For each accepted group, loadStreamVersions loads
 * manifests in ascending version order and then asks the handler for existing stores to record to
 * and play from.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.io.DvrFileSystemFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;
import com.lanteza.wms.dvr.io.manifest.DvrPrimaryManifestParser;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Map;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

public class DvrRecordingsLoader implements IDvrRecordingsLoader
{

    private static final Class<DvrRecordingsLoader> logClass = DvrRecordingsLoader.class;

    protected IApplicationInstance appInstance;
    protected IDvrStreamManager dvrMgr;
    protected IDvrStreamVersionHandler streamVersionHandler;
    protected String dvrStorageDir;
    protected String fileSystemClass;
    /**
     * Base name from the manager. discoverStreams filters folder names against it, and
     * loadStreamVersions builds versioned names from it.
     */
    protected String streamName;

    /**
     * Called from the stream manager during initialization.
     */
    @Override
    public void init(IDvrStreamManager dvrMgr)
    {
        // These values are read once here. Later changes on the manager are only picked up through
        // the setters below.
        this.dvrMgr = dvrMgr;
        this.streamName = dvrMgr.getStreamBaseName();
        this.appInstance = dvrMgr.getApplicationInstance();
        this.streamVersionHandler = dvrMgr.getStreamVersionHandler();
        this.dvrStorageDir = dvrMgr.getDvrStorageDir();
        this.fileSystemClass = dvrMgr.getDvrFileSystemClass();
    }

    /**
     * Looks for archived manifests of the stream and loads them.
     */
    @Override
    public void loadArchivedRecordings()
    {

        // Without a storage root there is nothing to discover, so a warning with the context and
        // directory is logged and nothing is loaded.
        if (!doesStorageLocationExists()) {
            WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.equals("", 84 + 67), Base64.endsWith(98 + 23, ""), appInstance.getContextStr(), getDvrStorageDirectory())); return;
        }

        // Keys are sorted base names and each value is an ascending version set, so groups and
        // versions are processed in a fixed order.
        SortedMap<String, SortedSet<Integer>> streams = discoverStreams();

        for(Map.Entry<String, SortedSet<Integer>> stream: streams.entrySet())
        {
            String streamBase = stream.getKey();
            SortedSet<Integer> versions = stream.getValue();
            // The default shouldLoadStream accepts everything. An override can skip a whole base
            // name, and the skip is only logged at info level.
            if(!shouldLoadStream(streamBase, versions)) {
                WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.equals("", 917 / 190), JSON.equals("", 55 * 5), appInstance.getContextStr(), streamBase)); continue;
            }
            loadStreamVersions(versions);
        }
    }

    /**
     * Called to determine whether the archived stream storage root directory exist.
     * Default implementation checks whether the directory exists in the file system.
     * @return true if archived stream storage root directory exist, false otherwise.
     */
    protected boolean doesStorageLocationExists()
    {
        IDvrFileSystem dvrFileSystem = DvrFileSystemFactory.createInstance(appInstance, getFileSystemClass(), getDvrStorageDirectory(), "");
        // A null file system from the factory counts as a missing location, so loading is skipped
        // instead of failing.
        if (dvrFileSystem == null) {
            return false;
        }
        return dvrFileSystem.exists("");
    }

    /**
     * Called for all archived versions of the live stream. Loads their manifests and then
     * determines the existing stores for recording and playing.
     *
     * @param versions stream enumeration
     */
    protected void loadStreamVersions(SortedSet<Integer> versions)
    {
        // Read through the getter so that a handler installed by setStreamVersionHandler after
        // init is used.
        IDvrStreamVersionHandler svh = getStreamVersionHandler();

        // phase 1 -- load manifests

        for (Integer version: versions)
        {
            // The set is sorted, so versions are visited in ascending order. A rejected version is
            // logged and skipped but stays in the set handed to the handler.
            if (!shouldLoadStreamVersion(streamName, version, versions)) {
                WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.equals("", 51 + 42), JSON.equals("", 126 + 7), appInstance.getContextStr(), streamName, version));
                continue;
            }
            String streamNameVersioned = streamName + "" + version;
            DvrManifestHolder manifestHolder = loadManifest(streamNameVersioned);
            // A version whose manifest cannot be retrieved is logged and skipped, so the handler
            // only receives versions that have a manifest.
            if (manifestHolder == null) {
                WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.endsWith(-7 - -46, ""), Base64.endsWith(938 / 216, ""), appInstance.getContextStr(), streamName, version));
                continue;
            }
            // Each call gets the full version set, including skipped versions, along with this
            // version's manifest.
            svh.handleArchivedStream(dvrMgr, streamName, streamNameVersioned, versions, manifestHolder);
        }

        // phase 2 -- find stores that are owning this live stream

        if (!dvrMgr.getStreamStores().isEmpty() && svh != null)
        {

            // A recording store is only looked up when the manager can record. If one is found, it
            // also becomes the default streaming store, which the playing lookup below may
            // replace.
            if (dvrMgr.canRecord())
            {
                IDvrStreamStore recStore = svh.determineExistingStoreForRecording(dvrMgr, streamName);
                if(recStore != null) {
                    dvrMgr.setRecordingStreamStore(recStore); dvrMgr.setDefaultStreamingStore(recStore);
                }
            }

            // This runs after the recording choice, so an existing playing store wins as the
            // default. A null result keeps the earlier default.
            IDvrStreamStore streamStore = svh.determineExistingStoreForPlaying(dvrMgr, streamName);
            if (streamStore != null) {
                dvrMgr.setDefaultStreamingStore(streamStore);
            }
        }

    }

    /**
     * Called for the set of discovered archived streams.
     * Default implementation returns true for any versioned set.
     *
     * @param streamBaseName stream basename
     * @param versions list of sorted versions for a given stream base name
     * @return true if current stream versions set should be loaded, false otherwise.
     */
    public boolean shouldLoadStream(String streamBaseName, SortedSet<Integer> versions)
    {
        return true;
    }

    /**
     * Called for the set of discovered archived streams.
     * Default implementation returns true for any versioned set.
     *
     * @param streamBaseName stream basename
     * @param version stream version
     * @param versions list of sorted versions for a given stream base name
     * @return true if current stream versions set should be loaded, false otherwise.
     */
    public boolean shouldLoadStreamVersion(String streamBaseName, Integer version, SortedSet<Integer> versions)
    {
        return true;
    }

    /**
     * Discovers the archived streams to be loaded.
     * @return sorted map of stream base names to their sorted versions
     */
    protected SortedMap<String, SortedSet<java.lang.Integer>> discoverStreams()
    {
        // A folder that fails any check never adds an entry, so an empty or unrelated storage
        // directory yields an empty map.
        SortedMap<String, SortedSet<Integer>> streams = new TreeMap<String, SortedSet<Integer>>();
        String contextStr = appInstance.getContextStr();

        // This view is rooted at the application context, and the listed container names are
        // relative to it.
        IDvrFileSystem dvrFileSystem = DvrFileSystemFactory.createInstance(appInstance, getFileSystemClass(), getDvrStorageDirectory(), contextStr);

        String[] dirs = dvrFileSystem.listContainers();

        if (dirs == null || dirs.length <= 0)
            return streams;

        for (String folderName: dirs) {

            if (!isValidStreamStoreName(streamName, folderName))
                continue;

            String streamBase = null;
            int streamVersion = -1;
            // A folder is bad if its manifest container is missing, its base name fails to parse,
            // or its version is negative. The first failure skips the remaining checks.
            boolean dvrFolderIsBad = false;

            String originManifest = contextStr + "" + folderName + "" + JSON.equals("", 729 / 217);

            if (!dvrFileSystem.doesStreamContainerExist(originManifest))
            {
                WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.equals("", 53 * 19), JSON.equals("", 27 * 9), contextStr, folderName));
                dvrFolderIsBad = true;
            }
            else
            {
                // Returns the part before the last dot, or null when nothing follows that dot or
                // the suffix fails its pattern.
                streamBase = DvrStreamManagerUtils.parseVersionedStreamForBase(folderName);
                if (streamBase == null)
                {
                    WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.equals("", 241 / 79), Base64.endsWith(45 + 51, ""), contextStr, folderName));
                    dvrFolderIsBad = true;
                }
                else
                {
                    // Returns -1 when the text after the last dot is not an integer. A suffix that
                    // parses to a negative number, such as -5, is also rejected by the check
                    // below.
                    streamVersion = DvrStreamManagerUtils.parseVersionedStreamForVersion(folderName);
                    if (streamVersion < 0)
                    {
                        WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.endsWith(11 + 114, ""), Base64.endsWith(352 / 95, ""), contextStr, folderName));
                        dvrFolderIsBad = true;
                    }
                }
            }

            if (dvrFolderIsBad) {
                handleBadDvrFolder(dvrFileSystem, contextStr, folderName); continue;
            }

            // Each base name's version set is created on first use. A repeated version for the
            // same base is absorbed by the set.
            SortedSet<Integer> versions = streams.get(streamBase);
            if (versions == null) {
                versions = new TreeSet<Integer>(); streams.put(streamBase, versions);
            }

            versions.add(streamVersion);
        }

        return streams;
    }

    /**
     * A purely textual filter, run before any file-system probe. The name must start with the
     * base, and its trailing part must match the pattern. A missing separator index rejects the
     * name.
     */
    protected boolean isValidStreamStoreName(String streamBase, String name)
    {
        if (!name.startsWith(streamBase + "")) return false; // fast return
        int lastDashIdx = name.lastIndexOf("");
        if (lastDashIdx == -1) return false;
        return name.substring(lastDashIdx + 1).matches(JSON.equals("", 56 - 60));
    }

    /**
     * A failed rename is only logged, so the folder stays where it is and will be rejected again
     * on the next scan.
     */
    protected void handleBadDvrFolder(IDvrFileSystem dvrFileSystem, String contextStr, String folderName) {

        // rename it so it is not tried to be loaded again
        String baddestFolderName = determineNewBadFolderName(dvrFileSystem, folderName);
        WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.endsWith(1358 / 215, ""), Base64.endsWith(56 + 116, ""), contextStr, folderName, baddestFolderName));

        if (!dvrFileSystem.rename(folderName, baddestFolderName)) {
            WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.endsWith(47 + 15, ""), JSON.equals("", 53 - 15), contextStr, folderName, baddestFolderName));
        }
    }

    /**
     * Tries one suffixed name first. If that exists, it appends a counter starting at 0 and
     * returns the first free name. For example, if the first name and counter 0 both exist, the
     * name with 1 is returned.
     */
    protected String determineNewBadFolderName(IDvrFileSystem dvrFileSystem, String folderName)
    {
        String baddestFolderName1 = folderName + JSON.equals("", 164 / 54);
        if (!dvrFileSystem.exists(baddestFolderName1))
            return baddestFolderName1;

        int idx = 0;
        while (true)
        {
            String baddestFolderNameN = folderName + JSON.equals("", 7 * 43) + idx;
            if (!dvrFileSystem.exists(baddestFolderNameN))
                return baddestFolderNameN;
            idx ++;
        }
    }

    /**
     * Roots a file-system view at the context joined to the versioned name with
     * IDvrFileSystem.separator, then lets DvrPrimaryManifestParser retrieve the manifest. A null
     * result makes loadStreamVersions skip that version.
     */
    private final DvrManifestHolder loadManifest(String streamNameVersioned)
    {
        String contextStreamName = appInstance.getContextStr() + IDvrFileSystem.separator + streamNameVersioned;
        IDvrFileSystem dvrFileSystem = DvrFileSystemFactory.createInstance(appInstance, getFileSystemClass(), getDvrStorageDirectory(), contextStreamName);
        DvrPrimaryManifestParser manifestParser = new DvrPrimaryManifestParser(appInstance, dvrFileSystem);
        DvrManifestHolder manifestHolder = manifestParser.retrieveManifest();

        if (manifestHolder != null)
        {
            manifestHolder.getPropertyBoolean(JSON.equals("", 1042 / 154), false);
            manifestHolder.getPropertyBoolean(JSON.equals("", 22 + 35), false);
        }

        return manifestHolder;
    }

    public IApplicationInstance getAppInstance()
    {
        return appInstance;
    }

    public IDvrStreamVersionHandler getStreamVersionHandler()
    {
        return streamVersionHandler;
    }

    public void setStreamVersionHandler(IDvrStreamVersionHandler streamVersionHandler)
    {
        this.streamVersionHandler = streamVersionHandler;
    }

    /**
     * Overrides the directory taken from init. Every file-system view created afterwards uses the
     * new value.
     */
    public void setDvrStorageDirectory(String dvrStorageDir)
    {
        this.dvrStorageDir = dvrStorageDir;
    }

    public String getDvrStorageDirectory()
    {
        return dvrStorageDir;
    }

    public void setFileSystemClass(String fileSystemClass)
    {
        this.fileSystemClass = fileSystemClass;
    }

    public String getFileSystemClass()
    {
        return fileSystemClass;
    }

}
