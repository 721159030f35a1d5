/*
 * Parses a coupon response into a Coupon. The raw response is first logged at verbose level in
 * 1000-character pieces; then parseCoupon handles every key and value pair, reading only the first
 * dict when there are at most one and every dict in order when there are several. A later pair
 * overwrites any value set by an earlier one.
 */
package com.solrerex.books.parsers;

import android.util.Log;

import com.solrerex.books.models.Coupon;
import com.solrerex.books.network.ServerException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class CouponParser extends BaseParser {
	/**
	 * This static field hides the instance TAG from BaseParser, so the static printLongString can
	 * use it.
	 */
	public final static String TAG = "Noam";
	@Override
	public Coupon parse(String xml) throws ServerException {
		printLongString(xml);
		Coupon coupon = new Coupon();
		NodeList nodeList = getNodeList(xml);
		Element element = (Element) nodeList.item(0);
		// With no dict at all, element is null and the loop throws NullPointerException, not a
		// ServerException.
		if (nodeList.getLength() <= 1) {
			for (int i = 0; i < element.getChildNodes().getLength(); i = i + 2) {
				parseCoupon(coupon, element, i);
			}
		} else {
			for (int j = 0; j < nodeList.getLength(); j++) {
				element = (Element) nodeList.item(j);
				for (int i = 0; i < element.getChildNodes().getLength(); i = i + 2) {
					parseCoupon(coupon, element, i);
				}
			}

		}

		return coupon;
	}

	/**
	 * Reads the pair starting at child index i, so callers step i by two; unknown keys are
	 * ignored.
	 */
	private void parseCoupon(Coupon coupon, Element element, int i) {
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
		} else if (key.equals("LandingPageUrl")) {
			coupon.landingPageUrl = value;
		} else if (key.equals("OKButtonText")) {
			coupon.okButtonText = value;
		} else if (key.equals("CancelButtonText")) {
			coupon.cancelButtonText = value;
		}
	}

	/**
	 * A 2500-character response logs pieces of 1000, 1000 and 500; an exact multiple of 1000 ends
	 * with an empty line.
	 */
	private static void printLongString(String string){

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
			Log.v(TAG, maxString);

		}

	}

}
