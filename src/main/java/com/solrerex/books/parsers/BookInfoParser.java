/*
 * Builds a Book from a response whose first dict describes the book and whose optional second dict
 * is scanned for a sample file name; Book.parseBook then reads the first dict together with the
 * full xml and produces the result.
 */
package com.solrerex.books.parsers;

import com.solrerex.books.models.Book;
import com.solrerex.books.network.ServerException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class BookInfoParser extends BaseParser {

	@Override
	public Book parse(String xml) throws ServerException {
		Book book = new Book();
		NodeList nodeList = getNodeList(xml);
		Element element = (Element) nodeList.item(0);
		
		if (nodeList.getLength() > 1) {
			Element sampleFileNodeList = (Element) nodeList.item(1);
			// Children alternate key and value, hence the step of two; only the SampleFileName key
			// is used from this dict.
			for (int i = 0; i < sampleFileNodeList.getChildNodes().getLength(); i = i + 2) {
				String key = sampleFileNodeList.getChildNodes().item(i).getTextContent();
				String value = sampleFileNodeList.getChildNodes().item(i + 1).getTextContent();
				if (key.equals("SampleFileName"))
					book.mSampleFile = value;
			}
		}
		return book.parseBook(xml, element);
	}

}
