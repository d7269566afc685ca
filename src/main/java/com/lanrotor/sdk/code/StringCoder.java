/*
 * Narrows the coder contract so that the encoded form is always a String.
 */
package com.lanrotor.sdk.code;

public interface StringCoder<I, C> extends Coder<I, C, String> {
	public String encode(I src, C cipher);
	public I decode(String src, C cipher);
}
