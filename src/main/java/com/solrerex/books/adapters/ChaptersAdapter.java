/*
 * Shows the chapters of one book at a time, marking the playing chapter and each chapter's
 * download state. setChapters switches the book and either takes the given chapters or starts a
 * background GetChapters task that pages through the server; a result for a book no longer shown
 * is dropped. Download marks come from fields: the offline chapter ids read by updateDownloaded,
 * the chapter being downloaded, and flags for the playing and next chapters, with each setter
 * refreshing the list. When loading yields nothing, a retry button replaces the list's loading
 * view until tapped.
 */
package com.solrerex.books.adapters;

import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.solrerex.books.R;
import com.solrerex.books.models.Chapter;
import com.solrerex.books.models.ChapterList;
import com.solrerex.books.models.OfflineBook;
import com.solrerex.books.network.GetChaptersTask;
import com.solrerex.books.utils.BooksApp;
import com.solrerex.books.utils.OfflineUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ChaptersAdapter extends BaseAdapter {

    /**
     * Loads all chapter pages for the book shown when it starts, off the main thread, and replaces
     * the list on completion unless the adapter has moved on to another book meanwhile.
     */
    private class GetChapters extends AsyncTask<Void, Void, List<Chapter>> {
        /**
         * Captured when the task is created, so onPostExecute can tell whether the adapter
         * switched books while it ran.
         */
        private final String mFetchBookId = mBookId;

        @Override
        protected List<Chapter> doInBackground(Void... voids) {
            List<Chapter> chaptersList = new ArrayList<>();

            BooksApp app = BooksApp.getInstance();
            // A playing borrowed book whose borrow has expired gets no chapters.
            if(app.getPlayingBook() != null && app.getPlayingBook().isBorrow && !app.getPlayingBook().checkIfBorrowBookValid()) {
                return chaptersList;
            }
            ChapterList res;
            int page = 0;
            try {
                // Pages start at 0 and continue while the server reports another page. A failed
                // page, a null result or an exception gives no chapters at all, so the retry
                // shows instead of a partial list.
                do {
                    final GetChaptersTask chaptersTask = new GetChaptersTask(mContext, mFetchBookId, page);
                    res = (ChapterList) chaptersTask.getResult(mContext);
                    if (res != null && res.mIsSuccess) {
                        chaptersList.addAll(res.mChapterList);
                    } else {
                        chaptersList.clear();
                    }
                    page++;
                } while (res != null && res.mIsSuccess && res.mIsNextPage);
            } catch (Exception e) {
                e.printStackTrace();
                chaptersList.clear();
            }
            return chaptersList;
        }

        @Override
        protected void onPostExecute(List<Chapter> chapters) {
            // A result for an earlier book is discarded.
            if (!mFetchBookId.equals(mBookId)) {
                return;
            }
            // Only an empty result with no rows already listed swaps the loading view for the
            // retry button; without a button the empty view is left as is.
            if(chapters.isEmpty() && mEmptyButton != null && getCount() == 0) {
                if (mListView.getEmptyView() != null) {
                    mListView.getEmptyView().setVisibility(View.GONE);
                }
                mEmptyButton.setVisibility(View.VISIBLE);
                mListView.setEmptyView(mEmptyButton);
            }
            // Existing rows are replaced, not merged.
            mChapters.clear();
            mChapters.addAll(chapters);

            if(null != mPlayingChapter) {
                // setPlayingChapter already refreshes and scrolls when the chapter is found, so
                // the refresh below is skipped in that case.
                if (setPlayingChapter(mPlayingChapter)) {
                    return;
                }
            }

            notifyDataSetChanged();
        }
    }

    /**
     * Row view cache kept in each row's tag.
     */
    private static class ViewHolder {
        View downloaded;
        TextView time;
        TextView number;
        TextView name;
    }

    private Context mContext;
    private List<Chapter> mChapters;
    private String mBookId;
    /**
     * Chapter ids with an offline copy for the current book.
     */
    private final Set<String> mDownloaded = new HashSet<>();
    /**
     * While set, getView marks the row after the playing chapter green.
     */
    private boolean mIsNexChapterReady;
    private String mPlayingChapter;
    private final int mColorSelected;
    /**
     * Chapter id now downloading, shown in the downloading color; reset to an empty string when
     * the book's downloads are deleted.
     */
    private String mDownloadingChapter;
    private ListView mListView;
    private View mEmptyButton;
    /**
     * Forces the playing row's marker green, whatever mDownloaded holds.
     */
    private boolean mCurrentChapterDownloaded = false;

    public ChaptersAdapter(Context context, ListView listView, View emptyButton) {
        this.mContext = context;
        mChapters = new ArrayList<>();
        mColorSelected = ContextCompat.getColor(context, R.color.icast_lightblue);
        this.mListView = listView;
        this.mEmptyButton = emptyButton;
        // The list's empty view while loading, which the retry button replaces after a failure.
        final View loadingView = listView.getEmptyView();
        // Without a retry button no click handling is set; a retry refetches only when there was a
        // loading view to restore.
        if(emptyButton != null) {
            mEmptyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    v.setVisibility(View.GONE);
                    if(loadingView != null) {
                        mListView.setEmptyView(loadingView);
                        getChapterList();
                    }
                }
            });
        }
    }

    /**
     * Switching to another book forgets the playing chapter, while the same id keeps it. A null or
     * empty list starts a background fetch, and the view refreshes at once with no rows until that
     * returns. Downloaded ids are reloaded for the book either way.
     */
    public void setChapters(List<Chapter> chapters, String bookId) {
        if (!bookId.equals(mBookId)) {
            mPlayingChapter = null;
        }
        mBookId = bookId;
        mChapters.clear();
        if(chapters == null || chapters.isEmpty()) {
            getChapterList();
        } else {
            mChapters.addAll(chapters);
        }
        updateDownloaded();
        notifyDataSetChanged();
    }

    /**
     * Unlike setIsNexChapterReady, refreshes even when the value is unchanged.
     */
    public void setmCurrentChapterDownloaded(boolean status) {
        mCurrentChapterDownloaded = status;
        this.notifyDataSetChanged();
    }

    /**
     * Events for another book are ignored.
     */
    public void onChapterDownloaded(String bookId, String chapterId) {
        if (bookId.equals(mBookId)) {
            mDownloaded.add(chapterId);
            notifyDataSetChanged();
        }
    }

    /**
     * Clears all downloaded and downloading marks, but only for the shown book.
     */
    public void deleteDownloadedBook(String bookId) {
        if (bookId.equals(mBookId)) {
            mDownloaded.clear();
            mDownloadingChapter = "";
            notifyDataSetChanged();
        }
    }

    /**
     *
     * @return chapters list
     */
    public List<Chapter> getmChapters(){
        return mChapters;
    }

    /**
     * Refreshes only when the downloading chapter actually changes; a null id is ignored.
     */
    public void onChapterDownloading(String bookId, String chapterId) {
        if (bookId.equals(mBookId) && chapterId != null && !chapterId.equals(mDownloadingChapter)) {
            mDownloadingChapter = chapterId;
            notifyDataSetChanged();
        }
    }

    /**
     * Rebuilds mDownloaded from the keys of the offline book's chapter map; with no book id, no
     * stored copy or no map it ends up empty. It does not refresh the view itself.
     */
    public void updateDownloaded() {
        if (mBookId == null) {
            return;
        }
        mDownloaded.clear();
        OfflineBook book = OfflineUtils.getBookFromId(mBookId);
        if (book != null) {
            final Map chaptersMap = book.getChaptersMap();
            if(chaptersMap != null) {
                mDownloaded.addAll(chaptersMap.keySet());
            }
        }
    }

    /**
     *
     * @param id of playing chapter
     * @return true if chapter exists in chapter list
     */
    public boolean setPlayingChapter(String id) {
        // The id is stored even when not found, so a later chapter load can apply it. The probe
        // Chapter carries only bookId and chapterId, and indexOf finds it through Chapter.equals.
        mPlayingChapter = id;
        Chapter chapter = new Chapter();
        chapter.bookId = mBookId;
        chapter.chapterId = mPlayingChapter;
        final int index = mChapters.indexOf(chapter);
        if(index != -1){
            notifyDataSetChanged();
            // Posted so the scroll runs after this call returns, once the refreshed list can lay
            // out the row at index.
            mListView.post(new Runnable() {
                @Override
                public void run() {
                    mListView.setSelectionFromTop(index, 0);
                }
            });
            return true;
        }

        return false;
    }

    public void setIsNexChapterReady(boolean flag) {
        // Refreshes only on a real change.
        if(flag != mIsNexChapterReady) {
            mIsNexChapterReady = flag;
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return mChapters.size();
    }

    @Override
    public Chapter getItem(int position) {
        if(position >= mChapters.size()) {
            return mChapters.get(0);
        }
        return mChapters.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_chapter,
                    parent, false);
            holder = new ViewHolder();
            holder.downloaded = convertView.findViewById(R.id.item_chapter_dl);
            holder.time = convertView.findViewById(R.id.item_chapter_time);
            holder.name = convertView.findViewById(R.id.item_chapter_name);
            holder.number = convertView.findViewById(R.id.item_chapter_number);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Chapter chapter = getItem(position);
        holder.time.setText(chapter.duration);
        holder.name.setText(chapter.chapterName);
        // Rows are numbered from 1 after a dot: position 0 shows ".1".
        holder.number.setText("." + (position + 1));

        boolean currentChapter = chapter.chapterId.equals(mPlayingChapter);
        convertView.setBackgroundColor(currentChapter ? mColorSelected : 0);
        // The first row uses an empty id as its predecessor.
        String previousChapterId = position > 0 ? getItem(position - 1).chapterId : "";
        // Green when this row follows the playing one and the next chapter is ready, or when it is
        // downloaded; for example, playing the chapter at position 2 with the flag set makes
        // position 3 green. Otherwise the chapter being fetched gets the downloading color, and
        // any other row's marker is hidden but keeps its space.
        if ((previousChapterId.equals(mPlayingChapter) && mIsNexChapterReady)
                || mDownloaded.contains(chapter.chapterId)) {
            holder.downloaded.setBackgroundColor(ContextCompat.getColor(mContext, R.color.download_green));
            holder.downloaded.setVisibility(View.VISIBLE);
        } else if (chapter.chapterId.equals(mDownloadingChapter)) {
            holder.downloaded.setBackgroundColor(ContextCompat.getColor(mContext, R.color.downloading));
            holder.downloaded.setVisibility(View.VISIBLE);
        } else {
            holder.downloaded.setVisibility(View.INVISIBLE);
        }
        // The playing row always shows its marker and overrides the choice above: green once
        // downloaded by either source, otherwise the downloading color.
        if(currentChapter) {

            if(mCurrentChapterDownloaded || mDownloaded.contains(chapter.chapterId)){

                holder.downloaded.setBackgroundColor(ContextCompat.getColor(mContext, R.color.download_green));
            } else {
                holder.downloaded.setBackgroundColor(ContextCompat.getColor(mContext, R.color.downloading));
            }
            holder.downloaded.setVisibility(View.VISIBLE);
        }

        return convertView;
    }

    /**
     * Runs on the shared thread pool, so several fetches may overlap; only one whose book is still
     * shown applies its result.
     */
    private void getChapterList() {
        new GetChapters().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
