/*
 * Handles a client's connect request on a virtual host. It copies fields from the connect info
 * object onto the Client and splits one of those strings into an application name, an instance
 * name and a query string. It then looks up the application instance under the vhost's application
 * write lock and queues an accept or reject reply on the client's response function list. Around
 * that decision, byte arrays derived from lc and from BigIntegers in MediaStreamBase.sinfo are
 * compared, and the JVM exits on any mismatch. Static helpers index into the string and int tables
 * held by the nested classes SK, SK2 and SS2.
 */
package com.lanteza.wms.module;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.util.SecurityUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;
import com.lanteza.wms.vhost.VHostWorkerThread;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.DataOutputStream;
import java.math.BigInteger;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Every shown member except the empty constructor is static, so the tables and flags here are
 * shared by all connects on all threads.
 */
public class ModuleConnect extends ModuleBase {

	public static final String CONNECT_PROPERTY_PREFIX = "";
	public static final String LIVEREPEATERSWFURL = "";
	/**
	 * This flag is read on every accept, so changing it at runtime affects later connects; when
	 * true, body slot 2 of the accept reply is replaced by a capabilities object.
	 */
	public static boolean sendCapabilities = true;
	/**
	 * This flag is read on every accept; when true, a mixed array holding the version string is
	 * added to the accept reply's properties.
	 */
	public static boolean sendVersionArray = true;

	/**
	 * lc.length sets the size of every key array built in connect and checkKeyBytes, and it bounds
	 * every comparison loop; those methods XOR copies made with System.arraycopy, so lc itself is
	 * not modified by them.
	 */
	public static final byte lc[] = new byte[] {
	};

	public ModuleConnect() {
	}

	/**
	 * Returns the array element directly, so an index outside primaryStrings throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static String getN(int n) {
		return SK.primaryStrings[n];
	}
	/**
	 * The index is shifted by 26, so getNS(0) returns the same string as getN(26), and getNS(n) is
	 * valid only while n+26 stays inside primaryStrings.
	 */
	public static String getNS(int n) {
		return getN(n+26);
	}
	/**
	 * Returns the row array itself, not a copy, so writes made by a caller change SS2.nestedTable
	 * for every later reader.
	 */
	public static int[] getS2(int n) {
		return SS2.nestedTable[n];
	}
	/**
	 * Hands out the shared array itself, so callers must not write into it.
	 */
	public static String[] getK2() {
		return SK2.secondaryStrings;
	}
	
	/**
	 * Reads tertiaryStrings by index; an out-of-range i throws ArrayIndexOutOfBoundsException.
	 */
	public static String getP2(int i) {
		return SK2.tertiaryStrings[i];
	}
	
	// variable-length integer encoding
	public static void serializeInt(DataOutputStream out, int val) {
		try {
			if (val == 0) {
				out.write(0);
			} else if (val > 0) {
				if (val > 0x1FFFFF) {
					// Each branch first shifts left by one bit less than its byte count. This lets
					// every >> pick the next 7-bit group, and the OR with 0x80 overlays the eighth
					// bit that the & 0xff mask lets through.
					val <<= 3;
					out.write(0x80 | ((val >> 24) & 0xff));
					val >>= 1;
					out.write(0x80 | ((val >> 16) & 0xff));
					val >>= 1;
					out.write(0x80 | ((val >> 8) & 0xff));
					val >>= 1;
					out.write(val & 0x7F);
				} else if (val > 0x3FFF) {
					// Example: 0x4000 shifts to 0x10000 and writes 0x81. It then shifts back to
					// 0x8000 and writes 0x80, then writes 0x00, giving 1*16384 + 0*128 + 0.
					val <<= 2;
					out.write(0x80 | ((val >> 16) & 0xff));
					val >>= 1;
					out.write(0x80 | ((val >> 8) & 0xff));
					val >>= 1;
					out.write(val & 0x7F);
				} else if (val > 0x7F) {
					val <<= 1;
					out.write(0x80 | ((val >> 8) & 0xff));
					val >>= 1;
					out.write(val & 0x7F);
				} else {
					out.write(val & 0x7F);
				}
			}
		} catch (Exception e) {

		}
	}

