/*
 * Collects the plain Java type metadata found by a scan, mapping each ContextKey to a ClassMeta
 * whose ClassFieldMeta list describes its members. Each meta object can carry a Swagger schema, a
 * JSONSchema and a protobuf descriptor, and deprecation is always read from that descriptor.
 * Entries keep insertion order, an equal key replaces the earlier value in place, and nothing is
 * synchronized.
 */
package hope.proto.wire.scanner.context;

import com.google.protobuf.DescriptorProtos;

import hope.proto.swagger.JSONSchema;
import hope.proto.wire.scanner.annotation.PojoAnnotationProcessor;

import io.swagger.v3.oas.models.media.Schema;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 标准POJO类型扫描者的上下文 {@link ContextKey} -> {@link ClassMeta}
 * not thread safe
 */
public class PojoContext {

  /**
   * POJO元数据
   */
  protected final Map<ContextKey, ClassMeta> clzMap = new LinkedHashMap<>();

  /**
   * 是否为空
   */
  public boolean empty() {
    return clzMap.isEmpty();
  }

  /**
   * Replaces the value of an equal key without moving it in the iteration order.
   */
  public PojoContext put(final ContextKey key, final ClassMeta value) {
    this.clzMap.put(key, value);
    return this;
  }

  public ClassMeta get(final ContextKey key) {
    // Returns null for an unknown key.
    return this.clzMap.get(key);
  }

  public Map<ContextKey, ClassMeta> getClzMap() {
    // Live map, so writes through it change the context; allClz gives a read-only view.
    return clzMap;
  }

  /**
   * 当前上下文中的元数据数量
   */
  public int size() {
    return clzMap.size();
  }

  /**
   * 获取全部类
   */
  public Map<ContextKey, ClassMeta> allClz() {
    // Read-only, but not a copy, so later puts are visible through it.
    return Collections.unmodifiableMap(this.clzMap);
  }

