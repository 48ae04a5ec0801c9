/*
 * Stand-in host (the real CMS host is not to be had): a plain Spring Boot program that loads the blog
 * plugin through BlogConfig and supplies the host services it needs, over a data folder and the
 * application config, with sign-in through Spring Security.
 */
package mx.raldaro.runway.host;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import mx.raldaro.blog.BlogConfig;
import mx.raldaro.runway.spi.model.CatalogChange;
import mx.raldaro.runway.spi.model.SettingsView;
import mx.raldaro.runway.spi.service.ContentCatalogView;
import mx.raldaro.runway.spi.service.ContentChanges;
import mx.raldaro.runway.spi.service.Messages;
import mx.raldaro.runway.spi.service.PluginSettings;
import mx.raldaro.runway.spi.service.PluginSiteFiles;
import mx.raldaro.runway.spi.service.RequestContext;
import mx.raldaro.runway.spi.service.SiteEventListener;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.MessageSource;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.security.config.Customizer;
import org.springframework.security.config.annotation.method.configuration.EnableMethodSecurity;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.provisioning.InMemoryUserDetailsManager;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/** Starts the stand-in host with the blog plugin loaded. */
@SpringBootApplication
@Import(BlogConfig.class)
@EnableMethodSecurity
@EnableConfigurationProperties(HostProperties.class)
public class StandInHost {

    public static void main(String[] args) {
        SpringApplication.run(StandInHost.class, args);
    }

    @Bean
    public PluginSiteFiles pluginSiteFiles(HostProperties host) {
        return new DataFolderFiles(Path.of(host.dataDir()));
    }

    /** The site's {@code blog} block of the config. */
    @Bean
    public PluginSettings pluginSettings(HostProperties host) {
        return siteId -> {
            Map<String, String> block = host.site(siteId).map(HostProperties.Site::blog).orElse(Map.of());
            return new SettingsView() {
                @Override
                public boolean bool(String key, boolean fallback) {
                    String value = block.get(key);
                    return value == null ? fallback : Boolean.parseBoolean(value.trim());
                }

                @Override
                public String string(String key, String fallback) {
                    return block.getOrDefault(key, fallback);
                }
            };
        };
    }

    /** Paths the host could serve, and the host pages of the config. */
    @Bean
    public ContentCatalogView contentCatalogView(HostProperties host) {
        return new ContentCatalogView() {
            @Override
            public boolean servablePath(String siteId, String path) {
                return path.startsWith("/") && !path.startsWith("/__")
                        && Arrays.stream(path.substring(1).split("/", -1))
                        .noneMatch(s -> s.isEmpty() || s.equals(".") || s.equals(".."));
            }

            @Override
            public Optional<String> pageAt(String siteId, String path, Locale locale) {
                return host.site(siteId).flatMap(site -> site.pages().entrySet().stream()
                        .filter(page -> page.getValue().equals(path)).map(Map.Entry::getKey).findFirst());
            }
        };
    }

    /** Hands every report to each listener as a content change of the catalog. */
    @Bean
    public ContentChanges contentChanges(ObjectProvider<SiteEventListener> listeners) {
        return (siteId, sourceKey, id) -> {
            CatalogChange change = new CatalogChange(siteId, CatalogChange.Cause.CONTENT, sourceKey);
            listeners.orderedStream().forEach(listener -> listener.onCatalogChanged(change));
        };
    }

    @Bean
    public Messages messages(MessageSource source) {
        return (key, fallback, args) -> source.getMessage(key, args, fallback, LocaleContextHolder.getLocale());
    }

    /** The configured site whose host name is the request's. */
    @Bean
    public RequestContext requestContext(HostProperties host) {
        return () -> {
            if (!(RequestContextHolder.getRequestAttributes() instanceof ServletRequestAttributes attributes)) {
                return Optional.empty();
            }
            String name = attributes.getRequest().getServerName();
            return host.sites().entrySet().stream()
                    .filter(site -> name.equalsIgnoreCase(site.getValue().host()))
                    .findFirst().map(site -> site.getValue().view(site.getKey()));
        };
    }

    @Bean
    public Authz authz() {
        return new Authz();
    }

    /** Answers {@code @authz.may(permission)}: the signed-in user holds that authority. */
    public static class Authz {

        public boolean may(String permission) {
            Authentication user = SecurityContextHolder.getContext().getAuthentication();
            return user != null && user.getAuthorities().stream()
                    .anyMatch(held -> held.getAuthority().equals(permission));
        }
    }

    @Bean
    public SecurityFilterChain security(HttpSecurity http) throws Exception {
        return http.authorizeHttpRequests(requests -> requests
                        .requestMatchers("/__admin/**").authenticated()
                        .anyRequest().permitAll())
                .formLogin(Customizer.withDefaults())
                .build();
    }

    @Bean
    public UserDetailsService users(HostProperties host) {
        return new InMemoryUserDetailsManager(host.users().stream()
                .map(user -> User.withUsername(user.name()).password(user.password())
                        .authorities(user.authorities().toArray(String[]::new)).build())
                .toList());
    }
}
