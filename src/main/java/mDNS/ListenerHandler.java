package mDNS;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Asks JmDNS to resolve each service that is announced, so that its address and properties are
 * known when EthScanner lists the services.
 */
public class ListenerHandler implements ServiceListener {
    private static final Logger LOGGER = LoggerFactory.getLogger(ListenerHandler.class);

    private final JmDNS jmdns;

    public ListenerHandler(JmDNS jmdns) {
        this.jmdns = jmdns;
    }

    @Override
    public void serviceAdded(ServiceEvent event) {
        LOGGER.debug("mDNS service added: " + event.getName());
        // Without this request the service would only be announced, and EthScanner would list it
        // with no address or properties.
        jmdns.requestServiceInfo(event.getType(), event.getName());
    }

    @Override
    public void serviceRemoved(ServiceEvent event) {
        // Removal is only logged; no listed service is dropped here.
        LOGGER.debug("mDNS service removed: " + event.getName());
    }

    @Override
    public void serviceResolved(ServiceEvent event) {
        LOGGER.debug("mDNS service resolved: " + event.getInfo());
    }
}
