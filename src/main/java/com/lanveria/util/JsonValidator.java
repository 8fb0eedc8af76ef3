/*
 * Strict JSON check for checkJsonValid: the whole text must be one JSON value (RFC 8259), with
 * nothing but white space around it. org.json's parser is lenient (single quotes, bare words),
 * so the grammar is walked here.
 */
package com.lanveria.util;

public class JsonValidator {
    /**
     * One shared instance whose s and pos hold the text and read position of the current check;
     * validate is synchronized because every call reuses them.
     */
    private static final JsonValidator sInstance = new JsonValidator();
    private String s;
    private int pos;

    public static JsonValidator instance() {
        return sInstance;
    }

    /** 1 when text is valid JSON, else 0. */
    public synchronized int validate(String text) {
        if (text == null) {
            return 0;
        }
        s = text;
        pos = 0;
        // Text that ends inside a value makes charAt run past the end and throw
        // StringIndexOutOfBoundsException, which counts as invalid; the empty string fails this
        // way at once.
        try {
            value();
            space();
            // For {"a":1} x the object parses and the space is skipped, but pos stops before x,
            // short of the length, so the answer is 0.
            return pos == s.length() ? 1 : 0;
        } catch (IllegalArgumentException | StringIndexOutOfBoundsException e) {
            return 0;
        }
    }

    private void space() {
        while (pos < s.length() && " \t\r\n".indexOf(s.charAt(pos)) >= 0) {
            pos++;
        }
    }

    private void expect(char c) {
        space();
        if (s.charAt(pos) != c) {
            throw new IllegalArgumentException();
        }
        pos++;
    }

    /**
     * Unlike expect, next checks the bounds and returns false at the end of the text, so optional
     * closers and commas never throw.
     */
    private boolean next(char c) {
        space();
        if (pos < s.length() && s.charAt(pos) == c) {
            pos++;
            return true;
        }
        return false;
    }

    private void value() {
        space();
        char c = s.charAt(pos);
        if (c == '{') {
            pos++;
            if (!next('}')) {
                do {
                    space();
                    // Keys must be double-quoted: string() throws on anything else, so {name:1}
                    // and {'a':1} fail here.
                    string();
                    expect(':');
                    value();
                } while (next(','));
                expect('}');
            }
        } else if (c == '[') {
            pos++;
            if (!next(']')) {
                do {
                    value();
                } while (next(','));
                expect(']');
            }
        } else if (c == '"') {
            string();
        } else if (!word("true") && !word("false") && !word("null")) {
            // Anything else goes to number(). After a trailing comma, as in [1,], it meets ] and
            // reads an empty number, which the pattern rejects.
            number();
        }
    }

    private boolean word(String w) {
        if (s.startsWith(w, pos)) {
            pos += w.length();
            return true;
        }
        return false;
    }

    private void string() {
        if (s.charAt(pos++) != '"') {
            throw new IllegalArgumentException();
        }
        char c;
        while ((c = s.charAt(pos++)) != '"') {
            // Raw control characters below 0x20 are refused inside strings.
            if (c < 0x20) {
                throw new IllegalArgumentException();
            }
            if (c == '\\') {
                c = s.charAt(pos++);
                if (c == 'u') {
                    for (int i = 0; i < 4; i++) {
                        if (Character.digit(s.charAt(pos++), 16) < 0) {
                            throw new IllegalArgumentException();
                        }
                    }
                } else if ("\"\\/bfnrt".indexOf(c) < 0) {
                    throw new IllegalArgumentException();
                }
            }
        }
    }

    private void number() {
        int start = pos;
        while (pos < s.length() && "+-0123456789.eE".indexOf(s.charAt(pos)) >= 0) {
            pos++;
        }
        // Number characters are gathered first, then the pattern decides: -2.5e3 passes, 01 fails
        // because a leading 0 takes no more digits, and +1 fails.
        if (!s.substring(start, pos).matches("-?(0|[1-9]\\d*)(\\.\\d+)?([eE][+-]?\\d+)?")) {
            throw new IllegalArgumentException();
        }
    }
}
