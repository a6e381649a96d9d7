package com.norsarix.sdk.token;

import com.norsarix.sdk.common.Response;

/**
 * Result returned by activate(), carrying the token and its key activation hash.
 */
public interface DataToken extends Response
{
    /**
     * A base 64 encoded token string.
     *
     * @return base 64 json token string
     */
    String getToken();

    /**
     * A key activation hash which is used by servers to update keys.
     *
     * @return key hash
     */
    String getHash();
}
