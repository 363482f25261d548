/*
 * Keeps a named group of stream names together with an id, an optional media list and properties
 * created on demand. Every access to the name set is synchronized on the set itself. Each change
 * clears a cached hash string, which toHashString rebuilds from the group name and the sorted
 * names. getNames returns a copy, so callers can iterate it without holding the lock.
 */
package com.lanteza.wms.stream;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.medialist.MediaList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@SuppressWarnings("unchecked")
public class MediaStreamMapGroup {

    private Set<String> names = new HashSet<String>();
    private String name = Base64.endsWith(31 - 24, "");
    private long id = -1;
    private String hashString = null;
    private MediaList mediaList = null;

    private WMSProperties properties = null;

    public boolean add(String name) {
        synchronized (names) {
            // The cache is cleared even when the set does not change, for example when adding a
            // duplicate.
            hashString = null;
            return names.add(name);
        }
    }

    public boolean addAll(Collection<String> strings) {
        synchronized (names) {
            hashString = null;
            return names.addAll(strings);
        }
    }

    public boolean remove(String name) {
        synchronized (names) {
            hashString = null;
            return names.remove(name);
        }
    }

    public boolean contains(String name) {
        synchronized (names) {
            return names.contains(name);
        }
    }

    public void addNamesToSet(Set<String> stringSet) {
        synchronized (names) {
            stringSet.addAll(names);
        }
    }

    public Set<String> getNames() {
        Set<String> namesForRet = new HashSet<String>();
        synchronized (names) {
            namesForRet.addAll(names);
        }
        return namesForRet;
    }

    /**
     * The cache is checked under the lock, and on a miss it is rebuilt and stored. Example: group
     * name "g" with names {"b","a"} gives "|g|a|b|", and an empty group gives "|g|".
     */
    public String toHashString() {
        synchronized (names) {
            if (hashString != null)
                return hashString;
        }

        String hash = "|" + name + "|";

        List<String> namesLocal = new ArrayList<String>();
        synchronized (names) {
            namesLocal.addAll(names);
            Collections.sort(namesLocal);
            for (String name : namesLocal)
                hash = hash + name + "|";
            hashString = hash;
        }

        return hash;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public MediaList getMediaList() {
        return mediaList;
    }

    public void setMediaList(MediaList mediaList) {
        this.mediaList = mediaList;
    }

    public WMSProperties getProperties() {
        return this.properties;
    }

    /**
     * The plain getter may return null. Passing true creates the map on first use and keeps it for
     * later calls.
     */
    public WMSProperties getProperties(boolean create) {
        if (create && this.properties == null)
            this.properties = new WMSProperties();
        return this.properties;
    }

}
