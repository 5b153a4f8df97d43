// Stand-in for the maker's hope.kola.contract library, which can't be had: only the members this project calls.
package hope.kola.contract.api;

import com.squareup.javapoet.CodeBlock;

import java.util.List;

/**
 * A request to the method of a generated service: headers, cookies, query and path parameters, paging,
 * a JSON body with values set by JSON path, and files sent as multipart. Each code() is a Java literal.
 */
public class WhenRequest {
    private final String service;
    private final String method;
    private final Entries headers;
    private final Entries cookies;
    private final Entries queries;
    private final Entries paths;
    private final Pageable pageable;
    private final String json;
    public final Body body;
    private final Multipart multipart;

    public WhenRequest(String service, String method, Entries headers, Entries cookies, Entries queries, Entries paths,
                       Pageable pageable, String json, Body body, Multipart multipart) {
        this.service = service;
        this.method = method;
        this.headers = headers;
        this.cookies = cookies;
        this.queries = queries;
        this.paths = paths;
        this.pageable = pageable;
        this.json = json;
        this.body = body;
        this.multipart = multipart;
    }

    public String getService() {
        return service;
    }

    public String getMethod() {
        return method;
    }

    public Entries getHeaders() {
        return headers;
    }

    public Entries getCookies() {
        return cookies;
    }

    public Entries getQueries() {
        return queries;
    }

    public Entries getPaths() {
        return paths;
    }

    public Pageable getPageable() {
        return pageable;
    }

    public String getJson() {
        return json;
    }

    public Multipart getMultipart() {
        return multipart;
    }

    public record Entries(List<Entry> entries) {
        public boolean hasEntries() {
            return !entries.isEmpty();
        }
    }

    public record Entry(String name, CodeBlock.Builder code) {}

    public record Body(List<BodyValue> values) {}

    public record BodyValue(String property, CodeBlock.Builder code) {}

    public record Pageable(Integer page, Integer size, List<Sort> sorts) {
        public boolean hasSort() {
            return sorts != null && !sorts.isEmpty();
        }
    }

    public record Sort(String field, boolean desc) {}

    public record Multipart(List<Part> files) {
        public boolean hasFiles() {
            return files != null && !files.isEmpty();
        }

        public List<Part> getFiles() {
            return files;
        }
    }

    /** One file: its text content, or else a resource url, with optional mime type, file name and control name. */
    public static class Part {
        private final String content;
        private final String url;
        private final String mimeType;
        private final String fileName;
        private final String controlName;

        public Part(String content, String url, String mimeType, String fileName, String controlName) {
            this.content = content;
            this.url = url;
            this.mimeType = mimeType;
            this.fileName = fileName;
            this.controlName = controlName;
        }

        public String getContent() {
            return content;
        }

        public String getUrl() {
            return url;
        }

        public String getMimeType() {
            return mimeType;
        }

        public String getFileName() {
            return fileName;
        }

        public String getControlName() {
            return controlName;
        }
    }
}
