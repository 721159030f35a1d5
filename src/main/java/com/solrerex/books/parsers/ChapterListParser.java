/*
 * Turns a chapter-list response into a ChapterList. Dicts whose first child is a marker key only
 * set page status: isNextPage and Success set flags and a description, and HasBooks or PageHeader
 * dicts are skipped. Every other dict becomes one Chapter built from its key and value pairs, and
 * the chapters are kept in response order.
 */
package com.solrerex.books.parsers;

import com.solrerex.books.models.Chapter;
import com.solrerex.books.models.ChapterList;
import com.solrerex.books.network.ServerException;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A parser for parse his own response objects.
 */
public class ChapterListParser extends BaseParser {

	@Override
	public ChapterList parse(String xml) throws ServerException {
		ChapterList chapterList = new ChapterList();
		List<Chapter> chapters = new ArrayList<Chapter>();
		NodeList nodeList = getNodeList(xml);
		for (int i = 0; i < nodeList.getLength(); i++) {
			Element element = (Element) nodeList.item(i);

			// Only the first child's text decides whether the dict is a marker.
			if (element.getChildNodes().item(0).getTextContent().equals("HasBooks") || 
				element.getChildNodes().item(0).getTextContent().equals("PageHeader") || 
				element.getChildNodes().item(0).getTextContent().equals("isNextPage") ||
				element.getChildNodes().item(0).getTextContent().equals("Success") ) {

				if (element.getChildNodes().item(0).getTextContent().equals("isNextPage")) {
					// Any value other than exactly "1" counts as false.
					if (element.getChildNodes().item(1).getTextContent().equals("1")) {
						chapterList.mIsNextPage = true;
					}
					else {
						chapterList.mIsNextPage = false;
					}
				}
				if (element.getChildNodes().item(0).getTextContent().equals("Success")) {
					if (element.getChildNodes().item(1).getTextContent().equals("1")) {
						chapterList.mIsSuccess = true;
						// The description is read by position: index 3 is the value after the key
						// at index 2, not looked up by name.
						chapterList.mDesc = element.getChildNodes().item(3).getTextContent();
					}
					else {
						chapterList.mIsSuccess = false;
						chapterList.mDesc = element.getChildNodes().item(3).getTextContent();
					}
				}
				continue;
			}
			
			Chapter chapter = new Chapter();
			// Pairs are read two children at a time; keys not listed below are ignored.
			for (int k = 0; k < element.getChildNodes().getLength(); k = k + 2) {

				String key = element.getChildNodes().item(k).getTextContent();
				String value = element.getChildNodes().item(k + 1).getTextContent();

				if (key.equals("ProductID")){
					chapter.bookId = value;
				} else if (key.equals("PrevChapterID")){
					chapter.prevChapterId = value;
				} else if (key.equals("NextChapterID")){
					chapter.nextChapterId = value;
				} else if (key.equals("Name")){
					chapter.bookName = value;
				} else if (key.equals("Picture")){
					chapter.pictureUrl = value;
				} else if (key.equals("ChapterID")){
					chapter.chapterId = value;
				} else if (key.equals("ChapterName")){
					chapter.chapterName = value;
				} else if (key.equals("Duration")){
					chapter.duration = value;
				} else if (key.equals("FileName")){
					chapter.fileUrl = value;
				} else if (key.equals("File Size")){
					chapter.fileSize = value;
				} else if (key.equals("WriterName")){
					chapter.writerName = value;
				} else if (key.equals("AutoRow")){
					// The chapter number is parsed as an integer; a non-numeric AutoRow throws
					// NumberFormatException.
					chapter.chapterNum = Integer.valueOf(value);
				} 
			}
			// Each non-marker dict adds one Chapter, even if none of its keys matched.
			chapters.add(chapter);
		}
		chapterList.mChapterList = chapters;
		return chapterList;
	}

}
