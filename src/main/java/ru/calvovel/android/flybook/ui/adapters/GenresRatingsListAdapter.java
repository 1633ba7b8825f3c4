/*
 * Shows a growing list of catalog genres in rows filled by GenreViewHolder. addGenres appends to
 * the internal list and refreshes, so pages of results can be added in turn.
 */
package ru.calvovel.android.flybook.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

import ru.calvovel.android.catalit.client.entities.Genre;
import ru.calvovel.android.flybook.R;
import ru.calvovel.android.flybook.ui.adapters.holders.GenreViewHolder;

public class GenresRatingsListAdapter extends BaseAdapter {
    /**
     * Starts empty so getCount is 0 before any genres arrive.
     */
    private ArrayList<Genre> genres = new ArrayList<Genre>();
    private Context context;

    public GenresRatingsListAdapter(Context context) {
        this.context = context;
    }

    public void addGenres(List<Genre> genres){
        // Appends without clearing or checking for duplicates; a genre passed twice appears twice.
        this.genres.addAll(genres);
        notifyDataSetChanged();
    }

	@Override
	public int getCount() {
		return genres.size();
	}

	@Override
	public Object getItem(int position) {
		return genres.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row;
        GenreViewHolder holder;

        // Reuse depends on genre_tag, which is set only at the end of this method, so views from
        // elsewhere are never cast to GenreViewHolder.
        if(convertView != null && convertView.getTag(R.id.genre_tag) != null){
            row = convertView;
            holder = (GenreViewHolder) row.getTag();
        } else {
            row = LayoutInflater.from(context).inflate(R.layout.genre, null);
            holder = new GenreViewHolder(row);
            row.setTag(holder);
        }

        Genre genre = (Genre) getItem(position);

        holder.buildFromGenre(genre);

        // Exposes the bound genre to code that holds only the row view.
        row.setTag(R.id.genre_tag, genre);

        return row;
	}
}
