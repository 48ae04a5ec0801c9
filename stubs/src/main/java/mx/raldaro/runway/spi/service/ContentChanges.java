/* Stand-in for the host's SPI (the real host is not to be had): only the members the blog plugin calls. */
package mx.raldaro.runway.spi.service;

/** Where a plugin reports that a source's content changed. */
public interface ContentChanges {

    void changed(String siteId, String sourceKey, String id);
}
