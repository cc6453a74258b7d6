/*
 * Wraps JCE DES in ECB mode with PKCS5 padding, plus MessageDigest hashing, converting strings to
 * bytes as UTF-8 or a given encoding and encoding the output bytes as Base64 text. Each checked
 * failure is rethrown as AgentException.
 */
package hmon.agent.filter.util;

import hmon.agent.filter.AgentException;

import java.security.Key;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.springframework.util.StringUtils;

public class EncryptUtils {
	private static Key getKey(String key){
		try{
			SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance("DES");
			// DESKeySpec reads only the first 8 bytes of the key's UTF-8 form, so keys sharing
			// those bytes give the same DES key, and a key shorter than 8 bytes throws.
			DESKeySpec keySpec = new DESKeySpec(key.getBytes("UTF-8"));
			return secretKeyFactory.generateSecret(keySpec);
		}catch(Exception e){
			throw new AgentException(e.getMessage(), e);
		}
	}

	public static String encryptWithDesEcbPkcs5Base64(String key, String inputString){
		return encryptWithDesEcbPkcs5Base64(key, inputString, "UTF-8");
	}

	public static String encryptWithDesEcbPkcs5Base64(String key, String inputString, String encoding){
		// Null or empty input is returned unchanged without encryption.
		if(StringUtils.isEmpty(inputString)){
			return inputString;
		}
		try{
			Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, getKey(key));
			// PKCS5 padding rounds up to whole 8-byte blocks: a 20-byte input becomes 24 cipher
			// bytes, which Base64 renders as 32 characters.
			return Base64.encodeBase64String(cipher.doFinal(inputString.getBytes(encoding)));
		}catch(Exception e){
			throw new AgentException(e);
		}
	}

	public static String decryptWithDesEcbPkcs5Base64(String key, String inputString){
		return decryptWithDesEcbPkcs5Base64(key, inputString, "UTF-8");
	}

	public static String decryptWithDesEcbPkcs5Base64(String key, String inputString, String encoding){
		// Unlike encryption, null or empty input yields null rather than the input itself.
		if(inputString == null || inputString.equals(""))
			return null;
		try{
			Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, getKey(key));
			// A padding failure in doFinal, such as from a mismatched key, surfaces as
			// AgentException.
			return new String(cipher.doFinal(Base64.decodeBase64(inputString)), encoding);
		}catch(Exception e){
			throw new AgentException(e);
		}
	}

	private static String hash(String type, String inputString){
		// Null or empty input returns null without hashing.
		if(inputString == null || inputString.equals("")){
			return null;
		}
		try{
			MessageDigest md = MessageDigest.getInstance(type);
			md.update(inputString.getBytes("UTF-8"));
			byte[] byteData = md.digest();
			// MD5 gives 16 bytes, or 24 Base64 characters; SHA-256 gives 32 bytes, or 44
			// characters.
			return Base64.encodeBase64String(byteData);
		}catch(Exception e){
			throw new AgentException(e);
		}
	}

	public static String hashWithMD5Base64(String inputString){
		return hash("MD5", inputString);
	}

	public static String hashWithSHA256Base64(String inputString){
		return hash("SHA-256", inputString);
	}
}
