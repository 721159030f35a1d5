// Stand-in for FolioReader's ReadPosition: a place in a book (chapter and an element id or offset).
package com.folioreader.model;

public interface ReadPosition {
    String getBookId();

    String getChapterHref();

    boolean isUsingId();

    String getValue();
}
