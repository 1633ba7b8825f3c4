/*
 * Lists the highlights saved for one book and lets the user pick one, view its note or delete it.
 * The book comes from the "book_id" extra, and the list is reloaded from DbUtils on every
 * onResume, so returning from EditNoteActivity shows current data. Tapping a row ends the activity
 * and hands that highlight back to the caller as its result.
 */
package ru.calvovel.android.flybook.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockActivity;
import com.google.analytics.tracking.android.EasyTracker;

import java.util.List;

import ru.calvovel.android.flybook.R;
import ru.calvovel.android.flybook.ui.adapters.HighlightListAdapter;
import ru.calvovel.android.flybook.ui.read.Highlight;
import ru.calvovel.android.flybook.ui.utils.DbUtils;
import ru.calvovel.android.flybook.ui.utils.Utils;

public final class HighlightActivity extends SherlockActivity implements AdapterView.OnItemClickListener {

    private HighlightListAdapter highlightListAdapter;

    public void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate and setContentView, or the views are built
        // with the default theme.
        if (Utils.isEinkDevice())
            setTheme(R.style.EinkLitresTheme);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.highlight_list);
        highlightListAdapter = new HighlightListAdapter(this);
        // Without the extra, the adapter gets a paragraph count of 0.
        highlightListAdapter.setParagraphCount(getIntent().getIntExtra("paragraph_count", 0));
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        setTitle(R.string.quotations);
    }

    protected void onResume() {
        super.onResume();
        // The adapter data, the list binding and the listeners are set again on each resume, while
        // the adapter object itself is created once in onCreate.
        highlightListAdapter.setHighlights(getHighlights());
        ListView highlightListView = (ListView) findViewById(R.id.highlight_list);
        highlightListView.setAdapter(highlightListAdapter);
        highlightListView.setOnItemClickListener(this);
        registerForContextMenu(highlightListView);
    }

    protected void onStart() {
        super.onStart();
        EasyTracker.getInstance().activityStart(this);
    }

    protected void onStop() {
        super.onStop();
        EasyTracker.getInstance().activityStop(this);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.context_menu_highlights, menu);
        // The first item of the inflated menu is taken to be the view-note entry.
        MenuItem viewNoteItem = menu.getItem(0);

        Highlight highlight = (Highlight) ((AdapterView.AdapterContextMenuInfo) menuInfo).targetView.getTag(R.id.item_tag);
        // The view-note entry is removed when the row has no highlight tag or its note is null or
        // empty. Only highlights with note text offer it.
        if (viewNoteItem != null && (highlight == null || highlight.getUserNote() == null || highlight.getUserNote().length() == 0)) {
            menu.removeItem(R.id.highlight_view_note);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // The highlight is read from the pressed row's R.id.item_tag, not from the adapter.
        Highlight highlight = (Highlight) info.targetView.getTag(R.id.item_tag);

        switch (item.getItemId()) {
            case R.id.highlight_view_note:
                Intent intent = new Intent(this, EditNoteActivity.class);
                intent.putExtra("highlight", highlight);
                startActivity(intent);
                break;

            case R.id.highlight_delete:
                // The highlight is deleted from the database first and then from the shown list,
                // so the row disappears without a reload.
                DbUtils.deleteHighlight(highlight.getId());
                highlightListAdapter.removeHighlight(highlight);
                break;

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    protected List<Highlight> getHighlights() {
        // A missing extra gives book id 0.
        Long bookId = getIntent().getLongExtra("book_id", 0);
        return DbUtils.getHighlightsByBookId(bookId);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
        Highlight highlight = (Highlight) adapterView.getItemAtPosition(pos);
        // The caller gets the chosen highlight under "highlight".
        setResult(RESULT_OK, new Intent().putExtra("highlight", highlight));
        finish();
    }

}
