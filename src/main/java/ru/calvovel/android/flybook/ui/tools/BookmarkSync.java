/*
 * Keeps the open book's current reading position, bookmarks and highlights in step with the
 * server's markup selections (group 0, 1 and 5). The public entry points all funnel into
 * startSync, which checks the account and book and then runs one background task per call. The
 * task fetches the server selections, merges them into the local database, records each synced
 * item in LastSyncMap rows and uploads only the groups that differ. A server position that wins is
 * handed back to the activity on the UI thread. An atomic counter tracks how many tasks are still
 * running.
 */
package ru.calvovel.android.flybook.ui.tools;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.calvovel.android.catalit.client.CatalitClient;
import ru.calvovel.android.catalit.client.LogDog;
import ru.calvovel.android.catalit.client.entities.BookmarkResponse;
import ru.calvovel.android.catalit.client.entities.MarkupSelection;
import ru.calvovel.android.catalit.client.exceptions.LitresConnectionException;
import ru.calvovel.android.catalit.client.exceptions.LoginException;
import ru.calvovel.android.catalit.client.exceptions.StoreBookmarkException;
import ru.calvovel.android.flybook.AccountHelper;
import ru.calvovel.android.flybook.R;
import ru.calvovel.android.flybook.client.entitys.LastSyncMap;
import ru.calvovel.android.flybook.client.entitys.StoredBook;
import ru.calvovel.android.flybook.client.entitys.StoredUser;
import ru.calvovel.android.flybook.client.entitys.UserLogin;
import ru.calvovel.android.flybook.litres_book.BookPosition;
import ru.calvovel.android.flybook.litres_book.CalculateLitresBook;
import ru.calvovel.android.flybook.ui.BookViewActivity;
import ru.calvovel.android.flybook.ui.read.Bookmark;
import ru.calvovel.android.flybook.ui.read.Highlight;
import ru.calvovel.android.flybook.ui.utils.DbUtils;
import ru.calvovel.android.flybook.ui.utils.PrefUtils;
import ru.calvovel.android.flybook.ui.utils.Utils;

/**
 *         Данный класс представляет инструмент позволящий синхронизировать с сервером закладки, выделения и текущую позицию
 */
public class BookmarkSync {

	private static final String TAG = "BookmarkSync";
	private BookViewActivity bookViewActivity;
	/**
	 * Book being synced, reread from the activity at every start and read by the running tasks.
	 */
	private StoredBook book;
	private CalculateLitresBook calculateBook;
	/**
	 * Number of started tasks that have not yet reached onPostExecute or onCancelled; atomic
	 * because it is raised on the caller's thread and lowered in task callbacks.
	 */
	private AtomicInteger syncCount;
	
	public BookmarkSync(BookViewActivity bookViewActivity, CalculateLitresBook calculateBook) {
		this.bookViewActivity = bookViewActivity;
		this.calculateBook = calculateBook;
		this.syncCount = new AtomicInteger(0);
	}

	/**
	 * Lets callers see whether any sync task is still pending; a result of zero means none.
	 */
	public int getSyncCount() {
		return syncCount.intValue();
	}

	/**
	 * Full sync started by the user: the local position always wins over the server's, and a
	 * progress dialog is optional.
	 */
	public void syncAllManual(boolean showProgress) {
		startSync(showProgress, true, true, false);
	}
	
	/**
	 * Full background sync where a newer server position may replace the local one, with the
	 * confirm flag passed on only if preferences ask for it.
	 */
	public void syncAll(boolean needUserConfirm) {
		startSync(false, true, false, needUserConfirm);
	}

	/**
	 * Position-only sync that always uploads the local position and never takes the server's.
	 */
	public void syncPositionManual() {
		startSync(false, false, true, false);
	}
	
	/**
	 * Position-only sync where a newer server position may win, with confirmation taken from
	 * preferences.
	 */
	public void syncPosition() {
		startSync(false, false, false, true);
	}
	
