/*
 * Encrypts and decrypts hex strings with a block cipher whose algorithm and key names are
 * assembled at run time from three byte arrays, chaining 8-byte blocks by hand from a zero
 * starting vector. encryptHex and decryptHex parse hex into bytes, pass them with the key to
 * cbcEncrypt or cbcDecrypt, and print the result as lowercase hex. Each cipher call widens the key
 * to 24 bytes through expandKey and builds a fresh Cipher, and when it returns null, bytesToHex
 * throws NullPointerException.
 */
package unnamed;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

final class DesCrypto {
    // Placeholder key bytes
    protected static final byte[] defaultKey = ((new byte[]{0, 0, 0, 0, 0, 0, 0, 0}));

    // Expands an 8-, 16- or 24-byte key to the 24 bytes of a triple-length key
    private static byte[] expandKey(byte[] key) {
        int i;
        byte[] ret = new byte[24];
        // An 8-byte key K becomes K|K|K and a 16-byte key K1|K2 becomes K1|K2|K1. Any length other
        // than 8, 16 or 24 returns the new array untouched, with every byte zero.
        if (key.length == 8) {
            for (i = 0; i < 8; i++) {
                ret[i] = key[i];
                ret[i + 8] = key[i];
                ret[i + 16] = key[i];
            }
            return ret;
        } else if (key.length == 16) {
            for (i = 0; i < 8; i++) {
                ret[i] = key[i];
                ret[i + 8] = key[i + 8];
                ret[i + 16] = key[i];
            }
            return ret;
        } else if (key.length != 24) {
            return ret;
        } else {
            for (i = 0; i < 24; i++) {
                ret[i] = key[i];
            }
            return ret;
        }
    }

    private static String bytesToHex(byte[] ori) {
        String str = "";
        for (int i = 0; i < ori.length; i++) {
            // The shift is signed, so a negative byte gives a negative high part, but the mask
            // keeps only four bits: byte 0xA5 gives 10 and then 5, written "a5".
            int i2 = ori[i] >> 4;
            str = new StringBuilder(String.valueOf(str)).append(Integer.toString(i2 & 15, 16)).toString();
            i2 = ori[i] & 15;
            str = new StringBuilder(String.valueOf(str)).append(Integer.toString(i2 & 15, 16)).toString();
        }
        return str;
    }

    private static byte[] hexToBytes(String hex) {
        // Two digits make one byte, and the cast folds values above 127 to negative bytes. An odd
        // length makes the last substring run past the end and throw. A non-hex digit throws
        // NumberFormatException.
        byte[] b = new byte[(hex.length() / 2)];
        int i = 0;
        int j = 0;
        while (j < hex.length()) {
            b[i] = (byte) Integer.parseInt(hex.substring(j, j + 2), 16);
            i++;
            j += 2;
        }
        return b;
    }

    protected static String encryptHex(String str, String keyStr) {
        return bytesToHex(cbcEncrypt(hexToBytes(str), hexToBytes(keyStr)));
    }

    protected static String decryptHex(String str, String keyStr) {
        return bytesToHex(cbcDecrypt(hexToBytes(str), hexToBytes(keyStr)));
    }

    // Chains the blocks by hand with a zero IV
    private static byte[] cbcEncrypt(byte[] b, byte[] keybytes) {
        byte[] algname = new byte[21];
        // The algorithm name is the three arrays laid end to end in a 21-byte buffer. The key name
        // takes the first six bytes of the prefix.
        System.arraycopy(CipherNamePrefix.bytes, 0, algname, 0, CipherNamePrefix.bytes.length);
        System.arraycopy(CipherNameMiddle.bytes, 0, algname, CipherNamePrefix.bytes.length, CipherNameMiddle.bytes.length);
        System.arraycopy(CipherNameSuffix.bytes, 0, algname, CipherNamePrefix.bytes.length + CipherNameMiddle.bytes.length, CipherNameSuffix.bytes.length);
        byte[] keyname = new byte[7];
        System.arraycopy(CipherNamePrefix.bytes, 0, keyname, 0, keyname.length - 1);
        SecretKeySpec key = new SecretKeySpec(expandKey(keybytes), new String(keyname));
        try {
            Cipher cipher = Cipher.getInstance(new String(algname));
            // Mode 1 is Cipher.ENCRYPT_MODE. Each block is XORed with the previous output block
            // (zeros for the first) and encrypted alone, and its first 8 bytes become both output
            // and the next chaining value. A length that is not a multiple of 8 indexes past the
            // end, and the catch turns that into null.
            cipher.init(1, key);
            byte[] out = new byte[b.length];
            byte[] input = new byte[8];
            byte[] iv = new byte[8];
            for (int o_pos = 0; o_pos < b.length; o_pos += 8) {
                int j;
                for (j = 0; j < 8; j++) {
                    input[j] = (byte) (b[o_pos + j] ^ iv[j]);
                }
                iv = cipher.doFinal(input);
                for (j = 0; j < 8; j++) {
                    out[o_pos + j] = iv[j];
                }
            }
            return out;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    // Decrypts all blocks at once, then undoes the chaining with the previous cipher block
    protected static byte[] cbcDecrypt(byte[] enInput, byte[] keybytes) {
        byte[] algname = new byte[21];
        System.arraycopy(CipherNamePrefix.bytes, 0, algname, 0, CipherNamePrefix.bytes.length);
        System.arraycopy(CipherNameMiddle.bytes, 0, algname, CipherNamePrefix.bytes.length, CipherNameMiddle.bytes.length);
        System.arraycopy(CipherNameSuffix.bytes, 0, algname, CipherNamePrefix.bytes.length + CipherNameMiddle.bytes.length, CipherNameSuffix.bytes.length);
        byte[] keyname = new byte[7];
        System.arraycopy(CipherNamePrefix.bytes, 0, keyname, 0, keyname.length - 1);
        SecretKeySpec key = new SecretKeySpec(expandKey(keybytes), new String(keyname));
        try {
            Cipher cipher = Cipher.getInstance(new String(algname));
            // Mode 2 is Cipher.DECRYPT_MODE. From index 8 on, each byte is XORed with the cipher
            // byte one block earlier. The first block is left as decrypted because encryption
            // chained it with zeros.
            cipher.init(2, key);
            byte[] output = cipher.doFinal(enInput);
            for (int i = 8; i < output.length; i++) {
                output[i] = (byte) (output[i] ^ enInput[i - 8]);
            }
            return output;
        } catch (NoSuchPaddingException e) {
            return null;
        } catch (NoSuchAlgorithmException e2) {
            return null;
        } catch (InvalidKeyException e3) {
            return null;
        } catch (BadPaddingException e4) {
            return null;
        } catch (IllegalBlockSizeException e5) {
            return null;
        }
    }
}
