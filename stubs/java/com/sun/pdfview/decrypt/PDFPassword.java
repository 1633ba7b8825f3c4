// Part of a PDF renderer stand-in (see com.sun.pdfview.PDFFile): the password a document is opened with.
package com.sun.pdfview.decrypt;

public class PDFPassword {
    private final String mPassword;

    public PDFPassword(String password) {
        mPassword = password;
    }

    public String getPassword() {
        return mPassword;
    }
}