	/**
	 * Silently does nothing when the user is not signed in or the activity has no book entity, so
	 * no task starts and the counter is untouched.
	 */
	private void startSync(boolean showProgress, boolean syncAll, boolean forceSaveCurrentPosition, boolean needUserConfirmNewPosition) {
		if (!AccountHelper.getInstance(bookViewActivity).isAuthenticated()) {
			LogDog.logDebug(TAG, "ignore sync because user not authorized");
			
			return;
		}
		
		book = bookViewActivity.getBookEntity();
		if (book == null) {
			LogDog.logDebug(TAG, "ignore sync because book is null");
			
			return;
		}
		
		// Confirmation is requested only when the caller asks for it and the preference allows it;
		// otherwise it is false.
		boolean needUserConfirm = needUserConfirmNewPosition ? PrefUtils.needUserConfrimForPosition(bookViewActivity) : needUserConfirmNewPosition;
		// Counted before execute so getSyncCount already covers the task while it is queued;
		// exactly one of onPostExecute or onCancelled lowers it again.
		incrementSyncCount();
		
		new SyncBookmarksAsyncTask(showProgress, syncAll, forceSaveCurrentPosition, needUserConfirm).execute();
	}

	private void incrementSyncCount() {
		syncCount.incrementAndGet();
	}

	private void decrementSyncCount() {
		syncCount.decrementAndGet();
	}

	/**
	 * One sync run: network and database work in doInBackground, with dialog, toast and position
	 * update on the UI thread. Errors cancel the task so that onCancelled replaces onPostExecute.
	 */
	private class SyncBookmarksAsyncTask extends AsyncTask<Void, Void, Void> {
		private ProgressDialog progressDialog;
		/**
		 * Set only when the server holds a newer position that should replace the local one;
		 * onPostExecute then applies newBookPosition with its server time.
		 */
		private boolean hasNewPosition;
		private BookPosition newBookPosition;
		private long newBookPositionTime;
		/**
		 * True for a full sync of all three groups, false for the current position only.
		 */
		private boolean syncAll;
		/**
		 * Message of the last caught exception, shown as a toast only when a progress dialog was
		 * displayed.
		 */
		private String errorMessage;
		private boolean showProgress;
        private boolean forceSaveCurrentPosition;
        /**
         * Passed on to the activity with the new position so it can ask the user before jumping.
         */
        private boolean needUserConfirmNewPosition;
		
		public SyncBookmarksAsyncTask(boolean showProgress, boolean syncAll, boolean forceSaveCurrentPosition, boolean needUserConfirmNewPosition) {
			this.showProgress = showProgress;
			this.syncAll = syncAll;
            this.forceSaveCurrentPosition = forceSaveCurrentPosition;
            this.needUserConfirmNewPosition = needUserConfirmNewPosition;
		}
		
		/**
		 * The dialog is not cancelable, so the user waits for the task to finish or fail.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			if (showProgress) {
				progressDialog = new ProgressDialog(bookViewActivity);
				progressDialog.setCancelable(false);
				progressDialog.setMessage(bookViewActivity.getString(R.string.loading));
				progressDialog.show();
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// Books with an empty server id are skipped, so the task ends normally without
				// contacting the server.
				if (book.getBookId().length() > 0)
					sync();
			} catch (LitresConnectionException e) {
				LogDog.logError(TAG, "SyncBookmarksAsyncTask exception", e);
				errorMessage = e.getMessage();
				cancel(false);
			} catch (LoginException e) {
				try {
					StoredUser storedUser = DbUtils.getUser();
					UserLogin userLogin = AccountHelper.compareDbUser(storedUser);
					AccountHelper.getInstance(bookViewActivity).tryAuthenticate(bookViewActivity, userLogin.getLogin(), userLogin.getPassword());
					sync();
				} catch (LitresConnectionException e1) {
					LogDog.logError(TAG, "SyncBookmarksAsyncTask exception", e1);
					errorMessage = e1.getMessage();
					cancel(false);
				} catch (LoginException e1) {
					LogDog.logError(TAG, "SyncBookmarksAsyncTask exception", e1);
					errorMessage = e1.getMessage();
					AccountHelper.getInstance(bookViewActivity).logout();
					cancel(false);
				} catch (StoreBookmarkException e1) {
					LogDog.logError(TAG, "SyncBookmarksAsyncTask exception", e1);
					errorMessage = e1.getMessage();
					cancel(false);
				}
			} catch (StoreBookmarkException e) {
				LogDog.logError(TAG, "SyncBookmarksAsyncTask exception", e);
				errorMessage = e.getMessage();
				cancel(false);
			}
			
			return null;
		}
		
		/**
		 * Runs only if the task was not cancelled. A server position found during sync is applied
		 * here because the activity must be updated on the UI thread.
		 */
		@Override
		protected void onPostExecute(Void result) {
			if (showProgress)
				progressDialog.dismiss();
			
			if (hasNewPosition)
				bookViewActivity.updateBookPosition(newBookPosition, newBookPositionTime, needUserConfirmNewPosition);
			
			decrementSyncCount();
		}
		
