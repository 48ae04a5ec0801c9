/* Stand-in for the host's SPI (the real host is not to be had): only the members the blog plugin calls. */
package mx.raldaro.runway.spi.model;

import java.util.List;
import java.util.Locale;

/** A site: its id, its locales (the default among them) and its default locale. */
public record SiteView(String id, List<Locale> locales, Locale defaultLocale) {
}
