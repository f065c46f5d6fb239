/*
 * Encodes and decodes Base64 with the standard alphabet. encode turns each three bytes into four
 * characters and pads the last group with "=". decode hands the text to decodeToStream, which
 * skips whitespace before each group, rebuilds 24-bit groups and stops after the first padded
 * group.
 */
package com.prilador.sdk.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class Base64 {

	private static final char[] ALPHABET = 
		"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

	public static String encode(byte[] input) { 

		int iLen = input.length; 
		// Only a starting capacity; the buffer grows as needed.
		StringBuffer out = new StringBuffer(iLen*3/2); 

		int ip = 0; 
		int i0 =0;
		int i1 =0;
		int i2 =0;
		int o0 =0;
		int o1 =0;
		int o2 =0;
		int o3 =0;
		int lineCount=0;
		// Runs while at least three bytes remain. For 5 bytes, one full group is written, then
		// ip=3 equals iLen-2 and the two-byte tail branch runs.
		while (ip<iLen-2) {
			i0 = input[ip++] & 0xff;
			i1 = input[ip++] & 0xff;
			i2 = input[ip++] & 0xff;
			// 编码为输出 
			o0 = (i0 >> 2) & 0x3f; 
			// The 24 bits of a group split into four 6-bit indices; bytes 77, 97, 110 give 19, 22,
			// 5, 46, i.e. "TWFu".
			o1 = ((i0 << 4)|(i1 >> 4)) & 0x3f; 
			o2 = ((i1 << 2)|(i2 >> 6)) & 0x3f; 
			o3 = i2 & 0x3f; 
			out.append(ALPHABET[o0]);
			out.append(ALPHABET[o1]);
			out.append(ALPHABET[o2]);
			out.append(ALPHABET[o3]);
			lineCount++;
			if (lineCount >= 15) {
				out.append("");
				lineCount = 0;
			}
		}

		if (ip == iLen - 2) {
			// 如果剩下2 bytes 
			i0 = input[ip++] & 0xff; // 1 byte 
			i1 = input[ip++] & 0xff; // 1 byte 
			o0 = (i0 >> 2) & 0x3f; 
			o1 = ((i0 << 4) | (i1 >> 4)) & 0x3f; 
			// With two bytes left, the missing low bits are zero and a single "=" pads the group
			// to four characters.
			o2 = (i1 << 2) & 0x3f; 

			out.append (ALPHABET[o0]); 
			out.append (ALPHABET[o1]); 
			out.append (ALPHABET[o2]); 
			out.append ("=");
		} else if (ip == iLen-1) {
			//如果剩下1 byte 
			i0 = input[ip++] & 0xff; // 1 byte 
			o0 = (i0 >> 2) & 0x3f; 
			// With one byte left, two characters are written, followed by "==".
			o1 = (i0 << 4) & 0x3f; 

			out.append (ALPHABET[o0]); 
			out.append (ALPHABET[o1]); 
			out.append("==");
		} 
		return out.toString(); 
	} 

	private static int decodeChar(char c) {
		if (c>='A' && c<='Z') {            // 大写字母 
			return (c-'A');
		} else if (c>='a' && c<='z') {       // 小写字母 
			return (c-'a'+26);
		} else if (c>='0' && c<='9') {        // 数字
			return (c-'0'+26+26);
		} else if (c=='+') {
			return 62;
		} else if (c=='/') {
			return 63;
		} else if (c=='=') {
			// '=' decodes as 0 so a padded group still computes; decodeToStream stops before
			// writing the bytes it stands for. Any other character outside the alphabet throws.
			return 0;
		}
		throw new RuntimeException("unexpected code: " + c); 
	} 

	/* 
	* Decodes the given Base64 encoded input to an array of bytes. 
	*/ 
	public static byte[] decode(String s) { 
		ByteArrayOutputStream bos = new ByteArrayOutputStream(); 
		try { 
			decodeToStream(s, bos); 
		} catch (IOException e) { 
			// Only IOException is wrapped; exceptions from malformed input propagate as thrown.
			throw new RuntimeException(); 
		} 
		byte[] decodedBytes = bos.toByteArray(); 
		try { 
			bos.close(); 
		} catch (IOException ex) { 
			System.err.println("Error while decoding BASE64: " + ex.toString()); 
		} 
		return decodedBytes; 
	} 

	private static void decodeToStream(String s, OutputStream out)throws IOException{

		int i0 = 0;
		int ip=0;
		int iLen=s.length();
		while (true) {
			// Characters at or below space are skipped only between groups, not inside one.
			while (ip < iLen && s.charAt(ip)<=' ') {            // 略过空白字符 
				ip++; 
			}
			if (ip == iLen) {
				break;
			}
			// Reads four characters at once, so a trailing group shorter than four throws
			// StringIndexOutOfBoundsException.
			i0 = (decodeChar(s.charAt(ip++))<<18)+(decodeChar(s.charAt(ip++))<<12); 
			i0 +=( (decodeChar(s.charAt(ip++))<<6) + decodeChar(s.charAt(ip++))); 
			out.write((i0 >> 16) & 0xff); 
			// "xx==" writes one byte and "xxx=" writes two; decoding then ends, and any characters
			// after the padding are ignored.
			if (s.charAt(ip-2) == '=') {
				break;
			}
			out.write((i0 >> 8) & 0xff); 
			if (s.charAt(ip-1) == '=') {
				break;
			}
			out.write(i0 & 0xff); 
		} 
	}
}
