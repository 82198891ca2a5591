/*
 * Fallback ObjectEncoder that always throws an EncodingException naming the value's class. The
 * private constructor keeps the static field a as the only instance.
 */
package com.google.firebase.encoders.json;

import app.util.Strings;

import com.google.firebase.encoders.EncodingException;
import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ObjectEncoderContext;

/** Throws when no encoder is registered for a value's type. */
public final class a_2 implements ObjectEncoder<Object> {
    public static final a_2 a = new a_2();

    @Override
    public final void encode(Object value, ObjectEncoderContext ctx) {
        String str = Strings.newBuilder("Couldn't find encoder for type ")
                .append(value.getClass().getCanonicalName()).toString();
        throw new EncodingException(str);
    }

    private a_2() {
    }
}
