/*
 * Checks what BlogContentSource gives for entries written with the BlogStore: enumerated refs,
 * paths resolved per language, rendered bodies and indexable text, shaped by each site's blog
 * settings from HostTest. Public pages are fetched through MockMvc, so the host's route, language
 * choice and template fragment are exercised too. The source keeps per-site caches, filled by
 * enumerate or resolve; a plain store.save is not seen until a change report for the source's key,
 * a settings change or a lifecycle event drops them.
 */
package mx.raldaro.blog;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.time.Instant;
import java.util.List;
import java.util.Map;

import mx.raldaro.runway.spi.model.ContentBody;
import mx.raldaro.runway.spi.model.ContentRef;
import mx.raldaro.runway.spi.model.SettingsChange;
import mx.raldaro.runway.spi.model.SiteLifecycleEvent;
import mx.raldaro.runway.spi.model.SiteView;
import mx.raldaro.runway.spi.service.ContentChanges;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class BlogContentSourceTest extends HostTest {

    /**
     * The host's change reporter; a report reaches the source as a catalog change carrying the
     * source key.
     */
    @Autowired
    ContentChanges changes;

    @Test
    void enumerateGivesThePublishedEntriesAsTheSettingsShapeThem() throws Exception {
        // A published entry with a custom path and a Spanish slug, next to an unpublished draft
        // with empty maps and no date.
        store.save("main", entry("custom", null, Map.of("es", "hola"), "/custom", "2026-03-01"), null);
        store.save("main", new BlogEntry("draft", Map.of(), Map.of(), List.of(), null, Map.of(), null, false,
                null, null, null), null);
        // The custom path becomes the main path, Spanish gets its own from the slug under /blog,
        // the date becomes midnight UTC, and the template is the default entry-classic.
        ContentRef ref = source.enumerate(MAIN).get(0);
        assertThat(source.enumerate(MAIN)).hasSize(1);
        assertThat(ref.path()).isEqualTo("/custom");
        assertThat(ref.localizedPaths()).containsExactly(Map.entry("es", "/blog/hola"));
        assertThat(ref.publishedAt()).isEqualTo(Instant.parse("2026-03-01T00:00:00Z"));
        assertThat(ref.bodyTemplate()).isEqualTo("__plugin__/blog/entry-classic");
        assertThat(ref.author()).isEqualTo("Ana");

        // The off site has blog.enabled=false, so even a published entry stored there is not
        // enumerated.
        store.save("off", entry("hidden", null, Map.of(), null, null), null);
        assertThat(source.enumerate(new SiteView("off", List.of(EN), EN))).isEmpty();
    }

    @Test
    void thePublicPageOfAPathIsServedInItsLanguage() throws Exception {
        store.save("main", entry("hello", null, Map.of("es", "hola"), null, "2026-03-01"),
                Map.of("en", "Hi *there*", "es", "Hola"));
        // No language is asked for, so the default English is used; with no English slug the path
        // is /blog/hello.
        mvc.perform(get("/blog/hello")).andExpect(status().isOk())
                .andExpect(content().string(containsString("<h1>Title hello</h1>")))
                .andExpect(content().string(containsString("<em>there</em>")))
                .andExpect(content().string(containsString("2026-03-01")))
                .andExpect(content().string(containsString("by Ana")));
        mvc.perform(get("/blog/hola").header("Accept-Language", "es")).andExpect(status().isOk())
                .andExpect(content().string(containsString("<p>Hola</p>")));
        // hola is only the Spanish path, so asking for English there gives 404: paths resolve per
        // language.
        mvc.perform(get("/blog/hola?lang=en")).andExpect(status().isNotFound());
    }

    @Test
    void bodyRendersTheLanguagesMarkdownWithDateAndAuthor() throws Exception {
        store.save("main", entry("hello", null, Map.of(), null, "2026-03-01"), Map.of("en", "Hi *there*"));
        ContentBody body = source.body(MAIN, "hello", EN);
        // The attributes come in this order, date first, then author.
        assertThat(body.html()).isEqualTo("<p>Hi <em>there</em></p>\n");
        assertThat(body.attributes()).containsExactly(Map.entry("publishedOn", "2026-03-01"), Map.entry("author", "Ana"));
        // No Spanish body is stored, so Spanish gives the empty body, not the English one.
        assertThat(source.body(MAIN, "hello", ES)).isEqualTo(ContentBody.empty());
    }

    @Test
    void theSitesTemplateChoiceRendersThroughThatFragment() throws Exception {
        // news.test binds the news site, whose prefix is /news and template entry-minimal, so
        // slugless entry x is served at /news/x in that fragment.
        store.save("news", entry("x", null, Map.of(), null, null), Map.of("en", "Short"));
        mvc.perform(get("http://news.test/news/x")).andExpect(status().isOk())
                .andExpect(content().string(containsString("class=\"entry-minimal\"")));
    }

    @Test
    void indexableTextIsTheHtmlOfThatLanguagesBody() throws Exception {
        store.save("main", entry("hello", null, Map.of(), null, null), Map.of("es", "# Hola"));
        // The text is the rendered HTML, not the Markdown; a language without a body gives an
        // empty string.
        assertThat(source.indexableText(MAIN, "hello", ES)).isEqualTo("<h1>Hola</h1>\n");
        assertThat(source.indexableText(MAIN, "hello", EN)).isEmpty();
    }

    @Test
    void consoleWritesSettingsChangesAndLifecycleEventsDropTheCaches() throws Exception {
        // Fills the cache, so the save after it goes unseen until the change report.
        source.enumerate(MAIN);
        store.save("main", entry("one", null, Map.of(), null, null), null);
        assertThat(source.enumerate(MAIN)).isEmpty();
        changes.changed("main", BlogContentSource.KEY, "one");
        assertThat(source.resolve(MAIN, "/blog/one", EN)).isPresent();

        store.save("main", entry("two", null, Map.of(), null, null), null);
        // Settings changes and lifecycle events drop the cache as well; the last enumerate counts
        // all three entries.
        source.onSettingsChanged(new SettingsChange("main"));
        assertThat(source.resolve(MAIN, "/blog/two", EN)).isPresent();

        store.save("main", entry("three", null, Map.of(), null, null), null);
        source.onSiteLifecycle(new SiteLifecycleEvent("main"));
        assertThat(source.enumerate(MAIN)).hasSize(3);
    }

    @Test
    void aCatalogChangeOfAnotherSourceLeavesTheCaches() {
        // resolve fills both the refs and the path index; a report under the pages key belongs to
        // another source, so neither is dropped.
        source.resolve(MAIN, "/blog/one", EN);
        changes.changed("main", "pages", "about");
        assertThat(source.cachedRefs("main")).isNotNull();
        assertThat(source.cachedIndex("main")).isNotNull();
    }

    @Test
    void anExplicitClaimWinsAPathThatTwoEntriesShare() throws Exception {
        // first claims shared as its slug for every language and is newer; second claims it only
        // as its Spanish slug. In Spanish the localized claim wins despite the older date; in
        // English second sits at /blog/second.
        store.save("main", new BlogEntry("first", Map.of(), Map.of(), List.of(), "shared", Map.of(), null, true,
                "2026-02-01", null, null), null);
        store.save("main", new BlogEntry("second", Map.of(), Map.of(), List.of(), null, Map.of("es", "shared"),
                null, true, "2026-01-01", null, null), null);
        assertThat(source.resolve(MAIN, "/blog/shared", ES).orElseThrow().id()).isEqualTo("second");
        assertThat(source.resolve(MAIN, "/blog/shared", EN).orElseThrow().id()).isEqualTo("first");
    }

    @Test
    void settingsNormalizeThePrefixFallBackWhenUnservableAndPickTheTemplate() {
        // news// loses its extra slashes and gains a leading one. bad's /__x is not servable, so
        // /blog is used, and template minimal gives way to entry-classic. root's /// leaves no
        // prefix, putting x at /x.
        assertThat(source.settings("news")).isEqualTo(new BlogSettings(true, "/news", "entry-minimal"));
        assertThat(source.settings("bad")).isEqualTo(new BlogSettings(true, "/blog", "entry-classic"));
        assertThat(source.settings("root").pathFor("x")).isEqualTo("/x");
        assertThat(source.settings("off").enabled()).isFalse();
    }
}
