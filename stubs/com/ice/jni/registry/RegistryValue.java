/*
 * A stand-in for the ICE JNI Registry library's RegistryValue, not the real thing: only the byte
 * data FTDILatencyTimer reads and writes.
 */
package com.ice.jni.registry;

public class RegistryValue {
	byte[] data;

	RegistryValue(byte[] data) {
		this.data = data;
	}

	public byte[] getByteData() {
		return data;
	}

	public void setByteData(byte[] data) {
		this.data = data;
	}
}
