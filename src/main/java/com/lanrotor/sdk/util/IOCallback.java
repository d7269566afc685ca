/*
 * Called for each chunk that IOUtils reads; a false return stops IOUtils.read early.
 */
package com.lanrotor.sdk.util;

public interface IOCallback {

	boolean doInIO(byte[] bytes, int len, int total, int totalLen);

}
