package hope.proto.wire;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * One whole run of the generator on the example, with Kola tests, ignored wire sources, the generator's version,
 * the protoc output purged and version files that hold no current version yet; each test checks the files of one job.
 */
class GeneratorRunTest {
    static final String WIRE = "src/main/wire/demo/shop/wire/";
    static final String RESOURCES = "src/main/resources/";
    static final String CLASSES = "build/classes/java/main/demo/shop/proto/order/";

    @TempDir
    static Path temp;
    static ExampleProject example;

    @BeforeAll
    static void run() throws Exception {
        example = new ExampleProject(temp);
        example.edit("project.json", project -> ((ObjectNode) project.get("wire")).put("keepProto", false));
        Path gen = example.dir.resolve("build/protoGen/main/java/demo/shop/proto/order");
        Files.createDirectories(gen);
        Files.writeString(gen.resolve("OrderOuterClass.java"), "class OrderOuterClass {}");
        Path classes = example.dir.resolve(CLASSES);
        Files.createDirectories(classes);
        for (String clz : new String[]{"OrderOuterClass", "OrderOuterClass$Order", "OrderOuterClass$Order$Builder", "Keep"}) {
            Files.writeString(classes.resolve(clz + ".class"), "");
        }
        for (String versions : new String[]{"shop/entity", "shop-app/swagger"}) {
            Files.createDirectories(example.dir.resolve(RESOURCES + versions));
            Files.writeString(example.dir.resolve(RESOURCES + versions + "/version.json"), "{\"previous\":[]}");
        }
        example.run("-Dkola=true", "-DignoreWireSource=true", "-DgeneratedVersion=true");
    }

    @Test
    void lintReportHoldsEnumAndEntityViolations() throws Exception {
        String report = example.read("build/reports/api-lint/report.json");
        assertTrue(report.contains("Given [Authorities of the shop] expect length >= 30"), report);
        assertTrue(report.contains("Given [OrderStatus#PAID] expect length >= 8"), report);
        assertTrue(report.contains("OrderAudit miss [hope.persistence.table] definition"), report);
        assertTrue(report.contains("OrderAudit#paid_by column name missed"), report);
        assertFalse(report.contains("shop_order"), report);
        assertEquals("Given [The \"state\" of an order] expect length >= 30",
                example.json("build/reports/api-lint/report.json").get(0).get("description").asText());
        assertTrue(example.exists("build/reports/api-lint/report.html"));
    }

    @Test
    void writesEnumsAndErrorCodes() {
        String status = example.read(WIRE + "common/OrderStatus.java");
        assertTrue(status.contains("public enum OrderStatus implements Enumeration<OrderStatus>"), status);
        assertTrue(status.contains("NA(-1,"), status);
        assertTrue(status.contains("@Generated(\"H.O.P.E. Infra Team Version: <NA>\")"), status);
        assertTrue(example.read(WIRE + "error/ShopError.java").contains("public enum ShopError implements Errors"));
    }

    @Test
    void writesPojosWithBoxedCollectionsAndEnricher() {
        String order = example.read(WIRE + "order/Order.java");
        assertTrue(order.contains("public class Order implements Serializable"), order);
        assertTrue(order.contains("protected List<Boolean> checks;"), order);
        assertTrue(order.contains("protected Map<String, Boolean> options;"), order);
        assertTrue(order.contains("description = \"Whether the order is a gift\""), order);
        assertFalse(example.read(WIRE + "common/OrderStatus.java").contains("Serializable"));
    }

    @Test
    void apiCollectorCarriesRolesLimitsAndMocks() {
        String collector = example.read(WIRE + "api/ShopApiCollector.java");
        assertTrue(collector.contains("res.setRoles(Set.of(\"ADMIN\",\"CLERK\"));"), collector);
        assertTrue(collector.contains("res.addAuthority(Authority.ORDER_WRITE);"), collector);
        assertTrue(collector.contains("res.setMaximum(BigDecimal.valueOf(990L, 1));"), collector);
        assertTrue(collector.contains("res.put(\"candidates\", Arrays.asList(\"new\",\"gift\",\"vip\"));"), collector);
        assertTrue(collector.contains("res.put(\"current\", true);"), collector);
        assertTrue(collector.contains("res.put(\"current\", false);"), collector);
        assertTrue(collector.contains("Authorization res = null;"), collector);
        assertTrue(example.read(WIRE + "api/ShopApiModule.java").contains("class ShopApiModule"));
    }

    @Test
    void registersTheModuleAndWritesItsTester() {
        assertEquals("demo.shop.wire.api.ShopApiModule",
                example.read(RESOURCES + "META-INF/services/hope.common.service.Module"));
        assertTrue(example.read("src/wireTest/java/demo/shop/wire/api/ShopApiModuleTester.java")
                .contains("public class ShopApiModuleTester"));
    }

