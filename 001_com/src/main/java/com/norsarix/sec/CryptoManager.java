package com.norsarix.sec;

import com.norsarix.keystore.PostXKeyStore;
import com.norsarix.mail.util.Base64Encoder;
import com.norsarix.sec.algorithms.AES;
import com.norsarix.sec.algorithms.ARC4;
import com.norsarix.sec.token.Token;
import com.norsarix.sec.token.TokenFactory;
import com.norsarix.util.PostXUtil;
import com.norsarix.util.StringConversion;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStoreException;
import java.util.Map;

import javax.crypto.Cipher;

/**
 *  This Crypto Manager is a facade class for all encryption/decryption use by PostX.
 *  We use Token (aka 2 level encryption) as well as a Keystore
 * 
 */
public class CryptoManager
{
  public static final String Ident = "$Id: CryptoManager.java,v 1.11 2015-03-09 01:45:26 jsmith Exp $";

  // Key alias used when no keystore alias or token is given
  private static final String DEFAULT_TOKEN = "default";

  // Salt is 8 bytes long
  private static final int SALT_SIZE = 8;

  // CRC is 4 bytes long
  private static final int CRC_SIZE = 4;

  public static final int DB_SRC       = 1;
  public static final int FILE_SRC     = 2;
  public static final int KEYSTORE_SRC = 3;
  
  private static final byte [] UTF_8_BOM = {(byte)0xEF, (byte)0xBB, (byte)0xBF };
  
  /**
   * Encrypt the string with the token.
   * @param tok
   * @param algorithm
   * @param data
   * @param useCBC
   * @return an encrypted string
   * @throws Exception
   */
  public static String encrypt(Token tok, String algorithm, String data, boolean useCBC) throws Exception
  {
    return encrypt (tok, algorithm, data, useCBC, false); 
  }

  /**
   * Encrypt the string with the token, optionally encoding it as UTF-8 with a BOM prefix.
   * @param tok
   * @param algorithm
   * @param data
   * @param useCBC
   * @param useUTF8
   * @return an encrypted string
   * @throws Exception
   */
  public static String encrypt(Token tok, String algorithm, String data, boolean useCBC, boolean useUTF8) throws Exception
  {
    if (data == null)
      data = "";
    
    String encryptedData = null;
    byte[] key           = null;

    // Get the key or tokens
    key = tok.getValue();
    encryptedData = encrypt(key, algorithm, data, useCBC, useUTF8);
 
    return encryptedData;
  }

  /**
   * Decrypt the string using the token.
   * @param tok
   * @param algorithm
   * @param data
   * @param useCBC
   * @return a decrypted string
   * @throws Exception
   */
  public static String decrypt(Token tok, String algorithm, String data, boolean useCBC) throws Exception
  {
    return decrypt(tok, algorithm, data, useCBC, false);
  }
  
  /**
   * Decrypt the string using the token, decoding it as UTF-8 when requested
   * and a UTF-8 BOM is present.
   * @param tok
   * @param algorithm
   * @param useCBC
   * @param useUTF8
   * @param data
   * @return an decrypted string
   * @throws Exception
   */
  public static String decrypt(Token tok, String algorithm, String data, boolean useCBC, boolean useUTF8) throws Exception
  {
    if (data == null)
      data = "";

    String decryptedData = null;
    byte[] key           = null;

    // Get the key or tokens
    key = tok.getValue();
    decryptedData = decrypt(key, algorithm, data, useCBC, useUTF8);

    return decryptedData;
  }

  /**
   * Encrypt the string using the key loaded by an alias name.
   * @param alias
   * @param algorithm
   * @param data    
   * @param useCBC
   * @return an encrypted string
   * @throws Exception
   */
  public static String encrypt(String alias, String algorithm, String data, boolean useCBC) throws Exception
  {
    return encrypt(alias, algorithm, data, useCBC, false);
  }

  /**
   * Encrypt the string using the key loaded by an alias name, optionally encoding it
   * as UTF-8 with a BOM prefix.
   * @param alias
   * @param algorithm
   * @param data
   * @param useCBC
   * @param useUTF8
   * @return an encrypted string
   * @throws Exception
   */
  public static String encrypt(String alias, String algorithm, String data, boolean useCBC, boolean useUTF8) throws Exception
  {
    if (data == null)
      data = "";
    
    String encryptedData = null;
    byte[] key           = null;

    if (alias.indexOf("jar@") == -1 && alias.indexOf("db@") == -1 && alias.indexOf("data@") == -1)
    {
      // Get the key or tokens
      PostXKeyStore keyStore = PostXKeyStore.getInstance();
      key                    = keyStore.getKeyValue(alias);
    }
    else
    {
      // Get the key or tokens
      Token t = TokenFactory.getToken(alias);
      key     = t.getValue();
    }

    encryptedData = encrypt(key, algorithm, data, useCBC, useUTF8);
 
    return encryptedData;
  }

