/*
 * HTTP verbs an endpoint can use; PathInfo defaults to POST.
 */
package hope.proto.wire.kola.context;

public enum HttpMethod {
    GET,
    PUT,
    POST,
    DELETE,
    HEAD,
    PATCH
}
