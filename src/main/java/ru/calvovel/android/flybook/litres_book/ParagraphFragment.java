/*
 * A run of paragraph text that shares one type code, with an optional link target.
 */
package ru.calvovel.android.flybook.litres_book;

/**
 * Helper class - a paragraph fragment
 */
public final class ParagraphFragment {
	public final static int FRAGMENT_TYPE_NORMAL = 0;
	public final static int FRAGMENT_TYPE_EMPHASIS = 1;
	public final static int FRAGMENT_TYPE_STRONG = 2;
	public final static int FRAGMENT_TYPE_NOTE = 4;
	public final static int FRAGMENT_TYPE_LINK = 8;

	public int type;
	public String text;
	public String href;

	
	/**
	 * Turns newlines, tabs and no-break spaces into spaces and collapses repeated spaces, so "a",
	 * two newlines, a space and "b" become "a b"; with first set, one leading space is also
	 * dropped. The three-argument constructor keeps text as given and only replaces null with an
	 * empty string.
	 */
	public ParagraphFragment(int type, String text, String href, boolean first) {
		this.type = type;
		if (text != null) {
			String s = text;
			s = s.replace('\n', ' ').replace('\t', ' ').replace('\u00A0', ' ');
			while (s.indexOf("  ") != -1) {
				s = s.replace("  ", " ");
			}
			if (first && s.length()>0 && s.charAt(0) == ' ') {
				s = s.substring(1);
			}
			this.text = s;
		} else {
			this.text = "";
		}
		this.href = href;
	}

	public ParagraphFragment(int type, String text, String href) {
		this.type = type;
		this.text = text == null ? "" : text;
		this.href = href;
	}

	public int length() {
		return text.length();
	}
}
