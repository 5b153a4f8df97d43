// Stand-in for the maker's hope.kola.contract library, which can't be had: only the members this project calls.
package hope.kola.contract;

import java.util.List;

/**
 * One feature of a suite file: its flags, tags, an optional background and its scenarios.
 */
public class Feature {
    private final String name;
    private final String description;
    private final Integer priority;
    private final boolean ignore;
    private final boolean inProgress;
    private final Tags tags;
    private final Scenario background;
    private final List<Scenario> scenarios;

    public Feature(String name, String description, Integer priority, boolean ignore, boolean inProgress,
                   Tags tags, Scenario background, List<Scenario> scenarios) {
        this.name = name;
        this.description = description;
        this.priority = priority;
        this.ignore = ignore;
        this.inProgress = inProgress;
        this.tags = tags;
        this.background = background;
        this.scenarios = scenarios;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public Integer getPriority() {
        return priority;
    }

    public boolean isIgnore() {
        return ignore;
    }

    public boolean isInProgress() {
        return inProgress;
    }

    public boolean hasTags() {
        return tags != null && (!tags.activeTags().isEmpty() || !tags.ignoreTags().isEmpty());
    }

    public Tags getTags() {
        return tags;
    }

    public Scenario getBackground() {
        return background;
    }

    public List<Scenario> getScenarios() {
        return scenarios;
    }

    public record Tags(List<String> activeTags, List<String> ignoreTags) {}
}
