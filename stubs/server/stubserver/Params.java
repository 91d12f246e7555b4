/*
 * Part of the replacement of the app's backend, for tests and local runs only. It was written from
 * the client code (kz.albevo.sdk, kz.dalteto), not from the real service.
 *
 * Decoding of what the client sends: bracket-notation query strings and form bodies, JSON bodies
 * and multipart/form-data uploads.
 */
package stubserver;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Params {
    static final ObjectMapper JSON = new ObjectMapper();
    private static final Pattern BRACKET = Pattern.compile("\\[([^\\]]*)\\]");

    /** An uploaded file part. */
    record Upload(byte[] bytes, String contentType) { }

    private Params() { }

    /** Decodes {@code a[b][c]=v&a[]=v&a[0]=v} into nested maps and lists; leading '?' of keys is dropped. */
    static Map<String, Object> form(String raw, Map<String, Object> into) {
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = dec(eq < 0 ? pair : pair.substring(0, eq)).replaceFirst("^[?&]+", "");
                if (!key.isEmpty()) {
                    put(into, key, value(eq < 0 ? "" : dec(pair.substring(eq + 1))));
                }
            }
        }
        return into;
    }

    /** Decodes a request body by its content type: JSON, multipart or a bracket form. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> body(String contentType, byte[] bytes, Map<String, Upload> files) {
        Map<String, Object> map = new LinkedHashMap<>();
        String type = contentType == null ? "" : contentType.toLowerCase();
        if (type.startsWith("multipart/")) {
            multipart(bytes, contentType, map, files);
        } else {
            String text = new String(bytes, StandardCharsets.UTF_8).trim();
            Object json = text.startsWith("{") ? value(text) : null;
            if (json instanceof Map) {
                return (Map<String, Object>) json;
            }
            form(text, map);
        }
        return (Map<String, Object>) normalize(map);
    }

    /** Maps whose keys are exactly 0..n-1 become lists, at every level. */
    @SuppressWarnings("unchecked")
    static Object normalize(Object o) {
        if (!(o instanceof Map)) {
            return o;
        }
        Map<String, Object> map = (Map<String, Object>) o;
        boolean sequence = !map.isEmpty();
        for (int i = 0; i < map.size() && sequence; i++) {
            sequence = map.containsKey(String.valueOf(i));
        }
        map.replaceAll((k, v) -> normalize(v));
        if (!sequence) {
            return map;
        }
        List<Object> list = new ArrayList<>();
        for (int i = 0; i < map.size(); i++) {
            list.add(map.get(String.valueOf(i)));
        }
        return list;
    }

    @SuppressWarnings("unchecked")
    private static void put(Map<String, Object> root, String key, Object value) {
        int open = key.indexOf('[');
        if (open <= 0) {
            root.put(key, value);
            return;
        }
        List<String> parts = new ArrayList<>();
        parts.add(key.substring(0, open));
        Matcher m = BRACKET.matcher(key.substring(open));
        while (m.find()) {
            parts.add(m.group(1));
        }
        Map<String, Object> current = root;
        for (int i = 0; i < parts.size(); i++) {
            String part = parts.get(i).isEmpty() ? String.valueOf(current.size()) : parts.get(i);
            if (i == parts.size() - 1) {
                current.put(part, value);
            } else {
                Object next = current.get(part);
                if (!(next instanceof Map)) {
                    next = new LinkedHashMap<String, Object>();
                    current.put(part, next);
                }
                current = (Map<String, Object>) next;
            }
        }
    }

    /** A value that is JSON text (object or array) is parsed; anything else stays a string. */
    private static Object value(String text) {
        if (text.startsWith("{") || text.startsWith("[")) {
            try {
                return JSON.readValue(text, Object.class);
            } catch (Exception e) {
                return text;
            }
        }
        return text;
    }

    private static String dec(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    private static void multipart(byte[] bytes, String contentType, Map<String, Object> fields,
                                  Map<String, Upload> files) {
        String boundary = attribute(contentType, "boundary");
        if (boundary == null) {
            return;
        }
        String all = new String(bytes, StandardCharsets.ISO_8859_1);
        for (String part : all.split(Pattern.quote("--" + boundary))) {
            int head = part.indexOf("\r\n\r\n");
            if (part.startsWith("--") || head < 0) {
                continue;
            }
            String headers = part.substring(0, head);
            String content = part.substring(head + 4);
            if (content.endsWith("\r\n")) {
                content = content.substring(0, content.length() - 2);
            }
            String name = attribute(headers, "name");
            String fileName = attribute(headers, "filename");
            Matcher type = Pattern.compile("(?i)content-type:\\s*([^\\r\\n;]+)").matcher(headers);
            String partType = type.find() ? type.group(1).trim() : null;
            byte[] data = content.getBytes(StandardCharsets.ISO_8859_1);
            if (name == null) {
                continue;
            }
            if (fileName != null || (partType != null && !partType.startsWith("text/"))) {
                files.put(name, new Upload(data, partType));
            } else {
                put(fields, name, value(new String(data, StandardCharsets.UTF_8)));
            }
        }
    }

    private static String attribute(String header, String name) {
        Matcher m = Pattern.compile("(?:^|[;\\s])" + name + "=(?:\"([^\"]*)\"|([^;\\s]+))").matcher(header);
        return m.find() ? (m.group(1) != null ? m.group(1) : m.group(2)) : null;
    }
}
