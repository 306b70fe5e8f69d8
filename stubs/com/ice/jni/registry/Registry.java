/*
 * A stand-in for the ICE JNI Registry library's Registry (the Windows registry through a DLL), not
 * the real thing: only the member FTDILatencyTimer calls. Its storage is java.util.prefs: the key
 * HKEY_LOCAL_MACHINE\A\B is the node com/ice/jni/registry/HKEY_LOCAL_MACHINE/A/B of
 * Preferences.userRoot(); string values are stored with put, binary ones with putByteArray.
 */
package com.ice.jni.registry;

import java.util.prefs.Preferences;

public class Registry {
	public static RegistryKey HKEY_LOCAL_MACHINE =
		new RegistryKey(Preferences.userRoot().node("com/ice/jni/registry/HKEY_LOCAL_MACHINE"));
}
