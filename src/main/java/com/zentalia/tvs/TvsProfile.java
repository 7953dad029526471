/*
 * Mutable holder of a product id, dsn, client id and integer mode, with plain getters and setters.
 * toString prints all four fields, labelling the ids productID and clientID.
 */
package com.zentalia.tvs;

public class TvsProfile {
    @Override
    public String toString() {
        return "TvsProfile{" +
                "productID='" + productId + '\'' +
                ", dsn='" + dsn + '\'' +
                ", clientID='" + clientId + '\'' +
                ", mode=" + mode +
                '}';
    }

    private String productId;
    private String dsn;
    private String clientId;
    /**
     * Stays 0 until setMode is called.
     */
    private int mode;

    public String getClientId() {
        return clientId;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getDsn() {
        return dsn;
    }

    public void setDsn(String dsn) {
        this.dsn = dsn;
    }

    public int getMode() {
        return mode;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getProductId() {
        return productId;
    }
}
