package com.calvirio.hifiapps.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import androidx.documentfile.provider.DocumentFile;

import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

/**
 * Logging of errors, messages and user actions, and the app's small file store: text and XML
 * files under the app directory (WavWriter.getFile paths), raw resources, and copies into and out
 * of document trees. Every member is static, the Context may be null for logging, and no logging
 * method throws.
 */
public class Logger {
    private static final String TAG = "Logger";

    /** The folder of the sweep WAV files, below the app directory. */
    public static String dir = "measurements" + File.separator + "logsweeps";

    public enum ActionType { last_UI_action, Measurements_in_scope, Last_recording_error }

    /** SORT_L1R1_L2R2 orders by the trailing number first: L_1, R_1, L_2, R_2. */
    public enum SortOrder { SORT_ABCD, SORT_L1R1_L2R2 }

    // ---------------------------------------------------------------------------------- logging

    public static void logError(Context c, String tag, String msg, Throwable orNull) {
        print(Log.ERROR, tag, msg, orNull);
    }

    public static void debug(Context c, String tag, String msg) {
        print(Log.DEBUG, tag, msg, null);
    }

    /** A debug line about the measurement folder dir. */
    public static void debugFor(Context c, String dir, String msg) {
        print(Log.DEBUG, dir, msg, null);
    }

    /** A user action or state, logged under its type; visible lines go to the info level. */
    public static void logAction(Context c, boolean visible, String tag, ActionType type, String msg) {
        measurementLog(c, visible, tag, type.name(), msg);
    }

    public static void measurementLog(Context c, boolean visible, String tag, String key, String msg) {
        print(visible ? Log.INFO : Log.DEBUG, tag, key + ": " + msg, null);
    }

    public static void toast(final Activity activity, final String msg) {
        if (activity == null) {
            return;
        }
        AppUtils.showToastLong(msg, activity);
    }

    private static void print(int priority, String tag, String msg, Throwable t) {
        Log.println(priority, "" + tag, msg + (t == null ? "" : "\n" + Log.getStackTraceString(t)));
    }

    // ---------------------------------------------------------------------------------- raw and HTML

    /** The whole text of a raw resource, or null when it can't be read. */
    public static String readRawResource(int rawId, Context c) {
        try (InputStream in = c.getResources().openRawResource(rawId)) {
            return new String(readAll(in), StandardCharsets.UTF_8);
        } catch (Exception e) {
            logError(c, TAG, "raw resource " + rawId + " not readable", e);
            return null;
        }
    }

    /** Makes a page of an HTML fragment; null stays null. */
    public static String wrapHtml(String fragment) {
        if (fragment == null) {
            return null;
        }
        return "<html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"></head><body>"
                + fragment + "</body></html>";
    }

    /** A report template that is only a fragment is made a page; a whole page stays as it is. */
    public static String prepareTemplate(String template) {
        return template == null || template.contains("<html") ? template : wrapHtml(template);
    }

    // ---------------------------------------------------------------------------------- files

    /** Names in the folder sub: kind 1 lists the subfolders, 2 the files. */
    public static Vector<String> listFiles(Context c, String sub, SortOrder order, int kind) {
        Vector<String> names = new Vector<>();
        File[] files = WavWriter.getFile(c, null, sub).listFiles();
        if (files != null) {
            for (File f : files) {
                if (kind == 1 ? f.isDirectory() : f.isFile()) {
                    names.add(f.getName());
                }
            }
        }
        Comparator<String> comparator = order == SortOrder.SORT_ABCD ? String::compareTo : Logger::compareByNumber;
        Collections.sort(names, comparator);
        return names;
    }

    public static boolean exists(Context c, String sub, String name) {
        return WavWriter.getFile(c, sub, name).exists();
    }

    public static void createDirectory(Context c, String sub, String label) {
        File d = WavWriter.getFile(c, null, sub);
        if (!d.isDirectory() && !d.mkdirs()) {
            logError(c, TAG, label + ": can't create " + d, null);
        }
    }

