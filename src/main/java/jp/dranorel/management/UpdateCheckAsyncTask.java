/*
 * Declares an empty class that has no fields or methods.
 */
package jp.dranorel.management;

public class UpdateCheckAsyncTask {
}
