package com.ixretro.api.models;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * A bare count, e.g. of a topic's listeners: {"count": n}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Count implements Serializable {

    private static final long serialVersionUID = -2745512076306482519L;

    private int count;

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