  /**
   * 是否存在指定的类
   */
  public boolean existClz(final ContextKey key) {
    // Checks by key equality, so a key built with the same four fields finds the entry.
    return clzMap.containsKey(key);
  }

  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder("PojoContext{");
    sb.append("clzMap=").append(clzMap);
    sb.append('}');
    return sb.toString();
  }

  /**
   * 类成员复杂类型
   */
  public enum Complex {

    /**
     * Default for every ClassFieldMeta until setComplex is called.
     */
    NONE,

    LIST,

    MAP,

    ;
  }

  /**
   * 一个POJO元对象
   */
  public final static class ClassMeta extends AbsDeprecatedAndVersionAware<ClassMeta>
      implements JavaPkgAndNameAware {

    /**
     * 类短名称
     */
    private String name;

    /**
     * 类包名标记
     */
    private String javaPkg;

    /**
     * 类名称
     */
    private String clzName;

    /**
     * swagger类型
     */
    private io.swagger.v3.oas.models.media.Schema schema;

    /**
     * wire protoSchema类型
     */
    private hope.proto.swagger.Schema protoSchema;

    /**
     * 原始schema
     */
    private JSONSchema rawSchema;

    /**
     * fields
     */
    private List<ClassFieldMeta> fields = new ArrayList<>();

    /**
     * protobuf 元数据描述
     */
    private DescriptorProtos.DescriptorProto proto;

    @Override
    public String getName() {
      return name;
    }

    public ClassMeta setName(String name) {
      this.name = name;
      return this;
    }

    @Override
    public boolean isDeprecated() {
      // True only when the message descriptor is set and its options carry the deprecated flag.
      // Without one the class counts as not deprecated.
      return proto != null
          && proto.getOptions() != null
          && proto.getOptions().getDeprecated();
    }

    @Override
    public String getJavaPkg() {
      return javaPkg;
    }

    /**
     * These setters return this so a ClassMeta can be built in one chained expression.
     */
    public ClassMeta setJavaPkg(String javaPkg) {
      this.javaPkg = javaPkg;
      return this;
    }

    public String getClzName() {
      return clzName;
    }

    public ClassMeta setClzName(String clzName) {
      this.clzName = clzName;
      return this;
    }

    /**
     * Holds the Swagger model Schema. getProtoSchema holds the separate hope.proto.swagger.Schema,
     * and the two are set independently.
     */
    public io.swagger.v3.oas.models.media.Schema getSchema() {
      return schema;
    }

    public ClassMeta setSchema(final io.swagger.v3.oas.models.media.Schema schema) {
      this.schema = schema;
      return this;
    }

    public ClassMeta addField(final ClassFieldMeta field) {
      // Rebuilds the list when setFields was given null, so appending never fails. Fields keep
      // call order and duplicates are not rejected.
      if (this.fields == null) {
        this.fields = new ArrayList<>();
      }
      this.fields.add(field);
      return this;
    }

    public List<ClassFieldMeta> getFields() {
      return fields;
    }

    public ClassMeta setFields(final List<ClassFieldMeta> fields) {
      // Stores the list itself, not a copy, so later addField calls also change the caller's list.
      this.fields = fields;
      return this;
    }

    public DescriptorProtos.DescriptorProto getProto() {
      return proto;
    }

    public ClassMeta setProto(final DescriptorProtos.DescriptorProto proto) {
      this.proto = proto;
      return this;
    }

    public JSONSchema getRawSchema() {
      return rawSchema;
    }

    public ClassMeta setRawSchema(JSONSchema rawSchema) {
      this.rawSchema = rawSchema;
      return this;
    }

    public hope.proto.swagger.Schema getProtoSchema() {
      return protoSchema;
    }

    public ClassMeta setProtoSchema(hope.proto.swagger.Schema protoSchema) {
      this.protoSchema = protoSchema;
      return this;
    }

    @Override
    public String toString() {
      // Leaves out the descriptor, protoSchema and rawSchema, and prints fields through their
      // short toString.
      final StringBuilder sb = new StringBuilder("ClassMeta{");
      sb.append("name='").append(name).append('\'');
      sb.append(", javaPkg='").append(javaPkg).append('\'');
      sb.append(", clzName='").append(clzName).append('\'');
      sb.append(", schema=").append(schema);
      sb.append(", fields=").append(fields);
      sb.append('}');
      return sb.toString();
    }
  }

  /**
   * 一个标准JAVA类成员
   */
  public static class ClassFieldMeta extends AbsDeprecatedAndVersionAware<ClassFieldMeta> {

    /**
     * 名
     */
    protected String name;

    /**
     * swagger类型
     */
    protected Schema schema;

    /**
     * 原始schema
     */
    protected JSONSchema rawSchema;

    /**
     * map类型
     */
    protected PojoAnnotationProcessor.MapTypes mapProto;

    /**
     * 复杂/集合类型
     */
    protected Complex complex = Complex.NONE;

    /**
     * protobuf字段描述
     */
    protected DescriptorProtos.FieldDescriptorProto fieldProto;

    public String getName() {
      return name;
    }

    public ClassFieldMeta setName(String name) {
      this.name = name;
      return this;
    }

    @Override
    public boolean isDeprecated() {
      // The field descriptor's options decide, and a missing descriptor means not deprecated.
      return fieldProto != null
          && fieldProto.getOptions() != null
          && fieldProto.getOptions().getDeprecated();
    }

    /**
     * Swagger model schema of this member, kept apart from rawSchema.
     */
    public Schema getSchema() {
      return schema;
    }

    public ClassFieldMeta setSchema(Schema schema) {
      this.schema = schema;
      return this;
    }

    public DescriptorProtos.FieldDescriptorProto getFieldProto() {
      return fieldProto;
    }

    public ClassFieldMeta setFieldProto(final DescriptorProtos.FieldDescriptorProto fieldProto) {
      this.fieldProto = fieldProto;
      return this;
    }

    public Complex getComplex() {
      return complex;
    }

    /**
     * Takes the value as given, so null replaces the NONE default.
     */
    public ClassFieldMeta setComplex(final Complex complex) {
      this.complex = complex;
      return this;
    }

    public PojoAnnotationProcessor.MapTypes getMapProto() {
      return mapProto;
    }

    /**
     * Stored independently of complex; nothing here ties setting a map type to Complex.MAP.
     */
    public ClassFieldMeta setMapProto(PojoAnnotationProcessor.MapTypes mapProto) {
      this.mapProto = mapProto;
      return this;
    }

    @Override
    public String toString() {
      // Prints only name and complex, so schemas and descriptors stay out of the enclosing
      // ClassMeta's output.
      final StringBuilder sb = new StringBuilder("ClassFieldMeta{");
      sb.append("name='").append(name).append('\'');
      sb.append(", complex=").append(complex);
      sb.append('}');
      return sb.toString();
    }

    public JSONSchema getRawSchema() {
      return rawSchema;
    }

    /**
     * Same chained style as the other setters; rawSchema is never read by this class itself.
     */
    public ClassFieldMeta setRawSchema(final JSONSchema rawSchema) {
      this.rawSchema = rawSchema;
      return this;
    }
  }
}
