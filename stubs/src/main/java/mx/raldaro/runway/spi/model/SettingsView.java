/* Stand-in for the host's SPI (the real host is not to be had): only the members the blog plugin calls. */
package mx.raldaro.runway.spi.model;

/** A plugin's settings block of one site. */
public interface SettingsView {

    boolean bool(String key, boolean fallback);

    String string(String key, String fallback);
}
