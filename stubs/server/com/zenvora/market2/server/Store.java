// Part of the market server stand-in: the data it holds, seeded from stubs/server/seed.json, and the state
// that the app's jobs change (users, tokens, gold, claimed codes, comments ...).
package com.zenvora.market2.server;

import java.io.FileReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.google.gson.reflect.TypeToken;

public class Store {
    public static final String SEED = "stubs/server/seed.json";

    /** Tables by name, each a list of rows keyed by the JSON names the app's beans declare. */
    public final Map<String, List<Map<String, Object>>> tables;

    public Store(Map<String, List<Map<String, Object>>> tables) {
        this.tables = tables;
    }

    public static Store seed() throws Exception {
        try (Reader in = new FileReader(SEED)) {
            return new Store(new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create()
                    .fromJson(in, new TypeToken<LinkedHashMap<String, List<Map<String, Object>>>>() {}.getType()));
        }
    }

    public synchronized List<Map<String, Object>> table(String name) {
        return tables.computeIfAbsent(name, k -> new ArrayList<>());
    }

    /** Rows of a table whose fields equal the given name/value pairs (values compared as strings). */
    public synchronized List<Map<String, Object>> where(String name, Object... pairs) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (var row : table(name)) {
            boolean match = true;
            for (int i = 0; i < pairs.length; i += 2) {
                match &= String.valueOf(pairs[i + 1]).equals(String.valueOf(row.get(String.valueOf(pairs[i]))));
            }
            if (match) out.add(row);
        }
        return out;
    }

    /** The first row matching, or null. */
    public Map<String, Object> find(String name, Object... pairs) {
        List<Map<String, Object>> rows = where(name, pairs);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** Adds a row built from name/value pairs, giving it the next free id; returns the row. */
    public synchronized Map<String, Object> add(String name, Object... pairs) {
        Map<String, Object> row = new LinkedHashMap<>();
        long id = 0;
        for (var r : table(name)) {
            try {
                id = Math.max(id, Long.parseLong(String.valueOf(r.get("id"))));
            } catch (NumberFormatException e) {
                // not a number: skip
            }
        }
        row.put("id", String.valueOf(id + 1));
        for (int i = 0; i < pairs.length; i += 2) {
            row.put(String.valueOf(pairs[i]), pairs[i + 1]);
        }
        table(name).add(row);
        return row;
    }
}
