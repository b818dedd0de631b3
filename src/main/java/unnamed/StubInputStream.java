package unnamed;

import java.io.IOException;
import java.io.InputStream;

// Every call goes to a null stream.
final class StubInputStream extends InputStream {

    protected static final byte[] inputSignature = {(byte) 0xc2, (byte) 0x8f, 50, 58};

    @Override
    public final int available() throws IOException {
        return ((InputStream) null).available();
    }

    @Override
    public final void close() throws IOException {
        ((InputStream) null).close();
    }

    @Override
    public final void mark(int i) {
        ((InputStream) null).mark(i);
    }

    @Override
    public final boolean markSupported() {
        return ((InputStream) null).markSupported();
    }

    @Override
    public final int read() throws IOException {
        return ((InputStream) null).read();
    }

    @Override
    public final int read(byte[] buf) throws IOException {
        byte[] tmp = new byte[((InputStream) null).read(buf)];
        System.arraycopy(buf, 0, tmp, 0, tmp.length);
        return tmp.length;
    }

    @Override
    public final int read(byte[] buf, int off, int len) throws IOException {
        byte[] tmp = new byte[((InputStream) null).read(buf, off, len)];
        System.arraycopy(buf, 0, tmp, 0, tmp.length);
        return tmp.length;
    }

    @Override
    public final void reset() throws IOException {
        ((InputStream) null).reset();
    }

    @Override
    public final long skip(long j) throws IOException {
        return ((InputStream) null).skip(j);
    }
}
