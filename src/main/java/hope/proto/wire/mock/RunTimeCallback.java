/*
 * Receives each non-null getter value that MockRunTimeBuilder.process reads.
 */
package hope.proto.wire.mock;

public interface RunTimeCallback {
    void process(final Object object, final RunTimeContext.FieldGetter fieldGetter, final Object value);
}
