/*
 * Sends a review for one author, identified by its id string, through the Catalit client in the
 * background. A click in the shared review dialog calls addReview, which starts a new
 * AddReviewAsyncTask. That task shows a cancelable progress dialog, disables the send button and
 * posts the review with the session id on a worker thread. On failure it records a message and
 * cancels itself, so onCancelled shows the message instead of the success path.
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

public class AuthorReviewAddDialog extends AbstractAddReviewDialog{
    private String authorId;

    public AuthorReviewAddDialog(Context ctx, String authorId) {
        super(ctx);
        this.authorId = authorId;
    }

    @Override
    protected void addReview(Review review) {
        new AddReviewAsyncTask().execute(review);
    }

    /**
     * Single-use task; each send creates a new one, so errorMessage and resent start fresh for
     * every attempt.
     */
    private class AddReviewAsyncTask extends AsyncTask<Review, Void, Void>{

        private String errorMessage;
        private ProgressDialog progressDialog;
        /**
         * Set after the first login retry so that a second LoginException is reported rather than
         * retried again.
         */
        private boolean resent;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = ProgressDialog.show(context, context.getString(R.string.send_review),
                    context.getString(R.string.loading));
            // Cancelling the progress dialog cancels the task without interrupting the running
            // request and closes the review dialog; onCancelled runs once the background call
            // returns.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    AddReviewAsyncTask.this.cancel(false);
                    dialog.dismiss();
                }
            });
            // Disabled so repeated clicks cannot start parallel sends; both onCancelled and
            // onPostExecute enable it again.
            addReviewButton.setEnabled(false);
        }

        @Override
        protected Void doInBackground(Review... params) {
            addReview(params[0]);
            return null;
        }

        @Override
        protected void onCancelled() {
            // Runs instead of onPostExecute when cancel was called, whether by an error in
            // addReview or by the user; a user cancel leaves errorMessage null, so no toast
            // appears.
            progressDialog.dismiss();
            if(errorMessage != null && errorMessage.length()>0)
                Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show();
            addReviewButton.setEnabled(true);
        }

        @Override
        protected void onPostExecute(Void res) {
            progressDialog.dismiss();
            dialog.dismiss();
            Toast.makeText(context, R.string.comment_sent, Toast.LENGTH_SHORT).show();
            addReviewButton.setEnabled(true);
        }

        /**
         * Runs on the worker thread inside doInBackground.
         */
        private void addReview(Review review){
            try {
                CatalitClient.getInstance().addReviewToAuthor(context, AccountHelper.getInstance(context).getSessionUser().getSid(), authorId, review);
            } catch (LitresConnectionException e) {
                errorMessage = e.getMessage();
                cancel(false);
            } catch (AddReviewException e) {
                errorMessage = e.getMessage();
                cancel(false);
            } catch (LoginException e) {
                // On an expired or rejected session, log in again with the stored credentials and
                // resend the same review once. A LoginException from the resend ends the task.
                if (resent) {
                    errorMessage = e.getMessage();
                    cancel(false);
                    return;
                }
                resent = true;
                try {
                    StoredUser dbUser = DbUtils.getUser();
                    UserLogin login = AccountHelper.compareDbUser(dbUser);
                    AccountHelper.getInstance(context).tryAuthenticate(context, login.getLogin(), login.getPassword());
                    // Recursive resend with the refreshed session; because resent is now true,
                    // this goes at most one level deep.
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