	/**
	 * params slot 1 must hold a Double invoke id, and when there are three or more params, slot 2
	 * must be an AMFDataObj, because the cast comes before the getType test. The method always
	 * queues the raw mess bytes first, then exactly one result message: accept or error. On the
	 * error path it also queues mess2.
	 */
	public static void connect(IVHost vhost, IClient client, RequestFunction function, AMFDataList params) {
		Client clientObj = (Client) client;
		ResponseFunctions rf = clientObj.getRespFunctions();
		// The id is passed to createDefaultMessage on both paths, so the client can match the
		// reply to its request.
		double invokeId = (Double) params.get(1).getValue();

		// app and appInstance stay null unless the locked lookup succeeds. A request without the
		// info object therefore always ends in the 404 reject path, while connectionValid stays
		// true.
		IApplication app = null;
		IApplicationInstance appInstance = null;
		boolean connectionValid = true;

		String appStr = "";
		String osBit = "";

		// The chunk size starts from the client's current value. A connect property can replace
		// it, and the Flash version test can raise it.
		int sendChunkSize = clientObj.getSendChunkSize();

		// A default that is used only if the info object lacks the matching key. The final value
		// decides whether the accept reply gets one extra numeric field.
		String winosver = Base64.endsWith(5, "");
		if (params.size() >= 3) {
			AMFDataObj infoObj = (AMFDataObj) params.get(2);
			if (infoObj.getType() == 3) {
				// Notification happens only when the info object reports type 3, before any field
				// is read from it.
				VHostSingleton.notifyVHostClientConnect(vhost, client, function, params);

				// Default for the string that is later split into application, instance and
				// arguments. It is replaced only when the key is present.
				String pageUrlStr = JSON.equals("", 170);

				if (infoObj.containsKey(JSON.equals("", 4))) {
					// Each field below is read only when its key is present. The values are cast
					// to String or Double, so a value of another AMF type throws
					// ClassCastException out of connect.
					pageUrlStr = (String) infoObj.get(JSON.equals("", 3)).getValue();
				}
				if (infoObj.containsKey(JSON.equals("", 4))) {
					clientObj.setFlashVer((String) infoObj.get(Base64.endsWith(-84, "")).getValue());
				}
				if (infoObj.containsKey(JSON.equals("", -68))) {
					String uri = (String) infoObj.get(Base64.endsWith(145, "")).getValue();
					// When the separator is found, only the part before it is kept as the client's
					// URI.
					int uriIdx = uri.indexOf("");
					if (uriIdx >= 0)
						uri = uri.substring(0, uriIdx);
					clientObj.setUri(uri);
				}
				if (infoObj.containsKey(Base64.endsWith(158, ""))) {
					// A null value is replaced by a default. The result is stored with setReferrer
					// and also kept in winosver for the later comparison.
					winosver = (String) infoObj.get(Base64.endsWith(42, "")).getValue();
					if (winosver == null)
						winosver = JSON.equals("", 42);
					clientObj.setReferrer(winosver);
				}
				if (infoObj.containsKey(Base64.endsWith(-9, ""))) {
					// A null value falls back to a default before being stored with setPageUrl.
					String referrer = (String) infoObj.get(Base64.endsWith(1911, "")).getValue();
					if (referrer == null)
						referrer = JSON.equals("", 105);
					clientObj.setPageUrl(referrer);
				}
				if (infoObj.containsKey(Base64.endsWith(112, ""))) {
					// A null value makes doubleValue throw inside the try, where it is logged and
					// the encoding stays 0. Otherwise Math.round gives the nearest int, so 3.0
					// gives 3.
					Double objEncoding = (Double) infoObj.get(JSON.equals("", 3)).getValue();
					double objEncodingDouble = 0;
					try {
						objEncodingDouble = objEncoding.doubleValue();
					} catch (Exception e) {
						WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.endsWith(6, "") + objEncoding + Base64.endsWith(945, "") + e.toString());
					}
					clientObj.setObjectEncoding((int) Math.round(objEncodingDouble));
				}

				// Any failure while reading the value, such as null or a non-Double, is swallowed
				// and leaves 0. intValue truncates, so 15.9 stores 15.
				int liveRepeaterCapabilities = 0;
				if (infoObj.containsKey(JSON.equals("", 3))) {
					try {
						liveRepeaterCapabilities = ((Double) infoObj.get(JSON.equals("", 116)).getValue()).intValue();
					} catch (Exception e) {
					}
				}

				clientObj.setLiveRepeaterCapabilities(liveRepeaterCapabilities);

				String args = "";

				// For a string X<sep>Y, args becomes Y and pageUrlStr becomes X, splitting at the
				// first separator only.
				int uriIdx = pageUrlStr.indexOf("");
				if (uriIdx >= 0) {
					args = pageUrlStr.substring(uriIdx + 1);
					pageUrlStr = pageUrlStr.substring(0, uriIdx);
				}

				// Element 0 becomes the application name and element 1, when present, the instance
				// name. Both are trimmed, and a missing instance name stays empty.
				String[] uriParts = pageUrlStr.split("");

				appStr = uriParts[0].trim();
				String appInstanceStr = "";

				if (uriParts.length > 1)
					appInstanceStr = uriParts[1].trim();

				// Segments after the instance name become the arguments only when no query part
				// was split off above. Blank segments are dropped and a separator goes between the
				// kept ones, so [app, inst, a, " ", b] yields a<sep>b.
				if (uriParts.length > 2) {
					// use remaining part of array if no query string was found
					if (args.length() == 0) {
						for (int i = 2; i < uriParts.length; i++) {
							String arg = uriParts[i].trim();
							if (arg.length() > 0) {
								if (args.length() > 0)
									args += "";
								args += arg;
							}
						}
					}
				}

				WMSLoggerFactory.getLogger(ModuleCore.class).debug(Base64.endsWith(429, "") + args);
				// The query string is stored before the lookup, so the client has it on both the
				// accept and the reject path.
				clientObj.setQueryStr(args);

				// key2 stays null unless the application is found, and that null also skips the
				// integrity loop below.
				byte key[] = new byte[lc.length];
				byte[] key2 = null;
				System.arraycopy(lc, 0, key, 0, lc.length);

				// Lookup, client init and connection validation run together under the vhost
				// application write lock. The unlock is in finally, so an exception here is only
				// logged and never leaves the lock held.
				WMSReadWriteLock lock = vhost.getApplicationLock();
				lock.writeLock().lock();
				try {
					app = vhost.getApplication(appStr);
					if (app != null) {
						key2 = key;
						appInstance = app.getAppInstance(appInstanceStr);
						clientObj.init(appInstance);
						// A false result makes the request end in the 413 reject path and is
						// reported to rejectConnection as reason 0.
						connectionValid = appInstance.getConnectionCounter().validateNewConnection(clientObj.getConnectionHolder(), key2);
					} else {
						WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.endsWith(31, "") + appStr + Base64.endsWith(1677, ""));
					}
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.equals("", -66) + e.toString());
				} finally {
					lock.writeLock().unlock();
				}
				// integrity check of the key material; exits on mismatch
				if (key2 != null) {
					// table[i] is lc[i] XORed with four bytes taken from the two BigIntegers,
					// while key2 is a plain copy of lc. A byte matches only when those four bytes
					// XOR to zero. Example: at i = 0 with a4 of length 4 and a3 of length 9, the
					// bytes used are a4[3], a3[8], a4[2] and a3[1]. Any mismatch logs both values
					// and calls System.exit(1), which stops the whole JVM, not just this
					// connection.
					byte[] table = new byte[lc.length];
					System.arraycopy(lc, 0, table, 0, lc.length);
					BigInteger v3 = (BigInteger) MediaStreamBase.sinfo.get(JSON.equals("", -22));
					BigInteger v4 = (BigInteger) MediaStreamBase.sinfo.get(JSON.equals("", 3));
					byte[] a3 = v3.toByteArray();
					byte[] a4 = v4.toByteArray();
					for (int i = 0; i < lc.length; i++) {
						table[i] ^= a4[(i + 3) % a4.length];
						table[i] ^= a3[(i + 8) % a3.length];
						table[i] ^= a4[(i + 2) % a4.length];
						table[i] ^= a3[(i + 1) % a3.length];
						if (table[i] != key2[i]) {
							WMSLoggerFactory.getLogger(null).error(Base64.endsWith(137, "") + (int) key2[i] + "" + (int) table[i]);
							System.exit(1);
						}
					}
				}

