/*
 * Shows the bookmarks of one PDF media item, built on AbstractBookmarkActivity. getBookmarks loads
 * them by the "book_media_id" extra. A tap returns that bookmark's page to the caller as
 * "page_code" with RESULT_OK. The context menu's delete item removes the bookmark from the
 * database and then from the shown list.
 */
package ru.calvovel.android.flybook.ui;

import android.app.Activity;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import java.util.List;

import ru.calvovel.android.flybook.R;
import ru.calvovel.android.flybook.ui.read.BookmarkPdf;
import ru.calvovel.android.flybook.ui.read.ListableBookmark;
import ru.calvovel.android.flybook.ui.utils.DbUtils;

public class PdfBookmarkActivity extends AbstractBookmarkActivity {
    @Override
    protected List<? extends ListableBookmark> getBookmarks() {
        // The id defaults to 0 when the extra is absent, and the "book_id" extra sent by the
        // viewer is not read here.
        Long bookMediaId = getIntent().getLongExtra("book_media_id", 0);
        return DbUtils.getPdfBookmarksByBookId(bookMediaId);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
        BookmarkPdf bookmark = (BookmarkPdf) parent.getItemAtPosition(pos);
        setResult(Activity.RESULT_OK, new Intent().putExtra("page_code", bookmark.getPage()));
        finish();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        boolean retVal;
        switch (item.getItemId()) {
            case R.id.bookmark_delete:
                // The bookmark is taken from the row view's tag, not the adapter position. It is
                // deleted from storage first and then dropped from the adapter so the list
                // updates.
                BookmarkPdf bookmark = (BookmarkPdf) info.targetView.getTag(R.id.item_tag);
                DbUtils.deletePdfBookmark(bookmark.getId());
                bookmarkListAdapter.removeBookmark(bookmark);
                retVal = true;
                break;
            default:
                retVal = super.onContextItemSelected(item);
        }
        return retVal;
    }

    @Override
    protected void onResume() {
        super.onResume();
        setTitle(R.string.bookmarks);
    }
}
