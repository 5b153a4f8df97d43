/*
 * Holds lint thresholds for protocol definitions as nullable settings: a top-level violation
 * benchmark plus four nested groups, for services, messages, entities and Eum. Every setter
 * returns its own object so configuration can be chained, for example new
 * LintRules().setService(new Service().setNameLength(30)). A null field means the setting was
 * never given. The hasSet methods roll these nulls up so a caller can tell whether any rule at all
 * was configured. This class only stores values; nothing in it reads or enforces them.
 */
package hope.proto.wire.lint;

public class LintRules {

  /**
   * Nullable; a non-null value alone makes hasSet true, even when every group is null.
   */
  protected Integer violationBenchmark;

  /**
   * Each group is nullable; a null group and a group whose fields are all null both count as unset
   * in hasSet.
   */
  protected Service service;
  protected Message message;

  protected Eum eum;

  protected Entity entity;

  public Integer getViolationBenchmark() {
    return violationBenchmark;
  }

  /**
   * Returns this so calls chain; passing null clears the benchmark, and hasSet then depends only
   * on the groups.
   */
  public LintRules setViolationBenchmark(Integer violationBenchmark) {
    this.violationBenchmark = violationBenchmark;
    return this;
  }

  /**
   * Because && binds tighter than ||, each group's hasSet runs only after its null check passes,
   * so an absent group never throws. Example: benchmark null, service present but empty, message
   * with nameLength 20 gives false for the first two terms and true at the message term.
   */
  public boolean hasSet() {
    return violationBenchmark != null || service != null && service.hasSet() || message != null && message.hasSet() || entity != null && entity.hasSet() || (eum != null) && eum.hasSet();
  }

  public Service getService() {
    return service;
  }

  public LintRules setService(Service service) {
    this.service = service;
    return this;
  }

  public Message getMessage() {
    return message;
  }

  public LintRules setMessage(Message message) {
    this.message = message;
    return this;
  }

  public Eum getEum() {
    return eum;
  }

  public LintRules setEum(Eum eum) {
    this.eum = eum;
    return this;
  }

  public Entity getEntity() {
    return entity;
  }

  public LintRules setEntity(Entity entity) {
    this.entity = entity;
    return this;
  }

  /**
   * Name and description limits for a service, plus per-api limits on name, description, question
   * count and question length. Values are stored as given, with no range check, so zero or
   * negative numbers are kept.
   */
  public static class Service {
    protected Integer nameLength;
    protected Integer descriptionLength;

    protected Integer apiNameLength;
    protected Integer apiDescriptionLength;

    protected Integer apiQuestionsSize;
    protected Integer apiQuestionLength;

    /**
     * Protected, yet LintRules.hasSet can still call it because Java lets an enclosing class reach
     * its nested classes' members.
     */
    protected boolean hasSet() {
      return nameLength != null || descriptionLength != null || apiNameLength != null || apiDescriptionLength != null ||
          apiQuestionsSize != null || apiQuestionLength != null;
    }

    public Integer getNameLength() {
      return nameLength;
    }

    /**
     * Like every setter here, returns this for chaining and accepts null to unset the value.
     */
    public Service setNameLength(Integer nameLength) {
      this.nameLength = nameLength;
      return this;
    }


    public Integer getApiNameLength() {
      return apiNameLength;
    }

    public Service setApiNameLength(Integer apiNameLength) {
      this.apiNameLength = apiNameLength;
      return this;
    }

    public Integer getApiDescriptionLength() {
      return apiDescriptionLength;
    }

    public Service setApiDescriptionLength(Integer apiDescriptionLength) {
      this.apiDescriptionLength = apiDescriptionLength;
      return this;
    }

    public Integer getApiQuestionsSize() {
      return apiQuestionsSize;
    }

    public Service setApiQuestionsSize(Integer apiQuestionsSize) {
      this.apiQuestionsSize = apiQuestionsSize;
      return this;
    }

    public Integer getApiQuestionLength() {
      return apiQuestionLength;
    }

    public Service setApiQuestionLength(Integer apiQuestionLength) {
      this.apiQuestionLength = apiQuestionLength;
      return this;
    }

    public Integer getDescriptionLength() {
      return descriptionLength;
    }

    public Service setDescriptionLength(Integer descriptionLength) {
      this.descriptionLength = descriptionLength;
      return this;
    }
  }


  /**
   * Limits for a message's name and description and for the names and descriptions of its fields.
   */
  public static class Message {
    protected Integer nameLength;
    protected Integer descriptionLength;

