package com.solrerex.books.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Class represent a chapters list
 */
public class ChapterList extends BaseModel implements Serializable {
    public List<Chapter> mChapterList;
    public boolean mIsNextPage;

    /**
     * Converts the {@link HashMap<String, Chapter>} to {@link List<Chapter>}
     * sorted according to the chapters num. See {@link Chapter#chapterNum}
     */
    public static List<Chapter> mapToList(HashMap<String, Chapter> chapters) {
        // Copies the map values into a new list, so sorting leaves the map untouched; an empty map
        // gives an empty list.
        List<Chapter> chapterList = new ArrayList<>(chapters.values());
        // Uses Chapter.compareTo, so the list runs in ascending chapterNum order.
        Collections.sort(chapterList);
        return chapterList;
    }
}
