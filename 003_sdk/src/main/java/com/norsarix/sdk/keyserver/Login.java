/*
 * Credentials are set through the two setters first; authenticate then returns the resulting
 * LoginSession.
 */
package com.norsarix.sdk.keyserver;

import com.norsarix.sdk.common.EnvelopeRequest;

public interface Login extends EnvelopeRequest {

    public void setUser(String user) throws Exception;

    public void setPassword(String password) throws Exception;

    public LoginSession authenticate() throws Exception;

}