		/**
		 * Runs instead of onPostExecute after cancel(false), so the counter is decremented here
		 * too and never twice.
		 */
		@Override
		protected void onCancelled() {
			super.onCancelled();
			
			if (showProgress) {
				progressDialog.dismiss();
				Toast.makeText(bookViewActivity, errorMessage, Toast.LENGTH_SHORT).show();
			}
			
			decrementSyncCount();
		}
		
		/**
		 * Picks the full or position-only path from the flag fixed at construction.
		 */
		private void sync() throws LitresConnectionException, LoginException, StoreBookmarkException {
			if (syncAll)
				syncAll();
			else
				syncPosition();
		}
		
		/**
		 * Fetches every server selection for the book, then adds missing server bookmarks and
		 * highlights locally and removes local ones the server dropped. It decides which groups to
		 * upload in updateAction and saves them in one call with the lock id from the fetch.
		 */
		private void syncAll() throws LitresConnectionException, LoginException, StoreBookmarkException {
			if (!AccountHelper.getInstance(bookViewActivity).isAuthenticated())
				return;

			BookmarkResponse bookmarkResponse = CatalitClient.getInstance().getBookmarks(bookViewActivity, AccountHelper.getInstance(bookViewActivity).getSessionUser().getSid(), book.getBookId(), true);
			List<MarkupSelection> markupSelectionList = bookmarkResponse.getMarkupSelectionList();
			EnumSet<BookMarkType> updateAction = EnumSet.noneOf(BookMarkType.class);
			List<BookPosition> serverBookmarkPositions = new ArrayList<BookPosition>();
			List<Highlight> serverHighlights = new ArrayList<Highlight>();
			// Selections the user deleted locally since the last sync; when the server still has
			// one of them it is not restored, and its group is uploaded again instead.
			List<LastSyncMap> deletedSyncMaps = DbUtils.getDeletedSyncMaps(book.getId());
			List<String> deletedSelections = new ArrayList<String>();
			for (LastSyncMap syncSelection : deletedSyncMaps) {
				deletedSelections	.add(syncSelection.getSelection());
			}
			
			// Stays true unless the server already has the local position or holds a newer one
			// that wins; when no group-0 selection arrives at all, the local position is uploaded.
			boolean updateServerPosition = true;
			// Every valid server bookmark and highlight pointer, used afterwards by cleanBookmarks
			// to find local items the server no longer lists.
			List<String> selectionPointerList = new ArrayList<String>();
			for (MarkupSelection selection : markupSelectionList) {
				String selectionPointer = selection.getSelection();
				// A pointer yields one position for a point or two for a range; empty lists or
				// unresolved (null) positions are skipped.
				List<BookPosition> positions = extractSelection(selectionPointer);
				if (!((positions.size() == 1 && positions.get(0) != null)
						|| (positions.size() == 2 && positions.get(0) != null && positions.get(1) != null))) {
					continue;
				}
				
				long selectionTime = Utils.xsDateTimeToMillis(selection.getLastUpdate());
				if (selection.getGroup() == 0) {
					BookPosition serverPosition = positions.get(0);
					BookPosition localPosition = new BookPosition(book.getParagraph(), book.getOffset());
					// Example: local time 1000 and server time 2000 with no forced save adopt the
					// server position and skip the upload. With a forced save, or with a local
					// time of 3000, the local position is uploaded instead.
					if (localPosition.equals(serverPosition)) {
						updateServerPosition = false;
					} else {
						if (book.getCurrentPositionTime() < selectionTime
							&& !localPosition.equals(serverPosition)
							&& !forceSaveCurrentPosition) {
							updateServerPosition = false;
							
							hasNewPosition = true;
							newBookPosition = positions.get(0);
							newBookPositionTime = selectionTime;
						}
					}	

				} else if (1 == selection.getGroup()) {
					// Group 1 entries must be single points; a range in this group is ignored.
					if (positions.size() == 1) {
						serverBookmarkPositions.add(positions.get(0));
						selectionPointerList.add(selectionPointer);
							
						// An entry the user already deleted locally is not re-added. Flagging
						// BOOKMARKS resends the local list without it.
						if (deletedSelections.contains(selectionPointer))
							updateAction.add(BookMarkType.BOOKMARKS);
						else {
							addBookmarkGroup(selectionPointer, positions.get(0), selection);
						}
					}
				} else if (5 == selection.getGroup()) {
					// Highlights need a start and an end; single points in group 5 are ignored.
					if (positions.size() == 2) {
						// Built only for comparison in haveNotSyncedHighlights, so text and book
						// id are placeholders while the note and server time are real.
						Highlight highlight = new Highlight(positions.get(0), positions.get(1), "", selection.getNoteText(), 0L);
						highlight.setTimestamp(selectionTime);
						serverHighlights.add(highlight);
						
						selectionPointerList.add(selectionPointer);
							
						if (deletedSelections.contains(selectionPointer))
							updateAction.add(BookMarkType.HIGHLIGHTS);
						else {
							addHighlightGroup(selectionPointer, positions, selection);
						}
					}
				}
			}

			// Must run after the loop, once the full list of server pointers is known.
			cleanBookmarks(selectionPointerList);
			
			// Any local bookmark whose position the server lacks forces the whole bookmark group
			// to be uploaded.
			if (haveNotSyncedBookmarks(serverBookmarkPositions))
				updateAction.add(BookMarkType.BOOKMARKS);
			
			if (haveNotSyncedHighlights(serverHighlights))
				updateAction.add(BookMarkType.HIGHLIGHTS);
			
			if (updateServerPosition) 
				updateAction.add(BookMarkType.CURRENT_POSITION);
				
			
			// Authentication is checked again because the account may have been logged out while
			// the data was fetched.
			if (AccountHelper.getInstance(bookViewActivity).isAuthenticated()
					&& book.getBookId().length() > 0
					&& !updateAction.isEmpty()) {
				String sid = AccountHelper.getInstance(bookViewActivity).getSessionUser().getSid();
				List<MarkupSelection> list = new ArrayList<MarkupSelection>();
				
				if (updateAction.contains(BookMarkType.BOOKMARKS))
					makeBookmarkSelection(list);
				
				if (updateAction.contains(BookMarkType.CURRENT_POSITION))
					makeCurrentPositionSelection(list);
				
				if (updateAction.contains(BookMarkType.HIGHLIGHTS))
					makeHighlightSelection(list);
				
				// Group numbers match those read above: 0 is the position, 1 bookmarks, 5
				// highlights. Only the groups being sent are listed.
				List<Integer> groups = new ArrayList<Integer>();
				if (updateAction.contains(BookMarkType.CURRENT_POSITION))
					groups.add(0);
				
				if (updateAction.contains(BookMarkType.BOOKMARKS))
					groups.add(1);
				
				if (updateAction.contains(BookMarkType.HIGHLIGHTS))
					groups.add(5);

				// The lock id obtained with the fetch is sent back with the save.
				CatalitClient.getInstance().saveBookmarks(bookViewActivity, list, book.getBookId(), bookmarkResponse.getLockId(), groups, sid);
			}
		}

