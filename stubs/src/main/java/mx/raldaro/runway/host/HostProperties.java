/* Stand-in host (the real CMS host is not to be had): its config, the sites it serves and the users who sign in. */
package mx.raldaro.runway.host;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import mx.raldaro.runway.spi.model.SiteView;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.bind.DefaultValue;

/** The {@code host} block of the application config. */
@ConfigurationProperties("host")
public record HostProperties(@DefaultValue("data/") String dataDir, @DefaultValue List<User> users,
                             @DefaultValue Map<String, Site> sites) {

    /** A user who signs in, with the authorities (permissions) held. */
    public record User(String name, String password, @DefaultValue List<String> authorities) {
    }

    /**
     * A site: the host name that binds a request to it, its locales (the first is the default), its
     * {@code blog} settings block and its host pages (page slug to path).
     */
    public record Site(String host, List<String> locales, @DefaultValue Map<String, String> blog,
                       @DefaultValue Map<String, String> pages) {

        SiteView view(String id) {
            List<Locale> all = locales.stream().map(Locale::forLanguageTag).toList();
            return new SiteView(id, all, all.get(0));
        }
    }

    Optional<Site> site(String siteId) {
        return Optional.ofNullable(sites.get(siteId));
    }
}
