/*
 * Stores blog entries as per-entry folders through the site file capability, mapping YAML metadata
 * to BlogEntry and keeping one Markdown body per language. Ids are checked against SAFE_ID and
 * language codes against SAFE_LANG before any path is built, so every path is made only of
 * lowercase letters, digits and hyphens under entries/. Reading parses the metadata, then sets the
 * id from the folder name and updated-at from the newest file time, and listing runs that read for
 * each folder before sorting. Saving writes metadata before bodies, and deleting removes the whole
 * folder. Missing or invalid data reads as empty, while I/O failures are rethrown unchecked,
 * except when listing an entry folder's own files.
 */
package mx.raldaro.blog;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;

import mx.raldaro.runway.spi.model.FileEntry;
import mx.raldaro.runway.spi.service.PluginSiteFiles;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tools.jackson.core.StreamReadFeature;
import tools.jackson.core.StreamWriteFeature;
import tools.jackson.databind.DeserializationFeature;
import tools.jackson.databind.ObjectMapper;
import tools.jackson.dataformat.yaml.YAMLMapper;

/**
 * File-backed persistence of the blog entries, on the SPI {@link PluginSiteFiles} capability.
 * Layout under {@code entries/} of the plugin's folder:
 *
 * <pre>
 *   entries/&lt;slug&gt;/entry.yml        field metadata (YAML)
 *   entries/&lt;slug&gt;/body-&lt;lang&gt;.md  one Markdown body per language</pre>
 *
 * The {@code updated-at} of a read entry is the newest file modification in the entry's
 * folder. All paths are built from validated ids and language codes ({@code ':'} excluded —
 * the composite {@code blog:<slug>} identity must stay unambiguous).
 */
public class BlogStore {

    /**
     * One to 100 characters of lowercase letters, digits and hyphens, starting and ending with a
     * letter or digit; the second alternative admits a single character. "my-post" matches, while
     * "-post", "post-" and "a:b" do not.
     */
    private static final Pattern SAFE_ID = Pattern.compile("[a-z0-9][a-z0-9-]{0,98}[a-z0-9]|[a-z0-9]");
    /**
     * Two to eight lowercase letters only, so "en" matches but a regional code such as "en-us"
     * does not.
     */
    private static final Pattern SAFE_LANG = Pattern.compile("[a-z]{2,8}");

    static final String ENTRIES = "entries";
    static final String METADATA = "entry.yml";

    private static final Logger log = LoggerFactory.getLogger(BlogStore.class);

    /** Tolerant metadata mapper — unknown keys are ignored. */
    private static final ObjectMapper YAML = YAMLMapper.builder()
            .disable(StreamWriteFeature.AUTO_CLOSE_TARGET)
            .disable(StreamReadFeature.AUTO_CLOSE_SOURCE)
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
            .disable(DeserializationFeature.FAIL_ON_NULL_FOR_PRIMITIVES)
            .build();

    private final PluginSiteFiles files;

    /** Binds the store to the site-scoped file capability. */
    public BlogStore(PluginSiteFiles files) {
        this.files = files;
    }

    /**
     * Lists every readable entry of a site, newest first (unset dates last, ties by id for a
     * stable order). Folders with an invalid id are skipped; entries that fail to read are
     * skipped with a warning.
     */
    public List<BlogEntry> list(String siteId) {
        List<FileEntry> dirs;
        try {
            // A failure listing the entries folder itself aborts the whole listing, unlike
            // failures on single entries, which are skipped below.
            dirs = files.list(siteId, ENTRIES);
        } catch (IOException ex) {
            throw new UncheckedIOException("listing blog entries of " + siteId, ex);
        }
        List<BlogEntry> out = new ArrayList<>();
        for (FileEntry dir : dirs) {
            String id = dir.name();
            // Plain files and folders with non-matching names under entries/ are silently ignored.
            if (!dir.directory() || !SAFE_ID.matcher(id).matches()) {
                continue;
            }
            try {
                // UncheckedIOException and parse problems are RuntimeExceptions, so one broken
                // entry is logged and dropped while the rest are still listed.
                read(siteId, id).ifPresent(out::add);
            } catch (RuntimeException ex) {
                log.warn("skipping unreadable blog entry {}/{}: {}", siteId, id, ex.toString());
            }
        }
        out.sort((a, b) -> {
            // A null date maps to "", which sorts below any non-empty string, so in descending
            // order undated entries come last. Dates are compared as strings, so the order follows
            // the textual form of publishedOn.
            String pa = a.publishedOn() == null ? "" : a.publishedOn();
            String pb = b.publishedOn() == null ? "" : b.publishedOn();
            int byDate = pb.compareTo(pa); // descending: newest first
            return byDate != 0 ? byDate : a.id().compareTo(b.id());
        });
        return out;
    }

    /**
     * Reads one entry's metadata. Absent entries, invalid ids and unparseable YAML all read as
     * empty; an I/O failure is rethrown unchecked.
     */
    public Optional<BlogEntry> read(String siteId, String entryId) {
        // The id check runs before any file access, so an invalid id never becomes part of a path.
        if (!SAFE_ID.matcher(entryId).matches()) {
            return Optional.empty();
        }
        String path = metadataPath(entryId);
        Optional<String> text;
        try {
            text = files.readText(siteId, path);
        } catch (IOException ex) {
            throw new UncheckedIOException("reading blog entry " + siteId + "/" + entryId, ex);
        }
        if (text.isEmpty()) {
            return Optional.empty();
        }
        BlogEntry parsed;
        try {
            // The catch covers parse errors because this Jackson line reports them as unchecked
            // exceptions.
            parsed = YAML.readValue(text.get(), BlogEntry.class);
        } catch (RuntimeException parseFailure) {
            // An unparseable entry is logged and treated as absent.
            log.warn("unparseable blog entry {}/{} — treated as absent: {}",
                    siteId, path, parseFailure.toString());
            return Optional.empty();
        }
        // A parse that yields no object is treated the same as a missing file.
        if (parsed == null) {
            return Optional.empty();
        }
        // The id always comes from the folder name, overriding any id in the YAML. updated-at is
        // null when no file in the folder has a usable modification time.
        return Optional.of(parsed.withId(entryId).withUpdatedAt(newestModification(siteId, entryId)));
    }