  /**
   * Decrypt the string using the key loaded by an alias name.
   * @param alias
   * @param algorithm
   * @param useCBC
   * @param data
   * @return a decrypted string
   * @throws Exception
   */
  public static String decrypt(String alias, String algorithm, String data, boolean useCBC) throws Exception
  {
    return decrypt(alias, algorithm, data, useCBC, false);
  }

  /**
   * Decrypt the string using the key loaded by an alias name, decoding it as UTF-8
   * when requested and a UTF-8 BOM is present.
   * @param alias
   * @param algorithm
   * @param useCBC
   * @param useUTF8
   * @return a decrypted string
   * @throws Exception
   */
  public static String decrypt(String alias, String algorithm, String data, boolean useCBC, boolean useUTF8) throws Exception
  {
    if (data == null)
      data = "";

    String decryptedData = null;
    byte[] key           = null;

    if (alias.indexOf("jar@") == -1 && alias.indexOf("db@") == -1 && alias.indexOf("data@") == -1)
    {
      // Get the key or tokens
      PostXKeyStore keyStore = PostXKeyStore.getInstance();
      key                    = keyStore.getKeyValue(alias);
    }
    else
    {
      // Get the key or tokens
      Token t = TokenFactory.getToken(alias);
      key     = t.getValue();
    }

    decryptedData = decrypt(key, algorithm, data, useCBC, useUTF8);

    return decryptedData;
  }

  /**
   * Encrypt the string using the given algorithm and encode to Base64 string.
   * @param key
   * @param algorithm
   * @param data
   * @param useCBC
   * @return an encrypted and base64 string
   * @throws Exception
   */
  public static String encrypt(byte[] key, String algorithm, String data, boolean useCBC) throws Exception
  {
    return encrypt (key, algorithm, data, useCBC, false);
  }

  /**
   * Encrypt the string using the given algorithm and encode to Base64 string,
   * optionally encoding it as UTF-8 with a BOM prefix.
   * @param key
   * @param algorithm
   * @param data
   * @param useCBC
   * @param useUTF8
   * @return an encrypted and base64 string
   * @throws Exception
   */
  public static String encrypt(byte[] key, String algorithm, String data, boolean useCBC, boolean useUTF8) throws Exception
  {
    String encodeString = null;
    byte[] encryptedData = null;

    if (data == null)
      data = "";

    try
    {
      byte[] slt = randomBytes(SALT_SIZE);

      // Get the data as byte array and prepend its CRC, so that decryption
      // can verify the data. The CRC is encrypted as well.
      byte[] bytedata = useUTF8
          ? StringConversion.stringToBytes("\ufeff" + data, "UTF-8")
          : StringConversion.stringToBytes(data);
      byte[] crc = PostXUtil.crc32(bytedata);

      // Create a byte array for the CRC and the data.
      bytedata = byteAppend(crc, bytedata);

      if (algorithm.equals("ARC4"))
        encryptedData = rc4Bytes(bytedata, key, slt);
      else if (algorithm.equals("AES"))
      {
        byte[] IV = null;
        if (useCBC)
        {
          // Generate a random IV
          IV = randomBytes(16);

          // Encrypt with a key derived from the key and the salt
          encryptedData = AES.encrypt(PostXUtil.SHA1(byteAppend(key, slt)), 2, IV, 3, bytedata, null);
          encryptedData = byteAppend(IV, encryptedData);
        }
        else
          encryptedData = AES.encrypt(PostXUtil.SHA1(byteAppend(key, slt)), 1, IV, 3, bytedata, null);
      }

      // Always append the Salt to the beginning of the encrypted stream
      encryptedData = byteAppend(slt, encryptedData);
      encodeString  = Base64Encoder.encodeAsString(encryptedData);
    }
    catch(Exception e)
    {
      throw new Exception("Exception while encrypting data:" + e.getMessage());
    }

    return encodeString;
  }
  
