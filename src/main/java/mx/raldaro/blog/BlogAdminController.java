/*
 * Serves the console screens that list, create, edit, publish-toggle and delete blog entries of
 * the site bound to the current request. Every handler first resolves that site through
 * boundTenancy, then reads or writes through BlogStore. After each successful write it reports the
 * change through ContentChanges under the blog source key and the entry id. Form posts run
 * validateForm before save, which turns the flat parameter map into a BlogEntry plus per-language
 * bodies via parseEntry and parseBodies. All screens render the shared op-layout view, with
 * contentTemplate naming the inner template.
 */
package mx.raldaro.blog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import mx.raldaro.runway.spi.model.SiteView;
import mx.raldaro.runway.spi.service.ConsoleScreen;
import mx.raldaro.runway.spi.service.ContentCatalogView;
import mx.raldaro.runway.spi.service.ContentChanges;
import mx.raldaro.runway.spi.service.Messages;
import mx.raldaro.runway.spi.service.RequestContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.util.MultiValueMap;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.server.ResponseStatusException;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

/**
 * The console screens for the blog, under {@code /__admin/blog}.
 *
 * <p>Every screen requires {@code blog|manage} and works on the bound
 * tenancy's entries only. Form errors are shown on the form itself (create)
 * or as a flash message after the redirect (update, publish, delete).
 */
@Controller
@ConsoleScreen
public class BlogAdminController {

    private static final Logger log = LoggerFactory.getLogger(BlogAdminController.class);
    private static final String PERMISSION = "@authz.may('blog|manage')";
    /** Literal routes of the admin family — an entry can't take them as an id. */
    private static final Set<String> RESERVED_IDS = Set.of("create", "new");
    /** Lowercase slug grammar accepted for {@code slug_*} fields. */
    private static final Pattern SAFE_SLUG =
            Pattern.compile("[a-z0-9][a-z0-9-]{0,98}[a-z0-9]|[a-z0-9]");

    /**
     * Supplies the site bound to the current request; every handler goes through boundTenancy to
     * read it.
     */
    private final RequestContext request;
    private final BlogStore store;
    private final BlogContentSource source;
    private final ContentCatalogView catalog;
    private final ContentChanges changes;

    public BlogAdminController(RequestContext request, BlogStore store, BlogContentSource source,
                               ContentCatalogView catalog, ContentChanges changes,
                               Messages messages) {
        this.request = request;
        this.store = store;
        this.source = source;
        this.catalog = catalog;
        this.changes = changes;
        this.messages = messages;
    }

    /**
     * Resolves console strings for flash and error messages; each lookup carries an inline English
     * fallback.
     */
    private final Messages messages;

    /** Resolve a console UI string, falling back to {@code fallback}. */
    private String message(String key, String fallback) {
        return messages.console(key, fallback);
    }

    /** One list row: the entry with its computed public path. */
    public record EntryRow(BlogEntry entry, String publicPath) {
    }

    // --- list ---------------------------------------------------------------

    @GetMapping("/__admin/blog")
    @PreAuthorize(PERMISSION)
    public String list(Model model) {
        SiteView site = boundTenancy();
        List<EntryRow> rows = new ArrayList<>();
        // Rows keep the order of store.list. The path shown is the default-surface one (no
        // language), so localized slugs never appear in the list.
        for (BlogEntry entry : store.list(site.id())) {
            rows.add(new EntryRow(entry, source.publicPath(site.id(), entry)));
        }
        model.addAttribute("rows", rows);
        // Entries are listed whether or not the blog is enabled; the flag only tells the template
        // to show that a disabled blog publishes nothing.
        model.addAttribute("blogEnabled", source.settings(site.id()).enabled());
        model.addAttribute("pageTitleKey", "blog.admin.title");
        model.addAttribute("contentTemplate", "__plugin__/blog/admin-list");
        return "operator/op-layout";
    }

    // --- create -------------------------------------------------------------

    @GetMapping("/__admin/blog/new")
    @PreAuthorize(PERMISSION)
    public String createForm(Model model) {
        SiteView site = boundTenancy();
        // Placeholder entry for the empty form: id "new-entry", no titles or slugs, unpublished.
        // With creating=true the form posts to /create and no shadowing lookup is made.
        editorModel(model, site, new BlogEntry("new-entry", Map.of(), Map.of(),
                List.of(), null, Map.of(), null, false, null, null, null), Map.of(), true);
        return "operator/op-layout";
    }

