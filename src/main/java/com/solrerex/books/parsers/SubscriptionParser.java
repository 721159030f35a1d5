/*
 * Builds a Subscription container of plans from XML whose top-level nodes are a header, a status
 * block or plan sections. Each plan section becomes its own Subscription, stored under its
 * SubscriptionID through addToList, and the "Success" node fills the container's status. After
 * parsing, if the app's special subscription is eligible and has a product id, that id replaces
 * the product id of the plan stored under Const.TYPE_1M_RECURRING.
 */
package com.solrerex.books.parsers;

import android.text.TextUtils;

import com.solrerex.books.models.SpecialSubscription;
import com.solrerex.books.models.Subscription;
import com.solrerex.books.network.ServerException;
import com.solrerex.books.utils.BooksApp;
import com.solrerex.books.utils.Const;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SubscriptionParser extends BaseParser {
    @Override
    public Subscription parse(String xml) throws ServerException {
        Subscription subscriptions = new Subscription();
        NodeList nodeList = getNodeList(xml);
        Element element;
        Subscription item;
        for (int j = 0; j < nodeList.getLength(); j++) {
            element = (Element) nodeList.item(j);
            if (!element.getChildNodes().item(0).getTextContent().equals("PageHeader") && !element.getChildNodes().item(0).getTextContent().equals("Success")) {
                item = new Subscription();
                // Used as the key in addToList when the section carries no SubscriptionID.
                int id = 12;
                for (int i = 0; i < element.getChildNodes().getLength(); i += 2) {
                    String key = element.getChildNodes().item(i).getTextContent();
                    String value = element.getChildNodes().item(i + 1).getTextContent();
                    if (key.equals("AppStoreProductID")) {
                        item.mProductId = value;
                    } else if (key.equals("Description")) {
                        item.mDescription = value;
                    } else if (key.equals("Price")) {
                        item.mPrice = value;
                    } else if (key.equals("Price")) {
                        item.mPrice = value;
                    } else if (key.equals("SubscriptionID")) {
                        // Integer.valueOf throws NumberFormatException for a non-numeric id.
                        id = Integer.valueOf(value);
                    }
                }
                subscriptions.addToList(id, item);
            } else if (element.getChildNodes().item(0).getTextContent().equals("Success")) {
                subscriptions.mIsSuccess = element.getChildNodes().item(1).getTextContent().equals("1");
                // Same fixed layout as other status blocks: flag at child 1, description at child
                // 3.
                subscriptions.mDesc = element.getChildNodes().item(3).getTextContent();
            }
        }

        // Read from app-wide state at parse time, so the result depends on what special
        // subscription the app holds when this runs; with none, product ids stay as the server
        // sent them.
        SpecialSubscription specialSubscription = BooksApp.getInstance().getSpecialSubscription();
        if(specialSubscription != null && specialSubscription.isEligible() && !TextUtils.isEmpty(specialSubscription.getProductId())){
            Subscription recurringMonthly = subscriptions.getList().get(Const.TYPE_1M_RECURRING);
            recurringMonthly.mProductId = specialSubscription.getProductId();
        }

        return subscriptions;
    }
}
