package com.calvirio.hifiapps.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

/**
 * Verifies RSA signatures of purchase data.
 */
public class SignatureVerifier{

	private static final String TAG="o";

	/**
	 * Generates a PublicKey instance from a string containing the Base64-encoded public key.
	 *
	 * @param encodedPublicKey Base64-encoded public key
	 * @throws IOException if the key specification is invalid
	 */
	public static PublicKey decodePublicKey(String encodedPublicKey) throws IOException{
		try{
			// A malformed Base64 key throws IllegalArgumentException, which is not caught here.
			byte[] decodedKey=Base64.decode(encodedPublicKey,Base64.DEFAULT);
			KeyFactory keyFactory=KeyFactory.getInstance("RSA");
			return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
		}catch(NoSuchAlgorithmException e){
			// A missing RSA provider is treated as unrecoverable and rethrown unchecked.
			throw new RuntimeException(e);
		}catch(InvalidKeySpecException e){
			String msg="Invalid key specification: "+e;
			// An invalid key is reported as a checked IOException, which `verifyPurchase` passes
			// on.
			throw new IOException(msg);
		}
	}

	/**
	 * Verifies the Base64-encoded SHA1withRSA signature of the data.
	 *
	 * @param publicKey public key to verify with
	 * @param signedData signed data
	 * @param signature Base64-encoded signature
	 * @return true if the data and signature match
	 */
	public static boolean verifySignature(PublicKey publicKey,String signedData,String signature){
		byte[] signableBytes;
		try{
			// A malformed Base64 signature yields false instead of an exception.
			signableBytes=Base64.decode(signature,Base64.DEFAULT);
		}catch(IllegalArgumentException e){
			return false;
		}
		Signature sig;
		try{
			sig=Signature.getInstance("SHA1withRSA");
			sig.initVerify(publicKey);
			// Uses the platform default charset, UTF-8 on Android. The bytes must match those that
			// were signed.
			sig.update(signedData.getBytes());
			if(!sig.verify(signableBytes))return false;
		}catch(NoSuchAlgorithmException e){
			throw new RuntimeException(e);
		}catch(InvalidKeyException e){
			// Invalid keys and malformed signatures yield false. Only a missing algorithm throws.
			return false;
		}catch(SignatureException e){
			return false;
		}
		return true;
	}

	/**
	 * Returns true if the signature matches. Logs an error and returns false if any argument is empty.
	 */
	public static boolean verifyPurchase(Context _context,String _base64PublicKey,String _signedData,String _signature) throws IOException{
		// Null or empty arguments are logged and rejected before any decoding.
		if(TextUtils.isEmpty(_signedData)||TextUtils.isEmpty(_base64PublicKey)||TextUtils.isEmpty(_signature)){
			Logger.logError(_context,TAG,"23600 \n _base64PublicKey=\""+_base64PublicKey+"\"\n _signedData=\""+_signedData+"\"\n _signature=\""+_signature+"\"",
					new Exception("verifyPurchase FEHLER"));
			return false;
		}
		// Throws IOException for an invalid key specification rather than returning false.
		PublicKey key=SignatureVerifier.decodePublicKey(_base64PublicKey);
		boolean verify=SignatureVerifier.verifySignature(key,_signedData,_signature);
		Logger.debug( _context,TAG,"verifyPurchase: "+verify+" \n key=\""+key+"\"\n _base64PublicKey=\""+_base64PublicKey+"\"\n _signedData=\""+_signedData+"\"\n _signature=\""+_signature+"\"");
		return verify;
	}
}
