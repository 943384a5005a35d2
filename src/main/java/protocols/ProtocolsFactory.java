/*
 * Maps protocol strings to allocators and builds a new Protocol for each request. The registry
 * starts with DR and grows through registerProtocol. Unknown strings get a no-op protocol that
 * reports itself stopped with result 0.
 */
package protocols;

import gen.configurations.DocumentsStorage;
import gen.radio.RadioDescriptor;

import java.util.HashMap;
import java.util.Map;

import belrivio.PhyLinkProvider;

public class ProtocolsFactory {

    /**
     * Returns a new no-op instance on each call, so callers can drive it like a real protocol
     * without null checks.
     */
    private static Protocol getDummyProtocol(){
        return new Protocol() {
            @Override
            public void close() {
            }

            @Override
            public void start_write(PhyLinkProvider phy_link, DocumentsStorage conf, ProgressListener l) {
            }

            @Override
            public void start_write_keys(PhyLinkProvider phy_link, DocumentsStorage conf, ProgressListener l) {
            }

            @Override
            public void start_read(PhyLinkProvider phy_link, DocumentsStorage conf, ProgressListener l) {
            }

            @Override
            public void restore_default(PhyLinkProvider phy_link, ProgressListener l) {
            }

            @Override
            public void stop() {
            }

            @Override
            public boolean isStopped() {
                return true;
            }

            @Override
            public int getLastResult() {
                return 0;
            }
        };
    }

    private static Map<String, ProtocolAllocator> PROTOS = new HashMap<>();
    static {
        registerProtocol("DR", DRProtocol::new);
    }

    public static void registerProtocol(String key, ProtocolAllocator pa) {
        // Registering an existing key replaces its earlier allocator.
        PROTOS.put(key, pa);
    }

    public static Protocol getProtocol(RadioDescriptor descr){
        // The key must match exactly: "DR" yields a new DRProtocol, while "dr" or "RK" falls
        // through to the dummy.
        ProtocolAllocator pa = PROTOS.get(descr.getProtocolString());
        if (pa != null) {
            return pa.allocate();
        }
        return getDummyProtocol();
    }

    /**
     * A single abstract method, so a constructor reference such as DRProtocol::new is enough.
     */
    public interface ProtocolAllocator {
        Protocol allocate();
    }
}
