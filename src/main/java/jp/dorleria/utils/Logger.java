/*
 * Offers static info, debug, warning, error and view calls keyed by tag; every body is empty, so
 * each call returns without producing output.
 */
package jp.dorleria.utils;

public class Logger {

    private final static String PREFIX = "MOTP/Motcha";

    public static void info(String tag, String message) {
    }

    public static void debug(String tag, String message) {
    }

    public static void warning(String tag, String message) {
    }

    public static void error(String tag, String message) {
    }

    public static void error(String tag, Exception e) {
    }

    public static void error(String tag, String message, Exception e) {
    }

    public static void view(String tag, String view) {
    }
}
