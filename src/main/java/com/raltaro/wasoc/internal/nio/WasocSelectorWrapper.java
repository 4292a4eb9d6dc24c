package com.raltaro.wasoc.internal.nio;

import java.io.Closeable;
import java.io.IOException;
import java.nio.channels.Selector;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * a wrapper for the {@link Selector} used inside the {@link NioSocketWorker}, which allows to renew the inner selector and notifies registered listeners about it.
 */
public class WasocSelectorWrapper implements Closeable {

    /**
     * Logs under the NioSocketWorker logger, so renewals show up in the worker's log output.
     */
    private static final Logger log = LoggerFactory.getLogger(NioSocketWorker.class);

    private Selector selector;

    public static WasocSelectorWrapper create() throws IOException {
        return new WasocSelectorWrapper();
    }

    /**
     * a list of listeners, which are informed, when the selector gets recreated.
     */
    private final List<SelectorRenewListener> renewListenerList = new ArrayList<>();

    private WasocSelectorWrapper() throws IOException {
        // The first renew opens the initial selector; the listener list is still empty here, so
        // nobody is notified.
        renew();
    }

    /**
     * add a new renew listener
     *
     * @param listener
     * @return
     */
    public WasocSelectorWrapper addRenewListener(SelectorRenewListener listener) {
        this.renewListenerList.add(listener);
        return this;
    }

    /**
     * remove a registered  renew listener
     *
     * @param listener
     * @return
     */
    public WasocSelectorWrapper removeRenewListener(SelectorRenewListener listener) {
        this.renewListenerList.remove(listener);
        return this;
    }

    /**
     * renew the inner selector and close the old one (if any)
     */
    public void renew() throws IOException {
        // The old selector is closed before the new one opens, which deregisters every channel;
        // listeners must register them again on newSelector.
        Selector oldSelector = this.selector;
        if (oldSelector != null) {
            // If close throws, no new selector is opened and this.selector still refers to the
            // closed one.
            oldSelector.close();
        }

        this.selector = Selector.open();
        log.info("renew selector and notify {} listeners: {}", this.renewListenerList.size(), this.renewListenerList);
        for (SelectorRenewListener renewListener : this.renewListenerList) {
            // oldSelector is null only during construction, and it is already closed when passed
            // in.
            renewListener.onSelectorRenew(oldSelector, this.selector);
        }
    }

    @Override
    public void close() throws IOException {
        if (this.selector != null) {
            this.selector.close();
        }
        // getSelector returns null after close, and toString shows "-NotInitialized-".
        this.selector = null;
    }

    public Selector getSelector() {
        return this.selector;
    }

    @Override
    public String toString() {
        return this.selector != null ? this.selector.toString() : "-NotInitialized-";
    }

    public interface SelectorRenewListener {

        /**
         * called, when the latest Selector renewal was done
         *
         * @param oldSelector
         * @param newSelector
         */
        void onSelectorRenew(Selector oldSelector, Selector newSelector);
    }

}
