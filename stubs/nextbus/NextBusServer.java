// Stand-in for NextBus's servers, which can't be reached here. It answers the four requests that
// MainActivity makes (routes, directions, stops and predictions) from sf-muni.txt beside it, on
// 127.0.0.1, and the app reaches it as its HTTP proxy, so its urls stay as written.
package nextbus;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class NextBusServer {
    static final int STOP_SECONDS=120;

    static class Direction {
        String tag, title;
        int headway;
        List<String[]> stops=new ArrayList<>();
    }

    static class Route {
        String tag, title;
        List<Direction> directions=new ArrayList<>();
    }

    static final Map<String,Route> routes=new LinkedHashMap<>();

    /** Starts the server on a free port of 127.0.0.1 and makes it the JVM's HTTP proxy. */
    public static void start() throws IOException {
        Route route=null;
        Direction direction=null;
        for (String line: Files.readAllLines(Paths.get("stubs/nextbus/sf-muni.txt"))) {
            String[] f=line.split("\\|");
            if (f[0].equals("route")) {
                route=new Route();
                route.tag=f[1];
                route.title=f[2];
                routes.put(route.tag, route);
            } else if (f[0].equals("direction")) {
                direction=new Direction();
                direction.tag=f[1];
                direction.title=f[2];
                direction.headway=Integer.parseInt(f[3]);
                route.directions.add(direction);
            } else if (f[0].equals("stop")) {
                direction.stops.add(new String[]{f[1], f[2]});
            }
        }
        HttpServer server=HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", NextBusServer::answer);
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", ""+server.getAddress().getPort());
    }

    static void answer(HttpExchange exchange) throws IOException {
        Map<String,String> q=new HashMap<>();
        // The command parameter that NextBus's feed uses to choose a request is ignored here, so
        // any publicXMLFeed request naming a known route and a direction or stop returns
        // predictions.
        for (String p: exchange.getRequestURI().getQuery().split("&")) {
            String[] kv=p.split("=", 2);
            q.put(kv[0], kv.length>1? kv[1]:"");
        }
        String page=exchange.getRequestURI().getPath();
        String a=q.get("a");
        Route route=routes.get(q.get("r"));
        Direction d=route==null? null:find(route, q.get("d"), q.get("s"));
        StringBuilder body=new StringBuilder("<html><body>\n");
        if (page.endsWith("adaRoute.jsp")) {
            for (Route r: routes.values()) {
                String link=r.directions.size()==1? stopsLink(a, r, r.directions.get(0))
                        : "adaDirection.jsp?a="+a+"&r="+r.tag;
                body.append("&nbsp;<a href=\"").append(link).append("\">").append(escape(r.title)).append("</a><br>\n");
            }
        } else if (page.endsWith("adaDirection.jsp") && route!=null) {
            for (Direction direction: route.directions) {
                body.append("&nbsp;<a href=\"").append(stopsLink(a, route, direction)).append("\">")
                        .append(escape(direction.title)).append("</a><br>\n");
            }
        } else if (page.endsWith("adaStop.jsp") && d!=null) {
            for (String[] stop: d.stops) {
                body.append("&nbsp;<a href='adaPrediction.jsp?a=").append(a).append("&r=").append(route.tag)
                        .append("&d=").append(d.tag).append("&s=").append(stop[0]).append("'><span>")
                        .append(escape(stop[1])).append("</span></a><br>\n");
            }
        } else if (page.endsWith("publicXMLFeed") && d!=null) {
            predictions(body, route, d, q.get("s"));
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] bytes=body.append("</body></html>\n").toString().getBytes(StandardCharsets.ISO_8859_1);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out=exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static String stopsLink(String a, Route route, Direction d) {
        return "adaStop.jsp?a="+a+"&r="+route.tag+"&d="+d.tag;
    }

    /** The direction of route with tag d, or the one that serves stop s. */
    static Direction find(Route route, String d, String s) {
        for (Direction direction: route.directions) {
            if (direction.tag.equals(d)) return direction;
            for (String[] stop: direction.stops) if (stop[0].equals(s)) return direction;
        }
        return null;
    }

    /**
     * Buses leave the first stop of a direction every headway minutes from the epoch on and reach
     * its k-th stop k*STOP_SECONDS later; the next five of them are predicted. A direction with
     * no headway has none.
     */
    static void predictions(StringBuilder body, Route route, Direction d, String s) {
        int k=0;
        while (!d.stops.get(k)[0].equals(s)) k++;
        body.append("<predictions routeTitle=\"").append(escape(route.title)).append("\" routeTag=\"").append(route.tag)
                .append("\" stopTitle=\"").append(escape(d.stops.get(k)[1])).append("\" stopTag=\"").append(s)
                .append("\">\n<direction title=\"").append(escape(d.title)).append("\">\n");
        long now=System.currentTimeMillis()/1000, headway=d.headway*60L, offset=k*STOP_SECONDS;
        for (long n=headway>0? Math.floorDiv(now-offset+headway-1, headway):0; headway>0 && n*headway+offset<now+5*headway; n++) {
            long at=n*headway+offset;
            // Vehicle, block and trip numbers are derived from the trip index n, whereas NextBus's
            // feed reports the buses actually running.
            body.append("<prediction epochTime=\"").append(at*1000).append("\" seconds=\"").append(at-now)
                    .append("\" minutes=\"").append((at-now)/60).append("\" dirTag=\"").append(d.tag)
                    .append("\" vehicle=\"").append(1400+n%100).append("\" block=\"").append(n%100)
                    .append("\" tripTag=\"").append(n).append("\"/>\n");
        }
        body.append("</direction>\n</predictions>\n");
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("'", "&#39;");
    }
}
