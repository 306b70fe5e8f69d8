/*
 * A stand-in for the ICE JNI Registry library's RegistryException, not the real thing.
 */
package com.ice.jni.registry;

public class RegistryException extends Exception {
	private static final long serialVersionUID = 1L;

	public RegistryException(String message) {
		super(message);
	}
}
