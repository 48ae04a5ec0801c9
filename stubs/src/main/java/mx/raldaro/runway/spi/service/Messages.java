/* Stand-in for the host's SPI (the real host is not to be had): only the members the blog plugin calls. */
package mx.raldaro.runway.spi.service;

/** Console strings by key. */
public interface Messages {

    String console(String key, String fallback, Object... args);
}
