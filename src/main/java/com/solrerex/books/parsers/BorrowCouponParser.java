/*
 * Fills a Coupon from a borrow response after sending the raw response, prefixed with the class
 * name, to Crashlytics in chunks. With at most one dict only the first is read; with several,
 * every dict is read in order into the same Coupon, so a key in a later dict overwrites an earlier
 * value.
 */
package com.solrerex.books.parsers;

import com.solrerex.books.models.BaseModel;
import com.solrerex.books.models.Coupon;
import com.solrerex.books.network.ServerException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class BorrowCouponParser extends BaseParser {

	@Override
	public BaseModel parse(String xml) throws ServerException {
		// Resolves to the static helper inherited from BaseParser; the prefix becomes part of the
		// first chunk.
		CouponParser.logXmlToFirebase("BorrowCouponParser " + xml);
		Coupon coupon = new Coupon();
		NodeList nodeList = getNodeList(xml);
		Element element = (Element) nodeList.item(0);
		// With no dict at all, element is null and the loop below throws NullPointerException,
		// which is not wrapped as a ServerException.
		if (nodeList.getLength() <= 1) {
			for (int i = 0; i < element.getChildNodes().getLength(); i = i + 2) {
				String key = element.getChildNodes().item(i).getTextContent();
				String value = element.getChildNodes().item(i + 1).getTextContent();
				if (key.equals("Success")) {
					// Success and ProductType are parsed as integers; a non-numeric value throws
					// NumberFormatException.
					coupon.successType = Integer.valueOf(value);
				} else if (key.equals("Description")) {
					coupon.mDesc = value;
				} else if (key.equals("ProductContainerID")) {
					coupon.mBookId = value;
				} else if (key.equals("ProductType")) {
					coupon.mProductType = Integer.valueOf(value);
				} else if (key.equals("PictureUrl")) {
					coupon.logoUrl = value;
				}else if (key.equals("LandingPageUrl")) {
					coupon.landingPageUrl = value;
				}
			}
		} else {
			// Keys missing from every dict leave the Coupon's defaults in place.
			for (int j = 0; j < nodeList.getLength(); j++) {
				element = (Element) nodeList.item(j);
				for (int i = 0; i < element.getChildNodes().getLength(); i = i + 2) {
					String key = element.getChildNodes().item(i).getTextContent();
					String value = element.getChildNodes().item(i + 1).getTextContent();

					if (key.equals("Success")) {
						coupon.successType = Integer.valueOf(value);
					} else if (key.equals("Description")) {
						coupon.mDesc = value;
					} else if (key.equals("ProductContainerID")) {
						coupon.mBookId = value;
					} else if (key.equals("ProductType")) {
						coupon.mProductType = Integer.valueOf(value);
					} else if (key.equals("PictureUrl")) {
						coupon.logoUrl = value;
					}else if (key.equals("LandingPageUrl")) {
						coupon.landingPageUrl = value;
					}
				}
			}
		}

		return coupon;
	}

}
