// Stand-in for the platform's entity metadata: loads it from classpath metadata/<entity>.json (format in the shared spec).
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;
import java.util.stream.Stream;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.RefIdProp;

public final class Metadata {
    private static final Map<String, MainEntityType> CACHE = new ConcurrentHashMap<>();
    private static final Map<String, DynamicObjectType> BY_PATH = new ConcurrentHashMap<>();
    private static final MainEntityType MISSING = new MainEntityType("", "", "");

    private Metadata() {
    }

    /** The entity's type, or null when there is no metadata for it. */
    public static MainEntityType find(String entity) {
        if (entity == null) {
            return null;
        }
        MainEntityType t = CACHE.computeIfAbsent(entity, Metadata::load);
        return t == MISSING ? null : t;
    }

    public static MainEntityType get(String entity) {
        MainEntityType t = find(entity);
        if (t == null) {
            throw new IllegalArgumentException("no metadata for entity " + entity + " (metadata/" + entity + ".json)");
        }
        return t;
    }

    /** A type by its path ("entity" or "entity.entry..."). */
    public static DynamicObjectType byPath(String path) {
        find(path.split("\\.")[0]);
        return BY_PATH.get(path);
    }

    /** Names of all entities with a metadata file on the classpath. */
    public static TreeSet<String> names() {
        TreeSet<String> names = new TreeSet<>();
        try {
            Enumeration<URL> dirs = Thread.currentThread().getContextClassLoader().getResources("metadata");
            while (dirs.hasMoreElements()) {
                URL url = dirs.nextElement();
                if ("file".equals(url.getProtocol())) {
                    try (Stream<Path> files = Files.list(Paths.get(url.toURI()))) {
                        files.map(f -> f.getFileName().toString()).filter(n -> n.endsWith(".json"))
                                .forEach(n -> names.add(n.substring(0, n.length() - 5)));
                    }
                } else if ("jar".equals(url.getProtocol())) {
                    for (JarEntry e : java.util.Collections.list(((JarURLConnection) url.openConnection()).getJarFile().entries())) {
                        String n = e.getName();
                        if (n.startsWith("metadata/") && n.endsWith(".json") && n.indexOf('/', 9) < 0) {
                            names.add(n.substring(9, n.length() - 5));
                        }
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return names;
    }

    private static MainEntityType load(String entity) {
        JSONObject json;
        try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream("metadata/" + entity + ".json")) {
            if (in == null) {
                return MISSING;
            }
            json = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        MainEntityType type = new MainEntityType(entity, json.getString("table") == null ? "t_" + entity : json.getString("table"),
                json.getString("key") == null ? "fid" : json.getString("key"));
        fill(type, json.getJSONObject("fields"));
        return type;
    }

    private static void fill(EntityType type, JSONObject fields) {
        BY_PATH.put(type.getPath(), type);
        type.getProperties().add(new FieldProp("id", "long", type.getKeyColumn()));
        if (fields == null) {
            return;
        }
        for (Map.Entry<String, Object> f : fields.entrySet()) {
            String name = f.getKey();
            if ("id".equals(name)) {
                continue;
            }
            if (f.getValue() instanceof JSONObject) {
                JSONObject e = (JSONObject) f.getValue();
                EntityType entry = new EntityType(name, type.getPath() + "." + name, e.getString("table") == null ? "t_" + name : e.getString("table"),
                        e.getString("key") == null ? "fentryid" : e.getString("key"), e.getString("parent") == null ? "fid" : e.getString("parent"));
                fill(entry, e.getJSONObject("fields"));
                if (entry.getProperty("seq") == null) {
                    entry.getProperties().add(new FieldProp("seq", "int", "fseq"));
                }
                type.getProperties().add(new EntryProp(name, entry));
                continue;
            }
            String kind = String.valueOf(f.getValue());
            if (kind.startsWith("ref:")) {
                type.getProperties().add(new BasedataProp(name, "f" + name + "id", kind.substring(4)));
                type.getProperties().add(new RefIdProp(name));
            } else if (kind.startsWith("mulref:")) {
                DynamicObjectType item = new DynamicObjectType(name, type.getPath() + "." + name);
                item.getProperties().add(new FieldProp("id", "long", "fpkid"));
                item.getProperties().add(new BasedataProp("fbasedataid", "fbasedataid", kind.substring(7)));
                item.getProperties().add(new FieldProp("fbasedataid_id", "long", null));
                BY_PATH.put(item.getPath(), item);
                type.getProperties().add(new MulBasedataProp(name, type.getTable() + "_" + name, kind.substring(7), item));
            } else {
                type.getProperties().add(new FieldProp(name, kind, "f" + name));
            }
        }
    }
}
