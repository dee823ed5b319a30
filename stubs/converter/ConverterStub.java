/*
 * Stand-in for the hebcal converter web service, which can't be reached here. It answers the
 * Hebrew-to-Gregorian query that Brain.buildTheLink sends (cfg=json, hy, hm, hd, h2g=1) with the
 * JSON that Brain.Data reads, converting with zmanim. A date that the year lacks gets status 400
 * and an "error" message, as HTTPTasker reads it. start() points the JVM's HTTP proxy at it, so
 * the app's own URL reaches it unchanged.
 */
package converter;

import com.google.gson.Gson;
import com.kosherjava.zmanim.hebrewcalendar.HebrewDateFormatter;
import com.kosherjava.zmanim.hebrewcalendar.JewishCalendar;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ConverterStub
{
    /** The query's month names, in JewishCalendar's order: Adar1 is 12 (Adar in a common year), Adar2 13. */
    private static final List<String> MONTHS = Arrays.asList("Nisan", "Iyyar", "Sivan", "Tamuz", "Av", "Elul",
            "Tishrei", "Cheshvan", "Kislev", "Tevet", "Shvat", "Adar1", "Adar2");

    public static HttpServer start() throws IOException
    {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ConverterStub::answer);
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(server.getAddress().getPort()));
        return server;
    }

    private static void answer(HttpExchange exchange) throws IOException
    {
        Map<String, String> query = new HashMap<>();
        for(String pair : exchange.getRequestURI().getRawQuery().split("&"))
        {
            String[] keyValue = pair.split("=", 2);
            query.put(keyValue[0], keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
        }

        Map<String, Object> body = new LinkedHashMap<>();
        int status = 200;
        try
        {
            // Only h2g=1 is answered; the hebcal converter also converts Gregorian dates (gy, gm,
            // gd) to Hebrew when h2g is absent, which here gets a 400.
            if(!"1".equals(query.get("h2g"))) throw new IllegalArgumentException("Only h2g=1 is served");
            int year = Integer.parseInt(query.get("hy"));
            int month = MONTHS.indexOf(query.get("hm")) + 1;
            int day = Integer.parseInt(query.get("hd"));

            JewishCalendar jc = new JewishCalendar(year, JewishCalendar.TISHREI, 1);
            if(month < 1 || (month == JewishCalendar.ADAR_II && !jc.isJewishLeapYear()))
                throw new IllegalArgumentException("Hebrew month out of range for year " + year);
            jc.setJewishDate(year, month, 1);
            if(day < 1 || day > jc.getDaysInJewishMonth())
                throw new IllegalArgumentException("Hebrew day out of range: " + query.get("hm") + " " + year + " has " + jc.getDaysInJewishMonth() + " days");
            jc.setJewishDate(year, month, day);

            HebrewDateFormatter hdf = new HebrewDateFormatter();
            body.put("gy", jc.getGregorianYear());
            body.put("gm", jc.getGregorianMonth() + 1);
            body.put("gd", jc.getGregorianDayOfMonth());
            body.put("hy", year);
            body.put("hm", hdf.formatMonth(jc));
            body.put("hd", day);
            hdf.setHebrewFormat(true);
            // The hebcal reply also carries an events list for the date; this one returns only the
            // seven fields set above.
            body.put("hebrew", hdf.format(jc));
        }
        catch(IllegalArgumentException e)
        {
            status = 400;
            body.put("error", e.getMessage());
        }

        byte[] bytes = new Gson().toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try(OutputStream out = exchange.getResponseBody())
        {
            out.write(bytes);
        }
    }
}
