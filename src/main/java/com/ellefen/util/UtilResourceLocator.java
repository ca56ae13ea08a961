package com.ellefen.util;

/**
 * Anchor for the resources of this package: transliteration.properties and the code-page tables
 * (.t files) are looked up beside this class.
 */
public class UtilResourceLocator
{
}
