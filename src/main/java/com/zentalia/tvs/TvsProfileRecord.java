/*
 * Holds the same four fields as TvsProfile. The three-argument constructor sets mode to 0, and the
 * no-argument constructor leaves every field at its default value.
 */
package com.zentalia.tvs;

public class TvsProfileRecord {

    public TvsProfileRecord() {

    }

    public TvsProfileRecord(String productId, String dsn, String clientId) {
        this(productId, dsn, clientId, 0);
    }

    public TvsProfileRecord(String productId, String dsn, String clientId, int mode) {
        this.productId = productId;
        this.dsn = dsn;
        this.clientId = clientId;
        this.mode = mode;
    }

    String productId;
    String dsn;
    String clientId;
    /**
     * These fields are package-private, so classes in this package can read and write them
     * directly without the setters.
     */
    int mode;

    public String getDsn() {
        return dsn;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setDsn(String dsn) {
        this.dsn = dsn;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public int getMode() {
        return mode;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getClientId() {
        return clientId;
    }
}
