/*
 * Shows an author's series in a list whose adapter is built from the "author_id" and "title"
 * fragment arguments. When the adapter starts empty, a progress view is shown and the adapter is
 * asked to load, and local broadcasts named "sequence_loaded" and "sequence_load_error" hide the
 * progress again. The receivers are registered only between onResume and onPause. As a
 * ScrolledTabContent, the fragment can be scrolled back to the top by its host.
 */
package ru.calvovel.android.flybook.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;

import ru.calvovel.android.flybook.R;
import ru.calvovel.android.flybook.ui.adapters.SequenceListAdapter;
import ru.calvovel.android.flybook.ui.interfaces.ScrolledTabContent;
import ru.calvovel.android.flybook.ui.utils.Utils;

public class SequenceListFragment extends SherlockFragment implements ScrolledTabContent {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated without a parent, so layout parameters from the container are not
        // applied to the root.
        return inflater.inflate(R.layout.sequence_fragment, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle args = getArguments();
        // The arguments must be set before the fragment is attached; a missing Bundle would fail
        // here.
        String authorId = args.getString("author_id");
        String title = args.getString("title");
        
        AbsListView sequenceListView = (AbsListView) getView().findViewById(R.id.sequence_list);
        SequenceListAdapter sequenceAdapter = new SequenceListAdapter(getSherlockActivity(), authorId, title);

        Utils.setUniversalListViewAdapter(sequenceListView, sequenceAdapter);
        // The adapter also handles item clicks, so it decides what happens when a series is
        // tapped.
        sequenceListView.setOnItemClickListener(sequenceAdapter);

        // Loading starts only when the adapter has no data, so a recreated view with filled data
        // skips both the progress view and the request.
        if (sequenceAdapter.isEmpty()) {
            getView().findViewById(R.id.progress).setVisibility(View.VISIBLE);
            sequenceAdapter.update();
        }

        // выводим наверху заголовок только на больших планшетах
        if (Utils.isBigTablet(getSherlockActivity())) {
            TextView sequenceTitleView = (TextView) getView().findViewById(R.id.book_list_title);
            sequenceTitleView.setVisibility(View.VISIBLE);
            sequenceTitleView.setText(title);
        }
    }

    /**
     * Both receivers only hide the progress view, so a failed load leaves whatever list the
     * adapter holds without showing an error.
     */
    private BroadcastReceiver sequenceLoadError = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            getView().findViewById(R.id.progress).setVisibility(View.GONE);
        }
    };

    private BroadcastReceiver sequenceLoad = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            getView().findViewById(R.id.progress).setVisibility(View.GONE);
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Registering here and unregistering in onPause means broadcasts that arrive while the
        // fragment is paused are missed, and the progress view can stay visible until the next
        // load.
        LocalBroadcastManager.getInstance(getSherlockActivity()).registerReceiver(
                sequenceLoadError, new IntentFilter("sequence_load_error"));
        LocalBroadcastManager.getInstance(getSherlockActivity()).registerReceiver(
                sequenceLoad, new IntentFilter("sequence_loaded"));
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getSherlockActivity()).unregisterReceiver(sequenceLoadError);
        LocalBroadcastManager.getInstance(getSherlockActivity()).unregisterReceiver(sequenceLoad);
    }

    @Override
    public void scrollViewUp() {
        ((AbsListView) getView().findViewById(R.id.sequence_list)).setSelection(0);
    }
}
