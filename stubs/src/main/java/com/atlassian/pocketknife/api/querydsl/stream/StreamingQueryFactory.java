// Stand-in for the host's library (Pocketknife QueryDSL): written from the plug-in's use of it.
package com.atlassian.pocketknife.api.querydsl.stream;

import com.atlassian.pocketknife.api.querydsl.DatabaseConnection;
import com.mysema.commons.lang.CloseableIterator;
import com.querydsl.core.Fetchable;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.function.Supplier;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

/**
 * Reads a query's rows one at a time instead of all at once. The result set closes when the
 * rows run out or the stream is closed.
 */
public class StreamingQueryFactory {

    public <T> Stream<T> stream(DatabaseConnection connection, Supplier<? extends Fetchable<T>> query) {
        CloseableIterator<T> rows = query.get().iterate();
        Iterator<T> closingAtEnd = new Iterator<T>() {
            private boolean open = true;

            @Override
            public boolean hasNext() {
                boolean more = open && rows.hasNext();
                if (!more && open) {
                    open = false;
                    rows.close();
                }
                return more;
            }

            @Override
            public T next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                return rows.next();
            }
        };
        return StreamSupport.stream(Spliterators.spliteratorUnknownSize(closingAtEnd, Spliterator.ORDERED), false)
                .onClose(rows::close);
    }
}
