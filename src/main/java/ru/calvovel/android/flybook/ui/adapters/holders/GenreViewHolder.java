/*
 * Shows a genre title in a checkable text view, using a partner collection's own text colour when
 * it has one. Otherwise it falls back to the colours the view had when the holder was created.
 */
package ru.calvovel.android.flybook.ui.adapters.holders;

import android.content.res.ColorStateList;
import android.view.View;
import android.widget.CheckedTextView;

import ru.calvovel.android.catalit.client.entities.Genre;
import ru.calvovel.android.flybook.R;
import ru.calvovel.android.flybook.client.entitys.PartnerCollection;

public class GenreViewHolder {

    CheckedTextView title;
    private ColorStateList textColors;

    public GenreViewHolder(View v) {
        title = (CheckedTextView) v.findViewById(R.id.text_view_genre_title);
        // The layout's original colours are saved once so that a reused row can be restored after
        // showing a partner collection's custom colour.
        textColors = title.getTextColors();
    }

    public void buildFromGenre(Genre genre){

        if (genre instanceof PartnerCollection){
            ColorStateList colorStateList = ((PartnerCollection)genre).getTextColor();
            // A PartnerCollection with no colour of its own also falls back to the saved colours.
            title.setTextColor(colorStateList == null ? textColors : colorStateList);
        } else {
            title.setTextColor(textColors);
        }

        title.setText(genre.getTitle());
    }
}