    @Test
    void domainConstantsCarryDomainVersionAndCodeOffset() throws Exception {
        JsonNode authorities = example.json(RESOURCES + "hope-domain-authorities.json");
        assertEquals("shop", authorities.get("domain").asText());
        assertEquals("1.0.0", authorities.get("version").asText());
        assertEquals(100, authorities.get("codeOffset").asInt());
        assertEquals("ORDER_READ", authorities.get("items").get(0).get("name").asText());
        JsonNode errors = example.json(RESOURCES + "shop-app/hope-domain-errors.json");
        assertEquals(40401, errors.get("errors").get(0).get("items").get(0).get("code").asInt());
        String dictionaries = example.read(RESOURCES + "hope-domain-dictionaries.json");
        assertTrue(dictionaries.contains("demo.shop.wire.common.OrderStatus"), dictionaries);
        assertFalse(dictionaries.contains("demo.shop.wire.common.Authority"), dictionaries);
    }

    @Test
    void persistenceJsonNamesTablesAndColumns() throws Exception {
        JsonNode tables = example.json(RESOURCES + "shop/entity/1.0.0.json").get("tables");
        JsonNode audit = tables.get("ORDER_AUDIT");
        assertEquals("demo.shop.wire.entity.OrderAudit", audit.get("clz").asText());
        assertEquals("paidBy", audit.get("columns").get("PAID_BY").get("fieldName").asText());
        assertEquals("order_no", tables.get("shop_order").get("columns").get("order_no").get("name").asText());
        assertEquals("1.0.0", example.json(RESOURCES + "shop/entity/version.json").get("current").get("version").asText());
    }

    @Test
    void openApiHasEveryVerb() throws Exception {
        JsonNode paths = example.json(RESOURCES + "shop-app/swagger/1.0.0.json").get("paths");
        assertTrue(paths.get("/api/shop/orders/update").has("put"), paths.toString());
        assertTrue(paths.get("/api/shop/orders/patch").has("patch"));
        assertTrue(paths.get("/api/shop/orders/remove").has("delete"));
        assertEquals("orderQueryList", paths.get("/api/shop/orders/page").get("get").get("parameters").get(1).get("name").asText());
        assertTrue(example.json(RESOURCES + "swagger.json").get("paths").has("/api/shop/orders/create"));
        assertEquals("1.0.0", example.json(RESOURCES + "shop-app/swagger/version.json").get("current").get("version").asText());
    }

    @Test
    void projectMetaLeavesOutTheBuildParts() throws Exception {
        JsonNode meta = example.json(RESOURCES + "shop-app/hope-project-meta.json");
        assertEquals("demo.shop", meta.get("packageName").asText());
        assertFalse(meta.has("builder"));
        assertFalse(meta.has("wire"));
        assertTrue(meta.get("status").has("lastBuildTimestamp"));
        assertEquals(meta, example.json(RESOURCES + "hope-project-meta.json"));
    }

    @Test
    void gitignoreKeepsTheWireSourcesOut() {
        assertTrue(example.read("src/main/.gitignore").lines().anyMatch("wire/"::equals));
        assertTrue(example.exists("src/main/README_wire.md"));
    }

    @Test
    void kolaTesterCallsTheRegisteredEndpoint() {
        String tester = example.read("src/kolaTest/java/demo/shop/kola/OrderTester.java");
        assertTrue(tester.contains("public void _initBackGround()"), tester);
        assertTrue(tester.contains("String path = \"/api/shop/orders/create\";"), tester);
        assertTrue(tester.contains("request.header(\"X-Request-Id\", \"kola-1\");"), tester);
        assertTrue(tester.contains("setValue(\"$.gift\", req, true);"), tester);
        assertTrue(tester.contains("\"tags\":[\"say \\\\\"hi\\\\\"\"]"), tester);
        assertTrue(tester.contains(".post(path);"), tester);
        assertTrue(tester.contains("Assertions.assertThat(response.statusCode()).isEqualTo(200);"), tester);
        assertTrue(tester.contains("Assertions.assertThat(parsedResponse.read(\"$.data.orderNo\", Object.class)).isEqualTo(\"NO-20240101-0002\");"), tester);
        assertTrue(example.exists("src/test/resources/junit-platform.properties"));
    }

    @Test
    void purgeRemovesProtocOutputWithNestedClasses() {
        assertFalse(example.exists("build/protoGen/main/java"));
        assertFalse(example.exists(CLASSES + "OrderOuterClass.class"));
        assertFalse(example.exists(CLASSES + "OrderOuterClass$Order.class"));
        assertFalse(example.exists(CLASSES + "OrderOuterClass$Order$Builder.class"));
        assertTrue(example.exists(CLASSES + "Keep.class"));
    }
}
