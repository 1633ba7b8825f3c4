/*
 * Loads an author's book sequences from the catalog in the background and lists them, opening a
 * book list when one is tapped. update starts LoadSequenceAsyncTask, whose result is appended to
 * sequenceList and announced by the local broadcast "sequence_loaded"; a connection failure
 * cancels the task, shows its message in a toast and sends "sequence_load_error" instead.
 * onItemClick turns the tapped sequence's books into StoredBook parcelables and starts
 * BookListActivity with them and a title built from the sequence and author names. authorId drives
 * the load and authorName only feeds that title.
 */
package ru.calvovel.android.flybook.ui.adapters;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import ru.calvovel.android.catalit.client.CatalitClient;
import ru.calvovel.android.catalit.client.entities.Book;
import ru.calvovel.android.catalit.client.entities.Sequence;
import ru.calvovel.android.catalit.client.exceptions.LitresConnectionException;
import ru.calvovel.android.flybook.R;
import ru.calvovel.android.flybook.client.entitys.StoredBook;
import ru.calvovel.android.flybook.ui.BookListActivity;
import ru.calvovel.android.flybook.ui.lang.LangCase;
import ru.calvovel.android.flybook.ui.utils.Utils;

public class SequenceListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener{
    /**
     * Starts empty and only grows, filled by onPostExecute.
     */
    private List<Sequence> sequenceList = new ArrayList<Sequence>();
    private Context context;
    private String authorId;
    private String authorName;

    public SequenceListAdapter(Context context, String authorId, String authorName) {
        this.context = context;
        this.authorId = authorId;
        this.authorName = authorName;
    }

	@Override
	public int getCount() {
		return sequenceList.size();
	}

	@Override
	public Object getItem(int position) {
		return sequenceList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        View row;
        ViewHolder holder;

        // The e-ink or standard layout is chosen only at inflation; recycled rows keep theirs and
        // their holder.
        if(convertView == null){
            if(Utils.isEinkDevice())
                row = LayoutInflater.from(context).inflate(R.layout.eink_sequence_item, null);
            else
                row = LayoutInflater.from(context).inflate(R.layout.sequence_item, null);
            holder = new ViewHolder(row);
            row.setTag(holder);
        } else {
            row = convertView;
            holder = (ViewHolder) row.getTag();
        }

        Sequence sequence = (Sequence) getItem(position);

        holder.build(sequence);

        return row;
	}

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The item is taken from the clicked AdapterView rather than from this adapter's list.
        Sequence sequence = (Sequence) parent.getItemAtPosition(position);

        Intent intent = new Intent(context, BookListActivity.class);
        intent.putExtra("sequence", sequence.getSequenceName());
        String listTitle;
        // A named sequence gives "<sequence_title> Name, Author"; an empty name gives
        // "<books_out_of_sequence>, Author".
        if(sequence.getSequenceName().length() > 0)
            listTitle = context.getString(R.string.sequence_title) + " "+ sequence.getSequenceName();
        else
            listTitle = context.getString(R.string.books_out_of_sequence);
        listTitle += ", " + authorName;
        intent.putExtra("title", listTitle);

        List<Book> catalitBooks = sequence.getBooks();
        // Each catalog Book is wrapped as a StoredBook so the whole list can travel as a
        // parcelable array extra.
        ArrayList<StoredBook> storedBooks = new ArrayList<StoredBook>();
        for(Book catalitBook : catalitBooks) {
            storedBooks.add(new StoredBook(catalitBook));
        }
        intent.putParcelableArrayListExtra("books", storedBooks);

        context.startActivity(intent);
    }

    private class ViewHolder{
        TextView sequenceTextView;
        TextView sequenceBookCount;

        private ViewHolder(View parent) {
            sequenceTextView = (TextView) parent.findViewById(R.id.sequence_name);
            sequenceBookCount = (TextView) parent.findViewById(R.id.sequence_books_count);
        }

        private void build(Sequence sequence) {
            // An empty name stands for books outside any sequence and shows the out_of_sequence
            // string.
            if(!sequence.getSequenceName().equals("")) {
                sequenceTextView.setText(sequence.getSequenceName());
            } else {
                sequenceTextView.setText(R.string.out_of_sequence);
            }
            LangCase localeCase = LangCase.createLocaleCase();
            sequenceBookCount.setText(localeCase.getBooksCountString(context, sequence.getBooksCount()));
        }
    }

    @Override
    public boolean isEmpty() {
        return sequenceList.isEmpty();
    }

    /**
     * Each call starts a new task, and results are appended, so calling it twice lists the
     * sequences twice.
     */
    public void update(){
        new LoadSequenceAsyncTask().execute(authorId);
    }

    private class LoadSequenceAsyncTask extends AsyncTask<String, Void, List<Sequence>>{
        String errorMessage;

        /**
         * On LitresConnectionException the message is saved and cancel(false) is called, so
         * AsyncTask runs onCancelled instead of onPostExecute and the null result is never added.
         */
        @Override
        protected List<Sequence> doInBackground(String... authorId) {
            List<Sequence> result = null;
            try {
                result = CatalitClient.getInstance().getAuthorSequences(context, authorId[0]);
            } catch (LitresConnectionException e) {
                errorMessage = e.getMessage();
                e.printStackTrace();
                cancel(false);
            }
            return result;
        }

        @Override
        protected void onPostExecute(List<Sequence> sequences) {
            // Runs on the UI thread after a successful load; the broadcast lets listeners react
            // once the list has data.
            sequenceList.addAll(sequences);
            notifyDataSetChanged();
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("sequence_loaded"));
        }

        @Override
        protected void onCancelled() {
            // Shows the message saved in doInBackground, then sends the error broadcast.
            Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show();
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("sequence_load_error"));

        }
    }
}
