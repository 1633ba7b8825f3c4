/*
 * Shows a book's table of contents from intent extras: "book" for the heading, "content_table" for
 * the items and "toc_current_item" for the current chapter. The list marks that chapter and
 * scrolls to it each time the screen starts. A tapped item is returned to the caller as the
 * activity result.
 */
package ru.calvovel.android.flybook.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.google.analytics.tracking.android.EasyTracker;

import java.util.List;

import ru.calvovel.android.flybook.R;
import ru.calvovel.android.flybook.client.entitys.StoredBook;
import ru.calvovel.android.flybook.ui.adapters.TableOfContentAdapter;
import ru.calvovel.android.flybook.ui.read.ContentItem;
import ru.calvovel.android.flybook.ui.utils.Utils;

/**
 * Table of content for book.
 */
public class BookTableOfContentActivity extends SherlockActivity implements AdapterView.OnItemClickListener {

    private ListView contentListView;
    /**
     * Index of the chapter being read, 0 when the extra is missing; it is passed to the adapter
     * and used as the scroll position.
     */
    private int currentChapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (Utils.isEinkDevice())
            setTheme(R.style.EinkLitresTheme);
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        setTitle(R.string.table_of_content);
        setContentView(R.layout.table_of_content);
        currentChapter = getIntent().getIntExtra("toc_current_item", 0);
        contentListView = (ListView) findViewById(R.id.table_of_content_list);

        // Both helpers read the launching intent; initList needs contentListView to be assigned
        // first.
        initTitle();
        initList();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Scrolling in onStart instead of onCreate repeats it whenever the screen becomes visible.
        // The current chapter is placed toc_scroll_offset pixels below the top of the list.
        contentListView.setSelectionFromTop(currentChapter,
                getResources().getDimensionPixelSize(R.dimen.toc_scroll_offset));

        EasyTracker.getInstance().activityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EasyTracker.getInstance().activityStop(this);
    }

    /*
     * Set title info to the component
     */
    private void initTitle() {
        StoredBook book = getIntent().getParcelableExtra("book");
        TextView authorTextView = (TextView) findViewById(R.id.table_of_content_author);
        TextView titleTextView = (TextView) findViewById(R.id.table_of_content_book_title);
        authorTextView.setText(book.getAuthorListAsString());
        titleTextView.setText(book.getTitle());
    }

    /*
     * Init table of content list
     */
    private void initList() {
        List<ContentItem> contentItemList = getIntent().getParcelableArrayListExtra("content_table");
        TableOfContentAdapter contentListAdapter = new TableOfContentAdapter(this, contentItemList, currentChapter);
        contentListView.setAdapter(contentListAdapter);
        contentListView.setOnItemClickListener(this);
    }

    /*
     * Return selected TOC item
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {
        // The chosen ContentItem is returned under "table_of_content" with RESULT_OK, and finish
        // hands it to the caller's onActivityResult.
        Intent resultIntent = new Intent();
        resultIntent.putExtra("table_of_content", (ContentItem) adapterView.getItemAtPosition(position));
        setResult(RESULT_OK, resultIntent);
        finish();
    }

}
