/*
 * Caches one RunTimeContext per class in a singleton map and reads an object's getters, passing
 * each non-null value to a callback. get builds a class's context on first use and reuses it
 * afterwards. process calls every getter in the context's field order, skips null results, and
 * wraps any reflection or callback failure in WireException.
 */
package hope.proto.wire.mock;

import hope.proto.wire.exceptions.WireException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 构造obj从某类的RunTimeContext
 */
public enum MockRunTimeBuilder {
    INSTANCE;

    private Map<Class, RunTimeContext> runTimeContextMap = new HashMap<>();

    public RunTimeContext get(final Class clz) {
        return runTimeContextMap.computeIfAbsent(clz, aClass -> new RunTimeContext(aClass));
    }

    /**
     * 准备模拟数据回调
     */
    public void process(final Object object, final RunTimeCallback callback) {
        RunTimeContext rtc = get(object.getClass());
        List<RunTimeContext.FieldGetter> fields = rtc.getFields();
        for (RunTimeContext.FieldGetter fieldGetter : fields) {
            try {
                Object got = fieldGetter.method.invoke(object);
                if (got != null) {
                    callback.process(object, fieldGetter, got);
                }
            } catch (Exception e) {
                throw new WireException(e);
            }
        }
    }

}
