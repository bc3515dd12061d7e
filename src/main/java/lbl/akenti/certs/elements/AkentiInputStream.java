package lbl.akenti.certs.elements;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.text.ParseException;

import lbl.akenti.util.ParsingException;

/**
 * Reads the stream form written by {@link AkentiOutputStream}.
 * <p>
 * Every read except {@link #readBytes} first skips whitespace, so it does not
 * matter whether the writer put a separator before the item. A number ends at
 * the first byte that is not a digit, which is left for the next read.
 */
public class AkentiInputStream {

    private PushbackInputStream in;

    /**
     * Constructs a stream reading from the given input stream.
     *
     * @param in the underlying stream
     */
    public AkentiInputStream(InputStream in) {
        this.in = new PushbackInputStream(in, 1);
    }

    /**
     * Reads a number written by {@link AkentiOutputStream#write(int)}.
     *
     * @return the number
     * @throws IOException if IO error occurs
     * @throws ParseException if no number is found
     */
    public int readInt() throws IOException, ParseException {
        long n = readLong();
        if (n < Integer.MIN_VALUE || n > Integer.MAX_VALUE) {
            throw new ParsingException("number out of range: " + n);
        }
        return (int)n;
    }

    /**
     * Reads a number written by {@link AkentiOutputStream#write(long)}.
     *
     * @return the number
     * @throws IOException if IO error occurs
     * @throws ParseException if no number is found
     */
    public long readLong() throws IOException, ParseException {
        int c = skipWhitespace();
        StringBuffer sbuf = new StringBuffer();
        if (c == '-') {
            sbuf.append('-');
            c = in.read();
        }
        while (c >= '0' && c <= '9') {
            sbuf.append((char)c);
            c = in.read();
        }
        if (c != -1) {
            in.unread(c);
        }
        try {
            return Long.parseLong(sbuf.toString());
        } catch (NumberFormatException ex) {
            throw new ParsingException("expecting a number");
        }
    }

    /**
     * Reads the count of the items that follow, a number that must not be
     * negative.
     *
     * @return the count
     * @throws IOException if IO error occurs
     * @throws ParseException if no number is found or it is negative
     */
    public int readSize() throws IOException, ParseException {
        int size = readInt();
        if (size < 0) {
            throw new ParsingException("size = " + size);
        }
        return size;
    }

    /**
     * Reads a boolean written as "true" or "false".
     *
     * @return the boolean
     * @throws IOException if IO error occurs
     * @throws ParseException if no boolean is found
     */
    public boolean readBoolean() throws IOException, ParseException {
        int c = skipWhitespace();
        String rest;
        if (c == 't') {
            rest = "rue";
        } else if (c == 'f') {
            rest = "alse";
        } else {
            throw new ParsingException("expecting a boolean");
        }
        for (int i = 0; i < rest.length(); i++) {
            if (readByte() != rest.charAt(i)) {
                throw new ParsingException("expecting a boolean");
            }
        }
        return c == 't';
    }

    /**
     * Reads a string written by {@link AkentiOutputStream#write(String)}.
     *
     * @return the string
     * @throws IOException if IO error occurs
     * @throws ParseException if no quoted string is found
     */
    public String readString() throws IOException, ParseException {
        if (skipWhitespace() != '"') {
            throw new ParsingException("expecting a string");
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int c;
        while ((c = readByte()) != '"') {
            if (c == '\\') {
                c = readByte();
            }
            bytes.write(c);
        }
        return bytes.toString("UTF-8");
    }

    /**
     * Reads exactly one separator and then exactly <code>n</code> raw bytes.
     *
     * @param n the number of bytes
     * @return the bytes
     * @throws IOException if IO error occurs
     * @throws ParseException if the separator is missing or n is negative
     */
    public byte[] readBytes(int n) throws IOException, ParseException {
        if (n < 0) {
            throw new ParsingException("negative length " + n);
        }
        if (readByte() != ' ') {
            throw new ParsingException("expecting a separator");
        }
        byte[] data = in.readNBytes(n);
        if (data.length < n) {
            throw new EOFException();
        }
        return data;
    }

    private int readByte() throws IOException {
        int c = in.read();
        if (c < 0) {
            throw new EOFException();
        }
        return c;
    }

    private int skipWhitespace() throws IOException {
        int c;
        do {
            c = readByte();
        } while (c == ' ' || c == '\t' || c == '\r' || c == '\n');
        return c;
    }
}
