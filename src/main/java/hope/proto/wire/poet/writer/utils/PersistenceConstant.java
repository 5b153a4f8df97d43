/*
 * Holds constants for persistence code generation. These are ready-made Column descriptions for
 * the standard bookkeeping fields, maps grouping those columns by capability, and JavaPoet
 * ClassName handles for Jakarta Persistence, Spring Data auditing and project types. ClassName.get
 * with package and simple name needs no loaded class, so generated code can refer to these types
 * by name. Each Column is a single shared instance placed both in ALL and in its group map, so a
 * change made through one map shows in every map.
 */
package hope.proto.wire.poet.writer.utils;

import com.squareup.javapoet.ClassName;

import hope.common.persistence.Column;

import java.time.LocalDateTime;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Constant holder only; every member of the nested interfaces is implicitly public, static and
 * final.
 */
public interface PersistenceConstant {

    /**
     * Column metadata for the id, audit, version, soft-delete and tenant fields. Each Column
     * records the Java type by canonical name, the Java field name, an upper-snake-case column
     * name, a description and nullability.
     */
    interface Common {

        /**
         * The id is unique, non-null and neither insertable nor updatable, so column-level inserts
         * and updates never write it.
         */
        Column id = new Column()
                .setClz(Long.class.getCanonicalName())
                .setUnique(true)
                .setUpdatable(false)
                .setNullable(false)
                .setInsertable(false)
                .setFieldName("id")
                .setDescription("Record ID")
                .setName("ID");

        /**
         * createdAt is non-null and not updatable; createdBy may be null and sets no updatable
         * flag.
         */
        Column createdAt = new Column()
                .setClz(LocalDateTime.class.getCanonicalName())
                .setFieldName("createdAt")
                .setNullable(false)
                .setUpdatable(false)
                .setDescription("Record created time")
                .setName("CREATED_AT");

        Column createdBy = new Column()
                .setClz(String.class.getCanonicalName())
                .setFieldName("createdBy")
                .setNullable(true)
                .setDescription("Record created by")
                .setName("CREATED_BY");

        /**
         * updatedAt is non-null but, unlike createdAt, sets no updatable flag; updatedBy may be
         * null.
         */
        Column updatedAt = new Column()
                .setClz(LocalDateTime.class.getCanonicalName())
                .setFieldName("updatedAt")
                .setNullable(false)
                .setDescription("Record updated time")
                .setName("UPDATED_AT");

        Column updatedBy = new Column()
                .setClz(String.class.getCanonicalName())
                .setFieldName("updatedBy")
                .setNullable(true)
                .setDescription("Record updated by")
                .setName("UPDATED_BY");

        /**
         * version is a non-null Long column.
         */
        Column version = new Column()
                .setClz(Long.class.getCanonicalName())
                .setFieldName("version")
                .setNullable(false)
                .setDescription("Record version")
                .setName("VERSION");

        /**
         * deleted is a non-null Boolean flag, while deletedAt and deletedBy may be null.
         */
        Column deleted = new Column()
                .setClz(Boolean.class.getCanonicalName())
                .setFieldName("deleted")
                .setNullable(false)
                .setDescription("Record deleted flag")
                .setName("DELETED");

        Column deletedAt = new Column()
                .setClz(LocalDateTime.class.getCanonicalName())
                .setFieldName("deletedAt")
                .setNullable(true)
                .setDescription("Record deleted time")
                .setName("DELETED_AT");

        Column deletedBy = new Column()
                .setClz(String.class.getCanonicalName())
                .setFieldName("deletedBy")
                .setNullable(true)
                .setDescription("Record deleted by")
                .setName("DELETED_BY");

        /**
         * tenantId is a nullable Long column.
         */
        Column tenantId = new Column()
                .setClz(Long.class.getCanonicalName())
                .setFieldName("tenantId")
                .setNullable(true)
                .setDescription("Record tenant id")
                .setName("TENANT_ID");