		/**
		 * Reads only group 0 from the server and uses the same win rule as syncAll, then uploads
		 * the local position unless the server already has it or wins.
		 */
		private void syncPosition() throws LitresConnectionException, LoginException, StoreBookmarkException {
			// Used for both the request and the save, so only group 0 is touched on the server.
			ArrayList<Integer> filter = new ArrayList<Integer>(1);
			filter.add(0);
			BookmarkResponse bookmarkResponse = CatalitClient.getInstance().getBookmarks(bookViewActivity, AccountHelper.getInstance(bookViewActivity).getSessionUser().getSid(), book.getBookId(), true, filter);
			List<MarkupSelection> markupSelectionList = bookmarkResponse.getMarkupSelectionList();
			
			boolean updateServerPosition = true;
			for (MarkupSelection selection : markupSelectionList) {
				String selectionPointer = selection.getSelection();
				List<BookPosition> positions = extractSelection(selectionPointer);
				// A position must be one resolved point; anything else is skipped.
				if ((positions.size() != 1 || positions.get(0) == null)) {
					continue;
				}
				
				long selectionTime = Utils.xsDateTimeToMillis(selection.getLastUpdate());
				if (selection.getGroup() != 0) {
					continue;
				}
				
				BookPosition serverPosition = positions.get(0);
				BookPosition localPosition = new BookPosition(book.getParagraph(), book.getOffset());
				if (localPosition.equals(serverPosition)) {
					updateServerPosition = false;
				} else {
					if (book.getCurrentPositionTime() < selectionTime
						&& !localPosition.equals(serverPosition)
						&& !forceSaveCurrentPosition) {
						updateServerPosition = false;
						
						hasNewPosition = true;
						newBookPosition = positions.get(0);
						newBookPositionTime = selectionTime;
					}
				}
				
				// Only the first valid group-0 selection is considered.
				break;
			}
			
			
			if (AccountHelper.getInstance(bookViewActivity).isAuthenticated()
					&& book.getBookId().length() > 0
					&& updateServerPosition) {
				String sid = AccountHelper.getInstance(bookViewActivity).getSessionUser().getSid();
				List<MarkupSelection> list = new ArrayList<MarkupSelection>();
				
				makeCurrentPositionSelection(list);

				CatalitClient.getInstance().saveBookmarks(bookViewActivity, list, book.getBookId(), bookmarkResponse.getLockId(), filter, sid);
			}
		}

