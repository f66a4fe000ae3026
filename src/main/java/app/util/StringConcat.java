/*
 * Appends a string then a character to a builder, returning its full text.
 */
package app.util;

public abstract class StringConcat {
    public static String concat(StringBuilder builder, String first, char last) {
        return builder.append(first).append(last).toString();
    }
}
