package com.ellefen.cloudservice.servlets;

/**
 * Store of uploaded files.
 */
public class FileStore
{
}
