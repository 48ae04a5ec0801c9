/* Stand-in for the host's SPI (the real host is not to be had): only the members the blog plugin calls. */
package mx.raldaro.runway.spi.model;

import java.time.Instant;

/** One item of a folder listing. */
public record FileEntry(String name, boolean directory, Instant lastModified) {
}
