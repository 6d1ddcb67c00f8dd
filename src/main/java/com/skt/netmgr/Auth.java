/*
 * Encrypts strings to hex text with AES under a fixed built-in key, and decrypts them back. encAes
 * takes the string's default-charset bytes and pads them with spaces to a 16-byte multiple. It
 * encrypts them in ECB mode with no cipher padding, then hex-encodes the result. decAes reverses
 * each step and strips trailing spaces at the end, so any trailing spaces in the original text are
 * lost too.
 */
package com.skt.netmgr;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.util.IllegalFormatException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

class Auth 
{
	public static final String	KEY_STRING = "YOUR_AES_KEY_16B";
	/**
	 * Built once when the class loads. makeAESKey uses the string's default-charset bytes, so the
	 * encoded length must be 16, 24 or 32 bytes for cipher init to accept it.
	 */
	public static final Key 	KEY = Auth.makeAESKey(KEY_STRING);

	/**
	 * Each byte becomes two lowercase hex digits: 0x0A gets the '0' pad and becomes "0a", and 0xFF
	 * becomes "ff". A null array is caught and yields "".
	 */
	public static String byte2hex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		try 
		{
			
			for (byte _b : b) {
				int dec = (_b & 0xff);
				if(dec < 0x10)
				{
					sb.append('0');
				}
				sb.append(Integer.toHexString(dec));
				
			}
		} 
		catch (NullPointerException e) {
		} 
		catch (IllegalFormatException e) {
		}
		

		String result = sb.toString();
		sb.setLength(0);
		
		return result;
	}


	/**
	 * The inverse of byte2hex: "0aff" gives {0x0A, (byte)0xFF}. Null or odd-length input returns
	 * null, and non-hex characters make parseInt throw NumberFormatException.
	 */
	public static byte[] hex2byte(String s)
	{
		byte[] b = null;
		if( s != null )
		{
			int l = s.length();
			if( l % 2 != 1 )
			{
				b = new byte[l/2];
				for( int i = 0; i < l/2; i++ ) 
				{
					b[i] = (byte)Integer.parseInt(s.substring(i*2, i*2+2),16);
				}
			}
		}
		return b;
	}

	public static Key makeAESKey(String sKey) {
		return new SecretKeySpec(sKey.getBytes(), "AES");
	}

	/**
	 * Every checked cipher exception is rethrown as a RuntimeException, here and in aesDecode, so
	 * callers need no throws clause.
	 */
	public static byte[] aesEncode(byte[] src) {
		src = padRightSpace(src);
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, KEY);
			return cipher.doFinal(src);
		} catch (InvalidKeyException e) {
			throw new RuntimeException(e);

		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		} catch (NoSuchPaddingException e) {
			throw new RuntimeException(e);
		} catch (IllegalBlockSizeException e) {
			throw new RuntimeException(e);
		} catch (BadPaddingException e) {
			throw new RuntimeException(e);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

	}

	/**
	 * src must be a multiple of 16 bytes long, or doFinal throws IllegalBlockSizeException, which
	 * is wrapped in a RuntimeException.
	 */
	public static byte[] aesDecode(byte[] src) {
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, KEY);
			return cutRightSpace(cipher.doFinal(src));
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		} catch (NoSuchPaddingException e) {
			throw new RuntimeException(e);
		} catch (InvalidKeyException e) {
			throw new RuntimeException(e);
		} catch (IllegalBlockSizeException e) {
			throw new RuntimeException(e);
		} catch (BadPaddingException e) {
			throw new RuntimeException(e);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Example: 20 bytes gives padlen 16 - 4 = 12, and a new 32-byte array ending in 12 spaces. A
	 * length already divisible by 16, including 0, returns the same array.
	 */
	public static byte[] padRightSpace(byte[] strByte) {
		int nSrcLen = strByte.length;
		if (nSrcLen % 16 != 0) {
			int padlen = 16 - (nSrcLen % 16);
			byte[] byteArray = new byte[nSrcLen + padlen];

			for (int i = 0; i < nSrcLen; i++) {
				byteArray[i] = strByte[i];
			}

			for (int i = 0; i < padlen; i++) {
				byteArray[nSrcLen + i] = 0x20;
			}
			strByte = byteArray;
		}
		return strByte;
	}

	/**
	 * Walks back from the end past 0x20 bytes and copies what is left; an array of only spaces
	 * yields a zero-length array.
	 */
	public static byte[] cutRightSpace(byte[] strByte) {

		int i = strByte.length - 1;

		while( i >= 0 && strByte[i] == 0x20 )
		{
			i--;
		}

		int nLen = i + 1;
		byte[] value = new byte[nLen];
		for (int j = 0; j <= i; j++) {
			value[j] = strByte[j];
		}

		return value;
	}
	
	public static String decAes(String str)
	{
		byte[] encHex2Byte = Auth.hex2byte(str);
		byte[] decByte = Auth.aesDecode(encHex2Byte);
		
		// Decodes with the platform default charset, the same charset encAes used with getBytes.
		return new String(decByte);
	}
	
	public static String encAes(String str)
	{
		byte[] encByte = Auth.aesEncode(str.getBytes());
		return Auth.byte2hex(encByte);
	}
}
