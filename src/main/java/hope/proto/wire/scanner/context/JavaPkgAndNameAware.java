/*
 * Gives a type's package and short name, answering "NA" unless an implementer overrides them.
 */
package hope.proto.wire.scanner.context;

/**
 * 类型包名及短名称提供
 */
public interface JavaPkgAndNameAware {

  /**
   * 所属包名
   */
  default String getJavaPkg() {
    return "NA";
  }

  /**
   * 类型短名
   */
  default String getName() {
    return "NA";
  }

}
