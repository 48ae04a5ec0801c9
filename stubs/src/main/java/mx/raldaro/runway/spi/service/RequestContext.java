/* Stand-in for the host's SPI (the real host is not to be had): only the members the blog plugin calls. */
package mx.raldaro.runway.spi.service;

import java.util.Optional;

import mx.raldaro.runway.spi.model.SiteView;

/** The site bound to the current request. */
public interface RequestContext {

    Optional<SiteView> site();
}
