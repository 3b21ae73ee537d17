/*
 * A multipart HTTP entity that reports upload progress. writeTo wraps the target stream in a
 * CountingOutputStream, which forwards every byte and passes the running total to a
 * ProgressListener after each write. A fresh counter is made for each writeTo call, so each write
 * of the entity counts from zero.
 */
package com.multiplatform.helper;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;

public class ProgressMultipartEntity extends MultipartEntity {

    private final ProgressListener progressListener;

    public ProgressMultipartEntity(final HttpMultipartMode mode, final ProgressListener progressListener) {
        super(mode);
        this.progressListener = progressListener;
    }

    @Override
    public void writeTo(final OutputStream outputStream) throws IOException {
        super.writeTo(new CountingOutputStream(outputStream, this.progressListener));
    }

    public static class CountingOutputStream extends FilterOutputStream {

        private final ProgressListener progressListener;
        private long bytesWritten;

        public CountingOutputStream(final OutputStream outputStream, final ProgressListener progressListener) {
            super(outputStream);
            this.progressListener = progressListener;
            this.bytesWritten = 0;
        }

        @Override
        public void write(final byte[] buffer, final int offset, final int length) throws IOException {
            // Forwards the whole range in one call rather than byte by byte as FilterOutputStream
            // does by default. Three 4096-byte writes report 4096, 8192 and 12288.
            out.write(buffer, offset, length);
            bytesWritten += length;
            // The listener is called without a null check, on the thread doing the write.
            progressListener.onProgress(bytesWritten);
        }

        @Override
        public void write(int oneByte) throws IOException {
            out.write(oneByte);
            bytesWritten++;
            progressListener.onProgress(bytesWritten);
        }
    }

    public static interface ProgressListener {
        void onProgress(long current);
    }
}
