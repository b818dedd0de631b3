package unnamed;

abstract class CipherState {

  protected static final byte[] signatureBytes = {(byte) 0xc5, (byte) 0xf7, 42, 108};

  byte primary;
  byte secondary;

  protected abstract CipherState duplicate();

  protected CipherState(byte first, byte second) {
    this.primary = first;
    this.secondary = second;
  }

  protected final byte getPrimary() {
    return primary;
  }

  protected final byte getSecondary() {
    return secondary;
  }

  // The argument is ignored; the value is always set to 1.
  protected final void setSecondary(byte v) {
    this.secondary = (byte) 1;
  }

  @Override
  protected Object clone() {
    return duplicate();
  }

  protected abstract byte[] deriveFirstKey();

  protected abstract byte[] deriveSecondKey();
}
