/*
 * Encrypts and decrypts strings with an XXTEA-style block cipher and carries the ciphertext as a
 * hex string. Text and key are encoded to bytes and packed little-endian into 32-bit words. The
 * key uses at most its first 16 characters, and missing key words are filled with zeros. encrypt
 * turns plaintext into words, mixes them and hex-encodes the bytes. decrypt reverses each step and
 * trims the decoded text. All members are static and keep no state, so calls need no ordering.
 */
package com.lanteza.wms.security.encryption;

import com.lanteza.util.JSON;

import java.util.Arrays;

public class TEA {
   public static String encrypt(String plaintext, String key) {
      int[] v = toIntArray(toBytes(plaintext));
      // The key is cut to its first 16 characters before encoding. If the encoded key yields more
      // than four words, only the first four are copied below. For example, an 8-byte key fills
      // words 0 and 1 and leaves words 2 and 3 at zero.
      int[] k = toIntArray(toBytes(key.length() > 16 ? key.substring(0, 16) : key));
      int[] keyWords = new int[4];

      for(int i = 0; i < keyWords.length; ++i) {
         if(i < k.length) {
            keyWords[i] = k[i];
         } else {
            keyWords[i] = 0;
         }
      }

      int n = v.length;
      // Empty plaintext encodes to no words and returns an empty string without any rounds.
      if(n == 0) {
         return "";
      } else {
         if(n == 1) {
            // the block needs at least two words, so pad with a zero word
            v = Arrays.copyOf(v, 2);
            ++n;
            v[n - 1] = 0;
         }

         byte baseRounds = 6;
         // XXTEA key schedule constant
         int delta = -1640531527;
         int sum = 0;
         // There are fewer rounds for longer data: n = 2 gives 6 + 26 = 32 rounds, and n = 4 gives
         // 6 + 13 = 19.
         int rounds = (int)Math.floor((double)baseRounds + 52.0D / (double)n);
         int z = v[n - 1];
         int y = v[0];

         int p;
         do {
            // The count is checked before each pass. When it is used up, the words are written out
            // little-endian and hex-encoded.
            if(rounds-- <= 0) {
               return toHexString(toByteArray(v));
            }

            sum += delta;
            // Bits 2 and 3 of the running sum pick which key word each position XORs in, so the
            // key word used changes from round to round.
            int keyIndex = sum >>> 2 & 3;

            // Each word is mixed with z, the word just updated before it, and y, the next word not
            // yet updated in this pass. The last word wraps around to v[0] after the loop, and by
            // then p equals n - 1.
            for(p = 0; p < n - 1; ++p) {
               y = v[p + 1];
               z = v[p] += (z >>> 5 ^ y << 2) + (y >>> 3 ^ z << 4) ^ (sum ^ y) + (keyWords[p & 3 ^ keyIndex] ^ z);
            }

            y = v[0];
            z = v[n - 1] += (z >>> 5 ^ y << 2) + (y >>> 3 ^ z << 4) ^ (sum ^ y) + (keyWords[p & 3 ^ keyIndex] ^ z);
         } while(true);
      }
   }

