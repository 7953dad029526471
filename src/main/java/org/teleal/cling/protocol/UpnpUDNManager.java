/*
 * Keeps a process-wide table of discovered device records, keyed by the UUID with every "uuid:"
 * and every dash removed, so "uuid:12-ab" and "12ab" reach the same entry. The single instance is
 * reached through getIntance. The backing map is synchronized, and getAll hands out a copy. addUDN
 * leaves an identical record (same description URL, security and boot id) in place and replaces a
 * differing one. Lookup, removal and the boot-id query normalize their argument the same way and
 * treat a blank result as absent.
 */
package org.teleal.cling.protocol;

import android.net.Uri;
import android.text.TextUtils;

import com.zentalia.log.ZentaliaLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class UpnpUDNManager {
    private static UpnpUDNManager intance = new UpnpUDNManager();
    private Map<String, UpnpUDNInstance> udnInstances = Collections.synchronizedMap(new HashMap());

    private UpnpUDNManager() {
    }

    /**
     * Null or empty input gives "". Both replaceAll patterns contain no regex metacharacters, so
     * they match literally and remove every occurrence, not just a leading prefix. For example,
     * "uuid:a-b-c" becomes "abc".
     */
    private String filterUUID(String uuid) {
        if (TextUtils.isEmpty(uuid)) {
            return "";
        }

        if(uuid.contains("uuid:")){
            uuid = uuid.replaceAll("uuid:", "");
        }

        if(uuid.contains("-")){
            uuid = uuid.replaceAll("-", "");
        }

        return uuid;
    }

    public static UpnpUDNManager getIntance() {
        return intance;
    }

    /**
     * A record whose UUID normalizes to an empty string is dropped silently. Otherwise put stores
     * it under the normalized key, overwriting any differing record.
     */
    public void addUDN(UpnpUDNInstance instance) {
        String udn = filterUUID(instance.getUdn());
        if (TextUtils.isEmpty(udn)) {
            return;
        }
        if (!isExistUDN(instance) && !isInValidUDN(udn)) {
            ZentaliaLog.info("UPNP-SEARCH", "UpnpUDNManager add udn = " + instance);
            udnInstances.put(udn, instance);
        }
    }

    public void clearAll() {
        if (udnInstances != null) {
            udnInstances.clear();
        }
    }

    /**
     * Returns a copy of the values, taken under the map's lock, so callers can iterate it while
     * other threads add and remove entries.
     */
    public Collection<UpnpUDNInstance> getAll() {
        if (udnInstances != null) {
            return new ArrayList<UpnpUDNInstance>(udnInstances.values());
        }
        return null;
    }

    /**
     * Returns "" for a blank uuid or an unknown record. Otherwise it returns the stored boot id,
     * which stays "" unless setBootid changed it.
     */
    public String getBootIdByUuid(String uuid){

        if(TextUtils.isEmpty(uuid)){
            return "";
        }

        UpnpUDNInstance instance = getUDN(uuid);
        if(instance == null){
            return "";
        }

        return instance.getBootid();
    }

    public UpnpUDNInstance getUDN(String udn) {

        if (TextUtils.isEmpty(udn)) {
            return null;
        }
        udn = filterUUID(udn);
        if (TextUtils.isEmpty(udn)) {
            return null;
        }

        return udnInstances.get(udn);
    }

    /**
     * Compares ip with the host of each record's description URL, iterating the copy from getAll.
     * A record whose URL cannot be parsed has a null host, which TextUtils.equals matches only
     * against a null ip.
     */
    public boolean isContainIP(String ip) {
        if (udnInstances == null) {
            return false;
        }
        boolean contain = false;
        for (UpnpUDNInstance instance : getAll()) {
            if (TextUtils.equals(instance.getIP(), ip)) {
                contain = true;
                break;
            }
        }
        return contain;
    }

    public boolean isEmpty() {
        return udnInstances.isEmpty();
    }

    public boolean isExistUDN(String udn) {
        return getUDN(udn) != null;
    }

    /**
     * True only when a record under the same normalized UUID has an equal description URL,
     * security and boot id. A blank UUID gives false.
     */
    public boolean isExistUDN(UpnpUDNInstance udnInstance) {
        String udn = filterUUID(udnInstance.getUdn());
        String security = udnInstance.getSecurity();
        String id = udnInstance.getBootid();
        if (TextUtils.isEmpty(udn)) return false;
        String url = udnInstance.getDescriptionUrl();
        UpnpUDNInstance instance = udnInstances.get(udn);
        return instance != null && instance.getDescriptionUrl().equals(url) && instance.getSecurity().equals(security) && instance.getBootid().equals(id);
    }

    /**
     * True exactly when udn is blank after normalizing. For example, "uuid:" and "-" both count as
     * invalid, while "uuid:ab" does not.
     */
    public boolean isInValidUDN(String udn) {
        boolean empty = TextUtils.isEmpty(udn);
        udn = filterUUID(udn);
        return TextUtils.isEmpty(udn) ? true : empty;
    }

    /**
     * Normalizes like getUDN and ignores a blank id; only an actual removal is logged.
     */
    public void removeUDN(String udn) {
        if (TextUtils.isEmpty(udn)) {
            return;
        }
        udn = filterUUID(udn);
        if (TextUtils.isEmpty(udn)) {
            return;
        }
        UpnpUDNInstance instance = udnInstances.remove(udn);
        if (instance != null) {
            ZentaliaLog.info("UPNP-SEARCH", "UpnpUDNManager remove udn = " + instance);
        }
    }

    /**
     * Record for one device. udn and descriptionUrl are fixed at construction, and the other
     * fields have setters. mediaType defaults to MediaRenderer and every other field to "".
     */
    public static class UpnpUDNInstance {
        private String udn = "";
        private String descriptionUrl = "";
        private String mediaType = "MediaRenderer";
        private String security = "";
        private String bootid = "";

        public UpnpUDNInstance(String udn, String descriptionUrl) {
            this.udn = udn;
            this.descriptionUrl = descriptionUrl;
        }

        public String getBootid() {
            return this.bootid;
        }

        public String getDescriptionUrl() {
            return this.descriptionUrl;
        }

        /**
         * Host part of descriptionUrl from Android's Uri parser; any exception is swallowed and
         * gives null.
         */
        public String getIP() {
            String ip = null;
            try {
                ip = Uri.parse(descriptionUrl).getHost();
            } catch (Exception e) {
            }
            return ip;
        }

        public String getMediaType() {
            return this.mediaType;
        }

        public String getSecurity() {
            return this.security;
        }

        public String getUdn() {
            return this.udn;
        }

        public void setBootid(String bootid) {
            this.bootid = bootid;
        }

        public void setMediaType(String mediaType) {
            this.mediaType = mediaType;
        }

        public void setSecurity(String security) {
            this.security = security;
        }

        public String toString() {
            return "UpnpUDNInstance{udn='" +
                    this.udn + '\'' +
                    ", descriptionUrl='" +
                    this.descriptionUrl + '\'' +
                    ", mediaType='" +
                    this.mediaType + '\'' +
                    ", security='" +
                    this.security + '\'' +
                    ", bootid='" +
                    this.bootid + '\'' + '}';
        }
    }
}
