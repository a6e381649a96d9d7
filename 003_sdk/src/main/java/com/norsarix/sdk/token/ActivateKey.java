package com.norsarix.sdk.token;

import com.norsarix.sdk.common.EnvelopeRequest;

/**
 * Activate a key and return a token.
 *
 * @see com.norsarix.sdk.token.TokenStatusCodes
 */
public interface ActivateKey extends EnvelopeRequest
{
    /**
     * A PostX activation key.  This key is provided with the product and has the following format.
     * XXXXX-xxxxx-xxxxx-xxxxx.
     *
     * @param key activation key
     */
    void setActivationKey(String key) throws Exception;

    /**
     * If setEnvelopeParams is not set (sender email is overwritten), add
     * one or more account admin emails so other account admins can
     * see the activation receipt.  The receipt is a PostX envelope
     * mailed to you that is a receipt for PostX use.
     *
     * @param email An admin email address associated with a PostX account.
     */
    void addAccountAdminEmail(String email) throws Exception;

    /**
     * Configuration file created by calling setupEnvelopeParams().  This provides
     * information required to create a receipt email envelope that can be
     * sent to the sender and additional configured account admins.
     */
    void setEnvelopePropertyFile(String file) throws Exception;

    /**
     * Process the activation key in preparation for the generation of PostX tokens.
     *
     * @return A response indicating success or failure of the operation.
     */
    DataToken activate() throws Exception;
}
