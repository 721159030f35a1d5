/*
 * Reads the first dict of a gift response into a Gift, matching keys exactly as alternating key
 * and value children and ignoring unknown keys.
 */
package com.solrerex.books.parsers;

import com.solrerex.books.models.Gift;
import com.solrerex.books.network.ServerException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class GiftParser extends BaseParser {

	@Override
	public Gift parse(String xml) throws ServerException {
		Gift gift = new Gift();
		NodeList nodeList = getNodeList(xml);
		Element element = (Element) nodeList.item(0);

		for (int i = 0; i < element.getChildNodes().getLength(); i = i + 2) {
			String key = element.getChildNodes().item(i).getTextContent();
			String value = element.getChildNodes().item(i + 1).getTextContent();
			if (key.equals("UserID")){
				gift.mUserId = value;
			} else if (key.equals("UserMail")){
				gift.mUserMail = value;
			} else if (key.equals("ProductName")){
				// The ProductName value is what fills mProductId.
				gift.mProductId = value;
			} else if (key.equals("ProductPicture")){
				gift.mPictureUrl = value;
			} else if (key.equals("TextGift")){
				gift.mTextGift = value;
			} else if (key.equals("TextDescription")){
				gift.mTextDesc = value;
			} else if (key.equals("Success")) {
				// Success only when the value is exactly "1".
				gift.mIsSuccess = value.equals("1");
			} else if (key.equals("Description")){
				gift.mDesc = value;
			} 
		}
		return gift;
	}

}
