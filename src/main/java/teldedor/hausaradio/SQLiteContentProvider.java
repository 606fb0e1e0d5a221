/*
 * Abstract ContentProvider base that keeps one Boolean transaction state per thread.
 */
package teldedor.hausaradio;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
    private final ThreadLocal<Boolean> transactionState = new ThreadLocal<>();
}
