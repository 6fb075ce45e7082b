/*
 * Stand-in for the Laevatein image picker library's ErrorViewResources (com.laevatein.internal.entity),
 * not served by any registry: only the view types the app names.
 */
package com.laevatein.internal.entity;

public final class ErrorViewResources {
    public enum ViewType {
        SNACKBAR,
    }

    private ErrorViewResources() {
    }
}
