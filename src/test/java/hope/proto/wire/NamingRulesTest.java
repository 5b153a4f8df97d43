/*
 * Unit checks that need no project copy or run of Main. The Kola test registers services in the
 * KolaContextFromRuntime singleton, and those entries stay for later tests in the same JVM.
 */
package hope.proto.wire;

import com.squareup.javapoet.ClassName;
import hope.proto.wire.kola.context.KolaContextFromRuntime;
import hope.proto.wire.poet.writer.AbstractWriter;
import hope.proto.wire.utils.Helper;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The rules that turn proto names into the names of generated code.
 */
class NamingRulesTest {

    @Test
    void onlyTheProtoSegmentOfAPackageBecomesWire() {
        // Only the whole segment `proto` is swapped; `protocol` starts with the same letters and
        // is kept.
        assertEquals("demo.shop.wire.protocol", Helper.judgePkg("demo.shop.proto.protocol"));
        assertEquals("demo.shop.wire.protocol.Authority", Helper.judgePkg2("demo.shop.proto.protocol.Authority"));
        assertEquals(ClassName.get("demo.shop.wire.protocol", "Order"), AbstractWriter.standardWay("demo.shop.proto.protocol.Order"));
    }

    @Test
    void kolaFindsAServiceBySimpleNameAtAPackageBoundary() {
        // PreOrderService also ends with `OrderService`, so the lookup must match only after a `.`
        // to return OrderService rather than PreOrderService.
        KolaContextFromRuntime.INSTANCE.getOrCreate("demo.shop.wire.api.OrderService");
        KolaContextFromRuntime.INSTANCE.getOrCreate("demo.shop.wire.api.PreOrderService");
        assertEquals("demo.shop.wire.api.OrderService", KolaContextFromRuntime.INSTANCE.service("OrderService").getClz());
    }

    @Test
    void kolaPackageLineLeavesItsSemicolonOut() {
        // The trailing `;` is cut off, leaving just the package name.
        assertEquals("demo.shop.kola", hope.proto.wire.kola.poe.util.Helper.pickPackage("package demo.shop.kola;"));
    }
}
