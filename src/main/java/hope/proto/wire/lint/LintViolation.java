/*
 * Records one lint finding as five string fields with chained setters, and renders it as JSON by
 * hand. The instance toJson writes one object with its keys in a fixed order, escaping each value
 * through Jackson's JsonStringEncoder. The static toJson joins many such objects into a JSON
 * array.
 */
package hope.proto.wire.lint;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.io.JsonStringEncoder;

import java.util.List;
import java.util.StringJoiner;
import java.util.stream.Collectors;

public class LintViolation {
  /**
   * The annotation affects only Jackson data binding; the hand-written toJson below does not read
   * it.
   */
  @JsonProperty("proto")
  protected String proto;
  protected String kind;
  protected String target;
  //the violated rule
  protected String rule;
  //the violated reason
  protected String description;

  /**
   * Objects are separated by a comma and a newline inside brackets on their own lines. An empty
   * list yields "[\n\n]", which is still a valid empty array. A null list, or a null element,
   * throws NullPointerException.
   */
  public static String toJson(List<LintViolation> violations) {
    return violations.stream().map(it -> it.toJson()).collect(Collectors.joining(",\n", "[\n", "\n]"));
  }

  public String getProto() {
    return proto;
  }

  public LintViolation setProto(String proto) {
    this.proto = proto;
    return this;
  }

  public String getKind() {
    return kind;
  }

  public LintViolation setKind(String kind) {
    this.kind = kind;
    return this;
  }

  public String getTarget() {
    return target;
  }

  public LintViolation setTarget(String target) {
    this.target = target;
    return this;
  }

  public String getRule() {
    return rule;
  }

  public LintViolation setRule(String rule) {
    this.rule = rule;
    return this;
  }

  public String getDescription() {
    return description;
  }

  public LintViolation setDescription(String description) {
    this.description = description;
    return this;
  }

  /**
   * Each entry begins with a newline and two spaces, so with the ", " delimiter every key sits on
   * its own line and the comma trails the previous line. Every value is written as a JSON string,
   * so a null field appears as "null" in quotes rather than as JSON null.
   */
  public String toJson() {
    return new StringJoiner(", ", "{", "\n}")
        .add("\n  \"proto\" : \"" + quote(proto) + "\"")
        .add("\n  \"kind\" : \"" + quote(kind) + "\"")
        .add("\n  \"target\" : \"" + quote(target) + "\"")
        .add("\n  \"rule\" : \"" + quote(rule) + "\"")
        .add("\n  \"description\" : \"" + quote(description) + "\"")
        .toString();
  }

  /**
   * String.valueOf turns a null reference into the text null. quoteAsString escapes quotes,
   * backslashes and control characters but adds no surrounding quotes, which toJson supplies; for
   * example a"b becomes a\"b.
   */
  private static String quote(final String value) {
    return new String(JsonStringEncoder.getInstance().quoteAsString(String.valueOf(value)));
  }
}