		/**
		 * Adds a server bookmark locally unless one already sits at the same paragraph and offset.
		 * The server time becomes the bookmark timestamp, and a LastSyncMap row ties the new
		 * bookmark id to the server pointer.
		 */
		private void addBookmarkGroup(String selection, BookPosition selectionPosition, MarkupSelection markupSelection) {
			List<Bookmark> bookmarkList = DbUtils.getBookmarksByBookId(book.getId());
			boolean found = false;
			for (Bookmark bookmark : bookmarkList) {
				if (bookmark.getParagraph() == selectionPosition.getParagraph() 
						&& bookmark.getOffset() == selectionPosition.getOffset()) {
					found = true;
					break;
				}
			}
			
			if (!found) {
				Bookmark selectionBookmark = new Bookmark(selectionPosition.getParagraph()
						, selectionPosition.getOffset()
						, markupSelection.getTitle()
						, markupSelection.getSelectionText()
						, book.getHubId()
						, book.getId());
				
				long selectionTime = Utils.xsDateTimeToMillis(markupSelection.getLastUpdate());
				selectionBookmark.setTimestamp(selectionTime);
				DbUtils.saveBookmark(selectionBookmark);
				
				LastSyncMap lastSyncMap = new LastSyncMap();
				lastSyncMap.setBookId(book.getId());
				lastSyncMap.setBookmarkId(selectionBookmark.getId());
				lastSyncMap.setSelection(selection);
				lastSyncMap.setLastUpdate(Utils.getXSDateTime(selectionBookmark.getTimestamp()));
				lastSyncMap.setGroup(1);
				lastSyncMap.setDeleted(false);

				DbUtils.saveLastSyncMap(lastSyncMap);
			}
		}

