/*
 * Looks up translated texts in per-package translation-<language>.properties files on the
 * classpath and caches each loaded file by resource name in a shared concurrent map. A class-based
 * lookup loads that class's package file on first use, preloading English, German, Czech and
 * Slovak alongside it, and falls back to the English file when the locale's file is missing.
 * Key-only lookups search only files already cached by a class-based call or initFor, first for
 * the locale and then for English. Untranslated keys resolve to the key itself.
 */
package com.obnoto.restapiagent.utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.LoggerFactory;

@SuppressWarnings({"PublicInnerClass", "AssignmentToCollectionOrArrayFieldFromParameter"})
public class TranslateUtil {

    public static final Locale LOCALE_CZECHREP;
    public static final Locale LOCALE_SLOVAKREP;

    static {
        LOCALE_CZECHREP = new Locale("cs", "CZ");
        LOCALE_SLOVAKREP = new Locale("sk", "SK");
    }

    // Holds one language file's entries with the locale it was loaded for; wasFound is set only
    // after a successful read, and every lookup treats entries without it as absent.
    public static class MyProperties extends Properties {

        boolean wasFound;
        final Locale locale;
        private String resourceName;

        public MyProperties(Locale locale, String resourceName) {
            if (locale == null) {
                throw new NullPointerException();
            }
            this.locale = locale;
            this.resourceName = resourceName;
        }

        /**
         * To save memory usage.
         */
        @Override
        public synchronized Object put(Object key, Object value) {
            // String keys and values are interned so equal texts in different cached files share
            // one instance; other types are stored as given.
            if (key instanceof String && value instanceof String) {
                return super.put(((String) key).intern(), ((String) value).intern());
            } else {
                return super.put(key, value);
            }
        }

        @Override
        public String toString() {
            return MyProperties.class.getSimpleName() + ", found " + wasFound + ", loc " + locale + ", resourceName " + resourceName;
        }

    }
    private static final Map<String, MyProperties> cachedProps = new ConcurrentHashMap<String, MyProperties>();

    /**
     * For simple translation without vars.
     */
    public static String get(String key, Class clazz) {
        return get(key, clazz, Locale.getDefault());
    }

    /**
     * For simple translation without vars.
     */
    public static String get(String key, Class clazz, Locale locale) {
        // A void class has no package to load from, so the key is searched among the already
        // cached files instead.
        if (void.class.equals(clazz) || Void.class.equals(clazz)) {
            return get(key, locale);
        }
        return getTranslationFor(key, getLanguageResource(clazz, locale), clazz, true);
    }

    public static String get(String key) {
        return get(key, Locale.getDefault());
    }

    public static String get(String key, Locale locale) {
        if (StringUtils.isNullOrEmpty(key)) {
            return key;
        }
        // The concurrent map's iteration order is unspecified, so if several matching files hold
        // the key, which one answers is not fixed; the locale must equal the stored one exactly,
        // country included.
        for (MyProperties prop : cachedProps.values()) {
            if (prop.locale.equals(locale) && prop.wasFound) {
                String translation = getTranslationFor(key, prop, null, false);
                if (translation != null) {
                    return translation;
                }
            }
        }
        // English entries whose file was missing are skipped, as above.
        for (MyProperties prop : cachedProps.values()) {
            if (!prop.locale.equals(Locale.ENGLISH) || !prop.wasFound) {
                continue;
            }
            String translation = getTranslationFor(key, prop, null, false);
            if (translation != null) {
                return translation;
            }
        }
        // Reached when no found file for the locale or for Locale.ENGLISH holds the key, including
        // when nothing is cached yet.
        return key;
    }

    public static void initFor(Class... clazz) {
        for (Class c : clazz) {
            // Loading English also preloads the other common locales, making this package's texts
            // visible to the key-only get methods.
            getLanguageResource(c, Locale.ENGLISH); // just to init
        }
    }

