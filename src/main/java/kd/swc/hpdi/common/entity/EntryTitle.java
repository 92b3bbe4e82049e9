/*
 * Column title of a dynamic entry grid: built with EntryTitle.Builder and handed to the page as a
 * map holding "key", "name" and each property that was set.
 */
package kd.swc.hpdi.common.entity;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 动态分录列
 */
public class EntryTitle {

    public static class Builder {

        private final Map<String, Object> column = new LinkedHashMap<>(16);

        public Builder(String key, String name) {
            column.put("key", key);
            column.put("name", name);
        }

        /** 列类型：TEXT、BASEDATA、DATETIME 等 */
        public Builder columnType(String columnType) {
            column.put("columnType", columnType);
            return this;
        }

        public Builder locked() {
            column.put("locked", Boolean.TRUE);
            return this;
        }

        public Builder isHidden(Boolean hidden) {
            column.put("hidden", hidden);
            return this;
        }

        public Builder baseEntityId(String baseEntityId) {
            column.put("baseEntityId", baseEntityId);
            return this;
        }

        public Builder mustInput(Boolean mustInput) {
            column.put("mustInput", mustInput);
            return this;
        }

        public Builder maxLength(int maxLength) {
            column.put("maxLength", maxLength);
            return this;
        }

        public Map<String, Object> build() {
            return new LinkedHashMap<>(column);
        }
    }
}
