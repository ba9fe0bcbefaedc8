/*
 * Callback that assigns an identifier to an already created model object.
 */
package com.ixtatec.component.ddd.hibernate4;

import java.io.Serializable;

public interface IdInjector {

    void injectIdFor(Object model, Serializable id);
}
