package com.norsarix.sdk.envelope;

/**
 * Class containing all PostX property keys.
 *
 */
public class EnvelopeBuilderPropertyKeys
{
  /**
   * The algorith for the encryption.
   */
  public static final String ALGORITHM_PREFIX = "algorithm.";

  /** The property file used to contain the template for the text message */
  public static final String BODYTEMPLATE_TEXT_FILENAME = "bodytemplate.text.filename";

  /** The mime type for the text template or what the text template should be added as */
  public static final String BODYTEMPLATE_TEXT_MIMETYPE = "bodytemplate.text.mimetype";

  /** The template engine for the text template */
  public static final String BODYTEMPLATE_TEXT_TEMPLATEENGINE = "bodytemplate.text.templateengine";

  /** The file encoding for the text template */
  public static final String BODYTEMPLATE_TEXT_FILEENCODING = "bodytemplate.text.fileencoding";

  /** The property file used to contain the template for the html message */
  public static final String BODYTEMPLATE_HTML_FILENAME = "bodytemplate.html.filename";

  /** The mime type for the html template or what the html template should be added as */
  public static final String BODYTEMPLATE_HTML_MIMETYPE = "bodytemplate.html.mimetype";

  /** The template engine for the html template */
  public static final String BODYTEMPLATE_HTML_TEMPLATEENGINE = "bodytemplate.html.templateengine";

  /** The file encoding for the html template */
  public static final String BODYTEMPLATE_HTML_FILEENCODING = "bodytemplate.html.fileencoding";

  /**
   * Used to know if we should inline the html message body.
   */
  public static final String INLINE_HTML = "inlinehtml";

  /** The property file used to contain the messagebar */
  public static final String MESSAGEBAR_FILENAME = "messagebar.filename";

  /** The mime type for the messagebar */
  public static final String MESSAGEBAR_MIMETYPE = "messagebar.mimetype";

  /** The templateengine for the messagebar */
  public static final String MESSAGEBAR_TEMPLATEENGINE = "messagebar.templateengine";

  /** The fileencoding for the messagebar */
  public static final String MESSAGEBAR_FILEENCODING = "messagebar.fileencoding";

  /**
   * The host name used in the messagebar file for the client to register
   * with the server.
   */
  public static final String MESSAGEBAR_HELPHOST = "messagebar.helphost";

  /**
   * Used by the messagebar to inject a logo url.
   */
  public static final String MESSAGEBAR_LOGO_URL = "messagebar.logourl";

  /**
   * Used by the messagebar to make the logo clickable
   */
  public static final String MESSAGEBAR_LOGO_HREF = "messagebar.logohref";

  /**
   * Used by the messagebar to set the secure reply URL for the client.
   */
  public static final String MESSAGEBAR_SECURE_REPLY_URL = "messagebar.securereplyurl";

  /**
   * If the host name is not in the host/domain part of the computed from, this
   * is the host name that will be put in the host/domain part of the From
   */
  public static final String HOSTNAME = "hostname";

  /**
   * This is the secure port used for the 'Open Envelope' button.
   */
  public static final String SECURE_PORT = "secureport";

  /**
   * This is the unsecure port used to quick launch the envelope.
   */
  public static final String UNSECURE_PORT = "unsecureport";

  // Internal and external server URLs
  public static final String INTERNAL_URL        = "internal.url";
  /**
   * Keys are matched as exact lower-case strings. Changing a value breaks every existing
   * configuration that uses it. The dotted forms are not uniform: this one is
   * "external.secure.url", while the key server one below is "keyserver.externalurl".
   */
  public static final String EXTERNAL_SECURE_URL = "external.secure.url";
  public static final String EXTERNAL_UNSECURE_URL = "external.unsecure.url";
  public static final String PASSWORD_EXPIRED_URL = "passwordexpired.url";

  /**
   * Key server settings share the "keyserver." prefix. PROXY_FILENAME does not: it is plain
   * "proxy.filename".
   */
  public static final String KEYSERVER_TOKEN = "keyserver.token";
  public static final String PROXY_FILENAME = "proxy.filename";

