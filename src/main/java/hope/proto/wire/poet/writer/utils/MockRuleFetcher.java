/*
 * Reads which rule of a oneof is set on a mock MapRule, ArrayRule or Mock message and returns that
 * rule message as a plain Object. The Fetcher factories wrap these lookups in lambdas that hold
 * the message and run the switch each time rule() is called. Callers can therefore pass the lookup
 * around without handling the case themselves. The case-name helpers return the name of the set
 * case without its side prefix.
 */
package hope.proto.wire.poet.writer.utils;

import hope.proto.mock.ArrayRule;
import hope.proto.mock.MapRule;
import hope.proto.mock.Mock;

public class MockRuleFetcher {

    /**
     * Drops the first four characters of the case constant, which is the KEY_ prefix. Example:
     * KEY_NUMBER_RULE becomes NUMBER_RULE, the same name arrayRule and normalRule switch on.
     */
    public static String mapKeyRuleCaseName(final MapRule mock) {
        return mock.getKeyRuleCase().name().substring(4);
    }

    public static Fetcher mapKeyRuleFetcher(final MapRule mock) {
        return () -> keyRule(mock);
    }

    /**
     * Same cut for value cases: VAL_ is four characters, so VAL_DATE_RULE becomes DATE_RULE.
     */
    public static String mapValueRuleCaseName(final MapRule mock) {
        return mock.getValueRuleCase().name().substring(4);
    }

    public static Fetcher mapValueRuleFetcher(final MapRule mock) {
        return () -> valueRule(mock);
    }


    public static MockRuleFetcher.Fetcher arrayRuleFetcher(final ArrayRule mock) {
        return () -> arrayRule(mock);
    }

    public static MockRuleFetcher.Fetcher normalRuleFetcher(final Mock mock) {
        return () -> normalRule(mock);
    }

    /**
     * Each listed case returns its matching getter. The default branch covers the string rule and
     * also the case where no value rule is set, and returns the string rule for both.
     */
    public static Object valueRule(final MapRule mock) {
        switch (mock.getValueRuleCase()) {
            case VAL_NATURE:
                return mock.getValNature();
            case VAL_CHINA_ADDRESS_RULE:
                return mock.getValChinaAddressRule();
            case VAL_CHINESE_NAME_RULE:
                return mock.getValChineseNameRule();
            case VAL_CHINESE_RULE:
                return mock.getValChineseRule();
            case VAL_IMAGE_RULE:
                return mock.getValImageRule();
            case VAL_COLOR_RULE:
                return mock.getValColorRule();
            case VAL_DATE_RULE:
                return mock.getValDateRule();
            case VAL_NUMBER_RULE:
                return mock.getValNumberRule();
            default:
                return mock.getValStringRule();
        }
    }

    /**
     * Mirrors valueRule for the key side of the map rule, with the same string-rule default.
     */
    public static Object keyRule(final MapRule mock) {
        switch (mock.getKeyRuleCase()) {
            case KEY_NATURE:
                return mock.getKeyNature();
            case KEY_CHINA_ADDRESS_RULE:
                return mock.getKeyChinaAddressRule();
            case KEY_CHINESE_NAME_RULE:
                return mock.getKeyChineseNameRule();
            case KEY_CHINESE_RULE:
                return mock.getKeyChineseRule();
            case KEY_IMAGE_RULE:
                return mock.getKeyImageRule();
            case KEY_COLOR_RULE:
                return mock.getKeyColorRule();
            case KEY_DATE_RULE:
                return mock.getKeyDateRule();
            case KEY_NUMBER_RULE:
                return mock.getKeyNumberRule();
            default:
                return mock.getKeyStringRule();
        }
    }

    /**
     * Same dispatch over the rule oneof of ArrayRule. Any case not listed, including none set,
     * yields the string rule.
     */
    public static Object arrayRule(final ArrayRule mock) {
        switch (mock.getRuleCase()) {
            case NATURE:
                return mock.getNature();
            case CHINA_ADDRESS_RULE:
                return mock.getChinaAddressRule();
            case CHINESE_NAME_RULE:
                return mock.getChineseNameRule();
            case CHINESE_RULE:
                return mock.getChineseRule();
            case IMAGE_RULE:
                return mock.getImageRule();
            case COLOR_RULE:
                return mock.getColorRule();
            case DATE_RULE:
                return mock.getDateRule();
            case NUMBER_RULE:
                return mock.getNumberRule();
            case BOOL_RULE:
                return mock.getBoolRule();
            default:
                return mock.getStringRule();
        }
    }

    /**
     * Same dispatch as arrayRule but over a Mock message, again defaulting to the string rule.
     */
    public static Object normalRule(final Mock mock) {
        switch (mock.getRuleCase()) {
            case NATURE:
                return mock.getNature();
            case CHINA_ADDRESS_RULE:
                return mock.getChinaAddressRule();
            case CHINESE_NAME_RULE:
                return mock.getChineseNameRule();
            case CHINESE_RULE:
                return mock.getChineseRule();
            case IMAGE_RULE:
                return mock.getImageRule();
            case COLOR_RULE:
                return mock.getColorRule();
            case DATE_RULE:
                return mock.getDateRule();
            case NUMBER_RULE:
                return mock.getNumberRule();
            case BOOL_RULE:
                return mock.getBoolRule();
            default:
                return mock.getStringRule();
        }


    }

    /**
     * Single-method supplier for a rule object. It is package-private, so only this package can
     * name the type, even though the public factories return it.
     */
    @FunctionalInterface
    interface Fetcher {
        Object rule();
    }
}
