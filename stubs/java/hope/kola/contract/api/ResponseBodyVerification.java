// Stand-in for the maker's hope.kola.contract library, which can't be had: only the members this project calls.
package hope.kola.contract.api;

import com.squareup.javapoet.CodeBlock;

/**
 * Expects the value at JSON path property of the response body to equal the Java literal code.
 */
public record ResponseBodyVerification(String property, CodeBlock.Builder code) {
    public boolean hasAssert() {
        return code != null;
    }
}
