package com.esri.client;

/**
 * An unchecked exception thrown when the client framework fails to do its work, e.g. when an object to be cached
 * cannot be created.
 */
public class ClientException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ClientException(String message, Throwable cause) {
		super(message, cause);
	}
}
