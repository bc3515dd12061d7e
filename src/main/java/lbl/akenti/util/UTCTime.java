package lbl.akenti.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * A point in time kept to whole seconds, with the text form yyyyMMddHHmmssZ in UTC.
 */
public final class UTCTime implements Comparable {

    private static final String FORMAT = "yyyyMMddHHmmss'Z'";

    private long time;

    /** The current time. */
    public UTCTime() {
        this(new Date());
    }

    public UTCTime(Date date) {
        time = date.getTime() / 1000 * 1000;
    }

    /** The time millis after base. */
    public UTCTime(UTCTime base, long millis) {
        this(new Date(base.getTime() + millis));
    }

    /** Parses the text form. */
    public UTCTime(String text) throws ParsingException {
        try {
            time = format().parse(text.trim()).getTime();
        } catch (ParseException ex) {
            throw new ParsingException("bad time " + text);
        }
    }

    private static SimpleDateFormat format() {
        SimpleDateFormat sdf = new SimpleDateFormat(FORMAT);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        sdf.setLenient(false);
        return sdf;
    }

    public long getTime() {
        return time;
    }

    public int compareTo(Object obj) {
        long other = ((UTCTime)obj).time;
        return (time < other) ? -1 : ((time == other) ? 0 : 1);
    }

    public String toString() {
        return format().format(new Date(time));
    }
}
