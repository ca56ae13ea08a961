/*
 * STAND-IN for com.ice.jni.registry (the Windows registry through a DLL, which no package
 * registry serves). Only the members that com.ellefen.ddcloud.opconfig.WinRegistry calls.
 */
package com.ice.jni.registry;

public class RegistryException extends Exception {
	private static final long serialVersionUID = 1L;

	public RegistryException(String message, Throwable cause) {
		super(message, cause);
	}
}
