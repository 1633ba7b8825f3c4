/*
 * Switches the app to catalog site 1 in four steps: it stores the site in preferences, refreshes
 * the robot host, sets the client's currency to that site's currency and forces a new push
 * registration.
 */
package ru.calvovel.android.flybook.ui.tools;

import android.content.Context;

import ru.calvovel.android.catalit.client.CatalitClient;
import ru.calvovel.android.flybook.client.entitys.RobotHost;
import ru.calvovel.android.flybook.gcm.GCMHelper;
import ru.calvovel.android.flybook.ui.utils.PrefUtils;
import ru.calvovel.android.flybook.ui.utils.Utils;

public class SetupCatalog {

	private static final String TAG = "SetupCatalog";
	
	public static void setup(Context context) {
		PrefUtils.setSite(context, 1);
		
		RobotHost.updateHost();
		    	
    	CatalitClient.getInstance().setCurrency(Utils.getSiteCurrency(1));
    	
		GCMHelper.getInstance(context).registerForce();
	}

}
