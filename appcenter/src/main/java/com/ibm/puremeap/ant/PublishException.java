/*
 * An unchecked error that carries only a message and is raised when a publish step fails.
 */
package com.ibm.puremeap.ant;

public class PublishException extends RuntimeException {
	public PublishException(String message) {
		super(message);
	}
	
	public String getPublishError() {
		return getMessage();
	}
}
