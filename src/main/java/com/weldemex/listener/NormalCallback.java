/*
 * A callback with one method, handing a single result of type T to success.
 */
package com.weldemex.listener;

public interface NormalCallback<T> {
    void success(T obj);
}
