/*
 * Holds one chapter's metadata, media details and play permissions, with equality tied to the book
 * and chapter IDs and ordering tied to chapterNum. ChapterList.mapToList sorts chapters with
 * compareTo and OfflineBook keys its chapter map by chapterId, so both depend on those fields
 * being set.
 */
package com.solrerex.books.models;

import java.io.Serializable;

public class Chapter extends BaseModel implements Serializable, Comparable<Chapter> {
    private static final long serialVersionUID = 1L;
    public String bookId;
    public String prevChapterId;
    public String nextChapterId;
    public String bookName;
    public String pictureUrl;
    public String chapterId;
    public String chapterName;
    public String duration;
    public String fileUrl;
    public String fileSize;
    public String writerName;
    public String landingPageUrl = "";
    /**
     * It is used for sorting chapters
     */
    public int chapterNum = -1;
    public boolean canPlay;
    //attribute to check the chapter is allowed to play
    public boolean IsChapterAllowed2Play;
    public String SubscriptionUsageMessageID = "0";
    public String SubscriptionUsageMessage;

    public String getLandingPageUrl() {
        // A null stored by the setter or by direct field assignment reads back as an empty string.
        return landingPageUrl == null ? "" : landingPageUrl;
    }

    public void setLandingPageUrl(String landingPageUrl) {
        this.landingPageUrl = landingPageUrl;
    }

    /**
     * This method is used for collection sorting. it adds the possibility to sort chapter among chapters.
     */
    @Override
    public int compareTo(Chapter chapter) {
        // Ascending by chapterNum: a chapter numbered 3 against one numbered 5 returns -2, so 3
        // sorts first, and the default -1 sorts ahead of any number from 0 up.
        return this.chapterNum - chapter.chapterNum;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof Chapter))
            return false;
        Chapter chapter = (Chapter) o;
        // Only bookId and chapterId decide equality, each compared null-safely, so names, URLs and
        // chapterNum are ignored.
        if (bookId != null ? !bookId.equals(chapter.bookId) : chapter.bookId != null)
            return false;
        if (chapterId != null ? !chapterId.equals(chapter.chapterId) : chapter.chapterId != null)
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Hashes the same two IDs as equals, with a null ID counted as 0, so equal chapters get
        // equal hashes.
        int result = bookId != null ? bookId.hashCode() : 0;
        result = 31 * result + (chapterId != null ? chapterId.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // Leaves out landingPageUrl, the play flags and the subscription message fields.
        return "Chapter{" +
                "bookId='" + bookId + '\'' +
                ", prevChapterId='" + prevChapterId + '\'' +
                ", nextChapterId='" + nextChapterId + '\'' +
                ", bookName='" + bookName + '\'' +
                ", pictureUrl='" + pictureUrl + '\'' +
                ", chapterId='" + chapterId + '\'' +
                ", chapterName='" + chapterName + '\'' +
                ", duration='" + duration + '\'' +
                ", fileUrl='" + fileUrl + '\'' +
                ", fileSize='" + fileSize + '\'' +
                ", writerName='" + writerName + '\'' +
                ", chapterNum=" + chapterNum +
                '}';
    }
}
