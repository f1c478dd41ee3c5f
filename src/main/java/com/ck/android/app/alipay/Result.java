/*
 * Finds the part starting with resultStatus= among the semicolon-separated parts and keeps the
 * text between its first '{' and last '}'; with no such part the field stays null.
 */
package com.ck.android.app.alipay;

/**
 * Alipay's result string: resultStatus={9000};memo={...};result={...}
 */
public class Result {
	
	String resultStatus;
	
	public Result(String rawResult) {
		for (String part : rawResult.split(";")) {
			if (part.startsWith("resultStatus=")) {
				resultStatus = part.substring(part.indexOf('{') + 1, part.lastIndexOf('}'));
			}
		}
	}
}
