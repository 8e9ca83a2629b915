package com.ixretro.api.models;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * A moderation entry of a user. Only the number of entries is looked at, so no field is read.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SYModeration implements Serializable {

    private static final long serialVersionUID = 1956020563361290875L;
}
