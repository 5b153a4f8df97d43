/*
 * Plain mutable holder for the settings of the proto file being scanned: file name, proto and Java
 * package, base path, a multiple-files flag and the source modification timestamp. Setters return
 * this so it can be filled in one chained expression, and it holds no logic.
 */
package hope.proto.wire.scanner.context;

/**
 * proto扫描上下文内容
 */
public class ProtoContext {

  /**
   * 当前proto文件
   */
  protected String fileName;

  /**
   * proto包配置标记
   */
  protected String protoPkg;

  /**
   * java类包配置
   */
  protected String javaPkg;

  /**
   * 装配基本路径标记
   */
  protected String basePath;

  /**
   * 多份proto文件标记
   */
  protected boolean multiple;

  /**
   * 输入proto源文件修改时间
   */
  protected long sourceModifiedTimestamp = 0;

  public String getFileName() {
    return fileName;
  }

  public ProtoContext setFileName(String fileName) {
    this.fileName = fileName;
    return this;
  }

  public String getProtoPkg() {
    return protoPkg;
  }

  public ProtoContext setProtoPkg(String protoPkg) {
    this.protoPkg = protoPkg;
    return this;
  }

  public String getJavaPkg() {
    return javaPkg;
  }

  public ProtoContext setJavaPkg(String javaPkg) {
    this.javaPkg = javaPkg;
    return this;
  }

  /**
   * Returns null until setBasePath is called, as do the other string getters.
   */
  public String getBasePath() {
    return basePath;
  }

  public ProtoContext setBasePath(String basePath) {
    this.basePath = basePath;
    return this;
  }

  public boolean isMultiple() {
    return multiple;
  }

  /**
   * Defaults to false when never set.
   */
  public ProtoContext setMultiple(boolean multiple) {
    this.multiple = multiple;
    return this;
  }

  public long getSourceModifiedTimestamp() {
    return sourceModifiedTimestamp;
  }

  /**
   * Zero until set, so a caller cannot tell an unset timestamp from a real value of zero.
   */
  public ProtoContext setSourceModifiedTimestamp(long sourceModifiedTimestamp) {
    this.sourceModifiedTimestamp = sourceModifiedTimestamp;
    return this;
  }

  @Override
  public String toString() {
    // Prints every field, with strings in quotes and a null string shown as null inside them.
    final StringBuffer sb = new StringBuffer("ProtoContext{");
    sb.append("fileName='").append(fileName).append('\'');
    sb.append(", protoPkg='").append(protoPkg).append('\'');
    sb.append(", javaPkg='").append(javaPkg).append('\'');
    sb.append(", basePath='").append(basePath).append('\'');
    sb.append(", multiple=").append(multiple);
    sb.append(", sourceModifiedTimestamp=").append(sourceModifiedTimestamp);
    sb.append('}');
    return sb.toString();
  }
}
