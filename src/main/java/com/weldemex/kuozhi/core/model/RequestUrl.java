/*
 * Holds what ajaxPost needs for one POST: it sends params as form fields and heads as headers,
 * read through the two getters.
 */
package com.weldemex.kuozhi.core.model;

import java.util.HashMap;

/**
 * A request to the school server: its address, form fields and HTTP headers.
 */
public class RequestUrl {
    public String url;
    public HashMap<String, String> params = new HashMap<String, String>();
    public HashMap<String, String> heads = new HashMap<String, String>();

    public RequestUrl(String url) {
        this.url = url;
    }

    /** Adds the fields given as key, value, key, value... */
    public void setParams(String[] keyValuePairs) {
        // The loop stops before an unpaired last element, so {"a","1","b"} stores only a=1; a
        // repeated key keeps its later value.
        for (int i = 0; i + 1 < keyValuePairs.length; i += 2) {
            params.put(keyValuePairs[i], keyValuePairs[i + 1]);
        }
    }

    public HashMap<String, String> getParams() {
        return params;
    }

    public HashMap<String, String> getHeads() {
        return heads;
    }
}
