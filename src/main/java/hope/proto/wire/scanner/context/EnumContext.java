/*
 * Holds the enum types found by a scan in two separate maps keyed by ContextKey, one for error
 * enums and one for business constant enums. The caller picks the map through putError or
 * putConstant; the context itself never checks which kind an enum is. EnumMeta.isError reports
 * whether every item carries a non-default Error in its Meta. Each EnumMeta owns its EnumItem
 * list, and both levels take deprecation from their protobuf descriptors. The maps keep insertion
 * order and are not synchronized.
 */
package hope.proto.wire.scanner.context;

import com.google.protobuf.DescriptorProtos;

import hope.proto.constant.Meta;
import hope.proto.swagger.JSONSchema;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

public class EnumContext {

  /**
   * 扫描到的类定义并关联的注解信息
   */
  protected final Map<ContextKey, EnumMeta> errorMap = new LinkedHashMap<>();
  /**
   * Kept apart from errorMap, so the same key may sit in both maps at once.
   */
  protected final Map<ContextKey, EnumMeta> constantMap = new LinkedHashMap<>();

  /**
   * 获取全部枚举信息
   */
  public Map<ContextKey, EnumMeta> getAllEnums() {
    // Builds a fresh HashMap on each call, so changes to it don't touch the context and insertion
    // order is lost. When a key is in both maps the constant entry wins because it is copied last.
    Map<ContextKey, EnumMeta> all = new HashMap<>();
    all.putAll(errorMap);
    all.putAll(constantMap);
    return all;
  }

  /**
   * 上下文中的枚举类型数量
   */
  public int size() {
    // Counts both maps, so a key present in both is counted twice.
    return errorMap.size() + constantMap.size();
  }

  /**
   * 上下文中的错误枚举类型数量
   */
  public int errorSize() {
    return errorMap.size();
  }

  /**
   * 上下文中业务常量枚举类型数量
   */
  public int constantSize() {
    return constantMap.size();
  }

  /**
   * 将指定枚举类型与其关联的注解信息入上下文
   */
  public EnumContext putError(final ContextKey key, final EnumMeta value) {
    // Replaces an equal key's existing error entry; the constant map is not checked.
    this.errorMap.put(key, value);
    return this;
  }

  /**
   * 将指定枚举类型与其关联的注解信息入上下文
   */
  public EnumContext putConstant(final ContextKey key, final EnumMeta value) {
    // Replaces an equal key's existing constant entry; the error map is not checked.
    this.constantMap.put(key, value);
    return this;
  }

  /**
   * 当前是否存在枚举类型信息
   */
  public boolean empty() {
    // True only when neither map has entries.
    return errorMap.isEmpty() && constantMap.isEmpty();
  }

  /**
   * 获取所有error枚举类型的meta 不包含自定义业务常量枚举类型
   */
  public Map<ContextKey, EnumMeta> allErrors() {
    // Read-only view, not a copy, so later putError calls show through.
    return Collections.unmodifiableMap(this.errorMap);
  }

  /**
   * 获取所有业务常量枚举类型的meta 不包含error枚举类型
   */
  public Map<ContextKey, EnumMeta> allConstants() {
    return Collections.unmodifiableMap(this.constantMap);
  }

  /**
   * 判断枚举类型是否存在
   */
  public boolean existError(final ContextKey key) {
    // Looks only in the error map, so an enum stored as a constant returns false here.
    return errorMap.containsKey(key);
  }

