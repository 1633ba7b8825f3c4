/*
 * Sends a review for one book, identified by its hub id, through the Catalit client without
 * blocking the UI. The shared review dialog calls addReview with a filled Review, which starts a
 * fresh AddReviewAsyncTask. Its progress dialog and disabled send button bracket a worker-thread
 * call that posts the review under the current session id. Errors store their message and cancel
 * the task, so onCancelled shows a long toast in place of the success toast. A rejected session
 * gets one re-login and resend.
 */
package ru.calvovel.android.flybook.ui.dialogs;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.widget.Toast;

import ru.calvovel.android.catalit.client.CatalitClient;
import ru.calvovel.android.catalit.client.entities.Review;
import ru.calvovel.android.catalit.client.exceptions.AddReviewException;
import ru.calvovel.android.catalit.client.exceptions.LitresConnectionException;
import ru.calvovel.android.catalit.client.exceptions.LoginException;
import ru.calvovel.android.flybook.AccountHelper;
import ru.calvovel.android.flybook.R;
import ru.calvovel.android.flybook.client.entitys.StoredUser;
import ru.calvovel.android.flybook.client.entitys.UserLogin;
import ru.calvovel.android.flybook.ui.utils.DbUtils;

/**
 * Allows to add review to book
 */
public class BookReviewAddDialog extends AbstractAddReviewDialog {

    /**
     * Passed unchanged to addReviewToBook as the book's id.
     */
    protected Long bookHubId;

    public BookReviewAddDialog(Context ctx, Long bookHubId) {
        super(ctx);
        this.bookHubId = bookHubId;
    }

    @Override
    protected void addReview(Review review) {
        new AddReviewAsyncTask().execute(review);
    }

    private class AddReviewAsyncTask extends AsyncTask<Review, Void, Void>{

        private String errorMessage;
        private ProgressDialog progressDialog;
        /**
         * Guards the re-login path so it runs at most once per task.
         */
        private boolean resent;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = ProgressDialog.show(context, context.getString(R.string.send_review),
                    context.getString(R.string.loading));
            // A user cancel stops the task without interrupting the call in progress and closes
            // the review dialog at once.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    AddReviewAsyncTask.this.cancel(false);
                    dialog.dismiss();
                }
            });
            addReviewButton.setEnabled(false);
        }

        @Override
        protected Void doInBackground(Review... params) {
            // Errors are reported only through errorMessage and cancel, so this always returns
            // null.
            addReview(params[0]);
            return null;
        }

        @Override
        protected void onCancelled() {
            progressDialog.dismiss();
            // A null or empty message means a user cancel or an exception without text, and then
            // no toast is shown.
            if(errorMessage != null && !errorMessage.equals(""))
                Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show();
            addReviewButton.setEnabled(true);
        }

        @Override
        protected void onPostExecute(Void res) {
            // Reached only if nothing cancelled the task: both dialogs close and the send button
            // is re-enabled for later use.
            progressDialog.dismiss();
            dialog.dismiss();
            Toast.makeText(context, R.string.comment_sent, Toast.LENGTH_LONG).show();
            addReviewButton.setEnabled(true);
        }

        private void addReview(Review review){
            try {
                CatalitClient.getInstance().addReviewToBook(context, AccountHelper.getInstance(context).getSessionUser().getSid(), bookHubId, review);
            } catch (LitresConnectionException e) {
                errorMessage = e.getMessage();
                cancel(false);
            } catch (AddReviewException e) {
                errorMessage = e.getMessage();
                cancel(false);
            } catch (LoginException e) {
                // Re-login with stored credentials, then resend once. A repeated LoginException
                // from the resend ends the task with its message.
                if (resent) {
                    errorMessage = e.getMessage();
                    cancel(false);
                    return;
                }
                resent = true;
                try {
                    // Credentials come from the stored user record and are turned into a login and
                    // password by AccountHelper.compareDbUser before a new authentication.
                    StoredUser dbUser = DbUtils.getUser();
                    UserLogin login = AccountHelper.compareDbUser(dbUser);
                    AccountHelper.getInstance(context).tryAuthenticate(context, login.getLogin(), login.getPassword());
                    addReview(review);
                } catch (LitresConnectionException e1) {
                    errorMessage = e1.getMessage();
                    cancel(false);
                } catch (LoginException e1) {
                    errorMessage = e1.getMessage();
                    //если  ошибка при связи с сервером, то не сбрасываем сессию пользователя
                    AccountHelper.getInstance(context).logout();
                    cancel(false);
                }
            }
        }
    }
}
