/*
 * Registers a component that requires a Context and a set of e. Each instance is built from a z
 * supplying g.a(context) and from a pool of at most one thread, made by factory a, that ends after
 * 30 idle seconds. Method a(String) reads the clock once and asks the supplied g whether an SDK
 * heartbeat and a global heartbeat apply.
 */
package com.google.firebase.m;

import android.content.Context;

import com.google.firebase.components.n;
import com.google.firebase.components.u;
import com.google.firebase.components.z;
import com.google.firebase.n.b_2;

import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class d_2 implements f {
    private static final ThreadFactory a = runnable -> new Thread(runnable, "heartbeat-information-executor");
    private final Executor d;
    private b_2<g> b;
    private final Set<e> c;

    private d_2(final Context context, Set<e> set) {
        this(new z(() -> g.a(context)), set, new ThreadPoolExecutor(0, 1, 30L, TimeUnit.SECONDS, new LinkedBlockingQueue(), a));
    }

    public static n<f> b() {
        return n.a(f.class).b(u.i(Context.class)).b(u.j(e.class)).e(container -> new d_2(container.a(Context.class), container.c(e.class))).c();
    }

    @Override
    public f.a_2 a(String str) {
        long currentTimeMillis = System.currentTimeMillis();
        // Both checks use one timestamp, so they judge the same instant.
        boolean sdkHeartBeat = this.b.get().d(str, currentTimeMillis);
        boolean globalHeartBeat = this.b.get().c(currentTimeMillis);
        // Both true gives COMBINED, only the global check GLOBAL, only the SDK check SDK, and
        // neither NONE.
        return (sdkHeartBeat && globalHeartBeat) ? f.a_2.COMBINED : globalHeartBeat ? f.a_2.GLOBAL : sdkHeartBeat ? f.a_2.SDK : f.a_2.NONE;
    }

    d_2(b_2<g> provider, Set<e> set, Executor executor) {
        this.b = provider;
        this.c = set;
        this.d = executor;
    }
}
