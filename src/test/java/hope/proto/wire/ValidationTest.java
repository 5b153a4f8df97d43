/*
 * Each test gets a new copy from `@BeforeEach`, breaks one input and expects WireException with a
 * given message fragment. `assertStops` also checks that `src/main/wire` was never created.
 */
package hope.proto.wire;

import com.fasterxml.jackson.databind.node.ObjectNode;
import hope.proto.wire.exceptions.WireException;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The checks of the configuration and of the proto style, which stop a run before anything is written.
 */
class ValidationTest {
    static final String ORDER_PROTO = "src/main/proto/demo/shop/proto/order/order.proto";

    /**
     * An instance field, so JUnit gives every test its own temporary directory and copy, and no
     * edit leaks into another test.
     */
    @TempDir
    Path temp;
    ExampleProject example;

    @BeforeEach
    void copy() throws Exception {
        example = new ExampleProject(temp);
    }

    void assertStops(final String message) {
        WireException thrown = assertThrows(WireException.class, () -> example.run());
        assertTrue(thrown.getMessage().contains(message), thrown.getMessage());
        // An absent `src/main/wire` shows generation never started.
        assertFalse(example.exists("src/main/wire"));
    }

    @Test
    void debugModeStopsAfterTheChecks() throws Exception {
        example.edit("project.json", project -> ((ObjectNode) project.get("wire")).put("debug", true));
        // In debug mode the run returns normally instead of throwing.
        example.run();
        assertFalse(example.exists("src/main/wire"));
        // Not even the lint report exists, so debug mode stops before lint runs.
        assertFalse(example.exists("build/reports"));
    }

    @Test
    void missingArtifactIsRejected() throws Exception {
        // Removes the top-level `artifact` object from project.json.
        example.edit("project.json", project -> project.remove("artifact"));
        assertStops("project [artifact logic] not defined");
    }

    @Test
    void missingHopeWireJsonIsRejected() throws Exception {
        Files.delete(example.dir.resolve("src/main/resources/hope-wire.json"));
        // Without `hope-wire.json` the run stops, and the message points to where that file
        // belongs.
        assertStops("All meta data move to @[resources/hope-wire.json]");
    }

    @Test
    void missingDomainIsRejected() throws Exception {
        example.edit("src/main/resources/hope-wire.json", wire -> wire.remove("domain"));
        assertStops("No domain set");
    }

    @Test
    void reservedWordInPackageNameIsRejected() throws Exception {
        // The package contains `wire` as a segment, which the run rejects as reserved.
        example.edit("project.json", project -> project.put("packageName", "demo.wire.shop"));
        assertStops("reserved keywords");
    }

    @Test
    void protoFileOutsideSrcMainProtoFailsTheStyleCheck() throws Exception {
        // Deleting `order.proto` is expected to trip the proto style check with the location
        // message asserted below.
        Files.delete(example.dir.resolve(ORDER_PROTO));
        assertStops("proto file location should under");
    }

    @Test
    void skipProtoCheckLetsTheRunGoOn() throws Exception {
        Files.delete(example.dir.resolve(ORDER_PROTO));
        // The same broken copy gets past with `-DskipProtoCheck=true` and still generates
        // Order.java, so the flag skips the check that stopped the previous test.
        example.run("-DskipProtoCheck=true");
        assertTrue(example.exists("src/main/wire/demo/shop/wire/order/Order.java"));
    }
}
