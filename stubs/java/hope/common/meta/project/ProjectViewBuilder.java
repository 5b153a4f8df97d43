// Stand-in for the maker's hope.common library, which can't be had: only the members this project calls.
package hope.common.meta.project;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

/** Builds a deep copy of a project without the parts that are erased; the original is left as it is. */
public final class ProjectViewBuilder {
    private static final ObjectMapper COPIER = new ObjectMapper();

    private final Project project;
    private boolean builder;
    private boolean wire;
    private boolean stub;
    private boolean compiler;

    private ProjectViewBuilder(Project project) {
        this.project = project;
    }

    public static ProjectViewBuilder builder(Project project) {
        return new ProjectViewBuilder(project);
    }

    public ProjectViewBuilder eraseBuilder() {
        builder = true;
        return this;
    }

    public ProjectViewBuilder eraseWire() {
        wire = true;
        return this;
    }

    public ProjectViewBuilder eraseStub() {
        stub = true;
        return this;
    }

    public ProjectViewBuilder eraseCompiler() {
        compiler = true;
        return this;
    }

    public Project build() {
        Project view;
        try {
            view = COPIER.readValue(COPIER.writeValueAsBytes(project), Project.class);
        } catch (IOException e) {
            throw new IllegalStateException("fail to copy the project", e);
        }
        if (builder) {
            view.setBuilder(null);
        }
        if (wire) {
            view.setWire(null);
        }
        if (stub) {
            view.setStub(null);
        }
        if (compiler) {
            view.setCompiler(null);
        }
        return view;
    }
}
