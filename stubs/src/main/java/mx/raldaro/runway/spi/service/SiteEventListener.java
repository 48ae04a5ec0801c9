/* Stand-in for the host's SPI (the real host is not to be had): only the members the blog plugin calls. */
package mx.raldaro.runway.spi.service;

import mx.raldaro.runway.spi.model.CatalogChange;
import mx.raldaro.runway.spi.model.SettingsChange;
import mx.raldaro.runway.spi.model.SiteLifecycleEvent;

/** Told of site lifecycle, settings and catalog changes. */
public interface SiteEventListener {

    enum Phase {
        SOURCE
    }

    Phase phase();

    void onSiteLifecycle(SiteLifecycleEvent event);

    void onSettingsChanged(SettingsChange change);

    void onCatalogChanged(CatalogChange change);
}
