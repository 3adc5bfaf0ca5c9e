/*
 * Part of the automation server stand-in (see AutomationServer): reads the schedule expressions
 * the app's schedule editor writes and tells the minutes they cover. An expression is a plain
 * five-field cron ("minute hour day-of-month month day-of-week"; "*", lists, ranges and "/step")
 * or a combination: "(a)" groups, "[ a : b ]" and "a : b" match when either matches, "a ; b"
 * when both match, and "(a) > (b)" matches from a minute a matches through the next minute b
 * matches (within a day).
 */
package standin.server;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;

final class CronSchedule {

    private interface Node {
        boolean matches(ZonedDateTime minute);
    }

    private final Node root;
    private final List<String> tokens = new ArrayList<>();
    private int position;

    CronSchedule(String expression) {
        StringBuilder word = new StringBuilder();
        for (char c : expression.toCharArray()) {
            if ("()[];:>".indexOf(c) >= 0 || Character.isWhitespace(c)) {
                if (word.length() > 0) tokens.add(word.toString());
                word.setLength(0);
                if (!Character.isWhitespace(c)) tokens.add(String.valueOf(c));
            } else {
                word.append(c);
            }
        }
        if (word.length() > 0) tokens.add(word.toString());
        root = parseAll();
        if (position != tokens.size()) {
            throw new IllegalArgumentException("Unexpected '" + tokens.get(position) + "' in " + expression);
        }
    }

    /**
     * Start of each minute the expression covers in [start, start + hours), in epoch ms.
     */
    List<Long> occurrences(ZonedDateTime start, int hours) {
        List<Long> result = new ArrayList<>();
        ZonedDateTime minute = start.truncatedTo(ChronoUnit.MINUTES);
        ZonedDateTime end = start.plusHours(hours);
        while (minute.isBefore(end)) {
            if (root.matches(minute)) result.add(minute.toInstant().toEpochMilli());
            minute = minute.plusMinutes(1);
        }
        return result;
    }

    boolean matches(ZonedDateTime minute) {
        return root.matches(minute.truncatedTo(ChronoUnit.MINUTES));
    }

    static ZoneId zone(String id) {
        return id == null || id.isEmpty() ? ZoneId.of("UTC") : ZoneId.of(id);
    }

    // all := or (";" or)*
    private Node parseAll() {
        List<Node> parts = new ArrayList<>();
        parts.add(parseEither());
        while (accept(";")) parts.add(parseEither());
        return minute -> {
            for (Node part : parts) if (!part.matches(minute)) return false;
            return true;
        };
    }

    // either := span (":" span)*
    private Node parseEither() {
        List<Node> parts = new ArrayList<>();
        parts.add(parseSpan());
        while (accept(":")) parts.add(parseSpan());
        return minute -> {
            for (Node part : parts) if (part.matches(minute)) return true;
            return false;
        };
    }

    // span := atom (">" atom)?
    private Node parseSpan() {
        Node from = parseAtom();
        if (!accept(">")) return from;
        Node to = parseAtom();
        return minute -> {
            // on when the latest of the day's start or end marks at or before this minute is a
            // start, or this minute is the end mark of a running span
            ZonedDateTime m = minute;
            for (int i = 0; i < 24 * 60; i++, m = m.minusMinutes(1)) {
                if (from.matches(m)) return true;
                if (to.matches(m) && i > 0) return false;
            }
            return false;
        };
    }

    // atom := "(" all ")" | "[" all "]" | five fields
    private Node parseAtom() {
        if (accept("(")) {
            Node inner = parseAll();
            expect(")");
            return inner;
        }
        if (accept("[")) {
            Node inner = parseAll();
            expect("]");
            return inner;
        }
        String[] fields = new String[5];
        for (int i = 0; i < 5; i++) {
            if (position >= tokens.size() || "()[];:>".contains(tokens.get(position))) {
                throw new IllegalArgumentException("A cron needs five fields");
            }
            fields[i] = tokens.get(position++);
        }
        return minute -> field(fields[0], minute.getMinute(), 0, 59)
                && field(fields[1], minute.getHour(), 0, 23)
                && field(fields[2], minute.getDayOfMonth(), 1, 31)
                && field(fields[3], minute.getMonthValue(), 1, 12)
                && (field(fields[4], minute.getDayOfWeek().getValue() % 7, 0, 7) || (minute.getDayOfWeek().getValue() == 7 && field(fields[4], 7, 0, 7)));
    }

    /**
     * One cron field: "*", "n", "a-b", each with an optional "/step", comma separated.
     */
    static boolean field(String text, int value, int min, int max) {
        for (String item : text.split(",")) {
            String range = item;
            int step = 1;
            int slash = item.indexOf('/');
            if (slash >= 0) {
                range = item.substring(0, slash);
                step = Integer.parseInt(item.substring(slash + 1));
            }
            int from, to;
            if (range.equals("*")) {
                from = min;
                to = max;
            } else if (range.contains("-")) {
                from = Integer.parseInt(range.substring(0, range.indexOf('-')));
                to = Integer.parseInt(range.substring(range.indexOf('-') + 1));
            } else {
                from = Integer.parseInt(range);
                to = slash >= 0 ? max : from;
            }
            if (value >= from && value <= to && (value - from) % step == 0) return true;
        }
        return false;
    }

    private boolean accept(String token) {
        if (position < tokens.size() && tokens.get(position).equals(token)) {
            position++;
            return true;
        }
        return false;
    }

    private void expect(String token) {
        if (!accept(token)) throw new IllegalArgumentException("Expected '" + token + "'");
    }
}
