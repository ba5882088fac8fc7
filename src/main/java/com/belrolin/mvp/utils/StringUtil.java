/*
 * Capitalises the first character after each whitespace and lowercases all the others. Null gives
 * an empty string.
 */
package com.belrolin.mvp.utils;

public class StringUtil {
    // "jane DOE" -> "Jane Doe"
    public static String toCamelCase(String text) {
        if (text == null) return "";
        StringBuilder out = new StringBuilder(text.length());
        boolean start = true;
        for (char c : text.toCharArray()) {
            out.append(start ? Character.toUpperCase(c) : Character.toLowerCase(c));
            // Only whitespace starts a word, so "o'neil-SMITH" becomes "O'neil-smith".
            start = Character.isWhitespace(c);
        }
        return out.toString();
    }
}