  /**
   * Encrypt the byte array using the given algorithm.
   * @param alias
   * @param algorithm
   * @param data
   * @param useCBC
   * @return a encrypted byte array
   * @throws Exception
   */
  public static byte[] encrypt(String alias, String algorithm, byte[] data, boolean useCBC) throws Exception
  {
    byte[] key = null;

    if (alias.indexOf("jar@") == -1 && alias.indexOf("db@") == -1 && alias.indexOf("data@") == -1)
    {
      // Get the key or tokens
      PostXKeyStore keyStore = PostXKeyStore.getInstance();
      key                    = keyStore.getKeyValue(alias);
    }
    else
    {
      // Get the key or tokens
      Token t = TokenFactory.getToken(alias);
      key     = t.getValue();
    }

    byte[] encodedBytes = null;

    if (data == null)
      data = new byte[0];

    try
    {
      // Generate a dynamic salt to use for this encryption
      byte[] slt = randomBytes(SALT_SIZE);

      if (algorithm.equals("ARC4"))
        encodedBytes = rc4Bytes(data, key, slt);
      else if (algorithm.equals("AES"))
      {
        byte[] IV = null;
        if (useCBC)
        {
          // Generate a random IV
          IV = randomBytes(16);

          // Encrypt with a key derived from the key and the salt
          encodedBytes = AES.encrypt(PostXUtil.SHA1(byteAppend(key, slt)), 2, IV, 3, data, null);
          encodedBytes = byteAppend(IV, encodedBytes);
        }
        else
          encodedBytes = AES.encrypt(PostXUtil.SHA1(byteAppend(key, slt)), 1, IV, 3, data, null);
      }

      // Always append the Salt to the beginning of the encrypted stream
      encodedBytes = byteAppend(slt, encodedBytes);
    }
    catch(Exception ee)
    {
      throw new Exception("Exception while encrypting data:" + ee.getMessage(), ee);
    }

    return encodedBytes;
  }

  /**
   * Use this encrypt function for a special case for configuration files or any places that you don't have a keystore or token to use.
   * The encrypt string would start with "{RC4}".  If the string passed in has "{RC4}" already, there is no need to encrypt it.
   * @param data
   * @return an encrypted string
   */
  public static String encrypt(String data)
  {
    if (data == null)
      data = "";
    
    if (data.length() == 0)
      return data;

    if (data.startsWith("{RC4}"))
      return data;

    try
    {
      // Get the key or tokens
      byte[] key             = defaultKey();

      // Generate a dynamic salt to use for this encryption
      byte[] slt = randomBytes(SALT_SIZE);

      // Convert the string to bytes
      byte[] bytedata = StringConversion.stringToBytes(data);

      byte[] encData = rc4Bytes(bytedata, key, slt);

      // Always append the Salt to the beginning of the encrypted stream
      encData = byteAppend(slt, encData);
      String encodeString  = Base64Encoder.encodeAsString(StringConversion.bytesToString(encData));
      return "{RC4}" + encodeString;
    }
    catch(Exception e)
    {
      throw new RuntimeException("Exception while encrypting data:" + e.getMessage(), e);
    }
  }

  /**
   * Decrypt the string using the key and mode.
   * @param key
   * @param algorithm
   * @param data
   * @param useCBC
   * @return a decrypted string
   * @throws Exception
   */
  public static String decrypt(byte[]key, String algorithm, String data, boolean useCBC)  throws Exception
  {
    return decrypt(key, algorithm, data, useCBC, false);
  }

