/*
 * Encrypts and decrypts hex strings with Triple DES in CBC mode from a zero IV. It uses the JCE
 * ECB cipher without padding, one block at a time to encrypt and in one pass to decrypt. Keys of
 * 8, 16 or 24 bytes are widened to 24, and data must be a whole number of 8-byte blocks. Input hex
 * may be in either case; output is lowercase.
 */
package com.ralnenor;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

final class TripleDesCipher {
    private static byte[] default_key = new byte[]{(byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0};

    private static byte[] expandKey(byte[] shortKey) {
        byte[] longKey = new byte[24];
        int i;
        // An 8-byte key K becomes K K K, and a 16-byte key K1 K2 becomes K1 K2 K1. Other lengths
        // throw, and since both CBC methods call this before their try, that exception reaches the
        // caller.
        if (shortKey.length == 8) {
            for(i = 0; i < 8; ++i) {
                longKey[i] = shortKey[i];
                longKey[i + 8] = shortKey[i];
                longKey[i + 16] = shortKey[i];
            }
        } else if (shortKey.length == 16) {
            for(i = 0; i < 8; ++i) {
                longKey[i] = shortKey[i];
                longKey[i + 8] = shortKey[i + 8];
                longKey[i + 16] = shortKey[i];
            }
        } else if (shortKey.length == 24) {
            for(i = 0; i < 24; ++i) {
                longKey[i] = shortKey[i];
            }
        } else {
            throw new IllegalArgumentException("Unsupported key length: " + shortKey.length);
        }

        return longKey;
    }

    private static String bytesToHex(byte[] bytes) {
        String hexString = "";

        for(int i = 0; i < bytes.length; ++i) {
            // Both nibbles are masked to 0 to 15, so a negative byte still gives two digits:
            // (byte)0xA5 gives "a5".
            hexString = hexString + Integer.toString(bytes[i] >> 4 & 15, 16);
            hexString = hexString + Integer.toString(bytes[i] & 15 & 15, 16);
        }

        return hexString;
    }

    private static byte[] hexToBytes(String hexString) {
        // Two chars per byte: "0aFF" gives {0x0A, 0xFF}. An odd length makes the last substring
        // run past the end and throw.
        byte[] bytes = new byte[hexString.length() / 2];

        for(int i = 0; i < hexString.length(); i += 2) {
            bytes[i / 2] = (byte)Integer.parseInt(hexString.substring(i, i + 2), 16);
        }

        return bytes;
    }

    protected static String encryptToHex(String data, String key) {
        byte[] dataByte = hexToBytes(data);
        byte[] keyByte = hexToBytes(key);
        return bytesToHex(cbcEncrypt(dataByte, keyByte));
    }

    protected static String decryptFromHex(String data, String key) {
        byte[] dataByte = hexToBytes(data);
        byte[] keyByte = hexToBytes(key);
        byte[] plainByte = cbcDecrypt(dataByte, keyByte);
        // cbcDecrypt signals any JCE failure with null, which becomes an IllegalArgumentException
        // here.
        if (plainByte == null) {
            throw new IllegalArgumentException("Decryption failed");
        }
        return bytesToHex(plainByte);
    }

    // CBC chaining built on single ECB blocks, starting from a zero IV.
    private static byte[] cbcEncrypt(byte[] data, byte[] key) {
        byte[] keyBytes = expandKey(key);
        SecretKeySpec skeySpec = new SecretKeySpec(keyBytes, "DESede");
        Cipher cipher = null;

        try {
            cipher = Cipher.getInstance("DESede/ECB/NoPadding");
            // Mode 1 is Cipher.ENCRYPT_MODE.
            cipher.init(1, skeySpec);
            byte[] e = new byte[data.length];
            byte[] xor_res = new byte[8];
            // y holds the previous ciphertext block and starts as eight zeros, which serve as the
            // IV.
            byte[] y = new byte[8];

            for(int i = 0; i < data.length; i += 8) {
                for(int j = 0; j < 8; ++j) {
                    // A length that is not a multiple of 8 indexes past data here; the catch then
                    // prints the error and returns null.
                    xor_res[j] = (byte)(data[i + j] ^ y[j]);
                }

                y = cipher.doFinal(xor_res);

                for(int j = 0; j < 8; ++j) {
                    e[i + j] = y[j];
                }
            }

            return e;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    protected static byte[] cbcDecrypt(byte[] data, byte[] key) {
        byte[] keyBytes = expandKey(key);
        SecretKeySpec skeySpec = new SecretKeySpec(keyBytes, "DESede");
        Cipher cipher = null;

        try {
            cipher = Cipher.getInstance("DESede/ECB/NoPadding");
            // Mode 2 is Cipher.DECRYPT_MODE. All blocks are decrypted in one ECB call and chained
            // afterwards.
            cipher.init(2, skeySpec);
            byte[] e = cipher.doFinal(data);

            // From the second block on, each byte is XORed with the ciphertext byte 8 positions
            // back, so for 16 bytes, output bytes 8 to 15 take input bytes 0 to 7. The first block
            // needs no XOR because the IV is zero.
            for(int i = 8; i < e.length; ++i) {
                e[i] ^= data[i - 8];
            }

            return e;
        } catch (NoSuchPaddingException ex) {
            return null;
        } catch (NoSuchAlgorithmException ex) {
            return null;
        } catch (InvalidKeyException ex) {
            return null;
        } catch (BadPaddingException ex) {
            return null;
        } catch (IllegalBlockSizeException ex) {
            return null;
        }
    }
}
