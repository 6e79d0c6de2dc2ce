// Replacement for the Paper key-value store, written for this app: one shared Book
// kept in a folder under the app's files folder.
package io.paperdb;

import android.content.Context;

import java.io.File;

public final class Paper {

    private static Book book;

    private Paper() {
    }

    public static synchronized void init(Context context) {
        book = new Book(new File(context.getFilesDir(), "io.paperdb"));
    }

    public static synchronized Book book() {
        if (book == null) {
            throw new IllegalStateException("Paper.init(context) has not been called");
        }
        return book;
    }
}
