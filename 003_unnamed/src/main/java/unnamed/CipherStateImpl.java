package unnamed;

final class CipherStateImpl extends CipherState {

    protected static final byte[] tailBytes = {39, 103, 37, 59};

    protected CipherStateImpl(byte a, byte b) {
        super(a, b);
    }

    @Override
    protected final byte[] deriveFirstKey() {
        return HexUtil.buildFirstKey(primary, secondary);
    }

    @Override
    protected final byte[] deriveSecondKey() {
        return HexUtil.buildSecondKey(primary, secondary);
    }

    @Override
    protected final CipherState duplicate() {
        return new CipherStateImpl(primary, secondary);
    }
}