		/**
		 * Same as addBookmarkGroup for highlights: a match needs equal start and end positions,
		 * and a new one keeps the server text, note and time.
		 */
		private void addHighlightGroup(String selection, List<BookPosition> selectionPositions, MarkupSelection markupSelection) {
			if (selectionPositions.size() == 2) {
				List<Highlight> highlightList = DbUtils.getHighlightsByBookId(book.getId());
				boolean found = false;
				for (Highlight highlight : highlightList) {
					if (highlight.getStartPosition().equals(selectionPositions.get(0)) 
							&& highlight.getEndPosition().equals(selectionPositions.get(1))) {
						found = true;
						break;
					}
				}
				
				if (!found) {
					Highlight selectionHighlight = new Highlight(selectionPositions.get(0)
							, selectionPositions.get(1)
							, markupSelection.getSelectionText()
							, markupSelection.getNoteText()
							, book.getId());
					
					long selectionTime = Utils.xsDateTimeToMillis(markupSelection.getLastUpdate());
					selectionHighlight.setTimestamp(selectionTime);
					DbUtils.saveHighlight(selectionHighlight);
					
					LastSyncMap lastSyncMap = new LastSyncMap();
					lastSyncMap.setBookId(book.getId());
					lastSyncMap.setHighlightId(selectionHighlight.getId());
					lastSyncMap.setSelection(selection);
					lastSyncMap.setLastUpdate(Utils.getXSDateTime(selectionHighlight.getTimestamp()));
					lastSyncMap.setGroup(5);
					lastSyncMap.setDeleted(false);

					DbUtils.saveLastSyncMap(lastSyncMap);
				}
			}
		}

		/**
		 * Returns true as soon as one local bookmark position is missing from the server list;
		 * false when there are no local bookmarks.
		 */
		private boolean haveNotSyncedBookmarks(List<BookPosition> selectionPositions) {
			List<Bookmark> bookmarkList = DbUtils.getBookmarksByBookId(book.getId());
			for (Bookmark bookmark : bookmarkList) {
				if (!selectionPositions.contains(new BookPosition(bookmark.getParagraph(), bookmark.getOffset())))
					return true;
			}
			
			return false;
		}
		
		/**
		 * A local highlight counts as synced when the server has the same range with an equal or
		 * newer time; a newer server copy first overwrites the local note and timestamp. A local
		 * highlight with no match, or with only an older server copy, returns true.
		 */
		private boolean haveNotSyncedHighlights(List<Highlight> serverHighlightList) {
			List<Highlight> highlightList = DbUtils.getHighlightsByBookId(book.getId());
			for (Highlight highlight : highlightList) {
				boolean found = false;
				for (Highlight serverHighlight : serverHighlightList) {
					// Drops milliseconds before comparing with the server time, e.g. 1700000123456
					// becomes 1700000123000.
					long localTimestamp = highlight.getTimestamp() / 1000L * 1000L;
					if (serverHighlight.getStartPosition().equals(highlight.getStartPosition())
							&& serverHighlight.getEndPosition().equals(highlight.getEndPosition())
							&& serverHighlight.getTimestamp() > localTimestamp) {
						highlight.setTimestamp(serverHighlight.getTimestamp());
						highlight.setUserNote(serverHighlight.getUserNote());
						DbUtils.updateHighlight(highlight);

						found = true;

						break;
					} else if (serverHighlight.getStartPosition().equals(highlight.getStartPosition())
							&& serverHighlight.getEndPosition().equals(highlight.getEndPosition())
							&& serverHighlight.getTimestamp().equals(localTimestamp)) {
						found = true;

						break;
					}
				}

				if (!found)
					return true;
			}

			return false;
		}

