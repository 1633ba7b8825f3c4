/*
 * Names two page flipping modes: CURL and SLIDE.
 */
package ru.calvovel.android.flybook.ui.widgets;

public enum PageFlippingMode {CURL, SLIDE}
