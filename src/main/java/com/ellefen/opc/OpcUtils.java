/*
 * Collects the handshake helpers used on both sides of the WebSocket connections. Byte-by-byte
 * readers return an HTTP start line and headers without touching the payload, and a parser turns
 * that text into a case-insensitive map. Builders create upgrade requests and 101 responses with
 * their computed accept value, and codecs handle the limits string and the semicolon-separated
 * credentials string. All members are static or standalone, and the only shared state is
 * constants.
 */
package com.ellefen.opc;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

/**
 * Utilities shared between OPC and OPAS
 */
public class OpcUtils {
    /**
     * Private constructor keeps other classes from instantiating this static holder.
     */
    private OpcUtils() {
    }
    ;

    public static final String UTF8_NAME = "UTF-8";
    public static final Charset UTF8_CHARSET = Charset.forName(UTF8_NAME);

    public static final String HTTP_STATUS_KEY = "HTTPSTATUS";
    public static final String HTTP_FIRST_LINE_KEY = "HTTP_FIRST_LINE";
    public static final String HEALTH_PROBE_KEY = "HealthProbe";
    public static final String HOST_ID_HEADER = "X-DataDirect-OPAS-HostId";
    public static final String WAITING_COUNT_HEADER = "x-datadirect-opas-waiting-count";
    public static final String OPAS_RESPONSE_HEADER = "X-DataDirect-OPAS-Response";
    public static final String CONTENT_LENGTH_HEADER = "Content-Length";
    public static final String CONTENT_TYPE_HEADER = "Content-Type";
    public static final String HTML_CONTENT_TYPE = "text/html; charset=UTF-8";
    public static final String UPGRADE_HEADER = "Upgrade";
    public static final String CONNECTION_HEADER = "Connection";
    public static final String WEBSOCKET_VALUE = "Websocket";
    public static final String WS_KEY_HEADER = "Sec-WebSocket-Key";
    public static final String WS_ACCEPT_HEADER = "Sec-WebSocket-Accept";
    public static final String OPDATA_HOST_SERVICE = "opDataHostService";
    public static final String OP_DAS_SERVICE = "opDasService";
    public static final String OPC_HOST_HEADER = "X-DataDirect-OPC-Host";
    public static final String SWITCHING_PROTOCOLS_LINE = "HTTP/1.1 101 Switching Protocols";
    public static final String BAD_REQUEST_LINE = "HTTP/1.1 400 Bad Request";
    /**
     * Initial size of the header read buffers and the step by which they grow.
     */
    public static final int BUFFER_SIZE = 2048;
    public static final String HEADER_TERMINATOR = "\r\n\r\n";
    public static final String CONNECTION_UPGRADE_LINE = "Connection: Upgrade";

    /**
     * Constant appended to the client key before hashing in wsGenerateAccept; both sides must use
     * the same value for the accept check to match.
     */
    private final static String WS_GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";

    public static final String UNEXPECTED_EOF_MESSAGE = "Unexpected end of WebSocket Frame";


    /**
     * Read the HTTP header bytes but *not* the payload.
     * Return as a String

     * @param in Input stream
     * @return The stream content that was read (start line and headers)
     * @throws IOException
     */
    public static String readHttpHeaders(InputStream in) throws IOException {
        byte[]  buffer;
        int     index;
        byte    nextByte;
        boolean returnNow;
        int     dataLength;

        buffer = new byte[BUFFER_SIZE];
        // Leaves four bytes of headroom because one loop pass can store up to four bytes: the CR
        // plus the three bytes checked after it.
        dataLength = buffer.length-4; // max buffer position that forces an increase
        index = 0;
        returnNow = false;

        // Reads one byte at a time so nothing past the blank line is consumed, leaving the stream
        // at the first payload byte for the caller.
        do {
            if (index >= dataLength) {
                byte[] temp = buffer;

                // Grows by BUFFER_SIZE, copying only the bytes filled so far; e.g. at index 2044
                // the 2048-byte buffer becomes 4096 bytes with limit 4092.
                buffer = new byte[buffer.length + BUFFER_SIZE];
                System.arraycopy(temp, 0, buffer, 0, index);
                dataLength += BUFFER_SIZE;
            }
            nextByte = (byte) in.read();
            // End of stream stops the loop and returns whatever was read, which may be a partial
            // header.
            if (-1 == nextByte) {
                break;
            }
            buffer[index++] = nextByte;
            if (13 == nextByte) // CR
            {
                returnNow = true;
                // After a CR the next three bytes must be LF, CR, LF (ii 1 expects CR, the others
                // LF); a mismatching byte is still stored and scanning resumes after it, while EOF
                // here leaves returnNow set so the outer loop also ends.
                for (int ii = 0; 3 > ii; ii++) {
                    // check for LF CR LF following the CR
                    nextByte = (byte) in.read();
                    if (-1 == nextByte) {
                        break;
                    }
                    buffer[index++] = nextByte;
                    if ((1 == ii) ? (13 != nextByte) : (10 != nextByte)) {
                        returnNow = false;
                        break;
                    }
                }
            }
        }
        while (!returnNow);

        // The result keeps the terminating CR LF CR LF and is decoded as UTF-8.
        String  result = new String(buffer, 0, index, UTF8_NAME);

        return result;
    }


