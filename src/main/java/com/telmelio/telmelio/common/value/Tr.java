package com.telmelio.telmelio.common.value;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * Tiny i18n helper.
 *
 * Two forms:
 *  - {@link #t} resolves a key in the current language and formats it with its args.
 *  - {@link #enc}/{@link #dec} tag a key WITH its arguments as one string; decoding
 *    translates the key and every argument, then formats.
 */
public final class Tr {

    private Tr() {
    }

    /** prefix that marks an encoded (translatable) message */
    public static final char MARK = 0x01;
    /** field separator inside an encoded message */
    public static final char SEP = 0x1F;

    /** translated and formatted text as a literal component */
    public static MutableComponent c(String key, Object... args) {
        return Component.literal(t(key, args));
    }

    /** translatable by KEY + positional args. An arg that is itself encoded is
        flattened: its mark is dropped and its separators become spaces. */
    public static String enc(String key, Object... args) {
        // The layout is MARK, then the key, then SEP followed by each arg.
        StringBuilder sb = new StringBuilder().append(MARK).append(key);
        for (Object a : args) {
            String s = String.valueOf(a);
            if (a instanceof String && !s.isEmpty() && s.charAt(0) == MARK) {
                // Flattening keeps an inner message as a single arg. Left as is, its SEPs would
                // split it into extra args on decode.
                s = s.substring(1).replace(SEP, ' ');
            }
            sb.append(SEP).append(s);
        }
        return sb.toString();
    }

    /** restored template per key, cached for the current language */
    private static final Map<String, String[]> CACHE = new ConcurrentHashMap<>();
    private static Language cacheLang;

    private static final Pattern SPEC = Pattern.compile(
            "%(\\d+\\$)?[-#+ 0,(]*\\d*(\\.\\d+)?[a-zA-Z]");

    /** puts the key's non-%s tokens (e.g. %d, %.2f) back, in order, in place of the
        %s tokens of the translated value, keeping positional indexes; "%%" is left alone */
    private static String restore(String key, String val) {
        // templates with no token, or without a translation, are used as they are
        if (key.indexOf('%') < 0 || val == key) return val;
        List<String> ks = new ArrayList<>();
        // "%%" is masked with two NULs so a literal percent is not matched as a token. The same is
        // done to the value below.
        Matcher km = SPEC.matcher(key.replace("%%", "\0\0"));
        while (km.find()) ks.add(km.group());
        boolean need = false;
        for (String k : ks) if (!k.endsWith("s")) need = true; // only non-string tokens matter
        if (!need) return val;
        String v = val.replace("%%", "\0\0");
        Matcher vm = SPEC.matcher(v);
        StringBuilder sb = new StringBuilder();
        int i = 0;
        while (vm.find()) {
            String rep = vm.group();
            // The i-th token of the value takes the i-th token of the key, but only when it is %s.
            // The counter also advances past tokens that are not replaced.
            if (i < ks.size() && rep.endsWith("s")) {
                String k = ks.get(i);
                if (vm.group(1) != null && !k.contains("$")) {
                    rep = "%" + vm.group(1) + k.substring(1); // keep a positional slot (order may differ)
                } else {
                    rep = k;
                }
            }
            vm.appendReplacement(sb, Matcher.quoteReplacement(rep));
            i++;
        }
        vm.appendTail(sb);
        return sb.toString().replace("\0\0", "%%");
    }

    /** template for a key, restored once per (key, language) */
    private static String lookup(String key) {
        Language lang = Language.getInstance();
        // A change of language instance drops every cached template.
        if (lang != cacheLang) { CACHE.clear(); cacheLang = lang; }
        return CACHE.computeIfAbsent(key, k -> new String[]{restore(k, lang.getOrDefault(k, k))})[0];
    }

    /** key -> text in the current language, formatted with args */
    public static String t(String key, Object... args) {
        String f = lookup(key);
        if (args.length == 0) return f;
        try {
            // Locale.ROOT keeps numbers such as %.2f using '.' whatever the system locale is.
            return String.format(Locale.ROOT, f, args);
        } catch (RuntimeException e) {
            // a bad template falls back to the key itself, then to the bare key
            try { return String.format(Locale.ROOT, key, args); } catch (RuntimeException e2) {
                return key;
            }
        }
    }

    /** the inverse of enc: translates the key and each arg, then formats. */
    public static String dec(String s) {
        if (s == null || s.isEmpty()) return "";
        if (s.charAt(0) != MARK) return t(s); // not an encoded message
        // The -1 limit keeps trailing empty args, so the arg count matches what enc wrote.
        String[] p = s.substring(1).split(String.valueOf(SEP), -1);
        Object[] args = new Object[p.length - 1];
        for (int i = 1; i < p.length; i++) {
            // An arg with no translation comes back as itself, because getOrDefault falls back to
            // the key.
            args[i - 1] = t(p[i]); // each arg is translated too
        }
        return t(p[0], args);
    }
}
