/*
 * Declares an empty final class with no fields or methods.
 */
package br.com.torlezo;

public final class MainActivityApiHelper {
}
