/*
 * Publishes blog entries to the host as a content source. enumerate lists refs for the published
 * entries of an enabled blog, and resolve maps a path and language to one of those refs through a
 * per-site index. body and indexableText render an entry's Markdown with CommonMark. Refs and
 * index are cached per site id in concurrent maps; buildIndex itself calls enumerate, so the index
 * is derived from the refs. Every listener callback funnels into drop, which clears both caches
 * for a site so the next call rebuilds them.
 */
package mx.raldaro.blog;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import mx.raldaro.runway.spi.ContentSource;
import mx.raldaro.runway.spi.model.Capabilities;
import mx.raldaro.runway.spi.model.CatalogChange;
import mx.raldaro.runway.spi.model.ContentBody;
import mx.raldaro.runway.spi.model.ContentRef;
import mx.raldaro.runway.spi.model.SettingsChange;
import mx.raldaro.runway.spi.model.SiteLifecycleEvent;
import mx.raldaro.runway.spi.model.SiteView;
import mx.raldaro.runway.spi.service.ContentCatalogView;
import mx.raldaro.runway.spi.service.PluginSettings;
import mx.raldaro.runway.spi.service.SiteEventListener;

import org.commonmark.parser.Parser;
import org.commonmark.renderer.html.HtmlRenderer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Blog entries as a {@link ContentSource}: published entries are enumerated
 * as {@link ContentRef}s, resolved by path and locale, and their Markdown
 * bodies are rendered to HTML.
 *
 * <p>Public paths come from {@link BlogSettings}. The per-site ref list and
 * path index are cached and dropped on site lifecycle events, settings
 * changes and content changes from this source.
 */
public class BlogContentSource implements ContentSource, SiteEventListener {

    /** The source key. */
    public static final String KEY = "blog";

    private static final Logger log = LoggerFactory.getLogger(BlogContentSource.class);

    private final BlogStore store;
    private final PluginSettings settings;
    private final ContentCatalogView catalog;
    /**
     * One parser and one renderer are shared by every render call of this instance.
     */
    private final Parser markdown = Parser.builder().build();
    private final HtmlRenderer html = HtmlRenderer.builder().build();

    /** siteId → ("path|lang" → entry id). */
    private final ConcurrentMap<String, Map<String, String>> index = new ConcurrentHashMap<>();
    /** siteId → refs of the published entries. */
    private final ConcurrentMap<String, List<ContentRef>> refs = new ConcurrentHashMap<>();

    public BlogContentSource(BlogStore store, PluginSettings settings, ContentCatalogView catalog) {
        this.store = store;
        this.settings = settings;
        this.catalog = catalog;
    }

    @Override
    public String key() {
        return KEY;
    }

    @Override
    public Capabilities capabilities() {
        return Capabilities.of("content.arbitrary-paths", "content.indexable-text");
    }

    /** The blog settings of a site; also read by the admin controller. */
    public BlogSettings settings(String siteId) {
        // Built anew on each call from the plugin settings and the catalog; nothing here caches
        // it.
        return BlogSettings.of(settings, catalog, siteId);
    }

    /** Rendered HTML of the entry's body in the locale's language, or empty
     *  when that body is empty. */
    @Override
    public String indexableText(SiteView site, String id, Locale locale) {
        String source = store.readBody(site.id(), id, locale.getLanguage());
        // Only an empty string skips rendering; a whitespace-only body is still parsed.
        return source.isEmpty() ? "" : html.render(markdown.parse(source));
    }

    @Override
    public List<ContentRef> enumerate(SiteView site) {
        // Settings are read before the cache, so disabling the blog hides entries immediately
        // without touching the cached refs.
        BlogSettings current = settings(site.id());
        // A disabled blog publishes nothing.
        if (!current.enabled()) {
            return List.of();
        }
        // Refs are built once per site until drop, using the settings read on that first call;
        // later settings changes rely on onSettingsChanged to clear them.
        return refs.computeIfAbsent(site.id(), siteId -> {
            List<ContentRef> out = new ArrayList<>();
            for (BlogEntry entry : store.list(siteId)) {
                if (entry.published()) {
                    out.add(toRef(entry, current));
                }
            }
            // An immutable copy, so the cached list can be handed to any caller.
            return List.copyOf(out);
        });
    }

    @Override
    public Optional<ContentRef> resolve(SiteView site, String path, Locale locale) {
        // Built lazily on first resolve for the site; buildIndex calls enumerate, which may fill
        // the refs cache too.
        Map<String, String> paths = index.computeIfAbsent(site.id(), sid -> buildIndex(site));
        // Lookup key is path plus language, e.g. "/blog/hello|en".
        String id = paths.get(path + "|" + locale.getLanguage());
        if (id == null) {
            return Optional.empty();
        }
        // Return the ref from the current enumeration.
        for (ContentRef ref : enumerate(site)) {
            if (ref.id().equals(id)) {
                return Optional.of(ref);
            }
        }
        return Optional.empty();
    }

    @Override
    public ContentBody body(SiteView site, String id, Locale locale) {
        String source = store.readBody(site.id(), id, locale.getLanguage());
        // Whitespace-only counts as no body here, unlike indexableText.
        if (source.isBlank()) {
            // No body in this language.
            return ContentBody.empty();
        }
        Map<String, String> attributes = new LinkedHashMap<>();
        // Attributes are added only when the metadata can be read, in the order publishedOn then
        // author; absent values are omitted rather than set to null.
        store.read(site.id(), id).ifPresent(entry -> {
            if (entry.publishedOn() != null) {
                attributes.put("publishedOn", entry.publishedOn());
            }
            if (entry.author() != null) {
                attributes.put("author", entry.author());
            }
        });
        return new ContentBody(html.render(markdown.parse(source)), attributes);
    }

