/*
 * Builds a schema on demand; FAIL returns null, meaning no mapping.
 */
package hope.proto.wire.swagger;

import io.swagger.v3.oas.models.media.Schema;

/**
 * function definition
 */
@FunctionalInterface
public interface SchemaFactory {
    SchemaFactory FAIL = () -> null;

    Schema schema();
}
