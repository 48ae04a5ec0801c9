/*
 * Drives the blog's admin routes under /__admin/blog through MockMvc, checking HTML, redirects and
 * flash attributes, then reads the BlogStore or BlogContentSource to see what was written. Entries
 * are placed with store.save rather than through the controller. HostTest empties the sites before
 * each test. Every POST carries csrf() because Spring Security rejects a POST without a token by
 * default.
 */
package mx.raldaro.blog;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.flash;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.matchesPattern;
import static org.hamcrest.Matchers.not;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.springframework.security.test.context.support.WithUserDetails;

/**
 * Each test runs as the user editor, loaded through the application's UserDetailsService so its
 * configured authorities apply; the 403 test switches to reader.
 */
@WithUserDetails("editor")
class BlogAdminControllerTest extends HostTest {

    @Test
    void listShowsEntriesNewestFirstWithTheirPublicPath() throws Exception {
        // The older entry has no slug and an earlier date, the newer one slug fresh and a later
        // date, so the list must sort newest first and show slug-based and id-based paths.
        store.save("main", entry("older", null, Map.of(), null, "2026-01-01"), null);
        store.save("main", entry("newer", "fresh", Map.of(), null, "2026-02-01"), null);
        // (?s) lets the dot cross line breaks, so the pattern only checks that /blog/fresh comes
        // before /blog/older anywhere in the page.
        mvc.perform(get("/__admin/blog")).andExpect(status().isOk())
                .andExpect(content().string(matchesPattern("(?s).*/blog/fresh.*/blog/older.*")))
                .andExpect(content().string(not(containsString("disabled"))));
        // An absolute URL sets the server name, which the host maps to the off site, where
        // blog.enabled=false; its list carries the notice that the main page must lack.
        mvc.perform(get("http://off.test/__admin/blog"))
                .andExpect(content().string(containsString("The blog is disabled")));
    }

    @Test
    void newFormPostsToCreate() throws Exception {
        mvc.perform(get("/__admin/blog/new")).andExpect(status().isOk())
                .andExpect(content().string(containsString("action=\"/__admin/blog/create\"")))
                .andExpect(content().string(containsString("name=\"body_es\"")));
    }

    @Test
    void createTrimsAndLowerCasesTheIdThenRedirectsToEdit() throws Exception {
        // The id arrives padded and mixed-case, yet the stored key, the redirect and the flash all
        // use my-post. Fields carry a _<language> suffix.
        mvc.perform(post("/__admin/blog/create").with(csrf()).param("id", " My-Post ")
                        .param("title_en", "Hello").param("slug_es", "hola").param("body_en", "Hi *there*"))
                .andExpect(redirectedUrl("/__admin/blog/my-post/edit"))
                .andExpect(flash().attribute("flash", "Entry created."));
        BlogEntry saved = store.read("main", "my-post").orElseThrow();
        assertThat(saved.title()).containsEntry("en", "Hello");
        assertThat(saved.localizedSlugs()).containsEntry("es", "hola");
        assertThat(store.readBody("main", "my-post", "en")).isEqualTo("Hi *there*");
    }

