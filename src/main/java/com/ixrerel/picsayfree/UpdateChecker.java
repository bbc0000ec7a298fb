/*
 * Asks an update server, at most once per configured interval, for a JSON document that sets check
 * intervals and describes export and splash promotions, and downloads their images. createUpdater
 * gathers user, device, app and usage data from preferences and the system into a JSON body, and
 * returns a thread that is ready to start, or null when no check is due. run posts that body and
 * copies a 200 reply into contents_new under the app's "updates" directory. It then parses the new
 * intervals and promotion ids, fetches the images into the same directory and signals the handler
 * with message 1. The static helpers read the cached contents file, decide whether a promotion is
 * active, excluded or launchable, adjust stored view and click counters, and add the same user,
 * device and app data to a query string.
 */
package com.ixrerel.picsayfree;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.ixrerel.DeviceCompat;
import com.ixrerel.DisplayUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.URI;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.CharArrayBuffer;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A one-shot worker whose results from run are left only in its fields. They are complete only
 * once message 1 has been sent, and the handler reference is dropped when run ends.
 */
public final class UpdateChecker
extends Thread {
    /**
     * Wall-clock time taken in createUpdater just before the due check. It is final and never
     * changes after construction.
     */
    final long timestamp;
    /**
     * Only the path is set, so query.toString() yields a path-only request target and the host
     * comes from the HttpHost chosen in run.
     */
    final Uri.Builder query;
    /**
     * UTF-8 bytes of the JSON document built by createUpdater, sent unchanged as the POST body.
     */
    byte[] requestBody;
    /**
     * On input, the cached ETag without quotes, or null when the contents file is missing. After a
     * 200 reply, it holds the new unquoted ETag or null.
     */
    String etag;
    /**
     * Check intervals in milliseconds; run replaces them with the server's checkW and checkM
     * values, which are given in minutes.
     */
    long wifiInterval;
    long mobileInterval; 
    Handler handler;
    /**
     * HTTP status of the POST; it stays 0 when no response was received.
     */
    int statusCode;
    
    final File dir;
    /**
     * contents is the cached reply whose ETag gets sent. contents_new receives a 200 body, and run
     * sets contentsNewFile to null when no usable body arrived.
     */
    final File contentsFile;
    File contentsNewFile;
    
    /**
     * Id of the export promotion from the reply. The view and click counts are the ones reported
     * in this request, and exportFile is the downloaded image or null.
     */
    int exportId;
    int exportViews = 0;
    int exportClicks = 0;
    File exportFile;
    
    /**
     * Same roles as the export fields, for the splash promotion.
     */
    int splashId;
    int splashViews = 0;
    int splashClicks = 0;
    File splashFile;
    
    /**
     * The pref_count value reported in this request, kept with the thread.
     */
    int usageCount = 0; 
    // pref_update_port: when set, the check goes to a stand-in server on this machine's loopback address
    int serverPort = 0;
    
    String responseText;
    
    /**
     * Called only from createUpdater. Promotion ids, files and the status start at zero or null
     * and are filled in by run.
     */
    private UpdateChecker(Handler handler, 
            File dir, 
            byte[] requestBody, 
            String etag, 
            long timestamp, 
            long wifiInterval, 
            long mobileInterval) {
        this.handler = handler;
        
        this.dir = dir;
        query = new Uri.Builder();
        query.path("/u.php");

        this.requestBody = requestBody;
        this.etag = etag;
        
        this.timestamp = timestamp;
        this.wifiInterval = wifiInterval;
        this.mobileInterval = mobileInterval;
        
        contentsFile = new File(dir, "contents");
        contentsNewFile = new File(dir, "contents_new");
        
        exportId = 0;
        exportFile = null;
        
        splashId = 0;
        splashFile = null;
        
        statusCode = 0;
        responseText = null;
    }
    
    /**
     * Looks up the image named by the last path segment of obj's "img" URL in the updates
     * directory, so it finds only images that downloadFile already stored. Names containing -hdpi
     * or -ldpi are decoded with default options; all others use the scaled options DeviceCompat
     * builds from the resources. A missing "img", a missing file or any exception yields null.
     */
    public static Bitmap loadBitmap(JSONObject obj, Context context) {
        try {
            String urlStr = obj.optString("img", null);
            if (urlStr != null) {
                File fp = fileForUrl(context.getDir("updates", 0), urlStr);
                
                BitmapFactory.Options options = null;
                String name = fp.getName();
                if (!name.contains("-hdpi") && !name.contains("-ldpi")) {
                    options = DeviceCompat.IMPL.createScaledOptions(context.getResources());
                }
                return BitmapFactory.decodeFile(fp.getPath(), options);
            }
        } catch (Throwable t) {
            
        }
        return null;
    }
    
    
    /**
     * Returns null when there is neither a device id nor a stored pref_eid, when the active
     * network is not connected, when the interval for the current network type has not elapsed
     * since pref_lastcheck, or when any step throws. Otherwise it returns a thread that has not
     * been started.
     */
    public static UpdateChecker createUpdater(Context context, Handler handler) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        String id = DisplayUtil.getDeviceId(context.getContentResolver());
        String gid = null;
        // pref_eid is read only when no device id exists, so at most one of id and gid is sent.
        if (id == null) {
            gid = prefs.getString("pref_eid", null);
        }
        if (id == null && gid == null) {
            return null;
        }
        
        long time;
        long wifiInterval;
        long mobileInterval;
        int connectivityLevel;
        
        File dir;
        JSONObject root, device, app, user;
        JSONObject usageObj, exportUsage;
        try {
            NetworkInfo networkInfo = ((ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            if (!networkInfo.isConnected()) {
                return null;
            }
            
            time = System.currentTimeMillis();
            
            // Stored intervals under one minute count as unset and fall back to two days
            // (172,800,000 ms) on Wi-Fi and four days (345,600,000 ms) on mobile.
            wifiInterval = prefs.getLong("pref_checkWIFI", (long)(2*24*60*60*1000));
            if (wifiInterval < 60000) {
                wifiInterval = (long)(2*24*60*60*1000);
            }
            
            mobileInterval = prefs.getLong("pref_checkMobile", (long)(4*24*60*60*1000));
            if (mobileInterval < 60000) {
                mobileInterval = (long)(4*24*60*60*1000);
            }
            
            connectivityLevel = networkInfo.getType();
            
            // Any network type other than TYPE_WIFI uses the mobile interval. Example: on Wi-Fi
            // with the default interval, a last check 47 hours ago gives 169,200,000 ms, which is
            // at most 172,800,000 ms, so null is returned.
            long checkInterval = (connectivityLevel == ConnectivityManager.TYPE_WIFI) ? wifiInterval : mobileInterval;
            long lastCheckTime = prefs.getLong("pref_lastcheck", 0);
            
            // An elapsed time equal to the interval is still not due. A missing pref_lastcheck
            // reads as 0, which makes any current time due.
            if ((time - lastCheckTime) <= checkInterval) {
                return null;
            }
            
            dir = context.getDir("updates", 0);
            String etag = prefs.getString("pref_update_ETag", null);
            // With no cached contents file the ETag is dropped, so the request carries no
            // If-None-Match header.
            if (!(new File(dir, "contents").exists())) {
                etag = null;
            }
            
            Resources res = context.getResources();
            
            root = new JSONObject();
            user = new JSONObject();
            
            if (id != null) {
                user.put("id", id);
            }
            if (gid != null) {
                user.put("gid", gid);
            }
            
            Locale locale = res.getConfiguration().locale;
            String country = locale.getCountry();
            if (country != null && country.length() > 0) {
                user.put("cc", country);
            }
            
            String language = locale.getLanguage();
            if (language != null && language.length() > 0) {
                user.put("lc", language);
            }
            
            // mrkt is sent as 0 only when the com.android.vending package is not installed.
            if (!DisplayUtil.isPackageInstalled(context, "com.android.vending")) {
            	user.put("mrkt", 0);
            }
            
            usageObj = new JSONObject();
            
            int usageCount = prefs.getInt("pref_count", 0);
            if (usageCount > 0) {
                usageObj.put("uc", usageCount);
            }
            
            int stickers = prefs.getInt("pref_stickers", 0);
            if (stickers > 0) {
                usageObj.put("stckrs", stickers);
            }
            
            // buildAdUsage both adds each promotion's entry to usageObj and returns it. The usage
            // object is attached to root only when at least one of its four parts was added.
            exportUsage = buildAdUsage(prefs, usageObj, "export");
            JSONObject splashUsage = buildAdUsage(prefs, usageObj, "splash");
            
            if (usageCount > 0 || stickers > 0 ||
                    exportUsage != null || splashUsage != null) {
                root.put("usage", usageObj);    
            }
            
            // The telephony lookups have their own try, so a failure there still lets the rest of
            // the data be sent.
            try {
                TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
                
                String netCountry = telephonyManager.getNetworkCountryIso();
                if (netCountry != null && netCountry.length() > 0) {
                    user.put("nwc", netCountry);
                }
                
                String simCountry = telephonyManager.getSimCountryIso();
                if (simCountry != null && simCountry.length() > 0) {
                    user.put("smc", simCountry);
                }
            } catch (Exception f) {
                
            }
            
            user.put("con", connectivityLevel);
            
            device = new JSONObject();
            DeviceCompat.IMPL.putDeviceInfo(device);
            
            // Display and memory fields also have their own try, so a failure drops only the
            // fields not yet added.
            try {
                device.put("mem", Runtime.getRuntime().maxMemory());
                
                DisplayMetrics metrics = res.getDisplayMetrics();
                int width = metrics.widthPixels;
                int height = metrics.heightPixels;
                
                device.put("wPx", width);
                device.put("hPx", height);

                // The density scale times 160 gives dots per inch; for example, a scale of 1.5
                // gives 240.
                int density = (int)(160.0f * DisplayUtil.getDensity(context));
                
                device.put("dpi", density);
            } catch (Exception f) {
                
            }
            
            app = new JSONObject();
            root.put("app", app);
            
            String name = context.getPackageName();
            // Only the last segment of the package name is sent; for example,
            // com.ixrerel.picsayfree becomes picsayfree.
            app.put("pck", name.substring(name.lastIndexOf('.')+1));
            
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(name, 0);
            // versionCode is sent in hexadecimal; for example, 26 becomes 1a.
            app.put("v", Integer.toHexString(packageInfo.versionCode));
            
            if (MainApp.placeholderText != null) {
                app.put("bld", MainApp.placeholderText);   
            }
            
            app.put("name", "picsay");
            
            root.put("device", device);
            root.put("user", user);
            // Putting the same key again replaces the earlier app entry with the same object, so
            // app appears once.
            root.put("app", app);
            
            byte[] requestBody = root.toString().getBytes("UTF-8");
            UpdateChecker u = new UpdateChecker(handler, dir, requestBody, etag, time, wifiInterval, mobileInterval);
            // A port of 0 or less keeps the default host in run.
            u.serverPort = prefs.getInt("pref_update_port", 0);
            
            // The counts exactly as sent are copied into the thread, so they stay paired with this
            // request even if the stored counters change meanwhile.
            try {
                if (exportUsage != null) {
                    u.exportViews = exportUsage.optInt("views", 0);
                    u.exportClicks = exportUsage.optInt("clicks", 0);
                }
                
                if (splashUsage != null) {
                    u.splashViews = splashUsage.optInt("views", 0);
                    u.splashClicks = splashUsage.optInt("clicks", 0);
                }
                
                u.usageCount = usageCount;
            } catch (Throwable f) {
                
            }
            
            return u;
        } catch (Throwable t) {
        }
        
        return null;
    }
    
    /**
     * Names the file by the last segment of the URL path; for example, path /ads/banner-hdpi.png
     * gives banner-hdpi.png in dir. Query and host are ignored, so URLs that differ only there
     * share a file. An unparseable URL, or one without a path, yields null.
     */
    private static File fileForUrl(File dir, String urlText) {
        try {
            URI uri = new URI(urlText);
            String path = uri.getPath();
            int slashIndex = path.lastIndexOf('/');
            return new File(dir, path.substring(slashIndex + 1));
        } catch (Exception e) {
            
        }
        
        return null;
    }
    
    /**
     * An existing file is returned without any request, so each file name is fetched only once.
     * Otherwise the URL is fetched with the given client and the body is stored on a 200 reply.
     * Any other status or exception returns null.
     */
    private static File downloadFile(HttpClient httpClient, File dir, String urlText) {
        File fp = fileForUrl(dir, urlText);
        if (fp == null || fp.exists()) {
            return fp;
        }
        
        HttpEntity entity = null;
        OutputStream os = null;
        try {
            HttpResponse response = httpClient.execute(new HttpGet(urlText));
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                entity = response.getEntity();
                
                os = new FileOutputStream(fp);
                entity.writeTo(os);
                os.flush();
            
                return fp;
            }
        } catch (Exception e) {
            
        } finally {
            // Consuming the entity releases its connection to the client's connection manager, so
            // later requests on the same client can proceed.
            if (entity != null) {
                try { entity.consumeContent(); } catch (IOException f) { }
            }
            if (os != null) {
                try { os.close(); } catch (IOException f) { }
            }
        }
        
        // a partly written file is removed
        if (fp.exists()) {
            fp.delete();
        }
        
        return null;
    }
    
    /**
     * Builds a fresh client, posts the body with an optional If-None-Match header, and on 200
     * stores and parses the reply, then downloads images. Every failure is swallowed, so message 1
     * is sent whatever the outcome unless the thread was interrupted.
     */
    @Override
    public final void run() {
        HttpClient client = null;
        HttpResponse response = null;
        HttpEntity entity = null;
        try {
            // Connect and read timeouts are both 30 seconds.
            HttpParams params = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(params, 30000);
            HttpConnectionParams.setSoTimeout(params, 30000);
            HttpProtocolParams.setUserAgent(params, "PicSay-Update/1.0");
            
            // Only plain http on port 80 is registered with the scheme registry.
            SchemeRegistry schemeRegistry = new SchemeRegistry();
            schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            
            ClientConnectionManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);
            client = new DefaultHttpClient(cm, params);
            
            HttpPost request = new HttpPost(query.toString());
            try {
                entity = new ByteArrayEntity(requestBody);
                ((AbstractHttpEntity)entity).setContentType("application/json; charset=utf-8");
                request.setEntity(entity);
                
                if (etag != null) {
                    // The ETag is stored without quotes, so they are added back here.
                    request.addHeader("If-None-Match", '"' + etag + '"');
                }
                
                // A positive serverPort sends the request to the loopback address on that port;
                // otherwise it goes to the default host on port 80.
                response = client.execute(serverPort > 0 ? new HttpHost("127.0.0.1", serverPort, "http")
                        : new HttpHost("www.update-server.example", 80, "http"), request);
                statusCode = response.getStatusLine().getStatusCode();
            } finally {
                if (entity != null) {
                    try { entity.consumeContent(); } catch (IOException f) { }
                }
            }
            
            // Cleared so the finally below releases only the response entity, not the request
            // entity already consumed.
            entity = null;
            if (statusCode == HttpStatus.SC_OK) {
                // Cleared before reading, so a 200 reply without a usable ETag header leaves none.
                etag = null;
                
                String text = null;
                InputStream is = null;
                Reader reader = null;
                OutputStream os = null;
                Writer writer = null;
                try {
                    entity = response.getEntity();

                    if (entity != null) {
                        is = entity.getContent();
                        if (is != null) {
                            // An unknown (negative) length only sizes the buffer at 4096 chars,
                            // which then grows. A length of 0, or one above Integer.MAX_VALUE,
                            // throws; that is caught here and leaves text null.
                            long contentLen = entity.getContentLength();
                            if (contentLen > Integer.MAX_VALUE) {
                                throw new IllegalArgumentException();
                            } else if (contentLen < 0) {
                                contentLen = 4096;
                            }
                            if (contentLen > 0) {
                                String charset = EntityUtils.getContentCharSet(entity);
                                // Without a charset in the headers, UTF-8 is used. The same
                                // charset decodes the reply and encodes contents_new.
                                if (charset == null) {
                                    charset = HTTP.UTF_8;
                                }
                                reader = new InputStreamReader(is, charset);
                                CharArrayBuffer buffer = new CharArrayBuffer((int)contentLen);
                                char[] tmp = new char[1024];
                                int l;
                                // the body is kept in memory and copied to contents_new as it arrives
                                while ((l = reader.read(tmp)) > 0) {
                                    buffer.append(tmp, 0, l);
                                    // contents_new is opened only when the first characters
                                    // arrive, so an empty body never creates or truncates it.
                                    if (os == null) {
                                        os = new FileOutputStream(contentsNewFile);
                                        writer = new OutputStreamWriter(os, charset);
                                    }
                                    writer.write(tmp, 0, l);
                                }

                                text = buffer.toString();
                                // An empty body is treated the same as no body.
                                if (text != null && text.length() <= 0) {
                                    text = null;
                                }
                            } else {
                                throw new IllegalArgumentException();
                            }
                        }
                    }
                } catch (Exception e) {  
                } finally {
                    if (entity != null) {
                        try { entity.consumeContent(); } catch (IOException f) { }
                    }
                    if (reader != null) {
                        try { reader.close(); } catch (IOException f) { }
                    }
                    if (is != null) {
                        try { is.close(); } catch (IOException f) { }
                    }
                    if (writer != null) {
                        try { writer.close(); } catch (IOException f) { }
                    }
                    if (os != null) {
                        try { os.close(); } catch (IOException f) { }
                    }
                }
                
                if (text != null) {
                    // the ETag is kept only when quoted; the quotes are stripped
                    Header fTag = response.getFirstHeader("ETag");
                    // Example: a header value of "v7" in quotes becomes v7. W/"v7", or a pair of
                    // quotes with nothing between them, becomes null. With no ETag header, etag
                    // stays null.
                    if (fTag != null) {
                        etag = fTag.getValue();
                        if (etag != null) {
                            int len = etag.length();
                            if (len >= 3 && etag.charAt(0) == '"' && etag.charAt(len-1) == '"') {
                                etag = etag.substring(1, len-1);
                            } else {
                                etag = null;
                            }
                        }
                    }
                } else {
                    // Without a usable body, no new contents file is reported.
                    contentsNewFile = null;
                }

                String exportUrl = null;
                String splashUrl = null;
                if (text != null) {
                    try {
                        JSONObject obj = new JSONObject(text);
                        
                        // checkW and checkM are minutes; for example, 1440 becomes 86,400,000 ms.
                        // Zero, negative or absent values keep the intervals from createUpdater.
                        int wifi = obj.optInt("checkW", 0);
                        if (wifi > 0) {
                            wifiInterval = (long)wifi * 60 * 1000;
                        }
                        int mobile = obj.optInt("checkM", 0);
                        if (mobile > 0) {
                            mobileInterval = (long)mobile * 60 * 1000;
                        }

                        JSONObject exportObj = obj.optJSONObject("export");
                        if (exportObj != null) { 
                            // An id of 0 or less means no image is fetched, though exportId still
                            // keeps that value.
                            exportId = exportObj.optInt("id", 0);
                            if (exportId > 0) {
                                exportUrl = exportObj.optString("img", null);
                            }
                        }
                        JSONObject splashObj = obj.optJSONObject("splash");
                        if (splashObj != null) {
                            splashId = splashObj.optInt("id", 0);
                            if (splashId > 0) {
                                splashUrl = splashObj.optString("img", null);
                            }
                        }
                    } catch (Exception e) {  
                        
                    }
                }
                
                // Downloads reuse the same client after parsing. A failed download leaves the file
                // field null.
                if (exportUrl != null) {
                    exportFile = downloadFile(client, dir, exportUrl);
                }
                
                if (splashUrl != null) {
                    splashFile = downloadFile(client, dir, splashUrl);
                }
            }
        } catch (Throwable t) {  
        }
        
        // Interrupting the thread before this point suppresses message 1. Clearing the handler
        // afterwards keeps the finished thread from holding it.
        if (!isInterrupted()) {
            handler.sendEmptyMessage(1);
        }
        
        handler = null;
    }
    
    /**
     * Reads the contents file as UTF-8 into a buffer sized by available(), in one read call. It
     * returns null when the directory or file is missing, the file is empty, or reading throws.
     */
    public static String readCache(Context context) {
        InputStream is = null;
        Reader reader = null;
        
        String content = null;
        try {
            File dir = context.getDir("updates", 0);
            if (dir == null) {
                return null;
            }

            File contentsFile = new File(dir, "contents");
            is = new FileInputStream(contentsFile);
            int l = is.available();
            if (l > 0) {
                reader = new InputStreamReader(is, "UTF-8");
                char[] d = new char[l];
                int n = reader.read(d);
                if (n != -1) {
                    content = new String(d, 0, n);
                }
            }
        } catch (Exception e) {
            
        } finally {
            if (reader != null) { 
                try { reader.close(); } catch (IOException f) { }
            }
            if (is != null) { 
                try { is.close(); } catch (IOException f) { }
            }
        }
        
        return content;
    }
    
    /**
     * Keys are built from name; for example, "export" reads exportId, exportClicks, exportViews
     * and exportClickTime. It returns null and adds nothing when the id is 0 or less, or when both
     * counts are 0 or less. Otherwise it adds the entry to target under name and returns that same
     * object, with clickTime included only when there are clicks.
     */
    private static JSONObject buildAdUsage(SharedPreferences prefs, JSONObject target, String name) throws JSONException {
        int id = prefs.getInt(name + "Id", 0);
        if (id <= 0) {
            return null;
        }
        
        int clicks = prefs.getInt(name + "Clicks", 0);
        int views = prefs.getInt(name + "Views", 0);
        if (views <= 0 && clicks <= 0) {
            return null;
        }

        JSONObject obj = new JSONObject();
        obj.put("id", id);
        
        if (clicks > 0) {
            obj.put("clicks", clicks);
            
            long clickTime = prefs.getLong(name + "ClickTime", 0L);
            if (clickTime > 0) {
                obj.put("clickTime", clickTime);
            }
        }
        if (views > 0) {
            obj.put("views", views);
        }
        
        target.put(name, obj);
        
        return obj;
    }
    
    /**
     * Changes go only into editor and are saved only once the caller commits it. When active, an
     * id of 0 or less removes the stored id and status, and a changed id is stored with status 1.
     * Either case clears ClicksTotal and ViewsTotal, while an unchanged id keeps them. The
     * reported counts are then subtracted, so counts recorded since the report survive. For
     * example, stored clicks of 5 minus a clickCount of 3 leaves 2, while 3 minus 3 removes both
     * the clicks key and the ClickTime key.
     */
    public static void updateAdCounters(SharedPreferences prefs, Editor editor, 
            boolean active, int id, String name, int viewCount, int clickCount) {
        if (active) {
            boolean isNew = (id <= 0);
            if (isNew) {
                editor.remove(name + "Status");
                editor.remove(name + "Id");
            } else {
                int oldId = prefs.getInt(name + "Id", 0);
                if (oldId != id) {
                    editor.putInt(name + "Id", id);
                    editor.putInt(name + "Status", 1);
                    
                    isNew = true;
                }
            }
            
            if (isNew) {
                editor.remove(name + "ClicksTotal");
                editor.remove(name + "ViewsTotal");
            }
        }
        
        if (clickCount > 0) {
            String key = name + "Clicks";
            int clicks = prefs.getInt(key, 0);
            clicks -= clickCount;
            if (clicks > 0) {
                editor.putInt(key, clicks);
            } else {
                editor.remove(key);
                editor.remove(name + "ClickTime");
            }
        }
        if (viewCount > 0) {
            String key = name + "Views";
            int views = prefs.getInt(key, 0);
            views -= viewCount;
            if (views > 0) {
                editor.putInt(key, views);
            } else {
                editor.remove(key);
            }
        }
    }

    
    /**
     * dvc is added only when Build.DEVICE is non-empty. sdk is the string form of the SDK level,
     * and dpi is derived as in createUpdater, e.g. a scale of 2.0 gives 320.
     */
    public static void appendDeviceParams(Uri.Builder builder, Context context) {
        if (Build.DEVICE != null && Build.DEVICE.length() > 0) {
            builder.appendQueryParameter("dvc", Build.DEVICE);
        }
        
        builder.appendQueryParameter("sdk", Build.VERSION.SDK);
        
        float density = DisplayUtil.getDensity(context);
        builder.appendQueryParameter("dpi", String.valueOf((int)(160.0f * density)));
    }
        
    /**
     * Dates are parsed as yyyy-MM-dd HH:mm:ss in the default time zone. The method returns false
     * when now is after the end or before the start, and true when neither date is given.
     */
    public static boolean isDateActive(JSONObject obj) {
        String end = obj.optString("dateLocalEnd", null);
        String start = obj.optString("dateLocalStart", null);
        if (end != null || start != null) {
            Date currDate = new Date();
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            try {
                if (end != null) {
                    Date endDate = formatter.parse(end);
                    if (currDate.after(endDate)) {
                        return false;
                    }
                }
            } catch (ParseException e) {
                // an unreadable end date is ignored
            }
            
            try {
                if (start != null) {
                    Date startDate = formatter.parse(start);
                    if (currDate.before(startDate)) {
                        return false;
                    }
                }
            } catch (ParseException e) {
                // An unreadable start date is also ignored, so the object counts as active.
                return true;
            }
        }
        return true;
    }
    
    /**
     * marketUri is preferred only when com.android.vending is installed; otherwise uri is used.
     * The action defaults to ACTION_VIEW, and the method returns null when neither URI is present.
     */
    public static Intent createLaunchIntent(JSONObject obj, Context context) {
        String uriStr = null;
        if (DisplayUtil.isPackageInstalled(context, "com.android.vending")) {
            uriStr = obj.optString("marketUri", null);
        }
        if (uriStr == null) {
            uriStr = obj.optString("uri", null);
        }
        if (uriStr != null) {
            Intent intent = new Intent();
            intent.setData(Uri.parse(uriStr));
            
            String action = obj.optString("action", null);
            if (action == null) {
                action = Intent.ACTION_VIEW;
            }
            intent.setAction(action);
            return intent;
        }
        
        return null;
    }
    
    /**
     * Adds the same user fields that createUpdater puts in its JSON body, as query parameters.
     * There is no pref_eid fallback and no connection type.
     */
    public static void appendUserParams(Uri.Builder builder, Context context) {
        String id = DisplayUtil.getDeviceId(context.getContentResolver());
        if (id != null) {
            builder.appendQueryParameter("id", id);
        }
        
        Locale locale = context.getResources().getConfiguration().locale;
        String country = locale.getCountry();
        if (country != null && country.length() > 0) {
            builder.appendQueryParameter("cc", country);
        }
        
        String language = locale.getLanguage();
        if (language != null && language.length() > 0) {
            builder.appendQueryParameter("lc", language);
        }
        
        try {
            TelephonyManager manager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            String netCountry = manager.getNetworkCountryIso();
            if (netCountry != null && netCountry.length() > 0) {
                builder.appendQueryParameter("nwc", netCountry);
            }
            
            String simCountry = manager.getSimCountryIso();
            if (simCountry != null && simCountry.length() > 0) {
                builder.appendQueryParameter("smc", simCountry);
            }
        } catch (Exception f) {
            
        }
        
        if (!DisplayUtil.isPackageInstalled(context, "com.android.vending")) {
        	builder.appendQueryParameter("mrkt", String.valueOf(0));
        }
    }
    
    /**
     * a and v use the same derivations as pck and v in createUpdater; for example, versionCode 26
     * gives v=1a. A NameNotFoundException skips both parameters, while anm is always added.
     */
    public static void appendAppParams(Uri.Builder builder, Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            builder.appendQueryParameter("a", packageInfo.packageName.substring(packageInfo.packageName.lastIndexOf('.')+1));
            builder.appendQueryParameter("v", Integer.toHexString(packageInfo.versionCode));
        } catch (PackageManager.NameNotFoundException e) {
            
        }
        if (MainApp.placeholderText != null) {
            builder.appendQueryParameter("abld", MainApp.placeholderText);   
        }
        
        builder.appendQueryParameter("anm", "picsay");
    }
    
    /**
     * Returns true as soon as any package listed under "exclude" is installed. A missing or empty
     * array means the object is not excluded.
     */
    public static boolean isExcluded(JSONObject obj, Context context) {
        JSONArray array = obj.optJSONArray("exclude");
        if (array != null) {
            int l = array.length();
            for (int i=0; i < l; i++) {
                String pck = array.optString(i, null);
                if (pck != null) {
                    if (DisplayUtil.isPackageInstalled(context, pck)) {
                        return true;
                    }
                }
            }
        }
        
        return false;
    }
}
