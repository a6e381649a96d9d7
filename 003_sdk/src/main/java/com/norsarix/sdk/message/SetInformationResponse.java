/*
 * Result of SetMessageInformation.setMessageInformation, adding nothing beyond the LoginResponse
 * fields.
 */
package com.norsarix.sdk.message;

import com.norsarix.sdk.keyserver.LoginResponse;

public interface SetInformationResponse extends LoginResponse {
}