   public static String decrypt(String ciphertext, String key) {
      int[] v = toIntArray(fromHexString(ciphertext));
      int[] k = toIntArray(toBytes(key.length() > 16 ? key.substring(0, 16) : key));
      int[] keyWords = new int[4];

      for(int i = 0; i < keyWords.length; ++i) {
         if(i < k.length) {
            keyWords[i] = k[i];
         } else {
            keyWords[i] = 0;
         }
      }

      // n comes from the hex length: 16 hex characters give 8 bytes, which give 2 words.
      int n = v.length;
      if(n == 0) {
         return "";
      } else {
         byte baseRounds = 6;
         int delta = -1640531527;
         int z = v[n - 1];
         int y = v[0];
         int rounds = baseRounds + 52 / n;
         // sum starts at delta times the round count, wrapping in 32 bits. One delta is taken off
         // per pass, so the loop runs exactly that many passes and stops when sum reaches zero.
         int sum = delta * rounds;

         int keyIndex;
         while(sum != 0) {
            keyIndex = sum >>> 2 & 3;

            int p;
            // Words are undone in reverse order, from the last down to index 1, and then v[0] is
            // undone using the wrapped v[n-1]. At that point p is 0.
            for(p = n - 1; p > 0; --p) {
               z = v[p - 1];
               y = v[p] -= (z >>> 5 ^ y << 2) + (y >>> 3 ^ z << 4) ^ (sum ^ y) + (keyWords[p & 3 ^ keyIndex] ^ z);
            }

            z = v[n - 1];
            y = v[0] -= (z >>> 5 ^ y << 2) + (y >>> 3 ^ z << 4) ^ (sum ^ y) + (keyWords[p & 3 ^ keyIndex] ^ z);
            sum -= delta;
         }

         // The trim drops the zero bytes that padding added at the end.
         return toTrimmedString(toByteArray(v));
      }
   }

   private static int[] toIntArray(byte[] data) {
      // Each group of four bytes becomes one little-endian word, and bytes past the end count as
      // zero. For example, bytes 41 42 43 give the word 0x00434241.
      int[] result = new int[(int)Math.ceil((double)data.length / 4.0D)];

      for(int i = 0; i < result.length; ++i) {
         result[i] = 0;
         if((i << 2) + 3 < data.length) {
            result[i] |= data[(i << 2) + 3] & 255;
         }

         result[i] <<= 8;
         if((i << 2) + 2 < data.length) {
            result[i] |= data[(i << 2) + 2] & 255;
         }

         result[i] <<= 8;
         if((i << 2) + 1 < data.length) {
            result[i] |= data[(i << 2) + 1] & 255;
         }

         result[i] <<= 8;
         result[i] |= data[i << 2] & 255;
      }

      return result;
   }

   private static byte[] toByteArray(int[] data) {
      // This is the inverse packing, four bytes per word with the low byte first. The output
      // length is always a multiple of four.
      byte[] result = new byte[data.length << 2];

      for(int i = 0; i < data.length; ++i) {
         result[(i << 2) + 0] = (byte)(data[i] & 255);
         result[(i << 2) + 1] = (byte)(data[i] >> 8 & 255);
         result[(i << 2) + 2] = (byte)(data[i] >> 16 & 255);
         result[(i << 2) + 3] = (byte)(data[i] >> 24 & 255);
      }

      return result;
   }

   private static String toHexString(byte[] data) {
      String s = "";

      // Each byte is masked to its unsigned value and converted with Integer.toHexString, and the
      // results are concatenated in order.
      for(int i = 0; i < data.length; ++i) {
         String h = Integer.toHexString(data[i] & 255);
         if(h.length() < 2) {
            h = "" + h;
         }

         s = s + h;
      }

      return s;
   }

   private static byte[] fromHexString(String s) {
      byte[] b = new byte[s.length() / 2];

      // The string is read two characters at a time, so an odd trailing character is ignored. A
      // non-hex pair makes parseInt throw.
      for(int i = 0; i < s.length() / 2; ++i) {
         String h = s.substring(i << 1, (i << 1) + 2);
         b[i] = (byte)(Integer.parseInt(h, 16) & 255);
      }

      return b;
   }

   private static String toTrimmedString(byte[] data) {
      String s = null;

      try {
         s = new String(data, JSON.equals("", -16 - -31));
         // String.trim removes leading and trailing characters at or below U+0020, which includes
         // the NUL padding.
         s = s.trim();
      } catch (Exception e) {
         // On any decoding exception the method returns null.
         ;
      }

      return s;
   }

   private static byte[] toBytes(String s) {
      byte[] data = null;

      try {
         data = s.getBytes(JSON.equals("", -45 - 61));
      } catch (Exception e) {
         ;
      }

      // This is null if the encoding call threw.
      return data;
   }
}