    /**
     * Process the raw HTTP header list of fields
     * @param httpHeaderFieldList
     * @return A map of: [<first line key[HTTP_FIRST_LINE_KEY]: content], [<status_key[HTTP_STATUS_KEY]:<content>], [<header field name>:<the raw value>]...
     */
    public static Map<String, String> getHttpHeaderMap(String httpHeaderFieldList) {
        // Case-insensitive keys let a lookup such as content-length find a Content-Length header.
        Map<String, String> retval = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
        // Splitting on CR LF drops trailing empty strings, so the blank terminator line produces
        // no entries.
        String[] lines = httpHeaderFieldList.split("\r\n");

        retval.put(HTTP_FIRST_LINE_KEY, lines[0]);
        String[] startLine = lines[0].split("[ \t]");
        // A response line sets the status to its second token, e.g. "HTTP/1.1 101 Switching
        // Protocols" gives "101"; a GET or HEAD for the bare path "/" is marked as a health probe
        // instead.
        if (startLine[0].equalsIgnoreCase("HTTP/1.1")) {
            retval.put(HTTP_STATUS_KEY, startLine[1].trim());
        } else if (2 <= startLine.length && (startLine[0].equals("HEAD") || startLine[0].equals("GET"))
                && startLine[1].equals("/")) {
            retval.put(HEALTH_PROBE_KEY, "true");
        }

        for (int ii = 1; ii < lines.length; ii++) {
            if ("\r\n".equals(lines[ii])) {
                break;
            }
            if (0 == lines[ii].trim().length()) {
                continue;
            }
            // Splits at the first colon only, so "Host: h:8080" keeps "h:8080" as the value; lines
            // without a colon are dropped, and a repeated field name keeps its last value.
            String[] pair = lines[ii].split(":", 2);

            if (2 == pair.length) {
                retval.put(pair[0].trim(), pair[1].trim());
            }
        }

        // A request line carries no status, so the OPAS response header, when present, supplies
        // it.
        if (null == retval.get(HTTP_STATUS_KEY)) {
            String str = retval.get(OPAS_RESPONSE_HEADER);

            if (null != str) {
                retval.put(HTTP_STATUS_KEY, str);
            }
        }
        return retval;
    }


    /**
     * Read the response HTTP header bytes but *not* the payload.
     * Return as a string.
     *
     * @param opaSocket Socket to read from
     * @return The stream content that was read
     * @throws IOException
     */
    public static String readHttpResponseHeaders(Socket opaSocket) throws IOException {
        // Same scan as readHttpHeaders, applied to the socket's input stream: byte by byte up to
        // and including CR LF CR LF, or until end of stream.
        InputStream in = opaSocket.getInputStream();
        byte[] buffer = new byte[BUFFER_SIZE];
        int dataLength = buffer.length - 4; // max buffer position that forces an increase
        int index = 0;
        boolean returnNow = false;

        do {
            if (index >= dataLength) {
                byte[] temp = buffer;

                buffer = new byte[buffer.length + BUFFER_SIZE];
                System.arraycopy(temp, 0, buffer, 0, index);
                dataLength += BUFFER_SIZE;
            }
            byte nextByte = (byte) in.read();
            if (-1 == nextByte) {
                break;
            }
            buffer[index++] = nextByte;
            if (13 == nextByte) // CR, then check for LF CR LF
            {
                returnNow = true;
                for (int ii = 0; 3 > ii; ii++) {
                    nextByte = (byte) in.read();
                    if (-1 == nextByte) {
                        break;
                    }
                    buffer[index++] = nextByte;
                    if ((1 == ii) ? (13 != nextByte) : (10 != nextByte)) {
                        returnNow = false;
                        break;
                    }
                }
            }
        }
        while (!returnNow);

        return new String(buffer, 0, index, UTF8_NAME);
    }


