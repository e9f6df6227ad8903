/*
 * Sends SOAP posts and plain fetches over HttpURLConnection. post returns a parsed document and
 * get returns the raw answer bytes. Both go through exchange, which sets the timeouts, writes the
 * envelope only when there is one, and turns HTTP and I/O failures into a ServiceException. A
 * failed status is still read when its body holds a SOAP fault, so post can report the fault's own
 * text.
 */
package VelvaRix;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The HTTP exchanges with the services, each bounded by the connection's Timeout in seconds (0
 * waits without bound).
 */
public class SoapRequest
{
	private final int timeout;

	public SoapRequest(BingAdsConnection settings)
	{
		// Seconds to milliseconds: a missing or non-numeric Timeout gives 60, so 60000; Timeout=5
		// gives 5000.
		timeout = settings.getInt("Timeout", 60) * 1000;
	}

	/**
	 * Posts the envelope and parses the answer. A SOAP fault becomes a ServiceException with its
	 * text.
	 */
	Document post(String url, String soapAction, String xml) throws ServiceException
	{
		Document answer = XmlUtils.parse(exchange(url, soapAction, xml));
		// Checked before returning, so callers only ever see answers without a fault.
		List<Element> fault = XmlUtils.select(answer, "/s:Envelope/s:Body/s:Fault");

		if (!fault.isEmpty())
		{
			List<Element> text = XmlUtils.select(fault.get(0), "faultstring");
			// Uses the faultstring text, or the whole fault's text when there is none, trimmed.
			throw new ServiceException("500", (text.isEmpty() ? fault.get(0) : text.get(0)).getTextContent().trim());
		}

		return answer;
	}

	byte[] get(String url) throws ServiceException
	{
		// No envelope means no body is written, so the request stays a GET.
		return exchange(url, null, null);
	}

	private byte[] exchange(String url, String soapAction, String xml) throws ServiceException
	{
		try
		{
			HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
			http.setConnectTimeout(timeout);
			http.setReadTimeout(timeout);

			if (xml != null)
			{
				// Writing a body makes HttpURLConnection send a POST.
				http.setDoOutput(true);
				http.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
				http.setRequestProperty("SOAPAction", soapAction);

				try (OutputStream out = http.getOutputStream())
				{
					out.write(xml.getBytes(StandardCharsets.UTF_8));
				}
			}

			// Any status of 400 or more reads the error stream, which may be null and is then read
			// as no bytes.
			boolean failed = http.getResponseCode() >= 400;

			try (InputStream in = failed ? http.getErrorStream() : http.getInputStream())
			{
				byte[] answer = in == null ? new byte[0] : in.readAllBytes();

				// A SOAP fault comes with an error status; any other failure has no answer to read.
				if (failed && !new String(answer, StandardCharsets.UTF_8).contains("Fault>"))
					throw new ServiceException("500", "The service at " + url + " answered HTTP " + http.getResponseCode() + ".");

				return answer;
			}
		}
		catch (IOException e)
		{
			// Connection, timeout and read failures all end here with the I/O message.
			throw new ServiceException("500", "The service at " + url + " could not be reached: " + e.getMessage());
		}
	}
}
