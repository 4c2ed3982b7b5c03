/*
 * Topic tree model built from JSON: each UberTopic reads its own fields, optional actions and
 * droid data, and its subtopics, keeping only children whose tweet_count is above zero. Parsing
 * links each kept child to its parent and sets its depth, and setDepth raises maxDepth on the
 * ancestors, which canExpand reads. Parent, depth and maxDepth are computed here, yet only the
 * source JSON text and index go into a Parcel.
 */
package com.galvibex.uberchannels.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.solronex.net.api.errors.ParsingException;
import com.solronex.util.text.TextEncoder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UberTopic
  implements Parcelable
{
  private static final String TAG = "UberTopic";

  /**
   * Kept so writeToParcel can write the topic back as JSON text.
   */
  private final JSONObject json;
  private int index;
  public DroidInfo droid;
  public ArrayList actions;
  public ArrayList subtopics;
  public String name;
  public String title;
  public int id;
  public String description;
  public String category;
  /**
   * depth counts levels below the topic where parsing started, which sits at 0; maxDepth is the
   * deepest such level among the descendants, 0 for a leaf.
   */
  public int depth = 0;

  public int maxDepth = 0;
  /**
   * Set only by parseSubtopics, so every topic returned by parseTopics is a root.
   */
  UberTopic parent = null;
  int tweetCount = 0;

  public static final Parcelable.Creator CREATOR = new UberTopicCreator();

  public UberTopic(JSONObject json, int index2) throws JSONException
  {
    this.json = json;
    this.index = index2;
    // name, title, id, description, category, subtopics and tweet_count are required, as
    // getString, getInt and getJSONArray throw JSONException on a missing key; actions and the
    // droid keys are optional, droid2 winning over droid.
    this.name = json.getString("name");
    this.title = json.getString("title");
    this.id = json.getInt("id");
    this.description = json.getString("description");
    this.category = json.getString("category");
    if (json.has("actions")) {
      this.actions = TopicAction.fromJsonArray(json.getJSONArray("actions"));
    }
    // Children and their subtrees are built while this topic still has depth 0 and no parent; a
    // later setDepth from this topic's own parent corrects the levels.
    this.subtopics = parseSubtopics(this, json.getJSONArray("subtopics"), index2);
    if (json.has("droid2")) {
      this.droid = new DroidInfo(json.getJSONObject("droid2"), index2);
    } else if (json.has("droid")) {
      this.droid = new DroidInfo(json.getJSONObject("droid"), index2);
    }
    this.tweetCount = json.getInt("tweet_count");
    // This reset does not undo a parent's setDepth, which parseSubtopics calls only after the
    // constructor returns.
    this.depth = 0;
  }

  public UberTopic() {
    this.json = new JSONObject();
    this.index = 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags)
  {
    dest.writeString(this.json.toString());
    dest.writeInt(this.index);
  }

  @Override
  public int describeContents()
  {
    return 0;
  }

  public String getPath() {
    // Prepends each title and a slash while walking up, so root Sports with child Soccer gives
    // Sports/Soccer/ with a trailing slash.
    UberTopic helper = this;
    StringBuffer buffer = new StringBuffer();
    do {
      buffer.insert(0, helper.title + "/");
      helper = helper.parent; } while (helper != null);
    Log.i(TAG, "Path: " + buffer.toString());
    return buffer.toString();
  }

  public int getId() {
    return this.id;
  }

  public String getUrl() {
    return "http://api.service.example/topics/" + this.id;
  }

  public boolean isRoot() {
    return this.parent == null;
  }

  public boolean canExpand() {
    // A root with only children has maxDepth 1 and can expand; one with grandchildren has 2 and
    // cannot.
    return this.maxDepth < 2;
  }

  public static List parseTopics(String jsonTopics, int index)
  {
    List topics = new ArrayList();

    // A blank string gives an empty list; a null string throws NullPointerException outside the
    // try, unwrapped.
    if (!jsonTopics.trim().equals("")) {
      try {
        // Newlines are removed first; any failure, including a JSONException from a nested topic,
        // is rethrown as ParsingException.
        JSONArray jArray = new JSONArray(jsonTopics.replaceAll("\\n", ""));
        for (int i = 0; i < jArray.length(); i++) {
          JSONObject jObject = jArray.getJSONObject(i);
          topics.add(new UberTopic(jObject, index));
        }
      } catch (Exception e) {
        Log.e(TAG, "UberTopic::getLists() Can't parse topics: " + e.getMessage());
        e.printStackTrace();
        throw new ParsingException(e);
      }
    }

    return topics;
  }

  // Keeps only subtopics that have tweets and links them to their parent
  static ArrayList parseSubtopics(UberTopic topic, JSONArray jsonSubTopics, int index)
  {
    ArrayList subtopics = new ArrayList();
    try {
      for (int j = 0; j < jsonSubTopics.length(); j++) {
        JSONObject jSub = jsonSubTopics.getJSONObject(j);
        UberTopic t = new UberTopic(jSub, index);

        // A child without tweets is dropped with its subtree; its descendants raised maxDepth only
        // within it, since it never got a parent.
        if (t.tweetCount > 0) {
          t.setParent(topic);
          t.setDepth(topic.depth + 1);
          subtopics.add(t);
        }
      }
    }
    catch (JSONException e) {
      e.printStackTrace();
      throw new ParsingException(e);
    }
    return subtopics;
  }

  /**
   * Also raises the maxDepth of every ancestor and updates the depth of all subtopics.
   */
  private void setDepth(int depth) {
    this.depth = depth;
    // With root R, child C and grandchild G, setting C to 1 lifts R to maxDepth 1, then the
    // recursive call setting G to 2 lifts C and R to 2.
    for (UberTopic p = this.parent; p != null; p = p.parent)
      if (p.maxDepth < depth)
        p.maxDepth = depth;
    for (Object sub : this.subtopics)
      ((UberTopic)sub).setDepth(depth + 1);
  }

  private void setParent(UberTopic parent)
  {
    this.parent = parent;
  }

  @Override
  public String toString()
  {
    return this.title;
  }

  public static String stripLeadingSegment(String path) {
    // The slash search starts at index 3 and the text after it is returned without slashes, so
    // /ab/cd/ gives cd; with no such slash the whole path is returned without slashes.
    int firstSlash = path.indexOf("/", 3);
    return path.substring(firstSlash + 1).replace("/", "");
  }

  public static String getFirstSegment(String path) {
    // Reads from the second character up to the first slash at or after index 2, so /ab/cd/ gives
    // ab; with no such slash, substring(1, -1) throws StringIndexOutOfBoundsException.
    int firstSlash = path.indexOf("/", 2);
    return path.substring(1, firstSlash).replace("/", "");
  }

  public String getAvatarName() {
    if (this.droid == null) {
      // id is an int, so this joins as text: id 7 with category news gives 7news.png, while the
      // droid branch adds no extension.
      return this.id + this.category + ".png";
    }
    return new StringBuffer(this.droid.imagePrefix)
      .append("_avat_")
      .append(TextEncoder.encode(this.droid.name)).toString();
  }

  /**
   * Both give null when no droid was parsed.
   */
  public String getDroidName() {
    return this.droid == null ? null : this.droid.name;
  }
  public String getDroidDescription() {
    return this.droid == null ? null : this.droid.description;
  }

  public boolean hasSubtopics() {
    return !this.subtopics.isEmpty();
  }

  @Override
  public int hashCode()
  {
    // Uses the same fields as equals; json, index and droid affect neither.
    int result = 1;
    result = 31 * result + (this.actions == null ? 0 : this.actions.hashCode());
    result = 31 * result + (this.category == null ? 0 : this.category.hashCode());
    result = 31 * result + (this.description == null ? 0 : this.description.hashCode());
    result = 31 * result + this.id;
    result = 31 * result + this.depth;
    result = 31 * result + this.maxDepth;
    result = 31 * result + (this.name == null ? 0 : this.name.hashCode());
    // Only the parent's id: the parent's own hash covers this topic through its subtopics
    result = 31 * result + (this.parent == null ? 0 : this.parent.id);
    // Hashing the subtopics recurses into each child, whose hash reads only this topic's id, so
    // the recursion ends at the leaves.
    result = 31 * result + (this.subtopics == null ? 0 : this.subtopics.hashCode());
    result = 31 * result + (this.title == null ? 0 : this.title.hashCode());
    result = 31 * result + this.tweetCount;
    return result;
  }

  @Override
  public boolean equals(Object obj)
  {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    UberTopic other = (UberTopic)obj;
    if (this.actions == null) {
      if (other.actions != null)
        return false;
    } else if (!this.actions.equals(other.actions))
      return false;
    if (this.category == null) {
      if (other.category != null)
        return false;
    } else if (!this.category.equals(other.category))
      return false;
    if (this.description == null) {
      if (other.description != null)
        return false;
    } else if (!this.description.equals(other.description))
      return false;
    if (this.id != other.id)
      return false;
    if (this.depth != other.depth)
      return false;
    if (this.maxDepth != other.maxDepth)
      return false;
    if (this.name == null) {
      if (other.name != null)
        return false;
    } else if (!this.name.equals(other.name))
      return false;
    // Parents are compared by id, as comparing them in full leads back to this topic
    if (this.parent == null) {
      if (other.parent != null)
        return false;
    } else if (other.parent == null || this.parent.id != other.parent.id)
      return false;
    // List equality compares children in order and recursively, so equal topics need matching kept
    // subtrees.
    if (this.subtopics == null) {
      if (other.subtopics != null)
        return false;
    } else if (!this.subtopics.equals(other.subtopics))
      return false;
    if (this.title == null) {
      if (other.title != null)
        return false;
    } else if (!this.title.equals(other.title))
      return false;
    if (this.tweetCount != other.tweetCount)
      return false;
    return true;
  }

  public UberTopic getParent()
  {
    return this.parent;
  }

  // Walks up the parent chain to the top-level topic
  public String getRootName()
  {
    UberTopic current = this;
    do {
      if (current.parent != null)
        current = current.parent;
    } while (!current.isRoot());
    return current.name;
  }
}
