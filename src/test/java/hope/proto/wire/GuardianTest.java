/*
 * Checks that a run stops when the configured authority enum lacks a constant the API uses.
 */
package hope.proto.wire;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class GuardianTest {

    @Test
    void authoritiesMustBeConstantsOfTheAuthorityEnum(@TempDir Path temp) throws Exception {
        ExampleProject example = new ExampleProject(temp);
        // Points `authority.enumClass` at OrderStatus, which the expected message shows has no
        // `ORDER_WRITE`.
        example.edit("src/main/resources/hope-wire.json",
                wire -> ((ObjectNode) wire.get("authority")).put("enumClass", "demo.shop.proto.common.OrderStatus"));
        RuntimeException thrown = assertThrows(RuntimeException.class, example::run);
        // The message names the wire package although a proto class was configured, so the check
        // works on the renamed class.
        assertTrue(thrown.getMessage().contains("Authority Constant: [ORDER_WRITE] not found in enum class: [demo.shop.wire.common.OrderStatus]"),
                thrown.getMessage());
    }
}
