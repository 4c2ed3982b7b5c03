/*
 * Reads the HTML of a conversation page with Jsoup and returns the item ids of the thread in
 * order: ancestor ids, then the page's main item id, then descendant ids. getIds walks the direct
 * children of the first "stream-items" list in a container. It takes each plain entry's id through
 * extractId, and only the first id of a nested thread by calling itself on that thread.
 * getCurrentTweet reads the main item's id from the permalink container, and fetch joins the three
 * parts. An exception during parsing stops collection, and the ids gathered so far are returned.
 */
package com.galvibex.net.tasks.conversation;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class TweetsIdsFetcher {

	/**
	 * Jsoup's getElementsByClass also matches the element itself, so the first "stream-item" may
	 * be parent. Its data-item-id is returned only when data-item-type is non-empty, otherwise
	 * null. Jsoup's attr gives "" for a missing attribute, so the returned id can be empty.
	 */
	private String extractId(Element parent) {
		Elements df = parent.getElementsByClass("stream-item");
		if (df != null && !df.isEmpty()) {
			Element li = df.first();
			if (li != null) {
				String typeId = li.attr("data-item-type");
				if (typeId != null && !typeId.isEmpty()) {
					return li.attr("data-item-id");
				}
			}
		}
		return null;
	}
	
	/**
	 * Returns null when doc is null, when there is no "permalink-tweet-container", or when it
	 * holds no "tweet" element; otherwise returns the first tweet's data-item-id.
	 */
	private String getCurrentTweet(Document doc) {
		if (doc != null) {
			Elements cds = doc.getElementsByClass("permalink-tweet-container");
			if (cds != null && !cds.isEmpty()) {
				Element cd = cds.get(0);
				Elements elements = cd.getElementsByClass("tweet");
				if (elements != null && !elements.isEmpty()) {
					Element elem = elements.first();
					if (elem != null) {
						return elem.attr("data-item-id");
					}
				}
			}			
		}
		return null;
	}

	/**
	 * The result is never null and is empty when no "stream-items" list exists. Children with none
	 * of the three classes are skipped.
	 */
	private List<String> getIds(Element container) {
		List<String> res = new ArrayList<String>();
		Elements streams = container.getElementsByClass("stream-items");
		if (streams != null && !streams.isEmpty()) {
			Element ul = streams.first();
			if (ul != null) {
				Elements children = ul.children();
				if (children != null && !children.isEmpty()) {
					for (Element child : children) {
						// Example: children [loneTweet A, ThreadedConversation holding B then C,
						// tweet D] give [A, B, D].
						if (child.hasClass("ThreadedConversation-tweet") || child.hasClass("ThreadedConversation--loneTweet")) {
							String tmp = extractId(child);
							if (tmp != null) {
								res.add(tmp);
							}
						} else if (child.hasClass("ThreadedConversation")) {
							// only the first tweet of a nested thread is taken
							List<String> ids = getIds(child);
							if (ids != null && !ids.isEmpty()) {
								res.add(ids.get(0));
							}
						}
					}
				}
			}
		}		
		return res;
	}

	public List<String> fetch(String content) throws XmlPullParserException, IOException {
		List<String> res = new ArrayList<String>();
		if (content != null) {
			//factory for creating a pull parser
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true); //set some properties on the factory--in this case, XML namespace awareness (namespace awareness means whether or not we want to process namespaces or just ignore them)
			XmlPullParser xpp = factory.newPullParser();
			//now we have the parser, specify where it will get input from
			StringReader mediaStream = new StringReader(content);
			try {
				xpp.setInput(mediaStream);
				Document doc = Jsoup.parse(content);
				Element ancestors = doc.getElementById("ancestors");
				String currentId = getCurrentTweet(doc);
				Element descendants = doc.getElementById("descendants");
				// The main id follows the ancestors only when at least one ancestor id was found.
				if (ancestors != null) {
					List<String> ids = getIds(ancestors);
					if (ids != null && !ids.isEmpty()) {
						res.addAll(ids);
						if (currentId != null) {
							res.add(currentId);
						}
					}
				}
				if (descendants != null) {
					List<String> ids = getIds(descendants);
					if (ids != null && !ids.isEmpty()) {
						// With no ancestor ids, the main id M comes first, so descendants [X, Y]
						// give [M, X, Y]; ancestors [A] with descendants [X] give [A, M, X]. If
						// neither side yields ids, the result stays empty even when M exists.
						if (res.isEmpty() && currentId != null) {
							res.add(currentId);
						}
						res.addAll(ids);						
					}
				}
			} catch (Exception e) {
				// errors are ignored; whatever was collected is returned
			} finally {
				mediaStream.close();
			}
		}
		return res;
	}
	
}
