/*
 * Shows a sorted list of stored books using the shared book row holders. set replaces the
 * contents, sorting the incoming list with the comparator given at construction before copying it
 * in. Each row gets a page-count abbreviation built by LangCase from the book's text size, image
 * count and PDF flag, and the book is kept on the row under book_tag.
 */
package ru.calvovel.android.flybook.ui.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import ru.calvovel.android.flybook.R;
import ru.calvovel.android.flybook.client.entitys.StoredBook;
import ru.calvovel.android.flybook.ui.adapters.holders.BookViewHolder;
import ru.calvovel.android.flybook.ui.adapters.holders.MyBookViewHolder;
import ru.calvovel.android.flybook.ui.lang.LangCase;
import ru.calvovel.android.flybook.ui.utils.Utils;

public class SimpleBookListAdapter extends BaseAdapter {
	/**
	 * Internal copy; set clears it and refills it from the caller's list.
	 */
	private List<StoredBook> books= new ArrayList<StoredBook>();
	private Activity context;
    private LangCase langCase;
    private Comparator<StoredBook> comparator;

    public SimpleBookListAdapter(Activity context, Comparator<StoredBook> comparator) {
		this.context = context;
        this.comparator = comparator;
        langCase = LangCase.createLocaleCase();
	}

    @Override
	public int getCount() {
		return books.size();
	}

    @Override
	public Object getItem(int position) {
		return books.get(position);
	}

    @Override
	public long getItemId(int position) {
		return position;
	}

    @Override
    public boolean isEmpty() {
        return books.isEmpty();
    }

    @Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row;
        BookViewHolder holder;

		if(convertView == null){
            if(Utils.isEinkDevice())
                row = LayoutInflater.from(context).inflate(R.layout.eink_book_raw, null);
            else 
                row = LayoutInflater.from(context).inflate(R.layout.book_raw, null);
			// MyBookViewHolder receives the activity as well as the row; the holder is stored as
			// the plain tag for reuse.
			holder = new MyBookViewHolder(row, context);
			row.setTag(holder);
		} else {
			row =  convertView;
			holder = (BookViewHolder) row.getTag();
		}

		StoredBook book = (StoredBook) getItem(position);
        // A null entry is still bound, with no page string, and getCount is passed on in both
        // branches.
        if(book != null) {
            holder.build(book,
                    langCase.getBookAbbPageNumberString(context, book.getTextSize(), book.getImageNumber(), book.getType() == StoredBook.TYPE_PDF), getCount(), false);
        } else {
            holder.build(book, null, getCount(), false);
        }
		row.setTag(R.id.book_tag, book);
		return row;
	}
	
	/**
	 * Clears and notifies, then sorts the caller's list in place with Collections.sort, copies it
	 * in, and notifies again.
	 */
	public void set(List<StoredBook> books){
		this.books.clear();
		notifyDataSetChanged();

        Collections.sort(books, comparator);
        this.books.addAll(books);
		notifyDataSetChanged();
	}
}
