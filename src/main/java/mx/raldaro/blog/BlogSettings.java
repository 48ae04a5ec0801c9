/*
 * Resolves a site's blog plugin block into an immutable record of enabled flag, normalized URL
 * prefix and one of two body templates, then derives entry paths and the template fragment name
 * from it. The factory reads the site view, normalizes the prefix, collapses any template value to
 * one of the two known ones, and then asks the catalog whether a sample entry path under that
 * prefix is servable before accepting it. The probe and the public entry paths both go through the
 * same join, so the tested path has the same shape as real ones.
 */
package mx.raldaro.blog;

import mx.raldaro.runway.spi.model.SettingsView;
import mx.raldaro.runway.spi.service.ContentCatalogView;
import mx.raldaro.runway.spi.service.PluginSettings;

/**
 * The per-site blog configuration resolved from the {@code blog} {@link PluginSettings} block.
 * Keys: {@code enabled} (bool, default {@code true}), {@code prefix} (the public URL base,
 * default {@code /blog}) and {@code template} ({@code entry-classic} / {@code entry-minimal}).
 *
 * <p>A {@code prefix} whose entry paths the content catalog does not consider servable falls
 * back to the default.
 */
public record BlogSettings(boolean enabled, String prefix, String template) {

    /** The plugin id this block is stored under. */
    public static final String PLUGIN_ID = "blog";

    static final String DEFAULT_PREFIX = "/blog";
    static final String DEFAULT_TEMPLATE = "entry-classic";
    static final String MINIMAL_TEMPLATE = "entry-minimal";

    /** Resolves the blog settings for a site. */
    public static BlogSettings of(PluginSettings settings, ContentCatalogView catalog, String siteId) {
        SettingsView view = settings.site(siteId);
        boolean enabled = view.bool("enabled", true);
        String prefix = normalizePrefix(view.string("prefix", DEFAULT_PREFIX));
        // Any value other than the minimal template, including misspellings, resolves to the
        // classic template.
        String template = MINIMAL_TEMPLATE.equals(view.string("template", DEFAULT_TEMPLATE))
                ? MINIMAL_TEMPLATE : DEFAULT_TEMPLATE;
        // A prefix whose entry paths are not servable reverts to the default.
        if (!catalog.servablePath(siteId, join(prefix, "x"))) {
            // The probe uses the sample slug "x", so the check covers the shape of an entry path
            // rather than the prefix path itself.
            prefix = DEFAULT_PREFIX;
        }
        return new BlogSettings(enabled, prefix, template);
    }

    /** The body fragment the renderer must load: {@code __plugin__/blog/<template>}. */
    public String bodyTemplate() {
        return "__plugin__/blog/" + template;
    }

    /** The public path of one entry: {@code <prefix>/<id>}. */
    public String pathFor(String slug) {
        return join(prefix, slug);
    }

    /**
     * A root prefix is special-cased to avoid a double slash: prefix "/" with "x" gives "/x",
     * while "/news" with "x" gives "/news/x".
     */
    private static String join(String prefix, String slug) {
        return "/".equals(prefix) ? "/" + slug : prefix + "/" + slug;
    }

    /**
     * Trims spaces, forces a leading slash and strips trailing slashes while keeping a lone "/": "
     * news// " becomes "/news" and "///" becomes "/".
     */
    private static String normalizePrefix(String raw) {
        String p = raw.trim();
        if (!p.startsWith("/")) {
            p = "/" + p;
        }
        while (p.endsWith("/") && p.length() > 1) {
            p = p.substring(0, p.length() - 1);
        }
        return p;
    }
}
