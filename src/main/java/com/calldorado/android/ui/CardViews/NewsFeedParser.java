/*
 * Reads an RSS-style XML feed from a URL with a SAX parser and collects up to 20 entries as
 * NewsItem objects. loadFeed sets this handler as the parser's content handler. startElement
 * clears the text buffer, characters appends to it, and endElement copies the buffered text into
 * the current item's title, date, link or description. Each closing item element adds the item to
 * the list and starts a new one. The list and the item count are not reset between loadFeed calls
 * on the same instance.
 */
package com.calldorado.android.ui.CardViews;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

import com.calldorado.android.DebugLog;

public final class NewsFeedParser extends DefaultHandler {

    /**
     * Items completed so far; returned by loadFeed and never null.
     */
    private List<NewsItem> items;
    /**
     * Item being filled. Element ends outside any item also write here, so a channel title read
     * before the first item sits in this object until an item title overwrites it, and a channel
     * description stays if the first item has none.
     */
    private NewsItem currentItem;
    private int itemCount = 0;
    /**
     * Character data since the most recent start tag; appended to because a parser may deliver one
     * text node in several chunks.
     */
    StringBuilder textBuffer = new StringBuilder();

    public NewsFeedParser() {
        items = new ArrayList<>();
        currentItem = new NewsItem();
    }

    @Override
    public final void startElement(String uri, String localName, String qName,
            Attributes attributes) throws SAXException {
        super.startElement(uri, localName, qName, attributes);
        // Starting a fresh buffer at each start tag keeps a field's text from mixing with text
        // that came before it.
        textBuffer = new StringBuilder();
    }

    @Override
    public final void endElement(String uri, String localName, String qName) throws SAXException {
        super.endElement(uri, localName, qName);
        // Element names are compared on localName, ignoring case, so title and TITLE both fill the
        // title field.
        if (localName.equalsIgnoreCase("title")) {
            DebugLog.log("CardNews", "title " + textBuffer.toString());
            currentItem.title = textBuffer.toString();
        } else if (localName.equalsIgnoreCase("pubDate")) {
            currentItem.date = textBuffer.toString();
        } else if (localName.equalsIgnoreCase("link")) {
            currentItem.link = textBuffer.toString();
        } else if (localName.equalsIgnoreCase("description")) {
            currentItem.description = textBuffer.toString();
        }

        // Every closing item element adds the current item and replaces it with a fresh one.
        if (localName.equalsIgnoreCase("item")) {
            items.add(currentItem);
            currentItem = new NewsItem();
            itemCount++;
            // Aborts parsing once 20 items have been read
            if (itemCount >= 20) {
                // Throwing stops the parser at once; loadFeed catches the SAXException and still
                // returns the list, so the twentieth item is kept.
                throw new SAXException();
            }
        }
    }

    @Override
    public final void characters(char[] ch, int start, int length) {
        textBuffer.append(new String(ch, start, length));
    }

    public final List<NewsItem> loadFeed(String urlString){
        try {
            XMLReader reader;
            InputSource inputSource;

            DebugLog.log("CardNews", "get feeds");

            // Namespace-aware, so the handler's localName carries the element name.
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            reader = factory.newSAXParser().getXMLReader();
            // External general and parameter entities and external DTD loading are turned off, so
            // the feed cannot make the parser fetch further resources.
            disableFeature(reader, "http://xml.org/sax/features/external-general-entities");
            disableFeature(reader, "http://xml.org/sax/features/external-parameter-entities");
            disableFeature(reader, "http://apache.org/xml/features/nonvalidating/load-external-dtd");
            URL url = new URL(urlString);

            reader.setContentHandler(this);
            // The stream is closed in the finally block even when parsing throws, including the
            // stop after 20 items.
            InputStream in = url.openStream();
            try {
                inputSource = new InputSource(in);

                reader.parse(inputSource);
            } finally {
                in.close();
            }

        } catch (java.io.IOException ex) {
            DebugLog.log("CardNews", "IOException");
        } catch (SAXException ex) {
            DebugLog.log("CardNews", "SAXException");
        } catch (javax.xml.parsers.ParserConfigurationException ex) {
            DebugLog.log("CardNews", "ParserConfigurationException");
        }

        return items;
    }

    // Turns off an external-entity feature; parsers that do not know it are left as they are
    private static void disableFeature(XMLReader reader, String feature) {
        try {
            reader.setFeature(feature, false);
        } catch (SAXException ignored) {
        }
    }
}
