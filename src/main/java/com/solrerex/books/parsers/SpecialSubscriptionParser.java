/*
 * Reads the first node's alternating key and value children into a new SpecialSubscription.
 * "isEligible" is true only for the exact text "1", "productId" is copied as is, and other keys
 * are ignored.
 */
package com.solrerex.books.parsers;

import com.solrerex.books.models.SpecialSubscription;
import com.solrerex.books.network.ServerException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SpecialSubscriptionParser extends BaseParser {

    @Override
    public SpecialSubscription parse(String xml) throws ServerException {
        SpecialSubscription subscription = new SpecialSubscription();
        NodeList nodeList = getNodeList(xml);
        Element element = (Element) nodeList.item(0);

        for (int index = 0; index < element.getChildNodes().getLength(); index += 2) {
            String key = element.getChildNodes().item(index).getTextContent();
            String value = element.getChildNodes().item(index + 1).getTextContent();

            if (key.equals("isEligible")) {
                subscription.setEligible(value.equals("1"));
            } else if (key.equals("productId")) {
                subscription.setProductId(value);
            }
        }
        return subscription;
    }
}
