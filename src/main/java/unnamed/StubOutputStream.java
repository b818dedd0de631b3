package unnamed;

import java.io.IOException;
import java.io.OutputStream;

// Every call goes to a null stream.
final class StubOutputStream extends OutputStream {

  protected static final byte[] outputSignature = {60, (byte) 0x89, (byte) 0xc8, (byte) 0xde};

  @Override
  public final void close() throws IOException {
    ((OutputStream) null).close();
  }

  @Override
  public final void flush() throws IOException {
    ((OutputStream) null).flush();
  }

  @Override
  public final void write(byte[] b) throws IOException {
    ((OutputStream) null).write(b);
  }

  @Override
  public final void write(byte[] b, int off, int len) throws IOException {
    byte[] tmp = new byte[len];
    System.arraycopy(b, off, tmp, 0, tmp.length);
    ((OutputStream) null).write(b, off, len);
  }

  @Override
  public final void write(int i) throws IOException {
    ((OutputStream) null).write(i);
  }
}
