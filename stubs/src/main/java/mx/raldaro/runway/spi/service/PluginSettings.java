/* Stand-in for the host's SPI (the real host is not to be had): only the members the blog plugin calls. */
package mx.raldaro.runway.spi.service;

import mx.raldaro.runway.spi.model.SettingsView;

/** A plugin's settings block, per site. */
public interface PluginSettings {

    SettingsView site(String siteId);
}
