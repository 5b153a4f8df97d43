/*
 * Lets implementers expose violations, reporting none by default.
 */
package hope.proto.wire.validation;

import java.util.Collections;
import java.util.List;

public interface ViolationSupplier {

    default List<Violation> violations() {
        return Collections.emptyList();
    }

}
