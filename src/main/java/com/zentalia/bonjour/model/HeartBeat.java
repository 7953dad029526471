/*
 * A mutable pair of a label and a millisecond timestamp; the no-arg constructor sets "heart" and
 * the current time, and each setter returns this so calls can be chained.
 */
package com.zentalia.bonjour.model;

public class HeartBeat {

    private String heart = "";
    private long time = 0;

    public HeartBeat() {
        this.heart = "heart";
        this.time = System.currentTimeMillis();
    }

    public String getHeart() {
        return heart;
    }

    public long getTime() {
        return time;
    }

    public HeartBeat setHeart(String heart) {
        this.heart = heart;
        return this;
    }

    public HeartBeat setTime(long time) {
        this.time = time;
        return this;
    }
}
