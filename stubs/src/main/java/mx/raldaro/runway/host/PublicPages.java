/* Stand-in host (the real CMS host is not to be had): the public route that serves content sources' pages. */
package mx.raldaro.runway.host;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import jakarta.servlet.http.HttpServletRequest;

import mx.raldaro.runway.spi.ContentSource;
import mx.raldaro.runway.spi.model.ContentRef;
import mx.raldaro.runway.spi.model.SiteView;
import mx.raldaro.runway.spi.service.RequestContext;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.server.ResponseStatusException;

/** Every other GET path: the first content source that resolves it gives the page. */
@Controller
public class PublicPages {

    private final RequestContext request;
    private final List<ContentSource> sources;

    public PublicPages(RequestContext request, List<ContentSource> sources) {
        this.request = request;
        this.sources = sources;
    }

    @GetMapping("/**")
    public String page(HttpServletRequest http, @RequestParam(name = "lang", required = false) String lang,
                       Model model) {
        SiteView site = request.site().orElseThrow(() -> new ResponseStatusException(HttpStatus.NOT_FOUND));
        Locale locale = language(site, lang, http.getHeader("Accept-Language"));
        for (ContentSource source : sources) {
            Optional<ContentRef> ref = source.resolve(site, http.getRequestURI(), locale);
            if (ref.isPresent()) {
                model.addAttribute("lang", locale.getLanguage());
                model.addAttribute("title", ref.get().title().getOrDefault(locale.getLanguage(), ref.get().id()));
                model.addAttribute("body", source.body(site, ref.get().id(), locale));
                model.addAttribute("template", ref.get().bodyTemplate());
                return "host/page";
            }
        }
        throw new ResponseStatusException(HttpStatus.NOT_FOUND);
    }

    /** {@code ?lang=}, else Accept-Language, among the site's locales; else the site's default. */
    private static Locale language(SiteView site, String lang, String accept) {
        List<String> wanted = new ArrayList<>();
        if (lang != null) {
            wanted.add(lang);
        }
        if (accept != null) {
            Locale.LanguageRange.parse(accept).forEach(range ->
                    wanted.add(Locale.forLanguageTag(range.getRange()).getLanguage()));
        }
        for (String language : wanted) {
            for (Locale locale : site.locales()) {
                if (locale.getLanguage().equals(language)) {
                    return locale;
                }
            }
        }
        return site.defaultLocale();
    }
}