  /**
   * Decrypt the string using the key and mode, decoding it as UTF-8
   * when requested and a UTF-8 BOM is present.
   * @param key
   * @param algorithm
   * @param useUTF8
   * @param useCBC
   * @param data
   * @return an decrypted string
   * @throws Exception
   */
  public static String decrypt(byte[] key, String algorithm, String data, boolean useCBC, boolean useUTF8)  throws Exception
  {
    if (data == null)
      data = "";
    
    String decryptedData = null;
    byte[] decodeData    = null;
    byte[] decryptData   = null;

    try
    {
      // Decode the string to bytes
      byte[] bytedata   = PostXUtil.decode(data);

      // Now get the salt from the decrypt data.  This salt must be used to decrypt the message
      // because it was used to encrypt the data.
      byte[] slt = new byte[SALT_SIZE];
      byte[] b   = null;
      byte[] IV  = null;
      byte[] crc = new byte[CRC_SIZE];

      slt = getBytes(bytedata, 0, SALT_SIZE);

      if (useCBC)
      {
        // Get the IV
        IV = new byte[16];
        IV = getBytes(bytedata, SALT_SIZE, 16);

        int len = (bytedata.length - SALT_SIZE - 16);
        b = getBytes(bytedata, SALT_SIZE + 16, len);
      }
      else
        b = getBytes(bytedata, SALT_SIZE, bytedata.length-SALT_SIZE);

      if (algorithm.equals("ARC4"))
        decryptData = rc4Bytes(b, key, slt);
      else if (algorithm.equals("AES"))
      {
        // Decrypt with a key derived from the key and the salt
        if (useCBC)
          decryptData = AES.decrypt(PostXUtil.SHA1(byteAppend(key, slt)), 2, IV, 3, b, null);
        else
          decryptData = AES.decrypt(PostXUtil.SHA1(byteAppend(key, slt)), 1, IV, 3, b, null);
      }

      // Now extract the data and the CRC array
      crc = getBytes(decryptData, 0, CRC_SIZE);
      decryptData = getBytes(decryptData, CRC_SIZE, decryptData.length-CRC_SIZE);
      byte[] dCRC = PostXUtil.crc32(decryptData);

      // Make sure that the decrypted data is valid and the key is correct
      if (PostXUtil.isEqual(crc, dCRC))
      {
        if (useUTF8 && decryptData.length >= 3 && decryptData[0] == UTF_8_BOM[0] && decryptData[1] == UTF_8_BOM[1] && decryptData[2] == UTF_8_BOM[2])
          decryptedData = StringConversion.bytesToString(decryptData, 3, decryptData.length, "UTF-8");
        else
          decryptedData = StringConversion.bytesToString(decryptData);
      }
      else
        throw new Exception("Error while decrypting data");
    }
    catch(Exception e)
    {
       throw new Exception("Exception while decrypting data:" + e.getMessage());
    }

    return decryptedData;
  }

  /**
   * Decrypt the byte array using the key loaded by an alias name and mode.
   * @param alias
   * @param algorithm
   * @param data
   * @param useCBC
   * @return a decrypted byte array
   * @throws Exception
   */
  public static byte[] decrypt(String alias, String algorithm, byte[] data, boolean useCBC) throws Exception
  {
    if (data == null)
      data = new byte[0];

    byte[] key = null;

    if (alias.indexOf("jar@") == -1 && alias.indexOf("db@") == -1 && alias.indexOf("data@") == -1)
    {
      // Get the key or tokens
      PostXKeyStore keyStore = PostXKeyStore.getInstance();
      key = keyStore.getKeyValue(alias);
    }
    else
    {
      // Get the key or tokens
      Token t = TokenFactory.getToken(alias);
      key     = t.getValue();
    }

    byte[] decryptedData = null;
    try
    {
      byte[] slt = new byte[SALT_SIZE];
      byte[] b   = null;
      byte[] IV  = null;

      // Need the salt to build the key for decryption.
      slt = getBytes(data, 0, SALT_SIZE);

      if (useCBC)
      {
        IV = new byte[16];
        IV = getBytes(data, SALT_SIZE, 16);
        int len = (data.length - SALT_SIZE - 16);
        b = getBytes(data, SALT_SIZE + 16, len);
      }
      else
        b = getBytes(data, SALT_SIZE, data.length-SALT_SIZE);

      if (algorithm.equals("ARC4"))
        decryptedData = rc4Bytes(b, key, slt);
      else if (algorithm.equals("AES"))
      {
        // Decrypt with a key derived from the key and the salt
        if (useCBC)
          decryptedData = AES.decrypt(PostXUtil.SHA1(byteAppend(key, slt)), 2, IV, 3, b, null);
        else
          decryptedData = AES.decrypt(PostXUtil.SHA1(byteAppend(key, slt)), 1, IV, 3, b, null);
      }
    }
    catch(Exception e)
    {
       throw new Exception("Exception while decrypting data:" + e.getMessage(), e);
    }

    return decryptedData;
  }

  /**
   * Use this decrypt function for a special case for configuration files 
   * @param data  This string must have "{RC4}" prefix in order for it to be decrypted
   * @return an decrypted string or data if no {RC4} prefix is found
   */
  public static String decrypt(String data)
  {
    if (data == null)
      data = "";
    if (data.startsWith("{RC4}") == false)
      return data;

    try
    {
      // Get the key or tokens
      byte[] key             = defaultKey();

      // Get the data
      String actualSTring  = data.substring(5);
      byte[] bytedata      = PostXUtil.decode(actualSTring);

      byte[] slt = new byte[SALT_SIZE];
      byte[] b   = null;
      // get the salt
      slt           = getBytes(bytedata, 0, SALT_SIZE);
      b             = getBytes(bytedata, SALT_SIZE, bytedata.length-SALT_SIZE);
      return rc4(b, key, slt);
    }
    catch(Exception e)
    {
      throw new RuntimeException("Exception while decrypting data:" + e.getMessage(), e);
    }
  }

