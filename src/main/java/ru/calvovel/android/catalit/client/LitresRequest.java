/*
 * Builds and runs form-encoded requests over ClientConnection and turns responses into streams,
 * header values or a parsed DOM. A caller gets a connection from newConnection, adds parameters
 * with setProperty, then calls a response method. Each response method first calls closeOut, which
 * closes the request body, so every parameter must be set before the first response call. Failures
 * surface as LitresConnectionException carrying the localized I/O or XML message.
 */
package ru.calvovel.android.catalit.client;

import android.content.Context;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

import ru.calvovel.android.catalit.client.exceptions.LitresConnectionException;

public class LitresRequest {

    private static final String TAG = "LitresRequest";

    private static final String DEFAULT_ENCODING = "utf-8";

    /** default timeouts for http requests */
    public static final int DEFAULT_TIMEOUT = 60 * 1000;

    private Context ctx;

    public LitresRequest(Context ctx) {
        this.ctx = ctx;
    }

    public ClientConnection newConnection(String urlStr, boolean doOut) throws LitresConnectionException {
        return new ClientConnection(ctx, urlStr, doOut);
    }

    public void setProperty(ClientConnection con, String param, String value) throws LitresConnectionException {
        // A null value skips the parameter entirely. An empty string is still sent, as name=.
        if (value != null ) {
            try {
                con.openOutput();
                // Only the value is URL-encoded, not the name, and each pair ends with an
                // ampersand. For example, pwd set to a&b writes pwd=a%26b&, so a trailing
                // ampersand remains at the end of the body.
                con.write(param + "=" + URLEncoder.encode(value, "UTF-8"));
                con.write("&");
            }
            catch (IOException ex){
                ex.printStackTrace();
                throw new LitresConnectionException(ctx.getString(R.string.client_io_exc), ex);
            }
        }
    }

    public void setProperty(ClientConnection con, Attrs param, String value) throws LitresConnectionException {
        setProperty(con, param.getValue(), value);
    }


    /**
     * Closes the request body before the response is read, so no parameter can be added after this
     * call.
     */
    public InputStream getInputStream(ClientConnection con) throws LitresConnectionException {
        try {
            con.closeOut();
            return con.getInputStream();
        }
        catch(IOException ex){
            ex.printStackTrace();
            // The error body is read only for the debug log. If there is no error stream,
            // streamToString catches the failure and returns an empty string, and the exception
            // below is still thrown.
            InputStream stream = con.getErrorStream();
            String errResult = streamToString(stream);
            LogDog.logDebug(TAG, "getInputStream error: " + errResult);
            throw new LitresConnectionException(ctx.getString(R.string.client_io_exc), ex);
        }
    }

    public String getResponseContentType(ClientConnection con) throws LitresConnectionException {
        con.closeOut();
        return con.getHeaderField("Content-type");
    }

    public String getBookFileName(ClientConnection con) throws LitresConnectionException {
        con.closeOut();
        // No header or no quoted name gives null; the downloads then name the file by the hub id.
        String disposition = con.getHeaderField("Content-Disposition");
        if (disposition == null || !disposition.contains("filename=\"")) {
            return null;
        }
        // Returns the text after the first filename=" with every double quote removed. For
        // example, attachment; filename="a.fb2" gives a.fb2.
        return disposition.split("filename=\"")[1].replace("\"","");
    }

    public int getResponseContentLength(ClientConnection con) throws LitresConnectionException {
        con.closeOut();
        // The result is -1 when the server sends no length.
        return con.getContentLength();
    }

    public Document getDocument(ClientConnection con) throws LitresConnectionException {
        try {
            con.closeOut();

            InputStream myin;
            // On SDKs older than Gingerbread, the body is unzipped here by wrapping it in
            // GZIPInputStream. Later SDKs use the stream as returned.
            if (Utils.isSdkLessGingerbread()) {
                myin = con.getInputStream();
                myin = new GZIPInputStream(myin);
            } else {
                myin = con.getInputStream();
            }

            // The whole body is read into a String and re-encoded as UTF-8 bytes before parsing.
            // This lets it be logged and means the parser always sees UTF-8.
            String result = streamToString(myin);
            LogDog.logDebug(TAG, result);
            ByteArrayInputStream newins = new ByteArrayInputStream(result.getBytes(DEFAULT_ENCODING));
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document doc = builder.parse(newins);
            newins.close();

            return doc;
        }
        catch(IOException ex){
            ex.printStackTrace();
            throw new LitresConnectionException(ctx.getString(R.string.client_io_exc), ex);
        }
        catch (SAXException ex){
            ex.printStackTrace();
            throw new LitresConnectionException(ctx.getString(R.string.client_xml_exc), ex);
        }
        catch (ParserConfigurationException ex) {
            ex.printStackTrace();
            throw new LitresConnectionException(ctx.getString(R.string.client_xml_exc), ex);
        } catch (Exception e) {
            e.printStackTrace();
            throw new LitresConnectionException(ctx.getString(R.string.client_xml_exc), e);
        }
    }

    /**
     * Reads the whole stream as UTF-8 in 256-char chunks and closes it. On any error, including a
     * null stream, it prints the trace and returns an empty string, dropping whatever was already
     * read.
     */
    public static String streamToString(InputStream in) {
        BufferedReader reader = null;
        String result = "";
        try {
            reader = new BufferedReader(new InputStreamReader(in, DEFAULT_ENCODING), 4 * 1024);
            StringBuilder builder = new StringBuilder();
            char[] buf = new char[256];
            while (true) {
                int reslen = reader.read(buf, 0, 256);
                if (reslen == -1)
                    break;
                builder.append(buf, 0, reslen);
            }
            result = builder.toString();
        }
        catch (Throwable th){
            th.printStackTrace();
        }
        finally {
            if (reader != null){
                try {
                    reader.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

}
