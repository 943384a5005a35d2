/*
 * TCP link to the radio: open connects, walks a text login exchange, and then read assembles one
 * non-empty line at a time from the socket stream. The connection string carries three
 * newline-separated parts: address, login and password. The port is 2323, or 8080 when Vendor.V()
 * returns "V_ARG". Each login step reads one chunk of up to 1024 bytes and checks it for an
 * expected prompt, and each failed check becomes an IOException carrying an ERRORS key. write
 * sends text unchanged and flushes, so callers must supply their own line endings.
 */
package belrivio;

import gen.Vendor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.Arrays;
import java.util.Objects;

public class PhyLinkProviderNET extends PhyLinkProvider{

    /**
     * A Socket can connect only once, so each instance serves a single connection.
     */
    private final Socket m_tcpSoc = new Socket();

    private InputStream m_tcpIs;
    private OutputStreamWriter m_osw;
    BufferedReader m_buf_reader;

    protected PhyLinkProviderNET() {
    }

    @Override
    public void open(String path) throws IOException {
        // only the address line; login and password stay out of the log
        PRINT.LN(path.split("\\n")[0]);

        String[] d = path.split("\\n");
        // Example: "host\nuser\nsecret" gives three parts; "host\nuser\n" gives only two because
        // split drops the trailing empty part, so an empty password is rejected here.
        if (d.length!=3) {
            throw new IllegalArgumentException("Incorrect connection data! " + path);
        }

        String addr = d[0];
        int port = 2323;
        if (Objects.equals(Vendor.V(), "V_ARG"))
            port = 8080;

        String login = d[1];
        String pwd = d[2];

    //-----------
        byte []rx = new byte[1024];

        SocketAddress saddr;
        saddr = new InetSocketAddress (addr, port);
        m_tcpSoc.connect(saddr, 2000);
        // From here on, every read on m_tcpIs blocks for at most 5000 ms and then throws
        // SocketTimeoutException.
        m_tcpSoc.setSoTimeout(5000);

        m_tcpIs = m_tcpSoc.getInputStream();
        m_osw = new OutputStreamWriter(m_tcpSoc.getOutputStream());

        //порт радио поднят и конкекшн установлен,
        // получить фразу получения пароля

        Arrays.fill(rx, (byte)0);
        int rxed = m_tcpIs.read(rx);
        // The first read must return exactly three bytes; any other count is reported as a
        // timeout.
        if (rxed != 3) {
            throw new IOException(ERRORS.CON_TIMEOUT);
        }

        m_osw.write("\r\n");
        m_osw.flush();

        //получен ent, в ответ должна выкатиться опять фраза с login
        Arrays.fill(rx, (byte)0);
        m_tcpIs.read(rx);
        String answ = new String(rx);
        if(!answ.contains("login:"))
            throw new IOException(ERRORS.CON_TIMEOUT);

        //отправить логин
        m_osw.write(login+"\r\n");
        m_osw.flush();
        Arrays.fill(rx, (byte)0);
        m_tcpIs.read(rx);
        answ = new String(rx);
        //повторный запрос login означает отказ
        if(answ.contains("login:"))
            throw new IOException(ERRORS.PASSWORD_INCORRECT);

        // Only a reply containing the password prompt lets the login continue.
        if(!answ.contains("pwd:"))
            throw new IOException(ERRORS.CON_TIMEOUT);

        //отправить пароль
        m_osw.write(pwd+"\r\n");
        m_osw.flush();
        Arrays.fill(rx, (byte)0);
        m_tcpIs.read(rx);
        answ = new String(rx);
        // Any reply without "Ok" after the password is reported as a rejected password.
        if(!answ.contains("Ok")) {
            throw new IOException(ERRORS.PASSWORD_INCORRECT);
        }

        m_buf_reader = new BufferedReader(new InputStreamReader(m_tcpIs));
    }

    @Override
    public void close() {
        try{
            if(null!=m_tcpIs)
                m_tcpIs.close();

            if (null!=m_buf_reader)
                m_buf_reader.close();
            if (null!=m_osw)
                m_osw.close();

            if (null!=m_tcpSoc)
                m_tcpSoc.close();
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public String read(int tmt_ms) throws IOException {
        // The wait is bounded by the 5000 ms socket timeout set in open, not by tmt_ms.
        return read();
    }

    @Override
    public String read() throws IOException {
        if(null==m_tcpIs)
            return null;

        String res;

        // Reads one byte at a time until CR or LF, strips both, and repeats while the result is
        // empty. For example, bytes "OK\r\n" give "OK"; on the next call the lone "\n" yields an
        // empty line, which is skipped, and the following line is returned instead.
        do {
            byte []byteBuff = new byte[1];
            byte []line = new byte[1024];
            int lineIdx = 0;

            Arrays.fill(byteBuff, (byte)0);
            Arrays.fill(line, (byte)0);

            // Null means the stream ended before any byte of a new line arrived.
            if (1 > m_tcpIs.read(byteBuff, 0, byteBuff.length)) {
                return null;
            }

            line[lineIdx++] = byteBuff[0];

            while (1 == m_tcpIs.read(byteBuff, 0, byteBuff.length)) {
                line[lineIdx++] = byteBuff[0];

                if ((byteBuff[0] == 0x0D) || (byteBuff[0] == 0x0A)) {
                    break;
                }
            }

            res = new String(line, 0, lineIdx);

            res = res.replace("\r", "");
            res = res.replace("\n", "");

        } while (res.isEmpty());

        return res;
    }

    @Override
    public PhyLinkProvider write(String cmd) throws IOException{
        m_osw.write(cmd);
        PRINT.LN(cmd);
        m_osw.flush();
        return this;
    }

    @Override
    public void clear(){
        try {
            // Discards only bytes already buffered; data that arrives afterwards is kept.
            if(m_tcpIs.available()>0){
                int clr = m_tcpIs.available();
                m_tcpIs.skip(clr);
                PRINT.LN("Cleared: "+clr);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    //------------Getters--------------------
    public InetAddress getRemoteInetAddress(){
        // Returns null until the socket has connected.
        if (null != m_tcpSoc) {
            return m_tcpSoc.getInetAddress();
        }
        return null;
    }
    public InetAddress getLocalInetAddress(){
        if (null != m_tcpSoc) {
            return m_tcpSoc.getLocalAddress();
        }
        return null;
    }

}//PhyLinkProviderNET