  /**
   * The default key of the keystore at ${postx.home}/conf/pxkeystore (or the one already
   * created), made on first use.
   */
  private static byte[] defaultKey() throws KeyStoreException
  {
    PostXKeyStore keyStore = PostXKeyStore.createInstance();
    if (!keyStore.containsKey(DEFAULT_TOKEN))
      keyStore.createKey(DEFAULT_TOKEN);
    return keyStore.getKeyValue(DEFAULT_TOKEN);
  }

  /**
   * Decrypt the byte array using ARC4 to a string
   * @param data
   * @param key
   * @param slt
   * @return the decrypted string
   */
  private static String rc4(byte[] data, byte[] key, byte[] slt)
  {
    return StringConversion.bytesToString(rc4Bytes(data, key, slt));
  }

  private static byte[] rc4Bytes(byte[] data, byte[] key, byte[] slt)
  {
    // Use the key and Salt to create the key for ARC4
    ARC4 arc4 = new ARC4(PostXUtil.SHA1(byteAppend(key, slt)), key.length, true);
    data = arc4.arraycrypt(data);
    arc4.wipe();
    return data;
  }

  /**
   * use this method for authentication
   */
  public static void addRandomSalt(Map keyserver, Token t, String tokenAlias, String msgId) throws Exception
  {
    String shaData = PostXUtil.SHA1(msgId);

    // Encrypt with token value with ARC4
    String encryptedData = encrypt(t.getValue(), "ARC4", shaData, false);

    keyserver.put("as", encryptedData);
    keyserver.put("ta", tokenAlias != null ? tokenAlias : t.getTokenAlias());
  }

  public static long verifyQueryString(String data, String alias, String msgId) throws Exception
  {
    Token t = TokenFactory.getToken(alias);

    // Decrypt the data using token value
    byte[] decryptData = StringConversion.stringToBytes(decrypt(t.getValue(), "ARC4", data, false));
    if (decryptData.length != 20)
      return -1;

    byte[] array1 = PostXUtil.getBytes(decryptData, 0, 20);
    byte[] sha = PostXUtil.SHA1(StringConversion.stringToBytes(msgId));

    if (PostXUtil.isEqual(sha, array1))
      return t.getId();

    return -1;
  }

  /**
   * Replace a file based token alias string with a database based token alias.
   * @param alias     A file based token alias plain text
   * @return          A database based token alias plain text (db@name:id)
   */
  public static String getTokenAlias(String alias)
  {
    if (alias.indexOf("jar@") != -1)
    {
      // Has to be a file based token.
      Token t = TokenFactory.getToken(alias);
      return t.getTokenAlias();
    }
    else
      return alias;
  }

  private static byte[] getBytes(byte[] data, int startPos, int offset)
  {
    byte[] ret = new byte[offset];
    System.arraycopy(data, startPos, ret, 0, offset);
    return ret;
  }

  private static byte[] byteAppend(byte[] a, byte[] b)
  {
    byte[] ret = new byte[a.length+b.length];

    System.arraycopy(a, 0, ret, 0, a.length);
    System.arraycopy(b, 0, ret, a.length, b.length);

    return ret;
  }

  private static byte[] randomBytes(int size) throws Exception
  {
    byte[] tmpBuffer = new byte[size];
    return CryptoUtils.randomBytes(tmpBuffer);
  }


