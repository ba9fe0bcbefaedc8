/*
 * Unchecked exception thrown by MemcacheCache when a memcached client call fails, keeping that
 * failure as its cause.
 */
package com.ixtatec.component.ddd.cache.memcache;

import org.springframework.core.NestedRuntimeException;

public class MemcacheException extends NestedRuntimeException {

    public MemcacheException(String msg) {
        super(msg);
    }

    public MemcacheException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
