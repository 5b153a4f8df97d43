/*
 * Reflects over a class once, at construction, pairing every field it declares, static ones
 * included, with a public getter. The pairs are kept in the order getDeclaredFields returns them.
 * populate runs from the constructor, so a missing getter fails right away with WireException.
 * Boolean fields may fall back to an is-prefixed getter.
 */
package hope.proto.wire.mock;

import hope.proto.wire.exceptions.WireException;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 通过反射组装的运行时数据结构
 *
 * @param <T> 被反射的类型
 */
public class RunTimeContext<T> {
    static final Logger logger = LoggerFactory.getLogger(RunTimeContext.class);

    /**
     * Filled once by populate and returned as-is by getFields, so every caller shares this list.
     */
    protected final List<FieldGetter> fields = new ArrayList<>();

    protected final Class<T> clz;

    public RunTimeContext(Class<T> clz) {
        this.clz = clz;
        populate();
    }

    /**
     * Compares by class name, so it matches both the primitive boolean and java.lang.Boolean.
     */
    protected static boolean isBoolean(final Class clz) {
        //基本类型boolean或包装类Boolean
        String name = clz.getName();
        return "boolean".equals(name) || Boolean.class.getName().equals(name);
    }

    public List<FieldGetter> getFields() {
        return fields;
    }

    private void populate() {
        Field[] fields = clz.getDeclaredFields();
        for (Field field : fields) {
            Class fType = field.getType();
            String fName = field.getName();
            // Only the first character is upper-cased, so field count is looked up as getCount and
            // then isCount.
            String capFName = Character.toUpperCase(fName.charAt(0)) + fName.substring(1);
            Method getter = null;
            try {
                // getMethod finds public methods only, inherited ones included, so a non-public
                // getter counts as missing.
                getter = clz.getMethod("get" + capFName);
                //能够找到继续处理，规则是默认规则保存的类中一定有一个和属性的定义相对应的getter方法
                getter.setAccessible(true);
            } catch (NoSuchMethodException e) {
                //判断是不是bool类型
                if (!isBoolean(fType)) {
                    logger.error("fail reflect the get method of the " + fName + " " + clz);
                    throw new WireException("fail reflect the get method of the " + fName + " " + clz, e);
                }
                //如果是bool再试着查询is的方法处理
                try {
                    // Reached only for boolean or Boolean fields, so field active is looked up as
                    // isActive.
                    getter = clz.getMethod("is" + capFName);
                    getter.setAccessible(true);
                } catch (NoSuchMethodException boolException) {
                    logger.error("fail to pop the bool get method Neither the is# or get#");
                    throw new WireException("fail to pop the bool get method Neither the is# or get# "
                            + fName + " " + clz, e);
                }
            }
            this.fields.add(new FieldGetter(fType, fName, getter));
        }
    }

    /**
     * Holds one field's declared type, its name and its resolved getter; isEnum, isPrimitive and
     * isBoolean test the declared field type, not the getter's return type.
     */
    public final static class FieldGetter {
        final Class clz;
        final String name;
        final Method method;

        public FieldGetter(Class clz, String name, Method method) {
            this.clz = clz;
            this.name = name;
            this.method = method;
        }

        public boolean isEnum() {
            return clz.isEnum();
        }

        public boolean isPrimitive() {
            return clz.isPrimitive();
        }

        public boolean isBoolean() {
            return RunTimeContext.isBoolean(clz);
        }

        public Class getClz() {
            return clz;
        }

        public String getName() {
            return name;
        }

        public Method getMethod() {
            return method;
        }
    }
}
