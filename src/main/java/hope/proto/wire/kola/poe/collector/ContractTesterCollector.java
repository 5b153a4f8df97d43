package hope.proto.wire.kola.poe.collector;

import com.squareup.javapoet.ClassName;
import com.squareup.javapoet.TypeSpec;

import hope.kola.contract.file.TestSuiteMetadata;

import java.util.HashMap;
import java.util.Map;

/**
 * Process-wide registry of every suite's generated class builder and its metadata, keyed by class
 * name. getTests returns the live map itself.
 */
public enum ContractTesterCollector {
    INSTANCE;
    private final Map<ClassName, ContractTypeBuilder> tests = new HashMap<>();

    /**
     * Putting a name again replaces the earlier entry; returns this for chaining.
     */
    public ContractTesterCollector addTest(final ClassName name, TypeSpec.Builder builder, final TestSuiteMetadata metadata) {
        tests.put(name, new ContractTypeBuilder(builder, metadata));
        return this;
    }

    public Map<ClassName, ContractTypeBuilder> getTests() {return tests;}
}
