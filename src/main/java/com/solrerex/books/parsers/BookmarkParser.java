/*
 * Reads the first dict of a bookmark response into a Bookmark, matching keys without regard to
 * case and storing chapter id, playback position in milliseconds, audit id, success flag and
 * description.
 */
package com.solrerex.books.parsers;

import com.solrerex.books.models.Bookmark;
import com.solrerex.books.network.ServerException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class BookmarkParser extends BaseParser {

    public Bookmark parse(String xml) throws ServerException {
        Bookmark b = new Bookmark();
        NodeList nodeList = getNodeList(xml);
        Element element = (Element) nodeList.item(0);

        for (int i = 0; i < element.getChildNodes().getLength(); i = i + 2) {
            // Stops before a trailing key that has no value node, so an odd child count does not
            // read past the end.
            if (element.getChildNodes().getLength() - i < 2)
                break;

            String key = element.getChildNodes().item(i).getTextContent();
            String value = element.getChildNodes().item(i + 1).getTextContent();

            if (key.equalsIgnoreCase("BookmarkProductID")) {
                b.chapterId = value;
            } else if (key.equalsIgnoreCase("CurrentTime")) {

                // A non-numeric time throws NumberFormatException, which is not caught here and
                // leaves parse.
                int valueAsNum = Integer.parseInt(value);
                // Positions under 15 seconds restart from the beginning: 12 becomes 0 ms, while 90
                // becomes 90000 ms.
                if (valueAsNum < 15) {
                    valueAsNum = 0;
                }

                // time is set to milliseconds
                valueAsNum *= 1000;

                b.timeSpan = valueAsNum;
            } else if (key.equalsIgnoreCase("AuditID")) {
                b.auditId = value;
            } else if (key.equalsIgnoreCase("Success")) {
                b.mIsSuccess = value.equalsIgnoreCase("1");
            } else if (key.equalsIgnoreCase("Description")) {
                b.mDesc = value;
            }
        }

        return b;
    }

}
