/*
 * Checks small library pieces on Robolectric, each test building its inputs and asserting one
 * observable result: the text and Bundle that the Strings helpers produce, what running h, i and j
 * leaves in a set, an optional provider and a handler list, the message of the exception from
 * a_2.a.encode, and a zzk round trip through a Parcel.
 */
package com.google.firebase.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Bundle;
import android.os.Parcel;

import com.google.android.gms.internal.crash.zzk;
import com.google.firebase.encoders.EncodingException;
import com.google.firebase.encoders.json.a_2;
import com.google.firebase.events.Event;
import com.google.firebase.inject.Provider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.util.Strings;

/** The library pieces of the first commit: the Strings helpers, the Firebase runnables and encoder, and zzk. */
@RunWith(RobolectricTestRunner.class)
public class LibraryPiecesTest {

    @Test
    public void stringsHelpersBuildTheirText() {
        assertEquals("a1", Strings.newBuilder("a").append(1).toString());
        assertEquals("xENTER", Strings.concat("x", "ENTER"));
        assertEquals("a,b", Strings.concat3("a", ",", "b"));
        assertEquals(11, Strings.scaleAndOffset(7, 3, 2, 1));
        Bundle bundle = Strings.createBundle("k", "v");
        assertEquals("v", bundle.getString("k"));
        StringBuilder builder = new StringBuilder("p");
        // The same builder is passed to the next three calls, so each expected string holds every
        // earlier append: "p1234", then "p123456", then "p123456789".
        assertEquals("p1234", Strings.appendAll(builder, "1", "2", "3", "4"));
        assertEquals("p123456", Strings.appendPair(builder, "5", "6"));
        assertEquals("p123456789", Strings.appendTriple(builder, "7", "8", "9"));
        assertEquals("id7", Strings.concatWithCapacity(2, "id", 7));
        // A null middle fragment is expected to show up as the text "null" between the two
        // brackets.
        assertEquals("<null>", Strings.concatFragment("<", null, ">"));
    }

    @Test
    public void runnablesAddSetAndDispatch() {
        Provider<String> provider = () -> "value";
        LazySet<String> set = new LazySet<>(Collections.emptyList());
        // After run, the set is expected to hold exactly the provider's value.
        new h(set, provider).run();
        assertEquals(Collections.singleton("value"), set.get());

        OptionalProvider<String> optional = OptionalProvider.empty();
        new i(optional, provider).run();
        assertEquals("value", optional.get());

        List<Object> handled = new ArrayList<>();
        Event<String> event = new Event<>(String.class, "payload");
        com.google.firebase.events.EventHandler<String> handler = e -> handled.add(e.getPayload());
        // The entry's key is the handler and its value is null; the handler records the payload so
        // the test can see whether it ran.
        new j(new AbstractMap.SimpleEntry<>(handler, null), event).run();
        assertEquals(Collections.singletonList("payload"), handled);
    }

    @Test
    public void theFallbackEncoderNamesTheType() {
        try {
            a_2.a.encode(new ArrayList<String>(), null);
            // Reached only if encode returns normally, which turns a missing exception into a
            // failure.
            fail();
        } catch (EncodingException e) {
            assertEquals("Couldn't find encoder for type java.util.ArrayList", e.getMessage());
        }
    }

    @Test
    public void zzkIsWrittenToAParcelAndReadBack() {
        Parcel parcel = Parcel.obtain();
        new zzk("first", "second").writeToParcel(parcel, 0);
        // Rewinds the parcel so createFromParcel reads from the first written byte.
        parcel.setDataPosition(0);

        zzk read = zzk.CREATOR.createFromParcel(parcel);

        Parcel again = Parcel.obtain();
        read.writeToParcel(again, 0);
        // Writing the read object again and comparing raw bytes shows that both strings came back
        // in the same order.
        assertTrue(java.util.Arrays.equals(parcel.marshall(), again.marshall()));
    }
}
