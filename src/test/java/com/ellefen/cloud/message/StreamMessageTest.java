/*
 * Round-trips the stream message format: values and elements are written with a
 * StreamMessageWriter and read back with a StreamMessageReader over the same bytes. Each test
 * checks the values and that the reader consumed exactly what was written. Most tests share one
 * UTF-8 writer that writes into bytes, and reader() reads a snapshot of it. JUnit makes a new
 * instance for every test, so each test starts with an empty buffer. The last two tests feed
 * hand-made or out-of-range input and expect IOExceptions.
 */
package com.ellefen.cloud.message;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ellefen.cloud.logging.LogEntry;
import com.ellefen.util.UtilTransliterator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.AbstractMap;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class StreamMessageTest {

    private UtilTransliterator codec;
    private ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private StreamMessageWriter writer;

    StreamMessageTest() throws Exception {
        codec = UtilTransliterator.getNewTransliterator("UTF-8", new Properties());
        writer = new StreamMessageWriter(codec);
        writer.setOutputStream(bytes);
    }

    /**
     * Copies the buffer at the time of the call, so bytes written afterwards are not seen by this
     * reader.
     */
    private StreamMessageReader reader() {
        StreamMessageReader reader = new StreamMessageReader(codec);
        reader.setInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        return reader;
    }

    /**
     * Builds the input from ints, keeping the low 8 bits of each, and passes no codec; the inputs
     * given to it are ones the reader is expected to refuse.
     */
    private static StreamMessageReader reader(int... data) {
        byte[] b = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            b[i] = (byte) data[i];
        }
        StreamMessageReader reader = new StreamMessageReader(null);
        reader.setInputStream(new ByteArrayInputStream(b));
        return reader;
    }

    /** Each tag's first and last value, with the bytes its form takes. */
    @ParameterizedTest
    @CsvSource({
        "-3, 1", "236, 1", "237, 2", "492, 2", "493, 3", "66028, 3", "66029, 4",
        "16843244, 4", "16843245, 5", "2147483647, 5",
        "-4, 2", "-259, 2", "-260, 3", "-65795, 3", "-65796, 4", "-16843011, 4", "-16843012, 5",
        "-2147483648, 5",
        "2147483648, 5", "4311810540, 5", "4311810541, 6", "1103823438316, 6", "1103823438317, 7",
        "282578800148972, 7", "282578800148973, 8", "72340172838076908, 8", "72340172838076909, 9",
        "9223372036854775807, 9",
        "-2147483649, 5", "-4311810307, 5", "-4311810308, 6", "-1103823438083, 6", "-1103823438084, 7",
        "-282578800148739, 7", "-282578800148740, 8", "-72340172838076675, 8", "-72340172838076676, 9",
        "-9223372036854775808, 9"
    })
    void compactNumbersReadBackAtEveryTagBoundary(long value, int size) throws Exception {
        // An int-sized value is written twice, as a compact int and as a compact long. 237, which
        // takes 2 bytes in each form, moves the position to 4, while 2147483648 is written only as
        // a long and ends at 5.
        boolean isInt = value == (int) value;
        if (isInt) {
            writer.writeCompactInt((int) value);
        }
        writer.writeCompactLong(value);
        assertEquals(isInt ? 2 * size : size, writer.getPosition());

        StreamMessageReader reader = reader();
        if (isInt) {
            assertEquals((int) value, reader.readCompactInt());
        }
        assertEquals(value, reader.readCompactLong());
        // The reader must stop exactly where the writer did, so each form's size is checked on
        // both sides.
        assertEquals(writer.getPosition(), reader.getBytesRead());
    }

    @Test
    void stringsReadBack() throws Exception {
        // null and the empty string must stay distinct, and one char lies outside the BMP as a
        // surrogate pair. The last string is 40001 chars, and its final é takes two bytes in
        // UTF-8.
        List<String> strings = Arrays.asList(null, "", "plain", "Grüße 日本 \uD83D\uDE00", "x".repeat(40000) + "é");
        for (String s : strings) {
            writer.writeString(s);
        }
        StreamMessageReader reader = reader();
        for (String s : strings) {
            assertEquals(s, reader.readString());
        }
        assertEquals(writer.getPosition(), reader.getBytesRead());
    }

    /**
     * Uses its own writer and buffer, so an element's bytes are kept apart from the shared buffer.
     */
    private byte[] written(MessageElement element) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        StreamMessageWriter w = new StreamMessageWriter(codec);
        w.setOutputStream(out);
        element.writeTo(w);
        return out.toByteArray();
    }

    /** Reads the element code and then the element into the fresh instance. */
    private <T extends MessageElement> T readBack(MessageElement element, T fresh) throws IOException {
        byte[] data = written(element);
        StreamMessageReader reader = new StreamMessageReader(codec);
        reader.setInputStream(new ByteArrayInputStream(data));
        // The test reads the element code that precedes the element, so readFrom starts at the
        // element body.
        assertEquals(element.getCode(), reader.readUnsignedByte());
        fresh.readFrom(reader);
        assertEquals(data.length, reader.getBytesRead());
        // Written again, the element read back gives the same bytes.
        assertArrayEquals(data, written(fresh));
        return fresh;
    }

    @Test
    void eachElementReadsBack() throws Exception {
        SessionTokenMessage token = new SessionTokenMessage();
        token.setSessionToken("tok-ä1");
        assertEquals("tok-ä1", readBack(token, new SessionTokenMessage()).getSessionToken());

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        StreamMessageWriter w = new StreamMessageWriter(codec);
        w.setOutputStream(out);
        SessionTokenMessage.writeSessionToken("tok-ä1", w);
        // The static writeSessionToken must give the same bytes as writing the element.
        assertArrayEquals(written(token), out.toByteArray());

        TxModeMessage txMode = new TxModeMessage();
        txMode.setTxMode(1);
        assertEquals(1, readBack(txMode, new TxModeMessage()).getTxMode());

        IsolationLevelMessage isolation = new IsolationLevelMessage();
        isolation.setIsolationLevel(8);
        assertEquals(8, readBack(isolation, new IsolationLevelMessage()).getIsolationLevel());

        assertEquals(13, readBack(new VersionRequest(13), new VersionRequest()).version);

        TypeCodeMessage typeCode = new TypeCodeMessage();
        typeCode.setTypeCode(-7);
        // A negative type code checks that the sign survives the round trip.
        assertEquals(-7, readBack(typeCode, new TypeCodeMessage()).getTypeCode());

        CurrentCatalogAttribute catalog = new CurrentCatalogAttribute(CurrentCatalogAttribute.CURRENT_CATALOG_ID);
        catalog.setStringValue("Käse");
        // The attribute is read through Attribute.readAttribute after the ATTRIBUTE code, and
        // readAttribute must pick the current catalog class from the bytes.
        StreamMessageReader reader = new StreamMessageReader(codec);
        reader.setInputStream(new ByteArrayInputStream(written(catalog)));
        assertEquals(MessageElement.ATTRIBUTE, reader.readUnsignedByte());
        Attribute attribute = Attribute.readAttribute(reader);
        assertTrue(attribute instanceof CurrentCatalogAttribute);
        assertEquals("Käse", attribute.getStringValue());
    }

    @Test
    void headersReadBack() throws Exception {
        ExtendedHeaderFields header = new ExtendedHeaderFields();
        header.setRowCount(70000);
        // A fetch size of -1 checks a negative value, and a row count of 70000 one beyond the
        // 16-bit range.
        header.setFetchSize(-1);
        header.setMaxRows(500);
        header.setWarningLevel(2);
        header.setStatusText("ok");
        header.setComplete(true);
        header.setExtraCount(3);
        header.setScrollable(true);
        header.setCached(true);
        header.setBufferSize(200);
        header.setCatalogName("cat");
        header.setTableName("Tabelle ü");
        // An empty remarks string here and a null status text below check both kinds of absent
        // text.
        header.setRemarks("");
        header.writeHeader(writer);

        RowCountHeader rowCount = new RowCountHeader();
        rowCount.setRowCount(12);
        rowCount.setStatusText(null);
        rowCount.setParamCount(4);
        rowCount.writeHeader(writer);
        // The length of both headers, taken before anything else is written.
        int length = writer.getPosition();

        StreamMessageReader reader = reader();
        ExtendedHeaderFields header2 = new ExtendedHeaderFields();
        header2.readHeader(reader);
        RowCountHeader rowCount2 = new RowCountHeader();
        rowCount2.readHeader(reader);
        assertEquals(length, reader.getBytesRead());

        // The read headers are written again after the first copy, so the second half of the
        // buffer must equal the first byte for byte.
        header2.writeHeader(writer);
        rowCount2.writeHeader(writer);
        byte[] all = bytes.toByteArray();
        assertArrayEquals(Arrays.copyOfRange(all, 0, length), Arrays.copyOfRange(all, length, all.length));
        assertEquals("Tabelle ü", header2.getTableName());
        assertEquals(4, rowCount2.getParamCount());
    }

    /** A login request message from the lowest version the service accepts to the highest. */
    @ParameterizedTest
    @CsvSource({ "9, 9", "13, 13", "14, 13" })
    void loginRequestMessageReadsBack(int version, int versionRead) throws Exception {
        LoginRequest login = new LoginRequest();
        login.setVersion(version);
        login.setDataSource("sales");
        login.setUserID("jürgen");
        login.setPassword("secret");
        login.setClientID("client");
        login.setTimezone("Europe/Berlin");
        login.setExtraInfo("extra");
        login.setVendorId("vendor");
        login.setAuthToken("auth");
        login.setMinVersion(9);
        // The limit's value exceeds the int range, so the list must keep it as a long.
        Map.Entry<Integer, Long> limit = new AbstractMap.SimpleImmutableEntry<>(7, 5000000000L);
        login.setDataSourceLimits(Arrays.asList(limit));
        login.setInputRestFile("rest.json");
        // Written as a whole message: a type byte, the LOGIN element code, the request and then
        // END, as the reads below expect.
        Message message = new Message(Message.TYPE_LOGIN_REQUEST);
        message.addPart(login);
        message.writeTo(writer);

        StreamMessageReader reader = reader();
        assertEquals(Message.TYPE_LOGIN_REQUEST, reader.readUnsignedByte());
        assertEquals(MessageElement.LOGIN, reader.readUnsignedByte());
        LoginRequest read = new LoginRequest();
        read.readFrom(reader);
        assertEquals(MessageElement.END, reader.readUnsignedByte());
        assertEquals(writer.getPosition(), reader.getBytesRead());

        // Version 14 comes back as 13 and is marked capped, while 9 and 13 come back unchanged.
        assertEquals(versionRead, read.getVersion());
        assertEquals(version > 13, read.isVersionCapped());
        assertEquals("jürgen", read.getUserID());
        assertEquals("secret", read.getPassword());
        assertEquals("extra", read.getExtraInfo());
        assertEquals("vendor", read.getVendorId());
        // The auth token survives only from version 10. The log shows the real minimum version
        // only from version 11, and 0 below that.
        assertEquals(version >= 10 ? "auth" : null, read.getAuthToken());
        assertEquals(Arrays.asList(limit), read.getDataSourceLimits());
        assertEquals("rest.json", read.getInputRestFile());

        LogEntry log = new LogEntry();
        read.writeLog(log);
        assertTrue(log.toString().contains("minVersion=" + (version >= 11 ? 9 : 0)));
        // The password must not show up in the log.
        assertFalse(log.toString().contains("secret"));
    }

    @Test
    void readerRefusesBadInput() throws Exception {
        // length codes 4 to 7 and 12 to 15 do not fit an int
        assertThrows(IOException.class, () -> reader(0x04).readCompactInt());
        assertThrows(IOException.class, () -> reader(0x0c).readCompactInt());
        // a string length below -1
        assertThrows(IOException.class, () -> reader(17).readString());
        // Here the exact type EOFException is asserted, where the checks above accept any
        // IOException.
        assertThrows(EOFException.class, () -> reader(0x01, 0x00).readCompactInt());
        // an attribute scope that is neither connection nor statement, and the statement scope
        assertThrows(IOException.class, () -> Attribute.readAttribute(reader(19 + 3, 19 + 1)));
        assertThrows(IOException.class, () -> Attribute.readAttribute(reader(19 + 2, 19 + 1)));
        // a current catalog attribute with another id
        assertThrows(IOException.class, () -> Attribute.readAttribute(reader(19 + 1, 19 + 2)));
    }

    @ParameterizedTest
    @CsvSource({ "8, 0", "13, 14" })
    void loginRequestRefusesVersionOutOfRange(int version, int minVersion) throws Exception {
        LoginRequest login = new LoginRequest();
        login.setVersion(version);
        login.setMinVersion(minVersion);
        // writeTo writes the element code first, and the reader skips it before readFrom.
        login.writeTo(writer);
        StreamMessageReader reader = reader();
        reader.readUnsignedByte();
        // Version 8 lies below the 9 the service accepts, and a minimum of 14 lies above the 13 it
        // reads back; both must fail with a protocol mismatch.
        IOException e = assertThrows(IOException.class, () -> new LoginRequest().readFrom(reader));
        assertTrue(e.getMessage().startsWith("Protocol mismatch"));
    }
}
