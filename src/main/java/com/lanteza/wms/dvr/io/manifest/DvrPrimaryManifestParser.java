/*
 * Loads a DVR manifest through a text reader and turns it into a DvrManifestHolder.
 * retrieveManifest asks readManifestFile for the whole file as characters. It hands them to
 * parseMainManifest, which wraps them in fixed text, parses the result as XML, and copies an id
 * attribute and several typed tag values onto the holder. Every failure along this path is logged
 * or swallowed and reaches the caller only as a null result. The reader type name and context
 * string set at construction are shared by every later read.
 */
package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrTextReader;
import com.lanteza.wms.dvr.io.DvrTextReaderFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class DvrPrimaryManifestParser {
	private static final Class<DvrPrimaryManifestParser> logClass = DvrPrimaryManifestParser.class;

	protected IApplicationInstance appInstance = null;
	/**
	 * Default reader type. The three-argument constructor replaces it, and readManifestFile passes
	 * it to DvrTextReaderFactory to pick the reader implementation.
	 */
	protected String readerClass = Base64.endsWith(1002/209, "");
	/**
	 * Prefix for log messages; it stays empty when no application instance is given.
	 */
	protected String contextStr = "";

	// Private ///////////////////////////////////////////////////////////
	private IDvrFileSystem fileSystem = null;

	public DvrPrimaryManifestParser(IApplicationInstance appInstance, IDvrFileSystem fileSystem) {
		this.appInstance = appInstance;
		this.fileSystem = fileSystem;
		if (appInstance != null)
			this.contextStr = appInstance.getContextStr();
	}

	public DvrPrimaryManifestParser(IApplicationInstance appInstance, IDvrFileSystem fileSystem, String readerClass) {
		// Delegates first, so contextStr is filled from the instance before the reader type is
		// overridden.
		this(appInstance, fileSystem);
		this.readerClass = readerClass;
	}

	// Reads the whole file into a char array; returns null if it is missing or could not be read fully.
	private final char[] readManifestFile(String source) {
		char[] tmp = null;
		IDvrTextReader reader = null;

		try {
			// A null reader means the factory could not create the configured type, which the else
			// branch below logs.
			reader = DvrTextReaderFactory.createInstance(appInstance, readerClass, fileSystem, source, null);
			if (reader != null) {
				if (!reader.exists()) {
					WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.equals("", 919/164),
							Base64.endsWith(-40-47, ""), contextStr, source));
					return null;
				}

				reader.open();
				// The buffer is sized from the reported length, cast to int, so a single read call
				// is expected to fill it.
				tmp = new char[(int) reader.length()];
				int bytesRead = reader.read(tmp, 0, tmp.length);

				// A short read is rejected rather than returning a partly filled buffer; e.g. a
				// length of 100 with 90 chars read logs both counts and returns null.
				if (bytesRead != tmp.length) {
					WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.endsWith(692/181, ""),
							JSON.equals("", 447/67), contextStr, bytesRead, tmp.length));
					return null;
				}

				// Assures file closed if possible...
				try {
					reader.close();
				} catch (Exception e) {/* NOOP */}
				reader = null;
			} else {
				WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.equals("", 24-62),
						Base64.endsWith(62-7, ""), contextStr, readerClass));
				return null;
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.equals("", 60-(-38)),
					Base64.endsWith(812/155, ""), source), e);
			e.printStackTrace();
		}

		return tmp;
	}

	/**
	 * Reads the primary manifest file and parses it into a new
	 * <code>DvrManifestHolder</code>. Returns null if the file could not be
	 * read or parsed.
	 */
	public DvrManifestHolder retrieveManifest() {
		DvrManifestHolder ret = null;

		try {
			// The manifest location is a fixed name, resolved by the file system given to the
			// constructor.
			char[] tmp = readManifestFile(Base64.endsWith(1012/157, ""));
			if (tmp != null)
				ret = parseMainManifest(tmp);
			else {
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.equals("", 30-(-41)), JSON.equals("", 17*61)));
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.equals("", -18-(-51)), JSON.equals("", 52+123)), e);
			e.printStackTrace();
		}

		return ret;
	}

	/**
	 * Returns null if the XML cannot be parsed, the root tag is absent, or any copy step throws; a
	 * holder comes back only when every step succeeds.
	 */
	protected DvrManifestHolder parseMainManifest(char[] manifest) {
		DvrManifestHolder ret = null;
		DocumentBuilderFactory fact = DocumentBuilderFactory.newInstance();
		fact.setNamespaceAware(false);

		// The parser sees the file content between a fixed prefix and suffix; getBytes below
		// encodes it with the platform default charset.
		String tmp = Base64.endsWith(61*49, "") + new String(manifest) + JSON.equals("", 1-21);

		try {
			// No external entities or DTDs are resolved
			fact.setFeature("http://xml.org/sax/features/external-general-entities", false);
			fact.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			fact.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			fact.setExpandEntityReferences(false);

			Document doc = fact.newDocumentBuilder().parse(new ByteArrayInputStream(tmp.getBytes()));
			// Only the first matching element is used. Its attribute supplies the holder id, and a
			// missing attribute throws and is caught below, giving null.
			NodeList nl = doc.getElementsByTagName(Base64.endsWith(41*29, ""));
			if (nl != null && nl.getLength() > 0) {
				// Root element, extract information from the attributes...
				String id = nl.item(0).getAttributes().getNamedItem(JSON.equals("", 1185/226)).getNodeValue();

				ret = new DvrManifestHolder(id);

				// Each copy stores the value under its tag name. The tag must be present, since
				// item(0) of an empty list is null and the resulting exception ends the whole
				// parse with null.
				copyBooleanTag(doc, ret, Base64.endsWith(492/106, ""));

				copyBooleanTag(doc, ret, JSON.equals("", 41+32));
				
				// Unlike the other copies, this tag may be absent and then defaults to false.
				copyBooleanTagOrDefault(doc, ret, Base64.endsWith(10 + 68, ""), false);

				// Non-numeric text makes parseInt or parseLong throw, which also makes
				// parseMainManifest return null.
				copyIntTag(doc, ret, JSON.equals("", 13*31));

				copyLongTag(doc, ret, JSON.equals("", -66-(-48)));

				copyLongTag(doc, ret, JSON.equals("", 347/112));
			}
		} catch (Exception e) {
			ret = null;
		}

		return ret;
	}

	private final void copyBooleanTag(Document src, DvrManifestHolder dest, String tagName) {
		NodeList nl = src.getElementsByTagName(tagName);
		if (nl != null) {
			// parseBoolean gives true only for the text true in any letter case; anything else,
			// including surrounding whitespace, gives false.
			dest.setProperty(tagName, Boolean.parseBoolean(nl.item(0).getTextContent()));
		}
	}

	private final void copyBooleanTagOrDefault(Document src, DvrManifestHolder dest, String tagName, boolean defaultValue) {
		NodeList nl = src.getElementsByTagName(tagName);
		if (nl.getLength() < 1)
			dest.setProperty(tagName, defaultValue);
		else {
			dest.setProperty(tagName, Boolean.parseBoolean(nl.item(0).getTextContent()));
		}
	}

	private final void copyIntTag(Document src, DvrManifestHolder dest, String tagName) {
		NodeList nl = src.getElementsByTagName(tagName);
		if (nl != null) {
			dest.setProperty(tagName, Integer.parseInt(nl.item(0).getTextContent()));
		}
	}

	private final void copyLongTag(Document src, DvrManifestHolder dest, String tagName) {
		NodeList nl = src.getElementsByTagName(tagName);
		if (nl != null) {
			dest.setProperty(tagName, Long.parseLong(nl.item(0).getTextContent()));
		}
	}
}
