/*
 * Encrypts a string with the held RSA public key using PKCS#1 v1.5 padding and returns the
 * ciphertext as Base64 text. Any failure, checked or not, is rethrown unchanged through
 * sneakyThrow.
 */
package com.ralnenor.util;

import android.util.Base64;

import java.security.PublicKey;

import javax.crypto.Cipher;

public class Encryption {

     private static final String TAG = Encryption.class.getSimpleName();

     PublicKey publicKey;

     public Encryption(PublicKey publicKey){
        this.publicKey = publicKey;
    }

    public String RSAEncrypt(final String plain) {

        try {
            final Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");

            cipher.init(Cipher.ENCRYPT_MODE, publicKey);

            // plain.getBytes() uses the platform default charset. Base64.DEFAULT wraps long output
            // with line breaks and ends it with a newline.
            final byte[] data = Base64.encode(cipher.doFinal(plain.getBytes()), Base64.DEFAULT);

            return new String(data);

        } catch (final Exception e) {
            // sneakyThrow never returns normally; the outer throw only gives this branch a
            // value-less exit.
            throw Encryption.<RuntimeException>sneakyThrow(e);
        }
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Because of erasure the cast to T is not checked, so the original exception propagates
        // with its own type.
        throw (T) thrown;
    }
}
