package com.ixretro.api.models;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * One play of a running event, delivered by the long poll as "eventpbp".
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class EventPlayByPlay implements Serializable {

    private static final long serialVersionUID = 4718840622514036921L;

    private String detail;

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }
}
