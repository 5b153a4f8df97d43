/*
 * A mutable lookup key that names a scanned type by profile, Java package, name and type. The
 * context maps are keyed by it, so equals and hashCode cover all four fields.
 */
package hope.proto.wire.scanner.context;

import hope.proto.wire.scanner.MetaType;

import java.util.Objects;

/**
 * 上下文键值标识
 */
public final class ContextKey {

  private String profileName;

  private String javaPkg;

  private String name;

  private MetaType type;

  public String getProfileName() {
    return profileName;
  }

  /**
   * Setters return this for chaining. Changing any field after the key is stored in a hash map
   * changes its hash, so that entry can no longer be found.
   */
  public ContextKey setProfileName(String profileName) {
    this.profileName = profileName;
    return this;
  }

  public String getJavaPkg() {
    return javaPkg;
  }

  public ContextKey setJavaPkg(String javaPkg) {
    this.javaPkg = javaPkg;
    return this;
  }

  public String getName() {
    return name;
  }

  public ContextKey setName(String name) {
    this.name = name;
    return this;
  }

  public MetaType getType() {
    return type;
  }

  public ContextKey setType(MetaType type) {
    this.type = type;
    return this;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ContextKey that = (ContextKey) o;
    // Null fields compare equal to null fields, and type is compared by reference.
    return Objects.equals(profileName, that.profileName) &&
        Objects.equals(javaPkg, that.javaPkg) &&
        Objects.equals(name, that.name) &&
        type == that.type;
  }

  @Override
  public int hashCode() {
    // Hashes the same four fields as equals, so equal keys land in the same bucket.
    return Objects.hash(profileName, javaPkg, name, type);
  }

  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder("ContextKey{");
    sb.append("profileName='").append(profileName).append('\'');
    sb.append(", javaPkg='").append(javaPkg).append('\'');
    sb.append(", name='").append(name).append('\'');
    sb.append(", type=").append(type);
    sb.append('}');
    return sb.toString();
  }
}
