// Stand-in for FolioReader: opens the epub (a zip), finds its chapters and reports the read position to the listener; no rendering.
package com.folioreader;

import android.app.ActivityThread;
import android.util.Log;

import com.folioreader.model.ReadPosition;
import com.folioreader.model.ReadPositionImpl;
import com.folioreader.util.AppUtil;
import com.folioreader.util.OnHighlightListener;
import com.folioreader.util.ReadPositionListener;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

public class FolioReader {
    private static final String TAG = "FolioReader";
    private static FolioReader sInstance;

    private ReadPositionListener mReadPositionListener;
    private ReadPosition mReadPosition;
    private Config mConfig;

    public interface OnClosedListener {
        void onFolioReaderClosed();
    }

    public static synchronized FolioReader get() {
        if (sInstance == null) sInstance = new FolioReader();
        return sInstance;
    }

    public static synchronized void clear() {
        sInstance = null;
    }

    /**
     * This stub drops the listener, so no highlight is ever reported. FolioReader keeps it and
     * calls it when the reader adds, changes or deletes a highlight.
     */
    public FolioReader setOnHighlightListener(OnHighlightListener listener) {
        return this;
    }

    public FolioReader setReadPositionListener(ReadPositionListener listener) {
        mReadPositionListener = listener;
        return this;
    }

    /**
     * Also dropped here. FolioReader calls this listener when its reader screen is closed.
     */
    public FolioReader setOnClosedListener(OnClosedListener listener) {
        return this;
    }

    public FolioReader setReadPosition(ReadPosition readPosition) {
        mReadPosition = readPosition;
        return this;
    }

    public FolioReader setConfig(Config config, boolean overrideConfig) {
        Config saved = AppUtil.getSavedConfig(ActivityThread.currentApplication());
        mConfig = overrideConfig || saved == null ? config : saved;
        return this;
    }

    /** Reports the given position if its chapter is in the book, else the start of the first chapter. */
    public FolioReader openBook(String path) {
        // Nothing is shown here, while FolioReader's openBook starts its reader activity for the
        // file.
        File file = new File(path);
        List<String> chapters;
        try {
            chapters = readSpine(file);
        } catch (Exception e) {
            Log.e(TAG, "can't open epub " + path, e);
            return this;
        }
        if (chapters.isEmpty()) {
            Log.e(TAG, "epub has no chapters: " + path);
            return this;
        }
        if (mConfig != null) AppUtil.saveConfig(ActivityThread.currentApplication(), mConfig);

        ReadPosition position = mReadPosition;
        if (position == null || !chapters.contains(position.getChapterHref())) {
            String name = file.getName();
            String bookId = position != null && position.getBookId() != null ? position.getBookId()
                    : name.substring(0, name.lastIndexOf('.') > 0 ? name.lastIndexOf('.') : name.length());
            position = new ReadPositionImpl(bookId, chapters.get(0), false, "0");
        }
        if (mReadPositionListener != null) mReadPositionListener.saveReadPosition(position);
        return this;
    }

    /** The hrefs of the spine items, in reading order, as paths inside the zip. */
    private static List<String> readSpine(File file) throws Exception {
        List<String> spine = new ArrayList<>();
        try (ZipFile zip = new ZipFile(file)) {
            DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            Document container = db.parse(zip.getInputStream(zip.getEntry("META-INF/container.xml")));
            String opfPath = ((Element) container.getElementsByTagName("rootfile").item(0)).getAttribute("full-path");
            String base = opfPath.substring(0, opfPath.lastIndexOf('/') + 1);
            Document opf = db.parse(zip.getInputStream(zip.getEntry(opfPath)));

            Map<String, String> hrefs = new HashMap<>();
            NodeList items = opf.getElementsByTagName("item");
            for (int i = 0; i < items.getLength(); i++) {
                Element item = (Element) items.item(i);
                hrefs.put(item.getAttribute("id"), item.getAttribute("href"));
            }
            NodeList refs = opf.getElementsByTagName("itemref");
            for (int i = 0; i < refs.getLength(); i++) {
                String href = hrefs.get(((Element) refs.item(i)).getAttribute("idref"));
                if (href != null) spine.add("/" + base + href);
            }
        }
        return spine;
    }
}
