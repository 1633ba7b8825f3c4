/*
 * Lists the bookmarks of one book through the base activity, using the "book_id" extra (0 when
 * absent). Deleting from the context menu removes a bookmark from both the database and the
 * adapter. Tapping a bookmark returns it to the caller as the result.
 */
package ru.calvovel.android.flybook.ui;

import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import java.util.List;

import ru.calvovel.android.flybook.R;
import ru.calvovel.android.flybook.ui.read.Bookmark;
import ru.calvovel.android.flybook.ui.read.ListableBookmark;
import ru.calvovel.android.flybook.ui.utils.DbUtils;

/*
 *  This activity is used to show all bookmarks for the open book.
 */
public class BookmarkActivity extends AbstractBookmarkActivity {

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        boolean handled;
        switch (item.getItemId()) {
            case R.id.bookmark_delete:
                // The bookmark comes from the pressed row view's tag under R.id.item_tag, not from
                // the adapter position.
                Bookmark bookmark = (Bookmark) info.targetView.getTag(R.id.item_tag);
                // remove bookmark from DB and list
                DbUtils.deleteBookmark(bookmark.getId());
                // The adapter is updated after the database delete so the visible list matches
                // what is stored.
                bookmarkListAdapter.removeBookmark(bookmark);
                handled = true;
                break;
            default:
                handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    protected List<? extends ListableBookmark> getBookmarks() {
        Long bookId = getIntent().getLongExtra("book_id", 0);
        return DbUtils.getBookmarksByBookId(bookId);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
        // The bookmark is sent back under "bookmark" with RESULT_OK, and finish hands it to the
        // caller's onActivityResult.
        Bookmark bookmark = (Bookmark) adapterView.getItemAtPosition(pos);
        // return bookmark to component that called this activity intent
        setResult(RESULT_OK, new Intent().putExtra("bookmark", bookmark));
        finish();
    }
}
