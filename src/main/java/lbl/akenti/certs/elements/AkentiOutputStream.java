package lbl.akenti.certs.elements;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the stream form of certificates and their elements.
 * <p>
 * Numbers and booleans are written as text, a <code>char</code> as itself (the
 * writers use ' ' as separator), a string as a quoted UTF-8 form in which '"'
 * and '\' are escaped with '\', and a byte array as raw bytes. Every item
 * except the raw bytes delimits itself, so {@link AkentiInputStream} reads
 * them back whether or not a separator came between them.
 */
public class AkentiOutputStream {

    private OutputStream out;

    /**
     * Constructs a stream writing to the given output stream.
     *
     * @param out the underlying stream
     */
    public AkentiOutputStream(OutputStream out) {
        this.out = out;
    }

    /**
     * Writes a count or number as decimal text.
     *
     * @param n the number
     * @throws IOException if IO error occurs
     */
    public void write(int n) throws IOException {
        writeAscii(Integer.toString(n));
    }

    /**
     * Writes a long number as decimal text.
     *
     * @param n the number
     * @throws IOException if IO error occurs
     */
    public void write(long n) throws IOException {
        writeAscii(Long.toString(n));
    }

    /**
     * Writes a single (separator) character.
     *
     * @param c an ASCII character, usually ' '
     * @throws IOException if IO error occurs
     */
    public void write(char c) throws IOException {
        out.write(c);
    }

    /**
     * Writes a boolean as "true" or "false".
     *
     * @param b the value
     * @throws IOException if IO error occurs
     */
    public void write(boolean b) throws IOException {
        writeAscii(b ? "true" : "false");
    }

    /**
     * Writes a string in quotes, escaping '"' and '\' with '\', as UTF-8.
     *
     * @param s the string
     * @throws IOException if IO error occurs
     */
    public void write(String s) throws IOException {
        StringBuffer sbuf = new StringBuffer(s.length() + 2);
        sbuf.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"' || c == '\\') {
                sbuf.append('\\');
            }
            sbuf.append(c);
        }
        sbuf.append('"');
        out.write(sbuf.toString().getBytes("UTF-8"));
    }

    /**
     * Writes raw bytes, nothing else. The reader must know their number, so
     * the caller writes their length and a separator before them.
     *
     * @param data the bytes
     * @throws IOException if IO error occurs
     */
    public void write(byte[] data) throws IOException {
        out.write(data);
    }

    private void writeAscii(String s) throws IOException {
        out.write(s.getBytes("US-ASCII"));
    }
}
