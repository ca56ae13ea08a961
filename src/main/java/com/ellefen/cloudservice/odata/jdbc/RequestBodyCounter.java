/*
 * Wraps the request JdbcServlet passes to Olingo so the servlet can learn how many body bytes were
 * read and so URLs carry the external host name. getInputStream wraps the container's stream once;
 * both read methods add to byteCount, which getByteCount reports after Olingo has finished.
 * getRequestURL is rebuilt only when an external host name was given.
 */
package com.ellefen.cloudservice.odata.jdbc;

import com.ellefen.cloudservice.servlets.ThreadLocalContext;

import jakarta.servlet.ReadListener;
import jakarta.servlet.ServletInputStream;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;

import java.io.IOException;

/**
 * The request as JdbcServlet hands it to Olingo: it counts the bytes of the body read, and gives
 * the request's URL with the server's external host name (update.properties' EXTERNAL_HOST_NAME,
 * when set) in place of its host, so the service root and the links Olingo writes name the host
 * its clients reach.
 */
public class RequestBodyCounter extends HttpServletRequestWrapper
{
  private final String externalHostName;
  /**
   * Created on first use and then returned again, so every reader adds to the same count.
   */
  private ServletInputStream counted;
  private long byteCount;

  public RequestBodyCounter(ThreadLocalContext ctxt, HttpServletRequest request, String externalHostName)
  {
    super(request);
    this.externalHostName = externalHostName;
  }

  public long getByteCount()
  {
    return byteCount;
  }

  @Override
  public StringBuffer getRequestURL()
  {
    if (externalHostName == null)
      return super.getRequestURL();
    // The port is always written, even a scheme's default; getRequestURI carries no query string,
    // as with the servlet's own getRequestURL.
    return new StringBuffer(getScheme()).append("://").append(externalHostName).append(':').append(getServerPort()).append(getRequestURI());
  }

  @Override
  public ServletInputStream getInputStream() throws IOException
  {
    if (counted == null)
    {
      ServletInputStream in = super.getInputStream();
      counted = new ServletInputStream()
      {
        @Override
        public int read() throws IOException
        {
          int b = in.read();
          // The end-of-stream value -1 is not counted.
          if (b >= 0)
            byteCount++;
          return b;
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException
        {
          int n = in.read(buffer, offset, length);
          // n is -1 at the end of the stream and may be 0 for an empty read; only positive counts
          // are added.
          if (n > 0)
            byteCount += n;
          return n;
        }

        @Override
        public boolean isFinished()
        {
          return in.isFinished();
        }

        @Override
        public boolean isReady()
        {
          return in.isReady();
        }

        // Asynchronous reads still go through the wrapped stream's read methods, so they are
        // counted too.
        @Override
        public void setReadListener(ReadListener listener)
        {
          in.setReadListener(listener);
        }
      };
    }
    return counted;
  }
}
