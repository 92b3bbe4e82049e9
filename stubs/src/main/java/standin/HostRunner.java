// Stand-in for the platform host's start: loads the metadata, the module's settings and a seed file, runs one
// action (job, mq, event or call), delivers what it queued until nothing is left, then prints the action's result
// (each call's result, for several calls on one instance) and the rows of the entities named with --show.
package standin;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.alibaba.fastjson.util.TypeUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.RefIdProp;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public final class HostRunner {

    private HostRunner() {
    }

    public static void main(String[] args) throws Exception {
        List<String> rest = new ArrayList<>(Arrays.asList(args));
        String seed = option(rest, "--seed");
        String show = option(rest, "--show");
        Host.reset();
        if (seed != null) {
            Store.seed(JSON.parseObject(new String(Files.readAllBytes(Paths.get(seed)), "UTF-8")));
            Host.ensureJobs();
        }
        List<Object> results = run(rest);
        Host.drain();
        for (Object result : results) {
            System.out.println("result: " + JSON.toJSONString(printable(result), SerializerFeature.WriteMapNullValue,
                    SerializerFeature.WriteDateUseDateFormat));
        }
        Host.failures().forEach(t -> System.out.println("failure: " + t));
        if (show != null) {
            for (String entity : show.split(",")) {
                System.out.println(entity + ":");
                for (DynamicObject row : new SWCDataServiceHelper(entity).query("id", new QFilter[0], "id")) {
                    System.out.println("  " + JSON.toJSONString(printable(row), SerializerFeature.WriteDateUseDateFormat));
                }
            }
        }
    }

    private static String option(List<String> args, String name) {
        int i = args.indexOf(name);
        if (i < 0) {
            return null;
        }
        args.remove(i);
        return args.remove(i);
    }

    private static List<Object> run(List<String> args) throws Exception {
        String action = args.get(0);
        switch (action) {
            case "job":
                Host.runJob(args.get(1));
                return Collections.singletonList(null);
            case "mq":
                Host.publish(args.get(1), longs(JSON.parse(args.get(2))));
                return Collections.singletonList(null);
            case "event":
                return Collections.singletonList(Host.raiseEvent(args.get(1), JSON.parseObject(args.get(2))));
            case "call":
                return call(args.subList(1, args.size()));
            default:
                throw new IllegalArgumentException("unknown action " + action);
        }
    }

    /**
     * Calls {@code <class>#<method> [<json args>]}, then each further {@code <method> [<json args>]} in turn on the
     * same instance: the public method of that name whose parameters take the arguments, a static one or one of a
     * no-argument instance.
     */
    private static List<Object> call(List<String> args) throws Exception {
        String[] parts = args.get(0).split("#");
        Class<?> clazz = Class.forName(parts[0]);
        Object instance = null;
        List<Object> results = new ArrayList<>();
        for (int next = 0; next < args.size(); ) {
            String name = next == 0 ? parts[1] : args.get(next);
            next++;
            JSONArray jsonArgs = next < args.size() && args.get(next).startsWith("[") ? JSON.parseArray(args.get(next++)) : new JSONArray();
            Method method = method(clazz, name, jsonArgs);
            Type[] types = method.getGenericParameterTypes();
            Object[] callArgs = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                callArgs[i] = argument(jsonArgs.get(i), types[i]);
            }
            if (instance == null && !Modifier.isStatic(method.getModifiers())) {
                instance = clazz.getDeclaredConstructor().newInstance();
            }
            // A static method ignores the instance.
            Object result = method.invoke(instance, callArgs);
            // A void call that fills the rows given to it (a list page's rows) shows those rows.
            results.add(method.getReturnType() == void.class
                    ? Arrays.stream(callArgs).filter(DynamicObjectCollection.class::isInstance).findFirst().orElse(null) : result);
        }
        return results;
    }

    /** The method of that name whose parameter types take the JSON arguments, the same one on every run. */
    private static Method method(Class<?> clazz, String name, JSONArray jsonArgs) throws NoSuchMethodException {
        return Arrays.stream(clazz.getMethods())
                .filter(m -> m.getName().equals(name) && !m.isBridge() && m.getParameterCount() == jsonArgs.size())
                .filter(m -> {
                    Type[] types = m.getGenericParameterTypes();
                    return IntStream.range(0, types.length).allMatch(i -> fits(jsonArgs.get(i), types[i]));
                })
                .min(Comparator.comparing(Method::toGenericString))
                .orElseThrow(() -> new NoSuchMethodException(name + " taking " + jsonArgs));
    }

    /**
     * Whether a JSON argument can be read as the type: an array as an array or collection (a filter as its array
     * too), an object as anything but a plain value or collection, a plain value (number, text, boolean, date) as a
     * plain value.
     */
    private static boolean fits(Object arg, Type type) {
        Type rawType = type instanceof ParameterizedType ? ((ParameterizedType) type).getRawType() : type;
        Class<?> raw = rawType instanceof Class ? (Class<?>) rawType : Object.class;
        if (arg == null || raw == Object.class) {
            return !raw.isPrimitive();
        }
        boolean many = raw.isArray() || Collection.class.isAssignableFrom(raw) || raw == QFilter.class;
        boolean plain = raw.isPrimitive() || Number.class.isAssignableFrom(raw) || raw == String.class
                || raw == Boolean.class || Date.class.isAssignableFrom(raw) || raw.isEnum();
        if (arg instanceof JSONArray) {
            return many;
        }
        return arg instanceof JSONObject ? !many && !plain : plain;
    }

    private static boolean hasDate(Object value) {
        return value instanceof Date || value instanceof Map && ((Map<?, ?>) value).values().stream().anyMatch(HostRunner::hasDate)
                || value instanceof List && ((List<?>) value).stream().anyMatch(HostRunner::hasDate);
    }

    /** Rows given as JSON objects, untyped as a list page hands them on (numbers that fit an int as Long). */
    @SuppressWarnings("unchecked")
    private static DynamicObjectCollection rows(JSONArray json) {
        DynamicObjectCollection rows = new DynamicObjectCollection();
        for (Object o : json) {
            DynamicObject row = new DynamicObject();
            ((Map<String, Object>) longs(o)).forEach(row::set);
            rows.add(row);
        }
        return rows;
    }

    /**
     * A JSON argument as the parameter's type. A filter is given as its [property, compare, value]; a stored row
     * (DynamicObject) as {"entity": ..., "id": ...}, a list of them as an array of such; an arg holding a fastjson
     * date (new Date(ms)) is cast as it is (a round trip through JSON text would make the date a number).
     */
    private static Object argument(Object arg, Type type) {
        if (arg == null) {
            return null;
        }
        if (type == DynamicObjectCollection.class) {
            return rows((JSONArray) arg);
        }
        if (type == QFilter.class) {
            JSONArray filter = (JSONArray) arg;
            return new QFilter(filter.getString(0), filter.getString(1), longs(filter.get(2)));
        }
        if (type == DynamicObject.class) {
            JSONObject row = (JSONObject) arg;
            return new SWCDataServiceHelper(row.getString("entity")).queryOne(row.getLong("id"));
        }
        if (type instanceof ParameterizedType && ((ParameterizedType) type).getActualTypeArguments()[0] == DynamicObject.class) {
            List<Object> rows = new ArrayList<>();
            ((JSONArray) arg).forEach(row -> rows.add(argument(row, DynamicObject.class)));
            return rows;
        }
        return hasDate(arg) ? TypeUtils.cast(arg, type, ParserConfig.getGlobalInstance())
                : JSON.parseObject(JSON.toJSONString(arg), type);
    }

    /** JSON numbers that fit an int are read as Long, as the platform's message bodies carry ids. */
    private static Object longs(Object value) {
        if (value instanceof Integer) {
            return ((Integer) value).longValue();
        }
        if (value instanceof JSONObject) {
            Map<String, Object> map = new LinkedHashMap<>();
            ((JSONObject) value).forEach((k, v) -> map.put(k, longs(v)));
            return map;
        }
        if (value instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            ((JSONArray) value).forEach(v -> list.add(longs(v)));
            return list;
        }
        return value;
    }

    /** A DynamicObject as a map of its fields (references as ids, entries as lists), for printing. */
    private static Object printable(Object value) {
        if (value instanceof DynamicObject) {
            DynamicObject row = (DynamicObject) value;
            if (row.getDataEntityType() == null) {
                return row.values();
            }
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("id", row.getPkValue());
            for (IDataEntityProperty property : row.getDataEntityType().getProperties()) {
                if (property instanceof RefIdProp) {
                    continue;
                }
                Object v = row.get(property.getName());
                map.put(property.getName(), v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : printable(v));
            }
            return map;
        }
        if (value instanceof DynamicObject[]) {
            return printable(Arrays.asList((DynamicObject[]) value));
        }
        if (value instanceof DynamicObjectCollection || value instanceof List) {
            List<Object> list = new ArrayList<>();
            ((List<?>) value).forEach(v -> list.add(printable(v)));
            return list;
        }
        if (value instanceof Map) {
            Map<Object, Object> map = new LinkedHashMap<>();
            ((Map<?, ?>) value).forEach((k, v) -> map.put(k, printable(v)));
            return map;
        }
        return value;
    }
}
