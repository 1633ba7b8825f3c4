/*
 * Shows a book's table of contents, one row per ContentItem, indented by nesting level. Top-level
 * entries (indent 1) are bold, and the row at currentChapter gets the toc_item_selected background
 * with white text, while the others are striped with black text. Rows are recycled through a
 * ViewHolder, so every bind resets padding, typeface and colour.
 */
package ru.calvovel.android.flybook.ui.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import ru.calvovel.android.flybook.R;
import ru.calvovel.android.flybook.ui.read.ContentItem;

public class TableOfContentAdapter extends BaseAdapter {
    private List<ContentItem> contentItemList;
	private Context context;
	/**
	 * Position in contentItemList of the chapter to highlight; it is fixed at construction.
	 */
	private int currentChapter;

	public TableOfContentAdapter(Context context, List<ContentItem> contentItemList, int currentChapter) {
        this.contentItemList = contentItemList;
		this.context = context;
		this.currentChapter = currentChapter;
		
	}

	@Override
	public int getCount() {
        return contentItemList.size();
	}

	@Override
	public Object getItem(int position) {
        return contentItemList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row;
		ViewHolder holder;

		if(convertView == null){
            row = LayoutInflater.from(context).inflate(R.layout.table_of_content_item, null);
			holder = new ViewHolder(row);
			row.setTag(holder);
		} else {
			row = convertView;
			holder = (ViewHolder) row.getTag();
		}

		boolean bold = false;
        ContentItem contentItem = (ContentItem) getItem(position);
        // Only indent 1 counts as top level and is bolded; other values stay normal.
        if(contentItemList.get(position).getIndent() == 1){
			bold = true;
		}
		holder.build(contentItem, position == currentChapter, bold);

        // The selected row gets a plain colour instead of a selector, and other rows alternate by
        // even and odd position.
        if(position == currentChapter){
            row.setBackgroundColor(context.getResources().getColor(R.color.toc_item_selected));
        } else {
            if (position % 2 == 0) {
                row.setBackgroundResource(R.drawable.list_item_selector_1);
            } else {
                row.setBackgroundResource(R.drawable.list_item_selector_2);
            }
        }
	
		return row;
	}

	private class ViewHolder{
		TextView titleTextView;
		
		private ViewHolder(View row) {
			titleTextView = (TextView) row.findViewById(R.id.table_of_content_title);
		}
		
		public void build(ContentItem contentItem, boolean select, boolean bold){
            // Top, bottom and right padding are read back from the view so only the left side
            // changes.
            int padding_top = titleTextView.getPaddingTop();
            int padding_bottom = titleTextView.getPaddingBottom();
            // Reset to zero on each bind so a recycled row doesn't keep a deeper item's indent;
            // indent 3 gives two steps of toc_item_left_padding, and indent 1 or 0 gives none.
            int padding_left = 0;
            int padding_right = titleTextView.getPaddingRight();

            // one step of left padding per nesting level below the top one
            for(int i = 1; i < contentItem.getIndent(); ++i) {
                padding_left += context.getResources().getDimensionPixelSize(R.dimen.toc_item_left_padding);
            }

            titleTextView.setPadding(padding_left, padding_top, padding_right, padding_bottom);

            titleTextView.setText(contentItem.getTitle());

            if (bold) {
                titleTextView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            } else {
                titleTextView.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
            }

            // Colour is set in both branches because a recycled row may have been the selected
            // one.
            if (select) {
                titleTextView.setTextColor(Color.WHITE);
            } else {
                titleTextView.setTextColor(Color.BLACK);
            }
		}
	}
}
