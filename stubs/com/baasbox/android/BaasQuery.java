/*
 * Stand-in for the BaasBox SDK's BaasQuery: builder().where(..).whereParams(..).orderBy(..).criteria().
 * The stand-in evaluates the where clause on each object's JSON form (documents, users, links):
 *   expr    := and ("or" and)*          ("and" binds tighter than "or"; both case-insensitive)
 *   and     := primary ("and" primary)*
 *   primary := "(" expr ")" | operand "=" operand
 *   operand := dotted.path | 'literal' | "literal" | ?   (each ? takes the next whereParams value)
 * A path reads nested objects (a missing one never equals anything). orderBy takes one path, then "asc" or "desc".
 */
package com.baasbox.android;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class BaasQuery {

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private String where;
        private String[] params = new String[0];
        private String orderBy;

        public Builder where(String where) {
            this.where = where;
            return this;
        }

        public Builder whereParams(String... params) {
            this.params = params;
            return this;
        }

        public Builder orderBy(String orderBy) {
            this.orderBy = orderBy;
            return this;
        }

        public Criteria criteria() {
            return new Criteria(where, params, orderBy);
        }
    }

    public static class Criteria {
        final String where;
        final String[] params;
        final String orderBy;

        Criteria(String where, String[] params, String orderBy) {
            this.where = where;
            this.params = params;
            this.orderBy = orderBy;
        }
    }

    /** The rows that criteria's where clause accepts, in its order (all rows, as given, for null criteria). */
    static List<JSONObject> select(Criteria criteria, List<JSONObject> rows) {
        if (criteria == null) return rows;
        List<JSONObject> result = new ArrayList<>();
        List<String> tokens = criteria.where == null ? null : tokens(criteria.where);
        for (JSONObject row : rows)
            if (tokens == null || new Evaluation(tokens, criteria.params, row).matches()) result.add(row);
        if (criteria.orderBy != null) {
            String[] order = criteria.orderBy.trim().split("\\s+");
            final String path = order[0];
            final int sign = order.length > 1 && order[1].equalsIgnoreCase("desc") ? -1 : 1;
            Collections.sort(result, new Comparator<JSONObject>() {
                @Override
                public int compare(JSONObject a, JSONObject b) {
                    String x = value(a, path), y = value(b, path);
                    return sign * (x == null ? "" : x).compareTo(y == null ? "" : y);
                }
            });
        }
        return result;
    }

    /** Words, "(", ")", "=", "?", and literals, which keep their opening quote as a mark. */
    private static List<String> tokens(String where) {
        List<String> tokens = new ArrayList<>();
        int i = 0;
        while (i < where.length()) {
            char c = where.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if ("()=?".indexOf(c) >= 0) {
                tokens.add(String.valueOf(c));
                i++;
            } else if (c == '\'' || c == '"') {
                int end = where.indexOf(c, i + 1);
                if (end < 0) throw new IllegalArgumentException("unclosed literal in " + where);
                tokens.add("'" + where.substring(i + 1, end));
                i = end + 1;
            } else {
                int start = i;
                while (i < where.length() && !Character.isWhitespace(where.charAt(i)) && "()=?'\"".indexOf(where.charAt(i)) < 0) i++;
                tokens.add(where.substring(start, i));
            }
        }
        return tokens;
    }

    /** The value at a dotted path of json, as text, or null. */
    private static String value(JSONObject json, String path) {
        Object value = json;
        for (String key : path.split("\\.")) {
            if (!(value instanceof JSONObject)) return null;
            value = ((JSONObject) value).opt(key);
        }
        return value == null || value == JSONObject.NULL ? null : value.toString();
    }

    /** One pass of the recursive-descent evaluator over the tokens, for one row. */
    private static class Evaluation {
        private final List<String> tokens;
        private final String[] params;
        private final JSONObject row;
        private int pos;
        private int param;

        Evaluation(List<String> tokens, String[] params, JSONObject row) {
            this.tokens = tokens;
            this.params = params;
            this.row = row;
        }

        boolean matches() {
            boolean result = or();
            if (pos != tokens.size()) throw new IllegalArgumentException("unexpected " + tokens.get(pos));
            return result;
        }

        private boolean or() {
            boolean result = and();
            while (next("or")) result = and() | result;
            return result;
        }

        private boolean and() {
            boolean result = primary();
            while (next("and")) result = primary() & result;
            return result;
        }

        private boolean primary() {
            if (next("(")) {
                boolean result = or();
                expect(")");
                return result;
            }
            String left = operand();
            expect("=");
            String right = operand();
            return left != null && left.equals(right);
        }

        private String operand() {
            if (pos >= tokens.size()) throw new IllegalArgumentException("where clause ends early");
            String token = tokens.get(pos++);
            if (token.startsWith("'")) return token.substring(1);
            if (token.equals("?")) return params[param++];
            if ("()=".contains(token)) throw new IllegalArgumentException("unexpected " + token);
            return value(row, token);
        }

        private boolean next(String token) {
            if (pos < tokens.size() && tokens.get(pos).equalsIgnoreCase(token)) {
                pos++;
                return true;
            }
            return false;
        }

        private void expect(String token) {
            if (!next(token)) throw new IllegalArgumentException("expected " + token);
        }
    }
}
