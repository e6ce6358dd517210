/*
 * Wraps a given throwable in an AsyncCall whose callable just rethrows it, then runs that call
 * immediately before handing it back.
 */
package com.dratetro.workgroup.framework.concurrent;

import lombok.SneakyThrows;

public class ThrowingAsyncCall {

    @SneakyThrows
    public static IAsyncCall make(final Throwable exception) {
        final AsyncCall asyncCall = new AsyncCall(new ICallable() {
            public Object call() throws Throwable {
                throw exception;
            }});

        asyncCall.callImmediately();

        return asyncCall;
    }
}
