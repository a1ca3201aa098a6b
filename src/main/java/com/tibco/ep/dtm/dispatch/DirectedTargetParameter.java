/*
 * Serializable base type, because parameters and results cross engines through Java object
 * streams.
 */
package com.tibco.ep.dtm.dispatch;

import java.io.Serializable;

/**
 * A parameter passed to, or returned from, a directed target.
 */
public abstract class DirectedTargetParameter implements Serializable {

    private static final long serialVersionUID = 1L;
}
