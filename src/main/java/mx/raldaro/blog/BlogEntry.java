/*
 * Immutable entry metadata, serialized by Jackson with null fields left out. The compact
 * constructor normalizes every input, so callers can pass raw form values. The withId,
 * withUpdatedAt and forStorage copies run through the same constructor again.
 */
package mx.raldaro.blog;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.time.Instant;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Blog entry metadata.
 *
 * <p>{@link #slug} is the default public segment (the effective slug is the
 * id when {@code slug} is null), {@link #localizedSlugs} holds per-locale
 * overrides, and {@link #customPath} replaces the default path. Maps are
 * trimmed and copied unmodifiable, blank strings become {@code null}.
 * {@link #updatedAt} is not serialized.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public record BlogEntry(
        String id,
        Map<String, String> title,
        Map<String, String> description,
        List<String> locales,
        String slug,
        Map<String, String> localizedSlugs,
        String customPath,
        boolean published,
        String publishedOn,
        String author,
        @JsonIgnore Instant updatedAt) {

    public BlogEntry {
        title = normalize(title);
        description = normalize(description);
        // A null list becomes an empty one; List.copyOf throws on null elements.
        locales = locales == null ? List.of() : List.copyOf(locales);
        localizedSlugs = normalize(localizedSlugs);
        slug = blankToNull(slug);
        customPath = blankToNull(customPath);
        publishedOn = blankToNull(publishedOn);
        author = blankToNull(author);
    }

    /** This record with {@code id} set. */
    public BlogEntry withId(String id) {
        return new BlogEntry(id, title, description, locales, slug, localizedSlugs,
                customPath, published, publishedOn, author, updatedAt);
    }

    /** This record with {@code updatedAt} set. */
    public BlogEntry withUpdatedAt(Instant updatedAt) {
        return new BlogEntry(id, title, description, locales, slug, localizedSlugs,
                customPath, published, publishedOn, author, updatedAt);
    }

    /** This record without {@code id} and {@code updatedAt}. */
    public BlogEntry forStorage() {
        // With NON_NULL inclusion, the null id is left out of the stored JSON.
        return new BlogEntry(null, title, description, locales, slug, localizedSlugs,
                customPath, published, publishedOn, author, null);
    }

    /** The path segment this entry publishes under when no custom path and
     *  no localized slug applies — {@link #slug}, or the id when absent. */
    @JsonIgnore
    public String effectiveSlug() {
        // Example: slug null with id "hello" gives "hello".
        return slug != null ? slug : id;
    }

    private static Map<String, String> normalize(Map<String, String> raw) {
        // Null or empty input always yields the shared empty map.
        if (raw == null || raw.isEmpty()) {
            return Map.of();
        }
        Map<String, String> clean = new LinkedHashMap<>();
        raw.forEach((k, v) -> {
            // Entries with a blank key or value are dropped, e.g. {es: "  "} becomes empty. Keys
            // that trim to the same text keep the last value.
            if (k != null && !k.isBlank() && v != null && !v.isBlank()) {
                clean.put(k.trim(), v.trim());
            }
        });
        // Wraps a fresh copy, so later changes to the caller's map do not reach the record.
        return Collections.unmodifiableMap(clean);
    }

    private static String blankToNull(String value) {
        return value == null || value.isBlank() ? null : value.trim();
    }

    @JsonIgnore
    public Instant updatedAt() {
        return updatedAt;
    }
}