    /**
     * With '|' as delimiter an empty column arrives as null, sent below as an empty field. The
     * cases are an id still invalid after lower-casing, the reserved id new, an id this test saves
     * first, an English slug with a space and capitals, and a custom path without a leading slash.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
            "Bad_Id | | | invalid blog entry id",
            "new | | | That id is reserved",
            "taken | | | An entry with that id already exists.",
            "fresh | Bad Slug | | Some fields are invalid: slug (en)",
            "fresh | | about | Some fields are invalid: customPath"})
    void createErrorsReRenderTheFormWithWhatWasTyped(String id, String slug, String customPath, String error)
            throws Exception {
        store.save("main", entry("taken", null, Map.of(), null, null), null);
        mvc.perform(post("/__admin/blog/create").with(csrf()).param("id", id).param("title_en", "Typed")
                        .param("slug_en", slug == null ? "" : slug).param("customPath", customPath == null ? "" : customPath))
                .andExpect(status().isOk())
                .andExpect(content().string(containsString(error.replace("'", "&#39;"))))
                .andExpect(content().string(containsString("value=\"Typed\"")))
                .andExpect(content().string(containsString("value=\"" + id.toLowerCase() + "\"")));
        // For the last two cases, whose id is fresh, this proves a failed validation writes
        // nothing.
        assertThat(store.read("main", "fresh")).isEmpty();
    }

    @Test
    void editFormShowsEachLanguageAndWarnsOfHostPagesAtItsPaths() throws Exception {
        // A custom path and no localized slugs put both languages at /about, so the form warns
        // once per language.
        store.save("main", entry("page", null, Map.of(), "/about", null), Map.of("en", "English body", "es", "Cuerpo"));
        mvc.perform(get("/__admin/blog/page/edit")).andExpect(status().isOk())
                .andExpect(content().string(containsString("English body")))
                .andExpect(content().string(containsString("Cuerpo")))
                .andExpect(content().string(containsString("value=\"Título page\"")))
                .andExpect(content().string(containsString("about (en)")))
                .andExpect(content().string(containsString("about (es)")));
    }

    @Test
    void unknownIdsAre404() throws Exception {
        mvc.perform(get("/__admin/blog/nope/edit")).andExpect(status().isNotFound());
        mvc.perform(post("/__admin/blog/nope").with(csrf())).andExpect(status().isNotFound());
        mvc.perform(post("/__admin/blog/nope/publish").with(csrf())).andExpect(status().isNotFound());
    }

    @Test
    void updateSavesOrFlashesTheError() throws Exception {
        store.save("main", entry("post", null, Map.of(), null, null), null);
        // Fills the source's cache first; the check below then shows the update drops it, which a
        // bare store.save would not.
        source.enumerate(MAIN);
        // published=on keeps the entry listed by enumerate.
        mvc.perform(post("/__admin/blog/post").with(csrf()).param("title_en", "New title").param("published", "on"))
                .andExpect(redirectedUrl("/__admin/blog/post/edit"))
                .andExpect(flash().attribute("flash", "Saved."));
        // containsExactly shows the title map is replaced by the submitted fields: the helper's
        // Spanish title is gone.
        assertThat(source.enumerate(MAIN).get(0).title()).containsExactly(Map.entry("en", "New title"));
        // A bad Spanish slug redirects with an error flash, and the title is still New title, so
        // not even the valid field of this request was written.
        mvc.perform(post("/__admin/blog/post").with(csrf()).param("title_en", "Lost").param("slug_es", "-bad"))
                .andExpect(flash().attribute("error", "Some fields are invalid: slug (es)"));
        assertThat(store.read("main", "post").orElseThrow().title()).containsEntry("en", "New title");
    }

    @Test
    void publishTogglesTheFlag() throws Exception {
        store.save("main", entry("post", null, Map.of(), null, null), null);
        assertThat(source.enumerate(MAIN)).hasSize(1);
        // The helper's entries start published, so the first toggle removes the entry from
        // enumerate and the second restores it.
        mvc.perform(post("/__admin/blog/post/publish").with(csrf()))
                .andExpect(redirectedUrl("/__admin/blog")).andExpect(flash().attribute("flash", "Entry unpublished."));
        assertThat(source.enumerate(MAIN)).isEmpty();
        mvc.perform(post("/__admin/blog/post/publish").with(csrf()))
                .andExpect(flash().attribute("flash", "Entry published."));
        assertThat(source.enumerate(MAIN)).hasSize(1);
    }

    @Test
    void deleteRemovesTheEntryAndItsBodies() throws Exception {
        store.save("main", entry("post", null, Map.of(), null, null), Map.of("en", "Body"));
        assertThat(source.resolve(MAIN, "/blog/post", EN)).isPresent();
        mvc.perform(post("/__admin/blog/post/delete").with(csrf()))
                .andExpect(redirectedUrl("/__admin/blog")).andExpect(flash().attribute("flash", "Entry deleted."));
        assertThat(source.resolve(MAIN, "/blog/post", EN)).isEmpty();
        // Entries live under <site>/blog/entries/<id> in the data folder; the whole folder, bodies
        // included, must be gone.
        assertThat(DATA.resolve("main/blog/entries/post")).doesNotExist();
    }

    @Test
    @WithUserDetails("reader")
    void aUserWithoutThePermissionGets403() throws Exception {
        // reader is refused both the list and a create, and no entry x exists afterwards.
        mvc.perform(get("/__admin/blog")).andExpect(status().isForbidden());
        mvc.perform(post("/__admin/blog/create").with(csrf()).param("id", "x")).andExpect(status().isForbidden());
        assertThat(store.read("main", "x")).isEmpty();
    }

    @Test
    void aHostNameThatBindsNoSiteGets400() throws Exception {
        // nowhere.test matches no configured site's host, and the admin pages answer 400.
        mvc.perform(get("http://nowhere.test/__admin/blog")).andExpect(status().isBadRequest());
    }
}
