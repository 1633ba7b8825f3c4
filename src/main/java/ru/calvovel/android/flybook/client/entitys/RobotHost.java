/*
 * Static helpers that configure the shared CatalitClient from app state. updateHost resolves the
 * host and derives the currency from the stored site, and hasRussianArea reads the same site
 * setting. The class keeps no state of its own; everything lives in the client, the system
 * properties and the preferences.
 */
package ru.calvovel.android.flybook.client.entitys;

import android.content.Context;
import android.preference.PreferenceManager;

import ru.calvovel.android.catalit.client.CatalitClient;
import ru.calvovel.android.flybook.LitresApp;
import ru.calvovel.android.flybook.ui.utils.PrefUtils;
import ru.calvovel.android.flybook.ui.utils.Utils;

/**
 * Points the catalog client at the store host and sets the currency of the chosen site.
 * A host override wins over the store host: the system property "flybook.host", else the default
 * shared preference "flybook_host", each "host[:port]" (for example "127.0.0.1:8080").
 */
public class RobotHost {

	public static final String HOST_PROPERTY = "flybook.host";
	public static final String HOST_PREFERENCE = "flybook_host";

	private static final String STORE_HOST = "robot.calvovel.ru";

	/**
	 * Site 0 (not chosen yet) uses the currency of site 1, as Utils.getSiteCurrency does.
	 */
	public static void updateHost() {
		Context context = LitresApp.getContext();
		CatalitClient client = CatalitClient.getInstance();
		// The host is resolved again on every call, so a changed property or preference takes
		// effect on the next updateHost.
		client.setHost(getHost(context));
		client.setCurrency(Utils.getSiteCurrency(PrefUtils.getSite(context)));
	}

	/**
	 * Site 1 is the Russian site; an unchosen site (0) counts as it.
	 */
	public static boolean hasRussianArea() {
		return PrefUtils.getSite(LitresApp.getContext()) <= 1;
	}

	private static String getHost(Context context) {
		String host = System.getProperty(HOST_PROPERTY);
		// An empty property counts as unset, so the preference is tried next.
		if (host == null || host.length() == 0) {
			host = PreferenceManager.getDefaultSharedPreferences(context).getString(HOST_PREFERENCE, null);
		}
		// The built-in store host is used only when both overrides are null or empty.
		if (host == null || host.length() == 0) {
			host = STORE_HOST;
		}
		return host;
	}
}
