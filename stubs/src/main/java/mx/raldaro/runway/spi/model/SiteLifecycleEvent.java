/* Stand-in for the host's SPI (the real host is not to be had): only the members the blog plugin calls. */
package mx.raldaro.runway.spi.model;

/** A site was started, reloaded or stopped. */
public record SiteLifecycleEvent(String siteId) {
}
