/*
 * Serial-port link that receives the radio's CR LF delimited lines through a jSerialComm listener
 * and hands them to callers through a bounded queue. open must run first: until then, and after
 * close, read returns null and write sends nothing. The listener runs on the library's event
 * thread, decodes each message as cp1251 and offers it to rxQueue. read polls that queue with a
 * timeout, so the caller's wait and the port's reception stay decoupled.
 */
package belrivio;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortEvent;
import com.fazecast.jSerialComm.SerialPortMessageListener;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Implements connection to COM port by convenient interface for radio programming phy channel
 */
public class PhyLinkProviderCOMPort extends PhyLinkProvider {

    private SerialPort sp = null;
    /**
     * Capacity 32; offer drops a line instead of blocking the listener when callers fall that far
     * behind.
     */
    private final ArrayBlockingQueue<String> rxQueue = new ArrayBlockingQueue<>(32);

    protected PhyLinkProviderCOMPort() {
    }

    private final class MessageListener implements SerialPortMessageListener
    {
        @Override
        public int getListeningEvents() { return SerialPort.LISTENING_EVENT_DATA_RECEIVED; }
        @Override
        public byte[] getMessageDelimiter() { return new byte[] { (byte)'\r', (byte)'\n' }; }
        /**
         * With the delimiter ending a message, each event carries one complete line.
         */
        @Override
        public boolean delimiterIndicatesEndOfMessage() { return true; }
        @Override
        public void serialEvent(SerialPortEvent event)
        {
            byte[] delimitedMessage = event.getReceivedData();
            try {
                String msg = new String(delimitedMessage, 0, delimitedMessage.length, "cp1251");
                rxQueue.offer(msg);
            } catch (UnsupportedEncodingException e) {
                PRINT.EX(e);
            }
        }
    }


    @Override
    public void open(String path) throws IOException {
        sp = SerialPort.getCommPort(path);
        if (!sp.openPort()) {
            throw new IOException(ERRORS.PORT_OPEN_ERROR);
        }

        // Semi-blocking reads with a 5000 ms limit; incoming data is taken by the listener rather
        // than by direct reads.
        sp.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING, 5000, 0);

        MessageListener listener = new MessageListener();
        sp.addDataListener(listener);
    }


    @Override
    public void close() {
        if (null == sp) {
            return;
        }

        try {
            // Drains leftover lines, waiting up to 100 ms each, until one poll comes back empty,
            // so pending radio output is logged before the port is released.
            while (get_answer(100) != null) {
                Thread.sleep(1);
            }
        }
        catch(Exception e){
            PRINT.EX(e);
        }

        sp.removeDataListener();
        // sp is cleared before the port closes so read and write treat the link as closed from
        // this point on.
        SerialPort close_sp = sp;
        sp = null;

        close_sp.flushIOBuffers();
        close_sp.closePort();
    }

    @Override
    public String read() throws IOException {
        return read(5000);
    }

    @Override
    public String read(int tmt_ms) {
        if (null == sp) {
            return null;
        }

        try {
            return rxQueue.poll(tmt_ms, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            PRINT.EX(e);
            return null;
        }
    }


    @Override
    public PhyLinkProvider write(String cmd) throws IOException {
        if (null != sp) {
            PRINT.LN("->" + cmd);
            sp.writeBytes(cmd.getBytes("cp1251"), cmd.length());
        }
        return this;
    }

    @Override
    public void clear() {
    }
}
