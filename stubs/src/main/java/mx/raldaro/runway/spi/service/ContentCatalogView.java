/* Stand-in for the host's SPI (the real host is not to be had): only the members the blog plugin calls. */
package mx.raldaro.runway.spi.service;

import java.util.Locale;
import java.util.Optional;

/** What the host's catalog holds and could serve. */
public interface ContentCatalogView {

    /** Whether the host could serve this absolute path on the site. */
    boolean servablePath(String siteId, String path);

    /** The slug of the host page already at this path, if any. */
    Optional<String> pageAt(String siteId, String path, Locale locale);
}
