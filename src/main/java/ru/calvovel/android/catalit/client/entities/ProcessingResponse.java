/*
 * A serializable holder of a URL, method, name, order id, term URL and a string parameter map,
 * with a multi-line toString.
 */
package ru.calvovel.android.catalit.client.entities;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class ProcessingResponse implements Serializable {
	private static final long serialVersionUID = -3615319747942611351L;
	public String url;
	public String method;
	public String name;
	public HashMap<String, String> params;
	public String orderId;
	public String termUrl;

	@Override
	public String toString() {
		String res = "url: " + url;
		res += "\nmethod: " + method;
		res += "\nname: " + name;
		res += "\norderId: " + orderId;
		res += "\ntermUrl: " + termUrl;

		// params must be non-null here; each entry adds a "key: value" line after the fixed
		// fields.
		for (Map.Entry<String, String> item : params.entrySet()) {
			res += "\n" + item.getKey() + ": " + item.getValue();
		}

		return res;
	}
}
