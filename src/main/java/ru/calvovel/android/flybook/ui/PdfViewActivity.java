/*
 * Shows one page of a PDF at a time as a bitmap in a scrollable view, with menu items for zoom,
 * page turning and bookmarks. onCreate reads the book and media from the intent and starts at the
 * media's saved current page with zoom 0.7. It loads the file into a PdfBook through setContent
 * and then renders. Every change of page or zoom starts a new ShowPageAsyncTask, which renders
 * mPage at mZoom off the UI thread and hands the bitmap to GraphView. A chosen bookmark returns
 * its page through onActivityResult, and onDestroy writes the current page back to the media
 * record.
 */
package ru.calvovel.android.flybook.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.sun.pdfview.decrypt.PDFAuthenticationFailureException;
import com.umojo.orm.EntityManagerFactory;

import java.io.IOException;

import ru.calvovel.android.flybook.R;
import ru.calvovel.android.flybook.client.entitys.StoredBook;
import ru.calvovel.android.flybook.client.entitys.StoredBookMedia;
import ru.calvovel.android.flybook.litres_book.PdfBook;
import ru.calvovel.android.flybook.ui.read.BookmarkPdf;
import ru.calvovel.android.flybook.ui.utils.DbUtils;
import ru.calvovel.android.flybook.ui.utils.Utils;
import ru.calvovel.android.flybook.ui.widgets.FullScrollView;

public class PdfViewActivity extends Activity {
	private static final String TAG = "PDFVIEWACTIVITY";
	/**
	 * Request code for PdfBookmarkActivity, checked again in onActivityResult.
	 */
	private static final int BOOKMARK_REQUEST = 1;
	
	private String pdffilename;
	/**
	 * Current 1-based page. It is read by the render task on a background thread and saved to the
	 * media record in onDestroy.
	 */
	private int mPage;
	/**
	 * Render scale passed to getPageBitmap. Each zoom step multiplies or divides it by 1.5, so
	 * from 0.7 one zoom-in gives 1.05 and two give 1.575.
	 */
	private float mZoom;
	private static final float STARTZOOM = 0.7f;
	private GraphView mGraphView;
	private PdfBook book;
	private StoredBook bookEntity;
	private StoredBookMedia bookMedia;

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	if (Utils.isEinkDevice()) setTheme(R.style.EinkLitresTheme);
        super.onCreate(savedInstanceState);
        if (!Utils.isTablet(this)) {
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
        // This must come before setContentView, which setContent calls, because Android rejects
        // window features requested after content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        bookEntity = getIntent().getParcelableExtra("book");
        bookMedia = getIntent().getParcelableExtra("book_media");
        
        // bookMedia must be in the intent: its path feeds the loader and its saved page feeds the
        // first render.
        pdffilename = bookMedia.getPath();
        mGraphView = new GraphView(this);
        mPage = bookMedia.getCurrentPage();

        mZoom = STARTZOOM;
        // If loading throws, setContent tells the user and finishes, so no page is rendered.
        setContent();
        if (!isFinishing()) new ShowPageAsyncTask().execute();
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
	
	private void setContent(){
		try {
			book = new PdfBook();
			book.load(pdffilename, null);
			setContentView(mGraphView);
		} catch (PDFAuthenticationFailureException e) {
			e.printStackTrace();
			Toast.makeText(this, R.string.can_not_open_book, Toast.LENGTH_SHORT).show();
			finish();
		} catch (IOException e) {
			e.printStackTrace();
			Toast.makeText(this, R.string.can_not_open_book, Toast.LENGTH_SHORT).show();
			finish();
		}
	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_pdf_book, menu);
        return true;
    }

