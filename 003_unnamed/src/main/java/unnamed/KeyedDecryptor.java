package unnamed;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

final class KeyedDecryptor {

  protected static final byte[] keyPrefix = {(byte) 0xf6, 65, 95, 21};

  // Expands an 8-, 16- or 24-byte key to 24 bytes; other lengths give all zeros.
  private static byte[] expandKey(byte[] key) {
    byte[] out = new byte[24];

    if (key.length == 8) {
      for (int i = 0; i < 8; i++) {
        out[i] = key[i];
        out[i + 8] = key[i];
        out[i + 16] = key[i];
      }
      return out;
    }

    if (key.length == 16) {
      for (int i = 0; i < 8; i++) {
        out[i] = key[i];
        out[i + 8] = key[i + 8];
        out[i + 16] = key[i];
      }
      return out;
    }

    if (key.length == 24) {
      for (int i = 0; i < 24; i++) {
        out[i] = key[i];
      }
      return out;
    }

    return out;
  }

  public static byte[] decrypt(byte[] input, byte[] key) {
    byte[] transformName = new byte[21];
    System.arraycopy(CipherNames.algorithmBytes, 0, transformName, 0, CipherNames.algorithmBytes.length);
    System.arraycopy(ReaderController.headerBytes, 0, transformName, CipherNames.algorithmBytes.length, ReaderController.headerBytes.length);
    System.arraycopy(AudioController.cipherSuffixBytes, 0, transformName, CipherNames.algorithmBytes.length + ReaderController.headerBytes.length, AudioController.cipherSuffixBytes.length);

    byte[] algName = new byte[7];
    System.arraycopy(CipherNames.algorithmBytes, 0, algName, 0, algName.length - 1);

    SecretKeySpec keySpec = new SecretKeySpec(expandKey(key), new String(algName));

    try {
      Cipher cipher = Cipher.getInstance(new String(transformName));
      cipher.init(Cipher.DECRYPT_MODE, keySpec);
      byte[] clear = cipher.doFinal(input);

      // Each block after the first is XORed with the preceding ciphertext bytes.
      for (int i = 8; i < clear.length; i++) {
        clear[i] = (byte) (clear[i] ^ input[i - 8]);
      }

      return clear;
    } catch (NoSuchPaddingException | NoSuchAlgorithmException | InvalidKeyException |
             BadPaddingException | IllegalBlockSizeException ignored) {
    }

    return null;
  }
}
