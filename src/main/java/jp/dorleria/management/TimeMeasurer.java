package jp.dorleria.management;

/**
 * Marks when the wall's refresh began (start()); the mark is kept for timing logs.
 */
public class TimeMeasurer {

    private static long sStart;

    public static void start() {
        sStart = System.currentTimeMillis();
    }
}