		/**
		 * Deletes local bookmarks and highlights that were synced before (non-deleted LastSyncMap
		 * rows) but whose pointer the server no longer returns. Position rows (group 0) are left
		 * alone.
		 */
		private void cleanBookmarks(List<String> syncSelections) {
			List<LastSyncMap> syncMapList = DbUtils.getNotDeletedSyncMaps(book.getId());
			for (LastSyncMap syncMap : syncMapList) {
				if (!syncSelections.contains(syncMap.getSelection())) {
					if (syncMap.getGroup() == 1) {
						DbUtils.deleteBookmark(syncMap.getBookmarkId(), true);
					} else if (syncMap.getGroup() == 5) {
						DbUtils.deleteHighlight(syncMap.getHighlightId(), true);
					}
				}
			}
		}

		/**
		 * Replaces every group-1 LastSyncMap row with fresh ones and adds one selection per local
		 * bookmark to the upload list.
		 */
		private void makeBookmarkSelection(List<MarkupSelection> list) {
			DbUtils.deleteLastSyncMap(book.getId(), 1);
			List<Bookmark> bookmarkList = DbUtils.getBookmarksByBookId(book.getId());
			if (bookmarkList.isEmpty())
				return;

			for (Bookmark bookmark : bookmarkList) {
				MarkupSelection selection = new MarkupSelection();
				String pointer = calculateBook.getFb2Pointer(new BookPosition(bookmark.getParagraph(), bookmark.getOffset()));
				// The limit of 2 splits at the first dot only, e.g. "a.b.c" gives "a" and "b.c";
				// the part before the dot becomes the original location. Pointers without a dot
				// are not sent.
				String[] result = pointer.split("\\.", 2);
				if (result.length > 1) {
					String selectionPointer = "fb2#xpointer(point(" + pointer + "))";
					selection.setSelection(selectionPointer);
					selection.setOriginalLocation("fb2#xpointer(" + result[0] +")");
					selection.setBookId(book.getBookId());
					selection.setTitle(bookmark.getTitle());
					selection.setSelectionText(bookmark.getText());
					selection.setGroup(1);
					
					String lastUpdate = Utils.getXSDateTime(bookmark.getTimestamp());
					selection.setLastUpdate(lastUpdate);

					list.add(selection);
					
					// Records the exact pointer and time sent, so the next sync can tell
					// server-side removals and local deletions apart.
					LastSyncMap lastSyncMap = new LastSyncMap(book.getId(), bookmark.getId(), null, selectionPointer, lastUpdate, 1);
					DbUtils.saveLastSyncMap(lastSyncMap);
				}
			}
		}

		/**
		 * Highlight counterpart of makeBookmarkSelection for group 5, with the user note carried
		 * along.
		 */
		private void makeHighlightSelection(List<MarkupSelection> list) {
			DbUtils.deleteLastSyncMap(book.getId(), 5);
			List<Highlight> highlightList = DbUtils.getHighlightsByBookId(book.getId());
			if (highlightList.isEmpty())
				return;
			
			for (Highlight highlight : highlightList) {
				MarkupSelection selection = new MarkupSelection();
				String startPointer = calculateBook.getFb2Pointer(highlight.getStartPosition());
				String endPointer = calculateBook.getFb2Pointer(highlight.getEndPosition());
				String[] startResult = startPointer.split("\\.", 2);
				String[] endResult = endPointer.split("\\.", 2);
				// Both ends must contain a dot, or the highlight is not uploaded.
				if (startResult.length > 1 && endResult.length > 1) {
					// Same point/range-to form that extractSelection parses back into two
					// positions.
					String selectionPointer = "fb2#xpointer(point(" + startPointer + ")/range-to(point(" + endPointer + ")))";
					selection.setSelection(selectionPointer);
					selection.setOriginalLocation("fb2#xpointer(" + startResult[0] + ")");
					selection.setBookId(book.getBookId());
					selection.setSelectionText(highlight.getText());
					selection.setGroup(5);
					
					String lastUpdate = Utils.getXSDateTime(highlight.getTimestamp());
					selection.setLastUpdate(lastUpdate);

					selection.setNoteText(highlight.getUserNote());

					list.add(selection);
					
					LastSyncMap lastSyncMap = new LastSyncMap(book.getId(), null, highlight.getId(), selectionPointer, lastUpdate, 5);
					DbUtils.saveLastSyncMap(lastSyncMap);
				}
			}
		}

