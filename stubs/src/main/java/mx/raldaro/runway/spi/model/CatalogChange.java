/* Stand-in for the host's SPI (the real host is not to be had): only the members the blog plugin calls. */
package mx.raldaro.runway.spi.model;

/** A change of a site's content catalog, by cause and source. */
public record CatalogChange(String siteId, Cause cause, String sourceKey) {

    public enum Cause {
        CONTENT
    }
}