  /**
   * Retrieve a cipher for encrypting data
   * using a key held within a keystore that is managed by PostX.
   * 
   * This method is an alternative to using a Token for performing security requirements.
   * 
   * @param alias a keystore key alias
   * @param encryptionAlgorithm algorithm used to do the encryption
   */
  public static Cipher getEncryptCipher(String alias, String encryptionAlgorithm) throws GeneralSecurityException
  {
    return getEncryptCipher(alias, encryptionAlgorithm, null);
  }
  
   
  /**
   * Retrieve a cipher for encrypting data
   * using a key held within a keystore that is managed by PostX.
   * 
   * This method is an alternative to using a Token for performing security requirements.
   * 
   * @param alias a keystore key alias
   * @param encryptionAlgorithm algorithm used to do the encryption
   * @param encryptionProvider provider to use (null for default)
   */
  public static Cipher getEncryptCipher(String alias, String encryptionAlgorithm, String encryptionProvider) throws GeneralSecurityException
  {
    Key encryptKey = PostXKeyStore.getInstance().getKey(alias);
    if (encryptKey == null)
       throw new GeneralSecurityException("Encryption key '" + alias + "' was not found in the keystore");
    return getEncryptCipher(encryptKey, encryptionAlgorithm, encryptionProvider);
  }
  
  
  /**
   * Retrieve a cipher for encrypting data
   * using a Key object.
   * 
   * @param encryptKey encryption key
   * @param encryptionAlgorithm algorithm used to do the encryption
   */
  public static Cipher getEncryptCipher(Key encryptKey, String encryptionAlgorithm) throws GeneralSecurityException
  {
    return getEncryptCipher(encryptKey, encryptionAlgorithm, null);
  }

  
  public static Cipher getEncryptCipher(Key encryptKey, String encryptionAlgorithm, String encryptionProvider) throws GeneralSecurityException
  {
    Cipher cipher;
    if (encryptionProvider != null)
      cipher = Cipher.getInstance(encryptionAlgorithm, encryptionProvider);
    else
      cipher = Cipher.getInstance(encryptionAlgorithm);       
    cipher.init(Cipher.ENCRYPT_MODE, encryptKey);
    return (cipher);
  }

  
  /**
   * Retrieve a cipher for decrypting data
   * using a key held within a keystore that is managed by PostX.
   * 
   * This method is an alternative to using a Token for performing security requirements.
   * 
   * @param alias a keystore key alias
   * @param encryptionAlgorithm algorithm used to do the decryption
   */
  public static Cipher getDecryptCipher(String alias, String encryptionAlgorithm) throws GeneralSecurityException
  {
    return getDecryptCipher(alias, encryptionAlgorithm, null);
  }
  
  
  /**
   * Retrieve a cipher for decrypting data
   * using a key held within a keystore that is managed by PostX.
   * 
   * This method is an alternative to using a Token for performing security requirements.
   * 
   * @param alias a keystore key alias
   * @param encryptionAlgorithm algorithm used to do the decryption
   * @param encryptionProvider provider to use (null for default)
   */
  public static Cipher getDecryptCipher(String alias, String encryptionAlgorithm, String encryptionProvider) throws GeneralSecurityException
  {
    Key decryptKey = PostXKeyStore.getInstance().getKey(alias);
    if (decryptKey == null)
       throw new GeneralSecurityException("Encryption key '" + alias + "' was not found in the keystore");
    return getDecryptCipher(decryptKey, encryptionAlgorithm, encryptionProvider);
  }
  
  
  /**
   * Retrieve a cipher for decrypting data 
   * using a Key object.
   * 
   * @param decryptKey decryption key
   * @param encryptionAlgorithm algorithm used to do the decryption
   */
  public static Cipher getDecryptCipher(Key decryptKey, String encryptionAlgorithm) throws GeneralSecurityException
  {
    return getDecryptCipher(decryptKey, encryptionAlgorithm, null);
  }

  
  public static Cipher getDecryptCipher(Key decryptKey, String encryptionAlgorithm, String encryptionProvider) throws GeneralSecurityException
  {
    Cipher cipher;
    if (encryptionProvider != null)
      cipher = Cipher.getInstance(encryptionAlgorithm, encryptionProvider);
    else
      cipher = Cipher.getInstance(encryptionAlgorithm);       
    cipher.init(Cipher.DECRYPT_MODE, decryptKey);
    return (cipher);
  }

  
  public static void main(String [] argv)
  {
    if (2 != argv.length)
    {
      System.out.println("Usage: java com.norsarix.sec.CryptoManager -[ed] String");
      System.exit(1);
    }
    boolean bEncrypt = false;
    boolean bDecrypt = false;

    if (argv[0].equals("-e"))
      bEncrypt = true;
    else if (argv[0].equals("-d"))
      bDecrypt = true;

    if (!bEncrypt && !bDecrypt)
    {
      System.out.println("Usage: java com.norsarix.sec.CryptoManager -[ed] String");
      System.exit(1);
    }

    if (bEncrypt)
    {
      String encString = CryptoManager.encrypt(argv[1]);
      System.out.println("Encrypted String   " + encString);
    }
    if (bDecrypt)
    {
      String origString = CryptoManager.decrypt(argv[1]);
      System.out.println("Decrypted String   " + origString);
    }
  }
}
