/*
 * STAND-IN for com.ice.jni.registry (the Windows registry through a DLL, which no package
 * registry serves). Only the members that com.ellefen.ddcloud.opconfig.WinRegistry calls.
 */
package com.ice.jni.registry;

import java.nio.charset.StandardCharsets;

/**
 * A key of the file-backed registry of Registry, named by its full path.
 */
public class RegistryKey {
	public static final int ACCESS_READ = 0x20019;
	public static final int ACCESS_ALL = 0xF003F;

	final String path;

	RegistryKey(String path) {
		this.path = path;
	}

	/** Returns null when the key has no value of that name. */
	public RegistryValue getValue(String name) throws RegistryException {
		String stored = Registry.load().get(Registry.entryName(path, name));
		if (null == stored) {
			return null;
		}
		if (stored.startsWith(Registry.DWORD)) {
			return new RegDWordValue(name, Integer.parseInt(stored.substring(Registry.DWORD.length())));
		}
		// Entries are stored only as dword: or sz:, so anything else becomes a type-1 string here,
		// while the Windows registry holds more value types.
		return new RegistryValue(name, 1, stored.substring(Registry.SZ.length()).getBytes(StandardCharsets.UTF_8));
	}

	public String getStringValue(String name) throws RegistryException {
		RegistryValue value = getValue(name);
		return null == value ? null : new String(value.data, StandardCharsets.UTF_8);
	}

	public void setValue(RegistryValue value) throws RegistryException {
		String stored = value instanceof RegDWordValue
				? Registry.DWORD + ((RegDWordValue) value).getData()
				: Registry.SZ + new String(value.data, StandardCharsets.UTF_8);
		Registry.store(Registry.entryName(path, value.name), stored);
	}
}
