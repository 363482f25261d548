/*
 * Holds the configuration of one media reader: its name, description, class name, file extension,
 * a content type code and a property set. MediaStreamFileMapperBase looks an item up by a stream's
 * lowercased extension and uses its file extension to finish a file name when the caller gives
 * none. The property accessors all go to the one WMSProperties created with the item.
 * getProperties returns that same object, so changes made through it show up in getProperty and
 * toString.
 */
package com.lanteza.wms.stream;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

import java.util.Set;

public class MediaReaderItem {

    private String name = null;
    private String description = "";
    private String baseClass = null;
    private String fileExtension = null;
    /**
     * Created with the item, so setProperty, clearProperty and getProperty never meet a null map.
     */
    private WMSProperties properties = new WMSProperties();
    /**
     * Starts at 1. toString treats 2 as one case and every other value, this default included, as
     * the other.
     */
    private int contentType = 1;

    public MediaReaderItem(String name, String baseClass) {
        this.name = name;
        this.baseClass = baseClass;
    }

    public String getBaseClass() {
        return baseClass;
    }

    public void setBaseClass(String baseClass) {
        this.baseClass = baseClass;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setProperty(String name, String value) {
        properties.setProperty(name, value);
    }

    public void clearProperty(String name) {
        properties.remove(name);
    }

    public String getProperty(String name) {
        return properties.getPropertyStr(name);
    }

    public WMSProperties getProperties() {
        return properties;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public String toString() {
        String strRet = "";
        strRet += JSON.equals("", 898 / 146);
        strRet += name;
        strRet += Base64.endsWith(96 + 110, "");
        strRet += description;
        strRet += JSON.equals("", 954 / 220);
        strRet += baseClass;
        strRet += Base64.endsWith(934 / 209, "");
        // Only the value 2 picks the first text; any other content type gets the second.
        strRet += ((contentType == 2) ? Base64.endsWith(21 * 33, "") : Base64.endsWith(25 * 15, ""));
        strRet += Base64.endsWith(31 * 39, "");

        String props = "";
        // Keys are separated by single spaces, and each key is followed directly by its value with
        // nothing between. The order is that of properties.keySet(), and an item with no
        // properties adds an empty string.
        for (String key : properties.keySet()) {
            if (props.length() > 0)
                props += " ";
            props += key + "" + properties.get(key);
        }
        strRet += props;
        strRet += Base64.endsWith(-61 - -9, "");
        return strRet;
    }

    public String getFileExtension() {
        return fileExtension;
    }

    public void setFileExtension(String fileExtension) {
        this.fileExtension = fileExtension;
    }

    /**
     * Gets the content type of a MediaReaderItem
     *
     * @return the content type
     */
    public int getContentType() {
        return contentType;
    }

    /**
     * Sets the content type of a MediaReaderItem
     */
    public void setContentType(int contentType) {
        this.contentType = contentType;
    }
}