  /**
   * 判断枚举类型是否存在
   */
  public boolean existConstant(final ContextKey key) {
    return constantMap.containsKey(key);
  }

  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder("EnumContext{");
    sb.append("errorMap=").append(errorMap);
    sb.append(", constantMap=").append(constantMap);
    sb.append('}');
    return sb.toString();
  }

  /**
   * Metadata for one enum type. isDeprecated is overridden to read the enum descriptor, and
   * getJavaPkg and getName return the stored fields rather than the interface defaults.
   */
  public final static class EnumMeta extends AbsDeprecatedAndVersionAware<EnumItem>
      implements JavaPkgAndNameAware {

    /**
     * 包记录
     */
    private String javaPkg;

    /**
     * 名称
     */
    private String name;

    /**
     * 枚举类的注释
     */
    private String title;

    /**
     * 枚举类的描述
     */
    private String description;

    /**
     * 属性
     */
    private Map attributes = Collections.emptyMap();

    /**
     * 枚举项
     */
    private List<EnumItem> items = new ArrayList<>();

    /**
     * protobuf 元数据描述
     */
    private DescriptorProtos.EnumDescriptorProto rawProto;

    /**
     * 原始schema
     */
    private JSONSchema rawSchema;

    public DescriptorProtos.EnumDescriptorProto getRawProto() {
      return rawProto;
    }

    public EnumMeta setRawProto(DescriptorProtos.EnumDescriptorProto rawProto) {
      this.rawProto = rawProto;
      return this;
    }

    @Override
    public String getJavaPkg() {
      return javaPkg;
    }

    public EnumMeta setJavaPkg(String javaPkg) {
      this.javaPkg = javaPkg;
      return this;
    }

    @Override
    public String getName() {
      return name;
    }

    public EnumMeta setName(String name) {
      this.name = name;
      return this;
    }

    public String getDescription() {
      return description;
    }

    public EnumMeta setDescription(String description) {
      this.description = description;
      return this;
    }

    public Map getAttributes() {
      return attributes;
    }

    /**
     * Attributes start as an immutable empty map, so writing into getAttributes() before a map is
     * set here throws UnsupportedOperationException.
     */
    public EnumMeta setAttributes(Map attributes) {
      this.attributes = attributes;
      return this;
    }

    public List<EnumItem> getItems() {
      return items;
    }

    /**
     * Stores the given list itself. Null is allowed because addItem and empty both handle it.
     */
    public EnumMeta setItems(List<EnumItem> items) {
      this.items = items;
      return this;
    }

    public EnumMeta addItem(final EnumItem item) {
      // Recreates the list when setItems was given null, so adding never fails on a missing list.
      if (this.items == null) {
        this.items = new ArrayList<>();
      }
      this.items.add(item);
      return this;
    }

    public String getTitle() {
      return title;
    }

    public EnumMeta setTitle(final String title) {
      this.title = title;
      return this;
    }

    /**
     * 是否有定义枚举项
     */
    public boolean empty() {
      // Treats a null list like an empty one.
      return this.items == null || this.items.isEmpty();
    }

    /**
     * 该枚举类型成员的全部定义类型均属于error
     */
    public boolean isError() {
      // An enum with no items is never an error enum; otherwise one non-error item is enough to
      // return false. Example: items A (error) and B (no Meta) give false, while A alone gives
      // true.
      if (!empty()) {
        for (EnumItem item : items) {
          if (!item.isErrorItem()) {
            return false;
          }
        }
        return true;
      }
      return false;
    }

    @Override
    public String toString() {
      final StringBuilder sb = new StringBuilder("EnumMeta{");
      sb.append("name='").append(name).append('\'');
      sb.append(", title='").append(title).append('\'');
      sb.append(", description='").append(description).append('\'');
      sb.append(", attributes=").append(attributes);
      sb.append(", items=").append(items);
      // Derived from the descriptor, not from a stored field.
      sb.append(", deprecated=").append(isDeprecated());
      sb.append('}');
      return sb.toString();
    }

    @Override
    public boolean isDeprecated() {
      // True only when the enum descriptor is set and its options carry the deprecated flag.
      return rawProto != null
          && rawProto.getOptions() != null
          && rawProto.getOptions().getDeprecated();
    }

    public JSONSchema getRawSchema() {
      return rawSchema;
    }

    public void setRawSchema(JSONSchema rawSchema) {
      this.rawSchema = rawSchema;
    }
  }

  /**
   * One enum value: its name, numeric code, texts, attributes, Meta and descriptor.
   */
  public final static class EnumItem extends AbsDeprecatedAndVersionAware<EnumItem> {

    /**
     * 枚举项名称定义
     */
    private String name;

    /**
     * 枚举项编码
     */
    private int code;

    /**
     * 枚举项描述
     */
    private String description;

    /**
     * 枚举项描述2
     */
    private String description2;

    /**
     * 属性
     */
    private Map attributes = Collections.emptyMap();

    /**
     * 枚举项meta信息
     */
    private Meta meta;

    /**
     * proto元数据
     */
    private DescriptorProtos.EnumValueDescriptorProto rawProto;

    public DescriptorProtos.EnumValueDescriptorProto getRawProto() {
      return rawProto;
    }

    public EnumItem setRawProto(DescriptorProtos.EnumValueDescriptorProto rawProto) {
      this.rawProto = rawProto;
      return this;
    }

    public String getName() {
      return name;
    }

    public EnumItem setName(String name) {
      this.name = name;
      return this;
    }

    public int getCode() {
      return code;
    }

    public EnumItem setCode(int code) {
      this.code = code;
      return this;
    }

    public String getDescription() {
      return description;
    }

    public EnumItem setDescription(String description) {
      this.description = description;
      return this;
    }

    public String getDescription2() {
      return description2;
    }

    public EnumItem setDescription2(final String description2) {
      this.description2 = description2;
      return this;
    }

    public Map getAttributes() {
      return attributes;
    }

    public EnumItem setAttributes(Map attributes) {
      this.attributes = attributes;
      return this;
    }

    @Override
    public boolean isDeprecated() {
      // The value descriptor's own options decide, and a missing descriptor means not deprecated.
      return rawProto != null
          && rawProto.getOptions() != null
          && rawProto.getOptions().getDeprecated();
    }

    /**
     * 该枚举项是否为error类型
     */
    public boolean isErrorItem() {
      // True only with a Meta whose error is present and is not the very object returned by
      // Error.getDefaultInstance(); the test is by reference, not by content. No Meta gives false.
      if (this.meta != null) {
        return meta.hasError()
            && hope.proto.constant.Error.getDefaultInstance() != meta.getError();
      } else {
        return false;
      }
    }

    public Meta getMeta() {
      return meta;
    }

    public EnumItem setMeta(Meta meta) {
      this.meta = meta;
      return this;
    }

    @Override
    public String toString() {
      // Prints every field except versions, including the whole Meta and descriptor.
      return new StringJoiner(", ", EnumItem.class.getSimpleName() + "[", "]")
          .add("name='" + name + "'")
          .add("code=" + code)
          .add("description='" + description + "'")
          .add("description2='" + description2 + "'")
          .add("attributes=" + attributes)
          .add("meta=" + meta)
          .add("rawProto=" + rawProto)
          .toString();
    }
  }
}