    public static void writeFile(Context c, String subOrNull, String name, String text) {
        File f = WavWriter.getFile(c, subOrNull, name);
        // An empty name would make f the folder itself: a file in its place takes every later write.
        if (name.isEmpty()) {
            logError(c, TAG, "can't write " + f + ": no file name", null);
            return;
        }
        f.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(f)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            logError(c, TAG, "can't write " + f, e);
        }
    }

    /** The text of the file, or null when it can't be read. */
    public static String readFile(Context c, String sub, String name) {
        File f = WavWriter.getFile(c, sub, name);
        try (InputStream in = new FileInputStream(f)) {
            return new String(readAll(in), StandardCharsets.UTF_8);
        } catch (Exception e) {
            logError(c, TAG, "can't read " + f, e);
            return null;
        }
    }

    public static void deleteFile(Context c, String sub, String name) {
        File f = WavWriter.getFile(c, sub, name);
        if (!f.delete()) {
            logError(c, TAG, "can't delete " + f, null);
        }
    }

    /** Renames the measurement series folder oldName to newName. */
    public static void renameEntry(Activity a, String oldName, String newName) {
        File from = WavWriter.getFile(a, "measurements", oldName);
        if (!from.renameTo(WavWriter.getFile(a, "measurements", newName))) {
            logError(a, TAG, "can't rename " + from + " to " + newName, null);
        }
    }

    /** The order of SORT_L1R1_L2R2: the trailing number first, then the text. */
    public static boolean isGreater(String a, String b) {
        return compareByNumber(a, b) > 0;
    }

    private static int compareByNumber(String a, String b) {
        int na = trailingNumber(a), nb = trailingNumber(b);
        return na != nb ? Integer.compare(na, nb) : a.compareTo(b);
    }

    private static int trailingNumber(String s) {
        int i = s.length();
        while (i > 0 && Character.isDigit(s.charAt(i - 1))) {
            i--;
        }
        try {
            return Integer.parseInt(s.substring(i));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    // ---------------------------------------------------------------------------------- XML

    /**
     * Writes the entries as elements of rootTag: an entry named START_TAG opens the element named
     * by its value and one named END_TAG closes it; any other entry becomes an element holding its
     * value, as CDATA when its name starts with "CDATA_" (the prefix is not written).
     */
    public static void writeXml(Context c, String sub, String file, String rootTag, Vector<NameValue> entries) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<" + rootTag + ">\n");
        for (NameValue nv : entries) {
            String value = nv.value == null ? "" : nv.value;
            if (nv.name.equals("START_TAG")) {
                xml.append('<').append(value).append(">\n");
            } else if (nv.name.equals("END_TAG")) {
                xml.append("</").append(value).append(">\n");
            } else if (nv.name.startsWith("CDATA_")) {
                String name = nv.name.substring("CDATA_".length());
                xml.append('<').append(name).append("><![CDATA[").append(value.replace("]]>", "]]]]><![CDATA[>"))
                        .append("]]></").append(name).append(">\n");
            } else {
                xml.append('<').append(nv.name).append('>').append(TextUtils.htmlEncode(value))
                        .append("</").append(nv.name).append(">\n");
            }
        }
        writeFile(c, sub, file, xml.append("</").append(rootTag).append(">\n").toString());
    }

    /**
     * Adds the entries of a file written by writeXml to out, nested elements as START_TAG and
     * END_TAG entries; withRootTags adds them for the root element too.
     */
    public static void readXml(Context c, String sub, String file, Vector<NameValue> out, boolean withRootTags) {
        File f = WavWriter.getFile(c, sub, file);
        try (InputStream in = new FileInputStream(f)) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "UTF-8");
            String open = null;  // the element whose children or end are not seen yet
            StringBuilder text = new StringBuilder();
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    if (open != null && (parser.getDepth() > 2 || withRootTags)) {
                        out.add(new NameValue("START_TAG", open));
                    }
                    open = parser.getName();
                    text.setLength(0);
                } else if (event == XmlPullParser.TEXT) {
                    text.append(parser.getText());
                } else if (event == XmlPullParser.END_TAG) {
                    boolean root = parser.getDepth() == 1;
                    if (parser.getName().equals(open) && !root && !text.toString().equals("\n")) {
                        out.add(new NameValue(open, text.toString()));
                    } else if (!root || withRootTags) {
                        if (open != null) {  // a root or group without children
                            out.add(new NameValue("START_TAG", open));
                        }
                        out.add(new NameValue("END_TAG", parser.getName()));
                    }
                    open = null;
                }
            }
        } catch (Exception e) {
            logError(c, TAG, "can't read " + f, e);
        }
    }

    // ---------------------------------------------------------------------------------- document trees and sharing

    /** Copies the file into the document folder targetDir under its own name. */
    public static void copyFile(ContentResolver cr, File src, Uri targetDir, Context c) {
        try (InputStream in = new FileInputStream(src); OutputStream out = createDocument(cr, targetDir, src.getName())) {
            copy(in, out);
        } catch (Exception e) {
            logError(c, TAG, "can't copy " + src + " to " + targetDir, e);
        }
    }

    public static void writeToTree(ContentResolver cr, Uri targetDir, Activity a, String content, String fileName) {
        try (OutputStream out = createDocument(cr, targetDir, fileName)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            logError(a, TAG, "can't write " + fileName + " to " + targetDir, e);
        }
    }

    /** Copies the document src into measurements/targetSubPath under its own name. */
    public static void importFile(ContentResolver cr, Uri src, String targetSubPath, Activity a) {
        try {
            File f = WavWriter.getMeasurementFile(a, targetSubPath, DocumentFile.fromSingleUri(a, src).getName());
            f.getParentFile().mkdirs();
            try (InputStream in = cr.openInputStream(src); OutputStream out = new FileOutputStream(f)) {
                copy(in, out);
            }
        } catch (Exception e) {
            logError(a, TAG, "can't import " + src + " to " + targetSubPath, e);
        }
    }

    /** Writes content to a file in the cache folder, which the app's FileProvider shares. */
    public static File writeTempFile(Activity a, String content, String fileName) {
        File f = new File(a.getCacheDir(), fileName);
        try (OutputStream out = new FileOutputStream(f)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            logError(a, TAG, "can't write " + f, e);
        }
        return f;
    }

    private static OutputStream createDocument(ContentResolver cr, Uri dir, String name) throws IOException {
        String mime = URLConnection.guessContentTypeFromName(name);
        Uri doc = DocumentsContract.createDocument(cr, dir, mime == null ? "application/octet-stream" : mime, name);
        if (doc == null) {
            throw new IOException("can't create " + name);
        }
        return cr.openOutputStream(doc);
    }

    /** The rest of the stream's bytes. */
    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(in, out);
        return out.toByteArray();
    }

    static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
    }
}
