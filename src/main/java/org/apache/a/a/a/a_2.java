package org.apache.a.a.a;

import java.io.Serializable;
import java.io.Writer;

/**
 * Writer over a StringBuilder; close and flush do nothing, so toString still works after close.
 */
public class a_2 extends Writer implements Serializable {
    private static final long serialVersionUID = -146927496096066153L;
    private final StringBuilder a;

    public a_2() {
        this.a = new StringBuilder();
    }

    public a_2(int capacity) {
        this.a = new StringBuilder(capacity);
    }

    /**
     * A null string or array is skipped silently, while append with null follows StringBuilder and
     * adds the text "null".
     */
    public void write(String str) {
        if (str != null) {
            this.a.append(str);
        }
    }

    public void write(char[] cbuf, int off, int len) {
        if (cbuf != null) {
            this.a.append(cbuf, off, len);
        }
    }

    public String toString() {
        return this.a.toString();
    }

    public Writer append(CharSequence value) {
        this.a.append(value);
        return this;
    }

    public Writer append(CharSequence value, int start, int end) {
        this.a.append(value, start, end);
        return this;
    }

    public void close() {
    }

    public void flush() {
    }

    public Writer append(char value) {
        this.a.append(value);
        return this;
    }
}
