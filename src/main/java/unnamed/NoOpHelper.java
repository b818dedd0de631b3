package unnamed;

final class NoOpHelper {

  private static boolean initialized = false;
  protected static final byte[] seedBytes = {117, (byte) 0x84, 124, (byte) 0x88};

  protected static void release() {
  }

  public static void init() {
  }
}
