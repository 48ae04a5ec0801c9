/* Stand-in for the host's SPI (the real host is not to be had): only the members the blog plugin calls. */
package mx.raldaro.runway.spi;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

import mx.raldaro.runway.spi.model.Capabilities;
import mx.raldaro.runway.spi.model.ContentBody;
import mx.raldaro.runway.spi.model.ContentRef;
import mx.raldaro.runway.spi.model.SiteView;

/** A source of public content that the host enumerates, resolves by path and renders. */
public interface ContentSource {

    String key();

    Capabilities capabilities();

    List<ContentRef> enumerate(SiteView site);

    Optional<ContentRef> resolve(SiteView site, String path, Locale locale);

    ContentBody body(SiteView site, String id, Locale locale);

    String indexableText(SiteView site, String id, Locale locale);
}
