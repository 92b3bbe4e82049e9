// Stand-in for the payroll base's FieldParamContainer: the description of one grid column added at run time; it holds
// what is set, readable back by name with get (e.g. get("maxLength")).
package kd.swc.hsbp.common.dynamic.grid;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.Features;
import kd.bos.metadata.entity.EntityMetadata;

public class FieldParamContainer {

    protected final Map<String, Object> params = new HashMap<>();

    public Object get(String name) {
        return params.get(name);
    }

    public String getKey() {
        return (String) params.get("key");
    }

    public void setKey(String key) {
        params.put("key", key);
    }

    public void setName(String name) {
        params.put("name", name);
    }

    public void setLock(String lock) {
        params.put("lock", lock);
    }

    public void setWidth(String width) {
        params.put("width", width);
    }

    public void setBackColor(String backColor) {
        params.put("backColor", backColor);
    }

    public void setTextAlign(String textAlign) {
        params.put("textAlign", textAlign);
    }

    public void setHyperlink(boolean hyperlink) {
        params.put("hyperlink", hyperlink);
    }

    public void setEntityMetadata(EntityMetadata entityMetadata) {
        params.put("entityMetadata", entityMetadata);
    }

    public void setFeatures(Features features) {
        params.put("features", features);
    }

    public void setMustInput(Boolean mustInput) {
        params.put("mustInput", mustInput);
    }
}
