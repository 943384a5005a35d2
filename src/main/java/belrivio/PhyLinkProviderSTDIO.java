/*
 * Link provider over standard output: writes are echoed through PRINT.P with a timestamp, while
 * open, close and clear do nothing.
 */
package belrivio;

import java.io.IOException;

public class PhyLinkProviderSTDIO extends PhyLinkProvider {

    protected PhyLinkProviderSTDIO() {
    }

    @Override
    public void open(String path)  {
    }

    @Override
    public void close()  {
    }

    @Override
    public String read() {
        // Every read yields null, with or without a timeout.
        return null;
    }

    @Override
    public String read(int tmt_ms) throws IOException {
        return read();
    }

    @Override
    public PhyLinkProvider write(String cmd) {
        PRINT.P(cmd);
        // Returning this lets callers chain writes.
        return this;
    }


    @Override
    public void clear(){
    }

}
