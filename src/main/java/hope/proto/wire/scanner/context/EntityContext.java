/*
 * Collects the database entity metadata found by a scan, mapping each ContextKey to an EntityMeta
 * that in turn holds one EntityFieldMeta per field. Entries keep insertion order, and a second put
 * with an equal key replaces the first while keeping its original position. Deprecation of an
 * entity or field is read from the protobuf descriptor stored in it, not set directly. Nothing is
 * synchronized, so all access must come from one thread or be guarded outside.
 */
package hope.proto.wire.scanner.context;

import com.google.protobuf.DescriptorProtos;

import hope.proto.persistence.Column;
import hope.proto.persistence.Table;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 数据库实体上下文 {@link ContextKey} -> {@link EntityMeta}
 * not thread safe
 */
public class EntityContext {

  /**
   * 扫描到的类 and 其关联的注解信息
   */
  protected final Map<ContextKey, EntityMeta> clzMap = new LinkedHashMap<>();

  /**
   * 上下文数据是否为空
   */
  public boolean empty() {
    return clzMap.isEmpty();
  }

  /**
   * Returns the live map, so callers can change the context through it; allClz gives a read-only
   * view instead.
   */
  public Map<ContextKey, EntityMeta> getClzMap() {
    return clzMap;
  }

  /**
   * 当前上下文中的类数量
   */
  public int size() {
    return clzMap.size();
  }

  /**
   * 将指定类与其关联的注解信息入本上下文
   */
  public EntityContext put(final ContextKey key, final EntityMeta value) {
    this.clzMap.put(key, value);
    return this;
  }

  /**
   * 获取一个类的注解信息
   */
  public EntityMeta get(final ContextKey key) {
    // Returns null when no equal key was put.
    return this.clzMap.get(key);
  }

  /**
   * 获取全部类
   */
  public Map<ContextKey, EntityMeta> allClz() {
    // The view is read-only but not a copy, so later puts show up in it.
    return Collections.unmodifiableMap(this.clzMap);
  }

  /**
   * 数据库实体元数据
   */
  public final static class EntityMeta extends AbsDeprecatedAndVersionAware<EntityMeta> {

    /**
     * 名称
     */
    private String name;

    /**
     * 包名
     */
    private String javaPkg;

    /**
     * 类短名称
     */
    private String clzName;

    /**
     * 数据库实体类型
     */
    private Table proto;

    /**
     * 数据库实体类型(类实体成员)
     */
    private List<EntityFieldMeta> fieldMetaList = new ArrayList<>();

    /**
     * protobuf 元数据描述
     */
    private DescriptorProtos.DescriptorProto rawProto;

    public String getName() {
      return name;
    }

    public EntityMeta setName(String name) {
      this.name = name;
      return this;
    }

    public String getJavaPkg() {
      return javaPkg;
    }

    public EntityMeta setJavaPkg(String javaPkg) {
      this.javaPkg = javaPkg;
      return this;
    }

    public String getClzName() {
      return clzName;
    }

    public EntityMeta setClzName(String clzName) {
      this.clzName = clzName;
      return this;
    }

    public Table getProto() {
      return proto;
    }

    public EntityMeta setProto(Table proto) {
      this.proto = proto;
      return this;
    }

    public List<EntityFieldMeta> getFieldMetaList() {
      return fieldMetaList;
    }

    /**
     * Stores the list itself rather than a copy, so addField appends into the caller's list.
     * Passing null makes the next addField throw a NullPointerException.
     */
    public EntityMeta setFieldMetaList(final List<EntityFieldMeta> fieldMetaList) {
      this.fieldMetaList = fieldMetaList;
      return this;
    }

    public DescriptorProtos.DescriptorProto getRawProto() {
      return rawProto;
    }

    public EntityMeta setRawProto(DescriptorProtos.DescriptorProto rawProto) {
      this.rawProto = rawProto;
      return this;
    }

    @Override
    public boolean isDeprecated() {
      // True only when a raw descriptor is set and its message options carry the deprecated flag.
      // With no descriptor the entity counts as not deprecated.
      return rawProto != null
          && rawProto.getOptions() != null
          && rawProto.getOptions().getDeprecated();
    }

    /**
     * Appends in call order, with no check for duplicate fields.
     */
    public void addField(final EntityFieldMeta cfm) {
      this.fieldMetaList.add(cfm);
    }
  }

  /**
   * 类实体成员字段meta描述
   */
  public final static class EntityFieldMeta extends AbsDeprecatedAndVersionAware<EntityFieldMeta> {

    /**
     * 类成员名称
     */
    private String name;

    /**
     * 类名称
     */
    private String clzName;

    /**
     * 数据库字段
     */
    private Column columnProto;

    /**
     * 数据库字段定义(repeated标识)
     */
    private boolean plural;

    /**
     * 数据库字段定义(枚举类型标识)
     */
    private boolean enumType;

    /**
     * protobuf 元数据描述
     */
    private DescriptorProtos.FieldDescriptorProto rawProto;

    public String getName() {
      return name;
    }

    public EntityFieldMeta setName(String name) {
      this.name = name;
      return this;
    }

    public String getClzName() {
      return clzName;
    }

    public EntityFieldMeta setClzName(String clzName) {
      this.clzName = clzName;
      return this;
    }

    public Column getColumnProto() {
      return columnProto;
    }

    public EntityFieldMeta setColumnProto(Column columnProto) {
      this.columnProto = columnProto;
      return this;
    }

    public DescriptorProtos.FieldDescriptorProto getRawProto() {
      return rawProto;
    }

    public EntityFieldMeta setRawProto(DescriptorProtos.FieldDescriptorProto rawProto) {
      this.rawProto = rawProto;
      return this;
    }

    @Override
    public boolean isDeprecated() {
      // Same rule as the entity: the field's own descriptor options decide, and a missing
      // descriptor means not deprecated.
      return rawProto != null
          && rawProto.getOptions() != null
          && rawProto.getOptions().getDeprecated();
    }

    public boolean isPlural() {
      return plural;
    }

    /**
     * Plural and enumType default to false until set.
     */
    public EntityFieldMeta setPlural(boolean plural) {
      this.plural = plural;
      return this;
    }

    public boolean isEnumType() {
      return enumType;
    }

    /**
     * Unlike the other setters this returns nothing, so it cannot be used inside a chain of calls.
     */
    public void setEnumType(final boolean enumType) {
      this.enumType = enumType;
    }
  }
}
