/*
 * Recovers a UTF-8 string from a Base64 text that holds two nested AES-GCM messages. decryptText
 * filters and decodes the Base64 by hand, then opens the outer layer with a key from deriveKey. It
 * then opens the inner layer found inside it with a second key, derived from the same client id
 * but with a different category byte and iteration count. Each layer is a 12-byte nonce followed
 * by ciphertext and a 16-byte tag. Any failure, including a wrong key or altered data, reaches the
 * caller as the original exception, rethrown unchecked.
 */
package app.core;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts a Base64 message wrapped in two AES-GCM layers, each keyed by an
 * iterated SHA-256 derivation.
 */
public abstract class CipherUtil
{
   private static final char[] BASE64_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

   /**
    * Returns a 32-byte SHA-256 value, used as an AES-256 key. Each of the six key-material arrays
    * must hold at least 16 bytes. With iterations of 1 or less, only the first digest is taken.
    */
   private static byte[] deriveKey(byte[] clientIdBytes, byte category, int iterations) throws NoSuchAlgorithmException
   {
      byte[][] parts = new byte[][] { 
          MediaHelpers.keyMaterialOne, MediaHelpers.keyMaterialTwo, MediaHelpers.keyMaterialThree,
          MediaHelpers.keyMaterialFour, MediaHelpers.keyMaterialFive, MediaHelpers.keyMaterialSix 
      };
      int[] masks = { 55, 165, 92, 145, 110, 195 };
      byte[] keyBlock = new byte[96];

      for (int p = 0; p < 6; p++)
         for (int i = 0; i < 16; i++)
            keyBlock[p * 16 + i] = (byte)(parts[p][i] ^ masks[p]);

      MessageDigest sha = MessageDigest.getInstance("SHA-256");
      sha.update(category);
      sha.update(clientIdBytes);
      // The first round hashes the category, then the client id, then the key block. Each later
      // round hashes the previous digest followed by the same block, so the category and client id
      // enter only through the first round.
      byte[] derived = sha.digest(keyBlock);

      for (int i = 1; i < iterations; ++i)
      {
         sha.reset();
         sha.update(derived);
         derived = sha.digest(keyBlock);
      }
      return derived;
   }

   public static String decryptText(String base64Message, byte[] clientIdBytes)
   {
      try
      {
         StringBuilder buf = new StringBuilder();
         for (int i = 0; i < base64Message.length(); ++i)
         {
            char ch = base64Message.charAt(i);
            if ((ch >= 'A' && ch <= 'Z') || (ch >= 'a' && ch <= 'z') || (ch >= '0' && ch <= '9') ||
                ch == '+' || ch == '/' || ch == '=')
               buf.append(ch);
         }
         String cleaned = buf.toString();
         // Padding is dropped because the bit decoder below needs only the data characters.
         while (cleaned.length() > 0 && cleaned.charAt(cleaned.length() - 1) == '=')
            cleaned = cleaned.substring(0, cleaned.length() - 1);

         byte[] ciphertext;
         // A remainder of 1 leaves only 6 bits, less than one byte, which no valid Base64 length
         // produces.
         if (cleaned.length() % 4 == 1)
            ciphertext = null;
         else
         {
            // Every character gives 6 bits, so 4 characters yield 3 bytes and 3 characters yield
            // 18 / 8 = 2 bytes.
            ciphertext = new byte[cleaned.length() * 6 / 8];
            int buffer = 0, bufferBits = 0, pos = 0;
            for (int i = 0; i < cleaned.length(); i++)
            {
               int c = cleaned.charAt(i);
               int val;
               if (c >= 65 && c <= 90)
                  val = c - 65;
               else if (c >= 97 && c <= 122)
                  val = c - 97 + 26;
               else if (c >= 48 && c <= 57)
                  val = c - 48 + 52;
               else if (c == 43)
                  val = 62;
               else if (c == 47)
                  val = 63;
               else
                  val = -1;

               // An invalid character inside the data rejects the whole message.
               if (val < 0)
               {
                  ciphertext = null;
                  break;
               }

               buffer = (buffer << 6) | val;
               bufferBits += 6;
               // Older bits shift out of the int without harm, since only the low bufferBits + 8
               // bits are ever read.
               if (bufferBits >= 8)
               {
                  bufferBits -= 8;
                  ciphertext[pos++] = (byte)(buffer >> bufferBits);
               }
            }
         }

         // 56 is the smallest possible size: outer nonce 12 + inner nonce 12 + inner tag 16 +
         // outer tag 16, with empty text.
         if (ciphertext == null || ciphertext.length < 56)
            throw new Exception("bad length");

         byte[] nonce = new byte[12];
         System.arraycopy(ciphertext, 0, nonce, 0, 12);
         byte[] decryptedOuter = aesGcmDecrypt(deriveKey(clientIdBytes, (byte)39, 2000), nonce, ciphertext, ciphertext.length - 12);

         if (decryptedOuter.length < 28)
            throw new Exception("bad inner length");

         byte[] nonceInner = new byte[12];
         System.arraycopy(decryptedOuter, 0, nonceInner, 0, 12);
         byte[] decryptedInner = aesGcmDecrypt(deriveKey(clientIdBytes, (byte)17, 1200), nonceInner, decryptedOuter, decryptedOuter.length - 12);

         return new String(decryptedInner, "UTF-8");
      }
      catch (Throwable t)
      {
         throw sneakyThrow(t);
      }
   }

   private static byte[] aesGcmDecrypt(byte[] key, byte[] iv, byte[] data, int len) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException
   {
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      SecretKeySpec secret = new SecretKeySpec(key, "AES");
      GCMParameterSpec gcmSpec = new GCMParameterSpec(128, iv);
      // Mode 2 is Cipher.DECRYPT_MODE. doFinal starts at offset 12, past the nonce, and checks the
      // 128-bit tag, throwing if it does not match.
      cipher.init(2, secret, gcmSpec);
      return cipher.doFinal(data, 12, len);
   }

   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T
   {
      // The cast is unchecked and T is inferred as RuntimeException at the call site, so checked
      // exceptions escape without being declared.
      throw (T) t;
   }
}
