/*
 * Maps the project's own security-scheme type and location enums to the swagger model's, with HTTP
 * and HEADER as defaults.
 */
package hope.proto.wire.swagger;

import io.swagger.v3.oas.models.security.SecurityScheme;

public class OASHelper {
    public static SecurityScheme.Type securitySchemaTypeMap(hope.proto.swagger.SecurityScheme.Type type) {
        // A null argument throws NullPointerException from the enum switch before the default is
        // reached.
        return switch (type) {
            case TYPE_API_KEY->SecurityScheme.Type.APIKEY;
            case TYPE_OAUTH2->SecurityScheme.Type.OAUTH2;
            default -> SecurityScheme.Type.HTTP;
        };
    }

    public static SecurityScheme.In securitySchemaInMap(hope.proto.swagger.SecurityScheme.In type) {
        return switch (type) {
            case IN_COOKIE -> SecurityScheme.In.COOKIE;
            case IN_QUERY -> SecurityScheme.In.QUERY;
            default -> SecurityScheme.In.HEADER;
        };
    }
}
