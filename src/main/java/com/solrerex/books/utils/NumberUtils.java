package com.solrerex.books.utils;

public class NumberUtils {

    /**
     * The whole number in the text, or 0 when the text is no number.
     */
    public static int getIntegerNumber(String value) {
        // Surrounding spaces are ignored, so " 42 " gives 42, while null, "4.2" or a value past
        // the int range gives 0.
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException | NullPointerException e) {
            return 0;
        }
    }
}
