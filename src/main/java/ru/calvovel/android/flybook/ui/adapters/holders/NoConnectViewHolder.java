/*
 * Wires a retry button so that each tap runs the RetryCommand given at construction. The click
 * listener is set only when build is called, not in the constructor.
 */
package ru.calvovel.android.flybook.ui.adapters.holders;

import android.view.View;
import android.widget.Button;

import ru.calvovel.android.flybook.R;

public class NoConnectViewHolder implements NoConnectionHolder {

    private static final String TAG = "NoConnectViewHolder";
    private RetryCommand retryCommand;
    private Button retryButton;
    
    

    public NoConnectViewHolder(View v, RetryCommand command) {
        retryCommand = command;
        retryButton = (Button) v.findViewById(R.id.load_retry_button);
    }

    @Override
    public void build() {
        // Until build runs, the button has no listener from this holder and tapping it does
        // nothing here.
        retryButton.setOnClickListener(new View.OnClickListener() {        
            @Override
            public void onClick(View v) {
                retryCommand.execute();
                
            }
        });
    }
        
}
