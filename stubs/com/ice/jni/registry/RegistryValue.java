/*
 * STAND-IN for com.ice.jni.registry (the Windows registry through a DLL, which no package
 * registry serves). Only the members that com.ellefen.ddcloud.opconfig.WinRegistry calls.
 */
package com.ice.jni.registry;

/**
 * A named value of a key: its type (1 REG_SZ, 4 REG_DWORD) and its data. A DWORD's four bytes
 * run from the most significant.
 */
public class RegistryValue {
	final String name;
	final int type;
	byte[] data;

	RegistryValue(String name, int type, byte[] data) {
		this.name = name;
		this.type = type;
		this.data = data;
	}

	public int getType() {
		return type;
	}

	public byte[] getByteData() {
		return data.clone();
	}

	public void setByteData(byte[] data) {
		this.data = data.clone();
	}
}