    @PostMapping("/__admin/blog/create")
    @PreAuthorize(PERMISSION)
    public String create(@RequestParam("id") String id,
                         @RequestParam MultiValueMap<String, String> params,
                         Model model, RedirectAttributes redirect) {
        SiteView site = boundTenancy();
        // Normalizes the typed id before any check, e.g. " My-Post " becomes "my-post"; a null id
        // becomes the empty string.
        String entryId = id == null ? "" : id.trim().toLowerCase(Locale.ROOT);
        String error = null;
        try {
            // An IllegalArgumentException thrown here is reported like any other invalid field,
            // through the catch below.
            BlogStore.requireSafeId(entryId);
            if (RESERVED_IDS.contains(entryId)) {
                error = message("blog.error.reservedId", "That id is reserved — pick another.");
            } else if (store.read(site.id(), entryId).isPresent()) {
                error = message("blog.error.duplicate", "An entry with that id already exists.");
            } else {
                // Validation runs before anything is written. Its exception message names the
                // field, which is appended to the localized prefix, e.g. "Some fields are invalid:
                // customPath".
                validateForm(site, params);
                save(site, entryId, params);
                redirect.addFlashAttribute("flash", message("blog.flash.created", "Entry created."));
                // Only success redirects to the edit screen. Every failure falls through to
                // re-render the form in this same response, so what the operator typed is kept.
                return "redirect:/__admin/blog/" + entryId + "/edit";
            }
        } catch (IllegalArgumentException invalid) {
            error = message("blog.error.invalid", "Some fields are invalid: ") + invalid.getMessage();
        } catch (IOException io) {
            // The site id and entry id are logged with the exception; the operator sees only the
            // generic message.
            log.warn("creating blog entry {}/{} failed", site.id(), entryId, io);
            error = message("blog.error.ioError", "The entry could not be written.");
        }
        // Re-render the form with what the operator typed and the error inline.
        editorModel(model, site, parseEntry(site, entryId.isEmpty() ? "new-entry" : entryId, params),
                parseBodies(site, params), true);
        // Set on the model rather than as a flash attribute, because this path renders instead of
        // redirecting.
        model.addAttribute("error", error);
        return "operator/op-layout";
    }

    // --- edit ---------------------------------------------------------------

    @GetMapping("/__admin/blog/{id}/edit")
    @PreAuthorize(PERMISSION)
    public String editForm(@PathVariable("id") String id, Model model) {
        SiteView site = boundTenancy();
        // An unknown id gives 404 before any body is read.
        BlogEntry entry = store.read(site.id(), id).orElseThrow(
                () -> new ResponseStatusException(HttpStatus.NOT_FOUND, "no such entry"));
        // One body per site locale, keyed by language code in site-locale order, matching the
        // body_<lang> fields the form posts back.
        Map<String, String> bodies = new LinkedHashMap<>();
        for (Locale locale : site.locales()) {
            bodies.put(locale.getLanguage(), store.readBody(site.id(), id, locale.getLanguage()));
        }
        // creating=false makes editorModel look for pages already sitting at this entry's public
        // paths.
        editorModel(model, site, entry, bodies, false);
        return "operator/op-layout";
    }

    @PostMapping("/__admin/blog/{id}")
    @PreAuthorize(PERMISSION)
    public String update(@PathVariable("id") String id,
                         @RequestParam MultiValueMap<String, String> params,
                         RedirectAttributes redirect) {
        SiteView site = boundTenancy();
        // The existence check means a post to an unknown id yields 404 rather than creating an
        // entry under that id.
        store.read(site.id(), id).orElseThrow(
                () -> new ResponseStatusException(HttpStatus.NOT_FOUND, "no such entry"));
        // Success and failure both redirect back to the edit screen, with errors carried as a
        // flash "error". The form is then refilled from the stored entry, so rejected input is not
        // kept.
        try {
            validateForm(site, params);
            save(site, id, params);
            redirect.addFlashAttribute("flash", message("blog.flash.saved", "Saved."));
        } catch (IllegalArgumentException invalid) {
            redirect.addFlashAttribute("error",
                    message("blog.error.invalid", "Some fields are invalid: ") + invalid.getMessage());
        } catch (IOException io) {
            log.warn("saving blog entry {}/{} failed", site.id(), id, io);
            redirect.addFlashAttribute("error", message("blog.error.ioError", "The entry could not be written."));
        }
        return "redirect:/__admin/blog/" + id + "/edit";
    }

