/*
 * Unpacks protobuf scalar wrapper messages and the project's BoolType tri-state enum. A value goes
 * to the callback only when one is really present, so callers can copy optional fields without
 * null or default checks of their own.
 */
package hope.proto.wire.proto;

import com.google.protobuf.DoubleValue;
import com.google.protobuf.Int32Value;
import com.google.protobuf.Int64Value;
import com.google.protobuf.UInt32Value;
import com.google.protobuf.UInt64Value;

import hope.proto.common.BoolType;

/**
 * Unwrap the proto builtin wrapper types
 */
public abstract class UnwrapHelper {

    /**
     * Skips null and the shared default instance. The test compares identity, so a separately
     * built wrapper that holds 0.0 still reaches the callback.
     */
    public static void unWrapperDouble(DoubleValue t, Callback<Double> callback) {
        if (t != null && DoubleValue.getDefaultInstance() != t) {
            callback.act(t.getValue());
        }
    }

    public static void unWrapperInt32(Int32Value t, Callback<Integer> callback) {
        if (t != null && Int32Value.getDefaultInstance() != t) {
            callback.act(t.getValue());
        }
    }

    public static void unWrapperInt64(Int64Value t, Callback<Long> callback) {
        if (t != null && Int64Value.getDefaultInstance() != t) {
            callback.act(t.getValue());
        }
    }

    /**
     * The unsigned 32-bit value arrives as a signed Integer, so values above 2^31-1 show up as
     * negative numbers.
     */
    public static void unWrapperUInt32(UInt32Value t, Callback<Integer> callback) {
        if (t != null && UInt32Value.getDefaultInstance() != t) {
            callback.act(t.getValue());
        }
    }

    public static void unWrapperUInt64(UInt64Value t, Callback<Long> callback) {
        if (t != null && UInt64Value.getDefaultInstance() != t) {
            callback.act(t.getValue());
        }
    }

    public static void unWrapperBoolean(BoolType t, Callback<Boolean> callback) {
        if (hasBooleanValue(t)) {
            callback.act(BoolType.TRUE == t);
        }
    }

    /**
     * Returns false for null, UNRECOGNIZED and NA; every other constant counts as a present value.
     */
    public static boolean hasBooleanValue(BoolType t) {
        if (t == null || BoolType.UNRECOGNIZED == t) {
            return false;
        }

        if (BoolType.NA == t) {
            return false;
        }

        return true;
    }

    /**
     * Null and every constant other than TRUE give false, so a missing value reads as false.
     */
    public static boolean getBooleanValue(BoolType t) {
        return BoolType.TRUE == t;
    }

    public static boolean hasBooleanValueTrue(BoolType t) {
        if (t == null || BoolType.TRUE != t) {
            return false;
        }

        return true;
    }

    public static boolean hasBooleanValueFalse(BoolType t) {
        if (t == null || BoolType.FALSE != t) {
            return false;
        }

        return true;
    }

    @FunctionalInterface
    public interface Callback<T> {

        void act(T t);
    }


}
