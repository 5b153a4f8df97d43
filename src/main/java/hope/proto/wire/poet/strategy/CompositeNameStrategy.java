/*
 * Chains name strategies: rename passes each strategy's output to the next in constructor order
 * and returns the last result.
 */
package hope.proto.wire.poet.strategy;

public class CompositeNameStrategy implements NameStrategy {
    /**
     * Applies UNDER_SCORE first, then UPPER_CASE to its output.
     */
    public static CompositeNameStrategy DEFAULT_STRATEGY = new CompositeNameStrategy(UNDER_SCORE, UPPER_CASE);
    private final NameStrategy[] mappers;

    public CompositeNameStrategy(final NameStrategy... mappers) {
        this.mappers = mappers;
    }

    public static NameStrategy of(final NameStrategy... mappers) {
        return new CompositeNameStrategy(mappers);
    }

    @Override
    public String rename(String name) {

        // With no mappers the name comes back unchanged; a null name reaches the first mapper as
        // is.
        for (NameStrategy mapper : mappers) {
            name = mapper.rename(name);
        }

        return name;
    }
}