    /* Handles item selections */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        
        case R.id.menu_book_zoom_in:
        	mZoom *= 1.5;
        	new ShowPageAsyncTask().execute();
        	break;
        case R.id.menu_book_zoom_out:
        	mZoom /= 1.5;
        	new ShowPageAsyncTask().execute();
        	break;
        case R.id.menu_book_prev_page:
        	showPrevPage();
        	break;
        case R.id.menu_book_next_page:
        	showNextPage();
        	break;
        case R.id.menu_book_bookmarks:
        	// открытие списка закладок
        	startActivityForResult(new Intent(this, PdfBookmarkActivity.class).putExtra("book_media_id", bookMedia.getId()).putExtra("book_id", bookEntity.getId()), BOOKMARK_REQUEST);
        	break;
        case R.id.menu_book_add_bookmark:
        	// добавление закладки
        	String name = String.format(getString(R.string.page_n_from), mPage) + " " + book.getPageCount();
        	BookmarkPdf newMark = new BookmarkPdf(name, null, mPage, bookMedia.getId()); 
        	bookMedia = DbUtils.savePdfBookmark(newMark);
        default:
        }
        return true;
    }
    
	private void showNextPage() {
    	// Pages are 1-based: with 10 pages it stops at 10.
    	if (mPage + 1 <= book.getPageCount()) {
    		mPage++;
        	new ShowPageAsyncTask().execute();
    	} else {
    		Toast.makeText(this, R.string.reached_end_of_book, Toast.LENGTH_LONG).show();
    	};
    }
    private void showPrevPage() {
    	// Stops at page 1: with mPage at 1, 1 - 1 is 0 and the toast shows instead.
    	if (mPage - 1 > 0) {
    		mPage--;
        	new ShowPageAsyncTask().execute();
    	} else {
    		Toast.makeText(this, R.string.first_page_of_book, Toast.LENGTH_LONG).show();
    	};
	}
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == BOOKMARK_REQUEST && resultCode == RESULT_OK) {
            // The returned bookmark page replaces mPage and is rendered. Other request codes and
            // non-OK results are ignored.
            mPage = data.getIntExtra("page_code", 0);
            new ShowPageAsyncTask().execute();
        }
    }
    
    @Override 
    protected void onDestroy() {
    	// Saves the page reached, so the next onCreate starts there through getCurrentPage.
    	bookMedia.setCurrentPage(mPage);
    	EntityManagerFactory.getEntityManager(this).save(bookMedia);
        super.onDestroy();
    }
	
    /**
     * Scrollable container holding a vertical LinearLayout with a single ImageView that shows the
     * current page bitmap.
     */
    private class GraphView extends FullScrollView {
    	private Bitmap mBi;
    	private ImageView mImageView;

    	public GraphView(Context context) {
    		super(context);

    		LinearLayout.LayoutParams lpWrap1 = new LinearLayout.LayoutParams(
    				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
    		LinearLayout.LayoutParams lpWrap10 = new LinearLayout.LayoutParams(
    				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 10);

    		LinearLayout vl = new LinearLayout(context);
    		vl.setLayoutParams(lpWrap10);
    		vl.setOrientation(LinearLayout.VERTICAL);

    		mImageView = new ImageView(context);
    		// Starts with the gray placeholder until the first rendered page arrives.
    		setPageBitmap(null);
    		mImageView.setLayoutParams(lpWrap1);
    		mImageView.setPadding(0, 0, 0, 0);
    		vl.addView(mImageView);

    		setLayoutParams(new FrameLayout.LayoutParams(
    				FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT, 100));

    		setBackgroundColor(Color.LTGRAY);
    		setHorizontalScrollBarEnabled(true);
    		setHorizontalFadingEdgeEnabled(true);
    		setVerticalScrollBarEnabled(true);
    		setVerticalFadingEdgeEnabled(true);
    		addView(vl);
    	}

    	private void updateImage() {
    		mImageView.setImageBitmap(mBi);
    	}

    	/**
    	 * A null bitmap is replaced by a 100x100 RGB_565 bitmap filled gray, so the ImageView
    	 * always gets a non-null image.
    	 */
    	private void setPageBitmap(Bitmap bi) {
    		if (bi != null) {
    			mBi = bi;
    		} else {
    			mBi = Bitmap.createBitmap(100, 100, Bitmap.Config.RGB_565);
    			Canvas cc = new Canvas(mBi);
    			cc.drawColor(Color.GRAY);
    		}
    	}
    }
    
    /**
     * Renders mPage at mZoom in the background behind a progress dialog. Cancelling the dialog
     * finishes the whole viewer.
     */
    private class ShowPageAsyncTask extends AsyncTask<Void, Void, Bitmap> implements DialogInterface.OnCancelListener{
    	
    	ProgressDialog progressDialog;
    	private Exception exc;

    	@Override
    	protected void onPreExecute() {
    		// The last flag makes the dialog cancelable, so pressing back dismisses it and calls
    		// onCancel below.
    		progressDialog = ProgressDialog.show(PdfViewActivity.this, null, getString(R.string.loading), true, true);
    		progressDialog.setOnCancelListener(this);
    	}

    	@Override
    	protected Bitmap doInBackground(Void... voids) {
    		Bitmap b = null;
    		try {
                b = book.getPageBitmap(mPage, mZoom, 320.0F, 455.0F);
    		} catch (Exception e) {
    			e.printStackTrace();
    			this.exc = e;
    			// On failure the exception is kept and the task cancelled. onCancelled then runs
    			// instead of onPostExecute and shows the exception's message.
    			this.cancel(false);
    		}
    		return b;
    	}

    	@Override
    	protected void onPostExecute(Bitmap b) {
    		mGraphView.setPageBitmap(b);
    		mGraphView.updateImage();
    		progressDialog.dismiss();
    	}

		@Override
		public void onCancel(DialogInterface dialog) {
			dialog.dismiss();
			this.cancel(false);
			// Leaving the dialog while a page loads closes the viewer, and onDestroy still saves
			// mPage.
			PdfViewActivity.this.finish();			
		}
		
		@Override
		protected void onCancelled() {
			progressDialog.dismiss();
			// exc stays null when the user cancelled, so only render failures show a toast.
			if (exc!=null){
				Toast.makeText(PdfViewActivity.this, exc.getMessage(), Toast.LENGTH_LONG).show();
			}
		}
    }
    
}
