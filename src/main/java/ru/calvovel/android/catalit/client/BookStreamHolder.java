/*
 * Pairs a book's input stream with its declared byte length and an optional file name, and
 * forwards read and close to that stream.
 */
package ru.calvovel.android.catalit.client;

import java.io.IOException;
import java.io.InputStream;

public class BookStreamHolder {

    private InputStream inputStream;
    private int length;
    private String filename;

    public BookStreamHolder(int length, String filename, InputStream inputStream) {
        this.inputStream = inputStream;
        this.length = length;
        this.filename = filename;
    }

    /**
     * This constructor leaves filename null until setFilename is called.
     */
    public BookStreamHolder(int length, InputStream inputStream) {
        this.inputStream = inputStream;
        this.length = length;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public int getLength() {
        return length;
    }

    /**
     * Closes the wrapped stream, which is the only resource the holder keeps.
     */
    public void close() throws IOException {
        inputStream.close();
    }

    /**
     * Returns the count read, or -1 at end of stream, straight from the stream. length is not
     * checked against it.
     */
    public int read(byte[] b) throws IOException {
        return inputStream.read(b);
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }
}
