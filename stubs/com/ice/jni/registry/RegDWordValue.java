/*
 * STAND-IN for com.ice.jni.registry (the Windows registry through a DLL, which no package
 * registry serves). Only the members that com.ellefen.ddcloud.opconfig.WinRegistry calls.
 */
package com.ice.jni.registry;

import java.nio.ByteBuffer;

public class RegDWordValue extends RegistryValue {

	RegDWordValue(String name, int value) {
		super(name, 4, ByteBuffer.allocate(4).putInt(value).array());
	}

	public void setData(int value) {
		data = ByteBuffer.allocate(4).putInt(value).array();
	}

	int getData() {
		return ByteBuffer.wrap(data).getInt();
	}
}