    public static MyProperties getLanguageResource(Class clazz, Locale locale) {
        if (clazz == null || locale == null) {
            return null;
        }
        String resourceName = getResourceName(clazz, locale);
        // Files that were not found are cached too, so a missing file is searched for on the
        // classpath only once.
        MyProperties props = cachedProps.get(resourceName);

        if (props == null) {
            // preload the common locales together with the requested one
            for (Locale localeToPreload : new Locale[]{Locale.ENGLISH, Locale.GERMANY, LOCALE_CZECHREP, LOCALE_SLOVAKREP, locale}) {
                // The requested locale comes last, so if it shares a language with a preloaded
                // one, as Locale.GERMAN does with Locale.GERMANY, its entry replaces that one and
                // carries the requested locale.
                String resourceNamePreload = getResourceName(clazz, localeToPreload);
                MyProperties read = readLanguageFiles(clazz, localeToPreload);
                cachedProps.put(resourceNamePreload, read);
            }
        }
        return cachedProps.get(resourceName);
    }

    /**
     * Do not call directly if you are not initializing....
     */
    private static MyProperties readLanguageFiles(Class clazz, Locale locale) {
        String resourceName = getResourceName(clazz, locale);
        MyProperties out = new MyProperties(locale, resourceName);

        InputStream in = null;

        try {
            in = clazz.getClassLoader().getResourceAsStream(resourceName);
            // Without a resource the entry stays empty with wasFound false; a load failure is
            // logged and likewise yields an unfound entry instead of an exception.
            if (in != null) {
                out.load(in);
                out.wasFound = true;
            }
        } catch (Exception ex) {
            LoggerFactory.getLogger(TranslateUtil.class).error("Error while loading language from file: " + resourceName, ex);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ex) {
                    LoggerFactory.getLogger(TranslateUtil.class).error("Error while closing", ex);
                }
            }
        }
        return out;
    }

    private static String getResourceName(Class clazz, Locale locale) {
        // Only the locale's language is used: for a class in com.example.app and cs_CZ this gives
        // com/example/app/translation-cs.properties.
        return clazz.getPackage().getName().replace(".", "/") + "/translation-" + locale.getLanguage() + ".properties";
    }

    private static String getTranslationFor(String key, Properties props, Class classInWhichPackageWeHaveTheResource, boolean returnKeyIfTransNotFound) {
        if (StringUtils.isNullOrEmpty(key)) {
            return key;
        }

        // A missing or unfound file falls back to the class's English file; with a null class
        // getLanguageResource returns null, so the key is logged and returned.
        if (props == null || ((props instanceof MyProperties) && !((MyProperties) props).wasFound)) {
            props = getLanguageResource(classInWhichPackageWeHaveTheResource, Locale.ENGLISH);
            if (props == null || ((props instanceof MyProperties) && !((MyProperties) props).wasFound)) {
                LoggerFactory.getLogger(TranslateUtil.class).error("Error", new Exception("Safety properties translation file not found for locale : "
                        + Locale.ENGLISH + ", props: " + props + ", key " + key));
                return key;
            }
        }
        String translatedS = props.getProperty(key);
        if (StringUtils.isNullOrEmpty(translatedS)) {
            if (returnKeyIfTransNotFound) {
                // a missing German translation falls back to English
                if (props instanceof MyProperties && "de".equals(((MyProperties) props).locale.getLanguage())) {
                    // Recursing with null properties loads the English file, whose locale is not
                    // German, so the recursion ends there.
                    return getTranslationFor(key, null, classInWhichPackageWeHaveTheResource, returnKeyIfTransNotFound);
                } else {
                    LoggerFactory.getLogger(TranslateUtil.class).error("Error", new Exception("Translation not found for key: " + key + " in properties: " + props));
                    return key;
                }
            } else {
                // Null lets the key-only lookups go on to the next cached file.
                return null;
            }
        }

        return translatedS;
    }
}
