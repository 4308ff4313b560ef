/*
 * Turns an SVG document into a list of DrawElement, one for each path element with a d attribute,
 * in document order. The pull parser visits every start tag however deeply it is nested, so paths
 * inside groups are read, but only each path's own fill and style attributes are consulted, not
 * those of the elements around it. parsePath turns the d text into an android Path, using Scanner
 * to read its numbers, and getFill reduces the fill to a colour, with 0 marking an outline.
 */
package com.eltaza.paint;

import android.graphics.Color;
import android.graphics.Path;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.util.ArrayList;

/**
 * Reads the path elements of an SVG document, groups included, in document order. A path with no
 * fill or a black fill is an outline (color 0); any other fill is a region that keeps its colour.
 */
public class SVGParser {

    public SVGParser(InputStream is, ArrayList<DrawElement> shape) throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(is, null);
        for (int ev = parser.getEventType(); ev != XmlPullParser.END_DOCUMENT; ev = parser.next()) {
            // Only elements named exactly "path" count; every other tag is skipped.
            if (ev != XmlPullParser.START_TAG || !parser.getName().equals("path")) continue;
            String d = parser.getAttributeValue(null, "d");
            // A path without d adds nothing.
            if (d == null) continue;
            DrawElement el = new DrawElement(parsePath(d));
            el.color = getFill(parser.getAttributeValue(null, "fill"), parser.getAttributeValue(null, "style"));
            shape.add(el);
        }
        is.close();
    }

    static int getFill(String fill, String style) {
        if (style != null) {
            // A fill in style overrides the fill attribute, and the last fill in style wins:
            // fill="#FF0000" with style="stroke:#000;fill:#00FF00" gives green.
            for (String part : style.split(";")) {
                String[] kv = part.split(":");
                if (kv.length == 2 && kv[0].trim().equals("fill")) fill = kv[1].trim();
            }
        }
        if (fill == null) return 0;
        try {
            // Color.parseColor accepts #RRGGBB, #AARRGGBB and colour names; other forms, such as
            // none or #FFF, throw and count as an outline.
            int color = Color.parseColor(fill);
            // The mask drops alpha, so black at any opacity gives 0; white #FFFFFF gives
            // 0xFFFFFFFF, which is -1 and so not an outline.
            return (color & 0xFFFFFF) == 0 ? 0 : color;
        } catch (IllegalArgumentException e) {
            return 0;
        }
    }

    /**
     * SVG path data (M L H V C S Q T Z, absolute and relative, with implicit repeats) as a Path.
     */
    static Path parsePath(String d) {
        Path path = new Path();
        Scanner sc = new Scanner(d);
        char cmd = 'M', last = ' ';
        float x = 0, y = 0, startX = 0, startY = 0, ctrlX = 0, ctrlY = 0;
        // A letter sets a new command; a number with no letter before it repeats the current
        // command with another set of arguments.
        while (sc.skip()) {
            char c = d.charAt(sc.pos);
            if (Character.isLetter(c)) {
                cmd = c;
                sc.pos++;
            } else if (cmd == 'M' || cmd == 'm') {
                // coordinates after a moveto are linetos
                cmd = cmd == 'M' ? 'L' : 'l';
            } else if (cmd == 'Z' || cmd == 'z') {
                // Numbers that follow a close with no new command end the parse.
                break;
            }
            // Lower-case commands are relative to the current point; the first m of a path is
            // relative to (0, 0), which is the same as absolute.
            float ox = Character.isLowerCase(cmd) ? x : 0;
            float oy = Character.isLowerCase(cmd) ? y : 0;
            char up = Character.toUpperCase(cmd);
            // S and T reflect the previous curve's control point; after any other command it is the current point
            boolean smooth = up == 'S' && (last == 'C' || last == 'S') || up == 'T' && (last == 'Q' || last == 'T');
            switch (up) {
                case 'M':
                    x = ox + sc.next();
                    y = oy + sc.next();
                    path.moveTo(x, y);
                    startX = x;
                    startY = y;
                    break;
                case 'L':
                    x = ox + sc.next();
                    y = oy + sc.next();
                    path.lineTo(x, y);
                    break;
                case 'H':
                    x = ox + sc.next();
                    path.lineTo(x, y);
                    break;
                case 'V':
                    y = oy + sc.next();
                    path.lineTo(x, y);
                    break;
                case 'C':
                case 'S': {
                    // S reflects the last control point through the current point: after a C
                    // ending at (10, 10) with second control (6, 4), the first control is (14,
                    // 16).
                    float x1 = up == 'C' ? ox + sc.next() : smooth ? 2 * x - ctrlX : x;
                    float y1 = up == 'C' ? oy + sc.next() : smooth ? 2 * y - ctrlY : y;
                    ctrlX = ox + sc.next();
                    ctrlY = oy + sc.next();
                    x = ox + sc.next();
                    y = oy + sc.next();
                    path.cubicTo(x1, y1, ctrlX, ctrlY, x, y);
                    break;
                }
                case 'Q':
                case 'T':
                    ctrlX = up == 'Q' ? ox + sc.next() : smooth ? 2 * x - ctrlX : x;
                    ctrlY = up == 'Q' ? oy + sc.next() : smooth ? 2 * y - ctrlY : y;
                    x = ox + sc.next();
                    y = oy + sc.next();
                    path.quadTo(ctrlX, ctrlY, x, y);
                    break;
                case 'Z':
                    path.close();
                    // The current point goes back to the subpath start, so relative commands after
                    // Z measure from there.
                    x = startX;
                    y = startY;
                    break;
                default:
                    // A, or any other letter not handled above, stops parsing and returns the path
                    // built so far.
                    return path;
            }
            last = up;
        }
        return path;
    }

    /** Reads the numbers of path data, with or without separators between them. */
    static class Scanner {
        final String s;
        int pos;

        Scanner(String s) {
            this.s = s;
        }

        /** Skips white space and commas; false at the end. */
        boolean skip() {
            while (pos < s.length() && (Character.isWhitespace(s.charAt(pos)) || s.charAt(pos) == ',')) pos++;
            return pos < s.length();
        }

        float next() {
            skip();
            int start = pos;
            // A sign starts a new number, so "10-5" reads as 10 and -5; a second dot ends a
            // number, so "1.5.5" reads as 1.5 and .5.
            if (pos < s.length() && (s.charAt(pos) == '-' || s.charAt(pos) == '+')) pos++;
            boolean dot = false;
            while (pos < s.length()) {
                char c = s.charAt(pos);
                if (c >= '0' && c <= '9') {
                    pos++;
                } else if (c == '.' && !dot) {
                    dot = true;
                    pos++;
                } else if ((c == 'e' || c == 'E') && pos > start) {
                    pos++;
                    if (pos < s.length() && (s.charAt(pos) == '-' || s.charAt(pos) == '+')) pos++;
                    while (pos < s.length() && Character.isDigit(s.charAt(pos))) pos++;
                    break;
                } else {
                    break;
                }
            }
            // If no number text was found, the substring is empty and parseFloat throws
            // NumberFormatException, which propagates out of parsePath and the constructor.
            return Float.parseFloat(s.substring(start, pos));
        }
    }
}
