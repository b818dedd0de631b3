/*
 * Encrypts text with an RSA public key and returns the ciphertext as a Base64 string.
 */
package com.ralnenor.util;

import android.util.Base64;

import java.security.PublicKey;

import javax.crypto.Cipher;

public class Encryption {
	
	private static final String TAG = Encryption.class.getSimpleName();

	PublicKey publicKey;

	
	public Encryption(PublicKey publicKey) {
		this.publicKey = publicKey;
	}
	
	public String RSAEncrypt(String cleartext) {

		byte [] cipherData = null;
        try {
        	
        	Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, this.publicKey);
    		
          // getBytes() uses the platform's default charset, so the same text can give different
          // bytes on devices with different defaults.
          cipherData = cipher.doFinal(cleartext.getBytes());    		
          
          // DEFAULT flags can insert line breaks into the encoded output.
          cipherData = Base64.encode(cipherData,Base64.DEFAULT);          
          
  		  return new String(cipherData);    		
    	}
        catch (Throwable e) {
        	// Any failure, such as an invalid key or missing algorithm, reaches the caller
        	// unchanged even though none is declared.
        	throw rethrow(e);
        }
	}

	// Rethrows a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
	
}
