package com.solronex.net;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Passes bytes on to the wrapped stream and reports the running total to the listener after each
 * write.
 */
public class CountingOutputStream extends FilterOutputStream {

    private final ProgressListener listener;
    private long transferred = 0;

    public CountingOutputStream(OutputStream out, ProgressListener listener) {
        super(out);
        this.listener = listener;
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
        transferred += len;
        listener.transferred(transferred);
    }

    @Override
    public void write(int b) throws IOException {
        out.write(b);
        transferred++;
        listener.transferred(transferred);
    }
}
