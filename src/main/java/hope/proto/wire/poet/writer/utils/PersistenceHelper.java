/*
 * Turns the persistence options declared on one entity field into a runtime Column and registers
 * that column on the table being built. processColumn starts from the column name, falling back to
 * the naming strategy, then copies each option across. Most boolean options are unwrapped through
 * UnwrapHelper callbacks and are written only when they differ from the Column's own defaults. The
 * SQL type comes from the declared option if it has one; otherwise inferType infers it from the
 * field's Java type.
 */
package hope.proto.wire.poet.writer.utils;

import com.squareup.javapoet.ClassName;
import com.squareup.javapoet.TypeName;

import hope.common.persistence.Column;
import hope.common.persistence.EnumType;
import hope.common.persistence.Table;
import hope.common.persistence.Types;
import hope.proto.persistence.GeneratedValue;
import hope.proto.persistence.GenerationType;
import hope.proto.wire.poet.Constant;
import hope.proto.wire.poet.strategy.NameStrategy;
import hope.proto.wire.proto.UnwrapHelper;
import hope.proto.wire.scanner.context.EntityContext;

import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.LoggerFactory;

/**
 * A single-constant enum, used through INSTANCE as a singleton. isEmpty and notEmpty are not
 * declared here, so they come from the implemented interfaces.
 */
public enum PersistenceHelper implements Constant,PersistenceConstant {

    INSTANCE;




