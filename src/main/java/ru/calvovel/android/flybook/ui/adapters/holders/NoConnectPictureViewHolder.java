/*
 * Shows the "no connection" picture row with a tappable refresh text. A tap runs the RetryCommand
 * supplied at construction. build attaches that listener and sets the text from a string resource
 * parsed as HTML.
 */
package ru.calvovel.android.flybook.ui.adapters.holders;

import android.content.Context;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import ru.calvovel.android.flybook.R;

public class NoConnectPictureViewHolder implements NoConnectionHolder {
    private static final String TAG = "NoConnectPictureViewHolder";
    private RetryCommand retryCommand;
    private Context context;
    private TextView refreshText;

    public NoConnectPictureViewHolder(View v, Context context, RetryCommand command) {
        retryCommand = command;
        this.context = context;
        refreshText = (TextView) v.findViewById(R.id.no_connect_link_text);

    }

    @Override
    public void build() {
        // Calling build again replaces the listener rather than adding another one, so one tap
        // runs the command once.
        refreshText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                retryCommand.execute();
            }
        });
        // Html.fromHtml renders any markup in the resource string, such as link-style formatting,
        // instead of showing the raw tags.
        refreshText.setText(Html.fromHtml(context.getString(R.string.no_connection_picture_text_2)));
    }
}
