package com.ellefen.cloudservice.servlets;

/**
 * Where sessions are kept, chosen by environment.xml's Session/Persistence type.
 */
public interface SessionStore
{
}
