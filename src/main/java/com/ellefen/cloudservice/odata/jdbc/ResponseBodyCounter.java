/*
 * Wraps the response JdbcServlet passes to Olingo so the servlet can learn how many body bytes
 * were written. getOutputStream wraps the container's stream once and both write methods add to
 * byteCount, which getByteCount reports afterwards; bytes written through getWriter are not
 * counted.
 */
package com.ellefen.cloudservice.odata.jdbc;

import com.ellefen.cloudservice.servlets.ThreadLocalContext;

import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.WriteListener;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpServletResponseWrapper;

import java.io.IOException;

/**
 * The response as JdbcServlet hands it to Olingo: it counts the bytes of the body written.
 */
public class ResponseBodyCounter extends HttpServletResponseWrapper
{
  private ServletOutputStream counted;
  private long byteCount;

  public ResponseBodyCounter(ThreadLocalContext ctxt, HttpServletResponse response)
  {
    super(response);
  }

  public long getByteCount()
  {
    return byteCount;
  }

  @Override
  public ServletOutputStream getOutputStream() throws IOException
  {
    // Created on first use and then returned again, so every writer adds to the same count.
    if (counted == null)
    {
      ServletOutputStream out = super.getOutputStream();
      counted = new ServletOutputStream()
      {
        @Override
        public void write(int b) throws IOException
        {
          out.write(b);
          // Counted only after the write returns; a write that throws adds nothing.
          byteCount++;
        }

        @Override
        public void write(byte[] buffer, int offset, int length) throws IOException
        {
          out.write(buffer, offset, length);
          // The requested length is added, because OutputStream.write writes all of it or throws.
          byteCount += length;
        }

        @Override
        public void flush() throws IOException
        {
          out.flush();
        }

        @Override
        public void close() throws IOException
        {
          out.close();
        }

        @Override
        public boolean isReady()
        {
          return out.isReady();
        }

        @Override
        public void setWriteListener(WriteListener listener)
        {
          out.setWriteListener(listener);
        }
      };
    }
    return counted;
  }
}