	    /**
	     * Turns a server pointer into positions: a range gives two, a single point one, any other
	     * text an empty list. Positions come from calculateBook and may be null when a pointer
	     * does not resolve.
	     */
	    private List<BookPosition> extractSelection(String selection) {
	    	List<BookPosition> position = new ArrayList<BookPosition>();
	    	
	    	Pattern pRange = Pattern.compile("fb2#xpointer\\(point\\(([^)]+)\\)/range-to\\(point\\(([^)]+)");
	    	Pattern pPoint = Pattern.compile("fb2#xpointer\\(point\\(([^)]+)");
	    	
	    	Matcher mRange = pRange.matcher(selection);
	    	Matcher mPoint = pPoint.matcher(selection);
	    	
	    	// The range pattern is tried first because the point pattern also matches the start of
	    	// a range string.
	    	if (mRange.find()) {
	    		position.add(calculateBook.getBookPositionByPointer(mRange.group(1)));
	    		position.add(calculateBook.getBookPositionByPointer(mRange.group(2)));
	    	} else if (mPoint.find()) {
	    		position.add(calculateBook.getBookPositionByPointer(mPoint.group(1)));
	    	} 
	    	
	    	return position;
	    }

		/**
		 * Builds the group-0 selection for the book's paragraph and offset, with reading percent
		 * and local position time. It also replaces the stored group-0 LastSyncMap row.
		 */
		private void makeCurrentPositionSelection(List<MarkupSelection> list) {
			DbUtils.deleteLastSyncMap(book.getId(), 0);
			String pointer = calculateBook.getFb2Pointer(new BookPosition(book.getParagraph(), book.getOffset()));
			// An empty pointer falls back to the least pointer plus ".0", which always contains a
			// dot, so a position is still sent.
			if (pointer.length() == 0)
				pointer = calculateBook.getLeastFb2Pointer() + ".0";
			String[] result = pointer.split("\\.", 2);
			if (result.length > 1) {
				MarkupSelection curPositionSelection = new MarkupSelection();
				
				String selectionPointer = "fb2#xpointer(point(" + pointer + "))";
				curPositionSelection.setSelection(selectionPointer);
				curPositionSelection.setOriginalLocation("fb2#xpointer(" + result[0] + ")");
				curPositionSelection.setBookId(book.getBookId());
				curPositionSelection.setGroup(0);
				
				// For example, paragraph 50 of 200 gives 25. Paragraph 0 gives 0.
				int progress = (int) Math.round(book.getParagraph() / (double)calculateBook.getParagraphCountBeforeNotes() * 100);
				curPositionSelection.setPercent(progress);
				
				String lastUpdate = Utils.getXSDateTime(book.getCurrentPositionTime());
				curPositionSelection.setLastUpdate(lastUpdate);
				list.add(curPositionSelection);

				// Neither a bookmark nor a highlight id is stored for group 0, so cleanBookmarks
				// ignores this row.
				LastSyncMap lastSyncMap = new LastSyncMap(book.getId(), null, null, selectionPointer, lastUpdate, 0);
				DbUtils.saveLastSyncMap(lastSyncMap);
			}
		}
	}

	/**
	 * Groups a full sync may upload; syncAll maps them to server group numbers 0, 1 and 5.
	 */
	public enum BookMarkType {
	    CURRENT_POSITION,
	    BOOKMARKS,
	    HIGHLIGHTS
	}

}