    /**
     * Computes the accept value as the Base64 text of SHA-1 over the key followed by WS_GUID; the
     * key is used exactly as passed, so surrounding spaces would change the digest, and getBytes
     * uses the platform default charset.
     */
    public static String wsGenerateAccept(String key) throws NoSuchAlgorithmException {
        StringBuilder keyBuilder = new StringBuilder(key);

        keyBuilder.append(WS_GUID);
        MessageDigest md = MessageDigest.getInstance("SHA-1");

        md.reset();
        md.update(keyBuilder.toString().getBytes());
        byte[] digest = md.digest();
        return Base64.getEncoder().encodeToString(digest);
    }


    /**
     * Builds the upgrade request with a fixed Sec-WebSocket-Key, so the expected accept value is
     * the same every time. It adds the OPC host set to connectStr, the service name, the host id
     * and an OPAS response value of 200, which getHttpHeaderMap takes as the status of a request
     * line. The trailing blank line is where the header readers stop.
     */
    public static String wsCreateOpaClientRequest(String nsEndpoint, String connectStr, String opaId) {
        StringBuilder connectHeader = new StringBuilder("GET ");
        connectHeader.append("/connect/").
                append(connectStr).
                append(" HTTP/1.1").
                append("\r\nHost: ").
                append(nsEndpoint).
                append("\r\nUpgrade: websocket").
                append("\r\nConnection: Upgrade").
                append("\r\nSec-WebSocket-Key: ").
                append("dGhlIHNhbXBsZSBub25jZQ==").
                append("\r\nSec-WebSocket-Version: 13");
        connectHeader.append("\r\nX-DataDirect-OPC-Host: ").
                append(connectStr).
                append("\r\nX-DataDirect-OPAS-Response: ").
                append(Integer.toString(200)).
                append("\r\nopDataHostService: ").
                append("OPAccessor").
                append("\r\nX-DataDirect-OPAS-HostId: ").
                append(opaId).
                append("\r\n\r\n");
        return connectHeader.toString();
    }


    /**
     * Builds the 101 reply with the accept value from the client's key plus the waiting-count
     * header, which is written without a space after the colon; getHttpHeaderMap tolerates that
     * because it trims values.
     */
    public static String wsCreateOpaResponseHeader(String key, int waitingCount) throws NoSuchAlgorithmException {
        String wsKey = wsGenerateAccept(key);

        StringBuilder response = new StringBuilder(SWITCHING_PROTOCOLS_LINE);
        response.
                append("\r\n").
                append(UPGRADE_HEADER).
                append(": ").
                append(WEBSOCKET_VALUE).
                append("\r\n").
                append(CONNECTION_HEADER).
                append(": ").
                append("Upgrade").
                append("\r\n").
                append(WS_ACCEPT_HEADER).
                append(": ").
                append(wsKey).
                append("\r\n").
                append(WAITING_COUNT_HEADER).
                append(":").
                append(waitingCount).
                append("\r\n\r\n");
        return response.toString();
    }


    /**
     * Same request as wsCreateOpaClientRequest, without the OPAS response, service and host id
     * fields.
     */
    public static String wsCreateNsClientRequest(String nsEndpoint, String connectStr) {
        StringBuilder connectHeader = new StringBuilder("GET ");
        connectHeader.append("/connect/").
                append(connectStr).
                append(" HTTP/1.1").
                append("\r\nHost: ").
                append(nsEndpoint).
                append("\r\nUpgrade: websocket").
                append("\r\nConnection: Upgrade").
                append("\r\nSec-WebSocket-Key: ").
                append("dGhlIHNhbXBsZSBub25jZQ==").
                append("\r\nSec-WebSocket-Version: 13");
        connectHeader.append("\r\nX-DataDirect-OPC-Host: ").
                append(connectStr).
                append("\r\n\r\n");
        return connectHeader.toString();
    }


    /**
     * Same 101 reply as wsCreateOpaResponseHeader, without the waiting-count header.
     */
    public static String wsCreateNsResponseHeader(String key) throws NoSuchAlgorithmException {
        String wsKey = wsGenerateAccept(key);

        StringBuilder response = new StringBuilder(SWITCHING_PROTOCOLS_LINE);
        response.
                append("\r\n").
                append(UPGRADE_HEADER).
                append(": ").
                append(WEBSOCKET_VALUE).
                append("\r\n").
                append(CONNECTION_HEADER).
                append(": ").
                append("Upgrade").
                append("\r\n").
                append(WS_ACCEPT_HEADER).
                append(": ").
                append(wsKey).
                append("\r\n\r\n");
        return response.toString();
    }


