/*
 * Defines string constants to be used as keys, along with a separator character. Constants whose
 * names end in an underscore already end with that separator, so one can be prefixed to a plain
 * key to form a dotted name. The class only groups constants and is never instantiated.
 */
package com.norsarix.evp.builder;

public class VariableMapKeys {

  /**
   * Every prefix constant below is built by appending this character, so changing it changes all
   * of them at once.
   */
  public static final char SEPARATOR = '.';

  public static final String ACCOUNT_ID = "AccountId";
  public static final String ALGORITHM = "Algorithm";
  public static final String ATTACHMENTS = "Attachments";
  public static final String CC = "Cc";
  public static final String DATE = "Date";
  public static final String ENCRYPTION_ENABLED = "EncryptionEnabled";
  public static final String ENCRYPT_TOKEN = "EncryptToken";
  /**
   * Resolves at compile time to "Envelope.", so ENVELOPE_ + SUBJECT gives "Envelope.Subject".
   */
  public static final String ENVELOPE_ = "Envelope" + SEPARATOR;
  public static final String FORWARD_ENABLED = "ForwardEnabled";
  public static final String FROM = "From";
  public static final String HEADER_ = "Header" + SEPARATOR;
  public static final String HELP_ = "Help" + SEPARATOR;
  public static final String HELP_HOST_URL = "helpHostURL";
  public static final String HTML = "Html";
  public static final String KEY_TYPE ="KeyType";
  public static final String LOCAL_DATE = "LocalDate";
  public static final String LOCAL_TIME = "LocalTime";
  public static final String MAIL_ = "Mail" + SEPARATOR;
  public static final String MESSAGE_ = "Message" + SEPARATOR;
  public static final String MESSAGE_SENSITIVITY = "messageSensitivity";
  /**
   * Differs from REPLY_OPTIONS only in the case of its first letter, so the two are distinct
   * strings under case-sensitive comparison.
   */
  public static final String MSGVAR_REPLY_OPTIONS = "replyOptions";
  public static final String PERSONAL = "Personal";
  public static final String RECIPIENT = "Recipient";
  public static final String REPLY_ALL_ENABLED = "ReplyAllEnabled";
  public static final String REPLY_ENABLED = "ReplyEnabled";
  public static final String REPLY_OPTIONS = "ReplyOptions";
  public static final String REPLY_TO = "Reply-To";
  public static final String RESPONSE_ = "Response" + SEPARATOR;
  public static final String SECURE_ = "Secure" + SEPARATOR;
  public static final String SUBJECT = "Subject";
  public static final String TEXT = "Text";
  public static final String TO = "To";
  public static final String URL = "URL";
  public static final String MESSAGE_FORMAT = "messageFormat";

  /**
   * Private so the class cannot be instantiated; only its static constants are used.
   */
  private VariableMapKeys() {
  }

  /**
   * Groups two one-letter string constants apart from the key names above.
   */
  public static class Value {
    public static final String KEY = "k";
    public static final String TOKEN = "t";
  }


}
