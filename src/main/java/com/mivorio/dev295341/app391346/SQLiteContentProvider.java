package com.mivorio.dev295341.app391346;

import android.content.ContentProvider;

/**
 * A {@link android.content.ContentProvider} that access data from a SQLite database.
 */
public abstract class SQLiteContentProvider extends ContentProvider {

    /**
     * Each thread sees its own value, which stays null until that thread sets it.
     */
    private final ThreadLocal<Boolean> transactionFlag = new ThreadLocal<Boolean>();
}
