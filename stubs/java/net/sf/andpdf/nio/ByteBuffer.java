// Part of a PDF renderer stand-in (see com.sun.pdfview.PDFFile): wraps the file's bytes.
package net.sf.andpdf.nio;

public class ByteBuffer {
    private final java.nio.ByteBuffer mBuffer;

    private ByteBuffer(java.nio.ByteBuffer buffer) {
        mBuffer = buffer;
    }

    public static ByteBuffer NEW(java.nio.ByteBuffer buffer) {
        return new ByteBuffer(buffer);
    }

    public int remaining() {
        return mBuffer.remaining();
    }

    /** Copies the remaining bytes into dst; the buffer's own position stays. */
    public void get(byte[] dst) {
        // net.sf.andpdf's ByteBuffer, like java.nio's, moves its position past the bytes read.
        mBuffer.duplicate().get(dst);
    }
}
