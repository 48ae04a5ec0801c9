/* Stand-in for the host's SPI (the real host is not to be had): only the members the blog plugin calls. */
package mx.raldaro.runway.spi.model;

import java.util.Set;

/** What a content source can do, by name. */
public record Capabilities(Set<String> names) {

    public static Capabilities of(String... names) {
        return new Capabilities(Set.of(names));
    }
}
