/* Stand-in for the host's SPI (the real host is not to be had): only the members the blog plugin calls. */
package mx.raldaro.runway.spi.model;

import java.util.Map;

/** A rendered body: its HTML and the attributes the template may show. */
public record ContentBody(String html, Map<String, String> attributes) {

    public static ContentBody empty() {
        return new ContentBody("", Map.of());
    }
}
