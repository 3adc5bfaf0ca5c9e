/*
 * Narrows a MessagePack ImmutableValue to one specific value type by calling its matching as
 * method. Each conversion succeeds only when the value really is of that type; otherwise
 * msgpack-java throws MessageTypeCastException, so checking first, for example with
 * isIntegerValue, avoids the exception.
 */
package unnamed;

import org.msgpack.value.ArrayValue;
import org.msgpack.value.BinaryValue;
import org.msgpack.value.BooleanValue;
import org.msgpack.value.FloatValue;
import org.msgpack.value.ImmutableValue;
import org.msgpack.value.IntegerValue;
import org.msgpack.value.MapValue;
import org.msgpack.value.NilValue;
import org.msgpack.value.RawValue;
import org.msgpack.value.StringValue;
import org.msgpack.value.TimestampValue;

public abstract class ImmutableValueConverters {
    public static NilValue asNilValue(ImmutableValue instance) {
        return instance.asNilValue();
    }

    public static BooleanValue asBooleanValue(ImmutableValue instance) {
        return instance.asBooleanValue();
    }

    public static IntegerValue asIntegerValue(ImmutableValue instance) {
        // For an integer value 42 this succeeds, while asStringValue on the same value throws.
        return instance.asIntegerValue();
    }

    public static FloatValue asFloatValue(ImmutableValue instance) {
        return instance.asFloatValue();
    }

    public static StringValue asStringValue(ImmutableValue instance) {
        return instance.asStringValue();
    }

    public static ArrayValue asArrayValue(ImmutableValue instance) {
        return instance.asArrayValue();
    }

    public static MapValue asMapValue(ImmutableValue instance) {
        return instance.asMapValue();
    }

    public static BinaryValue asBinaryValue(ImmutableValue instance) {
        return instance.asBinaryValue();
    }

    public static RawValue asRawValue(ImmutableValue instance) {
        // Accepts both string and binary values, since RawValue covers the two.
        return instance.asRawValue();
    }

    public static TimestampValue asTimestampValue(ImmutableValue instance) {
        // Succeeds only for the timestamp extension type.
        return instance.asTimestampValue();
    }
}
