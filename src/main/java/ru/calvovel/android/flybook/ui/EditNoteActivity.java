/*
 * Edits the note attached to one highlight passed in the "highlight" extra. The screen has a
 * read-only, scrollable view of the note and an editable field. An empty note opens straight in
 * edit mode, while an existing one switches to edit on tap. Save writes the highlight back through
 * DbUtils only when the text changed, and Delete stores an empty note; both stamp the current time
 * and close.
 */
package ru.calvovel.android.flybook.ui;

import android.content.Context;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;

import ru.calvovel.android.flybook.R;
import ru.calvovel.android.flybook.ui.read.Highlight;
import ru.calvovel.android.flybook.ui.utils.DbUtils;
import ru.calvovel.android.flybook.ui.utils.Utils;

public class EditNoteActivity extends SherlockActivity {

    /**
     * Read from the intent in onCreate; edits are persisted only through DbUtils.updateHighlight
     * in the two click listeners.
     */
    private Highlight highlight;

    private EditText noteText;
    private TextView noteView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (Utils.isEinkDevice())
            setTheme(R.style.EinkLitresTheme);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_note);

        getSupportActionBar().setDisplayShowTitleEnabled(true);
        setTitle(R.string.edit_note_title);

        final Button saveButton = (Button) findViewById(R.id.note_save_button);
        saveButton.setOnClickListener(saveClickListener);

        final Button deleteButton = (Button) findViewById(R.id.note_delete_button);
        deleteButton.setOnClickListener(deleteClickListener);

        // Without a highlight there is nothing to edit, so the screen closes.
        if (!getIntent().hasExtra("highlight")) {
            finish();
        } else {
            this.highlight = getIntent().getParcelableExtra("highlight");
            this.noteText = (EditText) findViewById(R.id.note_text);
            // Both views start with the same note text; onResume decides which one is visible.
            this.noteText.setText(this.highlight.getUserNote());
            this.noteView = (TextView) findViewById(R.id.note_value);
            this.noteView.setText(this.highlight.getUserNote());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Null and "" both count as no note. The editor opens at once with the keyboard forced up,
        // and Delete is hidden because there is nothing to remove.
        if (this.highlight.getUserNote() == null || this.highlight.getUserNote().length() == 0) {
            this.noteView.setVisibility(View.GONE);

            this.noteText.setVisibility(View.VISIBLE);
            final View deleteButton = findViewById(R.id.note_delete_button);
            deleteButton.setVisibility(View.GONE);

            final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        } else {
            // A long note scrolls inside the read-only view, and tapping it swaps to the focused
            // editor with the keyboard shown.
            this.noteView.setMovementMethod(new ScrollingMovementMethod());
            this.noteView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    noteView.setVisibility(View.GONE);

                    noteText.setVisibility(View.VISIBLE);
                    final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                    noteText.requestFocus();
                }
            });
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The keyboard was shown with SHOW_FORCED, so it is hidden explicitly through the editor's
        // window token when the screen pauses.
        final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(noteText.getWindowToken(), 0);
    }

    private View.OnClickListener saveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            // Comparing against the stored note means unchanged text causes no write; for example,
            // stored "abc" and field "abc" just closes the screen. A null stored note never equals
            // the field text, so saving an untouched empty editor writes "".
            if (!noteText.getText().toString().equals(highlight.getUserNote())) {
                highlight.setUserNote(noteText.getText().toString());
                highlight.setTimestamp(System.currentTimeMillis());
                DbUtils.updateHighlight(highlight);
            }
            finish();
        }
    };

    private View.OnClickListener deleteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            // Delete stores an empty string rather than null, which onResume also treats as no
            // note.
            highlight.setUserNote("");
            highlight.setTimestamp(System.currentTimeMillis());
            DbUtils.updateHighlight(highlight);
            finish();
        }
    };
}
