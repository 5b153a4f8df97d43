/*
 * Holds JavaPoet ClassName references to the test, assertion, JSON-path, SpEL and REST client
 * types that generated source code refers to, grouped by library in nested interfaces.
 * ClassName.get(package, simpleName) builds each reference from strings alone, so none of these
 * libraries has to be on the classpath of the code using the constants. Code emitted through them
 * gets the matching import.
 */
package hope.proto.wire.kola.poe.util;

import com.squareup.javapoet.ClassName;

/**
 * Fields in an interface are implicitly public static final, so each entry is a shared constant
 * built once when its interface is initialized.
 */
public interface Constant {

    /**
     * Package strings must match the real declarations exactly. A typo still compiles here and
     * only shows up when the generated code fails to compile.
     */
    interface Kola {
        ClassName ActiveOnTags
                = ClassName.get("hope.kola.contract.verifier.jupiter", "ActiveOnTags");

        ClassName MockEngine = ClassName.get("hope.kola.contract.verifier.mock", "MockEngine");

        ClassName T = ClassName.get("hope.kola.contract.verifier.context", "T");
        ClassName KolaExtension
                = ClassName.get("hope.kola.contract.verifier.jupiter", "KolaExtension");
    }

    interface Restassured {
        ClassName RestAssured
                = ClassName.get("io.restassured", "RestAssured");
        ClassName Response
                = ClassName.get("io.restassured.response", "Response");
        ClassName RequestSpecification
                = ClassName.get("io.restassured.specification", "RequestSpecification");
        @Deprecated
        ClassName MockMvcRequestSpecification
                = ClassName.get("io.restassured.module.mockmvc.specification",
                "MockMvcRequestSpecification");
        @Deprecated
        ClassName RestAssuredMockMvc
                = ClassName.get("io.restassured.module.mockmvc",
                "RestAssuredMockMvc");
        ClassName ResponseOptions
                = ClassName.get("io.restassured.response", "ResponseOptions");
        ClassName MultiPartSpecBuilder
                = ClassName.get("io.restassured.builder", "MultiPartSpecBuilder");
    }

    interface Spring {
        ClassName StandardEvaluationContext
                = ClassName.get("org.springframework.expression.spel.support", "StandardEvaluationContext");
        ClassName SpelParserConfiguration
                = ClassName.get("org.springframework.expression.spel", "SpelParserConfiguration");

        ClassName ExpressionParser
                = ClassName.get("org.springframework.expression", "ExpressionParser");
    }

    interface AssertJ {
        ClassName Assertions
                = ClassName.get("org.assertj.core.api", "Assertions");
    }

    interface Jayway {
        ClassName DocumentContext
                = ClassName.get("com.jayway.jsonpath", "DocumentContext");
        ClassName JsonPath = ClassName.get("com.jayway.jsonpath", "JsonPath");
    }

    interface Junit5 {
        ClassName ExtendWith = ClassName.get("org.junit.jupiter.api.extension", "ExtendWith");
        ClassName Disabled = ClassName.get("org.junit.jupiter.api", "Disabled");
        ClassName BeforeAll = ClassName.get("org.junit.jupiter.api", "BeforeAll");
        ClassName BeforeEach = ClassName.get("org.junit.jupiter.api", "BeforeEach");
        ClassName Test = ClassName.get("org.junit.jupiter.api", "Test");
        ClassName Order = ClassName.get("org.junit.jupiter.api", "Order");
        ClassName TestMethodOrder = ClassName.get("org.junit.jupiter.api", "TestMethodOrder");
        ClassName MethodOrderer = ClassName.get("org.junit.jupiter.api", "MethodOrderer");

        ClassName Nested = ClassName.get("org.junit.jupiter.api", "Nested");

        ClassName TestClassOrder = ClassName.get("org.junit.jupiter.api", "TestClassOrder");
        ClassName ClassOrderer = ClassName.get("org.junit.jupiter.api", "ClassOrderer");

        /**
         * A plain String rather than a ClassName, because it holds only a simple name. It can be
         * joined to either MethodOrderer or ClassOrderer, since both carry a nested
         * OrderAnnotation type in JUnit 5.
         */
        String OrderAnnotation = "OrderAnnotation";
    }

    interface Jsonassert {
        ClassName JsonAssertion = ClassName.get(
                "com.toomuchcoding.jsonassert", "JsonAssertion"
        );
    }
}
