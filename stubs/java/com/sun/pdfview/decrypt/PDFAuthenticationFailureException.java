// Part of a PDF renderer stand-in (see com.sun.pdfview.PDFFile): the document's password is missing or wrong.
package com.sun.pdfview.decrypt;

import java.io.IOException;

/**
 * Extends IOException directly, where PDFRenderer's class of this name extends PDFParseException,
 * itself an IOException.
 */
public class PDFAuthenticationFailureException extends IOException {

    public PDFAuthenticationFailureException(String message) {
        super(message);
    }
}
