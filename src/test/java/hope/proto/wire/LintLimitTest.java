/*
 * With the lint violation limit cut to 2 the run throws WireException, yet the lint report is
 * still written and no wire sources are.
 */
package hope.proto.wire;

import hope.proto.wire.exceptions.WireException;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LintLimitTest {

    @Test
    void violationsPastTheLimitStopTheRunAfterTheReport(@TempDir Path temp) throws Exception {
        ExampleProject example = new ExampleProject(temp);
        Path rules = example.dir.resolve(".apihuglint.properties");
        // Plain text replace: if the file lacks exactly `violation.limit=50` it stays unchanged
        // and the test fails.
        Files.writeString(rules, Files.readString(rules).replace("violation.limit=50", "violation.limit=2"));
        WireException thrown = assertThrows(WireException.class, example::run);
        assertTrue(thrown.getMessage().startsWith("fail lint check"), thrown.getMessage());
        // The report holds the violations even though the run failed.
        assertTrue(example.read("build/reports/api-lint/report.json").contains("Enum item name too short"));
        // No `src/main/wire`, so the lint failure stops the run before generation.
        assertFalse(example.exists("src/main/wire"));
    }
}