    // --- publish / delete ---------------------------------------------------

    @PostMapping("/__admin/blog/{id}/publish")
    @PreAuthorize(PERMISSION)
    public String togglePublished(@PathVariable("id") String id, RedirectAttributes redirect) {
        SiteView site = boundTenancy();
        BlogEntry entry = store.read(site.id(), id).orElseThrow(
                () -> new ResponseStatusException(HttpStatus.NOT_FOUND, "no such entry"));
        try {
            // Rebuilds the stored entry with only published flipped; updatedAt is passed as null
            // and the bodies argument as null.
            store.save(site.id(), new BlogEntry(entry.id(), entry.title(), entry.description(),
                    entry.locales(), entry.slug(), entry.localizedSlugs(), entry.customPath(),
                    !entry.published(), entry.publishedOn(), entry.author(), null), null);
            changes.changed(site.id(), BlogContentSource.KEY, id);
            // The message is chosen from the state before the flip: an entry that was published
            // gets the "unpublished" text.
            redirect.addFlashAttribute("flash", entry.published()
                    ? message("blog.flash.unpublished", "Entry unpublished.")
                    : message("blog.flash.published", "Entry published."));
        } catch (IOException io) {
            log.warn("toggling blog entry {}/{} failed", site.id(), id, io);
            redirect.addFlashAttribute("error", message("blog.error.ioError", "The entry could not be written."));
        }
        return "redirect:/__admin/blog";
    }

    @PostMapping("/__admin/blog/{id}/delete")
    @PreAuthorize(PERMISSION)
    public String delete(@PathVariable("id") String id, RedirectAttributes redirect) {
        SiteView site = boundTenancy();
        try {
            // After a successful delete, the same change report is sent as for saves.
            store.delete(site.id(), id);
            changes.changed(site.id(), BlogContentSource.KEY, id);
            redirect.addFlashAttribute("flash", message("blog.flash.deleted", "Entry deleted."));
        } catch (IOException io) {
            log.warn("deleting blog entry {}/{} failed", site.id(), id, io);
            redirect.addFlashAttribute("error", message("blog.error.ioError", "The entry could not be deleted."));
        }
        return "redirect:/__admin/blog";
    }

    // --- form ↔ model -------------------------------------------------------

    private void save(SiteView site, String entryId, MultiValueMap<String, String> params) throws IOException {
        // The change is reported only after the store call returns, because an IOException from
        // save skips the next line and reaches the caller's catch.
        store.save(site.id(), parseEntry(site, entryId, params), parseBodies(site, params));
        changes.changed(site.id(), BlogContentSource.KEY, entryId);
    }

    /** Parse the metadata fields; the stored id is always {@code entryId} (the
     *  form can't rename an entry). */
    private static BlogEntry parseEntry(SiteView site, String entryId, MultiValueMap<String, String> params) {
        // perLang trims values and drops blank ones, so an emptied title field removes that
        // language's title.
        Map<String, String> title = perLang(site, params, "title_");
        Map<String, String> description = perLang(site, params, "description_");
        Map<String, String> slugs = perLang(site, params, "slug_");
        // A language is listed when its locales_<lang> checkbox is present at all; the submitted
        // value is ignored. Order follows the site locales.
        List<String> locales = new ArrayList<>();
        for (Locale locale : site.locales()) {
            if (params.containsKey("locales_" + locale.getLanguage())) {
                locales.add(locale.getLanguage());
            }
        }
        // The default locale's slug becomes the base slug (entry.slug) rather
        // than a localized one.
        String defaultLang = site.defaultLocale().getLanguage();
        // Example: default "en", slug_en "hello", slug_es "hola" gives slug "hello" and
        // localizedSlugs {es: hola}. A blank default slug leaves slug null, so the id becomes the
        // effective slug.
        String slug = slugs.remove(defaultLang);
        // published is true whenever the parameter is present. updatedAt is null, and the
        // BlogEntry constructor turns blank customPath, publishedOn and author into null.
        return new BlogEntry(entryId, title, description, locales, slug, slugs,
                first(params, "customPath"), params.containsKey("published"),
                first(params, "publishedOn"), first(params, "author"), null);
    }

