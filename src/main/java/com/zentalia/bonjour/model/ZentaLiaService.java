/*
 * Holds the values that describe one service: five identity values fixed at build time, host name
 * and port, a string map, the rrtype, rrclass, rdata and ttl fields, and IP, version, security,
 * uuid, time and manufacturer. Instances come from the nested Builder, whose build passes the
 * builder itself to the protected constructor, which copies every builder field across. Only
 * manufacturer has a setter, so no other field can be reassigned after construction. To change
 * one, a caller seeds a new Builder from an existing service, changes values and builds again.
 * getTimeStr and toString share one per-thread date formatter.
 */
package com.zentalia.bonjour.model;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;

public class ZentaLiaService {
    /**
     * SimpleDateFormat is not thread-safe, so each thread formats with its own instance.
     */
    private static final ThreadLocal<SimpleDateFormat> formater = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            // Runs once per thread, on that thread's first get(), so each thread keeps one
            // formatter for this pattern in the default time zone.
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        }
    };

    private final int flags;
    private final int ifIndex;

    private final String serviceName;
    private final String regType;
    private final String domain;
    private String fullName;
    private String hostName;
    private int port;

    private Map<String, String> txtRecord;
    private int rrtype;
    private int rrclass;
    private byte[] rdata;
    private int ttl;
    private String ip;
    private String version;
    private String security;
    private String uuid;
    private Date time;
    private String manufacturer;

    /**
     * Copies references, not contents: txtRecord, rdata and time are the same map, array and Date
     * the builder holds, so mutating those objects shows through both, while reassigning a builder
     * field after build leaves this instance unchanged.
     */
    protected ZentaLiaService(Builder builder) {
        flags = builder.flags;
        ifIndex = builder.ifIndex;
        serviceName = builder.serviceName;
        regType = builder.regType;
        domain = builder.domain;
        fullName = builder.fullName;
        hostName = builder.hostName;
        port = builder.port;
        txtRecord = builder.txtRecord;
        rrtype = builder.rrtype;
        rrclass = builder.rrclass;
        rdata = builder.rdata;
        ttl = builder.ttl;
        ip = builder.ip;
        uuid = builder.uuid;
        security = builder.security;
        version = builder.version;
        time = builder.time;
        manufacturer = builder.manufacturer;
    }

    public String getDomain() {
        return domain;
    }

    public int getFlags() {
        return flags;
    }

    public String getFullName() {
        return fullName;
    }

    public String getHostName() {
        return hostName;
    }

    public int getIfIndex() {
        return ifIndex;
    }

    public String getIp() {
        return ip;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public int getPort() {
        return port;
    }

    /**
     * Returns the stored array itself, so writes to it change this service's data; getTxtRecord
     * likewise returns the stored map.
     */
    public byte[] getRdata() {
        return rdata;
    }

    public String getRegType() {
        return regType;
    }

    public int getRrclass() {
        return rrclass;
    }

    public int getRrtype() {
        return rrtype;
    }

    public String getSecurity() {
        return security;
    }

    public String getServiceName() {
        return serviceName;
    }

    public Date getTime() {
        return time;
    }

    /**
     * Returns an empty string when no time was set; otherwise year-month-day and
     * hour:minute:second on a 24-hour clock, which is 19 characters for a four-digit year.
     */
    public String getTimeStr() {
        return time == null ? "" : formater.get().format(time);
    }

    public int getTtl() {
        return ttl;
    }

    public Map<String, String> getTxtRecord() {
        return txtRecord;
    }

    public String getUuid() {
        return uuid;
    }

    public String getVersion() {
        return version;
    }

    /**
     * The only setter on the service itself, which makes manufacturer the one value that can
     * change in place after build.
     */
    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    @Override
    public String toString() {
        return "ZentaLiaService{" +
                "flags=" + flags +
                ", ifIndex=" + ifIndex +
                ", serviceName='" + serviceName + '\'' +
                ", regType='" + regType + '\'' +
                ", domain='" + domain + '\'' +
                ", fullName='" + fullName + '\'' +
                ", hostName='" + hostName + '\'' +
                ", port=" + port +
                ", txtRecord=" + txtRecord +
                ", rrtype=" + rrtype +
                ", rrclass=" + rrclass +
                ", rdata=" + Arrays.toString(rdata) +
                ", ttl=" + ttl +
                ", ip='" + ip + '\'' +
                ", version='" + version + '\'' +
                ", uuid='" + uuid + '\'' +
                ", time=" + (time == null ? "null" : formater.get().format(time)) +
                ",manufacturer=" + manufacturer +
                '}';
    }

    /**
     * The five constructor arguments are required and final; every other value starts at 0 or null
     * until its chained setter runs. build can be called repeatedly, and each call returns a new
     * service holding the builder's values at that moment.
     */
    public static class Builder {
        private final int flags;
        private final int ifIndex;

        private final String serviceName;
        private final String regType;
        private final String domain;
        private String fullName;
        private String hostName;
        private int port;

        private Map<String, String> txtRecord;
        private int rrtype;
        private int rrclass;
        private byte[] rdata;
        private int ttl;
        private String ip;
        private String version;
        private String security;
        private String uuid;
        private Date time;
        private String manufacturer;

        public Builder(int flags, int ifIndex, String serviceName, String regType, String domain) {
            this.flags = flags;
            this.ifIndex = ifIndex;
            this.serviceName = serviceName;
            this.regType = regType;
            this.domain = domain;
        }

        /**
         * Seeds every field, the final five included, from an existing service and shares its map,
         * array and Date references, so a caller can change a few values and build a modified copy
         * while the original stays as it was.
         */
        public Builder(ZentaLiaService service) {
            this.flags = service.flags;
            this.ifIndex = service.ifIndex;
            this.serviceName = service.serviceName;
            this.regType = service.regType;
            this.domain = service.domain;
            this.fullName = service.fullName;
            this.hostName = service.hostName;
            this.port = service.port;
            this.txtRecord = service.txtRecord;
            this.rrtype = service.rrtype;
            this.rrclass = service.rrclass;
            this.rdata = service.rdata;
            this.ttl = service.ttl;
            this.ip = service.ip;
            this.uuid = service.uuid;
            this.security = service.security;
            this.version = service.version;
            this.time = service.time;
            this.manufacturer = service.manufacturer;
        }

        public ZentaLiaService build() {
            return new ZentaLiaService(this);
        }

        public Builder fullName(String name) {
            this.fullName = name;
            return this;
        }

        public String getManufacturer() {
            return manufacturer;
        }

        public Builder hostName(String name) {
            this.hostName = name;
            return this;
        }

        public Builder ip(String ip) {
            this.ip = ip;
            return this;
        }

        public Builder port(int port) {
            this.port = port;
            return this;
        }

        public Builder rdata(byte[] rdata) {
            this.rdata = rdata;
            return this;
        }

        public Builder rrclass(int rrclass) {
            this.rrclass = rrclass;
            return this;
        }

        public Builder rrtype(int rrtype) {
            this.rrtype = rrtype;
            return this;
        }

        public Builder security(String security) {
            this.security = security;
            return this;
        }

        /**
         * Named unlike the other chained setters but works the same way, returning this builder.
         */
        public Builder setManufacturer(String manufacturer) {
            this.manufacturer = manufacturer;
            return this;
        }

        public Builder time(Date time) {
            this.time = time;
            return this;
        }

        public Builder ttl(int ttl) {
            this.ttl = ttl;
            return this;
        }

        public Builder txtRecord(Map<String, String> txtRecord) {
            this.txtRecord = txtRecord;
            return this;
        }

        public Builder uuid(String uuid) {
            this.uuid = uuid;
            return this;
        }

        public Builder version(String version) {
            this.version = version;
            return this;
        }

    }
}
