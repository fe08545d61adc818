/*
 * Joins the items' string forms with ", " inside square brackets. An empty collection gives "[]",
 * and a null one throws on iteration.
 */
package com.calravik.retail.android.internal.util;

import java.util.Collection;

public final class CollectionFormatter {
    private CollectionFormatter() {
    }

    /**
     * Formats the items as "[a, b]" for log messages.
     */
    public static String format(Collection<?> items) {
        StringBuilder builder = new StringBuilder("[");
        for (Object item : items) {
            // A length above 1 means something follows the opening bracket, so a separator goes
            // before each later item.
            if (builder.length() > 1) {
                builder.append(", ");
            }
            builder.append(item);
        }
        return builder.append(']').toString();
    }
}
