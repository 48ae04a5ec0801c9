/*
 * Builds the blog plugin's beans from host services. BlogStore sits on the site files,
 * BlogContentSource on that store plus settings and the catalog, and BlogAdminController on both.
 * The controller and the content source therefore share one store instance. With
 * proxyBeanMethods=false, dependencies arrive only as method parameters.
 */
package mx.raldaro.blog;

import mx.raldaro.runway.spi.service.ContentCatalogView;
import mx.raldaro.runway.spi.service.ContentChanges;
import mx.raldaro.runway.spi.service.Messages;
import mx.raldaro.runway.spi.service.PluginSettings;
import mx.raldaro.runway.spi.service.PluginSiteFiles;
import mx.raldaro.runway.spi.service.RequestContext;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * The blog plugin's beans: the entry store, the content source and the
 * console screens, all built from host-provided SPI services.
 */
@Configuration(proxyBeanMethods = false)
public class BlogConfig {

    /** Entry storage over the host's site files. */
    @Bean
    public BlogStore blogStore(PluginSiteFiles files) {
        return new BlogStore(files);
    }

    /** The blog's content source. */
    @Bean
    public BlogContentSource blogContentSource(BlogStore blogStore, PluginSettings settings,
                                               ContentCatalogView catalog) {
        return new BlogContentSource(blogStore, settings, catalog);
    }

    /** The console screens. */
    @Bean
    public BlogAdminController blogAdminController(RequestContext request, BlogStore blogStore,
                                                   BlogContentSource blogContentSource,
                                                   ContentCatalogView catalog,
                                                   ContentChanges changes,
                                                   Messages messages) {
        // The content source passed here is the same instance the host uses for resolving, so the
        // controller's paths follow the same settings.
        return new BlogAdminController(request, blogStore, blogContentSource, catalog, changes, messages);
    }
}
