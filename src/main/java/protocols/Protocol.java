/*
 * Contract for a radio programming protocol. Callers hand it a link and document storage to write,
 * write keys, read or restore defaults, and get progress through a listener. Stop, isStopped and
 * getLastResult let them halt a run and inspect it.
 */
package protocols;

import gen.configurations.DocumentsStorage;

import java.io.IOException;

import belrivio.PhyLinkProvider;

public interface Protocol extends AutoCloseable {
    /**
     * As an IOException, it passes through the same throws clauses as link failures.
     */
    class FeatureNotSupportedException extends IOException {
        public FeatureNotSupportedException(String msg) {
            super(msg);
        }
    }

    interface ProgressListener
    {
        /**
         * Sentinel progress value that marks completion.
         */
        double COMPLETED = 100000.0;
        void new_progress(double progress);
        void set_msg(String msg);
    }

    void start_write(PhyLinkProvider phy_link, DocumentsStorage conf, ProgressListener listener);
    void start_write_keys(PhyLinkProvider phy_link, DocumentsStorage conf, ProgressListener listener);
    void start_read(PhyLinkProvider phy_link, DocumentsStorage conf, ProgressListener listener);
    void restore_default(PhyLinkProvider phy_link, ProgressListener listener);
    void stop();
    boolean isStopped();
    int getLastResult();
}
