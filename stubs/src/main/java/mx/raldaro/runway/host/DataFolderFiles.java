/* Stand-in host (the real CMS host is not to be had): PluginSiteFiles over a data folder, one folder a site and plugin. */
package mx.raldaro.runway.host;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import mx.raldaro.blog.BlogSettings;
import mx.raldaro.runway.spi.model.FileEntry;
import mx.raldaro.runway.spi.service.PluginSiteFiles;

/** The blog's files of a site under {@code <data>/<site>/blog/}; no path leaves that folder. */
public class DataFolderFiles implements PluginSiteFiles {

    private final Path data;

    public DataFolderFiles(Path data) {
        this.data = data.toAbsolutePath().normalize();
    }

    @Override
    public List<FileEntry> list(String siteId, String path) throws IOException {
        Path dir = resolve(siteId, path);
        if (!Files.isDirectory(dir)) {
            return List.of();
        }
        List<FileEntry> out = new ArrayList<>();
        try (Stream<Path> items = Files.list(dir)) {
            for (Path item : (Iterable<Path>) items::iterator) {
                out.add(new FileEntry(item.getFileName().toString(), Files.isDirectory(item),
                        Files.getLastModifiedTime(item).toInstant()));
            }
        }
        return out;
    }

    @Override
    public Optional<String> readText(String siteId, String path) throws IOException {
        Path file = resolve(siteId, path);
        return Files.isRegularFile(file) ? Optional.of(Files.readString(file)) : Optional.empty();
    }

    @Override
    public void writeText(String siteId, String path, String text) throws IOException {
        Path file = resolve(siteId, path);
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
    }

    @Override
    public void delete(String siteId, String path) throws IOException {
        Files.deleteIfExists(resolve(siteId, path));
    }

    @Override
    public void deleteTree(String siteId, String path) throws IOException {
        Path root = resolve(siteId, path);
        if (!Files.exists(root)) {
            return;
        }
        try (Stream<Path> tree = Files.walk(root)) {
            for (Path item : tree.sorted(Comparator.reverseOrder()).toList()) {
                Files.delete(item);
            }
        }
    }

    private Path resolve(String siteId, String path) throws IOException {
        Path folder = data.resolve(siteId).resolve(BlogSettings.PLUGIN_ID).normalize();
        Path target = folder.resolve(path).normalize();
        if (!folder.startsWith(data) || !target.startsWith(folder)) {
            throw new IOException("path leaves the site's folder: " + siteId + "/" + path);
        }
        return target;
    }
}
