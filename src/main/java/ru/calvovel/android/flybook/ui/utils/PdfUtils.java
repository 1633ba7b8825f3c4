/*
 * Opens a stored PDF book. read hands the file to an installed PDF viewer when one exists;
 * otherwise it chains two dialogs. The first offers the Adobe Reader market page. Declining it
 * shows a warning, and confirming the warning launches the app's own PdfViewActivity with the book
 * and media objects as extras. The dialog callbacks capture the passed context and book objects,
 * so these are used only once the user answers.
 */
package ru.calvovel.android.flybook.ui.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.io.File;

import ru.calvovel.android.flybook.LitresApp;
import ru.calvovel.android.flybook.R;
import ru.calvovel.android.flybook.client.entitys.StoredBook;
import ru.calvovel.android.flybook.client.entitys.StoredBookMedia;
import ru.calvovel.android.flybook.ui.PdfViewActivity;

public class PdfUtils {

    public static final String MIME_TYPE_PDF = "application/pdf";

    /**
     * Check if some apps can handle PDF
     */
    public static boolean isExternalPdfSupportAvailable(Context ctx) {
        // MATCH_DEFAULT_ONLY limits the query to activities that accept the default category,
        // which are the ones an implicit startActivity can launch. An empty list means no external
        // viewer is available.
        return ctx.getPackageManager().queryIntentActivities(
                new Intent(Intent.ACTION_VIEW).setType(MIME_TYPE_PDF),
                PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
    }

    /**
     * Open PDF in external app
     */
    public static void openPdf (Context ctx, File pdf) {
        // The file goes out as a file URI with the PDF MIME type, so the chosen viewer opens that
        // path directly.
        ctx.startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(pdf), MIME_TYPE_PDF));
    }

    /**
     * Open Adobe Reader in Google Play market
     */
    public static void openAcrobatMarketInstall (Context ctx) {
        // Targets the Play Store through its market scheme, using the Adobe Reader package id.
        ctx.startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://details?id=com.adobe.reader")));
    }

    /**
     * Display Adobe Reader install suggestion dialog
     */
    public static void displayPdfInstallDialog(final Context ctx, final StoredBookMedia bookMedia,
                                         final StoredBook book) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setMessage(R.string.adobe_reader_install_suggestion)
                .setPositiveButton(R.string.take_me_to_the_market, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        openAcrobatMarketInstall(ctx);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Cancel does not abandon reading; it moves on to the warning about the
                        // built-in reader.
                        displayPdfWarningDialog(ctx, bookMedia, book);
                    }
                });
        builder.show();
    }

    /**
     * Display dialog that warns that the book will be read in the internal PDF reader
     */
    public static void displayPdfWarningDialog(final Context ctx, final StoredBookMedia bookMedia,
                                               final StoredBook book) {
        // Only an OK button is offered, so closing the dialog any other way opens nothing.
        new AlertDialog.Builder(ctx).setMessage(R.string.internal_pdf_reader_warning)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Intent intent = new Intent(ctx, PdfViewActivity.class);
                        // Both objects go through Intent.putExtra, so StoredBook and
                        // StoredBookMedia have to be Parcelable or Serializable.
                        intent.putExtra(LitresApp.BOOK_CODE, book);
                        intent.putExtra(LitresApp.BOOK_MEDIA_CODE, bookMedia);
                        ctx.startActivity(intent);
                    }
                })
                .show();
    }

    /**
     * Read PDF book
     */
    public static void read (Context ctx, StoredBookMedia bookMedia, StoredBook book) {
        // For example, on a device with a PDF viewer only bookMedia's path is used and book is
        // ignored. On a device without one, both objects are carried through the dialogs to
        // PdfViewActivity.
        if (isExternalPdfSupportAvailable(ctx)) {
            openPdf(ctx, new File(bookMedia.getPath()));
        } else {
            displayPdfInstallDialog(ctx, bookMedia, book);
        }
    }
}
