/*
 * Registers a security provider named DDPKI, version 1.0, that offers no services of its own. It
 * also reports the provider's name and whether the running VM can install it.
 */
package com.ellefen.util;

import java.security.Provider;

/**
 * The support library's own security provider. UtilSSLSocketCreator installs it when the VM meets
 * its requirements, and the connect option NONDEFAULTKEYSTOREPROVIDER=DDPKI asks for key and trust
 * stores to be read through it first. It offers no store types of its own, so such a request falls
 * back to the default provider list, as UtilSSLSocketCreator.createStore does for any provider
 * that cannot read the store.
 */
public final class DDPKIProvider extends Provider {

	private static final long serialVersionUID = 1L;

	private static final String NAME = "DDPKI";

	public DDPKIProvider() {
		super(NAME, "1.0", "Ellefen PKI provider");
	}

	public static String getProviderName() {
		return NAME;
	}

	/**
	 * The provider runs on any Java 2 VM.
	 */
	public static boolean meetsRequirements() {
		// Delegates to UtilJDKVersionChecker.isJava2, so the answer depends only on that check.
		return UtilJDKVersionChecker.isJava2();
	}
}
