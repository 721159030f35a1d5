/*
 * Parses an ebook response into an Ebook without extending BaseParser, using its own copy of the
 * same DOM setup to find the dict elements. Only the first dict is read, as alternating key and
 * value children. If the response has no dict, a message and the raw response go to Crashlytics
 * and null is returned, so callers must handle null as well as a ServerException.
 */
package com.solrerex.books.parsers;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.solrerex.books.models.Ebook;
import com.solrerex.books.network.EpubManager;
import com.solrerex.books.network.ServerException;
import com.solrerex.books.utils.DEBUG;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class EpubXmlParser {

	public Ebook parseEbook(String responce) throws ServerException {
		Ebook ebook = new Ebook();
		NodeList nodeList = getNodeList(responce);
		Element element = (Element) nodeList.item(0);
		// NodeList.item returns null for an index past the end, which is the case when the
		// response holds no dict.
		if(element == null){
			FirebaseCrashlytics.getInstance().log("Ebook parser crash");
			BaseParser.logXmlToFirebase(responce);
			return null;
		}
		for (int i = 0; i < element.getChildNodes().getLength(); i = i + 2) {
			String key = element.getChildNodes().item(i).getTextContent();
			String value = element.getChildNodes().item(i + 1).getTextContent();
			if (key.equals("Success")) {
				// Success and Description are handed over as raw strings; the Ebook setters do any
				// conversion.
				ebook.setmIsSuccess(value);
			} else if (key.equals("Description")) {
				ebook.setmDescription(value);
			} else if (key.equals("BookID")) {
				ebook.setmEbookId(value);
			} else if (key.equals("ChapterHref")) {
				ebook.setmEbookChapter(value);
			} else if (key.equals("UsingId")) {
				// Boolean.parseBoolean gives true only for "true" in any case; a value such as "1"
				// gives false.
				ebook.setmUsingId(Boolean.parseBoolean(value));
			} else if (key.equals("Value")) {
				ebook.setmEbookValue(value);
			} else if (key.equals("AuditDate")) {
				// The date is converted by EpubManager.getDateFromString; the second call only
				// feeds the debug log.
				ebook.setmAudiDate(EpubManager.getDateFromString(value));
				DEBUG.i("eBook date after format: " + EpubManager.getDateFromString(value));
			}
		}
		return ebook;
	}

	/**
	 * Parsing mirrors BaseParser.getNodeList: external entity features are turned off where
	 * supported, and any exception, including a null input, becomes a ServerException of type
	 * PARSING_ERROR.
	 */
	private NodeList getNodeList(String xml) throws ServerException {
		try {
			Document dom;
			ByteArrayInputStream reader;
			reader = new ByteArrayInputStream(xml.getBytes());
			DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
			try {
				documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (ParserConfigurationException ignored) {
				// parser does not support these features
			}
			DocumentBuilder builder = documentBuilderFactory.newDocumentBuilder();
			dom = builder.parse(reader);
			Element element = dom.getDocumentElement();

			// Collects every descendant dict of the root in document order.
			return element.getElementsByTagName("dict");
		} catch (Exception e) {
			throw new ServerException(e.getMessage(), ServerException.ExceptionType.PARSING_ERROR);

		}
	}
}
