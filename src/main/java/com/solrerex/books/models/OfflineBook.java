/*
 * Extends Book with a lazily built chapter map keyed by chapter ID, a download-complete flag and
 * an owning user ID. The copy constructor fills public fields from an existing Book by reflection,
 * and ChapterList.mapToList can turn getChaptersMap() into a list sorted by chapter number.
 */
package com.solrerex.books.models;

import com.solrerex.books.utils.PrefsUtils;

import java.lang.reflect.Field;
import java.util.HashMap;

public class OfflineBook extends Book {
    private static final long serialVersionUID = 1L;
    private HashMap<String, Chapter> chapters;
    public boolean isDownloadComplete;
    public String userId;

    public OfflineBook() {
        super();
    }

    public OfflineBook(Book book) {
        super();
        // Visits only fields declared on the argument's runtime class, not inherited ones,
        // skipping serialVersionUID, and writes each to the same-named public field of this
        // object.
        for (Field field : book.getClass().getDeclaredFields()) {
            if (!field.getName().equals("serialVersionUID"))
                try {
                    // getField finds public fields only, so a name with no public field here, or a
                    // source field that cannot be read, throws; the exception is printed and the
                    // loop moves on.
                    this.getClass().getField(field.getName()).set(this, field.get(book));
                } catch (Exception e) {
                    e.printStackTrace();
                }
        }
    }

    @Override
    public boolean isBought() {
        // With no owner set, Book's own purchase state is used; otherwise the book counts as
        // bought only when the stored login's user ID equals userId.
        if (userId == null)
            return super.isBought();
        else
            return new PrefsUtils().getLogin().mUserId.equals(userId);
    }

    public void addChapterToMap(Chapter chapter) {
        if (chapters == null)
            chapters = new HashMap<String, Chapter>();
        // A second chapter with the same chapterId replaces the first.
        chapters.put(chapter.chapterId, chapter);
    }

    public Chapter getChapterFromMap(String chapterId) {
        return chapters == null ? null : chapters.get(chapterId);
    }

    public HashMap<String, Chapter> getChaptersMap() {
        // Returns the live map, not a copy, and null until the first chapter is added.
        return chapters;
    }

    @Override
    public String toString() {
        return "OfflineBook{" +
                "chapters=" + chapters +
                ", isDownloadComplete=" + isDownloadComplete +
                ", userId='" + userId + '\'' +
                '}';
    }
}
