package hope.proto.wire.kola.poe.segment;

import com.squareup.javapoet.MethodSpec;

import hope.kola.contract.api.ResponseBodyVerification;
import hope.kola.contract.api.ThenVerification;
import hope.proto.wire.kola.poe.util.Constant;
import hope.proto.wire.kola.poe.util.Helper;

/**
 * Asserts that the value at the verification's JSON path of the parsed response equals its expected value.
 */
public final class ResponseBodyVerificationBuilder implements Constant {
    private ResponseBodyVerificationBuilder() {
    }

    public static void process(final ThenVerification and, final MethodSpec.Builder method,
                               final ResponseBodyVerification verification, final int idx) {
        method.addStatement("$T.assertThat(parsedResponse.read($S, Object.class)).isEqualTo($L)", AssertJ.Assertions,
                Helper.jsonPathEnrich(verification.property()), verification.code().build());
    }
}
