/*
 * Unchecked exception that IOUtils uses to rethrow IOException, so its callers need no throws
 * clause.
 */
package com.lanrotor.sdk.util;

public class ResourceException extends RuntimeException {

	private static final long serialVersionUID = -2606572248142356147L;

	public ResourceException(String message) {
		super(message);
	}

	public ResourceException(Throwable throwable) {
		super(throwable);
	}

}
