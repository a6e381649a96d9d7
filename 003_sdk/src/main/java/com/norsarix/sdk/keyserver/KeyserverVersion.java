package com.norsarix.sdk.keyserver;

import com.norsarix.sdk.common.Response;

import java.util.Map;

/**
 * Return Envelope Response.
 */
public interface KeyserverVersion extends Response {

    /**
     * Returns the version data as a map.
     */
    public Map getMap();
}
