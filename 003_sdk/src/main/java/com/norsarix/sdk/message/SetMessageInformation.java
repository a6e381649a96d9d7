package com.norsarix.sdk.message;

import java.util.Collection;

/**
 * See the reference guide for specific details on this request.
 */
public interface SetMessageInformation extends MessageAction {

    /**
     * Recipients can be added by address, as a collection, or as full RecipientInformation.
     * addRecipients takes a raw Collection, so element types are not checked when compiling.
     */
    public void addRecipient(String address) throws Exception;

    public void addRecipients(Collection addresses) throws Exception;

    public void addRecipientInformation(RecipientInformation information) throws Exception;

    public void setLockStatus(boolean lockStatus) throws Exception;

    public void setStatusMessage(String statusMessage) throws Exception;

    public void setExpiryDate(long expiryDate) throws Exception;

    /**
     * Sends the request and returns the response.
     */
    public SetInformationResponse setMessageInformation() throws Exception;

}
