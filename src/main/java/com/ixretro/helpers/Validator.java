/*
 * Reads and checks EditText input, treating a null field or null text as absent.
 */
package com.ixretro.helpers;

import android.widget.EditText;

public class Validator {

    public static String getValue(EditText textInput) {
        return getValue(textInput, true);
    }

    /**
     * Returns null, not an empty string, when the field or its text is null.
     */
    public static String getValue(EditText textInput, boolean trim) {
        return textInput != null && textInput.getText() != null ? (trim ? textInput.getText().toString().trim() : textInput.getText().toString()) : null;
    }

    public static boolean isPopulated(EditText textInput) {
        return textInput != null && textInput.getText() != null && isPopulated(textInput.getText().toString());
    }

    /**
     * Whitespace-only counts as empty; a null string throws NullPointerException.
     */
    public static boolean isPopulated(String field) {
        return !field.trim().isEmpty();
    }

}
