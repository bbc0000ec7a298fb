/*
 * Callable base that carries the arguments execute stores before submission.
 */
package com.ixrerel;

import java.util.concurrent.Callable;

abstract class ParamsCallable implements Callable {
    Object[] params;
}
