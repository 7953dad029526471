/*
 * Product variants, each with a tag string; ResponseParser checks the configured one to decide
 * which replies to accept.
 */
package com.zentalia.easylink.matcheasylink.probe;

/**
 * 产品型号
 *
 */
public enum ProductType {
    MAINMUZO("muzoplaer-easylink"),
    ALIBABA("alibaba-easylink"),
    LOCAL_TESTER("tester");

    private String state;

    ProductType(String state) {
        this.state = state;
    }

    public String getState() {
        return state;
    }
}
