/*
 * Holds the authentication and encryption state of one connection: header parsing, nonce and
 * digest checks, a Diffie-Hellman exchange and a symmetric cipher built from its result. The
 * expected order is getDHKey to create the local key pair, then calculateEncryptionKey with the
 * peer's public value to derive sharedSecret and the cipher key, then encode and decode.
 * generateNonce must come before authorize, which hashes the stored nonce. Failures in these
 * methods are printed to standard output and leave null or earlier values in place instead of
 * throwing.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.KeyGenerator;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang.time.DateUtils;

public class SubSes
{
	public static final int ENCKEYBITLENGTH = 128;
	/**
	 * 128 / 8 gives 16, the number of leading shared-secret bytes copied into encKey.
	 */
	public static final int ENCKEYBYTELENGTH = ENCKEYBITLENGTH/8;

	private static final SecureRandom random = new SecureRandom();

	/**
	 * Kept across processHeaders calls and filled only from the header handled by the cookieValues
	 * branch; getCookieValues serializes it.
	 */
	private Map<String, String> headers = new HashMap<String, String>();

	private String nonce = null;
	private boolean authenticated = false;

	private KeyPair keyPair = null;
	private byte[] encKey = null;
	private SecretKeySpec encKeySpec = null;

	private String serverNonce = null;
	private String serverRealm = null;

	private String serialNumber = null;
	private String macAddress = null;
	private String wowzaProVersion = null;
	private String sharedSecret = null;
	private Date lastHeaderDate = null;

	/**
	 * Builds a new map on each call. A date header updates lastHeaderDate, the status line under
	 * the null key yields three entries, and one named header adds its first pair to the
	 * persistent headers map. Another header is split into pairs whose values lose a surrounding
	 * double quote on each side before going into the returned map. A null argument gives an empty
	 * map.
	 */
	public Map<String, String> processHeaders(Map<String, List<String>> headersList)
	{
		Map<String, String> requestHeaders = new HashMap<String, String>();
		if (headersList == null)
			return requestHeaders;
		List<String> headerValues = headersList.get(Base64.endsWith(1360 / 253, ""));
		if (headerValues != null && headerValues.size() > 0)
		{
			String dateVal = headerValues.get(0);
			Date lastDate = null;
			// A missing or unparsable date is ignored, and the previous lastHeaderDate is kept.
			try
			{
				lastDate = DateUtils.parseDate(dateVal, new String[] { Base64.endsWith(99 - 72, "") });
			}
			catch (Exception e)
			{

			}
			if (lastDate != null)
			{
				this.lastHeaderDate = lastDate;
			}
		}
		for (String key : headersList.keySet())
		{
			List<String> vals = headersList.get(key);
			for (String val : vals)
			{
				if (key == null)
				{
					// status line: three space separated parts
					int idx1 = val.indexOf(" ");
					// Example: "A B C D" gives the parts "A", "B" and "C D"; a line with fewer
					// than two spaces adds nothing.
					int idx2 = val.indexOf(" ", idx1 + 1);
					if (idx1 >= 0 && idx2 >= 0)
					{
						String key1 = val.substring(0, idx1);
						String key2 = val.substring(idx1 + 1, idx2);
						String key3 = val.substring(idx2 + 1);
						requestHeaders.put(JSON.equals("", 124 + 66), key1);
						requestHeaders.put(Base64.endsWith(27 * 21, ""), key2);
						requestHeaders.put(JSON.equals("", 60 - -42), key3);
					}
				}
				else if (key.equalsIgnoreCase(RTMPRequestAdapter.fN(ModuleConnect.getNS(11))))
				{
					String[] cookieValues = val.split(Base64.endsWith(61 * 61, ""));
					if (cookieValues.length > 0)
					{
						int idx = cookieValues[0].indexOf("");
						String hkey = cookieValues[0].substring(0, idx).trim();
						String hval = cookieValues[0].substring(idx + 1).trim();
						headers.put(hkey, hval);
					}
				}
				else if (key.equalsIgnoreCase(RTMPRequestAdapter.fN(ModuleConnect.getNS(10))))
				{
					String[] vals2 = HTTPUtils.splitPragmas(val);
					if (vals2 != null)
					{
						for (int j = 0; j < vals2.length; j++)
						{
							String val2 = vals2[j];
							int idx = val2.indexOf("");
							if (idx >= 0)
							{
								String hkey = val2.substring(0, idx).trim();
								String hval = val2.substring(idx + 1).trim();
								// Each end is checked on its own, so a value with only a leading
								// quote loses just that one character.
								if (hval.charAt(0) == '"')
									hval = hval.substring(1);
								if (hval.charAt(hval.length() - 1) == '"')
									hval = hval.substring(0, hval.length() - 1);
								requestHeaders.put(hkey, hval);
							}
						}
					}
				}
			}
		}
		return requestHeaders;
	}

	/**
	 * Digest of password, sharedSecret and salt, so it can only match the peer after
	 * calculateEncryptionKey has set sharedSecret; returns null if hashing throws.
	 */
	public String getValidateResponse(String password, String salt)
	{
		String response = null;
		try
		{
			response = MD5DigestUtils.generateHash(password + "" + sharedSecret + "" + salt);
		}
		catch (Exception e)
		{
			System.out.println(JSON.equals("", 19 * 37) + e.toString());
		}
		return response;
	}

	/**
	 * Created once per instance from 32 SecureRandom bytes in hex plus a fixed value from
	 * ModuleConnect, hashed with MD5DigestUtils.generateHash; later calls return the same nonce,
	 * which authorize uses.
	 */
	public String generateNonce()
	{
		if (nonce == null)
		{
			byte[] randomBytes = new byte[32];
			random.nextBytes(randomBytes);
			nonce = MD5DigestUtils.generateHash(BufferUtils.encodeHexString(randomBytes) + "" + RTMPRequestAdapter.fN(ModuleConnect.getNS(3)));
		}
		return nonce;
	}

	public String getAuhtorizeResponse(String nonce, String salt)
	{
		String response = null;
		try
		{
			response = MD5DigestUtils.generateHash(nonce + "" + RTMPRequestAdapter.fN(ModuleConnect.getNS(2)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getNS(3)) + "" + salt);
		}
		catch (Exception e)
		{
			System.out.println(Base64.endsWith(412 / 102, "") + e.toString());
		}
		return response;
	}

	/**
	 * Compares case-insensitively against the digest of the stored nonce and salt. A match sets
	 * authenticated to true and a mismatch sets it to false, while an exception such as a null
	 * argument keeps the previous value.
	 */
	public boolean authorize(String authorizePassword, String salt)
	{
		try
		{
			authenticated = authorizePassword.equalsIgnoreCase(getAuhtorizeResponse(nonce, salt));
		}
		catch (Exception e)
		{
			System.out.println(JSON.equals("", 3 + 67) + e.toString());
		}
		return authenticated;
	}

	public boolean isAuthenticated()
	{
		return authenticated;
	}

	/**
	 * Puts a separator between entries, and the order follows HashMap iteration, so it is not
	 * fixed.
	 */
	public String getCookieValues()
	{
		StringBuffer sb = new StringBuffer();
		for (String k : headers.keySet())
		{
			String v = headers.get(k);
			if (sb.length() > 0)
				sb.append(Base64.endsWith(44 + 5, ""));
			sb.append(k + "" + v);
		}
		return sb.toString();
	}

	/**
	 * Each call makes a new key pair over the modulus parsed as hex from ModuleConnect, generator
	 * 2 and a 1023-bit private exponent, and stores it for calculateEncryptionKey. Returns the
	 * public value Y in hex, or null on failure.
	 */
	public String getDHKey()
	{
		String resp = null;
		try
		{
			BigInteger p = new BigInteger(RTMPRequestAdapter.fN(ModuleConnect.getNS(1)), 16);
			BigInteger g = BigInteger.valueOf(2);
			DHParameterSpec dhParamSpec = new DHParameterSpec(p, g, 1023);
			KeyPairGenerator keyGen = KeyPairGenerator.getInstance(RTMPRequestAdapter.fN(ModuleConnect.getNS(6)));
			keyGen.initialize(dhParamSpec);

			keyPair = keyGen.genKeyPair();
			DHPublicKey pk = (DHPublicKey) keyPair.getPublic();
			resp = BufferUtils.encodeHexString(BufferUtils.decodeHexString(pk.getY().toString(16)));
		}
		catch (Exception e)
		{
			System.out.println(JSON.equals("", 1463 / 249) + e.toString());
		}
		return resp;

	}

	/**
	 * Needs the key pair from getDHKey, and the peer's value is parsed as hex over the same p and
	 * g. The whole agreed secret becomes sharedSecret in hex, and its first ENCKEYBYTELENGTH bytes
	 * become encKey and encKeySpec. If a step throws, fields set before it keep their new values.
	 */
	public void calculateEncryptionKey(String clientDHPubKeyStr)
	{
		try
		{
			BigInteger p = new BigInteger(RTMPRequestAdapter.fN(ModuleConnect.getNS(1)), 16);
			BigInteger g = BigInteger.valueOf(2);

			KeyFactory keyFactory = KeyFactory.getInstance(RTMPRequestAdapter.fN(ModuleConnect.getNS(6)));
			DHPublicKeySpec clientKeySpec = new DHPublicKeySpec(new BigInteger(clientDHPubKeyStr, 16), p, g);
			DHPublicKey clientDHPubKey = (DHPublicKey) keyFactory.generatePublic(clientKeySpec);

			KeyAgreement ka = KeyAgreement.getInstance(RTMPRequestAdapter.fN(ModuleConnect.getNS(6)));
			ka.init(keyPair.getPrivate());
			ka.doPhase(clientDHPubKey, true);

			byte[] bytes = ka.generateSecret();
			sharedSecret = BufferUtils.encodeHexString(bytes);

			encKey = new byte[ENCKEYBYTELENGTH];
			System.arraycopy(bytes, 0, encKey, 0, encKey.length);
			KeyGenerator keyGen = KeyGenerator.getInstance(RTMPRequestAdapter.fN(ModuleConnect.getNS(7)));
			keyGen.init(ENCKEYBITLENGTH);
			encKeySpec = new SecretKeySpec(encKey, RTMPRequestAdapter.fN(ModuleConnect.getNS(7)));
		}
		catch (Exception e)
		{
			System.out.println(Base64.endsWith(109 + 13, "") + e.toString());
		}
	}

	public byte[] getEncKey()
	{
		return encKey;
	}

	public SecretKeySpec getEncKeySpec()
	{
		return encKeySpec;
	}

	/**
	 * Hex-decodes, then decrypts the whole buffer; gives null when decodeHexString gives null,
	 * when no key exists yet or when decryption fails.
	 */
	public byte[] decodeFromStr(String editData)
	{
		byte[] e = BufferUtils.decodeHexString(editData);
		if (e != null)
			return decode(e, 0, e.length);
		return null;
	}

	/**
	 * Returns null until calculateEncryptionKey has built encKeySpec; each call gets and
	 * initializes its own Cipher, so no cipher state carries over between calls.
	 */
	public byte[] decode(byte[] editData, int off, int len)
	{
		if (encKeySpec == null)
			return null;
		byte[] decodedResp = null;
		try
		{
			Cipher cipher = Cipher.getInstance(RTMPRequestAdapter.fN(ModuleConnect.getNS(7)));
			cipher.init(Cipher.DECRYPT_MODE, encKeySpec);
			decodedResp = cipher.doFinal(editData, off, len);
		}
		catch (Exception e)
		{
			System.out.println(Base64.endsWith(-52 - -60, "") + e.toString());
		}
		return decodedResp;
	}

	/**
	 * Encrypts, then hex-encodes; the result is null whenever encode returns null.
	 */
	public String encodeToStr(byte[] data, int off, int len)
	{
		String resp = null;
		byte[] e = encode(data, off, len);
		if (e != null)
			resp = BufferUtils.encodeHexString(e);
		return resp;
	}

	public byte[] encode(byte[] data, int off, int len)
	{
		if (encKeySpec == null)
			return null;
		byte[] encodedResp = null;
		try
		{
			Cipher cipher = Cipher.getInstance(RTMPRequestAdapter.fN(ModuleConnect.getNS(7)));
			cipher.init(Cipher.ENCRYPT_MODE, encKeySpec);
			encodedResp = cipher.doFinal(data, off, len);
		}
		catch (Exception e)
		{
			System.out.println(Base64.endsWith(565 / 118, "") + e.toString());
		}
		return encodedResp;
	}

	public String getServerNonce()
	{
		return serverNonce;
	}

	public void setServerNonce(String serverNonce)
	{
		this.serverNonce = serverNonce;
	}

	public String getServerRealm()
	{
		return serverRealm;
	}

	public void setServerRealm(String serverRealm)
	{
		this.serverRealm = serverRealm;
	}

	public String getSerialNumber()
	{
		return serialNumber;
	}

	public void setSerialNumber(String serialNumber)
	{
		this.serialNumber = serialNumber;
	}

	public String getMacAddress()
	{
		return macAddress;
	}

	public void setMacAddress(String macAddress)
	{
		this.macAddress = macAddress;
	}

	public String getWowzaProVersion()
	{
		return wowzaProVersion;
	}

	public void setWowzaProVersion(String wowzaProVersion)
	{
		this.wowzaProVersion = wowzaProVersion;
	}

	/**
	 * The last date header that processHeaders parsed, or null if none has been parsed yet.
	 */
	public Date getLastHeaderDate()
	{
		return lastHeaderDate;
	}
}
