package edu.pelvolix.kbs.util;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * Helpers for the command line arguments, text files and HTTP requests.
 */
public class Util
{
	/**
	 * The value of an argument given as -key=value, or null when it is absent.
	 */
	public static String getValueFromArgs(String[] args, String key)
	{
		String prefix = "-" + key + "=";
		for (String arg : args)
		{
			if (arg.startsWith(prefix))
			{
				return arg.substring(prefix.length());
			}
		}
		return null;
	}

	public static boolean getBoolFromArgs(String[] args, String key)
	{
		return Boolean.parseBoolean(getValueFromArgs(args, key));
	}

	/**
	 * The whole text file as one string.
	 */
	public static String getContentEnBloc(String path)
	{
		try
		{
			return FileUtils.readFileToString(new File(path), StandardCharsets.UTF_8);
		}
		catch (IOException e)
		{
			throw new RuntimeException(e);
		}
	}

	/**
	 * The lines of a text file.
	 */
	public static String[] getContent(String path)
	{
		try
		{
			return FileUtils.readLines(new File(path), StandardCharsets.UTF_8).toArray(new String[0]);
		}
		catch (IOException e)
		{
			throw new RuntimeException(e);
		}
	}

	/**
	 * Writes the text to the file, making its folder when missing.
	 */
	public static void setContents(String path, String text) throws IOException
	{
		FileUtils.writeStringToFile(new File(path), text, StandardCharsets.UTF_8);
	}

	public static Object[] createObjArray(Object... objs)
	{
		return objs;
	}

	/**
	 * HTTP GET of http://host:port/path?params, the body as text.
	 */
	public static String httpGetRequest(String host, int port, String path, List<NameValuePair> params)
	{
		try (CloseableHttpClient client = HttpClients.createDefault())
		{
			URI uri = new URIBuilder().setScheme("http").setHost(host).setPort(port).setPath("/" + path)
					.addParameters(params).build();
			try (CloseableHttpResponse response = client.execute(new HttpGet(uri)))
			{
				String body = EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
				if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
				{
					throw new RuntimeException("GET " + uri + " failed: " + response.getStatusLine() + " " + body);
				}
				return body;
			}
		}
		catch (IOException | URISyntaxException e)
		{
			throw new RuntimeException(e);
		}
	}

	public static boolean isNumeric(String text)
	{
		return text != null && text.trim().matches("-?\\d+(\\.\\d+)?");
	}
}