    /** One body per site locale, as submitted in {@code body_<lang>}. */
    private static Map<String, String> parseBodies(SiteView site, MultiValueMap<String, String> params) {
        Map<String, String> bodies = new LinkedHashMap<>();
        for (Locale locale : site.locales()) {
            String lang = locale.getLanguage();
            // Values are stored untrimmed, and a missing field stores null for that language.
            bodies.put(lang, first(params, "body_" + lang));
        }
        return bodies;
    }

    /** Slug fields must match {@link #SAFE_SLUG}; a custom path must be
     *  absolute, free of {@code |} and {@code :}, and servable per the
     *  catalog. Failures throw {@link IllegalArgumentException} naming the
     *  field. */
    private void validateForm(SiteView site, MultiValueMap<String, String> params) {
        // Only the slug fields of site locales are checked, and each is trimmed before matching.
        // SAFE_SLUG accepts 1 to 100 lowercase letters, digits and inner hyphens, so "my-post"
        // passes while "-post" and "My-Post" fail. Blank slugs are allowed.
        for (Locale locale : site.locales()) {
            String slug = first(params, "slug_" + locale.getLanguage());
            if (slug != null && !slug.isBlank() && !SAFE_SLUG.matcher(slug.trim()).matches()) {
                throw new IllegalArgumentException("slug (" + locale.getLanguage() + ")");
            }
        }
        String customPath = first(params, "customPath");
        if (customPath != null && !customPath.isBlank()) {
            String p = customPath.trim();
            // The path must start with "/", e.g. "about" fails. "|" is barred because the content
            // source keys its path index as path + "|" + lang. The catalog must also report the
            // path as servable for this site.
            if (!p.startsWith("/") || p.contains("|") || p.contains(":") || !catalog.servablePath(site.id(), p)) {
                throw new IllegalArgumentException("customPath");
            }
        }
    }

    private void editorModel(Model model, SiteView site, BlogEntry entry,
                             Map<String, String> bodies, boolean creating) {
        // Pages already sitting at this entry's public path in each locale;
        // shown as a warning only, the save is not refused.
        List<String> shadowedBy = new ArrayList<>();
        // On create there is no stored entry to compare against yet, so shadowedBy stays empty.
        if (!creating) {
            for (Locale locale : site.locales()) {
                String lang = locale.getLanguage();
                // Uses the language-aware path, so a localized slug is checked in its own locale.
                // A hit is shown as the page slug with its language, e.g. "about (en)".
                String path = source.publicPath(site.id(), entry, lang);
                catalog.pageAt(site.id(), path, locale)
                        .ifPresent(slug -> shadowedBy.add(slug + " (" + lang + ")"));
            }
        }
        // Posting to /{id} routes the form to update; the create form posts to /create.
        model.addAttribute("formAction", creating
                ? "/__admin/blog/create" : "/__admin/blog/" + entry.id());
        model.addAttribute("entry", entry);
        model.addAttribute("bodies", bodies);
        model.addAttribute("creating", creating);
        model.addAttribute("shadowedBy", shadowedBy);
        // Language codes the template uses to build the per-language title_, slug_, body_ and
        // locales_ fields.
        model.addAttribute("siteLocaleTags", site.locales().stream()
                .map(Locale::getLanguage).toList());
        model.addAttribute("defaultLocaleTag", site.defaultLocale().getLanguage());
        model.addAttribute("pageTitleKey", "blog.admin.title");
        model.addAttribute("contentTemplate", "__plugin__/blog/admin-edit");
    }

    /**
     * Gathers prefix+lang fields for each site locale into a language-keyed map, trimmed, with
     * blank or missing values left out.
     */
    private static Map<String, String> perLang(SiteView site, MultiValueMap<String, String> params,
                                               String prefix) {
        Map<String, String> values = new LinkedHashMap<>();
        for (Locale locale : site.locales()) {
            String lang = locale.getLanguage();
            String value = first(params, prefix + lang);
            if (value != null && !value.isBlank()) {
                values.put(lang, value.trim());
            }
        }
        return values;
    }

    /**
     * Only the first submitted value counts; repeats are ignored. Returns null when the field is
     * absent or has no values.
     */
    private static String first(MultiValueMap<String, String> params, String name) {
        List<String> values = params.get(name);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    /**
     * Fails with 400 when the request has no bound site, so no handler ever runs without a site
     * id.
     */
    private SiteView boundTenancy() {
        return request.site()
                .orElseThrow(() -> new ResponseStatusException(HttpStatus.BAD_REQUEST, "no bound tenancy"));
    }
}
