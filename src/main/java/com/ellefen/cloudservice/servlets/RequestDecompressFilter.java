/*
 * Servlet filter that, for an HTTP request whose Content-Encoding header names gzip or deflate,
 * substitutes a request wrapper that decompresses the body as it is read; every other request
 * passes through unchanged. doFilter picks the format. DecompressingRequestWrapper holds one
 * decompressing stream plus the charset used by getReader. DecompressingInputStream forwards
 * blocking reads to a java.util.zip stream layered over the original body.
 */
package com.ellefen.cloudservice.servlets;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ReadListener;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletInputStream;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

/**
 * Filter that decompresses gzip or deflate encoded request bodies.
 */

public class RequestDecompressFilter implements Filter {

    /**
     * ServletInputStream whose reads come from a decompressor over the request's own input stream.
     */
    static class DecompressingInputStream extends ServletInputStream {

        private InputStream source;

        private DecompressingInputStream(HttpServletRequest request, boolean useDeflate)
            throws IOException {
            ServletInputStream wrapped = request.getInputStream();
            if ( useDeflate ) {
                // InflaterInputStream with its default Inflater expects zlib-wrapped deflate data,
                // not raw deflate.
                source = new InflaterInputStream(wrapped);
            }
            else {
                // GZIPInputStream reads the gzip header in its constructor, so a body that is not
                // gzip fails here with an IOException before the chain runs.
                source = new GZIPInputStream(wrapped);
            }
        }

        @Override
        public int read() throws IOException {
            return source.read();
        }

        @Override
        public int read(byte[] b) throws IOException {
            return source.read(b);
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            return source.read(b, off, len);
        }

        @Override
        public void close() throws IOException {
            // Closing the decompressor also closes the underlying request stream.
            source.close();
        }

        @Override
        public boolean isFinished() {
            throw new UnsupportedOperationException("Not implemented yet");
        }

        @Override
        public boolean isReady() {
            throw new UnsupportedOperationException("Not implemented yet");
        }

        @Override
        public void setReadListener(ReadListener arg0) {
            throw new UnsupportedOperationException("Not implemented yet");
        }
    }

    /**
     * Request wrapper that replaces both body accessors with decompressed views of the same
     * stream.
     */
    static class DecompressingRequestWrapper extends HttpServletRequestWrapper {

        private
        DecompressingRequestWrapper(
                HttpServletRequest source, 
                boolean useDeflate,
                String charsetName) throws IOException {
            
            super(source);
            
            // The stream is built once, so getInputStream always returns the same object and
            // readers share its position.
            wrappedInput = new DecompressingInputStream(source, useDeflate);
            if ( charsetName == null ) {
                // ISO-8859-1 is used when the request declares no charset.
                charsetName = "ISO-8859-1";
            }
            this.charset = charsetName;
        }

        @Override
        public ServletInputStream getInputStream() throws IOException {
            return wrappedInput;
        }

        @Override
        public BufferedReader getReader() throws IOException {
            // A new reader is created on each call, but every reader drains the same decompressed
            // stream.
            return new BufferedReader(new InputStreamReader(wrappedInput, this.charset));
        }

        private ServletInputStream wrappedInput;
        private String charset;
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
    }

    @Override
    public void destroy() {
    }

    @Override
    public void doFilter(
        ServletRequest request,
        ServletResponse response,
        FilterChain chain) throws IOException, ServletException {

        // Non-HTTP requests skip decompression entirely.
        if ( request instanceof HttpServletRequest ) {
            HttpServletRequest hr = (HttpServletRequest)request;
            String encoding = hr.getHeader("Content-Encoding");
            if ( encoding != null ) {
                String msgCharset = hr.getCharacterEncoding();
                // Matching is case-insensitive and by substring, so "x-gzip" selects gzip, and
                // gzip wins when the header lists both formats.
                String compressionType = encoding.toLowerCase();
                if ( compressionType.contains("gzip") ) {
                    request = new DecompressingRequestWrapper(hr, false, msgCharset);
                }
                else if ( compressionType.contains("deflate") ) {
                    request = new DecompressingRequestWrapper(hr, true, msgCharset);
                }
            }
        }

        // The chain receives either the wrapper or the original request.
        chain.doFilter(request, response);
    }
}
