/*
 * Exercises Logger's file store under Robolectric's application context. One test writes
 * name/value pairs as an XML file, lists it, reads it back with and without its root tag, and
 * deletes it. The other lists measurement folders in number-then-channel order.
 */
package com.calvirio.hifiapps.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Vector;

@RunWith(RobolectricTestRunner.class)
public class LoggerTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * Joins the pairs in order as name=value; so that a whole list can be compared in one
     * assertEquals.
     */
    private static String flat(Vector<NameValue> entries) {
        StringBuilder sb = new StringBuilder();
        for (NameValue nv : entries) {
            sb.append(nv.name).append('=').append(nv.value).append(';');
        }
        return sb.toString();
    }

    @Test
    public void settingsAreWrittenListedReadBackAndRemoved() {
        Vector<NameValue> written = new Vector<>();
        written.add(new NameValue("frequency", "1001.5"));
        // A START_TAG/END_TAG pair with nothing between them is an empty element.
        written.add(new NameValue("START_TAG", "empty"));
        written.add(new NameValue("END_TAG", "empty"));
        written.add(new NameValue("level", "-3"));
        written.add(new NameValue("START_TAG", "speaker"));
        // The ampersand and angle brackets must survive the XML escaping unchanged.
        written.add(new NameValue("channel", "L & <R>"));
        written.add(new NameValue("END_TAG", "speaker"));
        // The value holds the sequence that ends a CDATA section, plus a line break.
        written.add(new NameValue("CDATA_note", "a ]]> b\nline 2"));
        Logger.writeXml(ctx, "functiongenerator", "my_template", "frequency_generator_settings", written);

        assertEquals(Arrays.asList("my_template"),
                Logger.listFiles(ctx, "functiongenerator", Logger.SortOrder.SORT_ABCD, 2));
        assertTrue(Logger.exists(ctx, "functiongenerator", "my_template"));

        Vector<NameValue> read = new Vector<>();
        Logger.readXml(ctx, "functiongenerator", "my_template", read, false);
        // With false, no root tag comes back, the escaped text is restored, and the name
        // CDATA_note comes back as note.
        assertEquals("frequency=1001.5;START_TAG=empty;END_TAG=empty;level=-3;START_TAG=speaker;channel=L & <R>;END_TAG=speaker;note=a ]]> b\nline 2;", flat(read));
        read.clear();
        // With true, the root element frequency_generator_settings is added as the first START_TAG
        // and the last END_TAG.
        Logger.readXml(ctx, "functiongenerator", "my_template", read, true);
        assertEquals("START_TAG=frequency_generator_settings", read.firstElement().name + "=" + read.firstElement().value);
        assertEquals("END_TAG=frequency_generator_settings", read.lastElement().name + "=" + read.lastElement().value);

        Logger.deleteFile(ctx, "functiongenerator", "my_template");
        assertFalse(Logger.exists(ctx, "functiongenerator", "my_template"));
        assertTrue(Logger.listFiles(ctx, "functiongenerator", Logger.SortOrder.SORT_ABCD, 2).isEmpty());
        // Reading a deleted file gives null.
        assertNull(Logger.readFile(ctx, "functiongenerator", "my_template"));
    }

    @Test
    public void measurementFoldersAreListedByNumberThenChannel() {
        // The folders are created out of order so that the listing has to sort them.
        for (String name : new String[]{"R_2", "L_10", "L_2", "R_1", "L_1"}) {
            Logger.createDirectory(ctx, "measurements/LIST_a/" + name, "test");
        }
        Logger.writeFile(ctx, "measurements/LIST_a", "measurement_list.xml", "x");
        // Numbers sort numerically, so 10 comes after 2; within one number L comes before R. The
        // file written beside the folders is not in the expected list.
        assertEquals(Arrays.asList("L_1", "R_1", "L_2", "R_2", "L_10"),
                Logger.listFiles(ctx, "measurements/LIST_a", Logger.SortOrder.SORT_L1R1_L2R2, 1));
        // The number decides first: L_10 is greater than R_2 even though L sorts before R.
        assertTrue(Logger.isGreater("L_10", "R_2"));
    }
}