    @Override
    public SiteEventListener.Phase phase() {
        return Phase.SOURCE;
    }

    @Override
    public void onSiteLifecycle(SiteLifecycleEvent event) {
        // Any lifecycle event for a site clears its caches, whatever the event kind.
        drop(event.siteId());
    }

    @Override
    public void onSettingsChanged(SettingsChange change) {
        drop(change.siteId());
    }

    @Override
    public void onCatalogChanged(CatalogChange change) {
        // Only content changes of this source touch the caches.
        if (change.cause() == CatalogChange.Cause.CONTENT && KEY.equals(change.sourceKey())) {
            // Catalog changes from other sources, or with other causes, leave the blog caches
            // intact.
            drop(change.siteId());
        }
    }

    private void drop(String siteId) {
        // Both maps are cleared together, because the index is derived from the refs. Refs go
        // first, so no index built from the old refs outlives the drop.
        refs.remove(siteId);
        index.remove(siteId);
    }

    // --- factory ------------------------------------------------------------

    private ContentRef toRef(BlogEntry entry, BlogSettings current) {
        // The custom path replaces only the default path; otherwise the settings prefix is applied
        // to the slug, or to the id when no slug is set.
        String defaultPath = entry.customPath() != null ? entry.customPath()
                : current.pathFor(entry.effectiveSlug());
        // Localized slugs get their own paths; the custom path only replaces
        // the default one.
        Map<String, String> localizedPaths = new LinkedHashMap<>();
        // Each localized slug gets its own prefixed path even when a custom path is set.
        entry.localizedSlugs().forEach((lang, slug) ->
                localizedPaths.put(lang, current.pathFor(slug)));
        // Stored language codes become Locale objects via language tags.
        List<Locale> locales = entry.locales().stream().map(Locale::forLanguageTag).toList();
        return new ContentRef(entry.id(), defaultPath, localizedPaths, locales,
                entry.title(), entry.description(), null, current.bodyTemplate(),
                entry.published(), entry.updatedAt(), false, null, null, Map.of(),
                entry.author(), publishedAt(entry));
    }

    /** The entry's date as UTC midnight, or {@code null} when published-on is
     *  absent or unparseable. */
    private static Instant publishedAt(BlogEntry entry) {
        String raw = entry.publishedOn();
        if (raw == null || raw.isBlank()) {
            return null;
        }
        try {
            // An ISO yyyy-MM-dd value becomes that day's midnight in UTC; any other format yields
            // null instead of failing the ref.
            return LocalDate.parse(raw.trim()).atStartOfDay(ZoneOffset.UTC).toInstant();
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    /** Builds the "path|lang" → entry id map of a site from its published
     *  refs, logging paths claimed by more than one entry. */
    private Map<String, String> buildIndex(SiteView site) {
        // Built in a mutable map and frozen at the end, so the cached index is read-only.
        Map<String, String> paths = new HashMap<>();
        Locale siteDefault = site.defaultLocale();
        // The site default first, then every site locale.
        LinkedHashSet<Locale> lookupLocales = new LinkedHashSet<>();
        // The insertion-ordered set puts the site default first and keeps it only once, even
        // though site.locales() includes it again.
        lookupLocales.add(siteDefault);
        lookupLocales.addAll(site.locales());
        for (ContentRef ref : enumerate(site)) {
            for (Locale locale : lookupLocales) {
                String key = ref.pathFor(locale) + "|" + locale.getLanguage();
                // An entry with an explicit claim on this locale overrides an
                // earlier one; other claims are first-wins.
                boolean explicit = ref.localizedPaths().containsKey(locale.getLanguage())
                        || ref.hasLocale(locale, siteDefault);
                // put and putIfAbsent both return the previous id. Example: entries A then B share
                // a key. If B has no explicit claim, A stays and a warning names A as winner; if B
                // has an explicit claim, B replaces A and the warning names B.
                String prior = explicit ? paths.put(key, ref.id()) : paths.putIfAbsent(key, ref.id());
                if (prior != null && !prior.equals(ref.id())) {
                    log.warn("blog entries '{}' and '{}' (site '{}') both claim '{}' — '{}' wins; "
                                    + "give one a different slug", prior, ref.id(), site.id(), key,
                            explicit ? ref.id() : prior);
                }
            }
        }
        // An immutable copy is what the index cache keeps.
        return Map.copyOf(paths);
    }

    /** Public path of {@code entry} on the default surface — custom path when
     *  set, else the settings prefix over the effective slug. */
    public String publicPath(String siteId, BlogEntry entry) {
        // A null language skips localized slugs, giving the custom path or the prefixed effective
        // slug.
        return publicPath(siteId, entry, null);
    }

    /** Public path for an optional locale: a per-locale slug wins over the
     *  custom path and the effective slug. */
    public String publicPath(String siteId, BlogEntry entry, String lang) {
        BlogSettings current = settings(siteId);
        // A localized slug wins even over a custom path. Example: customPath "/x" with
        // localizedSlugs {es: hola} gives es the prefixed "hola" path and every other language
        // "/x".
        if (lang != null && entry.localizedSlugs().containsKey(lang)) {
            return current.pathFor(entry.localizedSlugs().get(lang));
        }
        return entry.customPath() != null ? entry.customPath()
                : current.pathFor(entry.effectiveSlug());
    }

    /** The cached path index of a site, or {@code null}. */
    Map<String, String> cachedIndex(String siteId) {
        // Package-private view of the cache; null means not built yet or dropped.
        return index.get(siteId);
    }

    /** The cached refs of a site, or {@code null}. */
    List<ContentRef> cachedRefs(String siteId) {
        // Package-private view of the refs cache; null means not built yet or dropped.
        return refs.get(siteId);
    }
}
