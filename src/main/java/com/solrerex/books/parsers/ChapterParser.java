/*
 * Parses a single-chapter response into a Chapter. The raw response is kept in a static field,
 * literal break tags are replaced with spaces, and the first dict's pairs are read, including
 * playback permission, subscription usage messages and a landing page url. A null response is
 * logged by the replacement step and then rethrown as a ServerException by getNodeList.
 */
package com.solrerex.books.parsers;

import com.solrerex.books.models.Chapter;
import com.solrerex.books.network.ServerException;
import com.solrerex.books.utils.DEBUG;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A parser for parse his own response objects.
 */
public class ChapterParser extends BaseParser {

	/**
	 * Holds the raw response from the most recent parse by any ChapterParser instance, before
	 * break tags are replaced; shared by every instance.
	 */
	public static String chapterXml;
	@Override
	public Chapter parse(String xml) throws ServerException {

		chapterXml = xml;
		DEBUG.d("Chapter parser -> chapterXml = " + chapterXml);

		Chapter chapter = new Chapter();
		try
		{
			// An unclosed break tag inside the response would make the XML malformed, so "<br>"
			// and "<br >" become spaces before parsing; the patterns contain no regex special
			// characters, and other spellings are left alone.
			xml= xml.replaceAll("<br>", " ").replaceAll("<br >", " ");
		}
		catch (Exception e)
		{
			DEBUG.e("replace all <br> failed");
			e.printStackTrace();
		}

		NodeList nodeList = getNodeList(xml);
		Element element = (Element) nodeList.item(0);

		// Pairs are read as alternating key and value children; later duplicates of a key
		// overwrite earlier ones.
		for (int i = 0; i < element.getChildNodes().getLength(); i = i + 2) {
			String key = element.getChildNodes().item(i).getTextContent();
			String value = element.getChildNodes().item(i + 1).getTextContent();
			
			DEBUG.d("Chapter parser -> key = " + key + " and value = " + value);

			if (key.equals("ProductID")) {
				chapter.bookId = value;
			} else if (key.equals("PrevChapterID")) {
				chapter.prevChapterId = value;
			} else if (key.equals("NextChapterID")) {
				chapter.nextChapterId = value;
			} else if (key.equals("Name")) {
				chapter.bookName = value;
			} else if (key.equals("Picture")) {
				chapter.pictureUrl = value;
			} else if (key.equals("ChapterID")) {
				chapter.chapterId = value;
			} else if (key.equals("ChapterName")) {
				chapter.chapterName = value;
			} else if (key.equals("Duration")) {
				chapter.duration = value;
			} else if (key.equals("FileName")) {
				chapter.fileUrl = value;
			} else if (key.equals("FileSize")) {
				chapter.fileSize = value;
			} else if (key.equals("WriterName")) {
				chapter.writerName = value;
			} else if (key.equals("Success")) {
				// Success only when the value is exactly "1".
				chapter.mIsSuccess = value.equals("1");
			} else if (key.equals("Description")) {
				chapter.mDesc = value;
			} else if (key.equals("IsChapterAllowed2Play")) {
				// Playback is allowed only for exactly "1"; anything else, or a null value, gives
				// false.
				chapter.canPlay = value != null && value.equals("1");
			}  else if (key.equals("SubscriptionUsageMessageID")) {
				chapter.SubscriptionUsageMessageID = value;
			}  else if (key.equals("SubscriptionUsageMessage")) {
				chapter.SubscriptionUsageMessage = value;
			} else if (key.equals("LandingPageUrl")) {
				chapter.setLandingPageUrl(value);
				DEBUG.e("LandingPageUrl = " + value);
			}
		}
		return chapter;
	}

}
