/*
 * A pass/fail check; Manager reports description() whenever check() returns false.
 */
package hope.proto.wire.guardian;

/**
 * default Guard to check project's meta
 */
public interface Guardian {

    String description();

    boolean check();
}
