package com.ellefen.cloudservice.plugins.util;

/**
 * Helper that an EncryptorDecryptor may hand to authentication plugins. The password encryptor
 * has none.
 */
public class PluginHelper
{
}
