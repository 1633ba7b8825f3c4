/*
 * Shows a list of StoredBookMedia in the platform's two-line list row, reusing recycled rows.
 */
package ru.calvovel.android.flybook.ui.adapters;

import android.content.Context;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import ru.calvovel.android.flybook.client.entitys.StoredBookMedia;

/**
 * Rows of a book's PDF media files: the file name, then its description and size.
 */
public class PdfFileListAdapter extends BaseAdapter {
    private List<StoredBookMedia> mediaList;
    private Context context;

    public PdfFileListAdapter(Context context, List<StoredBookMedia> mediaList) {
        this.context = context;
        this.mediaList = mediaList;
    }

    @Override
    public int getCount() {
        return mediaList.size();
    }

    @Override
    public Object getItem(int position) {
        return mediaList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change when the list order changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            row = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
        }
        StoredBookMedia media = (StoredBookMedia) getItem(position);

        String name = media.getFilename();
        // A null or empty file name falls back to the media path for the first line.
        if (name == null || name.length() == 0) {
            name = media.getPath();
        }
        ((TextView) row.findViewById(android.R.id.text1)).setText(name);

        // The details join description and formatted size with ", ". A null description becomes
        // empty, and a null or non-positive size is left out. So description "Scan" with size 2048
        // gives "Scan, " plus the formatted size, while a null description with size 0 gives an
        // empty line.
        String details = media.getFileDescription() == null ? "" : media.getFileDescription();
        if (media.getSize() != null && media.getSize() > 0) {
            details += (details.length() > 0 ? ", " : "") + Formatter.formatFileSize(context, media.getSize());
        }
        ((TextView) row.findViewById(android.R.id.text2)).setText(details);

        return row;
    }
}
