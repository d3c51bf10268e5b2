// Stand-in for ExoPlayer's DashManifestParser, written from the app's calls.
package com.google.android.exoplayer2.source.dash.manifest;

import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.drm.DrmInitData;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Reads the parts of an MPD the stand-ins use: mediaPresentationDuration, periods, adaptation
 * sets and representations (mime type, bandwidth, size, language, channels), ContentProtection
 * pssh, and each representation's media URLs from BaseURL (at any level) or a SegmentTemplate
 * (with duration or a SegmentTimeline), resolved against the manifest URL.
 */
public class DashManifestParser {
    /**
     * Unlike ExoPlayer's xs:duration parsing, no years, months or leading minus are read and the T
     * is optional, so P1Y gives C.TIME_UNSET and P5M is read as 5 minutes, 300000 ms, not 5
     * months.
     */
    private static final Pattern DURATION = Pattern.compile("P(?:(\\d+)D)?T?(?:(\\d+)H)?(?:(\\d+)M)?(?:([\\d.]+)S)?");
    private static final Pattern TEMPLATE_ID = Pattern.compile("\\$(\\w*)(?:%0(\\d+)d)?\\$");

    /**
     * ExoPlayer's parser reads an InputStream and reports bad XML as a ParserException; this stub
     * takes the whole body as bytes and wraps any failure, including a bad number or URL, in a
     * plain IOException.
     */
    public DashManifest parse(Uri uri, byte[] data) throws IOException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Element mpd = factory.newDocumentBuilder().parse(new ByteArrayInputStream(data)).getDocumentElement();
            String base = baseUrl(mpd, uri.toString());
            long durationMs = parseDuration(mpd.getAttribute("mediaPresentationDuration"));
            List<Period> periods = new ArrayList<>();
            for (Element period : children(mpd, "Period")) {
                long periodMs = period.hasAttribute("duration") ? parseDuration(period.getAttribute("duration")) : durationMs;
                periods.add(parsePeriod(period, baseUrl(period, base), periodMs));
            }
            return new DashManifest(durationMs, periods);
        } catch (Exception e) {
            throw new IOException("Manifest not parsed: " + uri, e);
        }
    }

    private static Period parsePeriod(Element period, String base, long periodMs) {
        List<TrackGroup> groups = new ArrayList<>();
        Map<Format, List<String>> urls = new IdentityHashMap<>();
        DrmInitData drmInitData = null;
        for (Element set : children(period, "AdaptationSet")) {
            String setBase = baseUrl(set, base);
            drmInitData = drmInitData != null ? drmInitData : drm(set);
            List<Format> formats = new ArrayList<>();
            for (Element rep : children(set, "Representation")) {
                drmInitData = drmInitData != null ? drmInitData : drm(rep);
                String mime = attribute(rep, set, "mimeType");
                if (mime == null && set.hasAttribute("contentType")) {
                    mime = set.getAttribute("contentType") + "/mp4";
                }
                Element channels = child(rep, "AudioChannelConfiguration");
                channels = channels != null ? channels : child(set, "AudioChannelConfiguration");
                Format format = new Format(mime, number(attribute(rep, set, "bandwidth")), number(attribute(rep, set, "width")),
                        number(attribute(rep, set, "height")), channels == null ? Format.NO_VALUE : number(channels.getAttribute("value")),
                        attribute(rep, set, "lang"));
                formats.add(format);

                Element template = child(rep, "SegmentTemplate");
                template = template != null ? template : child(set, "SegmentTemplate");
                template = template != null ? template : child(period, "SegmentTemplate");
                String repBase = baseUrl(rep, setBase);
                if (template != null) {
                    urls.put(format, segmentUrls(template, repBase, rep, periodMs));
                } else if (child(rep, "BaseURL") != null) {
                    urls.put(format, Collections.singletonList(repBase));
                } else {
                    urls.put(format, Collections.<String>emptyList());
                }
            }
            groups.add(new TrackGroup(formats.toArray(new Format[0])));
        }
        // ExoPlayer's Period holds an id, start time and AdaptationSet list; this stub keeps
        // instead one track group per set, the media URLs per Format and a single DRM data for the
        // whole period, from the first set or representation that has ContentProtection.
        return new Period(new TrackGroupArray(groups.toArray(new TrackGroup[0])), urls, drmInitData);
    }

    private static List<String> segmentUrls(Element template, String base, Element rep, long periodMs) {
        List<String> urls = new ArrayList<>();
        if (template.hasAttribute("initialization")) {
            urls.add(resolve(base, fill(template.getAttribute("initialization"), rep, 0, 0)));
        }
        String media = template.getAttribute("media");
        if (media.isEmpty()) {
            return urls;
        }
        long timescale = template.hasAttribute("timescale") ? Long.parseLong(template.getAttribute("timescale")) : 1;
        long number = template.hasAttribute("startNumber") ? Long.parseLong(template.getAttribute("startNumber")) : 1;
        Element timeline = child(template, "SegmentTimeline");
        if (timeline != null) {
            long time = 0;
            for (Element segment : children(timeline, "S")) {
                time = segment.hasAttribute("t") ? Long.parseLong(segment.getAttribute("t")) : time;
                long duration = Long.parseLong(segment.getAttribute("d"));
                long repeat = segment.hasAttribute("r") ? Long.parseLong(segment.getAttribute("r")) : 0;
                if (repeat < 0) {
                    // Repeats until the end of the period.
                    repeat = (periodMs * timescale / 1000 - time + duration - 1) / duration - 1;
                }
                for (long i = 0; i <= repeat; i++) {
                    urls.add(resolve(base, fill(media, rep, number++, time)));
                    time += duration;
                }
            }
        } else {
            long duration = template.hasAttribute("duration") ? Long.parseLong(template.getAttribute("duration")) : 0;
            long count = duration > 0 && periodMs > 0 ? (periodMs * timescale + duration * 1000 - 1) / (duration * 1000) : 0;
            for (long i = 0; i < count; i++) {
                urls.add(resolve(base, fill(media, rep, number + i, i * duration)));
            }
        }
        return urls;
    }

    /**
     * Fills $RepresentationID$, $Bandwidth$, $Number$ and $Time$ (with optional %0Nd width) and $$.
     */
    private static String fill(String template, Element rep, long number, long time) {
        Matcher matcher = TEMPLATE_ID.matcher(template);
        StringBuilder out = new StringBuilder();
        while (matcher.find()) {
            String name = matcher.group(1);
            String value;
            if (name.isEmpty()) {
                value = "$";
            } else if (name.equals("RepresentationID")) {
                value = rep.getAttribute("id");
            } else {
                long n = name.equals("Number") ? number : name.equals("Time") ? time : number(rep.getAttribute("bandwidth"));
                value = matcher.group(2) == null ? String.valueOf(n) : String.format("%0" + matcher.group(2) + "d", n);
            }
            matcher.appendReplacement(out, Matcher.quoteReplacement(value));
        }
        matcher.appendTail(out);
        return out.toString();
    }

    private static DrmInitData drm(Element element) {
        List<Element> protections = children(element, "ContentProtection");
        if (protections.isEmpty()) {
            return null;
        }
        for (Element protection : protections) {
            Element pssh = child(protection, "pssh");
            if (pssh != null) {
                return new DrmInitData(Base64.getMimeDecoder().decode(pssh.getTextContent().trim()));
            }
        }
        return new DrmInitData(new byte[0]);
    }

    /**
     * ISO 8601 duration, e.g. PT1H2M3.5S, in ms; C.TIME_UNSET when absent.
     */
    private static long parseDuration(String value) {
        Matcher matcher = DURATION.matcher(value);
        if (value.isEmpty() || !matcher.matches()) {
            return C.TIME_UNSET;
        }
        double[] parts = new double[4];
        for (int i = 0; i < 4; i++) {
            parts[i] = matcher.group(i + 1) == null ? 0 : Double.parseDouble(matcher.group(i + 1));
        }
        return Math.round((((parts[0] * 24 + parts[1]) * 60 + parts[2]) * 60 + parts[3]) * 1000);
    }

    /**
     * Whole number, Format.NO_VALUE when absent.
     */
    private static int number(String value) {
        return value == null || value.isEmpty() ? Format.NO_VALUE : Integer.parseInt(value.trim());
    }

    private static String attribute(Element element, Element parent, String name) {
        String value = element.hasAttribute(name) ? element.getAttribute(name) : parent.getAttribute(name);
        return value.isEmpty() ? null : value;
    }

    private static String baseUrl(Element element, String parentBase) {
        Element baseUrl = child(element, "BaseURL");
        return baseUrl == null ? parentBase : resolve(parentBase, baseUrl.getTextContent().trim());
    }

    private static String resolve(String base, String relative) {
        return URI.create(base).resolve(relative).toString();
    }

    private static Element child(Element element, String name) {
        List<Element> children = children(element, name);
        return children.isEmpty() ? null : children.get(0);
    }

    private static List<Element> children(Element element, String name) {
        List<Element> children = new ArrayList<>();
        NodeList nodes = element.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            if (node instanceof Element && name.equals(node.getLocalName())) {
                children.add((Element) node);
            }
        }
        return children;
    }
}
