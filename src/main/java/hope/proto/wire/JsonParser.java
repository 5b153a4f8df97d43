/*
 * Shares one Jackson ObjectMapper through an enum singleton to turn JSON strings or streams into
 * typed objects. Checked IOExceptions are rethrown as unchecked RuntimeExceptions.
 */
package hope.proto.wire;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;

public enum JsonParser {
    INSTANCE;
    public final ObjectMapper MAPPER;

    JsonParser() {
        MAPPER = new ObjectMapper();
        // JSON properties that have no matching field are ignored instead of failing the parse.
        MAPPER.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    public <T> T parser(final InputStream stream, Class<T> clz) {
        try {
            return MAPPER.readValue(stream, clz);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public <T> T parser(final String json, Class<T> clz) {
        try {
            return MAPPER.readValue(json, clz);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

}