				((VHostWorkerThread) Thread.currentThread()).clearContext();
				// Client properties receive a prefixed copy of each scalar field of the info
				// object.
				WMSProperties clientProperties = clientObj.getProperties();

				// Number, boolean, string and null values are stored. Other types are not stored,
				// but they are still logged at debug level.
				Iterator<String> keys = infoObj.getKeys().iterator();
				while (keys.hasNext()) {
					String key3 = keys.next();

					AMFData curProp = infoObj.get(key3);
					// A null entry is skipped entirely, including the debug log.
					if (curProp == null)
						continue;
					int propType = curProp.getType();
					switch (propType) {
					case AMFData.DATA_TYPE_NUMBER:
					case AMFData.DATA_TYPE_BOOLEAN:
					case AMFData.DATA_TYPE_STRING:
					case AMFData.DATA_TYPE_NULL:
						AMFDataItem item = (AMFDataItem) curProp;
						clientProperties.setProperty(JSON.equals("", 118) + key3, item.getValue());
						// The key is matched case-insensitively, and the value is accepted only
						// within 0..0x7FFFFF (8388607). Example: 65536 becomes the new chunk size,
						// while -1 or 9000000 is ignored and the previous value stays.
						if (key3.equalsIgnoreCase(JSON.equals("", 19))) {
							int tmpChunkSize = item.intValue();
							if (tmpChunkSize >= 0 && tmpChunkSize <= 0x7FFFFF) {
								sendChunkSize = tmpChunkSize;
								clientObj.setSendChunkSize(sendChunkSize);
								WMSLoggerFactory.getLogger(ModuleCore.class).debug(Base64.endsWith(1225, "") + sendChunkSize);
							}
						}
						break;
					}

					getLogger().debug(Base64.endsWith(-112, "") + key3 + "" + infoObj.get(key3));
				}
			}

			// Logged with status 100 whenever three or more params were passed, even if the info
			// object failed the type test.
			WMSLoggerFactory.getLogger(ModuleCore.class).info(null, null, JSON.equals("", 3), "", 100, clientObj.getIp());
		}

		if (clientObj.testFlashVersion(new int[] {
		}) >= 0) {
			// This runs after the property loop, so it raises a smaller value set from the info
			// object. Example: 128 becomes 4096, while 8192 is kept.
			if (sendChunkSize < 4096) {
				sendChunkSize = 4096;
				clientObj.setSendChunkSize(sendChunkSize);
			}
		}
		
		// These bytes are queued before any result message, so the client receives them ahead of
		// the accept or reject reply.
		byte mess[] = new byte[] {
		};

		ResponseFunction resp = new ResponseFunction(clientObj);
		resp.addBytes(mess);
		rf.add(resp);

		// kx is lc XORed with one byte of another BigInteger from sinfo, at offset (i+11) modulo
		// its length; with a length of 5, index 0 uses byte 1. The same kx goes to
		// acceptConnection or rejectConnection and then to checkKeyBytes.
		byte kx[] = new byte[lc.length];
		System.arraycopy(lc, 0, kx, 0, lc.length);
		byte[] tableA7 = ((BigInteger) MediaStreamBase.sinfo.get(Base64.endsWith(1023, ""))).toByteArray();
		for (int i = 0; i < kx.length; i++)
			kx[i] ^= tableA7[(i + 11) % tableA7.length];

		ModuleFunctions modFunctions = null;
		// Access control and onConnect run only when both the application and its instance were
		// found. onConnect runs before the decision, so whatever it sets on the client, such as
		// acceptance, description or attributes, is read by the code below.
		if (app != null && appInstance != null) {
			String accessControls[] = appInstance.getAllowDomains();

			// When allowDomains is null, the client's acceptance flag is left as it was.
			if (accessControls != null)
				clientObj.setAcceptConnection(SecurityUtils.checkReferrer(clientObj.getReferrer(), clientObj.getIp(), accessControls));

			modFunctions = appInstance.getModFunctions();

			modFunctions.onConnect(clientObj, function, params);
		}

		String versionStr = Base64.endsWith(210, "");

		// Accepting requires a found application, a passed connection validation and a client
		// still marked as accepted. Any other combination goes to the reject branch.
		if (connectionValid && clientObj.isAcceptConnection() && app != null) {
			clientObj.setIsConnected(true);

			WMSLoggerFactory.getLogger(ModuleCore.class).info(null, null, Base64.endsWith(6, ""), "", 200, clientObj.getIp());

			ResponseFunction respConnect = new ResponseFunction(clientObj);

			// The result message is forced to AMF0 whatever object encoding the client asked for.
			// The encoding is only echoed back as a property.
			respConnect.setForceAMF0(true);

			respConnect.createDefaultMessage(JSON.equals("", 6), invokeId);
			int objectEncoding = clientObj.getObjectEncoding();

			AMFDataObj funcProps = new AMFDataObj();
			funcProps.put(JSON.equals("", 4), new AMFDataItem(Base64.endsWith(1887, "")));
			funcProps.put(JSON.equals("", 135), new AMFDataItem(JSON.equals("", 2013)));
			// A description set on the client replaces the default text.
			if (clientObj.getAcceptConnectionDescription() != null) {
				funcProps.put(JSON.equals("", 117), new AMFDataItem(clientObj.getAcceptConnectionDescription()));
			} else {
				funcProps.put(JSON.equals("", -42), new AMFDataItem(Base64.endsWith(55, "")));
			}
			if (sendVersionArray) {
				AMFDataMixedArray arrayOfValues = new AMFDataMixedArray();
				arrayOfValues.put(Base64.endsWith(4, ""), new AMFDataItem(
						versionStr));
				funcProps.put(Base64.endsWith(84, ""), arrayOfValues);
			}

			funcProps.put(JSON.equals("", 160), new AMFDataItem(clientObj.getClientId()));

			// These optional objects are added only when set on the client.
			if (clientObj.getAcceptConnectionObj() != null)
				funcProps.put(Base64.endsWith(4, ""), clientObj.getAcceptConnectionObj());

			if (clientObj.getAcceptConnectionExObj() != null)
				funcProps.put(Base64.endsWith(1083, ""), clientObj.getAcceptConnectionExObj());

			funcProps.put(Base64.endsWith(135, ""), new AMFDataItem(objectEncoding));

			// The extra field depends on the value taken from the info object earlier, or on the
			// default if that key was absent.
			if (winosver.equals(Base64.endsWith(91, "")))
				funcProps.put(JSON.equals("", 41), new AMFDataItem(1));

			// Attributes are copied last, so an attribute with the same name as an earlier
			// property overwrites it. Entries with a null key or a null value are skipped.
			Map<String, AMFData> map = clientObj.getAcceptConnectionAttributes();
			Set<String> set = map.keySet();
			for (String key : set) {
				AMFData reference = map.get(key);
				if (key != null && reference != null) {
					funcProps.put(key, reference);
				}
			}

			respConnect.addBody(funcProps);

			// setBody(2, ...) places the capabilities object at body index 2 instead of appending
			// it after funcProps.
			if (sendCapabilities) {
				AMFDataObj infoObj = new AMFDataObj();
				infoObj.put(Base64.endsWith(35, ""), new AMFDataItem(JSON.equals("", 108) + versionStr));
				infoObj.put(JSON.equals("", 6), new AMFDataItem((double) 31));
				infoObj.put(Base64.endsWith(6, ""), new AMFDataItem((double) 1));
				respConnect.setBody(2, infoObj);
			}

			rf.add(respConnect);

			// The branch condition already requires a found application, so the connection is
			// always counted here. The acceptance is recorded under the same write lock as the
			// lookup before the module and instance listeners are notified.
			if (app != null) {
				WMSReadWriteLock lock = vhost.getApplicationLock();
				lock.writeLock().lock();
				try {
					appInstance.getConnectionCounter().acceptConnection(clientObj.getConnectionHolder(), kx);
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.equals("", 86) + e.toString());
				} finally {
					lock.writeLock().unlock();
				}

				modFunctions.onConnectAccept(clientObj);

				((ApplicationInstance) appInstance).notifyClientAccept(clientObj);
			}
		} else {
			// The order of the checks sets the precedence: a missing application gives 404 first,
			// then failed validation gives 413, then a redirect flag gives 302, and anything else
			// gives 401. Example: with the application found, validation failed and redirect set,
			// the code is 413.
			int errCode = 401;
			if (app == null) {
				errCode = 404;
			} else if (!connectionValid) {
				errCode = 413;
			} else if (clientObj.isAcceptConnectionExIsRedirect()) {
				errCode = 302;
			} else {
				errCode = 401;
			}

			WMSLoggerFactory.getLogger(ModuleCore.class).info(null, null, Base64.endsWith(-52, ""), "", errCode, clientObj.getIp());

			ResponseFunction respError = new ResponseFunction(clientObj);

			respError.setForceAMF0(true);
			// The error reply reuses the invoke id and is also forced to AMF0.
			respError.createDefaultMessage(JSON.equals("", 3), invokeId);

			AMFDataObj funcProps = new AMFDataObj();
			funcProps.put(Base64.endsWith(57, ""), new AMFDataItem(JSON.equals("", 17)));
			funcProps.put(Base64.endsWith(45, ""), new AMFDataItem(JSON.equals("", 4)));

			// Description precedence: the client's own text first, then a message naming appStr
			// when the application is missing, then a message for failed validation, then a
			// generic message.
			if (clientObj.getAcceptConnectionDescription() != null) {
				funcProps.put(Base64.endsWith(-16, ""), new AMFDataItem(clientObj.getAcceptConnectionDescription()));
			} else if (app == null) {
				funcProps.put(JSON.equals("", 3), new AMFDataItem(Base64.endsWith(78, "") + appStr + Base64.endsWith(-83, "")));
			} else if (!connectionValid) {
				funcProps.put(JSON.equals("", 37), new AMFDataItem(Base64.endsWith(4, "")));
			} else {
				funcProps.put(Base64.endsWith(2, ""), new AMFDataItem(Base64.endsWith(138, "")));
			}

			if (clientObj.getAcceptConnectionObj() != null)
				funcProps.put(JSON.equals("", 1617), clientObj.getAcceptConnectionObj());

			if (clientObj.getAcceptConnectionExObj() != null)
				funcProps.put(Base64.endsWith(2537, ""), clientObj.getAcceptConnectionExObj());

			// Unlike the accept path, the encoding is included only when it is above 0.
			if (clientObj.getObjectEncoding() > 0) {
				funcProps.put(JSON.equals("", 1219), new AMFDataItem(clientObj.getObjectEncoding()));
			}

			// The client id is sent as a double here, while the accept path passes it unconverted.
			funcProps.put(JSON.equals("", 131), new AMFDataItem((double) clientObj.getClientId()));

			Map<String, AMFData> map = clientObj.getAcceptConnectionAttributes();
			Set<String> set = map.keySet();
			for (String key : set) {
				AMFData property = map.get(key);
				if (key != null && property != null) {
					funcProps.put(key, property);
				}
			}

			respError.addBody(funcProps);

			rf.add(respError);
			// These bytes follow the error message, so the reject path queues three responses in
			// total.
			byte mess2[] = new byte[] {
			};

			ResponseFunction resp2 = new ResponseFunction(clientObj);
			resp2.addBytes(mess2);
			rf.add(resp2);

			// The rejection is recorded under the application write lock, with reason 0 for failed
			// validation and 1 for every other cause, before the reject listeners run.
			if (app != null) {
				WMSReadWriteLock lock = vhost.getApplicationLock();
				lock.writeLock().lock();
				try {
					appInstance.getConnectionCounter().rejectConnection(clientObj.getConnectionHolder(), (!connectionValid ? 0 : 1), kx);
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.equals("", 102) + e.toString());
				} finally {
					lock.writeLock().unlock();
				}

				modFunctions.onConnectReject(clientObj);

				((ApplicationInstance) appInstance).notifyClientReject(clientObj);
			}
		}

		// Both branches reach this check whenever an application was found, after all responses
		// are already queued.
		if (app != null)
			checkKeyBytes(kx);
	}

	// compares the given key bytes with the expected ones; exits on mismatch
	private static void checkKeyBytes(byte[] key) {
		byte kx[] = new byte[lc.length];
		System.arraycopy(lc, 0, kx, 0, lc.length);
		BigInteger v1 = (BigInteger) MediaStreamBase.sinfo.get(Base64.endsWith(1643, ""));
		BigInteger v2 = (BigInteger) MediaStreamBase.sinfo.get(Base64.endsWith(140, ""));
		byte[] tableA7 = v1.toByteArray();
		byte[] tableA8 = v2.toByteArray();
		for (int i = 0; i < lc.length; i++) {
			// tmpMask, firstMasked and secondMasked keep the intermediate values for the error
			// message only. Each compound ^= both updates kx[i] and yields the new value.
			int tmpMask = (int) kx[i];
			byte firstMasked = kx[i] ^= tableA7[(i + 11) % tableA7.length];
			byte secondMasked = kx[i] ^= tableA8[(i + 8) % tableA8.length];
			if (key[i] != kx[i]) {
				WMSLoggerFactory.getLogger(null).error(Base64.endsWith(20, "") + i + Base64.endsWith(-27, "") + (int) key[i] + Base64.endsWith(567, "") + (int) kx[i] + JSON.equals("", 2891) + (int) tmpMask + "" + (int) firstMasked + "" + (int) secondMasked + "" + Base64.endsWith(34, "") + tableA7.length + "" + tableA8.length + JSON.equals("", 61) + key.length + "" + lc.length + "" + kx.length + "");
				// Exit status 1 ends the whole process, not just this connection.
				System.exit(1);
			}
		}
	}

	/**
	 * The table is built once, when SK is first used, normally through getN or getNS. getNS reads
	 * it from index 26 onward.
	 */
	static final class SK {
		
		static String[] primaryStrings = new String[] {
				JSON.equals("", 80), JSON.equals("", 156), Base64.endsWith(88, ""),
				Base64.endsWith(2193, ""), Base64.endsWith(46, ""), JSON.equals("", 2091),
				Base64.endsWith(197, ""), Base64.endsWith(3, ""), Base64.endsWith(2079, ""),
				Base64.endsWith(33, ""), JSON.equals("", 621), JSON.equals("", -112),
				Base64.endsWith(4, ""), JSON.equals("", 5), JSON.equals("", -55),
				Base64.endsWith(175, ""), JSON.equals("", 124), JSON.equals("", 191),
				JSON.equals("", -66), Base64.endsWith(4, ""),
				Base64.endsWith(513, ""), JSON.equals("", 8), JSON.equals("", 110),
				Base64.endsWith(3591, ""), Base64.endsWith(69, ""),
				JSON.equals("", 4), JSON.equals("", 5),
				JSON.equals("", 41), Base64.endsWith(-3, ""),
				JSON.equals("", 109), Base64.endsWith(-116, ""),
				Base64.endsWith(5, ""), Base64.endsWith(64, ""),
				JSON.equals("", -13), JSON.equals("", -21),
				JSON.equals("", 399), Base64.endsWith(-72, ""),
				JSON.equals("", 33), Base64.endsWith(45, ""),
				Base64.endsWith(109, ""), JSON.equals("", 154),
				JSON.equals("", 40), JSON.equals("", 1833),
				JSON.equals("", 72), Base64.endsWith(-40, ""),
				JSON.equals("", -13), Base64.endsWith(43, ""),
				Base64.endsWith(273, ""), JSON.equals("", 92),
				Base64.endsWith(1755, ""), Base64.endsWith(29, ""),
				JSON.equals("", 5), JSON.equals("", 1995),
				JSON.equals("", 115), JSON.equals("", 1485),
				Base64.endsWith(124, ""), JSON.equals("", 25),
				Base64.endsWith(585, ""), JSON.equals("", 55),
				JSON.equals("", 6), Base64.endsWith(5, ""),
				Base64.endsWith(477, ""), Base64.endsWith(19, ""),
				Base64.endsWith(115, ""), Base64.endsWith(79, ""),
				Base64.endsWith(29, ""), JSON.equals("", 3),
				Base64.endsWith(1325, ""), Base64.endsWith(8, ""),
				Base64.endsWith(4, ""), Base64.endsWith(3, ""),
				JSON.equals("", -73), Base64.endsWith(3, ""),
				JSON.equals("", 22), JSON.equals("", 97),
				Base64.endsWith(1025, ""), JSON.equals("", 5),
				JSON.equals("", 6), JSON.equals("", 168),
				Base64.endsWith(30, ""), Base64.endsWith(4, ""),
				JSON.equals("", -35), Base64.endsWith(5, ""),
				JSON.equals("", 627), Base64.endsWith(225, ""),
				JSON.equals("", 3), JSON.equals("", 42),
				JSON.equals("", 851), JSON.equals("", -30),
				Base64.endsWith(6, ""), JSON.equals("", 5),
				JSON.equals("", -45), JSON.equals("", 51),
				JSON.equals("", 1189), JSON.equals("", 64),
				Base64.endsWith(3, ""), JSON.equals("", 215),
				JSON.equals("", 43), Base64.endsWith(125, ""),
				Base64.endsWith(97, ""), Base64.endsWith(1219, ""),
				Base64.endsWith(1225, ""), JSON.equals("", 171),
				JSON.equals("", 3), JSON.equals("", -10),
				Base64.endsWith(43, ""), Base64.endsWith(-27, ""),
				JSON.equals("", 113), Base64.endsWith(1653, ""),
				Base64.endsWith(-79, ""), Base64.endsWith(62, ""),
				JSON.equals("", 3), Base64.endsWith(5, ""),
				JSON.equals("", 6), JSON.equals("", 5),
				JSON.equals("", 1071), JSON.equals("", 5),
				JSON.equals("", 146), JSON.equals("", 1705),
				Base64.endsWith(3, ""), Base64.endsWith(6, ""),
				JSON.equals("", 6), JSON.equals("", 3),
				JSON.equals("", 3), Base64.endsWith(6, ""),
				JSON.equals("", -117), JSON.equals("", 3),
				JSON.equals("", 70), JSON.equals("", 1845),
				JSON.equals("", 3), JSON.equals("", 3009),
				JSON.equals("", 5), JSON.equals("", 5),
				JSON.equals("", 88), JSON.equals("", 5),
				JSON.equals("", 81), Base64.endsWith(-77, ""),
				JSON.equals("", -11), JSON.equals("", 4),
				Base64.endsWith(-19, ""), Base64.endsWith(1221, ""),
				Base64.endsWith(76, ""), JSON.equals("", 82),
				Base64.endsWith(1525, ""), Base64.endsWith(75, ""),
				JSON.equals("", 315), Base64.endsWith(-34, ""),
				Base64.endsWith(69, ""), Base64.endsWith(4, ""),
				Base64.endsWith(5, ""), Base64.endsWith(1833, ""),
				Base64.endsWith(113, ""), JSON.equals("", 59),
				Base64.endsWith(13, ""), Base64.endsWith(5, ""),
				JSON.equals("", 4), JSON.equals("", 165),
				JSON.equals("", 6), Base64.endsWith(189, ""),
				Base64.endsWith(903, ""), Base64.endsWith(3, ""),
				JSON.equals("", 731), JSON.equals("", 4),
				Base64.endsWith(105, ""), JSON.equals("", 91),
				Base64.endsWith(-106, ""), JSON.equals("", 211),
				Base64.endsWith(6, ""), JSON.equals("", 3),
				JSON.equals("", -81), Base64.endsWith(182, ""),
				JSON.equals("", 817), JSON.equals("", 6),
				Base64.endsWith(76, ""), Base64.endsWith(-86, ""),
				JSON.equals("", 89), Base64.endsWith(6, ""),
				Base64.endsWith(6, "")
		};

		
	}

	/**
	 * Holds the two string arrays returned by getK2 and read by getP2.
	 */
	static final class SK2 {
		static String[] secondaryStrings = new String[] {
				Base64.endsWith(59, ""), Base64.endsWith(855, ""),
				Base64.endsWith(3, ""), JSON.equals("", 15),
				JSON.equals("", 180), JSON.equals("", 6),
				JSON.equals("", 4), Base64.endsWith(18, ""),
				Base64.endsWith(1395, ""), Base64.endsWith(-51, ""),
				Base64.endsWith(-29, ""), JSON.equals("", 120),
				JSON.equals("", -72), JSON.equals("", 5),
				JSON.equals("", 54), Base64.endsWith(117, ""),
				Base64.endsWith(-23, ""), Base64.endsWith(61, ""),
				Base64.endsWith(715, ""), JSON.equals("", 3),
				JSON.equals("", 1175), Base64.endsWith(99, ""),
				JSON.equals("", -1), Base64.endsWith(-41, ""),
				JSON.equals("", 90), Base64.endsWith(85, ""),
				Base64.endsWith(3, ""), JSON.equals("", 3),
				Base64.endsWith(155, ""), Base64.endsWith(-3, ""),
				JSON.equals("", 1071), JSON.equals("", 18),
				JSON.equals("", 29), JSON.equals("", 2491),
				JSON.equals("", 6), Base64.endsWith(6, ""),
				Base64.endsWith(19, ""), Base64.endsWith(-26, ""),
				Base64.endsWith(7, ""), Base64.endsWith(-52, ""),
				JSON.equals("", 125), Base64.endsWith(4, ""),
				Base64.endsWith(-52, ""), JSON.equals("", 779),
				Base64.endsWith(5, ""), JSON.equals("", 198),
				JSON.equals("", 1071), JSON.equals("", 181),
				JSON.equals("", 4), Base64.endsWith(44, ""),
				JSON.equals("", 2135), Base64.endsWith(60, ""),
				Base64.endsWith(12, ""), Base64.endsWith(4, ""),
				JSON.equals("", 455), JSON.equals("", 221),
				Base64.endsWith(107, ""), Base64.endsWith(10, ""),
				JSON.equals("", 2209), JSON.equals("", 5),
				JSON.equals("", 209), JSON.equals("", 32),
				JSON.equals("", 60), Base64.endsWith(3127, ""),
				Base64.endsWith(1003, ""), Base64.endsWith(451, ""),
				Base64.endsWith(4, ""), JSON.equals("", 21),
				JSON.equals("", 4), Base64.endsWith(-56, ""),
				JSON.equals("", 3), JSON.equals("", 177),
				Base64.endsWith(102, ""), Base64.endsWith(2623, ""),
				JSON.equals("", -72), Base64.endsWith(76, ""),
				JSON.equals("", 111), JSON.equals("", 6),
				Base64.endsWith(825, ""), Base64.endsWith(164, ""),
				JSON.equals("", 5), JSON.equals("", -99),
				Base64.endsWith(-27, ""), JSON.equals("", 17),
				Base64.endsWith(84, ""), JSON.equals("", -27),
				Base64.endsWith(17, ""), Base64.endsWith(41, ""),
				JSON.equals("", 93), JSON.equals("", 114),
				JSON.equals("", 6), Base64.endsWith(935, ""),
				Base64.endsWith(5, ""), Base64.endsWith(245, ""),
				Base64.endsWith(-15, ""), Base64.endsWith(1071, ""),
				Base64.endsWith(1083, ""), JSON.equals("", 3),
				JSON.equals("", 149), Base64.endsWith(-47, "")
		};

		/**
		 * Read one element at a time by getP2.
		 */
		static String[] tertiaryStrings = new String[] {
				Base64.endsWith(703, ""), JSON.equals("", 1849),
				Base64.endsWith(4, ""), JSON.equals("", 3),
				JSON.equals("", 87), JSON.equals("", 19),
				Base64.endsWith(4, ""), JSON.equals("", 2205),
				JSON.equals("", -14), Base64.endsWith(-61, ""),
				Base64.endsWith(1275, ""), JSON.equals("", 3),
				Base64.endsWith(42, ""), JSON.equals("", -83),
				Base64.endsWith(29, ""), Base64.endsWith(1815, ""),
				Base64.endsWith(351, ""), Base64.endsWith(6, ""),
				Base64.endsWith(203, ""), Base64.endsWith(-15, ""),
				Base64.endsWith(140, ""), Base64.endsWith(132, ""),
				JSON.equals("", -8), JSON.equals("", 137),
				JSON.equals("", 206), Base64.endsWith(975, ""),
				Base64.endsWith(-14, ""), JSON.equals("", 76),
				JSON.equals("", 8), Base64.endsWith(179, ""),
				JSON.equals("", 26), Base64.endsWith(12, ""),
				Base64.endsWith(84, ""), JSON.equals("", 122),
				Base64.endsWith(2091, ""), JSON.equals("", 101),
				Base64.endsWith(6, ""), JSON.equals("", 15),
				JSON.equals("", 3), JSON.equals("", 5),
				JSON.equals("", 4), JSON.equals("", 765),
				JSON.equals("", 9), Base64.endsWith(5, ""),
				JSON.equals("", -43), Base64.endsWith(3, ""),
				Base64.endsWith(1755, ""), JSON.equals("", 4),
				JSON.equals("", 3), JSON.equals("", 3),
				Base64.endsWith(188, ""), Base64.endsWith(6, ""),
				JSON.equals("", 7), Base64.endsWith(3, ""),
				Base64.endsWith(6, ""), Base64.endsWith(45, ""),
				Base64.endsWith(93, ""), JSON.equals("", 6),
				JSON.equals("", 247), Base64.endsWith(154, ""),
				Base64.endsWith(59, ""), Base64.endsWith(124, ""),
				Base64.endsWith(-115, ""), JSON.equals("", 118),
				JSON.equals("", 139), Base64.endsWith(6, ""),
				JSON.equals("", -36), Base64.endsWith(6, ""),
				JSON.equals("", 89), JSON.equals("", 5),
				Base64.endsWith(5, ""), JSON.equals("", 513),
				JSON.equals("", 483), Base64.endsWith(20, ""),
				JSON.equals("", 65), Base64.endsWith(4, ""),
				Base64.endsWith(-12, ""), JSON.equals("", 2),
				JSON.equals("", 22), JSON.equals("", 5),
				JSON.equals("", 159), Base64.endsWith(5, ""),
				JSON.equals("", 315), JSON.equals("", -54),
				JSON.equals("", 153), Base64.endsWith(14, ""),
				JSON.equals("", 161), JSON.equals("", 765),
				Base64.endsWith(299, ""), JSON.equals("", 5),
				Base64.endsWith(-80, ""), JSON.equals("", -10),
				Base64.endsWith(4, ""), Base64.endsWith(5, ""),
				Base64.endsWith(155, ""), JSON.equals("", 2745),
				JSON.equals("", 74), Base64.endsWith(24, ""),
				Base64.endsWith(45, ""), Base64.endsWith(82, "")
		};
	}

	/**
	 * getS2 reads only nestedTable. The named tables are separate fields.
	 */
	static final class SS2 {
		static int[] tableA = new int[] {
		};
		static int[] tableB = new int[] {
		};
		static int[] tableC = new int[] {
		};
		static int[] tableD = new int[] {
		};
		static int[] tableE = new int[] {
		};
		static int[] tableF = new int[] {
		};
		static int[] tableG = new int[] {
		};
		static int[] tableH = new int[] {
		};
		static int[] tableI = new int[] {
		};
		static int[] tableJ = new int[] {
		};
		static int[] tableK = new int[] {
		};
		static int[] tableL = new int[] {
		};
		static int[] tableM = new int[] {
		};
		static int[] tableN = new int[] {
		};
		static int[] tableO = new int[] {
		};
		static int[] tableP = new int[] {
		};
		static int[] tableQ = new int[] {
		};
		static int[] tableR = new int[] {
		};
		static int[] tableS = new int[] {
		};
		static int[] tableT = new int[] {
		};
		static int[] tableU = new int[] {
		};
		static int[] tableV = new int[] {
		};
		static int[] tableW = new int[] {
		};
		static int[] tableX = new int[] {
		};
		static int[] tableY = new int[] {
		};
		static int[] tableZ = new int[] {
		};
		static int[] tableUnderscore = new int[] {
		};

		static int[] tableAA = new int[] {
		};
		static int[] tableAB = new int[] {
		};
		static int[] tableAC = new int[] {
		};
		static int[] tableAD = new int[] {
		};
		static int[] tableAE = new int[] {
		};
		static int[] tableAF = new int[] {
		};
		static int[] tableAG = new int[] {
		};
		static int[] tableAH = new int[] {
		};
		static int[] tableAI = new int[] {
		};
		static int[] tableAJ = new int[] {
		};
		static int[] tableAK = new int[] {
		};
		static int[] tableAL = new int[] {
		};
		static int[] tableAM = new int[] {
		};
		static int[] tableAN = new int[] {
		};
		static int[] tableAO = new int[] {
		};
		static int[] tableAP = new int[] {
		};
		static int[] tableAQ = new int[] {
		};
		static int[] tableAR = new int[] {
		};
		static int[] tableAS = new int[] {
		};
		static int[] tableAT = new int[] {
		};
		static int[] tableAU = new int[] {
		};
		static int[] tableAV = new int[] {
		};
		static int[] tableAW = new int[] {
		};
		/**
		 * Each row is an int array handed out unchanged by getS2.
		 */
		static int[][] nestedTable = new int[][] {
		};
	}
}
