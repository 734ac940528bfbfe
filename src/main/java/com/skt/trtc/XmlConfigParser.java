/*
 * Builds an in-memory tree from an XML pull parser, then answers lookups by walking dotted paths
 * beneath the document's top element. query finds the entry node and takes its "default" and
 * "comment" attributes. The first child rule whose attributes agree with the device arguments from
 * toArgs overrides both. The chosen string is converted to the type of the caller's default value,
 * and failures are reported in the returned map rather than thrown. Only parse creates an
 * instance, so it must run before any query.
 */
package com.skt.trtc;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads media_config.xml: per-device rules under dotted paths. A rule matches when each device
 * attribute it names (manufacturer, platform, model: comma-separated prefixes; is64bits, api
 * level, hwaccel: exact) agrees with the query's arguments.
 */
class XmlConfigParser {
    /**
     * Order matters: toArgs pairs its parameters with these names by index.
     */
    private static final String[] ARG_NAMES = {"manufacturer", "platform", "model", "is64bits", "api", "hwaccel"};

    private static class Node {
        final String name;
        final Map<String, String> attributes = new HashMap<>();
        final List<Node> children = new ArrayList<>();

        Node(String name) {
            this.name = name;
        }
    }

    private final Node root;

    private XmlConfigParser(Node root) {
        this.root = root;
    }

    static XmlConfigParser parse(XmlPullParser parser) {
        // This unnamed node holds the document's top element as its first child, and query starts
        // from that element.
        Node root = new Node("");
        ArrayList<Node> stack = new ArrayList<>();
        stack.add(root);
        try {
            // On a parse error the exception is only logged, and the tree built so far is
            // returned, so a truncated file yields partial entries.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    Node node = new Node(parser.getName());
                    for (int i = 0; i < parser.getAttributeCount(); i++) {
                        node.attributes.put(parser.getAttributeName(i), parser.getAttributeValue(i));
                    }
                    // The stack's last node is the current parent. END_TAG pops it, so the next
                    // sibling attaches to the same parent.
                    stack.get(stack.size() - 1).children.add(node);
                    stack.add(node);
                } else if (event == XmlPullParser.END_TAG) {
                    stack.remove(stack.size() - 1);
                }
            }
        } catch (XmlPullParserException | IOException e) {
            TrtcLog.error("XmlConfigParser", e.toString());
        }
        return new XmlConfigParser(root);
    }

    static Map<String, String> toArgs(String manufacturer, String platform, String model, String is64Bits,
                                      String apiLevel, String hwAccelerated) {
        String[] values = {manufacturer, platform, model, is64Bits, apiLevel, hwAccelerated};
        Map<String, String> args = new HashMap<>();
        for (int i = 0; i < ARG_NAMES.length; i++) {
            // Null arguments become "", so matches never sees null. An empty argument still
            // matches an empty prefix, since startsWith("") is true.
            args.put(ARG_NAMES[i], values[i] == null ? "" : values[i]);
        }
        return args;
    }

    /**
     * Returns "result" (of defaultValue's type), "comment" and "error" (null when none).
     */
    Map<String, Object> query(String path, Map<String, String> args, Object defaultValue) {
        Map<String, Object> ret = new HashMap<>();
        ret.put("result", defaultValue);
        ret.put("comment", null);
        ret.put("error", null);
        // The top element's own name is not part of the path, so "a.b" finds <b> inside <a> inside
        // the top element. After one unmatched part, node stays null for the rest.
        Node node = root.children.isEmpty() ? null : root.children.get(0);
        for (String part : path.split("\\.")) {
            Node next = null;
            if (node != null) {
                for (Node child : node.children) {
                    if (child.name.equals(part)) {
                        next = child;
                        break;
                    }
                }
            }
            node = next;
        }
        // Here result keeps defaultValue.
        if (node == null) {
            ret.put("error", "no entry " + path);
            return ret;
        }
        String value = node.attributes.get("default");
        String comment = node.attributes.get("comment");
        // The first matching rule wins. A rule naming no device attribute matches everything, so
        // later rules are never reached.
        for (Node rule : node.children) {
            if (matches(rule, args)) {
                value = rule.attributes.get("result");
                comment = rule.attributes.get("comment");
                break;
            }
        }
        ret.put("comment", comment);
        // A null value means no usable string, so defaultValue stays and no error is set.
        if (value != null) {
            try {
                ret.put("result", convert(value, defaultValue));
            } catch (NumberFormatException e) {
                // The result stays defaultValue, while the comment found above is kept.
                ret.put("error", "bad value " + value);
            }
        }
        return ret;
    }

    private static boolean matches(Node rule, Map<String, String> args) {
        for (String name : ARG_NAMES) {
            String expected = rule.attributes.get(name);
            if (expected == null) {
                continue;
            }
            String actual = args.get(name);
            // For a rule "samsung, LGE", an argument starting with "LGE" matches, because each
            // trimmed prefix is tried.
            if (name.equals("manufacturer") || name.equals("platform") || name.equals("model")) {
                boolean any = false;
                for (String prefix : expected.split(",")) {
                    if (actual.startsWith(prefix.trim())) {
                        any = true;
                    }
                }
                if (!any) {
                    return false;
                }
            } else if (!expected.equals(actual)) {
                return false;
            }
        }
        return true;
    }

    private static Object convert(String value, Object defaultValue) {
        // Only lowercase "true" or "false" is accepted. Anything else becomes a
        // NumberFormatException, so query reports it like a failed number. Other default types,
        // including null, get the raw string.
        if (defaultValue instanceof Boolean) {
            if (!value.equals("true") && !value.equals("false")) {
                throw new NumberFormatException(value);
            }
            return Boolean.parseBoolean(value);
        } else if (defaultValue instanceof Integer) {
            return Integer.parseInt(value);
        } else if (defaultValue instanceof Float) {
            return Float.parseFloat(value);
        }
        return value;
    }
}
