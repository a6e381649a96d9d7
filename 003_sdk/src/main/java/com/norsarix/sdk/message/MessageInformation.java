/*
 * Login response for one message, carrying a page of recipient records, its start offset and a
 * recipient count.
 */
package com.norsarix.sdk.message;

import com.norsarix.sdk.keyserver.LoginResponse;

public interface MessageInformation extends LoginResponse {

    public String getMessageId();

    public int getStartAt();
    
    public int getRecipientCount();
    
    public RecipientInformation[] getRecipients();

}
