/*
 * Searches Wikimedia Commons for images of a place and returns up to 10 JPEG URLs. searchImageUrls
 * builds a search query from the place name, requestDocument fetches the XML response into a DOM,
 * and extractImageUrls collects the "url" attributes of "ii" elements. The base address can be
 * overridden with the "islandsar.imagesearch.url" system property; network and parse errors reach
 * the caller as checked exceptions.
 */
package com.melnerex.islandsar;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

abstract class WikimediaImageSearch {

    private static String toSearchTerm(final String s) {
        // Used both on the query term and on each returned URL, for example "Isle of Man" becomes
        // "Isle_of_Man".
        return s.replace(' ', '_');
    }

    private static List fetchImageUrls(final String placeName) throws IOException, ParserConfigurationException, SAXException {
        return extractImageUrls(requestDocument(placeName));
    }

    private static List extractImageUrls(final Document xmlResponse) {
        final List images = new ArrayList();
        final NodeList iiElements = xmlResponse.getElementsByTagName("ii");
        for (int i = 0; i < iiElements.getLength(); i++) {
            final Node iiElement = iiElements.item(i);
            final NamedNodeMap attributes = iiElement.getAttributes();
            for (int j = 0; j < attributes.getLength(); j++) {
                final Node attribute = attributes.item(j);
                // Only URLs ending exactly in "JPG", "jpg" or "jpeg" are kept; other suffixes or
                // case variants such as "JPEG" are skipped.
                if (attribute.getNodeName().equals("url") && (attribute.getNodeValue().endsWith("JPG") || attribute.getNodeValue().endsWith("jpg") || attribute.getNodeValue().endsWith("jpeg"))) {
                    images.add(toSearchTerm(attribute.getNodeValue()));
                    // Returns as soon as the tenth URL is added, so the result never holds more
                    // than 10 entries.
                    if (images.size() >= 10) {
                        return images;
                    }
                }
            }
        }
        return images;
    }

    private static Document requestDocument(final String placeName) throws IOException, ParserConfigurationException, SAXException {
        // The underscored name is URL-encoded before being appended after "File:", so characters
        // such as "&" cannot split the query; the request asks for XML with each image's URL and
        // selected metadata.
        final String requestUrl = System.getProperty("islandsar.imagesearch.url", "https://commons.wikimedia.org/w/api.php") + "?action=query&prop=imageinfo&generator=search&gsrsearch=File:"
                + URLEncoder.encode(toSearchTerm(placeName), "UTF-8") + "&format=xml&origin=*&iiprop=url|extmetadata&iiextmetadatafilter=ImageDescription|ObjectName";
        final HttpURLConnection connection = (HttpURLConnection) new URL(requestUrl).openConnection();
        // The response is read straight from the connection stream into a DOM, then the stream and
        // the connection are closed; network or XML errors propagate to the caller as the declared
        // exceptions.
        try (InputStream response = connection.getInputStream()) {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(response);
        } finally {
            connection.disconnect();
        }
    }

    static List searchImageUrls(final String placeName) throws IOException, ParserConfigurationException, SAXException {
        return fetchImageUrls(placeName);
    }
}
