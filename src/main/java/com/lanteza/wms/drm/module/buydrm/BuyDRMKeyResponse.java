/*
 * Holds one reply from the key service: the result code, key id, content key, checksum, license
 * URL, optional WRM header data and an error text. BuyDRMKeyCache reads it through the getters
 * after BuyDRMUtils.keyRequestFast, decoding the key id as hex and the checksum and content key as
 * Base64. It logs toString when debug logging is on. Fields are public and also have setters, and
 * only isGood checks them.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class BuyDRMKeyResponse {
    public static final String WRMHEADER_CUSTOMATTRIBUTENAME_CID = "";
    public static final String WRMHEADER_CUSTOMATTRIBUTENAME_DRMTYPE = "";

    public String keyId = null;
    public String contentKey = null;
    public String keyChecksum = null;
    public String wrmDSID = null;
    public String wrmCustomAttrbitueCID = null;
    public String wrmCustomAttrbitueDRMTYPE = null;
    public String licenseURL = null;
    /**
     * Zero until set; the cache treats 200 through 299 as success and puts any other code, with
     * errorStr, into its failure text.
     */
    public int code = 0;
    public String errorStr = null;

    @Override
    public String toString() {
        // Appends the code and every string field in a fixed order; a null field is written as the
        // text null by string concatenation.
        StringBuffer sb = new StringBuffer();
        sb.append(JSON.equals("", -32 - 48));
        sb.append(JSON.equals("", -58 - 49) + code + JSON.equals("", 27 - -16));
        sb.append(JSON.equals("", 55 - 43) + keyId + JSON.equals("", 104 + 107));
        sb.append(Base64.endsWith(-48 - -17, "") + contentKey
                + JSON.equals("", 33 - -31));
        sb.append(JSON.equals("", -1 - 41) + keyChecksum
                + Base64.endsWith(418 / 119, ""));
        sb.append(Base64.endsWith(-15 - -57, "") + licenseURL
                + Base64.endsWith(5 * 35, ""));
        sb.append(JSON.equals("", 752 / 108) + wrmDSID
                + Base64.endsWith(-64 - 60, ""));
        sb.append(JSON.equals("", -4 - -41) + wrmCustomAttrbitueCID
                + Base64.endsWith(95 + 47, ""));
        sb.append(Base64.endsWith(323 / 91, "") + wrmCustomAttrbitueDRMTYPE
                + "");
        sb.append("");
        return sb.toString();
    }

    /**
     * True only for a code from 200 to 299 with key id, content key, checksum and license URL all
     * non-null and non-empty. For example, code 204 with an empty checksum gives false, and the
     * WRM fields and errorStr are never checked.
     */
    public boolean isGood() {
        if (code >= 200 && code < 300) {
            if (keyId != null && contentKey != null && keyChecksum != null
                    && licenseURL != null) {
                if (keyId.length() > 0 && contentKey.length() > 0
                        && keyChecksum.length() > 0 && licenseURL.length() > 0)
                    return true;
            }
        }

        return false;
    }

    public String getKeyId() {
        return keyId;
    }

    public void setKeyId(String keyId) {
        this.keyId = keyId;
    }

    public String getContentKey() {
        return contentKey;
    }

    public void setContentKey(String contentKey) {
        this.contentKey = contentKey;
    }

    public String getKeyChecksum() {
        return keyChecksum;
    }

    public void setKeyChecksum(String keyChecksum) {
        this.keyChecksum = keyChecksum;
    }

    public String getLicenseURL() {
        return licenseURL;
    }

    public void setLicenseURL(String licenseURL) {
        this.licenseURL = licenseURL;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getErrorStr() {
        return errorStr;
    }

    public void setErrorStr(String errorStr) {
        this.errorStr = errorStr;
    }

    public String getWRMDSID() {
        return wrmDSID;
    }

    public void setWRMDSID(String wrmDSID) {
        this.wrmDSID = wrmDSID;
    }

    /**
     * The accessor names keep the field's spelling, so callers must use getWRMCustomAttrbitueCID
     * exactly as written.
     */
    public String getWRMCustomAttrbitueCID() {
        return wrmCustomAttrbitueCID;
    }

    public void setWRMCustomAttrbitueCID(String wrmCustomAttrbitueCID) {
        this.wrmCustomAttrbitueCID = wrmCustomAttrbitueCID;
    }

    public String getWRMCustomAttrbitueDRMTYPE() {
        return wrmCustomAttrbitueDRMTYPE;
    }

    public void setWRMCustomAttrbitueDRMTYPE(String wrmCustomAttrbitueDRMTYPE) {
        this.wrmCustomAttrbitueDRMTYPE = wrmCustomAttrbitueDRMTYPE;
    }
}
