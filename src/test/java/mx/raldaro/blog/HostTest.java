/*
 * Boots StandInHost with the blog plugin and extra sites off, news, bad and root set by
 * properties, and gives subclasses MockMvc, the store and the content source. Subclasses share one
 * data folder and, through Spring's test context cache, one application, so before each test the
 * entries of main, off and news are deleted and their caches dropped.
 */
package mx.raldaro.blog;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import mx.raldaro.runway.host.StandInHost;
import mx.raldaro.runway.spi.model.SiteLifecycleEvent;
import mx.raldaro.runway.spi.model.SiteView;

import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.webmvc.test.autoconfigure.AutoConfigureMockMvc;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;

/** The stand-in host with the plugin loaded, its data in a temporary folder, and a few more sites. */
@SpringBootTest(classes = StandInHost.class, properties = {
        "host.sites.off.host=off.test", "host.sites.off.locales=en", "host.sites.off.blog.enabled=false",
        "host.sites.news.host=news.test", "host.sites.news.locales=en",
        "host.sites.news.blog.prefix=news//", "host.sites.news.blog.template=entry-minimal",
        "host.sites.bad.blog.prefix=/__x", "host.sites.bad.blog.template=minimal",
        "host.sites.root.blog.prefix=///"})
@AutoConfigureMockMvc
abstract class HostTest {

    static final Locale EN = Locale.ENGLISH;
    static final Locale ES = Locale.forLanguageTag("es");
    // The main site as the source sees it, English first and default, passed straight to the
    // source outside any request.
    static final SiteView MAIN = new SiteView("main", List.of(EN, ES), EN);
    static final Path DATA;

    static {
        try {
            // Made in a static block because the static property source below needs the path
            // before the context starts.
            DATA = Files.createTempDirectory("blog-data");
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    @Autowired
    MockMvc mvc;
    @Autowired
    BlogStore store;
    @Autowired
    BlogContentSource source;

    @DynamicPropertySource
    static void dataFolder(DynamicPropertyRegistry registry) {
        // Binds HostProperties.dataDir, so the store writes under DATA and tests can inspect the
        // files.
        registry.add("host.data-dir", DATA::toString);
    }

    @BeforeEach
    void emptySites() throws IOException {
        for (String site : List.of("main", "off", "news")) {
            for (BlogEntry entry : store.list(site)) {
                store.delete(site, entry.id());
            }
            // Deleting through the store leaves the source's caches, so a lifecycle event drops
            // them.
            source.onSiteLifecycle(new SiteLifecycleEvent(site));
        }
    }

    /** A published entry in English and Spanish, with an English body. */
    static BlogEntry entry(String id, String slug, Map<String, String> localizedSlugs, String customPath,
                           String publishedOn) {
        // Titles are Title <id> in English and Título <id> in Spanish, which the page tests look
        // for.
        return new BlogEntry(id, Map.of("en", "Title " + id, "es", "Título " + id), Map.of(),
                List.of("en", "es"), slug, localizedSlugs, customPath, true, publishedOn, "Ana", null);
    }
}
