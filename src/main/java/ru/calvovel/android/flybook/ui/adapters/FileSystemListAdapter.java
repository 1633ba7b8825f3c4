/*
 * Lists files and folders, showing each by name with a folder or file icon. isEnabled allows a row
 * only if it is readable and is a directory or a book file whose name ends in fb2, fb2.zip or
 * epub. Each row carries its holder as the plain tag and the file's absolute path under item_tag,
 * and that second tag decides whether a recycled view is reused.
 */
package ru.calvovel.android.flybook.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.List;

import ru.calvovel.android.flybook.R;

public class FileSystemListAdapter extends BaseAdapter {
    /**
     * Used as given and never changed here; the caller owns its contents.
     */
    private List<File> dirList;
    private Context context;

    public FileSystemListAdapter(Context context, List<File> dirList){
        this.context = context;
        this.dirList = dirList;
    }

    @Override
    public int getCount() {
        return dirList.size();
    }

    @Override
    public Object getItem(int position) {
        return dirList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean isEnabled(int position) {
        File file = (File) getItem(position);
        // The suffix test is case-sensitive and has no dot: "book.fb2.zip" and "book.epub" pass,
        // "book.FB2" or "notes.txt" stay disabled, and an unreadable folder is disabled too.
        return (file.isDirectory() && file.canRead()) ||
                (file.isFile() && file.canRead()
                        && (file.getName().endsWith("fb2") || file.getName().endsWith("fb2.zip") || file.getName().endsWith("epub")));

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row;
        ViewHolder holder;

        // Only views that went through this method have item_tag set, so any other view is
        // inflated afresh instead of being cast.
        if(convertView != null && convertView.getTag(R.id.item_tag) != null){
            row = convertView;
            holder = (ViewHolder) row.getTag();
        } else {
            row = LayoutInflater.from(context).inflate(R.layout.file_system_item, null);
            holder = new ViewHolder(row);
            row.setTag(holder);
        }

        File file = (File) getItem(position);

        holder.build(file);

        // The path, not the File, is stored, so code reading the row tag gets a String.
        row.setTag(R.id.item_tag, file.getAbsolutePath());

        return row;
    }

    private class ViewHolder{
        private TextView titleTextView;
        private ImageView folderImageView;
        private ImageView fileImageView;

        private ViewHolder(View parent) {
            titleTextView = (TextView) parent.findViewById(R.id.file_system_item_title);
            folderImageView = (ImageView) parent.findViewById(R.id.file_system_folder_icon);
            fileImageView = (ImageView) parent.findViewById(R.id.file_system_other_icon);
        }

        void build(File file) {
            titleTextView.setText(file.getName());
            // Both icons are set every time because a recycled row may have shown the other kind
            // of entry.
            if (file.isDirectory()) {
                folderImageView.setVisibility(View.VISIBLE);
                fileImageView.setVisibility(View.GONE);
            } else {
                folderImageView.setVisibility(View.GONE);
                fileImageView.setVisibility(View.VISIBLE);
            }
        }
    }
}
