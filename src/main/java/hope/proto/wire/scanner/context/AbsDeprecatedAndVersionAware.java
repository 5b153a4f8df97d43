/*
 * Base for the meta types: holds their version list and returns this cast to T so version calls
 * chain. Subclasses override deprecation.
 */
package hope.proto.wire.scanner.context;

import hope.proto.version.Version;

import java.util.ArrayList;
import java.util.List;

/**
 * 具备废弃信息和版本信息持有的抽象类
 */
public abstract class AbsDeprecatedAndVersionAware<T extends DeprecatedAndVersionAware>
    implements DeprecatedAndVersionAware<T> {

  protected List<Version> versions = new ArrayList<>();

  @Override
  public List<Version> getVersions() {
    return versions;
  }

  @Override
  public T addVersion(Version version) {
    versions.add(version);
    return (T) this;
  }

  @Override
  public T setVersions(final List<Version> versions) {
    // Copies the argument, so the caller's list stays separate from this object.
    this.versions = new ArrayList<>(versions);
    return (T) this;
  }

  @Override
  public boolean isDeprecated() {
    return false;
  }
}
