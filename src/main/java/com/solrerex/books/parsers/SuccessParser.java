package com.solrerex.books.parsers;

import com.solrerex.books.models.BaseModel;
import com.solrerex.books.network.ServerException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads a generic reply status into a BaseModel from the first node's alternating key and value
 * children. "Success" and "isAllow" both set mIsSuccess, so whichever comes later wins: Success 1
 * followed by isAllow 0 gives false. "Description" fills mDesc.
 */
public class SuccessParser extends BaseParser {

    @Override
    public BaseModel parse(String xml) throws ServerException {
        BaseModel base = new BaseModel();
        NodeList nodeList = getNodeList(xml);
        Element element = (Element) nodeList.item(0);
        for (int i = 0; i < element.getChildNodes().getLength(); i += 2) {
            Node key = element.getChildNodes().item(i);
            Node value = element.getChildNodes().item(i + 1);
            if (key.getTextContent().equals("Success")) {
                base.mIsSuccess = value.getTextContent().equals("1");
            } else if (key.getTextContent().equals("Description")) {
                base.mDesc = value.getTextContent();
            } else if (key.getTextContent().equals("isAllow")) {
                base.mIsSuccess = value.getTextContent().equals("1");
            }

        }
        return base;
    }
}
