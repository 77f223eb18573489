package com.nordanix.fun.atwitter.data;

/**
 * A request parameter: its name (the key) and its value.
 */
public class NameValuePair {
    private final String k;
    private final String v;

    public NameValuePair(String k, String v) {
        this.k = k;
        this.v = v;
    }

    public String getK() {
        return k;
    }

    public String getV() {
        return v;
    }
}
