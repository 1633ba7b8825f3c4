/*
 * Wraps one HttpURLConnection for a single request. The constructor opens the connection, sets the
 * user agent and read timeout, and switches to POST when output is wanted. Callers then open the
 * writer, write form data and call closeOut before reading headers or the body. closeOut also logs
 * the URL together with everything written, as one debug line. The user agent can be overridden
 * through a static setter that every instance shares.
 */
package ru.calvovel.android.catalit.client;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import ru.calvovel.android.catalit.client.exceptions.LitresConnectionException;

public class ClientConnection {

    private static final String TAG = "ClientConnection";
    private static final String USER_AGENT_TPL = "Android Litres app, v. %s";

    /**
     * Static and shared by every connection. When it is null or empty, the constructor falls back
     * to the template filled with the app's version name.
     */
    private static String userAgent;
    private HttpURLConnection connection;
    private OutputStreamWriter out;
    private Context context;
    private String urlLog;

    public ClientConnection(Context context, String url, boolean canOut) throws LitresConnectionException {
        this.context = context;
        try {
            connection = (HttpURLConnection)new URL(url).openConnection();
            String agent;
            if (userAgent != null && userAgent.length() > 0){
                agent = userAgent;
            }
            else agent = String.format(USER_AGENT_TPL, Utils.getVersionName(context));
            connection.setRequestProperty("User-Agent", agent);
            // Only the read timeout is set here. The connect timeout keeps the connection's
            // default.
            connection.setReadTimeout(LitresRequest.DEFAULT_TIMEOUT);

            if (canOut) {
                connection.setDoOutput(true);
                // POST is chosen only when canOut is true. Otherwise the connection keeps its
                // default method.
                connection.setRequestMethod("POST");
            }
            // Starts the log text with a trailing question mark so the data later appended by
            // write reads like a query string, for example the URL, then ?, then pwd=a&.
            urlLog = url + "?";
        }
        catch (Exception ex){
            ex.printStackTrace();
            // Every failure while opening is reported with the generic I/O message, with the
            // original exception kept as the cause.
            throw new LitresConnectionException(context.getString(R.string.client_io_exc), ex);
        }
    }

    public void closeOut() throws LitresConnectionException {

        // Logs only once: nulling the field stops repeat calls, which each response accessor in
        // LitresRequest makes, from logging again.
        if (urlLog != null){
            LogDog.logDebug(TAG, urlLog);
            urlLog = null;
        }

        if (out != null) {
            try {
                out.close();
            }
            catch (IOException e) {
                e.printStackTrace();
                throw new LitresConnectionException(context.getString(R.string.client_io_exc), e);
            }
            // Cleared so a second closeOut does nothing further.
            out = null;
        }
    }

    public void openOutput() throws LitresConnectionException {
        try {
            // Created lazily and reused, so several setProperty calls share one writer.
            // getOutputStream needs the output flag that only canOut set to true turns on.
            if (out == null){
                out = new OutputStreamWriter(connection.getOutputStream(), "UTF-8");
            }
        }
        catch (IOException ex){
            ex.printStackTrace();
            throw new LitresConnectionException(context.getString(R.string.client_io_exc), ex);
        }
    }

    public void write(String data) throws LitresConnectionException {
        try {
            // Call openOutput first, because out starts null.
            out.write(data);
            urlLog += data;
        }
        catch (IOException ex){
            ex.printStackTrace();
            throw new LitresConnectionException(context.getString(R.string.client_io_exc), ex);
        }
    }

    public String getHeaderField(String key) {
        return connection.getHeaderField(key);
    }

    public int getContentLength(){
        return connection.getContentLength();
    }

    public InputStream getInputStream() throws IOException {
        return connection.getInputStream();
    }

    public InputStream getErrorStream(){
        return connection.getErrorStream();
    }

    /**
     * Affects every connection constructed afterwards. Instances already built keep the agent they
     * were given.
     */
    public static void setUserAgent(String userAgent) {
        ClientConnection.userAgent = userAgent;
    }
}
