/*
 * Declares an empty public class with no fields or methods.
 */
package jp.dorleria.utils;

public class ContactUtils {

}
