/*
 * Turns a list response into a BookList. Each dict whose first child is one of four marker keys
 * carries page status rather than a book: isNextPage and Success set flags and the description,
 * while HasBooks and PageHeader dicts are simply skipped. Every other dict goes to Book.parseBook
 * and is collected in order.
 */
package com.solrerex.books.parsers;

import android.util.Log;

import com.solrerex.books.models.Book;
import com.solrerex.books.models.BookList;
import com.solrerex.books.network.ServerException;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A parser for parse his own response objects.
 */
public class BookListParser extends BaseParser {

	/**
	 * Logs a string at verbose level in pieces of 1000 characters; 2500 characters give pieces of
	 * 1000, 1000 and 500, and an exact multiple ends with an empty line.
	 */
	private void printLongString(String string){

		int chunks = string.length() / 1000;

		for (int j = 0; j <= chunks; j++) {
			String maxString = "";
			if(j*1000 < string.length()){
				if((j+1)*1000 <=string.length()){
					maxString = string.substring(j * 1000, (j + 1) * 1000);
				}else{
					maxString = string.substring(j*1000, string.length());
				}
			}
			Log.v("Noam", maxString);

		}

	}

	public BookList parse(String xml) throws ServerException {
		BookList bookList = new BookList();
		List<Book> books = new ArrayList<Book>();
		NodeList nodeList = getNodeList(xml);
		for (int i = 0; i < nodeList.getLength(); i++) {
			Element element = (Element) nodeList.item(i);
			Book book = new Book();
			
			// Only the first child's text decides whether a dict is a marker; a book dict whose
			// first key matches one of these would be skipped.
			if (element.getChildNodes().item(0).getTextContent().equals("HasBooks") || 
				element.getChildNodes().item(0).getTextContent().equals("PageHeader") || 
				element.getChildNodes().item(0).getTextContent().equals("isNextPage") ||
				element.getChildNodes().item(0).getTextContent().equals("Success") ) {
				
				if (element.getChildNodes().item(0).getTextContent().equals("isNextPage")) {
					// Any value other than exactly "1" counts as false.
					if (element.getChildNodes().item(1).getTextContent().equals("1")) {
						bookList.mIsNextPage = true;
					}
					else {
						bookList.mIsNextPage = false;
					}
				}
				if (element.getChildNodes().item(0).getTextContent().equals("Success")) {
					if (element.getChildNodes().item(1).getTextContent().equals("1")) {
						bookList.mIsSuccess = true;
						// The description is taken by position: index 3 is the value after a third
						// key at index 2, whatever that key's name is.
						bookList.mDesc = element.getChildNodes().item(3).getTextContent();
					}
					else {
						bookList.mIsSuccess = false;
						bookList.mDesc = element.getChildNodes().item(3).getTextContent();
					}
				}
				continue;
			}
			// A Book is created for every dict, but only non-marker dicts reach this call.
			books.add(book.parseBook(xml, element));
		}
		bookList.mBooksList = books;
		return bookList;
	}

}
