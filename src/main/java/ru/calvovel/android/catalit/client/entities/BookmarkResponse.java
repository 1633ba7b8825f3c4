/*
 * Turns a lock id and a list of markup selections into one FictionBookMarkup XML string, one
 * Selection element per entry, each carrying an optional Note and an Extract.
 */
package ru.calvovel.android.catalit.client.entities;

import java.util.List;

import ru.calvovel.android.catalit.client.Attrs;
import ru.calvovel.android.catalit.client.CatalitClient;

public final class BookmarkResponse {
	private String lockId;
	private List<MarkupSelection> markupSelectionList;

	public String getLockId() {
		return lockId;
	}

	public void setLockId(String lockId) {
		this.lockId = lockId;
	}

	public List<MarkupSelection> getMarkupSelectionList() {
		return markupSelectionList;
	}

	public void setMarkupSelectionList(List<MarkupSelection> markupSelectionList) {
		this.markupSelectionList = markupSelectionList;
	}

	/**
	 * markupSelectionList must be non-null; lock-id is added only when lockId is set, title only
	 * when non-empty, percent only above zero. The percent part also closes last-update's quote:
	 * percent 40 gives last-update="X" percent="40">, percent 0 gives last-update="X">.
	 */
	public String toXML() {
		String result = "<FictionBookMarkup xmlns=\"http://www.gribuser.ru/xml/fictionbook/2.0/markup\" xmlns:fb=\"http://www.gribuser.ru/xml/fictionbook/2.0\"";
		if (lockId != null)
			result += (" lock-id=\"" + lockId + "\"");
		result += ">";
		for (MarkupSelection selection : markupSelectionList)
			result += "<Selection " + "id=\"" + selection.getId() + "\"" +
					(selection.getTitle().length() > 0 ? " title=\"" + CatalitClient.quoteXML(selection.getTitle()) + "\"" : "") + 
					" group=\"" + String.valueOf(selection.getGroup()) + "\" " + Attrs.SELECTION.getValue() + "=\"" + selection.getSelection() + "\"" +
					" art-id=\"" + selection.getBookId() + "\"" +
					" last-update=\"" + selection.getLastUpdate()
					+ (selection.getPercent() > 0 ? "\" percent=\"" + selection.getPercent() : "") + "\">"
					+ makeNoteParagraphs(selection.getNoteText()) +
					"<Extract " + Attrs.ORIGINAL_LOCATION.getValue() + "=\"" + selection.getOriginalLocation() + "\"" +
					makeSelectionText(selection.getSelectionText()) +
					"/>"
					+ "</Selection>";
		result += "</FictionBookMarkup>";
		return result;
	}

	/**
	 * An empty note yields no Note element; each line becomes a quoted paragraph and a blank line
	 * becomes empty-line, so "a\n\nb" gives <p>a</p><empty-line/><p>b</p>.
	 */
	private String makeNoteParagraphs(String str) {
		if (str.length() == 0)
			return "";
		String[] paragraphs = str.split("\n"); 
		String result = "";
		for (String p : paragraphs)
			if (p.length() == 0)
				result += "<empty-line/>";
			else
				result += "<p>" + CatalitClient.quoteXML(p) + "</p>";
		return "<Note>" + result + "</Note>";
	}
	
	/**
	 * A null text omits the attribute entirely.
	 */
	private String makeSelectionText(String str) {
		if (str == null)
			return "";
		String quoted = CatalitClient.quoteXML(str);
		return (" " + Attrs.SELECTION_TEXT.getValue() + "=\"" + quoted + "\"");
	}
}
