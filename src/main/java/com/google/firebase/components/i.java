package com.google.firebase.components;

import com.google.firebase.inject.Provider;

/** Sets the provider of an {@link OptionalProvider}. */
public final class i implements Runnable {
    public final OptionalProvider b;
    public final Provider c;

    /**
     * Performs the deferred set of provider c on b.
     */
    @Override
    public final void run() {
        b.set(c);
    }

    public i(OptionalProvider optionalProvider, Provider provider) {
        b = optionalProvider;
        c = provider;
    }
}
