/*
 * Lists the PDF files stored for the book passed in the intent extra "book", and opens the tapped
 * one through PdfUtils.read. onCreate asks DbUtils for the book's filtered media list. It then
 * either builds the list UI with initUI, which also fills the author and title header, or, when
 * the list is empty, removes the book through deleteAndFinish. deleteAndFinish clears the
 * last-read preference if it names this book, deletes the database record and broadcasts a local
 * DELETE_BOOK intent carrying the hub id. A missing book shows a toast and finishes.
 */
package ru.calvovel.android.flybook.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;

import java.util.Iterator;
import java.util.List;

import ru.calvovel.android.flybook.R;
import ru.calvovel.android.flybook.client.entitys.StoredAuthor;
import ru.calvovel.android.flybook.client.entitys.StoredBook;
import ru.calvovel.android.flybook.client.entitys.StoredBookMedia;
import ru.calvovel.android.flybook.ui.adapters.PdfFileListAdapter;
import ru.calvovel.android.flybook.ui.utils.DbUtils;
import ru.calvovel.android.flybook.ui.utils.PdfUtils;
import ru.calvovel.android.flybook.ui.utils.PrefUtils;
import ru.calvovel.android.flybook.ui.utils.Utils;

public class PdfBookSelectionActivity extends Activity implements AdapterView.OnItemClickListener {

	/**
	 * Set once in onCreate and read by initTitle, deleteAndFinish and onItemClick, so it is
	 * non-null on every path that reaches them.
	 */
	private StoredBook book;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        if (Utils.isEinkDevice()) setTheme(R.style.EinkLitresTheme);
		super.onCreate(savedInstanceState);
		if (!Utils.isTablet(this)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		// The result is set to OK before any work, so the caller gets RESULT_OK however this
		// screen ends, including after deleteAndFinish.
		setResult(Activity.RESULT_OK);
		setContentView(R.layout.pdf_file_selector);
		book = getIntent().getParcelableExtra("book");
		if (book != null) {
			List<StoredBookMedia> pdfs = DbUtils.getBookMediaListFiltered(book);
			// A null list does not count as empty: it goes on to initUI and the adapter. Only a
			// non-null list of size 0 leads to deletion.
			boolean noFilesForBook = (pdfs != null) && (pdfs.size() == 0);
			if (noFilesForBook) {
				deleteAndFinish();
			} else {
				initUI(pdfs);
			}
		} else {
			Toast.makeText(this, R.string.can_not_open_book, Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
        EasyTracker.getInstance().activityStart(this);
	}

	@Override
    protected void onStop() {
     super.onStop();
     EasyTracker.getInstance().activityStop(this);

	}
	
	private void initTitle() {
		TextView tvAuthor = (TextView) findViewById(R.id.pdf_selector_author);
		TextView tvTitle = (TextView) findViewById(R.id.pdf_selector_title);
		
		Iterator<StoredAuthor> iterator = DbUtils.getBookAuthors(book.getId()).iterator();
		// Joins author names with ", " and no trailing separator, e.g. two authors A and B give
		// "A, B".
		while (iterator.hasNext()) {
			StoredAuthor a = iterator.next();
			tvAuthor.append(a.getFullName());
			if (iterator.hasNext()) tvAuthor.append(", ");
		}
		tvTitle.setText(book.getTitle());	
	}
	
	private void initUI(List<StoredBookMedia> pdfs) {
		initTitle();
		ListView list = (ListView) findViewById(R.id.pdf_selector_file_list);
		PdfFileListAdapter adapter = new PdfFileListAdapter(this, pdfs);
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
	}
	
	private void deleteAndFinish() {
		Toast.makeText(this, R.string.cant_load_book, Toast.LENGTH_LONG).show();
		// Clears the preference only when the stored last-read id equals this book's id.
		if (PrefUtils.getLastBookReadId(this).equals(book.getId())) {
			PrefUtils.removeLastReadBookId(this);
		}
		DbUtils.deleteBook(book.getId());
		// Receivers match on the action string and read the hub id from "book_hub_id_code".
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("ru.calvovel.android.flybook.DELETE_BOOK").putExtra("book_hub_id_code", book.getHubId()));
		finish();
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		StoredBookMedia bookMedia = (StoredBookMedia) parent.getItemAtPosition(position);
		PdfUtils.read(this, bookMedia, book);
	}
}
