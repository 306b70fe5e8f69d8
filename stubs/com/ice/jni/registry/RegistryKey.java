/*
 * A stand-in for the ICE JNI Registry library's RegistryKey, not the real thing: only the members
 * FTDILatencyTimer calls, kept in a java.util.prefs node (see Registry). A missing key or value
 * throws RegistryException, as the real library does.
 */
package com.ice.jni.registry;

import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

public class RegistryKey {
	Preferences node;

	RegistryKey(Preferences node) {
		this.node = node;
	}

	public RegistryKey openSubKey(String subKey) throws RegistryException {
		String path = subKey.replace('\\', '/');
		try {
			if (!node.nodeExists(path))
				throw new RegistryException("Key not found: " + subKey);
		} catch (BackingStoreException e) {
			throw new RegistryException(e.getMessage());
		}
		return new RegistryKey(node.node(path));
	}

	public Enumeration<String> keyElements() throws RegistryException {
		try {
			return Collections.enumeration(Arrays.asList(node.childrenNames()));
		} catch (BackingStoreException e) {
			throw new RegistryException(e.getMessage());
		}
	}

	public String getStringValue(String name) throws RegistryException {
		String value = node.get(name, null);
		if (value == null)
			throw new RegistryException("Value not found: " + name);
		return value;
	}

	public RegistryValue getValue(String name) throws RegistryException {
		byte[] data = node.getByteArray(name, null);
		if (data == null)
			throw new RegistryException("Value not found: " + name);
		return new RegistryValue(data);
	}

	public void setValue(String name, RegistryValue value) throws RegistryException {
		node.putByteArray(name, value.getByteData());
		try {
			node.flush();
		} catch (BackingStoreException e) {
			throw new RegistryException(e.getMessage());
		}
	}

	public void closeKey() {
		// a preferences node holds no native handle to release
	}
}
