/*
 * Collects request parameters as strings. Builder.add skips null values and stores every other
 * value through String.valueOf, so 5 becomes "5". build wraps the builder's own map, so a later
 * add on the same builder also appears in the built params and in getMap.
 */
package com.belrolin.mvp.retrofit;

import java.util.HashMap;

// Request parameters for the ApiInterface calls; null values are left out.
public class CommonParams {
    private final HashMap<String, String> map;

    private CommonParams(HashMap<String, String> map) {
        this.map = map;
    }

    public HashMap<String, String> getMap() {
        return map;
    }

    public static class Builder {
        private final HashMap<String, String> map = new HashMap<>();

        public Builder add(String key, Object value) {
            if (value != null) map.put(key, String.valueOf(value));
            return this;
        }

        public CommonParams build() {
            return new CommonParams(map);
        }
    }
}
