// Stand-in for the maker's hope.kola.contract library, which can't be had: only the members this project calls.
package hope.kola.contract.api;

import com.squareup.javapoet.CodeBlock;

import java.util.List;

/**
 * Checks on a response: status (or only success/failure), headers, cookies and body values by JSON path.
 */
public record ThenVerification(Integer status, Boolean expectSuccess, AssertEntries headers, AssertEntries cookies,
                               List<ResponseBodyVerification> pathVerifyList) {
    public boolean hasHeaders() {
        return headers != null && !headers.entries().isEmpty();
    }

    public boolean hasCookies() {
        return cookies != null && !cookies.entries().isEmpty();
    }

    public boolean hasPathVerification() {
        return pathVerifyList != null && !pathVerifyList.isEmpty();
    }

    public record AssertEntries(List<AssertEntry> entries) {}

    /** stringAssert is null when the suite gives no expected value. */
    public record AssertEntry(String name, StringAssert stringAssert) {
        public boolean hasAssert() {
            return stringAssert != null;
        }
    }

    /** code is the tail of an AssertJ chain on a String, such as {@code isEqualTo("x")}. */
    public record StringAssert(CodeBlock.Builder code) {}
}
