/*
 * Checks each kind of transliterator that getNewTransliterator returns for a charset name against
 * the JDK's own charsets. The round-trip test encodes and decodes through every entry point,
 * arrays, the incremental encoder and decoder, a Reader and UCS2 byte streams, while the others
 * check the pool's reuse per code page, unknown names, unmappable chars, incomplete multibyte
 * input, and that streams from one transliterator keep separate state.
 * allowExceptionForInvalidEncodedData is a static flag shared by all transliterators, so the test
 * that changes it restores it in finally.
 */
package com.ellefen.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class UtilTransliteratorTest {

    private static UtilTransliterator get(String name) throws UtilException {
        return UtilTransliterator.getNewTransliterator(name, new Properties());
    }

    /**
     * Each charset type of transliteration.properties, looked up by name, gives the JDK's bytes
     * for the text and reads them back through every path: whole arrays, the incremental encoder
     * and decoder, a reader and a UCS2 byte stream.
     */
    @ParameterizedTest
    @CsvSource({
        "Cp1252,      UtilTransliteratorUsingVM,       windows-1252, Crème brûlée €",
        "Shift_JIS,   UtilTransliteratorUsingVM,       Shift_JIS,    日本語テキスト",
        "US-ASCII,    UtilTransliteratorForASCII,      ISO-8859-1,   Ærøskøbing",
        "UTF-8,       UtilTransliteratorForUTF8,       UTF-8,        Grüße 日本 \uD83D\uDE00",
        "UCS2,        UtilTransliteratorForUCS2,       UTF-16BE,     Grüße 日本 \uD83D\uDE00",
        "1250,        DecodingCache,                   windows-1250, Příliš žluťoučký kůň",
        "Windows-31J, UtilTransliteratorUsingICUTable, windows-31j,  日本語 ｶﾀｶﾅ abc",
        "UnicodeBigUnmarked, UtilTransliteratorForUCS2, UTF-16BE,    Ελληνικά"
    })
    void roundTripsEachType(String name, String type, String jdkName, String text) throws Exception {
        UtilTransliterator t = get(name);
        // The simple class name pins which implementation a name maps to, for example US-ASCII to
        // UtilTransliteratorForASCII.
        assertEquals(type, t.getClass().getSimpleName());
        // The JDK charset need not share the name: the US-ASCII row compares with ISO-8859-1, so
        // its non-ASCII Latin-1 chars must come out as their ISO-8859-1 bytes, and UCS2 compares
        // with UTF-16BE.
        byte[] expected = text.getBytes(Charset.forName(jdkName));

        byte[] bytes = t.encode(text);
        assertArrayEquals(expected, bytes);
        assertEquals(text, t.decode(bytes, 0, bytes.length));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // text.length() counts UTF-16 chars, so the emoji's surrogate pair counts as two.
        t.encode(new StringReader(text), text.length(), out);
        assertArrayEquals(expected, out.toByteArray());

        // Reads of three chars split multi-byte sequences across reads.
        Reader reader = t.decodeAsReader(new ByteArrayInputStream(bytes));
        StringBuilder read = new StringBuilder();
        char[] buffer = new char[3];
        for (int n; (n = reader.read(buffer, 0, buffer.length)) != -1; ) {
            read.append(buffer, 0, n);
        }
        assertEquals(text, read.toString());

        // The UCS2 stream is UTF-16BE whatever the source charset, so decoding it as UTF-16BE must
        // give the text back.
        byte[] ucs2 = t.decodeAsUCS2ByteStream(new ByteArrayInputStream(bytes), bytes.length).readAllBytes();
        assertEquals(text, new String(ucs2, "UTF-16BE"));
    }

    /**
     * The encoder and decoder that a table or UCS2 transliterator hands out work on the same
     * tables; the decoder holds a byte that ends one chunk for the next.
     */
    @ParameterizedTest
    @CsvSource({
        "1250,        windows-1250, Příliš žluťoučký kůň",
        "Windows-31J, windows-31j,  日本語 ｶﾀｶﾅ abc",
        "UCS2,        UTF-16BE,     Grüße 日本"
    })
    void handsOutMatchingEncoderAndDecoder(String name, String jdkName, String text) throws Exception {
        UtilTransliterator t = get(name);
        byte[] expected = text.getBytes(Charset.forName(jdkName));
        char[] chars = text.toCharArray();

        // Two bytes per char is room enough for every row: 1250 uses one, Windows-31J at most two
        // and UCS2 exactly two.
        byte[] encoded = new byte[chars.length * 2];
        UtilEncoder encoder = t.getEncoder();
        encoder.encode(chars, 0, chars.length, encoded, 0, encoded.length, true);
        // The output array is larger than needed; getByteCount tells how many of its bytes were
        // written.
        assertArrayEquals(expected, Arrays.copyOf(encoded, encoder.getByteCount()));

        char[] decoded = new char[chars.length];
        UtilDecoder decoder = t.getDecoder();
        // For Windows-31J and UCS2 a split after byte 3 falls inside the second char, so the first
        // call must hold that byte for the second; for 1250 it falls between chars.
        int split = 3;
        // false announces more input, and true on the second call ends it.
        int count = decoder.decode(expected, 0, split, decoded, 0, decoded.length, false);
        count += decoder.decode(expected, split, expected.length - split, decoded, count, decoded.length - count, true);
        assertEquals(text, new String(decoded, 0, count));
    }

    @Test
    void poolHandsOutOneTransliteratorPerCodePage() throws Exception {
        UtilTransliteratorPool pool = new UtilTransliteratorPool(4, new Properties());
        UtilTransliterator table = pool.getTransliteratorForCodePage("1250");
        // The same code page name returns the same instance, and another name a different one.
        assertSame(table, pool.getTransliteratorForCodePage("1250"));
        assertNotSame(table, pool.getTransliteratorForCodePage("UTF8"));
    }

    @Test
    void unknownCharsetIsRefused() {
        UtilException e = assertThrows(UtilException.class, () -> get("NoSuchCharset"));
        assertEquals(1007, e.getReason());
    }

    @Test
    void unmappableCharsEncodeToTheTablesSubstitute() throws Exception {
        // '?' replaces a char the table cannot map: 日 has no mapping in Cp1250 and € none in
        // Cp932.
        assertArrayEquals(new byte[] { 'a', '?', 'b' }, get("Cp1250").encode("a日b"));
        assertArrayEquals(new byte[] { 'a', '?', 'b' }, get("Cp932").encode("a€b"));
    }

    @Test
    void incompleteCharsAreRefused() throws Exception {
        UtilTransliterator dbcs = get("Cp932");
        // 0x93 starts a two-byte char in Cp932, so input that ends after it is incomplete.
        assertThrows(UtilException.class, () -> dbcs.decode(new byte[] { 'a', (byte) 0x93 }, 0, 2));
        Reader reader = dbcs.decodeAsReader(new ByteArrayInputStream(new byte[] { 'a', (byte) 0x93 }));
        // The reader hands out the complete 'a' first and fails only on the next read, when the
        // lone lead byte is all that is left.
        assertEquals(1, reader.read(new char[4], 0, 4));
        assertThrows(java.io.IOException.class, () -> reader.read(new char[4], 0, 4));
        UtilTransliterator ucs2 = get("UCS2");
        // Three bytes is an odd count, so the last byte has no partner.
        assertThrows(UtilException.class, () -> ucs2.decode(new byte[] { 0, 'a', 0 }, 0, 3));
    }

    @Test
    void streamsFromOneTransliteratorKeepTheirOwnInput() throws Exception {
        // close only records the call, so the test can see which source a stream closes.
        class Input extends ByteArrayInputStream {
            boolean closed;

            Input(String text) {
                super(text.getBytes(StandardCharsets.US_ASCII));
            }

            @Override
            public void close() {
                closed = true;
            }
        }
        for (String name : new String[] { "UTF-8", "Cp1252" }) {
            UtilTransliterator t = get(name);
            Input in1 = new Input("first stream");
            Input in2 = new Input("second");
            InputStream s1 = t.decodeAsUCS2ByteStream(in1, 12);
            // 4 UCS2 bytes are two chars.
            assertEquals("fi", new String(s1.readNBytes(4), StandardCharsets.UTF_16BE), name);
            // s2 is opened while s1 is half read, and s1 must go on where it stopped, so the two
            // streams share no input or position.
            InputStream s2 = t.decodeAsUCS2ByteStream(in2, 6);
            assertEquals("rst stream", new String(s1.readAllBytes(), StandardCharsets.UTF_16BE), name);
            assertEquals("second", new String(s2.readAllBytes(), StandardCharsets.UTF_16BE), name);
            s1.close();
            // Closing s1 closes in1 and leaves in2 open.
            assertTrue(in1.closed, name);
            assertFalse(in2.closed, name);
        }
    }

    @Test
    void flushWithoutBytesAfterAPartialCharIsRefusedOrResets() throws Exception {
        boolean allow = UtilTransliterator.allowExceptionForInvalidEncodedData;
        try {
            for (String name : new String[] { "UTF-8", "Shift_JIS" }) {
                for (boolean exceptions : new boolean[] { true, false }) {
                    // A fresh transliterator for each case keeps decoder state from leaking into
                    // the next case.
                    UtilTransliterator t = get(name);
                    UtilTransliterator.allowExceptionForInvalidEncodedData = exceptions;
                    UtilDecoder decoder = t.getDecoder();
                    char[] chars = new char[4];
                    // 0x93 starts a two-byte char in Shift_JIS; in UTF-8 0xE6 starts a three-byte one.
                    byte lead = name.equals("UTF-8") ? (byte) 0xE6 : (byte) 0x93;
                    // With more input announced, 'a' comes out and the lead byte is held back.
                    assertEquals(1, decoder.decode(new byte[] { 'a', lead }, 0, 2, chars, 0, 4, false), name);
                    if (exceptions) {
                        // Ending the input while the lead byte is still held is an error while the
                        // flag is on.
                        assertThrows(UtilException.class, () -> decoder.decode(new byte[0], 0, 0, chars, 0, 4, true), name);
                    } else {
                        // With the flag off the held byte is dropped and 0 chars returned, and the
                        // decoder starts clean, so the following 'b' decodes alone.
                        assertEquals(0, decoder.decode(new byte[0], 0, 0, chars, 0, 4, true), name);
                        assertEquals(1, decoder.decode(new byte[] { 'b' }, 0, 1, chars, 0, 4, true), name);
                        assertEquals('b', chars[0], name);
                    }
                }
            }
        } finally {
            UtilTransliterator.allowExceptionForInvalidEncodedData = allow;
        }
    }
}
