package cmsserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * STAND-IN for the CMS server, which cannot be had here. It serves, from a data folder on this
 * machine: GET /options?app=PACKAGE&country=CC (apps/PACKAGE.json with the house ads for the
 * country), GET /ads?country=CC (the house ads of ads.json whose "countries" hold the country, or
 * that have none), GET /country (the caller's country from countries.txt, lines "ADDRESS COUNTRY")
 * and GET /images/NAME. Start: CMSServer DATA_FOLDER PORT.
 */
public class CMSServer
{
    public static void main(String[] args) throws IOException
    {
        start(new File(args[0]), Integer.parseInt(args[1]));
        System.out.println("CMS server stand-in on port " + args[1]);
    }

    public static HttpServer start(final File data, int port) throws IOException
    {
        HttpServer mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.createContext("/", new HttpHandler()
        {
            @Override
            public void handle(HttpExchange exchange) throws IOException
            {
                byte[] body;
                try
                {
                    body = answer(data, exchange);
                }
                catch (JSONException e)
                {
                    body = null;
                }
                exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
                if (body != null)
                {
                    OutputStream out = exchange.getResponseBody();
                    out.write(body);
                    out.close();
                }
                exchange.close();
            }
        });
        mServer.start();
        return mServer;
    }

    private static byte[] answer(File data, HttpExchange exchange) throws IOException, JSONException
    {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery != null ? rawQuery.split("&") : new String[0])
        {
            String[] keyValue = pair.split("=", 2);
            query.put(keyValue[0], keyValue.length > 1 ? URLDecoder.decode(keyValue[1], "UTF-8") : "");
        }
        String host = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/";
        File file = new File(data, path.substring(1));
        if (path.equals("/options"))
        {
            file = new File(data, "apps/" + query.get("app") + ".json");
            return file.isFile() ? putAds(data, new JSONObject(read(file)), query.get("country"), host) : null;
        }
        if (path.equals("/ads"))
        {
            return putAds(data, new JSONObject(), query.get("country"), host);
        }
        if (path.equals("/country"))
        {
            String address = exchange.getRemoteAddress().getAddress().getHostAddress();
            for (String line : read(new File(data, "countries.txt")).split("\n"))
            {
                String[] addressCountry = line.trim().split("\\s+");
                if (addressCountry[0].equals(address))
                {
                    return new JSONObject().put("country", addressCountry[1]).toString().getBytes(StandardCharsets.UTF_8);
                }
            }
            return null;
        }
        return path.startsWith("/images/") && file.isFile() ? Files.readAllBytes(file.toPath()) : null;
    }

    /**
     * Puts each ad list of ads.json, with the ads for the country and their images' full
     * addresses, into the answer.
     */
    private static byte[] putAds(File data, JSONObject answer, String country, String host) throws IOException, JSONException
    {
        JSONObject lists = new JSONObject(read(new File(data, "ads.json")));
        for (Iterator<String> keys = lists.keys(); keys.hasNext(); )
        {
            String key = keys.next();
            JSONArray ads = lists.getJSONArray(key);
            JSONArray forCountry = new JSONArray();
            for (int i = 0; i < ads.length(); i++)
            {
                JSONObject ad = ads.getJSONObject(i);
                JSONArray countries = ad.optJSONArray("countries");
                if (countries == null || countries.toString().contains("\"" + country + "\""))
                {
                    forCountry.put(ad.put("image", host + ad.getString("image")));
                }
            }
            answer.put(key, forCountry);
        }
        return answer.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static String read(File file) throws IOException
    {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
