/*
 * Collects the violation types raised while proto definitions are scanned; ParameterReferMatchFail
 * records a parameter ref whose deferred class lookup failed or disagreed with the guessed class.
 */
package hope.proto.wire.scanner.annotation;

import hope.proto.wire.validation.Violation;

import java.util.StringJoiner;

/**
 * <h>some Violation in the proto analysis process</h>
 */
public class ScannerViolation {

    /**
     * Immutable record of one failed ref check: a message naming the resolved and guessed classes,
     * plus the text of the parameter's JSON schema.
     */
    public static class ParameterReferMatchFail implements Violation{
        protected final String description;
        protected final String proto;

        public ParameterReferMatchFail(String description, String proto) {
            this.description = description;
            this.proto = proto;

        }

        @Override
        public String toString() {
            // Formats as ParameterReferMatchFail[description='...', proto='...'] for violation
            // reports.
            return new StringJoiner(", ", ParameterReferMatchFail.class.getSimpleName() + "[", "]")
                    .add("description='" + description + "'")
                    .add("proto='" + proto + "'")
                    .toString();
        }
    }
}
