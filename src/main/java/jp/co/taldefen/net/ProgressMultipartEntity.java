/*
 * Multipart request body that reports upload progress: writeTo wraps the target stream in
 * ProgressOutputStream, which forwards each write and then calls the listener with the running
 * total of bytes written.
 */
package jp.co.taldefen.net;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.mime.MultipartEntity;

public class ProgressMultipartEntity extends MultipartEntity {
    private final ProgressListener listener;

    public static interface ProgressListener {
        void onProgress(long transferred);
    }

    public ProgressMultipartEntity(ProgressListener listener) {
        super();
        this.listener = listener;
    }

    @Override
    public void writeTo(OutputStream outputStream) throws IOException {
        super.writeTo(new ProgressOutputStream(outputStream, this.listener));
        return;
    }

    public static class ProgressOutputStream extends FilterOutputStream {

        private final ProgressListener listener;
        /**
         * Counts for this stream only; each writeTo makes a fresh wrapper, so the total starts at
         * zero per write-out.
         */
        private long bytesWritten;

        public ProgressOutputStream(OutputStream outputStream, ProgressListener listener) {
            super(outputStream);
            this.listener = listener;
            this.bytesWritten = 0;
        }

        @Override
        public void write(int oneByte) throws IOException {
            out.write(oneByte);
            bytesWritten++;
            this.listener.onProgress(this.bytesWritten);
        }

        @Override
        public void write(byte[] buffer, int offset, int length) throws IOException {
            out.write(buffer, offset, length);
            bytesWritten += length;
            this.listener.onProgress(this.bytesWritten);
        }

    }
}
