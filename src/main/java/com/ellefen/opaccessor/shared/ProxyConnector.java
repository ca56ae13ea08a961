/*
 * Opens an HTTP CONNECT tunnel through a proxy on a blocking SocketChannel, and offers byte-buffer
 * and SNI helpers for code working on such channels. openTunnel first connects to the proxy with
 * ProxyHelper.connectTimeout and writes the request from ProxyHelper.buildProxyRequest. It then
 * reads the reply headers through a ChannelSocket adapter and requires a 200 status line. It hands
 * back the open channel, or closes it and rethrows on any failure. NTLM proxies are refused with
 * an IOException.
 */
package com.ellefen.opaccessor.shared;

import com.ellefen.opc.OpcUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Arrays;

import javax.net.ssl.SNIHostName;
import javax.net.ssl.SNIServerName;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;

public class ProxyConnector extends ProxyHelper {
	
	public final static int bufferSize = 4096;
	public final static String notImplementedMessage = "Not implemented";
	
	/**
	 * The timeout in milliseconds bounds both the connect and each later blocking read. Blocking
	 * mode is needed because a channel's socket streams cannot be used in non-blocking mode.
	 */
	public static SocketChannel connect(Endpoint remote, int timeout) throws IOException {
		
		SocketChannel socket = SocketChannel.open();
		socket.socket().connect(new InetSocketAddress(remote.host, remote.port), timeout);
		socket.configureBlocking(true);
		socket.socket().setSoTimeout(timeout);
		
		return socket;
	}
	
	public static SocketChannel openTunnel(Endpoint remote, ProxySettings proxy) throws IOException {
		
		// NTLM is not handled on this channel path, so the caller gets an IOException reading "Not
		// implemented".
		if( ProxySettings.AUTH_NTLM == proxy.getAuthType() )
			return connectUnimplemented(remote, proxy);
          
		Endpoint proxyTarget = new Endpoint( proxy.getHost(), proxy.getPortText() );
		SocketChannel socket = connect( proxyTarget, connectTimeout );
		try {
		String request = buildProxyRequest(remote, proxy);
		String response = "";
		socket.write( ByteBuffer.wrap( request.getBytes("UTF-8") ) );
		
		Socket so = new ChannelSocket(socket);
		response = OpcUtils.readHttpResponseHeaders(so);
		
    	// The status line ends at the first CR, or at the first LF if there is no CR. For example,
    	// "HTTP/1.1 200 Connection established\r\n..." yields "HTTP/1.1 200 Connection
    	// established".
    	int eol = response.indexOf('\r');
    	if( -1 == eol )
    		eol = response.indexOf('\n');
    	if( -1 == eol )
    		throw new IOException("Invalid HTTP response from proxy. Does not contain '\r' or '\n' character.");
    	
    	HttpResponse secondary_response = parseStatusLine(response.substring(0, eol));
    	StatusLine status_line = secondary_response.getStatusLine();
    	// Any other code, such as 407, becomes an IOException carrying the proxy's reason phrase.
    	if( HttpStatus.SC_OK != status_line.getStatusCode() )
			throw new IOException( status_line.getReasonPhrase() );
		} catch( IOException | RuntimeException e ) {
			// Closing before rethrowing means a failed tunnel never hands an open channel back to
			// the caller.
			socket.close();
			throw e;
		}
		
		return socket;
	}

	public static SocketChannel connectUnimplemented(Endpoint remote, ProxySettings proxy) throws IOException {
		throw new IOException(notImplementedMessage);
	}

	// Exposes a SocketChannel as a Socket whose input stream reads the channel one byte at a time.
	public static class ChannelSocket extends Socket {
		
		SocketChannel channel;
		
		public ChannelSocket( SocketChannel channel ) {
			this.channel = channel;
		}
		
		@Override
		public InputStream getInputStream() throws IOException {
			return new ChannelInputStream(channel);
		}
		
		public static class ChannelInputStream extends InputStream  {
			SocketChannel channel;
			ChannelInputStream(SocketChannel channel) {
				this.channel = channel;
			}
			@Override
			public int read() throws IOException {
				// The socket's stream honours the read timeout and returns the byte as 0..255, or
				// -1 at end of stream.
				return channel.socket().getInputStream().read();
			}
			
		}
		
	}

	// Returns the offset just past the first "\r\n\r\n" in the buffer, or 0 if none is found.
	public static int findHeaderEnd(ByteBuffer buffer) {
		// Needs a heap buffer with an accessible array. Bytes are scanned from index 0 up to the
		// buffer's position, so the buffer must be in write mode.
		byte[] array = buffer.array();
		// Stopping three short keeps array[i+3] inside the written bytes. With position 10 and the
		// blank line at bytes 6..9, i reaches 6 and the method returns 10. A match always returns
		// at least 4, so 0 cannot be mistaken for a found offset.
		int end = buffer.position() - 3;
		
		for( int i = 0; i < end; i++ ) {
			if( '\r' == array[i] && '\n' == array[i+1] && '\r' == array[i+2] && '\n' == array[i+3] )
				return i + 4;
		}
		
		return 0;
	}

	public static void setServerName(SSLEngine engine, String server_name) {
		SNIHostName ssl_server_name = new SNIHostName(server_name);
		SSLParameters parameters = engine.getSSLParameters();
		// Replaces any server names already set on the engine with just this one host.
		parameters.setServerNames(new ArrayList<SNIServerName>(Arrays.asList(ssl_server_name)));
		engine.setSSLParameters(parameters);
	}

    public static String readString(ByteBuffer buffer, int length) throws UnsupportedEncodingException {
    	byte[] b = new byte[length];
    	// The buffer is expected in write mode. Flip exposes the written bytes, get takes the
    	// first length of them, and compact moves the rest to the front and restores write mode.
    	// Fewer than length bytes raises BufferUnderflowException.
    	buffer.flip();
    	buffer.get( b, 0, length );
    	buffer.compact();
    	return new String( b, 0, length, "UTF-8" );
    }

	
}