    /**
     * Saves an entry's metadata and, when {@code bodies} is given, the listed per-language
     * bodies: a {@code null} or blank body deletes that language's file. All language codes are
     * validated before anything is written.
     */
    public void save(String siteId, BlogEntry entry, Map<String, String> bodies) throws IOException {
        // The id and every language key are validated before the first write, so a bad code leaves
        // all files untouched.
        requireSafeId(entry.id());
        if (bodies != null) {
            bodies.keySet().forEach(BlogStore::requireSafeLang);
        }
        // Metadata is written first. A failure on a later body leaves the new metadata with only
        // some bodies updated. Languages absent from the map keep their existing body files.
        files.writeText(siteId, metadataPath(entry.id()), YAML.writeValueAsString(entry.forStorage()));
        if (bodies != null) {
            for (Map.Entry<String, String> body : bodies.entrySet()) {
                String path = bodyPath(entry.id(), body.getKey());
                // Whitespace-only text counts as blank, so a body of "  " deletes body-<lang>.md
                // instead of storing it.
                if (body.getValue() == null || body.getValue().isBlank()) {
                    files.delete(siteId, path);
                } else {
                    files.writeText(siteId, path, body.getValue());
                }
            }
        }
    }

    /** Deletes an entry and all its files (invalid ids are a no-op). */
    public void delete(String siteId, String entryId) throws IOException {
        if (!SAFE_ID.matcher(entryId).matches()) {
            return;
        }
        files.deleteTree(siteId, ENTRIES + "/" + entryId);
    }

    /**
     * Reads an entry's body for one language; invalid ids or language codes and a missing body
     * file read as an empty string.
     */
    public String readBody(String siteId, String entryId, String lang) {
        // Unlike save, invalid input here returns "" instead of throwing.
        if (!SAFE_ID.matcher(entryId).matches() || !SAFE_LANG.matcher(lang).matches()) {
            return "";
        }
        try {
            return files.readText(siteId, bodyPath(entryId, lang)).orElse("");
        } catch (IOException ex) {
            throw new UncheckedIOException("reading blog body " + siteId + "/" + entryId + "/" + lang, ex);
        }
    }

    /** The language codes an entry carries a body for (by the {@code body-<lang>.md} files). */
    public List<String> bodyLangs(String siteId, String entryId) {
        if (!SAFE_ID.matcher(entryId).matches()) {
            return List.of();
        }
        List<String> langs = new ArrayList<>();
        for (FileEntry file : entryFiles(siteId, entryId)) {
            String name = file.name();
            // For "body-en.md" the slice yields "en". The extracted code is not checked against
            // SAFE_LANG, so any body-*.md file contributes its middle part.
            if (!file.directory() && name.startsWith("body-") && name.endsWith(".md")) {
                langs.add(name.substring("body-".length(), name.length() - ".md".length()));
            }
        }
        // Sorted so callers get a stable order regardless of the listing order.
        langs.sort(String::compareTo);
        return langs;
    }

    /** Asserts that a user-supplied id is storage-safe and composite-identity-safe. */
    static void requireSafeId(String id) {
        // The null test comes first because Pattern.matcher rejects a null input with
        // NullPointerException.
        if (id == null || !SAFE_ID.matcher(id).matches()) {
            throw new IllegalArgumentException(
                    "invalid blog entry id: '" + id + "' (lowercase letters, digits and hyphens;"
                            + " no ':' — the composite blog:<id> identity must stay unambiguous)");
        }
    }

    /**
     * Returns the code so bodyPath can validate and use it in one expression.
     */
    private static String requireSafeLang(String lang) {
        if (lang == null || !SAFE_LANG.matcher(lang).matches()) {
            throw new IllegalArgumentException("invalid language code: '" + lang + "'");
        }
        return lang;
    }

    /** The newest modification among an entry's files — the entry's {@code updated-at}. */
    private Instant newestModification(String siteId, String entryId) {
        Instant newest = null;
        for (FileEntry file : entryFiles(siteId, entryId)) {
            Instant at = file.lastModified();
            // Directories and files reporting the epoch as their time are skipped as having no
            // usable time. The result stays null if nothing qualifies.
            if (!file.directory() && !Instant.EPOCH.equals(at)
                    && (newest == null || at.isAfter(newest))) {
                newest = at;
            }
        }
        return newest;
    }

    /**
     * A listing failure is logged at debug level and treated as an empty folder, so updated-at
     * becomes null and bodyLangs returns nothing instead of throwing.
     */
    private List<FileEntry> entryFiles(String siteId, String entryId) {
        try {
            return files.list(siteId, ENTRIES + "/" + entryId);
        } catch (IOException ex) {
            log.debug("listing blog entry {}/{} failed: {}", siteId, entryId, ex.toString());
            return List.of();
        }
    }

    private static String metadataPath(String entryId) {
        return ENTRIES + "/" + entryId + "/" + METADATA;
    }

    private static String bodyPath(String entryId, String lang) {
        // The language is validated here as well, so every caller builds body paths only from
        // checked codes.
        return ENTRIES + "/" + entryId + "/body-" + requireSafeLang(lang) + ".md";
    }
}
