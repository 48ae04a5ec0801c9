/* Stand-in for the host's SPI (the real host is not to be had): only the members the blog plugin calls. */
package mx.raldaro.runway.spi.model;

/** A site's settings changed. */
public record SettingsChange(String siteId) {
}