        /**
         * Keyed by each Column's field name. LinkedHashMap keeps insertion order, so iteration
         * yields id first and tenantId last. Double-brace initialization creates an anonymous
         * LinkedHashMap subclass. The field reference is final but the map contents can still be
         * changed by any caller.
         */
        Map<String, Column> ALL = new LinkedHashMap<>() {
            {
                put(id.getFieldName(), id);
                put(createdAt.getFieldName(), createdAt);
                put(createdBy.getFieldName(), createdBy);
                put(updatedAt.getFieldName(), updatedAt);
                put(updatedBy.getFieldName(), updatedBy);
                put(version.getFieldName(), version);
                put(deleted.getFieldName(), deleted);
                put(deletedAt.getFieldName(), deletedAt);
                put(deletedBy.getFieldName(), deletedBy);
                put(tenantId.getFieldName(), tenantId);
            }
        };

        /**
         * The group maps split ALL into subsets built from the same Column instances; their names
         * match the capability interfaces listed in Data.
         */
        Map<String, Column> Identifiable = new LinkedHashMap<>() {
            {
                put(id.getFieldName(), id);
            }
        };

        /**
         * Auditable holds the four created/updated columns, created before updated.
         */
        Map<String, Column> Auditable = new LinkedHashMap<>() {
            {
                put(createdAt.getFieldName(), createdAt);
                put(createdBy.getFieldName(), createdBy);
                put(updatedAt.getFieldName(), updatedAt);
                put(updatedBy.getFieldName(), updatedBy);
            }
        };

        Map<String, Column> Versionable = new LinkedHashMap<>() {
            {
                put(version.getFieldName(), version);
            }
        };

        /**
         * Deletable keeps the flag ahead of its time and actor columns.
         */
        Map<String, Column> Deletable = new LinkedHashMap<>() {
            {
                put(deleted.getFieldName(), deleted);
                put(deletedAt.getFieldName(), deletedAt);
                put(deletedBy.getFieldName(), deletedBy);
            }
        };

        Map<String, Column> Tenantable = new LinkedHashMap<>() {
            {
                put(tenantId.getFieldName(), tenantId);
            }
        };
    }

    /**
     * Handles for Jakarta Persistence annotations and enums used when writing entity classes.
     */
    interface Jakarta {
        ClassName Column = ClassName.get("jakarta.persistence", "Column");
        ClassName Table = ClassName.get("jakarta.persistence", "Table");
        ClassName Id = ClassName.get("jakarta.persistence", "Id");
        ClassName Index = ClassName.get("jakarta.persistence", "Index");
        ClassName GeneratedValue = ClassName.get("jakarta.persistence", "GeneratedValue");
        ClassName GenerationType = ClassName.get("jakarta.persistence", "GenerationType");
        ClassName Enumerated = ClassName.get("jakarta.persistence", "Enumerated");
        ClassName EnumType = ClassName.get("jakarta.persistence", "EnumType");
        ClassName UniqueConstraint = ClassName.get("jakarta.persistence", "UniqueConstraint");
    }

    /**
     * Project annotation types and, under persistence.wire, the capability interfaces whose names
     * match the Common group maps.
     */
    interface Data {

        ClassName View = ClassName.get("hope.common.persistence.annotations", "View");
        ClassName ReferenceView = ClassName.get("hope.common.persistence.annotations", "ReferenceView");
        ClassName Domain = ClassName.get("hope.common.spring.data.entity", "Domain");
        ClassName Description = ClassName.get("hope.common.persistence.annotations", "Description");

        ClassName Auditable = ClassName.get("hope.common.spring.data.persistence.wire", "Auditable");
        ClassName Deletable = ClassName.get("hope.common.spring.data.persistence.wire", "Deletable");
        ClassName Entity = ClassName.get("hope.common.spring.data.persistence.wire", "Entity");
        ClassName Identifiable = ClassName.get("hope.common.spring.data.persistence.wire", "Identifiable");
        ClassName Tenantable = ClassName.get("hope.common.spring.data.persistence.wire", "Tenantable");
        ClassName Versionable = ClassName.get("hope.common.spring.data.persistence.wire", "Versionable");
    }

    /**
     * Spring Data auditing annotations for creator, creation time, last modifier and last
     * modification time.
     */
    interface Spring {
        ClassName CreatedBy = ClassName.get("org.springframework.data.annotation", "CreatedBy");

        ClassName CreatedDate = ClassName.get("org.springframework.data.annotation", "CreatedDate");

        ClassName LastModifiedDate = ClassName.get("org.springframework.data.annotation", "LastModifiedDate");

        ClassName LastModifiedBy = ClassName.get("org.springframework.data.annotation", "LastModifiedBy");
    }
}
