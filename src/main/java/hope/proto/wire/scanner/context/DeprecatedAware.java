/*
 * Mixin giving types a deprecation flag that defaults to false.
 */
package hope.proto.wire.scanner.context;

/**
 * 废弃类标注相关
 */
public interface DeprecatedAware<T> {

  /**
   * 是否为废弃类
   */
  default boolean isDeprecated() {
    return false;
  }

}
