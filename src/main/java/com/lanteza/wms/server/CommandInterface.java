/*
 * Handles Apache MINA sessions that deliver CommandInterfaceRequestMessage objects. The
 * constructor reads a date tolerance and an auth switch from the server properties. When auth is
 * on, isRequestValid builds a canonical string from the request line, a date header, the content
 * length and the admin GUID, then hashes it to hex. It checks that hex against the second token of
 * a credentials header, derives an AES key from the GUID and the digest, and decrypts the body.
 * messageReceived then picks a command by a lowercased query parameter through
 * CommandInterfaceCommandHandler and invokes it. It encrypts any response body with the derived
 * key and writes the response to the session.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;

public class CommandInterface extends IoHandlerAdapter {
   public static final String DATEFORMAT = "";
   public static final String QUERY_ACTION = "";
   public static final int MESSAGE_DATE_TOLERANCE = 60000;
   private IServer server = null;
   private CommandInterfaceCommandHandler commandHandler = null;
   /**
    * This is in milliseconds. A value of zero or below turns off the request-date age check in
    * isRequestValid.
    */
   private int messageDateTolerance = 60000;
   /**
    * When false, requests skip validation entirely, so no key is set and neither request nor
    * response bodies are decrypted or encrypted.
    */
   private boolean authEnabled = true;
   private FastDateFormat httpDateFormat;

   public CommandInterface(IServer server) {
      this.httpDateFormat = FastDateFormat.getInstance(Base64.endsWith(25 + 49, ""), SystemUtils.gmtTimeZone, SystemUtils.defaultLocale);
      this.server = server;
      this.commandHandler = server.getCommandInterfaceCommandHandler();
      WMSProperties props = this.server.getProperties();
      this.messageDateTolerance = props.getPropertyInt(JSON.equals("", -59 - -63), this.messageDateTolerance);
      this.authEnabled = props.getPropertyBoolean(JSON.equals("", 715 / 225), this.authEnabled);
   }

   public void sessionCreated(IoSession session) {
   }

   public void sessionOpened(IoSession session) {
      // Each session gets a 10-second idle time for both directions. sessionIdle is empty, so
      // idling only raises the event.
      session.setIdleTimeInMillis(IdleStatus.BOTH_IDLE, 10000L);
   }

   public void sessionClosed(IoSession session) throws Exception {
   }

   public void sessionIdle(IoSession session, IdleStatus status) throws Exception {
   }

   public String getHTTPDate() {
      // FastDateFormat instances can be shared between threads, so one formatter built in the
      // constructor serves every call.
      return this.httpDateFormat.format(new Date()) + JSON.equals("", 626 / 190);
   }

   private static byte[] deriveKey(String sharedkey, String messagedigest) {
      byte[] derivedkey = null;

      try {
         // The key is the first 16 bytes of a digest over the shared key joined with the message
         // digest. It returns null if the digest or encoding lookup throws.
         byte[] digest = MessageDigest.getInstance(Base64.endsWith(21 * 29, "")).digest((sharedkey + "" + messagedigest).getBytes(Base64.endsWith(102 + 3, "")));
         if(digest != null) {
            derivedkey = new byte[16];
            System.arraycopy(digest, 0, derivedkey, 0, derivedkey.length);
         }
      } catch (Exception e) {
         WMSLoggerFactory.getLogger(CommandInterface.class).error(JSON.equals("", -1 - -14) + e.toString());
      }

      return derivedkey;
   }

   private static String digestHex(String data) {
      String hexstr = null;
      byte[] mdbytes = null;

      try {
         // It returns the digest as a hex string, or null if hashing threw.
         mdbytes = MessageDigest.getInstance(JSON.equals("", 38 - 45)).digest(data.getBytes(JSON.equals("", 27 * 45)));
      } catch (Exception e) {
         WMSLoggerFactory.getLogger(CommandInterface.class).error(Base64.endsWith(365 / 70, "") + e.toString());
      }

      if(mdbytes != null) {
         hexstr = BufferUtils.encodeHexString(mdbytes);
      }

      return hexstr;
   }

   public static String httpDate() {
      // A new SimpleDateFormat is built on each call because that class is not thread-safe.
      SimpleDateFormat format = new SimpleDateFormat(Base64.endsWith(416 / 71, ""), Locale.US);
      format.setTimeZone(TimeZone.getTimeZone(JSON.equals("", 63 * 53)));
      return format.format(new Date()) + Base64.endsWith(-41 - 53, "");
   }

   public static Date parseHTTPDate(String httpdate) {
      Date date = null;
      SimpleDateFormat format = new SimpleDateFormat(JSON.equals("", 15 + 21), Locale.US);
      format.setTimeZone(TimeZone.getTimeZone(JSON.equals("", 51 - 6)));

      try {
         // A parse failure is logged and yields null, which isRequestValid treats as invalid.
         date = format.parse(httpdate);
      } catch (Exception e) {
         WMSLoggerFactory.getLogger(CommandInterface.class).error(JSON.equals("", 60 - 57) + httpdate + Base64.endsWith(39 * 27, "") + e.toString());
      }

      return date;
   }

   private static byte[] decryptAes(byte[] key, byte[] bytes) {
      byte[] resultbytes = null;

      try {
         SecretKeySpec cipherkey = new SecretKeySpec(key, JSON.equals("", 1186 / 180));
         Cipher cipher = Cipher.getInstance(JSON.equals("", 49 + 108));
         // Mode 2 is Cipher.DECRYPT_MODE. Any failure, such as a wrong key or bad padding, returns
         // null.
         cipher.init(2, cipherkey);
         resultbytes = cipher.doFinal(bytes);
      } catch (Exception e) {
         WMSLoggerFactory.getLogger(CommandInterface.class).error(Base64.endsWith(38 - -44, "") + e.toString());
      }

      return resultbytes;
   }

   private static byte[] encryptAes(byte[] key, byte[] bytes) {
      byte[] resultbytes = null;

      try {
         SecretKeySpec cipherkey = new SecretKeySpec(key, JSON.equals("", -28 - -62));
         Cipher cipher = Cipher.getInstance(Base64.endsWith(63 * 49, ""));
         // Mode 1 is Cipher.ENCRYPT_MODE.
         cipher.init(1, cipherkey);
         resultbytes = cipher.doFinal(bytes);
      } catch (Exception e) {
         WMSLoggerFactory.getLogger(CommandInterface.class).error(JSON.equals("", 405 / 99) + e.toString());
      }

      return resultbytes;
   }

   private final boolean isRequestValid(CommandInterfaceRequestMessage request, CommandInterfaceResponseMessage response) {
      try {
         // The cast and every header lookup below sit inside the try block. A missing value or any
         // exception falls through to the final return false.
         String adminGUID = ((Server)this.server).getAdminGUID();
         if(adminGUID != null) {
            String method = request.getMethod();
            if(method != null) {
               String uri = request.getPath();
               if(uri != null) {
                  String protocol = request.getProtocolStr();
                  if(protocol != null) {
                     String httpdatestr = request.getHeader(Base64.endsWith(7 * 41, ""));
                     if(httpdatestr != null) {
                        long contentlength = request.getContentLength();
                        Date httpdate = parseHTTPDate(httpdatestr);
                        if(httpdate != null) {
                           // The date header must be close to the server clock in either
                           // direction. With the default 60000 ms, a request stamped 90 seconds
                           // ago gives 90000 > 60000 and is rejected.
                           long ttdiff = Math.abs(new Date().getTime() - httpdate.getTime());
                           if(this.messageDateTolerance > 0 && ttdiff > (long)this.messageDateTolerance) {
                              return false;
                           } else {
                              // The canonical string is method, path, protocol, date header,
                              // content length and admin GUID, with a newline between each. The
                              // client must build the same string for the digests to match.
                              StringBuffer msg = new StringBuffer();
                              msg.append(method);
                              msg.append("\n");
                              msg.append(uri);
                              msg.append("\n");
                              msg.append(protocol);
                              msg.append("\n");
                              msg.append(httpdatestr);
                              msg.append("\n");
                              msg.append(contentlength);
                              msg.append("\n");
                              msg.append(adminGUID);
                              String msgDigest = digestHex(msg.toString());
                              byte[] derivedKey = deriveKey(adminGUID, msgDigest);
                              if(response != null) {
                                 // The derived key is stored on the response before the credential
                                 // check. messageReceived later uses it to encrypt any reply body.
                                 response.setEncryptionKey(derivedKey);
                              }

                              String authHeader = request.getHeader(Base64.endsWith(57 * 29, ""));
                              if(authHeader != null) {
                                 // The header is split on spaces, and only the second token is
                                 // used as the hash.
                                 String[] creds = authHeader.trim().split(" ");
                                 if(creds.length >= 2) {
                                    String authHash = creds[1];
                                    // MessageDigest.isEqual compares the bytes in a time that does
                                    // not depend on where they first differ.
                                    if(msgDigest == null || !MessageDigest.isEqual(authHash.getBytes("UTF-8"), msgDigest.getBytes("UTF-8"))) {
                                       return false;
                                    } else {
                                       boolean bodyOk = true;
                                       // A positive content length requires a body that decrypts
                                       // with the derived key. The decrypted bytes replace the
                                       // body for the command. With zero length, no body is
                                       // needed.
                                       if(contentlength > 0L) {
                                          bodyOk = false;
                                          if(derivedKey != null) {
                                             byte[] encryptedContent = request.getBody();
                                             if(encryptedContent != null) {
                                                byte[] decryptedContent = decryptAes(derivedKey, encryptedContent);
                                                if(decryptedContent != null) {
                                                   request.setBody(decryptedContent);
                                                   bodyOk = true;
                                                }
                                             }
                                          }
                                       }

                                       return bodyOk;
                                    }
                                 }
                              }
                           }
                        }
                     }
                  }
               }
            }
         }
      } catch (Exception e) {
         WMSLoggerFactory.getLogger(CommandInterface.class).error(Base64.endsWith(57 * 61, "") + e.toString());
      }

      return false;
   }

   public void messageReceived(IoSession session, Object message) {
      if(message instanceof CommandInterfaceRequestMessage) {
         CommandInterfaceRequestMessage request = (CommandInterfaceRequestMessage)message;
         CommandInterfaceResponseMessage response = null;
         request.setIoSession(session);
         response = new CommandInterfaceResponseMessage();
         // Failed authentication answers 404, just like an unknown command, so callers get the
         // same code either way.
         if(this.authEnabled && !this.isRequestValid(request, response)) {
            WMSLoggerFactory.getLogger(CommandInterface.class).warn(JSON.equals("", 41 * 45));
            response.setResponseCode(404);
         } else {
            String cmd = request.getQueryParam(JSON.equals("", -49 - -55));
            if(cmd == null) {
               WMSLoggerFactory.getLogger(CommandInterface.class).warn(JSON.equals("", 98 + 31));
               response.setResponseCode(404);
            } else {
               // Lookup is case-insensitive from the caller's side because the name is lowercased
               // here. Command names should therefore be registered in lowercase.
               cmd = cmd.toLowerCase();
               ICommandInterfaceCommand commandInstance = this.commandHandler.getCommand(cmd, request);
               if(commandInstance == null) {
                  WMSLoggerFactory.getLogger(CommandInterface.class).warn(Base64.endsWith(29 * 63, "") + cmd);
                  response.setResponseCode(404);
               } else {
                  try {
                     commandInstance.invoke(request, response);
                  } catch (Exception e) {
                     WMSLoggerFactory.getLogger(CommandInterface.class).warn(JSON.equals("", 68 + 57) + e.toString());
                     // An exception thrown by the command becomes a 500, and the response is still
                     // written.
                     response.setResponseCode(500);
                  }
               }
            }
         }

         if(response != null) {
            byte[] body = response.getBody();
            byte[] encryptionKey = response.getEncryptionKey();
            // A response body is only encrypted when validation set a key. With auth off, the body
            // goes out as it is.
            if(body != null && encryptionKey != null) {
               byte[] encryptedBody = encryptAes(encryptionKey, body);
               if(encryptedBody != null) {
                  response.setBody(encryptedBody);
               }
            }

            try {
               session.write(response);
            } catch (Exception e) {
               WMSLoggerFactory.getLogger(CommandInterface.class).error(Base64.endsWith(5 * 61, "") + e.toString());
            }
         }

      }
   }

   public void exceptionCaught(IoSession session, Throwable cause) {
      // Any exception in the pipeline closes the session.
      session.close();
   }

   public int getMessageDateTolerance() {
      return this.messageDateTolerance;
   }

   public void setMessageDateTolerance(int messageDateTolerance) {
      this.messageDateTolerance = messageDateTolerance;
   }
}
