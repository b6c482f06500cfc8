/*
 * Converts a code point to a String, as a surrogate pair above U+FFFF.
 */
package com.pelvevik.dategame;

public class Emoji {
    public Emoji() {
    }

    public static String getEmojiByUnicode(int unicode) {
        return new String(Character.toChars(unicode));
    }
}