    protected Integer fieldNameLength;
    protected Integer fieldDescriptionLength;


    /**
     * True as soon as any one of the four limits is non-null; an all-null Message counts the same
     * as no Message at all.
     */
    protected boolean hasSet() {
      return nameLength != null || descriptionLength != null || fieldNameLength != null || fieldDescriptionLength != null;
    }

    public Integer getNameLength() {
      return nameLength;
    }

    public Message setNameLength(Integer nameLength) {
      this.nameLength = nameLength;
      return this;
    }

    public Integer getFieldNameLength() {
      return fieldNameLength;
    }

    public Message setFieldNameLength(Integer fieldNameLength) {
      this.fieldNameLength = fieldNameLength;
      return this;
    }

    public Integer getFieldDescriptionLength() {
      return fieldDescriptionLength;
    }

    public Message setFieldDescriptionLength(Integer fieldDescriptionLength) {
      this.fieldDescriptionLength = fieldDescriptionLength;
      return this;
    }

    public Integer getDescriptionLength() {
      return descriptionLength;
    }

    public Message setDescriptionLength(Integer descriptionLength) {
      this.descriptionLength = descriptionLength;
      return this;
    }
  }

  /**
   * Limits for an entity's name, description, columns and column descriptions, plus two flags for
   * explicit table and column names.
   */
  public static class Entity {
    protected Integer nameLength;
    protected Integer descriptionLength;

    protected Integer columnNameLength;
    protected Integer columnDescriptionLength;

    /**
     * Boxed Booleans are tri-state: null means not given, while an explicit false still counts as
     * set in hasSet.
     */
    protected Boolean tableNameExplicit;
    protected Boolean columnNameExplicit;

    /**
     * Public, unlike the Service and Message variants; it checks all six fields, including both
     * flags.
     */
    public boolean hasSet() {
      return nameLength != null || descriptionLength != null || columnNameLength != null
          || columnDescriptionLength != null || tableNameExplicit != null || columnNameExplicit != null;
    }

    public Integer getNameLength() {
      return nameLength;
    }

    public Entity setNameLength(Integer nameLength) {
      this.nameLength = nameLength;
      return this;
    }

    public Integer getColumnNameLength() {
      return columnNameLength;
    }

    public Entity setColumnNameLength(Integer columnNameLength) {
      this.columnNameLength = columnNameLength;
      return this;
    }

    public Boolean getTableNameExplicit() {
      return tableNameExplicit;
    }

    public Entity setTableNameExplicit(Boolean tableNameExplicit) {
      this.tableNameExplicit = tableNameExplicit;
      return this;
    }

    public Boolean getColumnNameExplicit() {
      return columnNameExplicit;
    }

    public Entity setColumnNameExplicit(Boolean columnNameExplicit) {
      this.columnNameExplicit = columnNameExplicit;
      return this;
    }

    public Integer getDescriptionLength() {
      return descriptionLength;
    }

    public Entity setDescriptionLength(Integer descriptionLength) {
      this.descriptionLength = descriptionLength;
      return this;
    }

    public Integer getColumnDescriptionLength() {
      return columnDescriptionLength;
    }

    public Entity setColumnDescriptionLength(Integer columnDescriptionLength) {
      this.columnDescriptionLength = columnDescriptionLength;
      return this;
    }
  }


  /**
   * Limits for an Eum's name and description and for the length and description of its items.
   */
  public static class Eum {
    protected Integer nameLength;
    protected Integer descriptionLength;

    protected Integer itemLength;
    protected Integer itemDescriptionLength;

    public Integer getNameLength() {
      return nameLength;
    }

    public Eum setNameLength(Integer nameLength) {
      this.nameLength = nameLength;
      return this;
    }

    public Integer getItemLength() {
      return itemLength;
    }

    public Eum setItemLength(Integer itemLength) {
      this.itemLength = itemLength;
      return this;
    }

    public Integer getDescriptionLength() {
      return descriptionLength;
    }

    public Eum setDescriptionLength(Integer descriptionLength) {
      this.descriptionLength = descriptionLength;
      return this;
    }

    public Integer getItemDescriptionLength() {
      return itemDescriptionLength;
    }

    public Eum setItemDescriptionLength(Integer itemDescriptionLength) {
      this.itemDescriptionLength = itemDescriptionLength;
      return this;
    }

    /**
     * True when any of the four limits is non-null.
     */
    public boolean hasSet() {
      return nameLength != null || descriptionLength != null
          || itemLength != null || itemDescriptionLength != null;
    }
  }

}
