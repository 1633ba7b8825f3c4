/*
 * Declares one callback, scrollViewUp, which tab content implements to scroll its view on request.
 */
package ru.calvovel.android.flybook.ui.interfaces;

public interface ScrolledTabContent {
	void scrollViewUp();
}
