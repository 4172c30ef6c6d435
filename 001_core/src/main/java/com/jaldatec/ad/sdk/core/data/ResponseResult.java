package com.jaldatec.ad.sdk.core.data;

import java.util.List;

/**
 * The results of an API answer: one object, or a page of objects.
 */
public class ResponseResult<V> {

    private final V object;
    private final List<V> objects;
    private final Pagination pagination;

    public ResponseResult(V object, List<V> objects, Pagination pagination) {
        this.object = object;
        this.objects = objects;
        this.pagination = pagination;
    }

    public V getObject() {
        return object;
    }

    public List<V> getObjects() {
        return objects;
    }
}
