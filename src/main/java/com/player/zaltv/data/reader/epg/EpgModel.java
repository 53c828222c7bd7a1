/*
 * Holds the channel and programme records of an XMLTV guide as package-filled fields behind public
 * getters. Each getter reads through a values reference that starts as the object itself, so an
 * entry reads its own fields until setEntryBuilder points it at another object. Programme times
 * are kept as epoch milliseconds. getStart and getStop apply EpgManager's time shift on every
 * call, and getProgress measures the stored times against the current clock.
 */
package com.player.zaltv.data.reader.epg;

import com.player.zaltv.data.EpgManager;

import org.joda.time.DateTime;

/**
 * XMLTV channel and programme entries. XmlTvParser fills a builder's object through the static
 * setters, then makes a new entry read its values from that object (setEntryBuilder), so later
 * changes to the builder's object show through the entry.
 */
public final class EpgModel {
    private EpgModel() {
    }

    public static final class ChannelEntry {
        String id;
        String displayName;
        String iconUrl;
        /**
         * Starts as this, so an entry never given a source reads its own fields. After
         * setEntryBuilder, the getters read only the source, and the fields of this object are no
         * longer seen.
         */
        private ChannelEntry values = this;

        ChannelEntry() {
        }

        static void setId(ChannelEntry entry, String id) {
            entry.id = id;
        }

        static void setDisplayName(ChannelEntry entry, String displayName) {
            entry.displayName = displayName;
        }

        static void setIconUrl(ChannelEntry entry, String iconUrl) {
            entry.iconUrl = iconUrl;
        }

        /** Clears the optional icon, which setIconUrl may then set. */
        static void initialize(ChannelEntry entry) {
            // Only the icon is reset, because a channel's icon element is optional. The id and
            // display name are left as they were.
            entry.iconUrl = null;
        }

        static void setEntryBuilder(ChannelEntry entry, ChannelEntry source) {
            entry.values = source;
        }

        public String getId() {
            return values.id;
        }

        public String getDisplayName() {
            return values.displayName;
        }

        public String getIconUrl() {
            return values.iconUrl;
        }

        static final class ChannelBuilder {
            /**
             * A fresh entry for the parser's static setters to fill.
             */
            final ChannelEntry entry = new ChannelEntry();
        }
    }

    public static final class EpgProgramme {
        String channelId;
        String title;
        String description;
        String iconUrl;
        long startTimeMillis;
        long endTimeMillis;
        /**
         * Same rule as ChannelEntry.values: it reads itself until setEntryBuilder points it
         * elsewhere.
         */
        private EpgProgramme values = this;

        EpgProgramme() {
        }

        static void setChannelId(EpgProgramme programme, String channelId) {
            programme.channelId = channelId;
        }

        static void setTitle(EpgProgramme programme, String title) {
            programme.title = title;
        }

        static void setDescription(EpgProgramme programme, String description) {
            programme.description = description;
        }

        static void setIconUrl(EpgProgramme programme, String iconUrl) {
            programme.iconUrl = iconUrl;
        }

        static void setStartTimeMillis(EpgProgramme programme, long startTimeMillis) {
            programme.startTimeMillis = startTimeMillis;
        }

        static void setEndTimeMillis(EpgProgramme programme, long endTimeMillis) {
            programme.endTimeMillis = endTimeMillis;
        }

        static void setEntryBuilder(EpgProgramme programme, EpgProgramme source) {
            programme.values = source;
        }

        public String getChannelId() {
            return values.channelId;
        }

        public String getTitle() {
            return values.title;
        }

        public long getStartTimeMillis() {
            return values.startTimeMillis;
        }

        public long getEndTimeMillis() {
            return values.endTimeMillis;
        }

        /** The start moved by EpgManager.getTimeShift() hours. */
        public DateTime getStart() {
            // The shift is read on each call, not stored, so changing it changes every later
            // result. For example, a shift of 2 turns a stored 20:00 start into 22:00.
            return new DateTime(getStartTimeMillis()).plusHours(EpgManager.getTimeShift());
        }

        /** The stop moved by EpgManager.getTimeShift() hours. */
        public DateTime getStop() {
            return new DateTime(getEndTimeMillis()).plusHours(EpgManager.getTimeShift());
        }

        /** How far through the programme now is, 0 to 100. */
        public int getProgress() {
            long now = System.currentTimeMillis();
            long start = getStartTimeMillis();
            long length = getEndTimeMillis() - start;
            // Before the start, or when the stop is not after the start, the result is 0. The
            // length check also keeps the division below from dividing by zero.
            if (now <= start || length <= 0) {
                return 0;
            }
            // For example, start 1000, stop 5000 and now 3000 give 2000*100/4000 = 50. Once now
            // passes the stop, the ratio exceeds 100 and is capped there.
            return (int) Math.min(100, (now - start) * 100 / length);
        }

        static final class ProgrammeBuilder {
            /**
             * A fresh programme for the parser's static setters to fill.
             */
            final EpgProgramme programme = new EpgProgramme();
        }
    }
}