  public static final String KEYSERVER_HOST = "keyserver.host";

  /**
   * There is no dot inside the suffix: "keyserver.externalurl", not "keyserver.external.url".
   */
  public static final String KEYSERVER_EXTERNAL_URL = "keyserver.externalurl";

  public static final String KEYSERVER_PROXY = "keyserver.proxy";

  /**
   * Same form as the external one: "keyserver.internalurl", with no dot before "url".
   */
  public static final String KEYSERVER_INTERNAL_URL = "keyserver.internalurl";

  public static final String GRAPHIC_URL = "graphic.url";

  /** The enrollment url, used to register.  Not required for registration */
  public static final String ENROLLMENT_URL = "enrollment.url";

  /** The base url for the get payload transport */
  public static final String GPT_BASEURL = "gpt.baseurl";

  /** The token for the get payload transport */
  public static final String GPT_TOKEN = "gpt.token";

  /** The token alias for the get payload transport */
  public static final String GPT_TOKENALIAS = "gpt.tokenalias";

  /** The account id for the get payload transport */
  public static final String ACCOUNT_ID = "accountid";

  /** The expected authentication provider, regardless of the authframe, etc */
  public static final String AUTHENTICATION_PROVIDER = "authentication.provider";

  /** The enable or disable of get payload transport */
  public static final String GET_PAYLOAD_TRANSPORT = "gpt.enable";

  /**
   * The identity used by the public key provisioning gateway
   */
  public static final String IDENTITY = "identity";

  /**
   * The JCE provider used by this library.
   */
  public static final String JCE_PROVIDER = "jceprovider";

  /**
   * The long lookup name for the LAS to be used with client pre-enrolled.
   */
  public static final String LOOKUP_NAME = "lookupname";

  /**
   * The master Key base.
   */
  public static final String MASTER_KEY_BASE = "masterkeybase";

  /**
   * The host used to proxy the auth frame request for the public key provisioning
   * gateway.  This is to allow cross domain requests even if the server setup
   * forbids cross domain.  It is important to keep in mind that this will be a
   * secure request, meaning that if the opener is HTTP this will be
   * HTTPS regardless.
   */
  public static final String OPENER_HOST = "openerhost";

  /**
   * The url used as the opener url, usually the IFRAME's source url.
   * This should be the URL from which the caller page is loaded from.
   * Even if you pass in this property the openerurl will get set to _herf attribute location by default.
   */
  public static final String OPENER_URL = "openerurl";

  /**
   * URL when clicking register for an account.  This should be an HTTP URL.
   * Used when displayed SSO notice.
   */
  public static final String REGISTRATION_URL = "registration.url";

  /**
   * The refresh identifier associated to the account id.  This is used when
   * the provisioning has been created, the next time a message from the same
   * recipient is decrypt and the client does not have the keys anymore, a
   * refresh can be done allowing us to keep the same certificate/key pairs.
   */
  public static final String RID = "rid";

  /**
   * The host used to proxy secure reply request for all recipients, this is used
   * when a server's secure reply does not have a valid certificate, signed by a
   * known authority.  This is to prevent the error being launched by the browser.
   */
  public static final String SECURE_REPLY_HOST = "securereplyhost";

  /**
   * External secure reply path.
   */
  public static final String SECURE_REPLY_URL = "securereplyurl";

  /**
   * If provided signer information will be provided as well.
   */
  public static final String SIGNER_INFO_PRIVATE_KEY = "signerinfo.privatekey";

  /**
   * Token for secure reply
   */
  public static final String SECURE_REPLY_TOKEN = "securereply.token";

  /**
   * The URL that contains the IFrame for Authentication Frame
   */
  public static final String AUTH_FRAME_URL = "authframe.url";

  /*
   * Object not constructable
   */
  private EnvelopeBuilderPropertyKeys()
  {
  }
}
