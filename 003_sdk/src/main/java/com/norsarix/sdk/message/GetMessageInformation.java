package com.norsarix.sdk.message;

/**
 * See the reference guide for specific details on this request.
 */
public interface GetMessageInformation extends MessageAction {

    /**
     * Paging and sorting controls for the returned recipients. The sort field is a free string,
     * not checked by this interface.
     */
    public void setStartAt(int startAt) throws Exception;

    public void setMaxResults(int maxResults) throws Exception;

    public void setSortField(String sortField) throws Exception;

    public void setSortAscending(boolean sortAscending) throws Exception;

    /**
     * Returns. Data related to users which have opened the notifyMessageID
     * messages.
     */
    public MessageInformation getMessageInformation() throws Exception;
}
