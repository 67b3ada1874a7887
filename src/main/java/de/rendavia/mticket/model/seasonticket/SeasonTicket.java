/*
 * Mutable pair of a guid and a SeasonTicketConfig, exposed through plain getters and setters.
 * toString embeds the config's own toString, which serialises the config to JSON.
 */
package de.rendavia.mticket.model.seasonticket;

/**
 * Container object for SeasonTicket data passed through by the core server.
 */
public class SeasonTicket {
    private String guid;
    /**
     * Can be null until setConfig is called or JSON supplies it; toString then prints "null".
     */
    private SeasonTicketConfig config;

    public SeasonTicketConfig getConfig() {
        return config;
    }

    public String getGuid() {
        return guid;
    }

    public void setConfig(SeasonTicketConfig config) {
        this.config = config;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    @Override
    public String toString() {
        return "SeasonTicket{" +
                "guid='" + guid + '\'' +
                ", config=" + config +
                '}';
    }
}
