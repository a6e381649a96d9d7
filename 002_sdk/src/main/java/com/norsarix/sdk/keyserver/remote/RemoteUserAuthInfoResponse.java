package com.norsarix.sdk.keyserver.remote;

import com.norsarix.sdk.common.remote.RemoteResponse;
import com.norsarix.sdk.io.command.CommandCodes;
import com.norsarix.sdk.io.command.CommandException;
import com.norsarix.sdk.io.command.CommandInputStream;
import com.norsarix.sdk.io.command.SamlParamsCodes;
import com.norsarix.sdk.keyserver.UserAuthInfoResponse;

import java.io.IOException;
import java.io.InputStream;

/**
 * Remote implementation of UserAuthInfoResponse.
 */
public class RemoteUserAuthInfoResponse extends RemoteResponse implements UserAuthInfoResponse
{
  /**
   * 1 if the user is a SAML user.
   *
   * @return an int
   */
  public int isSamlUser()
  {
    // Returns -1 when the server did not send this parameter.
    return samlUser;
  }

  /**
   * Identity provider URL.
   *
   * @return the URL
   */
  public String getIdentityProviderURL()
  {
    return identityProviderURL;
  }

  /**
   * Identity provider identifier.
   *
   * @return the identifier
   */
  public String getIdentityProviderIdentifier()
  {
    return identityProviderIdentifier;
  }

  /**
   * Returns the assertion consumer URL.
   *
   * @return the URL
   */
  public String getAssertionConsumerURL()
  {
    return assertionConsumerURL;
  }

  /**
   * Returns the SDK assertion consumer URL.
   *
   * @return the URL
   */
  public String getSdkAssertionConsumerURL()
  {
    return sdkAssertionConsumerURL;
  }

  /** SAML version */
  public String samlVersion = "";
  /** Email attribute name */
  public String emailAttributeName = "";
  /** Identity Provider Logout page url */
  public String identityProviderLogoutURL = "";
  /** SSO enable date  */
  public String ssoEnableDate = "";
  /** SSO URL */
  public String ssoURL = "";
  /** SAML html response */
  public String idHtmlSamlResponse = "";
  
  /**
   * These fields are public, so direct access and the getters see the same value. Each stays an
   * empty string until its parameter arrives.
   */
  public String getSamlVersion()
  {
    return samlVersion;
  }

  public String getEmailAttributeName()
  {
    return emailAttributeName;
  }

  public String getIdentityProviderLogoutURL()
  {
    return identityProviderLogoutURL;
  }

  public String getSsoEnableDate()
  {
    return ssoEnableDate;
  }

  public String getSsoURL()
  {
    return ssoURL;
  }

  public String getIdHtmlSamlResponse()
  {
    return idHtmlSamlResponse;
  }

  /**
   * A missing parameter reads as -1 or an empty string here, not null.
   */
  private int samlUser = -1;
  private String identityProviderURL = "";
  private String identityProviderIdentifier = "";
  private String assertionConsumerURL = "";
  private String sdkAssertionConsumerURL = "";

  /**
   * Constructs a new instance of this class from an InputStream.
   *
   * @param in an InputStream
   * @throws IOException if an I/O error occurs
   * @throws CommandException if the protocol is violated
   */
  public RemoteUserAuthInfoResponse(InputStream in) throws IOException, CommandException
  {
    this(new CommandInputStream(in));
  }

  /**
   * Constructs a new instance of this class from a CommandInputStream.
   *
   * @param in a CommandInputStream
   * @throws IOException if an I/O error occurs
   * @throws CommandException if the protocol is violated
   */
  public RemoteUserAuthInfoResponse(CommandInputStream in) throws IOException, CommandException
  {
    // This code must equal the one RemoteUserAuthInfoRequest sends.
    init(CommandCodes.GET_USER_AUTH_INFO,in);
  }

  /**
   * Process a parameter.
   */
  @Override
  protected void processParameterCode(CommandInputStream in, short param, int length) throws IOException, CommandException
  {
    // Codes only mean something within this response. Here 28533 is read as the SSO URL string,
    // while RemoteEnrollParamsResponse reads it as an int. 29557 is the SAML flag in both.
    switch (param)
    {
      case SamlParamsCodes.IS_SAML_USER:
        samlUser = in.readInt ();
        break;
      // This echoes the code RemoteUserAuthInfoRequest used to send the URL.
      case SamlParamsCodes.SDK_ASSERTION_CONSUMER_URL:
        sdkAssertionConsumerURL = in.readString(length);
        break;
      case SamlParamsCodes.WS_ASSERTION_CONSUMER_URL:  
        assertionConsumerURL = in.readString(length);
        break;
      case SamlParamsCodes.IDENTITY_PROVIDER_URL:
        identityProviderURL = in.readString(length);
        break;
      case SamlParamsCodes.IDENTITY_PROVIDER_ID:
        identityProviderIdentifier = in.readString(length);
        break;
      case SamlParamsCodes.SAML_VERSION:
        samlVersion = in.readString(length);
        break;
      case SamlParamsCodes.EMAIL_ATTRIBUTE_NAME:
        emailAttributeName = in.readString(length);
        break;
      case SamlParamsCodes.IDP_LOGOUT_URL:
        identityProviderLogoutURL = in.readString(length);
        break;
      case SamlParamsCodes.SSO_ENABLE_DATE:
        ssoEnableDate = in.readString(length);
        break;
      case SamlParamsCodes.SSO_URL:
        ssoURL = in.readString(length);
        break;
      case SamlParamsCodes.ID_HTML_SAML:
        idHtmlSamlResponse = in.readString(length);
        break;
      default:
        super.processParameterCode(in,param,length);
        break;
    }
  }
}
