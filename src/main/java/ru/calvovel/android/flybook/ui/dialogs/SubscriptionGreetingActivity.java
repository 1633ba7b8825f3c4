/*
 * Shows a subscription greeting as a dialog-styled activity: it picks the e-ink dialog theme on
 * e-ink devices, locks portrait orientation on non-tablets, shows the greeting string rendered
 * from HTML, and closes when OK is tapped.
 */
package ru.calvovel.android.flybook.ui.dialogs;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import ru.calvovel.android.flybook.R;
import ru.calvovel.android.flybook.ui.utils.Utils;

/**
 * Activity shown as a dialog with a subscription greeting message and an OK button.
 */
public class SubscriptionGreetingActivity extends Activity {

	@SuppressWarnings("unused")
	private static final String TAG = "SubscriptionGreetingActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if (Utils.isEinkDevice()) { //TODO: check this for text colors changes
			// The theme has to be set before super.onCreate so that it applies to the window being
			// created.
			setTheme(R.style.EinkActivityDialogTheme);
		}
		super.onCreate(savedInstanceState);
		if(!Utils.isTablet(this)) {
			setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
        }
		setContentView(R.layout.subscription_greeting);
		ActivityAsDialog.setupWindow(this);
		setTitle(R.string.subscription_greet_title);

		TextView messageView = (TextView)findViewById(R.id.subscription_greet_message_view);
		// Html.fromHtml turns the markup in the string resource into styled text.
		messageView.setText(Html.fromHtml(getString(R.string.subscription_greet_message)));

		findViewById(R.id.subscription_greet_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

}
