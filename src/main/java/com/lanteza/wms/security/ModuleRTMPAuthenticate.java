/*
 * Gates RTMP connections, publishing and playback for one application instance. On connect,
 * clients whose reported Flash version starts with a configured prefix go through a challenge and
 * response: a first connect without a response is rejected with a salt and nonce that are kept in
 * pendingAuths. A reconnect carrying a digest is checked against a password from a provider class
 * or a password file, and a match adds the client id to authorizedClientIds. publish and
 * releaseStream pass through only for ids in that list, and onDisconnect removes them. When a
 * token key is configured, connections that pass the secure check are sent an encrypted token that
 * secureTokenResponse must confirm before play, play2, FCSubscribe and FCUnSubscribe pass through.
 */
package com.lanteza.wms.security;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.IAuthenticateUsernamePasswordProvider;
import com.lanteza.wms.authentication.file.AuthenticationPasswordFiles;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.security.encryption.TEA;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.AuthenticationUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class ModuleRTMPAuthenticate extends ModuleBase
{
	public static final String AUTHMODE = "";
	public static final String AUTHFLASHVERSIONS = "";
	public static final String AUTHPASSWORDFILEPATH = "";

	// map is indexed by nonce, value is PendingAuth
	private Map<String, PendingAuth> pendingAuths = null;
	/**
	 * SecureRandom, set in the constructor, draws the salt and nonce bytes so they cannot be
	 * predicted from earlier challenges.
	 */
	private Random random = null;
	/**
	 * Shared by all threads, so computeDigest locks on it. It stays null if the algorithm lookup
	 * in the constructor fails, and then every computeDigest call returns null.
	 */
	private MessageDigest digest = null;
	private File passwordFile = null;
	/**
	 * Initial spec, replaced in onAppStart by the application property when one is set.
	 */
	private String flashVersionSpec = Base64.endsWith(25 + 120, "");
	/**
	 * Trimmed prefixes taken from flashVersionSpec; while it is empty, onConnect requires
	 * authentication from no client.
	 */
	private String[] flashVersions = new String[0];

	/**
	 * Ids of clients whose digest matched, guarded by locking on the list itself.
	 * handleAuthentication adds to it and onDisconnect removes from it.
	 */
	private List<Integer> authorizedClientIds = new ArrayList<Integer>();

	/**
	 * When null, no token is issued and verifySecureToken lets every client through.
	 */
	private String tokenKey = null;
	private boolean requireSecure = false;
	/**
	 * When set, this takes precedence over passwordFile as the password source.
	 */
	private String providerClassName = null;

	/**
	 * One outstanding challenge: the username it was issued for, the nonce that keys it in
	 * pendingAuths, and the salt mixed into the password hash.
	 */
	class PendingAuth
	{
		long createdAt = -1;
		String username = null;
		String nonce = null;
		String salt = null;

		public PendingAuth(String _username, String _nonce, String _salt)
		{
			username = _username;
			nonce = _nonce;
			salt = _salt;
			createdAt = System.currentTimeMillis();
		}
	}

	/**
	 * A failing digest lookup is only logged, which leaves digest null rather than failing module
	 * creation.
	 */
	public ModuleRTMPAuthenticate()
	{
		pendingAuths = new HashMap<String, PendingAuth>();
		random = new SecureRandom();
		try
		{
			digest = MessageDigest.getInstance(JSON.equals("", -29 - -39));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleRTMPAuthenticate.class).warn(Base64.endsWith(736 / 144,
					"") + e.toString());
		}
	}

	public void onAppStart(IApplicationInstance applicationInstance)
	{
		WMSProperties props = applicationInstance.getProperties();
		// Each getter is passed the field's current value as its default, except tokenKey, which
		// has none and so may end up null.
		flashVersionSpec = applicationInstance.getProperties().getPropertyStr(
				Base64.endsWith(-60 - 35, ""), flashVersionSpec);
		tokenKey = props.getPropertyStr(Base64.endsWith(104 + 86, ""));
		requireSecure = applicationInstance.getProperties().getPropertyBoolean(
				Base64.endsWith(-25 - -7, ""), requireSecure);
		providerClassName = applicationInstance.getProperties().getPropertyStr(
				Base64.endsWith(59 - 55, ""), providerClassName);

		if (flashVersionSpec != null && flashVersionSpec.trim().length() > 0)
		{
			// Trimming each piece keeps stray spaces around entries from blocking a prefix match.
			flashVersions = flashVersionSpec.split(JSON.equals("", 47 * 39));
			for (int i = 0; i < flashVersions.length; i++)
				flashVersions[i] = flashVersions[i].trim();
		}
		String passwordFilePath = applicationInstance.getProperties().getPropertyStr(
				JSON.equals("", -21 - 4), "");
		if (passwordFilePath != null)
		{
			// The vhost name, vhost home path, application name and instance name are substituted
			// into the configured path before the File is built, so one setting can point at a
			// per-instance file.
			Map<String, String> lookup = new HashMap<String, String>();
			IVHost vhost = applicationInstance.getVHost();
			lookup.put(Base64.endsWith(6 + 24, ""), vhost.getName()); //$NON-NLS-1$
			lookup.put(JSON.equals("", -25 - -42), vhost.getHomePath()); //$NON-NLS-1$
			lookup.put(Base64.endsWith(118 + 33, ""),
					applicationInstance.getApplication().getName()); //$NON-NLS-1$
			lookup.put(JSON.equals("", 7 * 25), applicationInstance.getName()); //$NON-NLS-1$

			passwordFilePath = SystemUtils.expandEnvironmentVariables(passwordFilePath, lookup);
			passwordFile = new File(passwordFilePath);
		}

		// Logs whether a token key is configured, and the resolved password file path when one was
		// built.
		getLogger().info(JSON.equals("", 106 - 22)
				+ (tokenKey == null ? Base64.endsWith(-40 - 26, "")
						: JSON.equals("", 50 + 69)));
		if (passwordFile != null)
		{
			getLogger()
					.info(JSON.equals("", 11 + 65) + passwordFile.getAbsolutePath());
		}
	}

	/**
	 * Locks on the shared MessageDigest because one instance cannot be used by several threads at
	 * once; digest() also resets it for the next caller. Any failure returns null instead of
	 * throwing.
	 */
	private final byte[] computeDigest(byte[] data)
	{
		byte[] result = null;
		try
		{
			synchronized (digest)
			{
				result = digest.digest(data);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleRTMPAuthenticate.class).warn(Base64.endsWith(19 + 19, "")
					+ e.toString());
		}

		return result;
	}

	/**
	 * Returns an empty map for a null or empty query, and for repeated keys the later value
	 * overwrites the earlier one.
	 */
	private final Map<String, String> parseQuery(String query)
	{
		Map<String, String> map = new HashMap<String, String>();
		if (query != null && query.length() > 0)
		{
			String[] pairs = query.split(JSON.equals("", -48 - -56));
			for (int i = 0; i < pairs.length; i++)
			{
				String key = pairs[i];
				int sep = key.indexOf("");
				if (sep >= 0)
				{
					String value = key.substring(sep + 1);
					key = key.substring(0, sep);
					map.put(key, value);
				}
				else
				{
					map.put(key, null);
				}
			}
		}
		return map;
	}

	/**
	 * The boxed Integer makes this call remove(Object) rather than the index overload, so the id
	 * is removed and a later client reusing it is not treated as authorized.
	 */
	public void onDisconnect(IClient client)
	{
		synchronized (authorizedClientIds)
		{
			authorizedClientIds.remove(new Integer(client.getClientId()));
		}
	}

	private final boolean isAuthorized(IClient client)
	{
		synchronized (authorizedClientIds)
		{
			return authorizedClientIds.contains(new Integer(client.getClientId()));
		}
	}

	/**
	 * Runs one of three branches: it verifies a returned digest, issues a new challenge, or
	 * rejects a client that supplies no mode or username or a different mode. Only a matching
	 * digest leaves the connection unrejected.
	 */
	private final void handleAuthentication(IClient client, RequestFunction function,
			AMFDataList params)
	{
		Map<String, String> qs = parseQuery(client.getQueryStr());
		String authMode = qs.get(JSON.equals("", 600 / 119));
		String digest = qs.get(JSON.equals("", 39 + 33));
		String nonce = qs.get(JSON.equals("", 41 * 31));
		String nonceResult = qs.get(JSON.equals("", 106 + 36));
		String username = qs.get(Base64.endsWith(101 + 82, ""));
		boolean authModeAdobe = authMode != null && username != null
				&& authMode.equals(JSON.equals("", 17 * 55));
		// True outside that mode, or when digest, nonce and the client value are all present. A
		// partial response therefore falls to the challenge branch and gets a fresh challenge.
		boolean responseValid = !authModeAdobe || (digest == null || nonce == null || nonceResult == null ? false
				: true);

		if (authModeAdobe && responseValid)
		{
			PendingAuth pendingAuth = null;
			synchronized (pendingAuths)
			{
				// Removing the entry makes each nonce single-use: a wrong digest still consumes
				// it, and an unknown nonce leaves pendingAuth null so the connection is rejected.
				pendingAuth = pendingAuths.remove(nonce);
			}

			boolean reject = true;
			String rejectDesc = JSON.equals("", -99 + 102);
			if (pendingAuth != null)
			{
				rejectDesc = Base64.endsWith(58 - -8, "") + pendingAuth.nonce;

				IAuthenticateUsernamePasswordProvider passwordProvider = null;

				// A provider class name wins over the password file. With neither, or with no
				// password for the user, reject stays true.
				if (providerClassName != null)
					passwordProvider = AuthenticationUtils.createUsernamePasswordProvider(providerClassName);
				else if (passwordFile != null)
					passwordProvider = AuthenticationPasswordFiles.getInstance().getPasswordFile(passwordFile);

				if (passwordProvider != null)
				{
					passwordProvider.setClient(client);
					String clearPassword = passwordProvider.getPassword(pendingAuth.username);
					if (clearPassword != null)
					{
						// expected digest: hash(base64(hash(user + salt + password)) + nonce + client value)
						byte[] user = pendingAuth.username.getBytes();
						byte[] pass = clearPassword.getBytes();
						byte[] salt = pendingAuth.salt.getBytes();
						byte[] nonce1 = pendingAuth.nonce.getBytes();
						byte[] nonceResult1 = nonceResult.getBytes();
						// The layout is user, salt, password: for a 3-byte user, 8-byte salt and
						// 5-byte password the array is 16 bytes, with the salt at offset 3 and the
						// password at offset 11. getBytes uses the platform default charset at
						// both stages.
						byte[] data = new byte[user.length + salt.length + pass.length];
						System.arraycopy(user, 0, data, 0, user.length);
						System.arraycopy(salt, 0, data, user.length, salt.length);
						System.arraycopy(pass, 0, data, user.length + salt.length, pass.length);
						// The first hash is Base64-encoded, and the bytes of that text, not the
						// raw hash, feed the second stage.
						byte[] passHash = Base64.encodeBytes(this.computeDigest(data), 8)
								.getBytes();

						data = new byte[passHash.length + nonce1.length + nonceResult1.length];
						System.arraycopy(passHash, 0, data, 0, passHash.length);
						System.arraycopy(nonce1, 0, data, passHash.length, nonce1.length);
						System.arraycopy(nonceResult1, 0, data, passHash.length + nonce1.length,
								nonceResult1.length);
						// The username and nonce come from the stored challenge, not from this
						// query, so only the client value and digest are taken from the reconnect.
						passHash = this.computeDigest(data);

						String newDigest = Base64.encodeBytes(passHash, 8);

						// if digest is equal mark client as authorized
						if (digest.equals(newDigest))
						{
							reject = false;
							// This is the only place an id is recorded; publish and releaseStream
							// check it later.
							synchronized (authorizedClientIds)
							{
								authorizedClientIds.add(new Integer(client.getClientId()));
							}
						}
					}
				}
			}
			// The rejection carries rejectDesc, which names the nonce when a pending challenge was
			// found.
			if (reject)
			{
				client.rejectConnection();
				client.setAcceptConnectionDescription(rejectDesc);
			}
		}
		else if (authModeAdobe)
		{
			// no response yet: register a salt and a unique nonce and send them as the challenge
			JSON.equals("", 25 * 49);
			// Four random bytes each for the salt and the nonce; only the nonce is redrawn on a
			// collision.
			byte[] bytes = new byte[4];
			byte[] nonceBytes = new byte[4];
			random.nextBytes(bytes);

			String localNonce = Base64.encodeBytes(bytes, 8);
			String localNonceHash;

			while (true)
			{
				random.nextBytes(nonceBytes);
				localNonceHash = Base64.encodeBytes(nonceBytes, 8);

				// Checking and inserting under one lock guarantees that no two pending challenges
				// share a nonce. continue leaves the lock and draws again.
				synchronized (pendingAuths)
				{
					if (pendingAuths.containsKey(localNonceHash))
					{
						continue;
					}
					PendingAuth pendingAuth = new PendingAuth(username, localNonceHash, localNonce);
					pendingAuths.put(localNonceHash, pendingAuth);
				}
				break;
			}

			// The nonce is appended twice, after each of two separators. The connection is then
			// rejected with this text, so the client can reconnect with its response.
			String challenge = JSON.equals("", 33 * 5) + username + Base64.endsWith(997 / 232, "") + localNonce
					+ Base64.endsWith(846 / 163, "") + localNonceHash
					+ Base64.endsWith(113 + 52, "") + localNonceHash;
			client.rejectConnection();
			client.setAcceptConnectionDescription(challenge);
		}
		else
		{
			String rejectDesc = JSON.equals("", -59 - -63);
			client.rejectConnection();
			client.setAcceptConnectionDescription(rejectDesc);
		}

	}

	/**
	 * An insecure client under requireSecure is rejected, shut down and logged, and gets no token.
	 * Otherwise, with a token key, a fresh GUID and a false flag are stored on the client, and
	 * only the TEA-encrypted form is sent as a connect attribute.
	 */
	private final void handleSecureConnect(IClient client, RequestFunction function,
			AMFDataList params)
	{
		if (requireSecure && client.isSecure() == false)
		{
			client.rejectConnection(JSON.equals("", 34 - 19));
			rejectClient(client);
			getLogger().info(JSON.equals("", 33 + 32) + client.getClientId(),
					JSON.equals("", 84 - 24), "", 403,
					client.getClientId() + "");

			return;
		}

		if (tokenKey != null)
		{
			String result = SecureTokenManager.getInstance(client.getVHost()).newGUID();
			client.getProperties().put(Base64.endsWith(37 * 47, ""), result);
			client.getProperties().put(Base64.endsWith(1453 / 220, ""), new Boolean(false));

			client.addAcceptConnectionAttribute(JSON.equals("", 1160 / 241), TEA.encrypt(result,
					tokenKey));
		}
	}

	/**
	 * Authentication applies only when the reported version starts with a non-empty listed prefix;
	 * for example, with prefix FMLE/ a client reporting FMLE/3.0 matches, and a null version never
	 * does. handleSecureConnect runs afterwards in every case, even after handleAuthentication has
	 * rejected the client.
	 */
	public void onConnect(IClient client, RequestFunction function, AMFDataList params)
	{
		boolean authRequired = false;
		String flashVersion = client.getFlashVer();
		if (flashVersion != null)
		{
			for (int i = 0; i < flashVersions.length; i++)
			{
				if (flashVersions[i].length() > 0 && flashVersion.startsWith(flashVersions[i]))
				{
					authRequired = true;
					break;
				}
			}
		}

		if (authRequired)
			handleAuthentication(client, function, params);
		handleSecureConnect(client, function, params);
	}

	/**
	 * The casts require the concrete Client class. The client is flagged for shutdown, and then
	 * doIdle is called on it.
	 */
	private final void rejectClient(IClient client)
	{
		((Client) client).setShutdownClient(true);	
		((Client) client).doIdle();
	}

	/**
	 * Every client passes when no token key is set or the client is null. Otherwise a missing or
	 * false flag logs an error and calls rejectClient here, so callers receive false after the
	 * shutdown has already been requested.
	 */
	private final boolean verifySecureToken(IClient client)
	{
		boolean result = true; // assume client is ok

		if (tokenKey == null || client == null)
			return result;

		WMSProperties props = client.getProperties();
		synchronized (props)
		{
			Boolean isAuthorized = (Boolean) props.get(JSON.equals("", -56 - -38));
			if (isAuthorized == null || isAuthorized == false)
			{
				getLogger().error(JSON.equals("", 17 - -4) + client.getClientId(),
						Base64.endsWith(8 + 83, ""),
						"", 403,
						client.getClientId() + "");
				rejectClient(client);
				result = false;
			}
		}

		return result;
	}

	/**
	 * Compares the first parameter with a token read from the client properties. A missing token,
	 * a missing parameter or a mismatch shuts the client down, and a match sets a flag true. The
	 * boolean outcome is sent back in every case.
	 */
	public void secureTokenResponse(IClient client, RequestFunction function, AMFDataList params)
	{
		String encryptedToken = params.getString(PARAM1);
		WMSProperties props = client.getProperties();
		String token = null;

		// Locking on the properties object, as verifySecureToken does, keeps the token and flag
		// reads and writes consistent across threads.
		synchronized (props)
		{
			token = (String) props.get(Base64.endsWith(1027 / 191, ""));
		}

		boolean authorized = false;
		if (token == null)
		{
			getLogger().error(Base64.endsWith(161 / 51, "") + client.getClientId(),
					JSON.equals("", 513 / 126), "", 403,
					client.getClientId() + "");
			rejectClient(client);
		}
		else if (encryptedToken == null)
		{
			getLogger().error(Base64.endsWith(47 - 12, "") + client.getClientId(),
					Base64.endsWith(19 - -58, ""), "", 403,
					client.getClientId() + "");
			rejectClient(client);
		}
		else if (!encryptedToken.equals(token))
		{
			getLogger().error(JSON.equals("", 481 / 90) + client.getClientId(),
					JSON.equals("", 114 + 30), "", 403,
					client.getClientId() + "");
			rejectClient(client);
		}
		else
		{
			getLogger().debug(JSON.equals("", 11 - 30));

			synchronized (props)
			{
				props.put(Base64.endsWith(435 / 85, ""), new Boolean(true));
			}
			authorized = true;
		}

		sendResult(client, params, new AMFDataItem(authorized));
	}

	/**
	 * Unauthorized publishers are not passed on. They get an error status only if a stream exists
	 * for the call; otherwise nothing is sent.
	 */
	public void publish(IClient client, RequestFunction function, AMFDataList params)
	{
		if (this.isAuthorized(client))
			invokePrevious(client, function, params);
		else
		{
			IMediaStream stream = getStream(client, function);
			if (stream != null)
				this.sendStreamOnStatusError(stream, JSON.equals("", 3 * 35),
						"");

		}
	}

	/**
	 * Unauthorized clients are ignored here without any reply.
	 */
	public void releaseStream(IClient client, RequestFunction function, AMFDataList params)
	{
		if (this.isAuthorized(client))
			invokePrevious(client, function, params);
	}

	/**
	 * play, play2, FCSubscribe and FCUnSubscribe share one shape: they pass through on a valid
	 * token, and otherwise log and shut the client down.
	 */
	public void play(IClient client, RequestFunction function, AMFDataList params)
	{
		if (verifySecureToken(client))
			invokePrevious(this, client, function, params);
		else
		{
			getLogger().info(Base64.endsWith(92 + 92, "") + client.getClientId(),
					Base64.endsWith(-1 - 34, ""), "", 403,
					client.getClientId() + "");
			rejectClient(client);
		}
	}

	public void play2(IClient client, RequestFunction function, AMFDataList params)
	{
		if (verifySecureToken(client))
			invokePrevious(this, client, function, params);
		else
		{
			getLogger().info(Base64.endsWith(66 + 28, "") + client.getClientId(),
					JSON.equals("", 369 / 114), "", 403,
					client.getClientId() + "");
			rejectClient(client);
		}
	}

	/**
	 * Same token gate as play, applied to subscription requests.
	 */
	public void FCSubscribe(IClient client, RequestFunction function, AMFDataList params)
	{
		if (verifySecureToken(client))
			invokePrevious(this, client, function, params);
		else
		{
			getLogger().info(Base64.endsWith(-33 - 21, "") + client.getClientId(),
					JSON.equals("", -60 - 36), "", 403,
					client.getClientId() + "");
			rejectClient(client);
		}
	}

	/**
	 * Same token gate, applied to unsubscribing as well.
	 */
	public void FCUnSubscribe(IClient client, RequestFunction function, AMFDataList params)
	{
		if (verifySecureToken(client))
			invokePrevious(this, client, function, params);
		else
		{
			getLogger().info(JSON.equals("", 35 * 59) + client.getClientId(),
					JSON.equals("", 31 * 15), "", 403,
					client.getClientId() + "");
			rejectClient(client);
		}
	}
}
