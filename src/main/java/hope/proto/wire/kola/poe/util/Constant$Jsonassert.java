package hope.proto.wire.kola.poe.util;

import com.squareup.javapoet.ClassName;

interface Jsonassert {
    ClassName JsonAssertion = ClassName.get(
            "com.toomuchcoding.jsonassert", "JsonAssertion"
    );
}
