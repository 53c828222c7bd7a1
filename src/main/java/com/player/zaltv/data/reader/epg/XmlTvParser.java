/*
 * Reads an XMLTV guide with a pull parser and collects its channels and programmes into static
 * stores that every call shares. parseTv checks that the first tag is tv, then walks the events.
 * Each channel start tag is passed to parseChannel and appended to the cached channel list. Each
 * programme start tag is passed to parseProgramme and filed under its channel id in
 * programmesByChannel. EpgStore wraps that same map for lookups such as the programme airing now.
 * XML, I/O and date errors make a parse return null, while a non-XMLTV root or a missing required
 * field throws.
 */
package com.player.zaltv.data.reader.epg;

import android.text.TextUtils;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class XmlTvParser
{
  /**
   * Matches XMLTV timestamps: fourteen digits from year down to seconds, a space, then a numeric
   * zone offset such as +0100. getTime on the parsed result gives epoch milliseconds.
   */
  private static final SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US);
  /**
   * Lists shared by all parses. parseTv appends to this instance's channel list, so repeated
   * parses accumulate channels, and createEmptyData wraps these same lists.
   */
  private static XmlTvData cachedData = new XmlTvData(new ArrayList<>(), new ArrayList<>());
  /**
   * Programmes grouped by channel id. Each parse adds to this map, and every EpgStore built while
   * it is non-null reads this same map.
   */
  public static ConcurrentHashMap<String, List<EpgModel.EpgProgramme>> programmesByChannel = new ConcurrentHashMap<>();
  
  /**
   * Both overloads create a fresh pull parser and delegate to parseTv; this one takes a
   * gzip-decompressing stream.
   */
  public static XmlTvData parse(GZIPInputStream inputStream, ChannelParseListener listener)
    throws XmlTvParser.XmlTvParseException
  {
    return parseTv(inputStream, Xml.newPullParser(), listener);
  }
  
  public static XmlTvData parse(InputStream inputStream, ChannelParseListener listener)
    throws XmlTvParser.XmlTvParseException
  {
    return parseTv(inputStream, Xml.newPullParser(), listener);
  }
  
  /**
   * Wraps the cached lists, so the store sees whatever earlier parses appended to them.
   */
  public static EpgStore createEmptyData()
  {
    return new EpgStore(cachedData.channels, cachedData.programmes);
  }
  
  /**
   * Wraps the given data's lists together with the shared programme map.
   */
  public static EpgStore copyOf(XmlTvData data)
  {
    return new EpgStore(data.channels, data.programmes);
  }
  
  private static XmlTvData parseTv(InputStream inputStream, XmlPullParser parser, ChannelParseListener listener)
    throws XmlTvParser.XmlTvParseException
  {
    try
    {
      // A null encoding lets the parser detect the encoding from the XML declaration or use its
      // default.
      parser.setInput(inputStream, null);
      // next skips the XML declaration and comments, so the first reported event must be the tv
      // start tag. The exception thrown here is not among those caught below, so it reaches the
      // caller.
      if ((parser.next() != XmlPullParser.START_TAG) || (!"tv".equals(parser.getName()))) {
        throw new XmlTvParseException("Input stream does not contain an XMLTV description");
      }
      if (cachedData == null) {
        cachedData = new XmlTvData(new ArrayList<>(), new ArrayList<>());
      }
      List<EpgModel.ChannelEntry> channels = cachedData.channels;
      List<EpgModel.EpgProgramme> programmes = cachedData.programmes;
      // Only start tags named channel or programme are acted on; every other event, including end
      // tags, is skipped. Both checks test the current event, and the helpers leave the parser on
      // their own element's end tag.
      while (parser.next() != XmlPullParser.END_DOCUMENT)
      {
        if ((parser.getEventType() == XmlPullParser.START_TAG) && ("channel".equalsIgnoreCase(parser.getName())))
        {
          // The listener is told before the channel is parsed, so it fires for a channel element
          // even if parsing that element then throws.
          if (listener != null) {
            listener.onChannelParsed();
          }
          channels.add(parseChannel(parser));
        }
        if ((parser.getEventType() == XmlPullParser.START_TAG) && ("programme".equalsIgnoreCase(parser.getName())))
        {
          EpgModel.EpgProgramme programme = parseProgramme(parser);
          // A null shared map is recreated with an initial capacity of 10000.
          if (programmesByChannel == null)
          {
            programmesByChannel = new ConcurrentHashMap<>(10000);
          }
          else
          {
            List<EpgModel.EpgProgramme> list = programmesByChannel.get(programme.getChannelId());
            if (list != null) {
              list.add(programme);
            } else {
              // The first programme for a channel id creates that id's list. Later programmes are
              // appended, so each list keeps the file's order.
              programmesByChannel.put(programme.getChannelId(), new ArrayList<>());
              programmesByChannel.get(programme.getChannelId()).add(programme);
            }
          }
        }
      }
      // The returned data shares the cached lists rather than copying them.
      return new XmlTvData(channels, programmes);
    }
    catch (XmlPullParserException | IOException | ParseException e)
    {
      // XML, I/O and timestamp errors come back as a null result, not an exception.
      // IllegalArgumentException from the helpers is not caught here.
      return null;
    }
  }
  
  /**
   * Called with the parser on a channel start tag. It reads the id attribute, then consumes child
   * events up to the matching channel end tag, keeping only the first display-name and the first
   * icon.
   */
  private static EpgModel.ChannelEntry parseChannel(XmlPullParser parser)
    throws IOException, XmlPullParserException
  {
    IconInfo icon = null;
    String id = null;
    for (int i = 0; i < parser.getAttributeCount(); i++)
    {
      String attributeName = parser.getAttributeName(i);
      String attributeValue = parser.getAttributeValue(i);
      if ("id".equalsIgnoreCase(attributeName)) {
        id = attributeValue;
      }
    }
    String displayName = null;
    // The end check runs for every non-start event, text included. For text, getName is null, so
    // the equalsIgnoreCase test is simply false.
    while (parser.next() != XmlPullParser.END_DOCUMENT) {
      if (parser.getEventType() == XmlPullParser.START_TAG)
      {
        if (("display-name".equalsIgnoreCase(parser.getName())) && (displayName == null)) {
          displayName = parser.nextText();
        } else if (("icon".equalsIgnoreCase(parser.getName())) && (icon == null)) {
          icon = parseIcon(parser);
        }
      }
      else if (("channel".equalsIgnoreCase(parser.getName())) && (parser.getEventType() == XmlPullParser.END_TAG)) {
        break;
      }
    }
    // An empty or absent id or display name stops the whole parse with an unchecked exception.
    if ((TextUtils.isEmpty(id)) || (TextUtils.isEmpty(displayName))) {
      throw new IllegalArgumentException("id and display-name can not be null.");
    }
    EpgModel.ChannelEntry.ChannelBuilder builder = new EpgModel.ChannelEntry.ChannelBuilder();
    EpgModel.ChannelEntry.setDisplayName(builder.entry, displayName);
    EpgModel.ChannelEntry.initialize(builder.entry);
    EpgModel.ChannelEntry.setId(builder.entry, id);
    if (icon != null) {
      EpgModel.ChannelEntry.setIconUrl(builder.entry, icon.src);
    }
    EpgModel.ChannelEntry channel = new EpgModel.ChannelEntry();
    EpgModel.ChannelEntry.setEntryBuilder(channel, builder.entry);
    return channel;
  }
  
  /**
   * Called on a programme start tag. It reads the channel, start and stop attributes, converting
   * times to epoch milliseconds, then consumes children up to the closing programme tag. For
   * title, desc and icon, the last one seen is kept.
   */
  private static EpgModel.EpgProgramme parseProgramme(XmlPullParser parser)
    throws IOException, ParseException, XmlPullParserException
  {
    Long endTime = null;
    Long startTime = null;
    String channelId = null;
    for (int i = 0; i < parser.getAttributeCount(); i++)
    {
      String attributeName = parser.getAttributeName(i);
      String attributeValue = parser.getAttributeValue(i);
      if ("channel".equalsIgnoreCase(attributeName)) {
        channelId = attributeValue;
      } else if ("start".equalsIgnoreCase(attributeName)) {
        // A timestamp that does not match the format throws ParseException, which parseTv turns
        // into a null result.
        startTime = timestampFormat.parse(attributeValue).getTime();
      } else if ("stop".equalsIgnoreCase(attributeName)) {
        endTime = timestampFormat.parse(attributeValue).getTime();
      }
    }
    IconInfo icon = null;
    String description = null;
    String title = null;
    while (parser.next() != XmlPullParser.END_DOCUMENT)
    {
      String name = parser.getName();
      if (parser.getEventType() == XmlPullParser.START_TAG)
      {
        if ("title".equalsIgnoreCase(parser.getName())) {
          title = parser.nextText();
        } else if ("desc".equalsIgnoreCase(name)) {
          description = parser.nextText();
        } else if ("icon".equalsIgnoreCase(name)) {
          icon = parseIcon(parser);
        }
      }
      else if (("programme".equalsIgnoreCase(name)) && (parser.getEventType() == XmlPullParser.END_TAG)) {
        break;
      }
    }
    // Title and description may stay null; only the channel id and both times are required.
    if ((TextUtils.isEmpty(channelId)) || (startTime == null) || (endTime == null)) {
      throw new IllegalArgumentException("channel, start, and end can not be null.");
    }
    String iconUrl = icon != null ? icon.src : null;
    EpgModel.EpgProgramme.ProgrammeBuilder builder = new EpgModel.EpgProgramme.ProgrammeBuilder();
    EpgModel.EpgProgramme.setChannelId(builder.programme, channelId);
    EpgModel.EpgProgramme.setTitle(builder.programme, title);
    EpgModel.EpgProgramme.setDescription(builder.programme, description);
    EpgModel.EpgProgramme.setStartTimeMillis(builder.programme, startTime);
    EpgModel.EpgProgramme.setEndTimeMillis(builder.programme, endTime);
    EpgModel.EpgProgramme.setIconUrl(builder.programme, iconUrl);
    EpgModel.EpgProgramme programme = new EpgModel.EpgProgramme();
    EpgModel.EpgProgramme.setEntryBuilder(programme, builder.programme);
    // Programmes whose stop is not after their start get their times swapped or extended
    if (builder.programme.getStartTimeMillis() >= builder.programme.getEndTimeMillis())
    {
      long start = builder.programme.getStartTimeMillis();
      if (start > builder.programme.getEndTimeMillis())
      {
        // Example: start 5000 and stop 3000 become start 3000 and stop 5000.
        builder.programme.startTimeMillis = builder.programme.getEndTimeMillis();
        builder.programme.endTimeMillis = start;
      }
      else if (start == builder.programme.getEndTimeMillis()) {
        // Equal times, for example both 5000, give a one-second programme ending at 6000.
        builder.programme.endTimeMillis = 1000L + start;
      }
    }
    return programme;
  }
  
  /**
   * Reads the src attribute, then skips every event up to the icon end tag, so any nested content
   * is ignored. An icon without src throws.
   */
  private static IconInfo parseIcon(XmlPullParser parser)
    throws IOException, XmlPullParserException
  {
    String src = null;
    for (int i = 0; i < parser.getAttributeCount(); i++)
    {
      String attributeName = parser.getAttributeName(i);
      String attributeValue = parser.getAttributeValue(i);
      if ("src".equalsIgnoreCase(attributeName)) {
        src = attributeValue;
      }
    }
    while ((parser.next() != XmlPullParser.END_DOCUMENT) && ((!"icon".equalsIgnoreCase(parser.getName())) || (parser.getEventType() != XmlPullParser.END_TAG))) {}
    if (TextUtils.isEmpty(src)) {
      throw new IllegalArgumentException("Icon src cannot be null.");
    }
    return new IconInfo(src);
  }
  
  /**
   * Notified once per channel element, before that element is parsed.
   */
  public interface ChannelParseListener
  {
    void onChannelParsed();
  }
  
  /**
   * Lookup view over parsed guide data. Its programme lookups go through the shared map captured
   * at construction.
   */
  public static final class EpgStore
  {
    public List<EpgModel.ChannelEntry> channels;
    private ConcurrentHashMap<String, String> descriptions;
    private ConcurrentHashMap<String, List<EpgModel.EpgProgramme>> programmesByChannel;
    private List<EpgModel.EpgProgramme> programmes;
    
    /**
     * When the shared map is present, all four fields are set. Otherwise only a new empty map is
     * created, and channels, programmes and descriptions stay null.
     */
    private EpgStore(List<EpgModel.ChannelEntry> channels, List<EpgModel.EpgProgramme> programmes)
    {
      if (XmlTvParser.programmesByChannel != null)
      {
        this.programmesByChannel = XmlTvParser.programmesByChannel;
        this.descriptions = new ConcurrentHashMap<>();
        this.channels = channels;
        this.programmes = programmes;
        return;
      }
      this.programmesByChannel = new ConcurrentHashMap<>();
    }
    
    /**
     * A missing entry reads as an empty string instead of null.
     */
    public final String getDescription(String channelId)
    {
      String description = this.descriptions.get(channelId);
      return description == null ? "" : description;
    }
    
    /**
     * Scans the channel's list in order and returns the first programme with start <= now < end.
     * Example: with now at 2000, a programme running 1000–2000 is passed over because its end is
     * exclusive. Returns null for an unknown channel or when nothing is airing.
     */
    public final EpgModel.EpgProgramme getCurrentProgramme(String channelId)
    {
      long now = System.currentTimeMillis();
      List<EpgModel.EpgProgramme> list = getProgrammes(channelId);
      if (list != null)
      {
        Iterator<EpgModel.EpgProgramme> iterator = list.iterator();
        EpgModel.EpgProgramme programme;
        do
        {
          if (!iterator.hasNext()) {
            return null;
          }
          programme = iterator.next();
        } while ((programme.getStartTimeMillis() > now) || (programme.getEndTimeMillis() <= now));
        return programme;
      }
      return null;
    }
    
    /**
     * Returns the shared list itself, not a copy, or null when no programme has been filed under
     * the id.
     */
    public final List<EpgModel.EpgProgramme> getProgrammes(String channelId)
    {
      return this.programmesByChannel.get(channelId);
    }
  }
  
  private static final class IconInfo
  {
    public final String src;
    
    private IconInfo(String src)
    {
      this.src = src;
    }
  }
  
  /**
   * Holds the channel and programme lists of a parse; the lists are shared, not copied.
   */
  public static final class XmlTvData
  {
    List<EpgModel.ChannelEntry> channels;
    List<EpgModel.EpgProgramme> programmes;
    
    public XmlTvData(List<EpgModel.ChannelEntry> channels, List<EpgModel.EpgProgramme> programmes)
    {
      this.channels = channels;
      this.programmes = programmes;
    }
  }
  
  /**
   * Thrown by parseTv when the input's first element is not tv.
   */
  public static class XmlTvParseException
    extends Exception
  {
    public XmlTvParseException(String message)
    {
      super(message);
    }
  }
}
