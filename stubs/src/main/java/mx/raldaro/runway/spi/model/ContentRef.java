/* Stand-in for the host's SPI (the real host is not to be had): only the members the blog plugin calls. */
package mx.raldaro.runway.spi.model;

import java.time.Instant;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** One piece of public content as the host catalogs it. */
public record ContentRef(String id, String path, Map<String, String> localizedPaths,
                         List<Locale> locales, Map<String, String> title,
                         Map<String, String> description, String layout, String bodyTemplate,
                         boolean published, Instant updatedAt, boolean hidden, String parent,
                         Integer order, Map<String, String> extra, String author,
                         Instant publishedAt) {

    /** The path in that language: its localized path, else the default path. */
    public String pathFor(Locale locale) {
        return localizedPaths.getOrDefault(locale.getLanguage(), path);
    }

    /** The ref lists that language, or lists none and it is the site default. */
    public boolean hasLocale(Locale locale, Locale siteDefault) {
        if (locales.isEmpty()) {
            return locale.getLanguage().equals(siteDefault.getLanguage());
        }
        return locales.stream().anyMatch(l -> l.getLanguage().equals(locale.getLanguage()));
    }
}
