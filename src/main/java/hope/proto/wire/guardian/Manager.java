/*
 * Gathers checks on project metadata while code is generated and runs them all together in
 * check(). Guardians arrive through add or registerEnumClassCheck, and authority names through
 * addAuthority. check() runs every guardian, then confirms that each authority is a constant of
 * the project's authority enum, which it finds among the enum builders held by CollectorManager's
 * collectors. Every failure is collected first and thrown as one RuntimeException. So all checks
 * must be registered before check() runs, and the collectors must already hold their enum
 * builders.
 */
package hope.proto.wire.guardian;

import com.squareup.javapoet.ClassName;
import com.squareup.javapoet.TypeSpec;

import hope.common.meta.project.Project;
import hope.common.meta.project.ProjectAuthority;
import hope.proto.wire.Context;
import hope.proto.wire.scanner.Collector;
import hope.proto.wire.scanner.CollectorManager;
import hope.proto.wire.utils.Helper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Guard utils for check project's meta
 */
public enum Manager {

    /**
     * Single shared instance, so guardians and authorities registered anywhere accumulate here and
     * are never cleared in this code.
     */
    INSTANCE;

    private static final Logger logger = LoggerFactory.getLogger(Manager.class);
    private List<Guardian> guardians = new ArrayList<>();
    /**
     * A set, so an authority added twice is checked and reported only once.
     */
    private Set<String> authorities = new HashSet<>();

    /**
     * Caches the first enum builder found by authorityEnumClass(); a miss is not cached, so later
     * calls search again.
     */
    TypeSpec.Builder authorityEnumClass = null;


    public void add(final Guardian guardian) {
        guardians.add(guardian);
    }

    public void addAuthority(final String authority) {
        authorities.add(authority);
    }

    /**
     * The registered guardian passes if any collector has an enum builder whose canonical name
     * equals enumClz exactly, so a simple or misspelled name fails.
     */
    public void registerEnumClassCheck(final String originalEnumClass, final String enumClz) {
        add(new Guardian() {
            @Override
            public String description() {
                return "Authority Enum Class not exist: original : [" + originalEnumClass +
                        "] java mapped: [" + enumClz + "] check your domain meta field [authority_enum_class] carefully must be full qualified path!";
            }

            @Override
            public boolean check() {
                for (Collector col : CollectorManager.INSTANCE.collectors().values()) {
                    for (ClassName className : col.getEnumBuilderMap().keySet()) {
                        if (enumClz.equals(className.canonicalName())) {
                            return true;
                        }
                    }
                    // Logged for each collector that lacks the class, even when a later collector
                    // has it.
                    if (Context.INSTANCE.isBuildVerbose()) {
                        logger.warn("NO_CANDIDATE_IN_THIS_COLLECTOR: {} FROM_LIST {}", enumClz, col.getEnumBuilderMap().keySet());
                    }
                }
                return false;
            }
        });
    }


    /**
     * Finds the builder of the enum named by the project's authority setting; returns null when
     * there is no authority, its enum class is null or blank, or no collector holds that name.
     */
    public TypeSpec.Builder authorityEnumClass() {
        if (authorityEnumClass != null) return authorityEnumClass;
        ProjectAuthority pa = Project.getInstance().getAuthority();
        if (pa == null) {
            return null;
        }
        String enumClz = pa.getEnumClass();
        if (enumClz == null || enumClz.isBlank()) {
            return null;
        }
        for (Collector col : CollectorManager.INSTANCE.collectors().values()) {
            for (ClassName className : col.getEnumBuilderMap().keySet()) {
                if (enumClz.equals(className.canonicalName())) {
                    authorityEnumClass = col.getEnumBuilderMap().get(className);
                    return authorityEnumClass;
                }
            }
        }
        return null;
    }

    /**
     * Guardians run first, then the authority checks, and all messages are joined before anything
     * is thrown.
     */
    public void check() {
        List<String> failures = new ArrayList<>();
        for (Guardian guardian : guardians) {
            if (!guardian.check()) {
                failures.add(guardian.description());
            }
        }
        if (!authorities.isEmpty()) {
            if (Helper.isDebugEnable(logger)) {
                logger.warn("THOSE_AUTHORITIES_WILL_BE_CHECKED: {}", authorities);
            }
            ProjectAuthority pa = Project.getInstance().getAuthority();
            if (pa == null) {
                failures.add("No project authority found, while we has authorities defined in proto file " + authorities);
            } else if (pa.getEnumClass() == null || pa.getEnumClass().isBlank()) {
                failures.add("Project Authority Enum class name not defined, while we has authorities defined in proto file " + authorities);
            } else {
                TypeSpec.Builder authorityEnumClass = authorityEnumClass();
                if (authorityEnumClass == null) {
                    failures.add("Project Authority Enum class not found, while we has authorities defined in proto file " + authorities);
                } else {
                    for (String authority : authorities) {
                        // Keys of enumConstants are constant names, so matching is exact and
                        // case-sensitive: "admin" does not match a constant ADMIN.
                        if (!authorityEnumClass.enumConstants.containsKey(authority)) {
                            failures.add("Authority Constant: [" + authority + "] not found in enum class: [" + pa.getEnumClass() + "],  " +
                                    "Please check your enum class's item; or check the swagger Authorization's authorities reference");
                        }
                    }
                }
            }
        }
        if (!failures.isEmpty()) {
            // With failures "A" and "B" the message ends "failure count: 2 :\nA\n\tB"; only
            // entries after the first get a tab.
            throw new RuntimeException("Guardian check failed, failure count: " + failures.size() + " :\n" + String.join("\n\t", failures));
        }
    }
}
