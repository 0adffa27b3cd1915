/*
 * Reads config sources addressed by file, res or assets URIs, passes each through AES/CBC
 * decryption, parses the text as a JSON object or else as Java properties, and deep-merges the
 * results. load drives this: for each URI, readText opens it (openStream), decrypts
 * (readDecrypted) and reads it fully (readString). parseJsonObject is tried first, and properties
 * text is stored under the "ajavatools-properties" key that getProperties reads. Sources that are
 * missing, unreadable or unparsable are skipped. resolveVariants then overlays "#meta" variants
 * chosen by a set of flags, and toJson turns the map back into JSON text.
 */
package com.config;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.net.Uri;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigLoader {
    private static final Logger log = LoggerFactory.getLogger("com.nordanix.plugins.ajavatools.util.PropertiesUtil");

    /**
     * Returns null instead of throwing when a file is absent, a resource name does not resolve, or
     * an asset cannot be opened; only an unknown scheme throws. The caller owns and must close the
     * returned stream.
     */
    public static InputStream openStream(Context context, Uri uri) {
        InputStream stream = null;
        if (TextUtils.equals(uri.getScheme(), "file")) {
            File file = new File(uri.getPath());
            if (file.exists()) {
                try {
                    stream = new FileInputStream(file);
                } catch (FileNotFoundException e) {
                    // ignore
                }
            }
        } else if (TextUtils.equals(uri.getScheme(), "res")) {
            String path = uri.getPath();
            if (path.startsWith("/")) path = path.substring(1);
            Resources res = context.getResources();
            int id = res.getIdentifier(path, null, context.getPackageName());
            stream = id != 0 ? res.openRawResource(id) : null;
        } else if (TextUtils.equals(uri.getScheme(), "assets")) {
            String path = uri.getPath();
            if (path.startsWith("/")) path = path.substring(1);
            AssetManager assets = context.getAssets();
            try {
                stream = assets.open(path);
            } catch (IOException e) {
                // ignore
            }
        } else {
            throw new IllegalArgumentException("Unsupported URI scheme " + uri);
        }

        return stream;
    }

    /**
     * Every source read by readText passes through here, so all config files must be encrypted
     * with this key and IV. The stream decrypts lazily as bytes are read, and only the checked
     * cipher-setup exceptions are turned into a RuntimeException here.
     */
    public static InputStream decrypt(InputStream input) {
        try {
            // placeholder: the 16-byte AES key goes here
            byte[] keyBytes = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
            byte[] ivBytes = {-5, 49, 4, -65, -56, -37, 77, -37, -69, -50, 44, 56, -25, -128, -42, 126};

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyBytes, "AES"), new IvParameterSpec(ivBytes));

            return new CipherInputStream(input, cipher);
        } catch (InvalidKeyException | NoSuchAlgorithmException | NoSuchPaddingException | InvalidAlgorithmParameterException e) {
            throw new RuntimeException("Failed to load properties", e);
        }
    }

    /**
     * Handles the same value types that fromJson produces; a checked JSONException is rethrown
     * unchecked.
     */
    public static String toJson(Map<String, Object> properties) {
        JSONStringer result = new JSONStringer();
        try {
            writeJson(result, properties);
        } catch (JSONException e) {
            throw Utils.propagate(e);
        }
        return result.toString();
    }

    /**
     * Sorts a copy, leaving the input collection untouched. Variants with fewer keys come first,
     * and ties are broken key by key in string order, so "a", "b" and "a+b" sort as a, b, a+b.
     * More specific variants are therefore merged later and override the general ones.
     */
    public static List<ConfigVariant> sortVariants(Collection<ConfigVariant> variants) {
        List<ConfigVariant> result = new ArrayList<>(variants);

        Collections.sort(result, new Comparator<ConfigVariant>() {
            @Override
            public int compare(ConfigVariant lhs, ConfigVariant rhs) {
                if (lhs.keys.size() == rhs.keys.size()) {
                    for (int i = 0; i < lhs.keys.size(); ++i) {
                        int ordering = lhs.keys.get(i).compareTo(rhs.keys.get(i));
                        if (ordering != 0) return ordering;
                    }

                    return 0;
                } else {
                    // Both sizes are non-negative list sizes, so this difference cannot overflow.
                    return lhs.keys.size() - rhs.keys.size();
                }
            }
        });

        return result;
    }

    /**
     * Null arguments throw IllegalArgumentException; individual source failures never do, and an
     * empty or fully failing list yields an empty map.
     */
    public static Map<String, Object> load(Context context, List<Uri> sources) {
        Utils.checkArgument(context != null, "context can't be null");
        Utils.checkArgument(sources != null, "sources can't be null");

        Charset charset = Charset.forName("UTF-8");
        List<Map<String, Object>> items = new ArrayList<>();
        List<Uri> urls = new ArrayList<>();

        for (Uri source : sources) {
            String text;
            try {
                text = readText(context, source, charset);
                // Null means the source could not be opened, which is expected for optional files,
                // so it is skipped without a warning.
                if (text == null) continue;
            } catch (IOException e) {
                log.warn(String.format("Failed to read config from %s", source), e);
                continue;
            }

            Map<String, Object> properties = null;
            try {
                // A JSONException just means the text is not a JSON object, so the properties
                // fallback below is tried.
                properties = parseJsonObject(text);
            } catch (JSONException e) {
                // ignore
            }

            if (properties == null) try {
                // The properties become a single entry so they sit beside JSON keys after merging;
                // getProperties reads them back from this key.
                properties = Collections.singletonMap(
                    "ajavatools-properties",
                    toMap(parseProperties(text))
                );
            } catch (RuntimeException e) {
                // ignore
            }

            if (properties == null) {
                log.warn("Failed to load config from {}", source);
                continue;
            }

            // The URLs are kept only for the debug log below.
            urls.add(source);
            items.add(properties);
        }

        log.debug("Configs loaded from {}", urls);

        return merge(items);
    }

    public static Map<String, Object> merge(List<Map<String, Object>> properties) {
        // A single map is returned as is, not copied, so it may be the immutable singletonMap
        // built in load. With zero or several maps, a fresh ArrayMap is filled in list order, and
        // later maps win.
        if (properties.size() == 1) return properties.get(0);

        ArrayMap<String, Object> result = new ArrayMap<>();
        for (Map<String, Object> value : properties) mergeInto(result, value);

        return result;
    }

    /**
     * Example: {x:1, "#meta":{variants:{"tablet":{x:2}, "tablet+hd":{x:3}}}} with flags [tablet,
     * hd] merges base, then tablet, then tablet+hd, giving x=3; flags [tablet] give x=2. The
     * method recurses on the merged result, so a "#meta" brought in by a matched variant is
     * resolved too; recursion stops once no "#meta" remains.
     */
    public static Map<String, Object> resolveVariants(Map<String, Object> config, Collection<String> flags) {
        Object meta = config.get("#meta");
        if (meta == null) return config;

        Map<String, Object> result = new ArrayMap<>();
        // Copying lets "#meta" be removed without touching the caller's map, which may be
        // immutable.
        result.putAll(config);
        result.remove("#meta");

        // "#meta" must be a map and "variants" a map of maps; other shapes throw
        // ClassCastException.
        Object variants = ((Map<?, ?>) meta).get("variants");
        if (variants == null) return result;

        Collection<ConfigVariant> source = parseVariants((Map<String, Object>) variants);
        List<ConfigVariant> chain = sortVariants(source);

        List<Map<String, Object>> list = new ArrayList<>();
        list.add(result);

        // A variant applies only when every one of its keys is among the flags.
        for (ConfigVariant variant : chain)
            if (containsAll(flags, variant.keys))
                list.add(variant.values);

        return resolveVariants(merge(list), flags);
    }

    /**
     * Keys and values are cast to String; Properties filled by load from text holds only strings.
     */
    public static Map<String, String> toMap(Properties properties) {
        Map<String, String> result = new ArrayMap<>();
        for (Map.Entry<Object, Object> entry : properties.entrySet())
            result.put((String) entry.getKey(), (String) entry.getValue());
        return result;
    }

    public static Properties parseProperties(String text) {
        Properties props = new Properties();
        StringReader reader = new StringReader(text);
        try {
            props.load(reader);
        } catch (IOException e) {
            // StringReader does not normally raise IOException, but any that occurs is rethrown
            // unchecked.
            throw Utils.propagate(e);
        } finally {
            Utils.closeQuietly(reader);
        }

        return props;
    }

    /**
     * Nested maps merge recursively, and every other value, lists included, replaces the old one.
     * Example: {a:{b:1,c:2}} then {a:{b:3}} gives {a:{b:3,c:2}}. A non-map already at the key is
     * replaced by a new ArrayMap. When result starts empty, as in merge, every nested map in it is
     * created here, so the input maps are not modified.
     */
    public static void mergeInto(Map<String, Object> result, Map<String, Object> value) {
        for (Map.Entry<String, Object> entry : value.entrySet()) {
            String key = entry.getKey();
            Object valueEntry = entry.getValue();

            if (valueEntry instanceof Map) {
                Object resultEntry = result.get(key);
                Map<String, Object> resultValue;
                if (resultEntry instanceof Map) {
                    resultValue = (Map<String, Object>) resultEntry;
                } else {
                    resultValue = new ArrayMap<>();
                    result.put(key, resultValue);
                }

                mergeInto(resultValue, (Map) valueEntry);
            } else {
                result.put(key, valueEntry);
            }
        }
    }

    private static void writeJson(JSONStringer writer, Object value) throws JSONException {
        if (value == null
                || value instanceof String
                || value instanceof Number
                || value instanceof Boolean) {
            writer.value(value);
        } else if (value instanceof List) {
            writer.array();
            for (Object item : (List<?>) value) writeJson(writer, item);
            writer.endArray();
        } else if (value instanceof Map) {
            writer.object();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                // Map keys must be Strings; any other key type throws ClassCastException.
                writer.key((String) entry.getKey());
                writeJson(writer, entry.getValue());
            }
            writer.endObject();
        } else {
            throw new IllegalArgumentException("Unsupported type: " + value.getClass());
        }
    }

    private static boolean containsAll(Collection<String> collection, Collection<String> items) {
        return collection.containsAll(items);
    }

    /**
     * Reads to end of stream in 16K-character chunks, and always closes the reader, and with it
     * the underlying stream, even when reading fails.
     */
    public static String readString(InputStream input, Charset charset) throws IOException {
        InputStreamReader reader = new InputStreamReader(input, charset);
        StringBuilder result = new StringBuilder();
        char[] buffer = new char[16 * 1024];
        try {
            // read returns -1 at end of stream, which ends the loop.
            for (int len; 0 <= (len = reader.read(buffer)); ) result.append(buffer, 0, len);
        } finally {
            Utils.closeQuietly(reader);
        }

        return result.toString();
    }

    public static String readDecrypted(InputStream input, Charset charset) throws IOException {
        InputStream decrypted = decrypt(input);
        try {
            return readString(decrypted, charset);
        } finally {
            Utils.closeQuietly(decrypted);
        }
    }

    /**
     * Returns null only when the source cannot be opened; read or decryption errors propagate as
     * IOException, which load logs and skips.
     */
    public static String readText(Context context, Uri source, Charset charset) throws IOException {
        InputStream input = openStream(context, source);

        if (input != null) try {
            return readDecrypted(input, charset);
        } finally {
            Utils.closeQuietly(input);
        }

        return null;
    }

    public static Object fromJson(Object json) throws JSONException {
        // JSONObject.NULL becomes a plain Java null so the map never holds the JSON sentinel
        // object.
        if (json == null || json == JSONObject.NULL) return null;

        if (json instanceof String || json instanceof Number || json instanceof Boolean)
            return json;

        if (json instanceof JSONArray) {
            JSONArray array = (JSONArray) json;
            int count = array.length();
            List<Object> list = new ArrayList<>(count);
            for (int i = 0; i < count; ++i) list.add(fromJson(array.get(i)));
            return list;
        }

        if (json instanceof JSONObject) {
            JSONObject object = (JSONObject) json;
            ArrayMap<String, Object> map = new ArrayMap<>(object.length());
            for (Iterator<String> it = object.keys(); it.hasNext(); ) {
                String key = it.next();
                map.put(key, fromJson(object.get(key)));
            }
            return map;
        }

        throw new IllegalArgumentException("Unsupported type: " + json.getClass());
    }

    /**
     * Throws JSONException when the text is not a JSON object, for example a JSON array or
     * properties text; load relies on this to choose the fallback.
     */
    public static Map<String, Object> parseJsonObject(String text) throws JSONException {
        //noinspection unchecked
        return (Map<String, Object>) fromJson(new JSONObject(text));
    }

    public static Map<String, String> getProperties(Map<String, Object> config) {
        // Gives an empty map when the key is absent, but null if the key is present and mapped to
        // null.
        return (Map<String, String>) Utils.getOrDefault(config, "ajavatools-properties", Collections.emptyMap());
    }

    public static Collection<ConfigVariant> parseVariants(Map<String, Object> map) {
        Collection<ConfigVariant> result = new ArrayList<>();
        for (Map.Entry<String, Object> entry : map.entrySet())
            result.add(new ConfigVariant(Arrays.asList(entry.getKey().split("\\+")), (Map<String, Object>) entry.getValue()));
        return result;
    }

    /**
     * Pairs the flags a variant requires with the config overlay merged when all of them are set.
     */
    static class ConfigVariant {
        public final List<String> keys;
        public final Map<String, Object> values;

        public ConfigVariant(List<String> keys, Map<String, Object> values) {
            this.keys = keys;
            this.values = values;
        }
    }
}
