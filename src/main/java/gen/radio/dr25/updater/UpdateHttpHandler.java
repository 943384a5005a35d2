/*
 * Serves a firmware update image over HTTP and reports how far the transfer has got. handle passes
 * each request to handleAuthorizedExchange. That method turns the path into a file name and
 * answers 404 unless the name is drc.roip. Otherwise it streams the bundled update resource while
 * raising the progress property from 0 to 1. A progress window bound to that property opens on the
 * JavaFX thread, and outside listeners use the property to learn when the transfer ends.
 */
package gen.radio.dr25.updater;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;

import belrivio.PRINT;

public class UpdateHttpHandler implements HttpHandler {
    protected final static Logger logger = Logger.getLogger("Main");

    /**
     * Fraction of the image sent. It is set on the server thread for each chunk, so listeners run
     * there, not on the JavaFX thread.
     */
    final DoubleProperty m_progress_property = new SimpleDoubleProperty(0d);

    protected boolean isValidFilename(String fileName, File file) {
        // Only the exact name drc.roip passes; the File argument is not consulted.
        return fileName.contentEquals("drc.roip");
    }

    public DoubleProperty getProgressProperty() {
        return m_progress_property;
    }


    /**
     * Splits on & and then =, URL-decoding both parts as ISO-8859-1 into a key-sorted map. A pair
     * with no value makes nextToken throw, so that pair is skipped, and a repeated key keeps its
     * last value. For example, a=1&b&a=2 gives {a=2}.
     */
    protected static Map<String, String> parseQueryString(URI url) {
        // Create a map for holding the key-value pairs
        Map<String, String> qps = new TreeMap<>();

        // Get the query string
        String query = url.getQuery();

        // If we don't have a query, bail early.
        if(query == null) {
            return qps;
        }

        // Split on the ampersand the pieces so
        // we can extract the key-value pairs
        StringTokenizer pairs = new StringTokenizer(query, "&");

        // Process each pair
        while(pairs.hasMoreTokens()) {
            try {
                // Pull out the pair
                String pair = pairs.nextToken();

                // Split on the equal sign to get
                // the key-value pairs
                StringTokenizer parts = new StringTokenizer(pair, "=");

                // Pull out the key.
                String token = parts.nextToken();
                if(token == null) {
                    // Bail if for some reason we have a bogus key-value
                    // pair.
                    continue;
                }

                // Retrieve the key
                String name = URLDecoder.decode(token, StandardCharsets.ISO_8859_1);

                // Pull out the value
                token = parts.nextToken();
                if(token == null) {
                    // Bail if for some reason we have a bogus key-value
                    // pair.
                    continue;
                }

                // Retrieve the value.
                String value = URLDecoder.decode(token, StandardCharsets.ISO_8859_1);

                // Add the values to the map
                qps.put(name, value);
            } catch (NoSuchElementException e) {
            }
        }

        return qps;
    }

    protected boolean isMobile(HttpExchange t) {
        Headers hdrs = t.getRequestHeaders();
        // The first non-null of three header spellings is used. iPad counts as not mobile even
        // when the agent also says Mobile.
        String ua = hdrs.getFirst("User-agent");
        if (ua == null)
            ua = hdrs.getFirst("User-Agent");
        if (ua == null)
            ua = hdrs.getFirst("user-agent");
        if (ua != null) {
            if (ua.contains("iPad"))
                return false;
            if (ua.contains("iPhone"))
                return true;
            return ua.contains("Mobile");
        }
        return false;
    }

    private String getMimeType(String filename) {
        // Picks a content type by suffix: .img maps to image/gif, and anything unmatched, drc.roip
        // included, goes out as text/html.
        if( filename.endsWith(".gif") ) {
            return "image/gif";
        } else if( filename.endsWith(".jpg") ) {
            return "image/jpeg";
        } else if( filename.endsWith(".img") ) {
            return "image/gif";
        } else if( filename.endsWith(".wav") ) {
            return "audio/x-wav";
        } else if( filename.endsWith(".png") ) {
            return "image/png";
        } else if( filename.endsWith(".js") ) {
            return "application/x-javascript";
        } else if( filename.endsWith(".css") ) {
            return "text/css";
        } else if( filename.endsWith(".tar.gz") ) {
            return "application/x-gzip";
        } else if( filename.endsWith(".zip") ) {
            return "application/zip";
        } else
            return "text/html";
    }

    protected void sendNotFound(HttpExchange t) throws IOException {
        StringBuilder resp = new StringBuilder();
        resp.append("Not found!");
        t.sendResponseHeaders(404, resp.length());
        try (final OutputStream os = t.getResponseBody()) {
            os.write(resp.toString().getBytes());
        }
    }

    protected void handleAuthorizedExchange(HttpExchange t) throws IOException {
        // Only the first slash is removed, so /drc.roip becomes drc.roip. A query string stays in
        // the name and makes it fail the check.
        String fileName = t.getRequestURI().toString().replaceFirst("/", "");
        File file = new File(fileName);

        if (!isValidFilename(fileName, file)) {
            sendNotFound(t);
            logger.log(Level.INFO,  "File not found: {0}", file.getPath());
        } else 
            sendOkFile(t, file);
    }

    protected void sendOkFile(HttpExchange t, File file) throws IOException {
        // The update image is always served from the bundled resource
        URL url = getClass().getResource("/cps/updates/drc.roip");
        if (url == null)
            throw new IOException("Update file not found");
        URLConnection con = url.openConnection();
        try (final OutputStream os = t.getResponseBody(); final InputStream is = con.getInputStream()) {
            Headers h = t.getResponseHeaders();
            h.add("Content-type", getMimeType(file.getName()));
            // The declared length is the resource's own size; the file argument only picks the
            // content type.
            t.sendResponseHeaders(200, con.getContentLengthLong());
            byte[] readArray = new byte[1024];
            try {
                // The window is built on the JavaFX thread because this code runs on the server
                // thread. It shows the caller's host and follows the shared progress property.
                Platform.runLater(() -> {
                    ProgressWindow pw = new ProgressWindow(t.getRemoteAddress().getHostString(), m_progress_property);
                    pw.show();
                    pw.centerOnScreen();
                });
                
                int cnt, readed = 0, avail = con.getContentLength();
                while ((cnt = is.read(readArray)) > 0) {
                    os.write(readArray, 0, cnt);
                    readed += cnt;
                    double progress = readed;
                    // Progress is bytes sent over total size, done in double so it doesn't
                    // truncate to 0. For example, 3072 of 4096 bytes gives 0.75.
                    progress /= avail;
                    m_progress_property.set(progress);
                }
                // The streams and the exchange are closed before progress is set to 1.0, so the
                // completion signal follows the end of the response.
                os.close();
                is.close();
                t.close();
                PRINT.LN("Update ended");
                m_progress_property.set(1.0d);
            } catch (IOException e) {
                System.err.println("Update exception: "+e.getMessage());
            }
        }
    }
    
    @Override
    public void handle(HttpExchange t) throws IOException {
        try {
        	handleAuthorizedExchange(t);
        } catch( Exception ex ) {
            logger.log( Level.WARNING, "HttpHandler error, err = {0}, stack = {1}",
                    new Object[]{ ex.getMessage(), ex.getStackTrace() }) ;
            ex.printStackTrace();
            throw ex;
        }
    }
}