    /**
     * Builds the column, adds it to runTimeTable as a side effect, and returns that same instance.
     * fieldType supplies both the stored class name and, when no type is declared, the inferred
     * SQL type.
     */
    public Column processColumn(final String fieldName, final NameStrategy columnMapper, final  EntityContext.EntityFieldMeta cfm, final TypeName fieldType, final Table runTimeTable){
        hope.proto.persistence.Column column = cfm.getColumnProto();
        String columnName = column.getName();
        // The emptiness flag is kept because it also drives setManually. For example, an empty
        // proto name on field "userName" takes whatever columnMapper.rename returns, with
        // manually=false, while an explicit name gives manually=true.
        boolean columnNameEmpty = isEmpty(columnName);
        if(columnNameEmpty){
            columnName = columnMapper.rename(fieldName);
        }
        Column runtimeColumn = new Column();
        runtimeColumn
                .setClz(fieldType.toString())
                .setName(columnName)
                .setFieldName(fieldName)
                .setManually(!columnNameEmpty)
                .setDeprecated(cfm.isDeprecated());

        runtimeColumn
                .setPlural(cfm.isPlural())
                .setEnumColumn(cfm.isEnumType());

        // Enum columns default to STRING, and a recognised proto enum type then overrides that by
        // constant name.
        if(cfm.isEnumType()){
            runtimeColumn.setEnumType(EnumType.STRING);
            if(hope.proto.persistence.EnumType.UNRECOGNIZED != column.getEnumType()){
                try {
                    // Enum.valueOf throws IllegalArgumentException when the common EnumType has no
                    // constant with this name. The catch logs the supported names and falls back
                    // to STRING, so an unmappable value never aborts column processing.
                    runtimeColumn.setEnumType(EnumType.valueOf(column.getEnumType().name()));
                }catch (Throwable throwable){
                    LoggerFactory.getLogger(PersistenceHelper.class).warn("FAIL map proto type enum type to the hope.common.persistence.EnumType "
                            + " GOT "+column.getEnumType() +" from table "+runTimeTable.getName()+"#"+runtimeColumn.getName()
                            +"  hope.common.persistence.EnumType support "+Stream.of(EnumType.values()).map(it->it.name()).collect(Collectors.joining(","))
                          ,throwable);
                    runtimeColumn.setEnumType(EnumType.STRING);
                }
            }
        }

        // Only a true id is written, so an absent or false flag leaves the Column's default
        // untouched.
        UnwrapHelper.unWrapperBoolean(column.getId(),id->{
            if( id ) {
                runtimeColumn.setId(true);
            }
        });

        if( column.hasGeneratedValue() ) {
            GeneratedValue gv = column.getGeneratedValue();
            String strategy;
            // An unrecognised proto strategy is replaced with IDENTITY. Any other strategy is
            // mapped into the common GenerationType by name.
            if( gv.getStrategy() != GenerationType.UNRECOGNIZED ) {
                strategy = gv.getStrategy().name();
            }else{
                strategy = "IDENTITY";  // set by default.
            }
            hope.common.persistence.GeneratedValue runtimeGeneratedValue
                    = new hope.common.persistence.GeneratedValue();
            runtimeGeneratedValue.setStrategy(hope.common.persistence.GenerationType.valueOf(strategy));
            // The generator name is copied only when it is not empty.
            if( notEmpty(gv.getGenerator())) {
                runtimeGeneratedValue.setGenerator(gv.getGenerator());
            }
            runtimeColumn.setGeneratedValue(runtimeGeneratedValue);
        }

        UnwrapHelper.unWrapperBoolean(column.getNullable(), nullable -> {
            // default is true
            if( !nullable ) {
                runtimeColumn.setNullable(false);
            }
        });

        UnwrapHelper.unWrapperBoolean(column.getUnique(), unique -> {
            if( unique ) {
                runtimeColumn.setUnique(true);
            }
        });
        // Unlike the neighbouring flags, insertable is copied whether it is true or false.
        UnwrapHelper.unWrapperBoolean(column.getInsertable(), insertable -> runtimeColumn.setInsertable(insertable));
        UnwrapHelper.unWrapperBoolean(column.getSearchable(), searchable -> {
            if( searchable ) {
                runtimeColumn.setSearchable(true);
            }
        });
        UnwrapHelper.unWrapperBoolean(column.getSortable(), sortable -> {
            if( sortable ) {
                runtimeColumn.setSortable(true);
            }
        });
        UnwrapHelper.unWrapperBoolean(column.getUpdatable(), updatable -> {
            // default is true
            if( !updatable ) {
                runtimeColumn.setUpdatable(false);
            }
        });
        if( notEmpty(column.getColumnDefinition())) {
            runtimeColumn.setColumnDefinition(column.getColumnDefinition());
        }

        // Length, precision and scale are passed through unchanged when the proto carries them.
        UnwrapHelper.unWrapperInt32(column.getLength(), length -> runtimeColumn.setLength(length));
        UnwrapHelper.unWrapperInt32(column.getPrecision(), precision -> runtimeColumn.setPrecision(precision));
        UnwrapHelper.unWrapperInt32(column.getScale(), scale -> runtimeColumn.setScale(scale));

        UnwrapHelper.unWrapperBoolean(column.getTransient(), action -> {
            if( action ) {
                runtimeColumn.setTransient(true);
            }
        });

        if(notEmpty(column.getDefaultValue()) ) {
            runtimeColumn.setDefaultValue(column.getDefaultValue());
        }

        // UNRECOGNIZED and UN_KNOWN both mean no type was declared, so the type is inferred from
        // the Java field type. Any other value maps into Types by constant name.
        if( hope.proto.persistence.Column.Type.UNRECOGNIZED == column.getType()
        || hope.proto.persistence.Column.Type.UN_KNOWN == column.getType() ) {
            runtimeColumn.setType(inferType(fieldType));
        } else {
            runtimeColumn.setType(Types.valueOf(column.getType().name()));
        }

        if( notEmpty(column.getDescription())) {
            runtimeColumn.setDescription(column.getDescription());
        }

        runTimeTable.addColumn(runtimeColumn);

        return runtimeColumn;
    }

    /**
     * Maps a field's Java class to an SQL type by its canonical name. For example,
     * java.lang.Boolean and java.lang.Byte both give TINYINT, and java.lang.String reaches the
     * default and gives VARCHAR. Any TypeName that is not a ClassName, such as a parameterized or
     * primitive type, also ends up as VARCHAR.
     */
    private Types inferType(final TypeName fieldType) {
        if (fieldType instanceof ClassName) {
            ClassName className = (ClassName)fieldType;
            switch (className.canonicalName()){
                case "java.lang.Integer": return Types.INTEGER;
                case "java.lang.Long": return Types.BIGINT;
                case "java.lang.Double": return Types.DOUBLE;
                case "java.lang.Float": return Types.FLOAT;
                case "java.math.BigDecimal": return Types.DECIMAL;
                case "java.lang.Byte":
                case "java.lang.Boolean": return Types.TINYINT;
                case "java.lang.Short": return Types.SMALLINT;

                case "java.time.LocalDate" : return Types.DATE;
                case "java.time.LocalDateTime": return Types.TIMESTAMP;
                case "java.time.LocalTime": return Types.TIME;
                default:
                    return Types.VARCHAR;
            }

        }
        return Types.VARCHAR;
    }
}
