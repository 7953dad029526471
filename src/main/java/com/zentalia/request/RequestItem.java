/*
 * Immutable pair of a device IP and security value, made through the nested Builder and read back
 * by its getters.
 */
package com.zentalia.request;

import java.io.Serializable;

public class RequestItem implements Serializable {

    private String ip = "";
    private String security = "";


    /**
     * Both fields are always assigned here, replacing the "" initializers, so building without
     * calling ip() or security() yields null for that field.
     */
    private RequestItem(String ip,String security) {
        this.ip = ip;
        this.security = security;
    }


    public String getIp() {
        return ip;
    }
    public String getSecurity() {
        return security;
    }


    public static class Builder implements Serializable {
        private String ip;
        private String security;
        public RequestItem build() {
            return new RequestItem(this.ip,this.security);
        }

        public Builder ip(String ip) {
            this.ip = ip;
            return this;
        }
        public Builder security(String security) {
            this.security = security;
            return this;
        }
    }

}
