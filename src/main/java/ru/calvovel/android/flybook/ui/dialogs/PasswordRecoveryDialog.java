/*
 * Collects an email address and asks the Catalit client to send a password recovery for it. The
 * constructor builds the input dialog and a progress dialog up front. The button shows the
 * progress dialog and starts a RecoverPasswordAsyncTask, which closes the input dialog and calls
 * the client on a worker thread. It then either toasts success or, if an exception cancelled it,
 * shows the error in a SimpleDialog.
 */
package ru.calvovel.android.flybook.ui.dialogs;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import ru.calvovel.android.catalit.client.CatalitClient;
import ru.calvovel.android.catalit.client.exceptions.LitresConnectionException;
import ru.calvovel.android.catalit.client.exceptions.PassRecoveryException;
import ru.calvovel.android.flybook.R;

/**
 * Displays dialog, that allows recover password
 */
public class PasswordRecoveryDialog {

    private Dialog dialog;
    private Context context;
    private ProgressDialog processDialog;
    private CatalitClient client;
    private EditText mailEditText;

    public PasswordRecoveryDialog(Context ctx){
        context = ctx;
        dialog = new Dialog(context);
        dialog.setContentView(R.layout.pass_recover_dialog);
        dialog.setTitle(R.string.pass_recover_caption);
        client = CatalitClient.getInstance();
        processDialog = new ProgressDialog(context);
        processDialog.setMessage(context.getString(R.string.pass_recover_process));
        // The user can cancel the progress dialog, but that only hides it; the task keeps running
        // and still reports its result.
        processDialog.setCancelable(true);
        mailEditText = (EditText)dialog.findViewById(R.id.pass_recover_mail_edit);
        Button passRecoveryButton = (Button) dialog.findViewById(R.id.pass_recover_button);
        passRecoveryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The email is read on the worker thread in doInBackground, after onPreExecute has
                // already dismissed the input dialog.
                processDialog.show();
                new RecoverPasswordAsyncTask().execute();
            }
        });
    }

    public void show(){
        dialog.show();
    }

    private class RecoverPasswordAsyncTask extends AsyncTask<Void, Void, Void>{

        String errorMessage;

        @Override
        protected void onPreExecute() {
            if(dialog!=null)
                dialog.dismiss();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                client.recoverPassword(context, mailEditText.getText().toString());
            } catch (LitresConnectionException e) {
                e.printStackTrace();
                errorMessage = e.getMessage();
                // Cancelling routes the result to onCancelled instead of onPostExecute.
                cancel(false);
            } catch (PassRecoveryException e) {
                e.printStackTrace();
                errorMessage = e.getMessage();
                cancel(false);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            processDialog.dismiss();
            Toast.makeText(context, R.string.pass_recover_success, Toast.LENGTH_LONG).show();
        }

        @Override
        protected void onCancelled() {
            processDialog.dismiss();
            // errorMessage holds the caught exception's message, since cancel is only called from
            // the two catch blocks.
            new SimpleDialog(context, errorMessage).show();
        }
    }
}
