/*
 * Shows a list of bookmarks, each row giving its title, a quoted text fragment when one exists,
 * and its timestamp. setBookmarks hands over the list and removeBookmark drops entries from that
 * same list, and both refresh the view. getView reuses recycled rows through a ViewHolder kept in
 * the row's plain tag, picks an e-ink or standard layout, and stripes rows on other devices.
 */
package ru.calvovel.android.flybook.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;

import ru.calvovel.android.flybook.R;
import ru.calvovel.android.flybook.ui.read.ListableBookmark;
import ru.calvovel.android.flybook.ui.utils.Utils;

public class BookmarkListAdapter extends BaseAdapter {
    /**
     * Held by reference, not copied, so removeBookmark changes the caller's list; it must be set
     * before the list view asks for a count.
     */
    private List<? extends ListableBookmark> bookmarkList;
    private Context context;
    /**
     * Day.month.year, then hour:minute in 24-hour time; one instance serves every row.
     */
    private DateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy, HH:mm");

    public BookmarkListAdapter(Context context) {
        this.context = context;
    }

    public void setBookmarks(List<? extends ListableBookmark> bookmarkList){
        this.bookmarkList = bookmarkList;
        notifyDataSetChanged();
    }

    @Override
	public int getCount() {
		return bookmarkList.size();
	}

	@Override
	public Object getItem(int position) {
		return bookmarkList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row;
        ViewHolder holder;

        // A fresh row gets its holder stored as the plain tag, so a recycled row skips the
        // findViewById lookups.
        if(convertView == null){
            if(Utils.isEinkDevice())
                row = LayoutInflater.from(context).inflate(R.layout.eink_bookmark_list_item, null);
            else
                row = LayoutInflater.from(context).inflate(R.layout.bookmark_list_item, null);
            holder = new ViewHolder(row);
            row.setTag(holder);
        } else {
            row = convertView;
            holder = (ViewHolder) row.getTag();
        }

        ListableBookmark bookmark = (ListableBookmark) getItem(position);

        holder.build(bookmark);

        // On e-ink only the layout differs and rows are left unstriped; elsewhere even positions
        // get the first selector and odd ones the second.
        if(!Utils.isEinkDevice())
            if (position % 2 == 0) {
                row.setBackgroundResource(R.drawable.list_item_selector_1);
            } else {
                row.setBackgroundResource(R.drawable.list_item_selector_2);
            }

        // Kept under item_tag so code holding only the row view can recover the bound bookmark.
        row.setTag(R.id.item_tag, bookmark);

        return row;
    }

    /**
     * Removes the first element equal to the argument, by equals, then redraws.
     */
    public void  removeBookmark(ListableBookmark bookmark){
        bookmarkList.remove(bookmark);
        notifyDataSetChanged();
    }

    private class ViewHolder{
        private TextView titleTextView;
        private TextView dateTextView;
        private TextView textTexView;

        private ViewHolder(View parent) {
            titleTextView = (TextView) parent.findViewById(R.id.bookmark_title);
            dateTextView = (TextView) parent.findViewById(R.id.bookmark_date);
            textTexView = (TextView) parent.findViewById(R.id.bookmark_text);
        }

        void build(ListableBookmark bookmark) {
            titleTextView.setText(bookmark.getTitle());
            // Null or empty text hides the fragment line, so a recycled row never keeps another
            // bookmark's text; otherwise it reads «...text...».
            if(bookmark.getText() != null && !bookmark.getText().equals("")) {
                textTexView.setVisibility(View.VISIBLE);
                textTexView.setText("«..." + bookmark.getText() + "...»");
            } else {
                textTexView.setVisibility(View.GONE);
            }
            dateTextView.setText(dateFormat.format(bookmark.getTimestamp()));
        }
    }
}
