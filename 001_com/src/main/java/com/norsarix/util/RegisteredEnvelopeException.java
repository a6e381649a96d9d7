/*
 * Unchecked exception carrying a numeric status, an optional link, the raw response map it was
 * built from, and an attached EnvelopePayload. When it is built from a response map, the message
 * and link are looked up in that map on demand.
 */
package com.norsarix.util;

import com.norsarix.evp.opener.EnvelopePayload;
import com.norsarix.sdk.envelope.KeystoreStatusCodes;

import java.util.Map;

public class RegisteredEnvelopeException extends RuntimeException {
  private static final String ident = "$Id: RegisteredEnvelopeException.java,v 1.8 2012-10-19 00:48:36 jdoe Exp $";

  private int               status           = -1;
  
  private String            link             = null;

  private Map               response         = null;

  private EnvelopePayload   payload          = null;

  public RegisteredEnvelopeException(String msg, int status) {
    super(msg);
    this.status = status;
  }
  
  public RegisteredEnvelopeException(Map response) {
    this.response = response;
    // Throws NumberFormatException if "status" is missing or not numeric, and ClassCastException
    // if it is not a String.
    this.status = Integer.parseInt((String) this.response.get("status"));
  }
  
  /**
   * Lookup order: the explicit message, then "statusMsg", then "message", then the
   * KeystoreStatusCodes.messages entry at the status index when it is in range. For
   * ENVELOPE_LOCKED a non-null statusMsg is returned even if it is empty.
   */
  public String getMessage() {
    String message = super.getMessage();
    
    if (message==null && response != null) {
      message = (String) response.get("statusMsg");
      if (message != null && this.status == KeystoreStatusCodes.ENVELOPE_LOCKED) {
        return message;
      } 
    
      if (StringConversion.isEmpty(message)) {
        message = (String) response.get("message");
      }
      
      if (StringConversion.isEmpty(message) && 0<=this.status && this.status<KeystoreStatusCodes.messages.length) {
        message = KeystoreStatusCodes.messages[status];
      }
    }
    
    return message;
  }

  public RegisteredEnvelopeException(String msg, int status, String link) {
    super(msg);
    this.status = status;
    this.link = link;
  }

  public int getStatus() {
    return status;
  }
  
  /**
   * Returns whatever getLink finds, for any status.
   */
  public String getEnrollmentLink() {
    return getLink();
  }
  /**
   * A link that is found is stored in the field, so later calls skip the map. Status 11 or 19
   * reads "enrollLink", 27 reads "pswdExpLink", and 37 or 49 read "location". Other statuses give
   * null unless a link was passed to the constructor.
   */
  public String getLink() {
    if (link == null && response != null) {
      switch (status) {
        case 11:
        case 19: {
          String url = (String) response.get("enrollLink");
          if (url != null) {
            link = url;
          }
        }
        break;
  
        case 27: {
          String url = (String) response.get("pswdExpLink");
          if (url != null) {
            link = url;
          }
        }
        break;
  
        case 37: {
          String url = (String) response.get("location");
          if (url != null) {
            link = url;
          }
        }
        break;
        
        case 49: {
          String url = (String) response.get("location");
          if (url != null) {
            link = url;
          }
        }
        break;
      }
    }
    
    return link;
  }
  
  public Map getResponse() {
    return response;
  }
  
  public EnvelopePayload getPayload() {
    return payload;
  }
  
  public void setPayload(EnvelopePayload payload) {
    this.payload = payload;
  }
}
