/*
 * Pairs a generated class's builder with its source suite metadata.
 */
package hope.proto.wire.kola.poe.collector;

import com.squareup.javapoet.TypeSpec;

import hope.kola.contract.file.TestSuiteMetadata;

public record ContractTypeBuilder(TypeSpec.Builder builder, TestSuiteMetadata metadata) {}
