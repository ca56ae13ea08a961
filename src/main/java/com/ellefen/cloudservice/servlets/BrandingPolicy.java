/*
 * Per-request check of whether unbranded drivers are turned off for that request.
 */
package com.ellefen.cloudservice.servlets;

import jakarta.servlet.http.HttpServletRequest;

/**
 * Decides whether a request may use unbranded drivers.
 */
public interface BrandingPolicy
{
	boolean disablesUnbranded(HttpServletRequest req);
}