    /**
     * Separators of the limits encoding; because '-' ends each entry, the round trip holds only
     * for non-negative values.
     */
    static final char LIMIT_SEPARATOR = '.';
    static final char RANGE_SEPARATOR = '-';

    /**
     *
     * @param limits
     * @return a string representation of the limits String (nums limit)....(nums limit) where (s) means sep
     */
    public static String encodeLimitsAsString(Collection<Map.Entry<Integer, Long>> limits) {
        Integer paramType;
        Long unitTypeId;

        StringBuilder retval = new StringBuilder();
        // Every entry, including the last, ends with '-' and entries follow iteration order, e.g.
        // (3,7) and (5,9) give "3.7-5.9-"; an empty collection gives an empty string.
        for (Map.Entry<Integer, Long> limit : limits) {
            paramType = limit.getKey();
            unitTypeId = limit.getValue();
            retval.append(paramType);
            retval.append(LIMIT_SEPARATOR);
            retval.append(unitTypeId);
            retval.append(RANGE_SEPARATOR);
        }
        return retval.toString();
    }


    /**
     * @param limits the String encoding of limits created by encodeLimitsAsString.
     * @return a collection of entries (number, limit)
     */
    public static Collection<Map.Entry<Integer, Long>> decodeStringAsLimits(String limits) {
        int begin = 0;
        int separator = limits.indexOf(LIMIT_SEPARATOR);
        int range = limits.indexOf(RANGE_SEPARATOR);
        Collection<Map.Entry<Integer, Long>> retval = new ArrayList<Map.Entry<Integer, Long>>();

        // Parses one "key.value-" entry per pass and stops when either separator is missing, so
        // "3.7-5.9-" yields (3,7) then (5,9), an empty string yields an empty list, and trailing
        // text without '-' is ignored; non-numeric parts throw NumberFormatException.
        while (separator != -1 && range != -1) {
            Integer paramType = Integer.parseInt(limits.substring(begin, separator));
            Long unitType = Long.parseLong(limits.substring(separator + 1, range));
            retval.add(new AbstractMap.SimpleImmutableEntry<>(paramType, unitType));
            begin = range + 1;
            separator = limits.indexOf(LIMIT_SEPARATOR, begin);
            range = limits.indexOf(RANGE_SEPARATOR, begin);
        }
        return retval;
    }


    /**
     * Parses a semicolon-separated credentials string into the user, the Base64-decoded password
     * and the remaining properties rejoined with ';'.
     */
    public static class DecodeExtendedPropertyCredentials {
        static final String USER_PREFIX = "user=";
        static final String PASSWORD_PREFIX = "password=";
        /**
         * user and password stay null when their property is absent; otherProperties is set at the
         * end of construction, empty if nothing else was given.
         */
        public String user;
        public String password;
        public String otherProperties;


        /**
         * Splits the user, the Base64 encoded password and the other properties.
         * @param credentials semicolon separated properties
         * @throws IOException
         */
        public DecodeExtendedPropertyCredentials(String credentials) throws IOException {
            int index = 0;
            int limit;
            StringBuilder otherPropertiesBuilder = new StringBuilder(credentials.length());

            do {
                // Each pass handles one segment up to the next ';', or up to the end for the last
                // segment.
                limit = credentials.indexOf(';', index);
                if (-1 == limit) {
                    limit = credentials.length();
                }
                // Note: property name not case sensitive, but value is case sensitive
                String propertyName = credentials.substring(index, credentials.indexOf('=', index) + 1).toLowerCase();

                if (propertyName.equals(USER_PREFIX)) {
                    // The value skips one character after '=' and drops the segment's last
                    // character; e.g. "user={bob};x=1" gives user "bob" and otherProperties "x=1".
                    user = credentials.substring(index + USER_PREFIX.length() + 1, limit - 1);
                } else {
                    if (propertyName.equals(PASSWORD_PREFIX)) {
                        password = credentials.substring(index + PASSWORD_PREFIX.length() + 1, limit - 1);
                        // The stripped password text is Base64-decoded and read as UTF-8; invalid
                        // Base64 throws IllegalArgumentException.
                        password = new String(Base64.getDecoder().decode(password), StandardCharsets.UTF_8);
                    } else {
                        if (0 != otherPropertiesBuilder.length()) {
                            otherPropertiesBuilder.append(';');
                        }
                        // Other segments are kept verbatim, with ';' placed only between them.
                        otherPropertiesBuilder.append(credentials.substring(index, limit));
                    }
                }
                index = limit + 1;
            }
            while (index < credentials.length());
            otherProperties = otherPropertiesBuilder.toString();
        }
    }
}
