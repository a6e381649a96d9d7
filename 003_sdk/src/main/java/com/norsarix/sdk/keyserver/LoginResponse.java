package com.norsarix.sdk.keyserver;

import com.norsarix.sdk.common.Response;

/**
 * Return Envelope Response.
 */
public interface LoginResponse extends Response {
    /**
     * Parameter name constants. As interface fields they are inherited by every response extending
     * this one, such as LoginSession, MessageInformation and SetInformationResponse.
     */
    public static final String PARAM_URL = "url";

    /**
     * This is only the parameter name; getSuspensionExpiry returns the value itself as a long.
     */
    public static final String PARAM_SUSPENSION_EXPIRY = "suspensionExpiry";

    /**
     * redirect URL following envelope processing (null if no redirect)
     */
    public String getLink();

    /**
     * Until this time has passed, don't continue polling with additional
     * requests. The response will have been a suspended success response, like
     * the one described above but with no trackingDataList.
     */
    public long getSuspensionExpiry();

    /**
     * Returns weather the user's password is about to expire
     */
    public boolean getCredentialsExpiredWarning();

    /**
     * Sets if the user's password is about to expire
     */
    public void setCredentialsExpiredWarning(boolean credentialsExpiredWarning);

    /**
     * Returns number of days until user' password expires. If less tan zero
     * then the user's password has not been set to expiry
     */
    public int getCredentialsExpiredDays();

    /**
     * Sets number of days until user' password expires. If less tan zero then
     * the user's password has not been set to expiry
     */
    public void setCredentialsExpiredDays(int credentialsExpiredDays);

}
