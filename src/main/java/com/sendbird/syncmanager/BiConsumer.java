/*
 * Functional callback that receives two values in one call.
 */
package com.sendbird.syncmanager;

import android.annotation.SuppressLint;

@FunctionalInterface
@SuppressLint("UnknownNullness")
public interface BiConsumer<T, U> {
    void accept(T first, U second);
}
