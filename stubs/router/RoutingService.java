/*
 * Stand-in for the routing web service that RouterFacade calls on port 8080 (isochrones and
 * routes under /myits-ws/rest/), which can't be had here. It has no street network: every answer
 * is computed from the request alone, with distances on the great circle between the points and
 * times from those distances at the speed of the requested mode of transport (the speeds of
 * SemSearch's Router_MeterPreSeconds_* values).
 *
 * Start from the project root: java stubs/router/RoutingService.java   (JDK only, listens on localhost:8080)
 *
 * GET /myits-ws/rest/getIsochroneWkt  from=lat,lon mot timeLimitSeconds [userId startTime ...]
 *     LINESTRING pieces (x y = lon lat), one per line: a grid of east-west and north-south lines
 *     spaced 0.0015 degrees apart, clipped to the circle reachable within the time limit.
 * GET /myits-ws/rest/getRoutes  from=lat,lon to=lat,lon[;lat,lon...] mot [userId startTime ...]
 *     one route XML per destination, in their order, joined by "######"; the edge reaching the
 *     destination has the function TO.
 * GET /myits-ws/rest/getViaRoutes  from=lat,lon to=lat,lon via=lat,lon[;lat,lon...] mot [...]
 *     one route XML from -> via -> to per via point, joined by "######"; the edge reaching the via
 *     point has the function VIA.
 * A missing from, to, via or mot, a point that doesn't parse or an unknown mode gets status 400.
 */

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class RoutingService
{
	static final String AitNamespace = "http://www.ait.ac.at/ariadne/gml/1.0";
	static final String GmlNamespace = "http://www.opengis.net/gml/3.2";
	static final String RouteSeparator = "######";
	static final double EarthRadiusMeters = 6371008.8;
	static final double MetersPerDegree = EarthRadiusMeters * Math.PI / 180.0;
	// below twice SemSearch's Buffer_Distance_Iso, so the buffered lines cover the area without gaps
	static final double GridDegrees = 0.0015;
	static final Map<String, Double> MetersPerSecond = Map.of("FOOT", 1.4, "CAR", 12.78, "BIKE", 5.56, "PUBLIC", 8.33);
	static final AtomicLong NextRouteId = new AtomicLong(System.currentTimeMillis());

	/** Bad request: answered with status 400 and the message. */
	static class BadRequest extends Exception
	{
		BadRequest(String message)
		{
			super(message);
		}
	}

	interface Answer
	{
		String compute(Map<String, String> params) throws BadRequest;
	}

	public static void main(String[] args) throws IOException
	{
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 8080), 0);
		server.createContext("/myits-ws/rest/getIsochroneWkt", handler("text/plain", RoutingService::isochroneWkt));
		server.createContext("/myits-ws/rest/getRoutes", handler("text/xml", RoutingService::routes));
		server.createContext("/myits-ws/rest/getViaRoutes", handler("text/xml", RoutingService::viaRoutes));
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		System.out.println("Routing stand-in listening on " + server.getAddress());
	}

	static HttpHandler handler(String contentType, Answer answer)
	{
		return exchange ->
		{
			int status = 200;
			String body;
			try
			{
				body = answer.compute(parseQuery(exchange.getRequestURI().getRawQuery()));
			}
			catch (BadRequest e)
			{
				status = 400;
				body = e.getMessage();
			}
			System.out.println(status + " " + exchange.getRequestURI());
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", (status == 200 ? contentType : "text/plain") + "; charset=UTF-8");
			exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(bytes);
			}
		};
	}

	static Map<String, String> parseQuery(String rawQuery)
	{
		Map<String, String> params = new HashMap<>();
		if (rawQuery == null)
			return params;
		for (String pair : rawQuery.split("&"))
		{
			int eq = pair.indexOf('=');
			if (eq > 0)
				params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return params;
	}

	static String required(Map<String, String> params, String name) throws BadRequest
	{
		String value = params.get(name);
		if (value == null)
			throw new BadRequest("missing parameter " + name);
		return value;
	}

	/** "lat,lon" as {lat, lon}. */
	static double[] point(String text) throws BadRequest
	{
		String[] parts = text.split(",");
		try
		{
			if (parts.length == 2)
				return new double[] { Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim()) };
		}
		catch (NumberFormatException e)
		{
		}
		throw new BadRequest("not a point lat,lon: " + text);
	}

	/** Points joined by ';'; none for an empty text. */
	static List<double[]> points(String text) throws BadRequest
	{
		List<double[]> result = new ArrayList<>();
		if (!text.isEmpty())
			for (String p : text.split(";"))
				result.add(point(p));
		return result;
	}

	/** The mot value's modes; with several, the fastest one is used for the route. */
	static String mode(Map<String, String> params) throws BadRequest
	{
		String best = null;
		for (String m : required(params, "mot").toUpperCase(Locale.ROOT).split(","))
		{
			if (!MetersPerSecond.containsKey(m.trim()))
				throw new BadRequest("unknown mode of transport: " + m);
			if (best == null || MetersPerSecond.get(m.trim()) > MetersPerSecond.get(best))
				best = m.trim();
		}
		return best;
	}

	static double distanceMeters(double[] a, double[] b)
	{
		double dLat = Math.toRadians(b[0] - a[0]);
		double dLon = Math.toRadians(b[1] - a[1]);
		double h = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLon / 2), 2);
		return 2 * EarthRadiusMeters * Math.asin(Math.min(1, Math.sqrt(h)));
	}

	static String num(double value)
	{
		return String.format(Locale.ROOT, "%.7f", value);
	}

	static String latLon(double[] p)
	{
		return num(p[0]) + "," + num(p[1]);
	}

	static String isochroneWkt(Map<String, String> params) throws BadRequest
	{
		double[] from = point(required(params, "from"));
		String mode = mode(params);
		double seconds;
		try
		{
			seconds = Double.parseDouble(required(params, "timeLimitSeconds"));
		}
		catch (NumberFormatException e)
		{
			throw new BadRequest("timeLimitSeconds is not a number");
		}
		double radius = Math.max(0, seconds) * MetersPerSecond.get(mode);
		double lat0 = from[0], lon0 = from[1];
		StringBuilder wkt = new StringBuilder();
		int rows = (int) Math.floor(radius / MetersPerDegree / GridDegrees);
		for (int k = -rows; k <= rows; k++)
		{
			// east-west line at this latitude, as wide as the circle there
			double lat = lat0 + k * GridDegrees;
			double dy = Math.abs(k * GridDegrees) * MetersPerDegree;
			double halfLon = Math.sqrt(Math.max(0, radius * radius - dy * dy)) / (MetersPerDegree * Math.cos(Math.toRadians(lat)));
			appendLine(wkt, lon0 - halfLon, lat, lon0 + halfLon, lat);
		}
		double metersPerDegreeLon = MetersPerDegree * Math.cos(Math.toRadians(lat0));
		int cols = (int) Math.floor(radius / metersPerDegreeLon / GridDegrees);
		for (int j = -cols; j <= cols; j++)
		{
			// north-south line at this longitude, as high as the circle there
			double lon = lon0 + j * GridDegrees;
			double dx = Math.abs(j * GridDegrees) * metersPerDegreeLon;
			double halfLat = Math.sqrt(Math.max(0, radius * radius - dx * dx)) / MetersPerDegree;
			appendLine(wkt, lon, lat0 - halfLat, lon, lat0 + halfLat);
		}
		return wkt.toString();
	}

	static void appendLine(StringBuilder wkt, double x1, double y1, double x2, double y2)
	{
		wkt.append("LINESTRING (").append(num(x1)).append(' ').append(num(y1)).append(", ")
				.append(num(x2)).append(' ').append(num(y2)).append(")\n");
	}

	static String routes(Map<String, String> params) throws BadRequest
	{
		double[] from = point(required(params, "from"));
		String mode = mode(params);
		List<String> xmls = new ArrayList<>();
		for (double[] to : points(required(params, "to")))
			xmls.add(routeXml(from, null, to, mode, params.get("startTime")));
		return String.join(RouteSeparator, xmls);
	}

	static String viaRoutes(Map<String, String> params) throws BadRequest
	{
		double[] from = point(required(params, "from"));
		double[] to = point(required(params, "to"));
		String mode = mode(params);
		List<String> xmls = new ArrayList<>();
		for (double[] via : points(required(params, "via")))
			xmls.add(routeXml(from, via, to, mode, params.get("startTime")));
		return String.join(RouteSeparator, xmls);
	}

	/**
	 * A route from -> to, or from -> via -> to when via is not null. The edge that ends at the
	 * destination (TO) or at the via point (VIA) carries that function.
	 */
	static String routeXml(double[] from, double[] via, double[] to, String mode, String startTime)
	{
		double meters = via == null ? distanceMeters(from, to) : distanceMeters(from, via) + distanceMeters(via, to);
		long millis = Math.round(meters / MetersPerSecond.get(mode) * 1000.0);
		StringBuilder xml = new StringBuilder();
		xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		xml.append("<ait:Route xmlns:ait=\"").append(AitNamespace).append("\" xmlns:gml=\"").append(GmlNamespace).append("\">\n");
		xml.append("\t<ait:RouteName>").append(NextRouteId.getAndIncrement()).append("</ait:RouteName>\n");
		xml.append("\t<ait:routeMetaData>\n");
		xml.append("\t\t<ait:from>").append(latLon(from)).append("</ait:from>\n");
		xml.append("\t\t<ait:to>").append(latLon(to)).append("</ait:to>\n");
		if (via != null)
			xml.append("\t\t<ait:via>").append(latLon(via)).append("</ait:via>\n");
		xml.append("\t\t<ait:modesOfTransport><ait:modeOfTransport mode=\"").append(mode).append("\"/></ait:modesOfTransport>\n");
		xml.append("\t\t<ait:routingConfiguration configurationID=\"TravelTime1\">\n");
		xml.append("\t\t\t<ait:routeWeight>").append(millis).append("</ait:routeWeight>\n");
		xml.append("\t\t\t<ait:startTime>").append(startTime == null ? "" : escape(startTime)).append("</ait:startTime>\n");
		xml.append("\t\t</ait:routingConfiguration>\n");
		xml.append("\t\t<ait:scoringConfigurations><ait:scoringConfiguration configurationID=\"Distance2\">");
		xml.append("<ait:routeWeight>").append(String.format(Locale.ROOT, "%.1f", meters)).append("</ait:routeWeight>");
		xml.append("</ait:scoringConfiguration></ait:scoringConfigurations>\n");
		xml.append("\t</ait:routeMetaData>\n");
		if (via == null)
			appendEdge(xml, from, to, mode, "TO");
		else
		{
			appendEdge(xml, from, via, mode, "VIA");
			appendEdge(xml, via, to, mode, null);
		}
		xml.append("</ait:Route>");
		return xml.toString();
	}

	static void appendEdge(StringBuilder xml, double[] a, double[] b, String mode, String function)
	{
		xml.append("\t<gml:featureMember><ait:Edge modeOfTransportRef=\"mt_").append(mode).append("\">");
		if (function != null)
			xml.append("<ait:function>").append(function).append("</ait:function>");
		xml.append("<gml:curveProperty><gml:LineString><gml:coordinates>")
				.append(num(a[1])).append(',').append(num(a[0])).append(' ').append(num(b[1])).append(',').append(num(b[0]))
				.append("</gml:coordinates></gml:LineString></gml:curveProperty></ait:Edge></gml:featureMember>\n");
	}

	static String escape(String text)
	{
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
