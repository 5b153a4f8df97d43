// Stand-in for the maker's hope.common library, which can't be had: only the members this project calls.
package hope.common.persistence;

public class GeneratedValue {
    private GenerationType strategy;
    private String generator;

    public GenerationType getStrategy() {
        return strategy;
    }

    public void setStrategy(GenerationType strategy) {
        this.strategy = strategy;
    }

    public String getGenerator() {
        return generator;
    }

    public void setGenerator(String generator) {
        this.generator = generator;
    }
}
