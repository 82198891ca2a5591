/*
 * Static helpers that build strings and Android Bundles, plus thin wrappers around Firebase
 * encoder and GMS calls. Each StringBuilder helper appends its arguments in order to the builder
 * it is given and returns toString(), so the caller's builder is changed as well. The plain concat
 * helpers rely on Java string concatenation, which turns null operands into "null".
 */
package app.util;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.google.android.gms.internal.measurement.zzbl;
import com.google.android.gms.internal.measurement.zzh;
import com.google.android.gms.measurement.internal.zzge;
import com.google.firebase.encoders.FieldDescriptor;
import com.google.firebase.encoders.proto.AtProtobuf;

import java.util.List;

import org.xmlpull.v1.XmlPullParser;

/** Shared helpers for building strings and bundles. */
public class Strings {

    /**
     * Integer arithmetic: the multiply happens before a truncating divide. Example: (7, 3, 2, 1)
     * gives 21 / 2 = 10, plus 1 = 11. The product can overflow silently, and a divisor of 0 throws
     * ArithmeticException.
     */
    public static int scaleAndOffset(int value, int multiplier, int divisor, int offset) {
        return (value * multiplier) / divisor + offset;
    }

    /**
     * Returns a new Bundle holding the single string entry.
     */
    public static Bundle createBundle(String key, String value) {
        Bundle bundle = new Bundle();
        bundle.putString(key, value);
        return bundle;
    }

    /**
     * Appends to the caller's builder in place, so the same builder can be reused afterwards with
     * the added text.
     */
    public static String appendAll(StringBuilder prefix, String suffix1, String suffix2, String suffix3, String suffix4) {
        prefix.append(suffix1);
        prefix.append(suffix2);
        prefix.append(suffix3);
        prefix.append(suffix4);
        return prefix.toString();
    }

    public static String appendPosition(XmlPullParser parser, StringBuilder prefix, String suffix) {
        prefix.append(parser.getPositionDescription());
        prefix.append(suffix);
        return prefix.toString();
    }

    /**
     * Entry point for the toString methods in app.beacon, which chain further appends onto the
     * returned builder.
     */
    public static StringBuilder newBuilder(String initialText) {
        StringBuilder builder = new StringBuilder();
        builder.append(initialText);
        return builder;
    }

    public static void logDebug(zzge logger, String message) {
        logger.zzay().zzd().zza(message);
    }

    /**
     * Attaches a protobuf tag property to the builder; for example, tag 1 gives a field encoded
     * under tag 1.
     */
    public static FieldDescriptor withTag(int tag, FieldDescriptor.Builder builder) {
        return builder.withProperty(
                AtProtobuf.builder().tag(tag).build()
        ).build();
    }

    public static Object getListElement(zzbl names, int position, List list, int index) {
        zzh.zzh(names.name(), position, list);
        return list.get(index);
    }

    /**
     * The capacity only presizes the builder and does not limit the result; the int is appended in
     * decimal.
     */
    public static String concatWithCapacity(int capacity, String prefix, int suffix) {
        StringBuilder builder = new StringBuilder(capacity);
        builder.append(prefix);
        builder.append(suffix);
        return builder.toString();
    }

    public static String concatFragment(String prefix, Fragment fragment, String suffix) {
        // The fragment is turned into text through its toString.
        return prefix + fragment + suffix;
    }

    public static String concat(String first, String second) {
        return first + second;
    }

    public static String concat3(String first, String second, String third) {
        return first + second + third;
    }

    public static String appendPair(StringBuilder prefix, String suffix1, String suffix2) {
        prefix.append(suffix1);
        prefix.append(suffix2);
        return prefix.toString();
    }

    public static String appendTriple(StringBuilder prefix, String suffix1, String suffix2, String suffix3) {
        prefix.append(suffix1);
        prefix.append(suffix2);
        prefix.append(suffix3);
        return prefix.toString();
    }
}
