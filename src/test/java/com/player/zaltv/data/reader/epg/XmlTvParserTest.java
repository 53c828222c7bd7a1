/*
 * Feeds small XMLTV documents to XmlTvParser.parse and reads the results through the EpgStore that
 * copyOf builds. setUp clears the static programme map and the channel list of createEmptyData's
 * result before each test. The tests check three outcomes: a root other than tv throws
 * XmlTvParseException, a broken document or an unreadable time gives null, and a channel,
 * programme or icon without a required field throws IllegalArgumentException.
 */
package com.player.zaltv.data.reader.epg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class XmlTvParserTest {
    /**
     * One hour in milliseconds: 60 × 60 × 1000 = 3,600,000.
     */
    private static final long HOUR = 3600000L;

    @Before
    public void setUp() {
        XmlTvParser.programmesByChannel.clear();
        XmlTvParser.createEmptyData().channels.clear();
    }

    private static XmlTvParser.XmlTvData parse(String body) throws Exception {
        // Each body is wrapped in a <tv> root and encoded as UTF-8; the second argument is passed
        // as null.
        return XmlTvParser.parse(new ByteArrayInputStream(("<tv>" + body + "</tv>").getBytes("UTF-8")), null);
    }

    private static String programme(String channel, long start, long stop, String children) {
        // Times are written with a numeric zone offset in the JVM's default zone, so the parser
        // has to apply the offset to get the same instant back. Locale.US keeps the digits ASCII.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US);
        return "<programme channel=\"" + channel + "\" start=\"" + format.format(new Date(start)) + "\" stop=\""
                + format.format(new Date(stop)) + "\">" + children + "</programme>";
    }

    private static void assertRejected(String body) throws Exception {
        try {
            parse(body);
            fail(body);
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void onlyAReadableTvDocumentGivesData() throws Exception {
        try {
            // A well-formed document with the wrong root throws instead of returning null.
            XmlTvParser.parse(new ByteArrayInputStream("<guide/>".getBytes("UTF-8")), null);
            fail();
        } catch (XmlTvParser.XmlTvParseException expected) {
        }
        // An end tag that does not match its start gives null, and so does one unreadable start
        // time: the whole document is refused, not just that programme.
        assertNull(XmlTvParser.parse(new ByteArrayInputStream("<tv></guide>".getBytes("UTF-8")), null));
        assertNull(parse("<programme channel=\"a\" start=\"today\" stop=\"20240101120000 +0000\"/>"));
    }

    @Test
    public void channelsProgrammesAndIconsNeedTheirRequiredFields() throws Exception {
        // In order: a channel without display-name, a channel without id, an icon without src, a
        // programme with an empty channel, and a programme without stop.
        assertRejected("<channel id=\"a\"></channel>");
        assertRejected("<channel><display-name>A</display-name></channel>");
        assertRejected("<channel id=\"a\"><display-name>A</display-name><icon/></channel>");
        assertRejected(programme("", 0, HOUR, ""));
        assertRejected("<programme channel=\"a\" start=\"20240101120000 +0000\"><title>T</title></programme>");
    }

    @Test
    public void swappedTimesAreExchangedAndEqualOnesLastOneSecond() throws Exception {
        long noon = 1704110400000L;
        // The first programme stops an hour before it starts, so its times are exchanged (start
        // noon − HOUR, end noon). The second has equal times, so its end becomes noon + 1000.
        // Programmes keep document order.
        XmlTvParser.XmlTvData data = parse(programme("a", noon, noon - HOUR, "<title>Swapped</title>")
                + programme("a", noon, noon, "<title>Equal</title>"));
        List<EpgModel.EpgProgramme> programmes = XmlTvParser.copyOf(data).getProgrammes("a");
        assertEquals(noon - HOUR, programmes.get(0).getStartTimeMillis());
        assertEquals(noon, programmes.get(0).getEndTimeMillis());
        assertEquals(noon, programmes.get(1).getStartTimeMillis());
        assertEquals(noon + 1000, programmes.get(1).getEndTimeMillis());
    }

    @Test
    public void iconsAreSkippedWholeAndTheFirstChannelIconIsKept() throws Exception {
        // The first icon has a child element, and the whole element is skipped. The first icon,
        // one.png, is kept over two.png, and the first display-name, A, wins. The title inside the
        // programme's icon is not taken, so the title is Show.
        XmlTvParser.XmlTvData data = parse("<channel id=\"a\"><icon src=\"one.png\"><x>y</x></icon>"
                + "<icon src=\"two.png\"/><display-name>A</display-name><display-name>B</display-name></channel>"
                + programme("a", 0, HOUR, "<icon src=\"p.png\"><title>Inside</title></icon><title>Show</title>"));
        EpgModel.ChannelEntry channel = XmlTvParser.copyOf(data).channels.get(0);
        assertEquals("A", channel.getDisplayName());
        assertEquals("one.png", channel.getIconUrl());
        assertEquals("Show", XmlTvParser.copyOf(data).getProgrammes("a").get(0).getTitle());
    }

    @Test
    public void currentProgrammeIsTheFirstWhoseHalfOpenRangeHoldsNow() throws Exception {
        // now is cut to whole seconds because the XMLTV time format holds seconds, so the times
        // round-trip exactly.
        long now = System.currentTimeMillis() / 1000 * 1000;
        XmlTvParser.EpgStore store = XmlTvParser.copyOf(parse(
                programme("a", now - HOUR, now, "<title>Before</title>")
                + programme("a", now, now + HOUR, "<title>Now</title>")
                + programme("a", now - HOUR, now + HOUR, "<title>Overlapping</title>")
                + programme("b", now + HOUR, now + 2 * HOUR, "<title>Later</title>")));
        // Ranges are half-open. Before ends at now, so it is left out; Now starts at now, so it
        // counts. Overlapping also holds now but comes later, so the first match wins.
        assertEquals("Now", store.getCurrentProgramme("a").getTitle());
        // Channel b's only programme starts an hour later, and c has no programmes, so both give
        // null.
        assertNull(store.getCurrentProgramme("b"));
        assertNull(store.getCurrentProgramme("c"));
    }
}
