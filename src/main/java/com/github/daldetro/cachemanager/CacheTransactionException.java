package com.github.daldetro.cachemanager;

/**
 * A cache entry could not be read or written.
 */
public class CacheTransactionException extends Exception {

	public CacheTransactionException(String message) {
		super(message);
	}

	public CacheTransactionException(String message, Throwable cause) {
		super(message, cause);
	}
}
