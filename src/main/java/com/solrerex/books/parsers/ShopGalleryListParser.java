/*
 * Builds a ShopGalleryList from XML in which each top-level node is a header, a status block or a
 * gallery section. The first child's text picks the kind: "PageHeader" nodes are skipped, a
 * "Success" node fills the list's status, and any other node becomes a ShopGalleryItem. Each item
 * holds an id, a Name and the books found under it, which getBooks builds from "book" elements.
 * Items are added in document order.
 */
package com.solrerex.books.parsers;

import com.solrerex.books.models.Book;
import com.solrerex.books.models.ShopGalleryItem;
import com.solrerex.books.models.ShopGalleryList;
import com.solrerex.books.network.ServerException;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ShopGalleryListParser extends BaseParser {
    @Override
    public ShopGalleryList parse(String xml) throws ServerException {
        ShopGalleryList galleryList = new ShopGalleryList();
        ShopGalleryItem item;
        galleryList.mItems = new ArrayList<>();
        NodeList nodeList = getNodeList(xml);
        Element element;
        for (int j = 0; j < nodeList.getLength(); j++) {
            element = (Element) nodeList.item(j);
            // The first child is read as a label, so a section whose first child is neither label
            // is taken as a gallery item.
            if (!element.getChildNodes().item(0).getTextContent().equals("PageHeader") && !element.getChildNodes().item(0).getTextContent().equals("Success")) {
                item = new ShopGalleryItem();
                // The loop adds one, and reading a value adds one more through ++i, because a
                // "books" child stands alone while other children come as key and value pairs.
                for (int i = 0; i < element.getChildNodes().getLength(); i++) {
                    Node node = element.getChildNodes().item(i);
                    if (node.getNodeName().equals("books")) {
                        // getElementsByTagName searches every descendant of the section, so this
                        // takes all "book" elements under it, not just those inside this child.
                        item.mBooks = getBooks(element.getElementsByTagName("book"));
                    } else {
                        String key = node.getTextContent();
                        String value = element.getChildNodes().item(++i).getTextContent();
                        if (key.equals("id")) {
                            item.mID = value;
                        } else if (key.equals("Name")) {
                            item.mName = value;
                        }
                    }
                }
                galleryList.mItems.add(item);
            } else if (element.getChildNodes().item(0).getTextContent().equals("Success")) {
                // Fixed positions assume the layout Success, value, Description, value, so the
                // flag is child 1 and the description child 3; only "1" means success.
                galleryList.mIsSuccess = element.getChildNodes().item(1).getTextContent().equals("1");
                galleryList.mDesc = element.getChildNodes().item(3).getTextContent();
            }
        }
        return galleryList;
    }

    /**
     * Turns each book element's alternating key and value children into a Book, keeping Picture,
     * BookID and Name and ignoring other keys.
     */
    private List<Book> getBooks(NodeList booksNodes) {
        List<Book> books = new ArrayList<>();
        Book item = null;
        NodeList bookFields;
        for (int j = 0; j < booksNodes.getLength(); j++) {
            bookFields = booksNodes.item(j).getChildNodes();
            item = new Book();
            for (int i = 0; i < bookFields.getLength(); i += 2) {
                String key = bookFields.item(i).getTextContent();
                String value = bookFields.item(i + 1).getTextContent();
                if (key.equals("Picture")) {
                    item.mPictureURL = value;
                } else if (key.equals("BookID")) {
                    item.mProductId = value;
                } else if (key.equals("Name")) {
                    item.mName = value;
                }
            }
            books.add(item);
        }
        return books;
    }
}
