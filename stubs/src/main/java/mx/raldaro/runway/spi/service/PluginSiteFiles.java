/* Stand-in for the host's SPI (the real host is not to be had): only the members the blog plugin calls. */
package mx.raldaro.runway.spi.service;

import java.io.IOException;
import java.util.List;
import java.util.Optional;

import mx.raldaro.runway.spi.model.FileEntry;

/** A plugin's files of one site, by relative path. */
public interface PluginSiteFiles {

    List<FileEntry> list(String siteId, String path) throws IOException;

    Optional<String> readText(String siteId, String path) throws IOException;

    void writeText(String siteId, String path, String text) throws IOException;

    void delete(String siteId, String path) throws IOException;

    void deleteTree(String siteId, String path) throws IOException;
}
