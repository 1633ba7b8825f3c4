/*
 * Reads how many items remain in the partner's collection for the logged-in user and reports the
 * count to an optional listener, with a progress dialog shown meanwhile. The partner comes from
 * PartnerHelper and the session id from AccountHelper. An unauthenticated user is turned into a
 * LoginException up front, so it follows the same path as a client login failure. In that path the
 * error is logged and kept in mError, the task cancels, and onCancelled passes mError to onFail.
 * No login retry happens here.
 */
package ru.calvovel.android.flybook.ui.tools;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import ru.calvovel.android.catalit.client.CatalitClient;
import ru.calvovel.android.catalit.client.LogDog;
import ru.calvovel.android.catalit.client.entities.Collection;
import ru.calvovel.android.catalit.client.exceptions.LitresConnectionException;
import ru.calvovel.android.catalit.client.exceptions.LoginException;
import ru.calvovel.android.flybook.AccountHelper;
import ru.calvovel.android.flybook.R;
import ru.calvovel.android.flybook.partner.Partner;
import ru.calvovel.android.flybook.partner.PartnerHelper;

public class GetItemsLeftForCollectionAsync extends AsyncTask<Void, Void, Integer> {
    private static final String TAG = GetItemsLeftForCollectionAsync.class.getSimpleName();

    private OnUpdateCompleteListener mOnUpdateCompleteListener;
    private Context mContext;
    /**
     * Set only in the catch blocks, right before cancel, and handed to onFail.
     */
    private Exception mError;

    private ProgressDialog mProgressDialog;

    public GetItemsLeftForCollectionAsync(Context context, OnUpdateCompleteListener onUpdateCompleteListener) {
        mContext = context;
        mOnUpdateCompleteListener = onUpdateCompleteListener;
    }

    @Override
    protected void onPreExecute() {
        mProgressDialog = new ProgressDialog(mContext);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setMessage(mContext.getString(R.string.loading));
        mProgressDialog.show();
    }

    @Override
    protected Integer doInBackground(Void... voids) {
        Partner partner = PartnerHelper.getInstance().getPartner();
        try {
            // Throwing here routes a missing login through the LoginException handler below,
            // before getSessionUser is called. Its message is the generic unknown-error string.
            if (!AccountHelper.getInstance(mContext).isAuthenticated())
                throw new LoginException(mContext.getString(R.string.unknown_error_exc));

            Collection collection = CatalitClient.getInstance().getCollection(mContext, AccountHelper.getInstance(mContext).getSessionUser().getSid(), partner.getCollection().getId());
            // The count is returned as an Integer and reaches onPostExecute, which unboxes it into
            // onSuccess(int).
            return collection.getItemsLeft();
        } catch (LitresConnectionException e) {
            LogDog.logError(TAG, "can't get collection", e);
            mError = e;
            cancel(false);
        } catch (LoginException e) {
            LogDog.logError(TAG, "can't get collection", e);
            mError = e;
            cancel(false);
        }
        return null;
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        mProgressDialog.dismiss();
        // The listener may be null. In that case the outcome is dropped once the dialog closes.
        if (mOnUpdateCompleteListener != null) {
            mOnUpdateCompleteListener.onFail(mError);
        }
    }

    @Override
    protected void onPostExecute(Integer itemsLeft) {
        mProgressDialog.dismiss();
        if (mOnUpdateCompleteListener != null) {
            mOnUpdateCompleteListener.onSuccess(itemsLeft);
        }
    }

    /**
     * Callback run on the UI thread: onSuccess receives the remaining count and onFail receives
     * the stored exception.
     */
    public interface OnUpdateCompleteListener {
        void onSuccess(int itemsLeft);

        void onFail(Exception error);
    }
}
