/*
 * Lists text highlights, each row showing the highlighted text, an optional user note and how far
 * into the book it starts as a rounded percentage. The percentage depends on paragraphCount, which
 * the caller sets apart from the list. Rows are recycled through a ViewHolder, striped by
 * position, and tagged with their highlight, and removeHighlight edits the caller's list in place.
 */
package ru.calvovel.android.flybook.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import ru.calvovel.android.flybook.R;
import ru.calvovel.android.flybook.ui.read.Highlight;

public final class HighlightListAdapter extends BaseAdapter{
    private List<Highlight> highlightList;
    private Context context;
    /**
     * Total paragraphs in the book; while it is 0 every row shows 0%.
     */
    private int paragraphCount;
    
    public HighlightListAdapter(Context context) {
        this.context = context;
        paragraphCount = 0;
    }

    public void setHighlights(List<Highlight> highlightList){
        this.highlightList = highlightList;
        notifyDataSetChanged();
    }

    /**
     * Doesn't redraw, so set it before setHighlights or rows already on screen keep their old
     * percentage.
     */
    public void setParagraphCount(int paragraphCount)
    {
    	this.paragraphCount = paragraphCount;
    }
    
	@Override
	public int getCount() {
		return highlightList.size();
	}

	@Override
	public Object getItem(int position) {
		return highlightList.get(position);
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
            row = LayoutInflater.from(context).inflate(R.layout.highlight_list_item, null);
            holder = new ViewHolder(row);
            row.setTag(holder);
        } else {
            row = convertView;
            holder = (ViewHolder) row.getTag();
        }

        Highlight highlight = (Highlight) getItem(position);

        holder.build(highlight);

        // Even positions get the first selector and odd ones the second.
        if (position % 2 == 0) {
            row.setBackgroundResource(R.drawable.list_item_selector_1);
        } else {
            row.setBackgroundResource(R.drawable.list_item_selector_2);
        }

        row.setTag(R.id.item_tag, highlight);

        return row;
    }

    /**
     * Removes the first element equal to the argument from the caller's list, then redraws.
     */
    public void  removeHighlight(Highlight highlight){
        highlightList.remove(highlight);
        notifyDataSetChanged();
    }

    private class ViewHolder{
        private TextView percentTextView;
        private TextView textTexView;
        private TextView noteTexView;

        private ViewHolder(View parent) {
            percentTextView = (TextView) parent.findViewById(R.id.highlight_percent);
            textTexView = (TextView) parent.findViewById(R.id.highlight_text);
            noteTexView = (TextView) parent.findViewById(R.id.highlight_note);
        }

        void build(Highlight highlight) {
            textTexView.setText(highlight.getText());
            String note = highlight.getUserNote();
            // The note is cleared and hidden when absent so a recycled row does not show another
            // highlight's note.
            if (note != null && note.length() > 0) {
                noteTexView.setText(note);
                noteTexView.setVisibility(View.VISIBLE);
            } else {
                noteTexView.setText("");
                noteTexView.setVisibility(View.GONE);
            }
            int percent = 0;
            if (paragraphCount != 0)
            	percent = (int)((double)highlight.getStartParagraph() / paragraphCount * 100 + 0.5);
            percentTextView.setText(percent + "%");
        }
    }
}
