/*
 * Builds two binary lookup tables from the JDK's charsets and writes each to a file in the
 * directory given as the first argument. main builds each table in memory with singleByteTable or
 * doubleByteTable and then hands the bytes to write. Both builders probe the charset through
 * decode, a strict decoder that yields null for any malformed or unmappable input, and that null
 * is how undefined byte values are detected. Every char is stored big-endian as two bytes, either
 * inline or through writeChar.
 */
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;

/**
 * Writes the code-page tables (.t files) that transliteration.properties names, from the JDK's
 * charsets:
 *   Cp1250.t (type TABLE, read by com.ellefen.util.DecodingCache) from windows-1250: the char of
 *     each byte 0 to 255, high byte first, then the byte that unmappable chars encode to. Bytes
 *     the charset leaves undefined stand for the char of the same value.
 *   Cp932.t (type ICU_TABLE, read by com.ellefen.util.UtilTransliteratorUsingICUTable) from
 *     windows-31j (MS932): for each byte 0 to 255 a kind byte (0 single, 1 lead byte) and its char
 *     or the 256 chars of its trail bytes, then the substitution char (U+FFFD, which stands for
 *     undefined values) and the code that unmappable chars encode to.
 *
 * Run from the project root: java codepages/MakeCodePageTables.java codepages
 */
public class MakeCodePageTables
{
    public static void main(String[] args) throws IOException
    {
        // Without an argument the tables go into the working directory.
        File dir = new File(args.length > 0 ? args[0] : ".");
        write(new File(dir, "Cp1250.t"), singleByteTable(Charset.forName("windows-1250")));
        write(new File(dir, "Cp932.t"), doubleByteTable(Charset.forName("windows-31j")));
    }

    /**
     * The table is always 513 bytes: 256 two-byte chars, then one replacement byte. A byte that
     * does not decode to exactly one char keeps its own value. For example, if 0x81 is undefined
     * it is stored as U+0081, that is 0x00 then 0x81.
     */
    static byte[] singleByteTable(Charset charset)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int b = 0; b < 256; b++)
        {
            String s = decode(charset, new byte[] { (byte) b });
            char c = s != null && s.length() == 1 ? s.charAt(0) : (char) b;
            // ByteArrayOutputStream.write keeps only the low eight bits, so these two calls store
            // the high byte and then the low byte of c.
            out.write(c >> 8);
            out.write(c);
        }
        // Only the first byte of the encoder's replacement is stored, because the table has room
        // for one byte here.
        out.write(charset.newEncoder().replacement()[0]);
        return out.toByteArray();
    }

    /**
     * The size depends on how many lead bytes the charset has. A non-lead byte takes 3 bytes (kind
     * plus char), a lead byte takes 513 (kind plus 256 chars), and 4 bytes follow at the end. With
     * n lead bytes the table is 3*(256-n) + 513*n + 4 bytes long.
     */
    static byte[] doubleByteTable(Charset charset)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int lead = 0; lead < 256; lead++)
        {
            // A value that is not a lead byte and also fails to decode on its own becomes U+FFFD
            // through writeChar.
            if (!isLeadByte(charset, lead))
            {
                out.write(0);
                writeChar(out, decode(charset, new byte[] { (byte) lead }));
                continue;
            }
            out.write(1);
            for (int trail = 0; trail < 256; trail++)
            {
                // A trail byte that does not form a valid pair with this lead is stored as U+FFFD
                // by writeChar.
                writeChar(out, decode(charset, new byte[] { (byte) lead, (byte) trail }));
            }
        }
        writeChar(out, "\uFFFD");
        byte[] replacement = charset.newEncoder().replacement();
        // A one-byte replacement is stored as its unsigned value. A two-byte replacement is
        // combined big-endian, so bytes 0x12 0x34 give 0x1234. Any bytes beyond the second are
        // dropped.
        writeChar(out, replacement.length == 1 ? String.valueOf((char) (replacement[0] & 0xFF))
                : String.valueOf((char) (((replacement[0] & 0xFF) << 8) | (replacement[1] & 0xFF))));
        return out.toByteArray();
    }

    /** A lead byte is one that, followed by some trail byte, decodes to a single char. */
    static boolean isLeadByte(Charset charset, int lead)
    {
        // The scan stops at the first of the 256 trail bytes that completes a one-char pair. A
        // pair that decodes to two chars, such as two single-byte letters, does not count, so
        // plain single-byte values are not taken for lead bytes.
        for (int trail = 0; trail < 256; trail++)
        {
            String s = decode(charset, new byte[] { (byte) lead, (byte) trail });
            if (s != null && s.length() == 1)
            {
                return true;
            }
        }
        return false;
    }

    /** The chars of the bytes, or null when they are not a valid sequence. */
    static String decode(Charset charset, byte[] bytes)
    {
        // REPORT on both error kinds makes bad input throw instead of being silently replaced.
        // That is what lets the callers tell undefined values apart from defined ones. A fresh
        // decoder is made on every call, so no decoder state carries over.
        CharsetDecoder decoder = charset.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT);
        try
        {
            CharBuffer chars = decoder.decode(ByteBuffer.wrap(bytes));
            return chars.toString();
        }
        catch (CharacterCodingException e)
        {
            return null;
        }
    }

    /** A single char, high byte first; anything else is written as the substitution char. */
    static void writeChar(ByteArrayOutputStream out, String s)
    {
        char c = s != null && s.length() == 1 ? s.charAt(0) : '\uFFFD';
        out.write(c >> 8);
        out.write(c);
    }

    static void write(File file, byte[] table) throws IOException
    {
        // An existing file is overwritten. The printed path and size let a run be checked against
        // the expected table length.
        try (FileOutputStream out = new FileOutputStream(file))
        {
            out.write(table);
        }
        System.out.println(file + ": " + table.length + " bytes");
    }
}
