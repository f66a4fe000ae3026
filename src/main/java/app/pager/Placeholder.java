/*
 * Declares an empty final class with no members or behavior.
 */
package app.pager;

public final class Placeholder {
}
