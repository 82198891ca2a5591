package com.google.firebase.components;

import com.google.firebase.inject.Provider;

/** Adds a provider to a {@link LazySet}. */
public final class h implements Runnable {
    public final LazySet b;
    public final Provider c;

    /**
     * Performs the deferred add of provider c into set b.
     */
    @Override
    public final void run() {
        b.add(c);
    }

    public h(LazySet lazySet, Provider provider) {
        b = lazySet;
        c = provider;
    }
}
