/*
 * Models a measurement room: bounds in millimetres, listening places with a current index, speaker
 * positions, a positioning recipe and optional calibration curves, together with static helpers
 * that cache rooms from the "rooms" directory and draw positions on an androidplot XYPlot. Rooms
 * are read by listing files and passing each file's flat XML name/value stream through
 * readFromFile into parseRoom; saveToFile writes them back through toXml, so both sides must agree
 * on tag and attribute names. The static caches are shared by all callers, filled lazily by
 * loadRooms and emptied by clearCache. applyCalibration uses the calibration arrays that
 * loadCalibrationFiles fills and ensureCalibration loads on demand, so one of those must have
 * succeeded first. drawPlot draws a side view and installs a DragTouchListener whose vertical
 * drags change heights and redraw the shapes.
 */
package com.calvirio.hifiapps.analysis;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.MotionEvent;
import android.view.View;

import com.androidplot.xy.BoundaryMode;
import com.androidplot.xy.BubbleFormatter;
import com.androidplot.xy.BubbleRenderer;
import com.androidplot.xy.BubbleSeries;
import com.androidplot.xy.FixedSizeEditableXYSeries;
import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.PlotExtras;
import com.androidplot.xy.PointLabelFormatter;
import com.androidplot.xy.PointLabeler;
import com.androidplot.xy.StepMode;
import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYSeries;
import com.calvirio.hifiapps.GuidedMeasurementActivity;
import com.calvirio.hifiapps.util.AppUtils;
import com.calvirio.hifiapps.util.Logger;
import com.calvirio.hifiapps.util.NameValue;
import com.calvirio.hifiapps.util.WavWriter;

import java.io.File;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Coordinates throughout are integer millimetres and are divided by 1000 wherever they are
 * plotted, so the plot axes are in metres.
 */
public class Room implements Serializable {
    private static final String LOG_TAG = Room.class.getSimpleName();
    /**
     * Subdirectory holding room files. The path constructor fills fileName only when given exactly
     * this name, and readRooms, readFromFile, saveToFile and delete all read and write here.
     */
    public static String DIRECTORY_NAME = "rooms";
    /**
     * A file name with this prefix marks an unsaved room: the path constructor gives it a default
     * stereo layout, and saveToFile swaps the name for a timestamped one before writing.
     */
    public static String NEW_ROOM_PREFIX = "NEW_ROOM";

    /**
     * Modes for describe()
     */
    public static int MODE_SPEAKER_PAIRS = 1;
    /**
     * Distances in cm between speaker pairs, listed in the same order as MODE_SPEAKER_PAIRS lists
     * the pairs.
     */
    public static int MODE_PAIR_DISTANCES = 2;
    /**
     * One "Mic - <channel>" entry per speaker, in speaker list order.
     */
    public static int MODE_MIC_NAMES = 3;
    /**
     * Distance in cm from the current microphone to each speaker, in the same order as
     * MODE_MIC_NAMES.
     */
    public static int MODE_MIC_DISTANCES = 4;
    /**
     * Writes only the "Positions (x, y, h)" heading; the speaker loop adds nothing in this mode.
     */
    public static int MODE_POSITIONS = 5;
    /**
     * One coordinate line in cm per speaker, with alpha added when it is non-zero.
     */
    public static int MODE_SPEAKER_COORDS = 6;
    /**
     * Starts with one coordinate line in cm for the current microphone.
     */
    public static int MODE_MIC_COORDS = 7;

    public String fileName;
    public String name;
    public String microphoneName;
    public String calibrationFile;
    public String deviceCorrectionFile;
    public int index;
    /**
     * Upper bounds in mm. setupStereoLayout and setupSubwooferLayout test for this starting value,
     * and replace it or any width or depth of 500 mm or less with 4000, and any height of 0 or
     * less with 3000.
     */
    public int maxX = -24680;
    public int maxY = -24680;
    public int maxH = -24680;

    // general bounds of the room
    public int minX = 36900;
    /**
     * Minima start high so the first Math.min in computeBounds takes a real coordinate;
     * computeBounds then turns any minimum still at this value into 0.
     */
    public int minY = 36900;
    public int minH = 36900;
    /**
     * Listening places, with micIndex selecting the current one. currentMicrophone adds a default
     * entry when this is empty, and parseRoom replaces the whole vector.
     */
    public Vector<MicrophoneConfig> microphones = new Vector<>();
    /**
     * Positioning rules. A room from the path constructor has none until parseRoom reads a
     * recipe_position_mode block, while buildStatusText and setNextPositions read fields of it
     * directly.
     */
    public PositionRecipe recipe;
    /**
     * Index into microphones of the place being measured. It is written into every microphone's
     * XML entry and read back from index_of_running_measurement.
     */
    public int micIndex;
    /**
     * Strictly ascending frequencies paired with calibLevels of the same length, shifted so the
     * highest level is 0 dB. loadCalibrationFiles sets both together or resets both to null.
     */
    private double[] calibFrequencies;
    private double[] calibLevels;
    /**
     * Speakers in insertion order; isSamePosition compares them index by index and
     * groupBySpeakerConfig builds its key in this order, so the order matters to both.
     */
    public Vector<SpeakerConfig> speakers = new Vector<>();
    public int sortOrder;

    // not written to the room file
    public Object payload;
    /**
     * When set, effectivePosition returns this instead of the current microphone.
     */
    public Position overridePosition;
    /** Microphone position computed from the measured delays (GuidedMeasurementActivity). */
    public Position calculatedMicPos;
    /**
     * Stored rooms in load order, each with index equal to its list position; null means not
     * loaded yet. roomsByName maps the same rooms by that index written as a string.
     */
    private static List<Room> cachedRooms = null;
    private static Map<String, Room> roomsByName = null;
    /**
     * The six placeholder rooms built by defaultRooms, reused until clearCache empties the vector.
     */
    private static Vector<Room> roomCache = new Vector<>();
    /**
     * Counter shared by all addBubble calls. Each call increments it, so each later non-speaker
     * bubble gets a larger size value; clearCache does not reset it.
     */
    private static int iMHoehe = 0;

    /**
     * Fills fields only when directoryName equals DIRECTORY_NAME; otherwise every field keeps its
     * default and fileName stays null. A NEW_ROOM-prefixed name gets the name NEW, a 4000 x 4000 x
     * 3000 mm area and the left/right layout.
     */
    public Room(String directoryName, String _fileName) {
        if (directoryName.equals(DIRECTORY_NAME)) {
            this.fileName = _fileName;
            if (_fileName.startsWith(NEW_ROOM_PREFIX)) {
                this.name = "NEW";
                this.maxX = 4000;
                this.maxY = 4000;
                this.maxH = 3000;
                setupStereoLayout(this);
                // With false, findSpeaker only searches and adds nothing; both results are
                // discarded here.
                findSpeaker('L', false);
                findSpeaker('R', false);
            }
        }
    }

    /**
     * Leaves every field at its default: no recipe, name, file name or speakers.
     */
    public Room(Activity context) {
    }

    /**
     * Builds a built-in room that has no file: the name is the type's label, the recipe's five
     * modes are fixed per type in the constructor's order of subwoofer, speaker, mic, absorber and
     * wall, and index is set to a value in a range apart from stored rooms, which loadRooms
     * numbers from 0. SpeakerPos2D and SpeakerRot share index 10004.
     */
    public Room(Activity context, PositionType type) {
        this.name = type.label;
        switch (type) {
            case PosFree:
                recipe = new PositionRecipe(type, PositionMode.PM_FREE, PositionMode.PM_FREE, PositionMode.PM_FREE, PositionMode.PM_FREE, PositionMode.PM_FREE);
                index = 10001;
                break;
            case Polardiag30:
                recipe = new PositionRecipe(type, PositionMode.PM_RECIPE_FIX, PositionMode.PM_RECIPE_FIX, PositionMode.PM_RECIPE_FIX, PositionMode.PM_RECIPE_FIX, PositionMode.PM_RECIPE_FIX);
                index = 10002;
                break;
            case SpeakerPos2D:
                recipe = new PositionRecipe(type, PositionMode.PM_WARN_MSERIES_COMPARABILITY, PositionMode.PM_RECIPE_PROPOSAL, PositionMode.PM_RECIPE_PROPOSAL, PositionMode.PM_WARN_MSERIES_COMPARABILITY, PositionMode.PM_WARN_MSERIES_COMPARABILITY);
                index = 10004;
                break;
            case SpeakerRot:
                recipe = new PositionRecipe(type, PositionMode.PM_WARN_MSERIES_COMPARABILITY, PositionMode.PM_RECIPE_PROPOSAL, PositionMode.PM_RECIPE_PROPOSAL, PositionMode.PM_WARN_MSERIES_COMPARABILITY, PositionMode.PM_WARN_MSERIES_COMPARABILITY);
                index = 10004;
                break;
            case SubwooferPos2D:
                recipe = new PositionRecipe(type, PositionMode.PM_RECIPE_PROPOSAL, PositionMode.PM_WARN_MSERIES_COMPARABILITY, PositionMode.PM_RECIPE_PROPOSAL, PositionMode.PM_WARN_MSERIES_COMPARABILITY, PositionMode.PM_WARN_MSERIES_COMPARABILITY);
                index = 10006;
                break;
            case PhaseSubwoofer:
                recipe = new PositionRecipe(type, PositionMode.PM_FREE, PositionMode.PM_FREE, PositionMode.PM_FREE, PositionMode.PM_FREE, PositionMode.PM_FREE);
                index = 10007;
                break;
            default:
                // A type without a case here is logged and leaves recipe null.
                Logger.logError(context, LOG_TAG, "33463 _pr=" + type, null);
                break;
        }
    }

    /**
     * Builds six placeholder rooms NEW_ROOM1 to NEW_ROOM6 once, each through the path constructor
     * and so with the stereo layout. The same Vector and the same Room objects come back on later
     * calls, so a caller that edits them, as getAllRooms does with their speakers, changes the
     * shared instances.
     */
    public static Vector<Room> defaultRooms() {
        // An empty cache, as left by clearCache, is rebuilt with new rooms.
        if (roomCache != null && roomCache.size() > 0) {
            return roomCache;
        }
        roomCache = new Vector<>();
        for (int i = 1; i <= 6; i++) {
            Room room = new Room(Room.DIRECTORY_NAME, NEW_ROOM_PREFIX + i);
            // Example: i = 3 gives the English name "3 microphone positions ".
            room.name = "" + i + AppUtils.pickStringByLanguage(" microphone positions ", " Mikrofon Positionen ");
            room.index = i;
            roomCache.add(room);
        }
        return roomCache;
    }

    /**
     * Returns the stored rooms, optionally preceded by one new built-in room per PositionType and
     * followed by the six placeholders. With both flags false, the cached list itself is returned,
     * so changes to it alter the cache. Synchronized on the class, as are getRoomMap and
     * clearCache, which guards the shared caches across these three.
     */
    public static synchronized List<Room> getAllRooms(Activity context, boolean includeBuiltIn, boolean includeUserDefault, PositionType forMicPosition) {

        // loadRooms reads the directory only while the cache is null, so later calls reuse it.
        loadRooms(context);
        if (!includeBuiltIn && !includeUserDefault) {
            return cachedRooms;
        }

        List<Room> rooms = new ArrayList<>();
        // Built-in rooms are new objects on each call, so nothing set on them survives to the next
        // call.
        if (includeBuiltIn) {
            for (PositionType positionType : PositionType.values()) {
                Room room = new Room(context, positionType);
                rooms.add(room);
            }
        }
        for (Room room : cachedRooms) {
            rooms.add(room);
        }

        if (includeUserDefault) {
            List<Room> defaults = defaultRooms();
            for (Room newRoom : defaults) {
                // Placeholder speakers are rebuilt on each call because forMicPosition can differ
                // between calls: SubwooferPos2D gets the two-subwoofer layout, any other value the
                // left/right pair.
                newRoom.speakers.clear();
                if (forMicPosition == PositionType.SubwooferPos2D) {
                    setupSubwooferLayout(newRoom);
                } else {
                    setupStereoLayout(newRoom);
                }
                // Numbered after the stored rooms, as getRoomMap keys them.
                newRoom.index = cachedRooms.size() + defaults.indexOf(newRoom);
                rooms.add(newRoom);
            }
        }

        return rooms;
    }

    /**
     * Maps index strings to rooms. Without defaults the cached map itself is returned; with
     * defaults a copy gets the six placeholders under keys that continue the count, e.g. with 3
     * stored rooms keys "3" to "8". The placeholders' own index fields are not changed here.
     */
    public static synchronized Map<String, Room> getRoomMap(Activity context, boolean includeUserDefault) {
        if (cachedRooms == null) {
            loadRooms(context);
        }

        if (!includeUserDefault) {
            return roomsByName;
        }

        Map<String, Room> roomMap = new LinkedHashMap<>(roomsByName);
        List<Room> defaults = defaultRooms();
        for (Room newRoom : defaults) {
            roomMap.put("" + roomMap.size(), newRoom);
        }

        return roomMap;
    }

    /**
     * Builds the guidance text shown before the next measurement from _m's room: a completion note
     * when the place counter has wrapped back to the first place and speaker measurements exist,
     * then an instruction chosen by the recipe behaviour. A heading, when written, is set bold.
     * Texts come from AppUtils.pickStringByLanguage in an English and a German form.
     */
    public static SpannableString buildStatusText(Activity context, GuidedMeasurementActivity.ChannelMode stereoMode, Vector<Measurement> measurements, Measurement _m, Measurement _mPrevious) {
        StringBuffer sbWords = new StringBuffer();

        try {
            Room currentRoom = _m.room;

            // A recipe kind of 0 is treated as free positioning here.
            boolean bFreeMPosition = currentRoom.recipe.kind == 0;

            // In free mode the large constant also becomes iMicPos, so the completion note, which
            // needs iMicPos == 1, does not appear; otherwise at least one place is counted even
            // with no microphones.
            int nListeningPlaces = (bFreeMPosition) ? 8888888 : Math.max(1, currentRoom.microphones.size());
            // Stereo mode counts two measurements per position, so the count is halved with
            // integer division: 5 measurements give 2.
            int nMesswerteSpeaker = (stereoMode == GuidedMeasurementActivity.ChannelMode.stereo) ? (measurements.size() / 2) : measurements.size();

            // 1-based number of the current place, wrapping around: micIndex 3 with 3 places gives
            // (3 % 3) + 1 = 1, which is read as a completed round.
            int iMicPos = (bFreeMPosition) ? 8888888 : (((_m.room.micIndex % nListeningPlaces) + 1));
            PositionType behaviour = _m.room.recipe.behaviour;
            if (iMicPos == 1) {
                if (nMesswerteSpeaker >= 1) {
                    sbWords.append(AppUtils.pickStringByLanguage(
                            "Okay, this series of measurements is complete. You can now \n\n" +
                                    "\t\u2022 either start another series of measurements with newly positioned loudspeakers or listening places \n " +
                                    "\t\u2022 or view the results.\n\n",
                            "Okay, diese Messreihe ist abgeschlossen. Sie können jetzt \n\n" +
                                    "\t\u2022 entweder eine weitere Messreihe mit neu positionierten Lautsprechern oder Hörplätzen starten\n" +
                                    "\t\u2022 oder die Ergebnisse ansehen.\n\n"));
                }
            }

            // Length of the heading to make bold; 0 means no bold span, which is the case in the
            // free-positioning branch.
            int headingEnd = 0;
            if (behaviour == PositionType.Polardiag30) {
                String sUeberschrift = AppUtils.pickStringByLanguage("Microphone Positioning for this Measurement", "Mikrofon Position für diese Messung") + "\n\n";
                sbWords.append(sUeberschrift);
                headingEnd = sbWords.length();
                sbWords.append("  Hold the microphone in a XXX degree angle in front of the speaker and start the measurement.");
            } else if (behaviour == PositionType.PhaseSubwoofer) {
                String sUeberschrift = AppUtils.pickStringByLanguage("Microphone Positioning", "Mikrofon Position") + "\n\n";
                sbWords.append(sUeberschrift);
                headingEnd = sbWords.length();
                sbWords.append(AppUtils.pickStringByLanguage(
                        "Go to the listening place, hold the microphone where the listener's ears are normally and klick MEASURE.\n" +
                                "\n" +
                                "For optimizing multiple listening positions there is no magic formula. If in doubt, optimize a central place and check afterwards if the other places are ok.",
                        "Gehen Sie zum Hörplatz, halten Sie das Mikrofon dorthin, wo normalerweise die Ohren sind und klicken dann auf MESSEN.\n" +
                                "\n" +
                                "Für die Optimierung mehrerer Hörplätze gibt es kein Patentrezept. Optimieren Sie im Zweifel einem mittigen Platz und prüfen Sie danach, ob die anderen Plätze auch ok sind.\n"));
            } else if (bFreeMPosition) {
                // Ordinal of the next measurement from the count so far: 0 gives first, 1 gives
                // 2nd, 2 gives 3rd, 4 gives "5th". The option to view results is offered only once
                // at least one measurement exists.
                String msItext = "erste";
                String msIenglish = "first";
                if (nMesswerteSpeaker == 0) {
                    msItext = "erste";
                    msIenglish = "first";
                } else if (nMesswerteSpeaker == 1) {
                    msItext = "zweite";
                    msIenglish = "2nd";
                } else if (nMesswerteSpeaker == 2) {
                    msItext = "dritte";
                    msIenglish = "3rd";
                } else {
                    msItext = "" + (nMesswerteSpeaker + 1) + ".";
                    msIenglish = "" + (nMesswerteSpeaker + 1) + "th";
                }

                sbWords.append(AppUtils.pickStringByLanguage(
                        "Okay, you can now \n\n" +
                                "\t\u2022 start the " + msIenglish + " measurement \n " + ((nMesswerteSpeaker != 0) ? "\t\u2022 or view the results.\n" : "") + "\n",
                        "Okay, sie können jetzt \n\n" +
                                "\t\u2022 die " + msItext + " Messung starten\n" + ((nMesswerteSpeaker != 0) ? "\t\u2022 oder die Ergebnisse ansehen.\n" : "") + "\n"));
            } else {
                String sUeberschrift = AppUtils.pickStringByLanguage("Microphone Positioning for this Measurement", "Mikrofon Position für diese Messung") + "\n\n";
                sbWords.append(sUeberschrift);
                headingEnd = sbWords.length();

                // Ordinal of the current place: 1 to 3 are spelled out, 4 and above become e.g.
                // "4th" in English and "4." in German.
                String msIenglish = "3rd";
                if (iMicPos == 1) {
                    msIenglish = "first";
                } else if (iMicPos == 2) {
                    msIenglish = "2nd";
                } else if (iMicPos == 3) {
                    msIenglish = "3rd";
                } else {
                    msIenglish = "" + (iMicPos) + "th";
                }
                String msIdeutsch = "dritten";
                if (iMicPos == 1) {
                    msIdeutsch = "ersten";
                } else if (iMicPos == 2) {
                    msIdeutsch = "zweiten";
                } else if (iMicPos == 3) {
                    msIdeutsch = "dritten";
                } else {
                    msIdeutsch = "" + (iMicPos) + ".";
                }
                sbWords.append(AppUtils.pickStringByLanguage(
                        "Go to the " + msIenglish + " listening place, hold the microphone where the listener's ears are normally and klick MEASURE.",
                        "Gehen Sie zum " + msIdeutsch + " Hörplatz, halten Sie das Mikrofon dorthin, wo normalerweise die Ohren sind und klicken dann auf MESSEN."));
            }

            // A SpannableString lets a StyleSpan mark the heading bold; SPAN_EXCLUSIVE_EXCLUSIVE
            // keeps the style from growing onto text inserted at either edge.
            SpannableString ssWords = new SpannableString(sbWords);
            if (headingEnd != 0) {
                ssWords.setSpan(new StyleSpan(Typeface.BOLD),
                        0,                            //Start Index
                        headingEnd,                             //End Index
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            }

            return ssWords;
        } catch (Exception e) {
            // An exception, for instance from a room without a recipe, is logged instead of
            // thrown.
            Logger.logError(context, LOG_TAG, "54306 ", e);
        }

        // on error, return whatever we have got
        return new SpannableString(sbWords);
    }

    /**
     * Recomputes square bounds from the plot's current series, with no bubble series to include,
     * then redraws.
     */
    public static void refreshPlot(Activity context, XYPlot plot, int layoutWidth, int layoutHeight) {
        updateBounds(context, plot, true, true, null);
        plot.redraw();
    }

    /**
     * Makes the next getAllRooms or getRoomMap reread the room directory and the next defaultRooms
     * build new placeholders; rooms already handed out keep their state.
     */
    public static synchronized void clearCache() {
        cachedRooms = null;
        roomsByName = null;
        roomCache.clear();
    }

    /**
     * Fills both caches once. Each room's index becomes its position in the order readRooms
     * returns them, and that index as a string is its key in roomsByName. It takes no lock itself;
     * both callers shown are synchronized.
     */
    private static void loadRooms(Activity context) {
        if (cachedRooms == null) {
            cachedRooms = new ArrayList<>();
            roomsByName = new LinkedHashMap<>();
            List<Room> rooms = Room.readRooms(context);
            for (int i = 0; i < rooms.size(); ++i) {
                Room _r = rooms.get(i);
                _r.index = i;
                cachedRooms.add(_r);
                roomsByName.put("" + _r.index, _r);
            }

        }
    }

    /**
     * Lists the room directory through Logger.listFiles and reads each listed file into a new
     * Room. readFromFile logs its own errors, so one unreadable file still yields a (partly empty)
     * room and the loop goes on; an exception in the listing itself is logged and the rooms read
     * so far are returned.
     */
    public static Vector<Room> readRooms(Activity context) {
        Vector<Room> roomList = new Vector<>();
        try {
            Vector<String> fileList = Logger.listFiles(context, DIRECTORY_NAME, Logger.SortOrder.SORT_ABCD, 2);
            for (int i = 0; i < fileList.size(); i++) {
                // init room
                Room room = new Room(DIRECTORY_NAME, fileList.get(i));
                room.readFromFile(context);
                roomList.add(room);
            }
        } catch (Exception e) {
            Logger.logError(context, LOG_TAG, "46674 ", e);
        }
        return roomList;
    }

    /**
     * Sets one room-level field from an attribute of the room element; unknown names are ignored.
     * A non-numeric xmax, ymax, hmax or sortorder throws NumberFormatException through parseRoom,
     * which readFromFile catches and logs.
     */
    private void applyAttribute(String attrName, String value) {
        if (attrName.equals("microphone_name")) {
            this.microphoneName = value;
        } else if (attrName.equals("calibration_filename")) {
            this.calibrationFile = value;
        } else if (attrName.equals("device_correction_filename")) {
            this.deviceCorrectionFile = value;
        } else if (attrName.equals("xmax")) {
            this.maxX = Integer.parseInt(value);
        } else if (attrName.equals("ymax")) {
            this.maxY = Integer.parseInt(value);
        } else if (attrName.equals("hmax")) {
            this.maxH = Integer.parseInt(value);
        } else if (attrName.equals("sortorder")) {
            this.sortOrder = Integer.parseInt(value);
        } else if (attrName.equals("name")) {
            this.name = value;
        }
    }


    /**
     * Groups the measurements by the position of their current microphone.
     */
    public static LinkedHashMap<String, Vector<Measurement>> groupByMicConfig(Activity context, Vector<Measurement> _vm) {
        // The key is "_x<X>y<Y>h<H>" from the current microphone in mm, e.g. "_x1500y2000h1200".
        // LinkedHashMap keeps the groups in order of first appearance, and currentMicrophone may
        // add a default microphone to a room that has none.
        LinkedHashMap<String, Vector<Measurement>> configs = new LinkedHashMap<>();
        for (Measurement _m : _vm) {
            Room room = _m.room;
            StringBuffer sbName = new StringBuffer();
            MicrophoneConfig _mpp = room.currentMicrophone(context);
            sbName.append("_x" + _mpp.posX + "y" + _mpp.posY + "h" + _mpp.posH);

            Vector<Measurement> vmOfThisGroup = configs.get(sbName.toString());
            if (vmOfThisGroup == null) {
                Logger.debug(context, LOG_TAG, "micConfiguration NEUER KEY: " + sbName.toString());
                vmOfThisGroup = new Vector<Measurement>();
                configs.put(sbName.toString(), vmOfThisGroup);
            }
            vmOfThisGroup.add(_m);
        }
        return configs;
    }

    /**
     * Groups measurements whose rooms list the same speakers at the same coordinates in the same
     * order. The key joins "_<id>:x..y..h.." per speaker, so the same speakers in another order
     * form a separate group, and alpha plays no part in the key.
     */
    public static LinkedHashMap<String, Vector<Measurement>> groupBySpeakerConfig(Activity context, Vector<Measurement> _vm) {
        LinkedHashMap<String, Vector<Measurement>> configs = new LinkedHashMap<>();
        for (Measurement _m : _vm) {
            Room room = _m.room;
            StringBuffer sbName = new StringBuffer();
            for (SpeakerConfig sp1 : room.speakers) {
                sbName.append("_" + sp1.channelId + ":" + "x" + sp1.posX + "y" + sp1.posY + "h" + sp1.posH);
            }
            Vector<Measurement> vmOfThisGroup = configs.get(sbName.toString());
            if (vmOfThisGroup == null) {
                Logger.debug(context, LOG_TAG, "speakerConfigurations NEUER KEY: " + sbName.toString());
                vmOfThisGroup = new Vector<Measurement>();
                configs.put(sbName.toString(), vmOfThisGroup);
            }
            vmOfThisGroup.add(_m);
        }
        return configs;
    }


    /**
     * Makes the bounds usable (width and depth above 500 mm, height above 0, else 4000, 4000 and
     * 3000), then appends two subwoofers centred in x, 500 mm from the front and back walls, at
     * 1200 mm height. Example: maxX 5000 and maxY 6000 give Sub1 at (2500, 500) and Sub2 at (2500,
     * 5500). It appends without clearing, so getAllRooms clears the speakers before calling it.
     */
    private static void setupSubwooferLayout(Room room) {
        if ((room.maxX != -24680) && (room.maxX > 500)) {

        } else {
            room.maxX = 4000;
        }
        if ((room.maxY != -24680) && (room.maxY > 500)) {

        } else {
            room.maxY = 4000;
        }
        if ((room.maxH != -24680) && (room.maxH > 0)) {

        } else {
            room.maxH = 3000;
        }

        int mitteRaum = room.maxX / 2;
        SpeakerConfig sp1 = new SpeakerConfig('1');
        sp1.width = 500;
        sp1.volume = 1.0;
        sp1.posX = mitteRaum;
        sp1.posY = 500;
        sp1.posH = 1200;
        sp1.channelName = "Sub1";


        SpeakerConfig sp2 = new SpeakerConfig('2');
        sp2.width = 500;
        sp2.volume = 1.0;
        sp2.posX = mitteRaum;
        sp2.posY = room.maxY - 500;
        sp2.posH = 1200;


        sp2.channelName = "Sub2";
        room.speakers.add(sp1);
        room.speakers.add(sp2);

    }

    /**
     * Appends a point for pr to an existing bubble series and redraws. Speakers use a fixed size
     * constant and a depth of 0.5; other positions use iMHoehe + 10 for both. iMHoehe increments
     * on each call, speakers included. Exceptions are logged.
     */
    public static void addBubble(Activity context, XYPlot plot, Position pr, BubbleSeries toBeCorrectedSeries, String txt) {
        try {
            // Exact class comparison: a subclass of SpeakerConfig would be drawn as a non-speaker
            // bubble.
            boolean bSpeaker = pr.getClass().equals(SpeakerConfig.class);
            float fScale = bSpeaker ? BubbleSeries.SPEAKER_WITH_WAVES : (iMHoehe + 10);
            float fMHoehe = bSpeaker ? 0.5f : (iMHoehe + 10);
            BubbleSeries.XYZT point = new BubbleSeries.XYZT(pr.xInMeters(), pr.yForBubble(), fMHoehe, fScale, 0, AppUtils.orEmpty(txt));
            toBeCorrectedSeries.getVals().add(point);

            iMHoehe++;

            plot.redraw();
        } catch (Exception e) {
            Logger.logError(context, LOG_TAG, "54034 ", e);
        }
    }

    /**
     * Creates and registers a one-point yellow bubble series at newPosition converted from mm to
     * metres, with size 2, black labels and the position name as title (empty when null); the
     * renderer's scale mode is set before the series is added. Example: posX 2500 plots at x =
     * 2.5.
     */
    public static BubbleSeries addBubbleSeries(XYPlot plot, Position newPosition, int iZmax, BubbleRenderer.BubbleScaleMode drawStyle, String txt) {
        BubbleSeries series = new BubbleSeries(
                new ArrayList<Number>(Collections.singletonList(newPosition.posX / 1000.0)),
                new ArrayList<Number>(Collections.singletonList(newPosition.posY / 1000.0)),
                new ArrayList<Number>(Collections.singletonList(2)),
                AppUtils.orEmpty(newPosition.positionName), txt);

        BubbleFormatter bf = new BubbleFormatter(iZmax, Color.YELLOW);
        bf.setPointLabelFormatter(new PointLabelFormatter(Color.BLACK));

        bf.doGetRendererInstance(plot).setBubbleScaleMode(drawStyle);
        plot.addSeries(series, bf);
        return series;
    }


    /**
     * Adds an empty blue bubble series for addBubble to fill later; a null or empty title hides
     * its legend icon.
     */
    public static BubbleSeries createEmptySeries(XYPlot plot, String seriesTitle, int iZmax, BubbleRenderer.BubbleScaleMode drawStyle, String idTag) {
        // create an empty series and add it to the plot
        BubbleSeries toBeCorrectedSeries = new BubbleSeries(new ArrayList<>(Collections.emptyList()), new ArrayList<>(Collections.emptyList()), new ArrayList<>(Collections.emptyList()), AppUtils.orEmpty(seriesTitle), idTag);
        BubbleFormatter bfSpeaker = new BubbleFormatter(iZmax, Color.BLUE);

        boolean legendIconEnabled = seriesTitle != null && seriesTitle.length() > 0;
        bfSpeaker.setLegendIconEnabled(legendIconEnabled);
        bfSpeaker.setPointLabelFormatter(new PointLabelFormatter(Color.BLACK));
        bfSpeaker.doGetRendererInstance(plot).setBubbleScaleMode(drawStyle);
        plot.addSeries(toBeCorrectedSeries, bfSpeaker);
        return toBeCorrectedSeries;
    }

    /**
     * Draws a cross with 0.3 m arms at positionGiven, first removing the previous "CROSS" series
     * so one marker remains. The centre point, index 2 of createCrossSeries, is labelled with both
     * coordinates in metres, e.g. (1500, 2250) mm gives "1.50, 2.25". The label is formatted at
     * draw time from positionGiven, while the cross points are fixed here, so moving that object
     * later changes the text but not the lines.
     */
    public static void addCrossMarker(XYPlot plot, Position positionGiven) {
        PlotExtras.removeSeries(plot, "CROSS");
        FixedSizeEditableXYSeries crossSeries = createCrossSeries(positionGiven, 0.3);
        crossSeries.setTag("CROSS");
        int crossColor = Color.LTGRAY;
        PointLabelFormatter pointLabeler2 = new PointLabelFormatter();
        pointLabeler2.getTextPaint().setTextSize(70);
        pointLabeler2.getTextPaint().setColor(crossColor);


        LineAndPointFormatter cursorLineFormatter = new LineAndPointFormatter(crossColor, null, null, pointLabeler2);
        PointLabeler pointLabeler = new PointLabeler<FixedSizeEditableXYSeries>() {
            public String getLabel(FixedSizeEditableXYSeries series, int index) {
                String sText = String.format(Locale.ENGLISH, "%.2f", positionGiven.xInMeters()) + ", " + String.format(Locale.ENGLISH, "%.2f", positionGiven.yInMeters());
                return (index != 2) ? "" : sText;
            }
        };

        cursorLineFormatter.setLegendIconEnabled(false);
        cursorLineFormatter.setPointLabeler(pointLabeler);
        plot.addSeries(crossSeries, cursorLineFormatter);
    }

    /**
     * Draws a cross with 0.15 m arms and txtGiven at its centre. Unlike addCrossMarker it sets no
     * tag and removes nothing, so each call adds another cross.
     */
    public static void addTextLabel(XYPlot plot, Position positionGiven, final String txtGiven) {
        FixedSizeEditableXYSeries crossSeries = createCrossSeries(positionGiven, 0.15);


        int crossColor = Color.LTGRAY;
        PointLabelFormatter pointLabeler2 = new PointLabelFormatter();
        pointLabeler2.getTextPaint().setTextSize(70);
        pointLabeler2.getTextPaint().setColor(crossColor);


        LineAndPointFormatter cursorLineFormatter = new LineAndPointFormatter(crossColor, null, null, pointLabeler2);
        PointLabeler pointLabeler = new PointLabeler<FixedSizeEditableXYSeries>() {
            public String getLabel(FixedSizeEditableXYSeries series, int index) {
                return (index != 2) ? "" : txtGiven;
            }
        };

        cursorLineFormatter.setLegendIconEnabled(false);
        cursorLineFormatter.setPointLabeler(pointLabeler);
        plot.addSeries(crossSeries, cursorLineFormatter);
    }

    /**
     * Applies the same bound defaults as setupSubwooferLayout, then appends Left and Right 500 mm
     * in from the side walls and 500 mm from the maxY wall at 1200 mm height; Left gets volume 1.0
     * and Right 0.0. Example: a 4000 x 4000 room gives L at (500, 3500) and R at (3500, 3500).
     */
    private static void setupStereoLayout(Room room) {
        if ((room.maxX != -24680) && (room.maxX > 500)) {

        } else {
            room.maxX = 4000;
        }
        if ((room.maxY != -24680) && (room.maxY > 500)) {

        } else {
            room.maxY = 4000;
        }
        if ((room.maxH != -24680) && (room.maxH > 0)) {

        } else {
            room.maxH = 3000;
        }


        int marginX = 500;

        SpeakerConfig sp1 = new SpeakerConfig('L');
        sp1.width = 500;
        sp1.volume = 1.0;
        sp1.posX = marginX;
        sp1.posY = room.maxY - marginX;
        sp1.posH = 1200;
        sp1.channelName = "Left";

        SpeakerConfig sp2 = new SpeakerConfig('R');
        sp2.width = 500;
        sp2.volume = 0.0;
        sp2.posX = room.maxX - marginX;
        sp2.posY = room.maxY - marginX;
        sp2.posH = 1200;
        sp2.channelName = "Right";


        room.speakers.add(sp1);
        room.speakers.add(sp2);

    }

    /**
     * @param context
     * @param plot
     * @param hasSpeakerDiagram true to use the same scale and the same upper bound on both axes
     * @param b2D               true to take the upper bounds from the plotted values
     */
    public static void updateBounds(Activity context, XYPlot plot, boolean hasSpeakerDiagram, boolean b2D, BubbleSeries polardiagramOrSpl) {
        // Both axes go to AUTO before calculateMinMaxVals so the bounds read next come from the
        // data, not from earlier fixed limits. The axes are then fixed from 0 with a grid step
        // chosen by size: up to 1 gives 0.2, up to 5 gives 0.5, above that 1. Example: data up to
        // x 3.2 and y 2.1 gives maxX round(3.7) = 4, maxY round(2.6) = 3, maxBound 4, then
        // round(4.5) = 5 and a 0.5 step.
        plot.setDomainBoundaries(0, 0, BoundaryMode.AUTO);
        plot.setRangeBoundaries(0, 0, BoundaryMode.AUTO);
        plot.calculateMinMaxVals();

        int maxX = b2D ? ((int) (Math.round(plot.getBounds().getMaxX().doubleValue() + 0.5))) : 1;
        int maxY = b2D ? ((int) (Math.round(plot.getBounds().getMaxY().doubleValue() + 0.5))) : 1;
        // Without b2D the maxima are 1 and the range top is 3.
        double maxRangeValue = b2D ? plot.getBounds().getMaxY().doubleValue() : 3;

        double maxBound = Math.max(maxX, maxY);

        // Widens the bound so each rotated bubble fits: its centre plus the larger projection of
        // its two diameters, checked once along x and once along y. Example: centre (2, 1), Z = Z2
        // = 1, alpha 0 gives an x extent of 3 and a y extent of 2.
        if (polardiagramOrSpl != null) {
            for (int i = 0; i < polardiagramOrSpl.size(); i++) {
                double midPointX = polardiagramOrSpl.getX(i).doubleValue();
                double midPointY = polardiagramOrSpl.getY(i).doubleValue();
                double diaX = polardiagramOrSpl.getZ(i).doubleValue();
                double diaY = polardiagramOrSpl.getZ2(i).doubleValue();
                double alphaIn360 = polardiagramOrSpl.getAlpha(i).doubleValue();
                double alphaRad = Math.toRadians(alphaIn360);

                double v = Math.max(Math.abs(Math.sin(alphaRad) * diaX), Math.abs(Math.cos(alphaRad) * diaY));
                maxBound = Math.max(maxBound, midPointX + v);
                double v2 = Math.max(Math.abs(diaX * Math.cos(alphaRad)), Math.abs(diaY * Math.sin(alphaRad)));
                maxBound = Math.max(maxBound, midPointY + v2);
            }
        }

        // Rounds up with a margin: 5.2 becomes round(5.7) = 6, and a whole 5 becomes round(5.5) =
        // 6.
        maxBound = Math.round(maxBound + 0.5);
        double stepDomain = (maxBound <= 1) ? 0.2 : ((maxBound <= 5) ? 0.5 : 1);
        plot.setRangeStep(StepMode.INCREMENT_BY_VAL, stepDomain);
        plot.setDomainStep(StepMode.INCREMENT_BY_VAL, stepDomain);

        // Speaker diagrams get a square 0..maxBound on both axes with equal scale; otherwise y
        // runs to the data maximum, or 3 without b2D.
        if (hasSpeakerDiagram) {
            PlotExtras.setSameScale(plot, true);
            plot.setDomainBoundaries(0, maxBound, BoundaryMode.FIXED);
            plot.setRangeBoundaries(0, maxBound, BoundaryMode.FIXED);
        } else {
            plot.setDomainBoundaries(0, maxBound, BoundaryMode.FIXED);
            plot.setRangeBoundaries(0, maxRangeValue, BoundaryMode.FIXED);
        }
    }


    /**
     * Draws the microphone in side view at x = fXcoord: a three-point vertical line from 0 to the
     * height in metres, labelled at its midpoint with the height, plus a "Mic" bubble at the top.
     * The MIC_V and MIC_BS tags let the next call remove the previous pair, so dragging redraws
     * instead of stacking. Example: posH 1200 gives points at 0, 0.6 and 1.2 and the label "1.20".
     */
    private static void drawMicVolume(XYPlot plot, MicrophoneConfig _mpp, double fXcoord) {
        int cDarkGray = Color.DKGRAY;
        PlotExtras.removeSeries(plot, "MIC_V");
        FixedSizeEditableXYSeries lineSeries = new FixedSizeEditableXYSeries(null, 3);
        lineSeries.setTag("MIC_V");
        lineSeries.setX(fXcoord, 0);
        lineSeries.setY(0, 0);

        lineSeries.setX(fXcoord, 1);
        lineSeries.setY(_mpp.posH / 2000.0, 1);

        lineSeries.setX(fXcoord, 2);
        lineSeries.setY(_mpp.posH / 1000.0, 2);

        String sMidText = String.format(Locale.ENGLISH, "%.2f", _mpp.posH / 1000.0);
        PointLabeler pointLabeler = new PointLabeler<XYSeries>() {
            public String getLabel(XYSeries series, int index) {
                return (index == 1) ? sMidText : "";
            }
        };
        PointLabelFormatter pointLabeler2 = new PointLabelFormatter();
        pointLabeler2.getTextPaint().setTextSize(70);
        pointLabeler2.getTextPaint().setColor(cDarkGray);

        LineAndPointFormatter lineFormatterSpeakerVolume = new LineAndPointFormatter(cDarkGray, null, null, pointLabeler2);
        lineFormatterSpeakerVolume.setLegendIconEnabled(false);
        lineFormatterSpeakerVolume.setPointLabeler(pointLabeler);
        plot.addSeries(lineSeries, lineFormatterSpeakerVolume);

        PlotExtras.removeSeries(plot, "MIC_BS");
        BubbleSeries toBeCorrectedSeries = new BubbleSeries(new ArrayList<Number>(Collections.singletonList(fXcoord)), new ArrayList<Number>(Collections.singletonList(_mpp.posH / 1000.0)), new ArrayList<Number>(Collections.singletonList(5)), AppUtils.orEmpty("Mic"), "MIC_BS");
        BubbleFormatter bfMic = new BubbleFormatter(cDarkGray, Color.BLUE);
        bfMic.setLegendIconEnabled(false);
        bfMic.setPointLabelFormatter(new PointLabelFormatter(Color.BLACK));
        bfMic.doGetRendererInstance(plot).setBubbleScaleMode(BubbleRenderer.BubbleScaleMode.LINNEAR_Z_0_100);
        plot.addSeries(toBeCorrectedSeries, bfMic);

    }


    /**
     * Draws a speaker in side view at x = fXcoord as an eight-point path: a stem from 0 to the box
     * bottom, labelled at its midpoint with the centre height, then a box 0.4 m wide from bottom
     * to top and back to the stem. Bottom and top are posH minus and plus width/2. The tag
     * includes the channel id, so each speaker replaces only its own previous shape. Example: posH
     * 1200 and width 500 give bottom 0.95 m, top 1.45 m, stem midpoint 0.475 m and the label
     * "1.20".
     */
    private static void drawSpeakerVolume(XYPlot plot, SpeakerConfig _sc, double fXcoord) {
        int colorHorn = Color.DKGRAY;
        PlotExtras.removeSeries(plot, "SPEAKER_V_" + _sc.channelId);
        FixedSizeEditableXYSeries seriesHornVolume = new FixedSizeEditableXYSeries(null, 8);
        seriesHornVolume.setTag("SPEAKER_V_" + _sc.channelId);
        // The int cast truncates: posH 1200 with width 401 gives a top of 1400, not 1400.5.
        int aTop = (int) (_sc.posH + (_sc.width / 2.0));
        seriesHornVolume.setX(fXcoord, 0);
        seriesHornVolume.setY(0, 0);

        seriesHornVolume.setX(fXcoord, 1);

        seriesHornVolume.setY((int) (_sc.posH - (_sc.width / 2.0)) / 2000.0, 1);

        seriesHornVolume.setX(fXcoord, 2);
        seriesHornVolume.setY((int) (_sc.posH - (_sc.width / 2.0)) / 1000.0, 2);


        seriesHornVolume.setX(fXcoord - 0.2, 3);
        seriesHornVolume.setY((int) (_sc.posH - (_sc.width / 2.0)) / 1000.0, 3);

        seriesHornVolume.setX(fXcoord - 0.2, 4);
        seriesHornVolume.setY(aTop / 1000.0, 4);

        seriesHornVolume.setX(fXcoord + 0.2, 5);
        seriesHornVolume.setY(aTop / 1000.0, 5);

        seriesHornVolume.setX(fXcoord + 0.2, 6);
        seriesHornVolume.setY((int) (_sc.posH - (_sc.width / 2.0)) / 1000.0, 6);

        seriesHornVolume.setX(fXcoord, 7);
        seriesHornVolume.setY((int) (_sc.posH - (_sc.width / 2.0)) / 1000.0, 7);
        String sMidText = String.format(Locale.ENGLISH, "%.2f", (_sc.posH / 1000.0));
        PointLabeler pointLabeler = new PointLabeler<XYSeries>() {
            public String getLabel(XYSeries series, int index) {
                return (index == 1) ? sMidText : "";
            }
        };
        PointLabelFormatter pointLabeler2 = new PointLabelFormatter();
        pointLabeler2.getTextPaint().setTextSize(70);
        pointLabeler2.getTextPaint().setColor(colorHorn);

        LineAndPointFormatter lineFormatterSpeakerVolume = new LineAndPointFormatter(colorHorn, null, null, pointLabeler2);
        lineFormatterSpeakerVolume.setLegendIconEnabled(false);

        // A separate light-gray line paint, 6 px wide, replaces the formatter's line paint, while
        // labels stay dark gray.
        Paint linePaint = new Paint();
        linePaint.setColor(Color.LTGRAY);
        linePaint.setStrokeWidth(6);
        lineFormatterSpeakerVolume.setLinePaint(linePaint);

        lineFormatterSpeakerVolume.setPointLabeler(pointLabeler);
        plot.addSeries(seriesHornVolume, lineFormatterSpeakerVolume);
    }


    /**
     * Places txtGiven at one point whose line colour is transparent, so only the label shows; the
     * idTag replaces an earlier label with the same tag. Text size 40 is smaller than the 70 used
     * by the other labels here.
     */
    private static void drawTextLabel(XYPlot plot, final String txtGiven, double fxGiven, double fYgiven, String idTag) {
        PlotExtras.removeSeries(plot, idTag);
        FixedSizeEditableXYSeries seriesStereoHilfe1 = new FixedSizeEditableXYSeries(null, 1);
        seriesStereoHilfe1.setTag(idTag);
        seriesStereoHilfe1.setX(fxGiven, 0);
        seriesStereoHilfe1.setY(fYgiven, 0);

        PointLabeler pointLabeler = new PointLabeler<XYSeries>() {
            public String getLabel(XYSeries series, int index) {
                return (index == 0) ? txtGiven : "";
            }
        };
        PointLabelFormatter pointLabeler2 = new PointLabelFormatter();
        pointLabeler2.getTextPaint().setTextSize(40);
        pointLabeler2.getTextPaint().setColor(Color.DKGRAY);

        LineAndPointFormatter lineFormatterSpeakerVolume = new LineAndPointFormatter(Color.TRANSPARENT, null, null, pointLabeler2);
        lineFormatterSpeakerVolume.setLegendIconEnabled(false);
        lineFormatterSpeakerVolume.setPointLabeler(pointLabeler);
        plot.addSeries(seriesStereoHilfe1, lineFormatterSpeakerVolume);
    }


    /**
     * Five points converted from mm to metres: left end, right end, centre, top end, bottom end.
     * Drawn as a line this runs across, back to the centre, then up and down. dMarkGroesse is the
     * arm length in metres, and callers label index 2, the centre.
     */
    private static FixedSizeEditableXYSeries createCrossSeries(Position positionGiven, double dMarkGroesse) {
        FixedSizeEditableXYSeries crossSeries = new FixedSizeEditableXYSeries(null, 5);
        crossSeries.setX(positionGiven.xInMeters() - dMarkGroesse, 0);
        crossSeries.setY(positionGiven.yInMeters(), 0);

        crossSeries.setX(positionGiven.xInMeters() + dMarkGroesse, 1);
        crossSeries.setY(positionGiven.yInMeters(), 1);

        crossSeries.setX(positionGiven.xInMeters(), 2);
        crossSeries.setY(positionGiven.yInMeters(), 2);

        crossSeries.setX(positionGiven.xInMeters(), 3);
        crossSeries.setY(positionGiven.yInMeters() + dMarkGroesse, 3);

        crossSeries.setX(positionGiven.xInMeters(), 4);
        crossSeries.setY(positionGiven.yInMeters() - dMarkGroesse, 4);

        return crossSeries;
    }

    /**
     * Largest pairwise distance in mm over all pairs of measurements, or -1 with fewer than two.
     * With bNichtPrimarySpeaker it compares the speakerChar speaker positions of pairs in which
     * both measurements are on channel speakerChar and both rooms have that speaker; otherwise the
     * current microphones of every pair. distanceTo truncates to whole mm.
     */
    public static double maxDistance(boolean bNichtPrimarySpeaker, char speakerChar, Activity context, Vector<Measurement> measurements) {
        double maxDistanceMm = -1;
        for (int i = 0; i < measurements.size(); i++) {
            for (int j = 0; j < i; j++) {
                Room room1 = measurements.get(i).room;
                Room room2 = measurements.get(j).room;
                if (bNichtPrimarySpeaker) {
                    if ((room1.findSpeaker(speakerChar, false) == null) || (room2.findSpeaker(speakerChar, false) == null)) {

                    } else if ((measurements.get(i).channel == speakerChar) && (measurements.get(j).channel == speakerChar)) {
                        maxDistanceMm = Math.max(maxDistanceMm, room1.findSpeaker(speakerChar, false).distanceTo(room2.findSpeaker(speakerChar, false)));
                    }
                } else {
                    maxDistanceMm = Math.max(maxDistanceMm, room1.currentMicrophone(context).distanceTo(room2.currentMicrophone(context)));
                }
            }
        }
        return maxDistanceMm;
    }

    /**
     * Returns the first speaker with that channel id. With none found it returns null unless
     * bereichErzwingen is true, in which case a new SpeakerConfig with unset coordinates is
     * appended and returned, growing the list.
     */
    public SpeakerConfig findSpeaker(char cNextChannel, boolean bereichErzwingen) {
        for (int i = 0; i < speakers.size(); i++) {
            if (cNextChannel == speakers.get(i).channelId) {
                return speakers.get(i);
            }
        }
        if (!bereichErzwingen) {
            return null;
        }
        SpeakerConfig _spr = new SpeakerConfig(cNextChannel);
        speakers.add(_spr);
        return _spr;

    }


    /**
     * Builds HTML text (&#160; and <br/>). Coordinates and distances are shown in cm, e.g. posX
     * 1234 mm becomes "123".
     */
    public String describe(Activity context, int mode) {
        // The mode decides the content: a heading or microphone line first, then per speaker in
        // list order one entry, and for the pair modes one entry per pair i < j, so n speakers
        // give n(n-1)/2 pairs. Entries after the first are separated by " | ". Example for
        // MODE_PAIR_DISTANCES with L at (500, 3500, 1200) and R at (3500, 3500, 1200): "300".
        // currentMicrophone may add a default microphone.
        StringBuffer sb = new StringBuffer();

        MicrophoneConfig mpr = currentMicrophone(context);
        if (mode == MODE_POSITIONS) {
            sb.append(AppUtils.pickStringByLanguage("Positions", "Positionen") + " (x,&#160;y,&#160;h)");
        } else if (mode == MODE_MIC_COORDS) {

            sb.append(String.format(Locale.ENGLISH, "Mic: (%.0f,&#160;%.0f,&#160;%.0f)<br/>",
                    mpr.posX / 10.0, mpr.posY / 10.0, mpr.posH / 10.0));

        }


        for (int i = 0; i < speakers.size(); i++) {
            SpeakerConfig spr1 = speakers.get(i);
            if (mode == MODE_MIC_NAMES) {
                sb.append(((sb.length() > 0) ? " | " : "") + "Mic - " + spr1.channelId);
            } else if (mode == MODE_MIC_DISTANCES) {
                double distanceTomm = Math.sqrt(AppUtils.square(spr1.posX - mpr.posX) + AppUtils.square(spr1.posY - mpr.posY) + AppUtils.square(spr1.posH - mpr.posH));
                sb.append(((sb.length() > 0) ? " | " : "") + String.format(Locale.ENGLISH, "%.0f", distanceTomm / 10.0));
            } else if (mode == MODE_SPEAKER_COORDS) {
                sb.append(" " + spr1.channelId + ": ");
                // A zero alpha is left out of the coordinate line.
                String sAlpha = (spr1.alpha == 0) ? "" : String.format(Locale.ENGLISH, "&#160;&alpha;=%.0f ", spr1.alpha * 1.0);
                sb.append(String.format(Locale.ENGLISH, "(%.0f,&#160;%.0f,&#160;%.0f)" + sAlpha + "<br/>", spr1.posX / 10.0, spr1.posY / 10.0, spr1.posH / 10.0));

            }
            for (int j = i + 1; j < speakers.size(); j++) {
                SpeakerConfig spr2 = speakers.get(j);
                if (mode == MODE_SPEAKER_PAIRS) {
                    sb.append(((sb.length() > 0) ? " | " : "") + spr1.channelId + " - " + spr2.channelId + " ");
                } else if (mode == MODE_PAIR_DISTANCES) {
                    double distanceTomm = Math.sqrt(AppUtils.square(spr1.posX - spr2.posX) + AppUtils.square(spr1.posY - spr2.posY) + AppUtils.square(spr1.posH - spr2.posH));
                    sb.append(((sb.length() > 0) ? " | " : "") + String.format(Locale.ENGLISH, "%.0f", distanceTomm / 10.0));
                }
            }
        }
        return sb.toString();
    }

    /**
     * A curve is usable with at least two frequencies and as many levels. Files are loaded only
     * when the curve is not usable yet and at least one file name is set; the check is repeated
     * afterwards, so a failed or out-of-order load returns false.
     */
    public boolean ensureCalibration(Context context) {
        boolean retVal = calibFrequencies != null && calibLevels != null && calibFrequencies.length >= 2 && calibLevels.length == calibFrequencies.length;
        if ((deviceCorrectionFile != null || calibrationFile != null) && !retVal) {
            loadCalibrationFiles(context, calibrationFile, deviceCorrectionFile);
        }
        retVal = calibFrequencies != null && calibLevels != null && calibFrequencies.length >= 2 && calibLevels.length == calibFrequencies.length;
        return retVal;
    }

    public boolean isSamePosition(Activity context, Room _r, boolean bIncludePhoneMic, boolean bIncludeSpeakers) {
        if (bIncludePhoneMic) {
            Position mine = currentMicrophone(context);
            Position theirs = _r.currentMicrophone(context);
            if ((theirs.samePositionAs(mine) == false) && !((mine.posX == 0) && (mine.posY == 0) && (mine.posH == 0))) {
                return false;
            }
        }
        if (bIncludeSpeakers) {
            if (this.speakers.size() != _r.speakers.size()) {
                return false;
            } else {
                for (int i = 0; i < this.speakers.size(); i++) {
                    if ((this.speakers.get(i).posX != _r.speakers.get(i).posX) || (this.speakers.get(i).posY != _r.speakers.get(i).posY)
                            || (this.speakers.get(i).posH != _r.speakers.get(i).posH) || (this.speakers.get(i).alpha != _r.speakers.get(i).alpha)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * @param context
     * @param mic     may be null - then the microphone will be ignored
     * @param speaker may be null - then the speakers will be ignored
     */
    public void loadCalibrationFiles(Context context, String mic, String speaker) {
        // Both names refer to the "microphones" directory. If both files parse as valid, their
        // levels are added on a merged frequency grid; otherwise the valid one is used alone.
        // Levels are shifted so the maximum becomes 0 dB, e.g. with a +3 dB peak a +1 dB point
        // becomes -2. If neither is valid, the existing arrays are kept.
        try {
            CalibrationData speakerCalib = new CalibrationData();
            CalibrationData micCalib = new CalibrationData();
            // A name without an existing file leaves that CalibrationData empty and so invalid.
            if (mic != null) {
                File _f = WavWriter.getFile(context, "microphones", mic);
                if (_f.exists()) {
                    String content = Logger.readFile(context, "microphones", mic);
                    micCalib.parseText(content);
                }
            }
            if (speaker != null) {
                File _f = WavWriter.getFile(context, "microphones", speaker);
                if (_f.exists()) {
                    String content = Logger.readFile(context, "microphones", speaker);
                    speakerCalib.parseText(content);
                }
            }


            Vector<Double> newFreqs = new Vector<>();
            Vector<Double> newLevels = new Vector<>();
            double dNormalization = -999;

            if (speakerCalib.isValid() && micCalib.isValid()) {
                newFreqs = CalibrationData.interpolate(micCalib.frequencies, speakerCalib.frequencies);
                // interpolateLevel returns the end level outside a curve's range, so a frequency
                // covered by only one curve gets the other curve's edge level added.
                for (double df : newFreqs) {
                    double level = speakerCalib.interpolateLevel(context, df) + micCalib.interpolateLevel(context, df);
                    dNormalization = Math.max(level, dNormalization);
                    newLevels.add(level);
                }
            } else if (speakerCalib.isValid()) {
                dNormalization = speakerCalib.maxLevel;
                newFreqs = speakerCalib.frequencies;
                newLevels = speakerCalib.levels;
            } else if (micCalib.isValid()) {
                dNormalization = micCalib.maxLevel;
                newFreqs = micCalib.frequencies;
                newLevels = micCalib.levels;
            }

            if (newFreqs.size() > 0) {
                calibFrequencies = new double[newFreqs.size()];
                calibLevels = new double[newFreqs.size()];
                for (int i = 0; i < calibLevels.length; i++) {
                    calibFrequencies[i] = newFreqs.get(i);
                    calibLevels[i] = newLevels.get(i) - dNormalization;
                    // Frequencies must strictly ascend; a repeat or drop discards both arrays, so
                    // ensureCalibration then returns false.
                    if (i > 0 && calibFrequencies[i] <= calibFrequencies[i - 1]) {
                        Logger.logError(context, LOG_TAG, "46358 wrong order in calibration file fCalibration[" + (i - 1) + "]=" + calibFrequencies[i - 1] + " fCalibration[" + i + "]=" + calibFrequencies[i], null);
                        calibFrequencies = null;
                        calibLevels = null;
                        return;
                    }
                }
            }

        } catch (Exception e) {
            Logger.logError(context, LOG_TAG, "38743 ", e);
        }
    }


    /**
     * Reads this.fileName from the room directory as a flat name/value stream and passes a room
     * element's entries to parseRoom. The room START_TAG is buffered because bActive is set before
     * the add at the end of the loop; the END_TAG is added explicitly because bActive is cleared
     * before that add. Errors are logged with chainPoint to show how far reading got.
     */
    public void readFromFile(Activity context) {
        StringBuffer chainPoint = new StringBuffer("readFromDIRECTORY_ROOMS...");
        try {
            Vector<NameValue> content = new Vector<>();
            Logger.readXml(context, DIRECTORY_NAME, this.fileName, content, true);
            chainPoint.append(" content.size=" + content.size());
            boolean bActive = false;
            Vector<NameValue> dataBuffer = new Vector<>();
            for (int i = 0; i < content.size(); i++) {
                NameValue nv = content.get(i);
                if (nv.name.equals("START_TAG")) {
                    if (nv.value.equals("room")) {
                        bActive = true;
                    }
                } else if (nv.name.equals("END_TAG")) {
                    if (nv.value.equals("room")) {
                        dataBuffer.add(nv);
                        parseRoom(context, dataBuffer);
                        bActive = false;
                    }
                }
                if (bActive == true) {
                    dataBuffer.add(nv);
                }
            }
        } catch (Exception e) {
            Logger.logError(context, LOG_TAG, "46636 " + chainPoint, e);
        }
    }

    /**
     * Works as a state machine: the current element (room 1, microphone 2, speaker 3,
     * recipe_position_mode 4) decides where each attribute entry goes. Speakers and microphones
     * are reset first, so the stream replaces them; room attributes and the recipe change only
     * when present. An unknown tag is logged and leaves the state unchanged.
     */
    public void parseRoom(Context context, Vector<NameValue> content) {
        int bActive = 0;
        speakers.clear();
        microphones = new Vector<>();
        LinkedHashMap speakerParams = new LinkedHashMap<>();
        MicrophoneConfig mp = null;
        for (int i = 0; i < content.size(); i++) {
            NameValue nv = content.get(i);
            if (nv.name.equals("START_TAG")) {
                if (nv.value.equals("room")) {
                    bActive = 1;
                } else if (nv.value.equals("microphone")) {
                    bActive = 2;
                    // Microphone attributes go straight into this config, which is already in the
                    // list.
                    mp = new MicrophoneConfig();
                    microphones.add(mp);
                } else if (nv.value.equals("speaker")) {
                    // Speaker attributes are collected first because the channel id is needed to
                    // construct the SpeakerConfig.
                    bActive = 3;
                } else if (nv.value.equals("recipe_position_mode")) {
                    bActive = 4;
                    // A fresh free-positioning recipe is the base that the block's entries then
                    // override.
                    recipe = new PositionRecipe(PositionType.PosFree, PositionMode.PM_FREE, PositionMode.PM_FREE, PositionMode.PM_FREE, PositionMode.PM_FREE, PositionMode.PM_FREE);
                } else {
                    Logger.logError(context, LOG_TAG, "54851 readXmlData " + nv.name + " " + nv.value, null);
                }
            } else if (nv.name.equals("END_TAG")) {
                if (nv.value.equals("room")) {
                    bActive = 0;
                } else if (nv.value.equals("microphone")) {
                    mp = null;
                } else if (nv.value.equals("recipe_position_mode")) {
                } else if (nv.value.equals("speaker")) {
                    String sChannelid = (String) speakerParams.get("channelid");
                    // A missing or multi-character channel id drops that speaker's collected
                    // parameters: "L" is accepted, "LR" is not.
                    if ((sChannelid == null) || (sChannelid.length() != 1)) {
                        speakerParams.clear();
                        Logger.logError(context, LOG_TAG, "34011 speakerParams channelid=" + sChannelid, null);
                    } else {
                        SpeakerConfig newSpeaker1 = new SpeakerConfig(sChannelid.charAt(0));

                        Iterator it = speakerParams.entrySet().iterator();
                        while (it.hasNext()) {
                            Map.Entry pair = (Map.Entry) it.next();
                            // Entries are applied in the order they were read; channelid passes
                            // through applyParam3 again and sets the same id.
                            newSpeaker1.applyParam3((String) pair.getKey(), (String) pair.getValue());
                        }

                        speakers.add(newSpeaker1);

                        speakerParams.clear();
                    }
                } else {
                    Logger.logError(context, LOG_TAG, "54852 readXmlData " + nv.name + " " + nv.value, null);
                }
            } else if (bActive == 1) {
                applyAttribute(nv.name, nv.value);
            } else if (bActive == 2) {
                mp.applyParam2(nv.name, nv.value);
            } else if (bActive == 3) {
                speakerParams.put(nv.name, nv.value);
            } else if (bActive == 4) {
                recipe.applyParam(nv.name, nv.value);
            }
        }
    }

    public void redraw(XYPlot _p) {
        _p.redraw();
    }

    /**
     * Moves on after a measurement, using the room of the last measurement in _vm. Polar-diagram
     * rooms and an empty list change nothing. With a non-zero recipe kind and places left,
     * micIndex moves one past the last measured place; when those places are used up, the speakers
     * present here are marked PM_FORCE_MOVE. With kind 0 nothing changes.
     */
    public void setNextPositions(Activity context, Vector<Measurement> _vm, boolean bEvtlMSeries) {
        Logger.debug(context, LOG_TAG, "setNextPositions _vm[" + _vm.size() + "]");
        if (this.recipe.behaviour == PositionType.Polardiag30) {
            return;
        }
        if (_vm.size() == 0) {
            return;
        }

        groupBySpeakerConfig(context, _vm);

        Room _rr = (_vm.get(_vm.size() - 1)).room;
        boolean bFreeMPosition = (_rr.recipe.kind != 0);
        int nListeningPlaces = Math.max(1, microphones.size());

        // Example: the last measurement at place 0 of 3 sets micIndex to 1.
        if (bFreeMPosition && (_rr.micIndex + 1 < nListeningPlaces)) {
            micIndex = _rr.micIndex + 1;
            Logger.debug(context, LOG_TAG, "setNextPositions RETURN - Bitte Microphon pos " + (micIndex + 1) + "/" + nListeningPlaces);
            return;
        }

        if (bFreeMPosition == false) {
            Logger.debug(context, LOG_TAG, "setNextPositions RETURN - freie Positionierung idxMicParamsJustMeasuring=" + micIndex + " nListeningPlaces=" + nListeningPlaces);
            return;
        }

        // SubwooferPos2D marks channels 1 to 4, anything else R and L; ids missing from this room
        // are skipped because findSpeaker is called with false.
        char[] allSpeakerIds = new char[]{'R', 'L'};
        char[] allSubwooferIds = new char[]{'1', '2', '3', '4'};
        char[] channelIds = allSpeakerIds;
        PositionType behaviour = _rr.recipe.behaviour;
        if (behaviour == PositionType.SubwooferPos2D) {
            channelIds = allSubwooferIds;
        }

        for (char channelId : channelIds) {
            SpeakerConfig newSpeaker = findSpeaker(channelId, false);
            if (newSpeaker != null) {
                newSpeaker.positionMode = PositionMode.PM_FORCE_MOVE;
            }
        }
    }


    /**
     * Recomputes the maxima from all microphones and speakers starting at 0, so maxima are at
     * least 0. Minima start from their current values, so a call can lower them but not raise
     * them. Example: positions with x of 500 and 3500 give minX 500 (from the initial value) and
     * maxX 3500.
     */
    public void computeBounds(Activity context) {
        maxX = 0;
        maxY = 0;
        maxH = 0;

        for (MicrophoneConfig mp1 : microphones) {
            maxX = Math.max(maxX, mp1.posX);
            maxY = Math.max(maxY, mp1.posY);
            maxH = Math.max(maxH, mp1.posH);

            minX = Math.min(minX, mp1.posX);
            minY = Math.min(minY, mp1.posY);
            minH = Math.min(minH, mp1.posH);
        }

        for (SpeakerConfig sc1 : speakers) {
            maxX = Math.max(maxX, sc1.posX);
            maxY = Math.max(maxY, sc1.posY);
            maxH = Math.max(maxH, sc1.posH);

            minX = Math.min(minX, sc1.posX);
            minY = Math.min(minY, sc1.posY);
            minH = Math.min(minH, sc1.posH);
        }

        // minimums that were never updated fall back to 0
        minX = (minX == 36900) ? 0 : minX;
        minY = (minY == 36900) ? 0 : minY;
        minH = (minH == 36900) ? 0 : minH;
    }

    /**
     * One-line summary for logs. It calls currentMicrophone with a null context, which adds a
     * default microphone to a room that has none.
     */
    public String debugString() {
        StringBuffer sbMessage = new StringBuffer(name + " (x, y, h)[mm]: max=(" + maxX + ", " + maxY + ", " + maxH + ") ");


        sbMessage.append(" mp: " + currentMicrophone(null).toString());

        for (SpeakerConfig sc : speakers) {
            sbMessage.append(" sp: " + sc.channelId + "=" + sc.toString());
        }

        return sbMessage.toString();
    }

    /**
     * Touch handler for the side-view plot: a touch picks the handle whose x band contains the
     * finger, and vertical moves then change that position's height and redraw its shape.
     */
    public class DragTouchListener implements View.OnTouchListener, Serializable {

        XYPlot plot;
        PointF lastPoint;
        /**
         * 1 between ACTION_DOWN and the next UP or POINTER_UP; moves are applied only while it is
         * 1.
         */
        int dragging = 0;
        DragHandle dragHandle;
        float pinchSpan;
        DragHandle[] handles;

        /**
         * Splits the x axis into bands around each handle's x at the midpoints between neighbours,
         * with the first band starting at 0 and the last ending at 5. Example with xd {1, 2.5, 4}:
         * bands 0 to 1.75, 1.75 to 3.25 and 3.25 to 5. Entries past the shorter of the two arrays
         * get no handle.
         */
        DragTouchListener(XYPlot plot, Position[] positions, float[] xd) {
            this.plot = plot;
            handles = new DragHandle[Math.min(positions.length, xd.length)];
            for (int j = 0; j < positions.length && j < xd.length; j++) {
                float lowerBound = (j == 0) ? 0F : ((xd[j - 1] + xd[j]) / 2F);
                float upperBound = (j == xd.length - 1) ? 5f : ((xd[j + 1] + xd[j]) / 2F);
                handles[j] = new DragHandle(positions[j], lowerBound, upperBound, xd[j]);
            }
        }


        /**
         * Returns true for every event, so this listener consumes the view's touches.
         */
        @Override

        public boolean onTouch(View view, MotionEvent event) {


            // ACTION_MASK strips the pointer index bits so multi-touch events match these cases.
            switch (event.getAction() & MotionEvent.ACTION_MASK) {

                case MotionEvent.ACTION_DOWN:
                    lastPoint = new PointF(event.getX(), event.getY());
                    // A touch outside every band leaves dragHandle null, and moves then only
                    // redraw.
                    dragHandle = null;
                    for (DragHandle dh : handles) {
                        // Band edges are converted to screen x at touch time, so they follow the
                        // plot's current scaling.
                        if (event.getX() > plot.seriesToScreenX(dh.lowerBound) && event.getX() < plot.seriesToScreenX(dh.upperBound)) {
                            dragHandle = dh;
                            // select() runs after lastPoint and dragHandle are set, because it
                            // reads both through the outer listener.
                            dh.select();
                            break;
                        }
                    }


                    dragging = 1;
                    break;

                case MotionEvent.ACTION_POINTER_DOWN:

                    // Distance in pixels between the first two pointers when a second finger
                    // touches.
                    pinchSpan = (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));

                    break;

                case MotionEvent.ACTION_MOVE:

                    if (dragging == 1) {

                        // The previous point is kept so each move applies only the step since the
                        // last event, not the distance since the touch began.
                        PointF oldPoint = lastPoint;
                        lastPoint = new PointF(event.getX(), event.getY());
                        if (dragHandle != null) {
                            dragHandle.dragBy(oldPoint.y, lastPoint.y);
                        }
                        plot.redraw();
                    }

                    break;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP:
                    dragging = 0;
                    break;
            }

            return true;
        }


        /**
         * Links one Position to its x band and to its plot x (diaParallel), where its shape is
         * redrawn after each drag.
         */
        class DragHandle implements Serializable {
            Position pr;
            final int MODE_NONE = 0;
            final int MODE_WIDTH = 1;
            final int MODE_DEPTH = 2;
            int mode = MODE_NONE;
            float lowerBound;
            float upperBound;
            float diaParallel;

            DragHandle(Position pr1, float lowerBound1, float upperBound1, float diaParallel1) {
                pr = pr1;
                lowerBound = lowerBound1;
                upperBound = upperBound1;
                diaParallel = diaParallel1;
            }

            /**
             * Resets the mode at each new touch, so drags change the height.
             */
            void select() {
                mode = MODE_NONE;
                DragTouchListener dg1 = DragTouchListener.this;
                dg1.plot.screenToSeriesY(dg1.lastPoint.y).floatValue();

                if (dg1.dragHandle.pr.getClass().equals(SpeakerConfig.class)) {
                    int width = ((SpeakerConfig) pr).width;
                    mode = MODE_NONE;
                }
            }

            /**
             * Converts both screen y values to plot metres, turns the difference into mm and
             * applies a fifth of it with integer division: a 100 mm move along the axis changes
             * the height by 20 mm, and the height stays at least 0. The plot conversion handles
             * screen y growing downward, so dragging up raises the position.
             */
            void dragBy(float ptY1, float ptY2) {
                DragTouchListener dg1 = DragTouchListener.this;
                float y1 = dg1.plot.screenToSeriesY(ptY2).floatValue();
                float y0 = dg1.plot.screenToSeriesY(ptY1).floatValue();
                int changeMm = (int) ((y1 - y0) * 1000.0);
                if (mode == MODE_NONE) {
                    pr.posH = Math.max(0, pr.posH + changeMm / 5);
                } else if (mode == MODE_WIDTH) {
                    ((SpeakerConfig) pr).width = ((SpeakerConfig) pr).width + changeMm / 5;
                    ((SpeakerConfig) pr).width = ((SpeakerConfig) pr).width >= 100 ? ((SpeakerConfig) pr).width : 100;

                } else if (mode == MODE_DEPTH) {
                    ((SpeakerConfig) pr).width = ((SpeakerConfig) pr).width + changeMm / 5;
                    ((SpeakerConfig) pr).width = ((SpeakerConfig) pr).width >= 100 ? ((SpeakerConfig) pr).width : 100;

                }

                // Redraws by exact class: SpeakerConfig through drawSpeakerVolume and
                // MicrophoneConfig through drawMicVolume; their tags make each redraw replace the
                // old shape.
                if (dg1.dragHandle.pr.getClass().equals(SpeakerConfig.class)) {
                    drawSpeakerVolume(dg1.plot, (SpeakerConfig) pr, diaParallel);
                } else if (dg1.dragHandle.pr.getClass().equals(MicrophoneConfig.class)) {
                    drawMicVolume(dg1.plot, (MicrophoneConfig) pr, diaParallel);
                }
            }
        }
    }


    /**
     * Resets the plot to a side view: x fixed from 0 to 5 m with left speaker, microphone and
     * right speaker at 1, 2.5 and 4 m, y from 0 to the greater of 3 and maxH in metres (maxH 4000
     * gives 4). Draws the three shapes and two caption lines above the microphone, then installs
     * the drag listener over those positions. The room needs L and R speakers; currentMicrophone
     * adds a default microphone if needed.
     */
    public void drawPlot(Activity context, XYPlot plot) {
        plot.clear();
        PlotExtras.setSameScale(plot, false);
        plot.setDomainBoundaries(0, 5, BoundaryMode.FIXED);
        plot.setRangeBoundaries(0, Math.max(3, maxH / 1000.0), BoundaryMode.FIXED);
        plot.setDomainStep(StepMode.INCREMENT_BY_VAL, 5);
        plot.setRangeStep(StepMode.INCREMENT_BY_VAL, 1);

        plot.getGraph().getDomainGridLinePaint().setColor(Color.TRANSPARENT);
        plot.getGraph().getDomainGridLinePaint().setColor(Color.TRANSPARENT);


        SpeakerConfig lsc = findSpeaker('L', false);

        MicrophoneConfig _mpp = currentMicrophone(context);


        SpeakerConfig rsc = findSpeaker('R', false);

        // These x values serve both as drawing positions and as the drag band centres, so one
        // array keeps the two in step.
        float[] fXcoordArray = new float[]{1f, 2.5f, 4f};
        Position[] allLautsprecherObjekte = new Position[]{lsc, _mpp, rsc};

        drawSpeakerVolume(plot, lsc, fXcoordArray[0]);

        drawMicVolume(plot, _mpp, fXcoordArray[1]);

        drawSpeakerVolume(plot, rsc, fXcoordArray[2]);


        drawTextLabel(plot, AppUtils.pickStringByLanguage("speaker + mic. height[m] - use mid", "Höhe[m] von Lautsprecher und Mic."), fXcoordArray[1], 2.5, "TEXT_H1");

        drawTextLabel(plot, AppUtils.pickStringByLanguage("range chassis as reference point", "Referenzpunkt: Mitteltöner."), fXcoordArray[1], 2.3, "TEXT_H2");


        plot.setOnTouchListener(new DragTouchListener(plot, allLautsprecherObjekte, fXcoordArray));


    }

    /**
     * Writes this room as XML into DIRECTORY_NAME. A new room first gets the name "room_" plus a
     * timestamp and ".xml", and keeps it, so later saves overwrite that file instead of creating
     * another. toXml adds no room tags here; the "room" name is passed to Logger.writeXml instead.
     */
    public void saveToFile(Activity context) {
        StringBuffer chainPoint = new StringBuffer("writeToDIRECTORY_ROOMS...");
        try {

            // A file name starting with the prefix (a new room) gets a new timestamped name.
            if (fileName.startsWith(NEW_ROOM_PREFIX)) {
                fileName = "room_" + timestampName(".xml");
            }
            // The directory is created before writing; any error is logged with the last step
            // reached.
            Logger.createDirectory(context, DIRECTORY_NAME, "writeToDIRECTORY_ROOMS");


            Vector<NameValue> xmlData = new Vector<NameValue>();

            chainPoint.append("Step 1 - mkdir_DIR_HA_MEAS done.");

            toXml(xmlData, 2);


            chainPoint.append("Step 2 - addXmlData done.");
            // write rooms to file
            Logger.writeXml(context, DIRECTORY_NAME, fileName, "room", xmlData);


        } catch (Exception e) {
            Logger.logError(context, LOG_TAG, "46693 " + chainPoint, e);
        }
    }

    /**
     * Local-time stamp in the pattern year-month-day_hourminutesecond followed by suffix;
     * Locale.ENGLISH keeps the digits ASCII. Two calls within the same second give the same name.
     */
    public static String timestampName(String suffix) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HHmmss", Locale.ENGLISH);
        sdf.setTimeZone(TimeZone.getDefault());
        String timestamp = sdf.format(new Date());
        return timestamp + suffix;
    }


    /**
     * Draws the closed triangle L, R, microphone, L as a dashed dark line, inserting each side's
     * midpoint as an extra vertex so that side's length in metres can be labelled there at indexes
     * 1, 3 and 5. pr2, when given, replaces the current microphone. The fixed tag makes each call
     * replace the previous triangle, and the room needs L and R speakers. Example: L at (500,
     * 3500) and R at (3500, 3500) label the L-R side "3.00".
     */
    public void drawTriangle(Activity context, XYPlot plot, Position pr2) {
        PlotExtras.removeSeries(plot, "123123123");
        FixedSizeEditableXYSeries series = new FixedSizeEditableXYSeries(null, 7);
        series.setTag("123123123");

        Position _scL = findSpeaker('L', false);
        Position _scR = findSpeaker('R', false);

        series.setX(_scL.xInMeters(), 0);
        series.setY(_scL.yInMeters(), 0);

        series.setX((_scL.xInMeters() + _scR.xInMeters()) / 2.0, 1);
        series.setY((_scL.yInMeters() + _scR.yInMeters()) / 2.0, 1);

        series.setX(_scR.xInMeters(), 2);
        series.setY(_scR.yInMeters(), 2);

        Position spMic = (pr2 == null) ? currentMicrophone(context) : pr2;

        series.setX((_scR.xInMeters() + spMic.xInMeters()) / 2.0, 3);
        series.setY((_scR.yInMeters() + spMic.yInMeters()) / 2.0, 3);

        series.setX(spMic.xInMeters(), 4);
        series.setY(spMic.yInMeters(), 4);

        series.setX((spMic.xInMeters() + _scL.xInMeters()) / 2.0, 5);
        series.setY((spMic.yInMeters() + _scL.yInMeters()) / 2.0, 5);

        series.setX(_scL.xInMeters(), 6);
        series.setY(_scL.yInMeters(), 6);

        double[] dx = new double[3];
        double[] dy = new double[3];

        dx[0] = _scL.xInMeters() - _scR.xInMeters();
        dy[0] = _scL.yInMeters() - _scR.yInMeters();
        dx[1] = _scR.xInMeters() - spMic.xInMeters();
        dy[1] = _scR.yInMeters() - spMic.yInMeters();
        dx[2] = spMic.xInMeters() - _scL.xInMeters();
        dy[2] = spMic.yInMeters() - _scL.yInMeters();

        boolean bNachLinks = "DIST_L_ONLY".equals(null);
        boolean bNachRechts = "DIST_R_ONLY".equals(null);

        final String sMidText1 = (bNachLinks || bNachRechts) ? "90 deg." : String.format(Locale.ENGLISH, "%.2f", Math.sqrt(dx[0] * dx[0] + dy[0] * dy[0]));
        final String sMidText2 = bNachLinks ? "" : String.format(Locale.ENGLISH, "%.2f", Math.sqrt(dx[1] * dx[1] + dy[1] * dy[1]));
        final String sMidText3 = bNachRechts ? "" : String.format(Locale.ENGLISH, "%.2f", Math.sqrt(dx[2] * dx[2] + dy[2] * dy[2]));

        PointLabeler pointLabeler = new PointLabeler<XYSeries>() {
            public String getLabel(XYSeries series, int index) {
                return (index == 1) ? sMidText1 : ((index == 3) ? sMidText2 : ((index == 5) ? sMidText3 : ""));
            }
        };
        int cDarkGray = Color.DKGRAY;
        PointLabelFormatter pointLabeler2 = new PointLabelFormatter();
        pointLabeler2.getTextPaint().setTextSize(70);
        pointLabeler2.getTextPaint().setColor(cDarkGray);

        LineAndPointFormatter lineFormatterSpeakerVolume = new LineAndPointFormatter(cDarkGray, null, null, pointLabeler2);
        lineFormatterSpeakerVolume.setLegendIconEnabled(false);

        Paint linePaint = new Paint();
        linePaint.setColor(cDarkGray);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(6);

        PathEffect dash = new DashPathEffect(new float[]{88, 40, 5}, 0);
        linePaint.setPathEffect(dash);
        lineFormatterSpeakerVolume.setLinePaint(linePaint);

        lineFormatterSpeakerVolume.setPointLabeler(pointLabeler);
        plot.addSeries(series, lineFormatterSpeakerVolume);

    }

    /**
     * Appends entries in the form parseRoom and applyAttribute read: room attributes, one
     * microphone block per microphone, one speaker block per speaker, and the recipe block if set.
     * Only bRoot == 1 adds the surrounding room tags, which copyFrom needs so that parseRoom
     * enters room state; saveToFile passes 2.
     */
    public void toXml(Vector<NameValue> content, int bRoot) {
        if (bRoot == 1) {
            content.add(new NameValue("START_TAG", "room"));
        }
        content.add(new NameValue("xmax", "" + maxX));
        content.add(new NameValue("ymax", "" + maxY));
        content.add(new NameValue("hmax", "" + maxH));
        content.add(new NameValue("sortorder", "" + sortOrder));
        content.add(new NameValue("name", "" + name));
        // Null or empty microphone and file names are left out, so reading back leaves those
        // fields as they were.
        if ((microphoneName != null) && (microphoneName.length() > 0)) {
            content.add(new NameValue("microphone_name", microphoneName));
        }

        if ((calibrationFile != null) && (calibrationFile.length() > 0)) {
            content.add(new NameValue("calibration_filename", calibrationFile));
        }
        if ((deviceCorrectionFile != null) && (deviceCorrectionFile.length() > 0)) {
            content.add(new NameValue("device_correction_filename", deviceCorrectionFile));
        }

        int i = 0;
        while ((microphones != null) && (i < microphones.size())) {
            content.add(new NameValue("START_TAG", "microphone"));
            microphones.get(i).toXml(content);
            content.add(new NameValue("END_TAG", "microphone"));
            i++;
        }

        i = 0;
        while ((speakers != null) && (i < speakers.size())) {
            content.add(new NameValue("START_TAG", "speaker"));
            speakers.get(i).toXml(content, true);
            content.add(new NameValue("END_TAG", "speaker"));
            i++;
        }

        if (this.recipe != null) {
            content.add(new NameValue("START_TAG", "recipe_position_mode"));
            recipe.appendXml(content);
            content.add(new NameValue("END_TAG", "recipe_position_mode"));
        }
        if (bRoot == 1) {
            content.add(new NameValue("END_TAG", "room"));
        }

    }

    /**
     * bigger / smaller / unchanged
     */
    public int adjustBounds(Measurement _m1) {
        // w is the largest x or y plus 1 over all microphones and speakers, h the largest height
        // plus 1; both sides are set from maxY, so the area stays square. With less than 500 mm
        // spare, the side grows to the next whole metre above maxY (at most 20000); with more than
        // 2000 mm spare it shrinks by a metre (at least 2000). Height works the same way. Example:
        // maxX = maxY = 4000 and a speaker at y 3600 gives 3500 < 3601, so both become 5000.
        int w = 1, h = 1;
        int bChanged = 0;
        for (int i = 0; (microphones != null) && (i < microphones.size()); i++) {
            w = Math.max(Math.max(w, microphones.get(i).posX + 1), microphones.get(i).posY + 1);
            h = Math.max(h, microphones.get(i).posH + 1);
        }
        for (int i = 0; (speakers != null) && (i < speakers.size()); i++) {
            w = Math.max(Math.max(w, speakers.get(i).posX + 1), speakers.get(i).posY + 1);
            h = Math.max(h, speakers.get(i).posH + 1);
        }
        // The result is 1 for growth and -1 for shrinking; when the height changes too, its
        // direction decides the sign, and 0 means nothing changed.
        if ((Math.min(maxX, maxY) - 500) < w) {
            maxX = maxY = Math.min(20000, ((maxY / 1000) * 1000) + 1000);
            bChanged = 1;
        } else if ((Math.min(maxX, maxY) - 2000) > w) {
            maxX = maxY = Math.max(2000, ((maxY / 1000) * 1000) - 1000);
            bChanged = -1;
        }
        if ((maxH - 500) < h) {
            maxH = Math.min(20000, ((maxH / 1000) * 1000) + 1000);
            bChanged = Math.max(1, bChanged);
        } else if ((maxH - 2000) > h) {
            maxH = Math.max(2000, ((maxH / 1000) * 1000) - 1000);
            bChanged = Math.min(-1, bChanged);
        }

        // The new bounds are also copied to the given measurement's room.
        if (_m1 != null) {
            if (_m1.room != null) {
                _m1.room.maxX = maxX;
                _m1.room.maxY = maxY;
                _m1.room.maxH = maxH;
            }

        }


        return bChanged;
    }

    /**
     * Copies by writing other to XML with room tags and parsing the result, so only stored fields
     * move over: bounds, sort order, names, calibration file names, microphones, speakers and the
     * recipe if other has one. Calibration arrays, fileName, index and overridePosition stay as
     * they were, and micIndex comes from the microphones' index_of_running_measurement entries.
     */
    public void copyFrom(Activity context, Room other) {
        Vector<NameValue> content = new Vector<>();
        other.toXml(content, 1);
        parseRoom(context, content);
    }

    /**
     * Deletes the room file and returns whether that worked; a failure or exception is logged. The
     * static caches are not updated here, so clearCache is what makes the next load reflect the
     * deletion.
     */
    public boolean delete(Activity context) {
        boolean deleted = false;
        try {
            File file = WavWriter.getFile(context, DIRECTORY_NAME, fileName);
            deleted = file.delete();
            if (!deleted) {
                Logger.logError(context, LOG_TAG, "67723 error deleting " + file, null);
            }
        } catch (Exception e) {
            Logger.logError(context, LOG_TAG, "85083 ", e);
        }
        return deleted;
    }

    /**
     * Places the microphone from its distances to the left and right speaker.
     *
     * @return null on success, otherwise a message; if the result lies outside the room it is moved to the middle
     */
    public String computeMicPosition(Position speakerLeft, Position speakerRight, double distLeft, double distRight, Position result) {
        // The law of cosines gives the angle A at the left speaker: cos A = (dL² + s² - dR²) /
        // (2·dL·s). The left-to-right vector is rotated by -A and scaled to dL. Example: L (500,
        // 3500), R (3500, 3500), dL = dR = 2500 gives cos A = 0.6, a rotated vector of (1800,
        // -2400), scale 2500/3000, and the result (2000, 1500).
        double dy = speakerRight.posY - speakerLeft.posY;
        double dx = speakerRight.posX - speakerLeft.posX;
        double speakerDistance = Math.sqrt(dy * dy + dx * dx);
        double angle = Math.acos((distLeft * distLeft + speakerDistance * speakerDistance - distRight * distRight) / (2.0 * distLeft * speakerDistance));
        // NaN comes from a cosine argument outside -1 to 1, meaning the three lengths cannot form
        // a triangle, or from a zero distance.
        if (Double.isNaN(angle)) {
            return "The distances between speaker and microphon can't build a triangle: \r\nspeaker---speaker: " + speakerDistance
                    + " mm.\r\nspeaker(L)---mic: " + distLeft + " mm.\r\nspeaker(R)---mic: " + distRight + " mm.";
        }
        // rotate the speaker-to-speaker vector by the angle at the left speaker and scale it to the mic distance
        double rotation = -Math.abs(angle);
        double rotatedX = Math.cos(rotation) * dx - Math.sin(rotation) * dy;
        double rotatedY = dx * Math.sin(rotation) + dy * Math.cos(rotation);
        double scale = distLeft / speakerDistance;
        int x = (int) (speakerLeft.posX + rotatedX * scale);
        result.posX = x;
        int y = (int) (speakerLeft.posY + scale * rotatedY);
        result.posY = y;
        // The result must lie within 0 to maxX and 0 to maxY; posH is never changed here.
        if (x >= 0 && x <= maxX && y >= 0 && y <= maxY) {
            return null;
        }
        result.setPosition(maxX / 2, maxY / 2, result.posH);
        return "The distances between speaker and microphon doesn't fit in the given measurement area.";
    }

    /**
     * Scales each complex bin of the spectrum by the calibration level at its frequency.
     */
    public void applyCalibration(Context context, Spectrum spectrum, int maxFrequency) {
        // The level is interpolated linearly between calibration points and held at the first or
        // last level outside the table, then each real and imaginary pair is multiplied by
        // 10^(-level/20), so +6 dB of calibration scales the amplitude by about 0.501. fftData
        // holds interleaved pairs, so nBins is half its length. Exceptions are logged.
        try {
            int nBins = spectrum.fftData.length / 2;
            // The cached segment starts empty, with lowFreq above highFreq, so the first bin
            // cannot match it.
            double lowFreq = 100000.0;
            double highFreq = 0.0;
            double highLevel = 0.0;
            double lowLevel = 0.0;
            for (int i = 0; i < nBins; i++) {
                // Bin frequencies are linear from 0 up to maxFrequency / 2, and the upper half
                // mirrors the lower one. Example: nBins = 1024, maxFrequency = 24000 puts bin 512
                // at 12000 Hz and bin 1000 at bin 24's 562.5 Hz.
                double freq = (double) Math.min(i, nBins - i) / nBins * maxFrequency;
                double level;
                // Bins ascend (and descend in the mirrored half), so the segment found for an
                // earlier bin is reused for the following bins until the frequency leaves it.
                if (freq >= lowFreq && freq <= highFreq) {
                    double frac = (freq - lowFreq) / (highFreq - lowFreq);
                    level = highLevel * frac + (1.0 - frac) * lowLevel;
                } else if (freq <= calibFrequencies[0]) {
                    level = calibLevels[0];
                } else if (freq >= calibFrequencies[calibFrequencies.length - 1]) {
                    level = calibLevels[calibFrequencies.length - 1];
                } else {
                    // Linear search for the pair that encloses freq; the pair found becomes the
                    // cached segment for the following bins.
                    for (int k = 0; k < calibFrequencies.length - 1; k++) {
                        if (calibFrequencies[k] <= freq && calibFrequencies[k + 1] >= freq) {
                            lowFreq = calibFrequencies[k];
                            highFreq = calibFrequencies[k + 1];
                            lowLevel = calibLevels[k];
                            highLevel = calibLevels[k + 1];
                            break;
                        }
                        highLevel = 0.0;
                        lowLevel = 0.0;
                    }
                    double frac = (freq - lowFreq) / (highFreq - lowFreq);
                    level = highLevel * frac + (1.0 - frac) * lowLevel;
                }
                // Example: level 0 gives factor 1; level -20 gives factor 10.
                double factor = Math.pow(10.0, -level / 20.0);
                double[] data = spectrum.fftData;
                int idx = i * 2;
                data[idx] *= factor;
                data[idx + 1] *= factor;
            }
        } catch (Exception e) {
            Logger.logError(context, LOG_TAG, "56357 ", e);
        }
    }

    /**
     * Reads keys such as "subwoofer_x25_y50_x75_y50": after the prefix each token pair gives x and
     * y as percentages of maxX and maxY, with the leading letter dropped, assigned to channels 1,
     * 2, 3 and 4 in order. Example with maxX 4000 and maxY 6000: x25_y50 gives (1000, 3000). A
     * matching key replaces all speakers; other keys leave them unchanged, and heights stay unset.
     */
    public void applySubwooferLayout(String layoutKey) {
        if (layoutKey != null && layoutKey.startsWith("subwoofer_")) {
            speakers.clear();
            StringTokenizer tokenizer = new StringTokenizer(layoutKey, "_");
            tokenizer.nextToken();
            char[] channelIds = {'1', '2', '3', '4'};
            int i = 0;
            while (tokenizer.hasMoreTokens()) {
                String xPercent = tokenizer.nextToken().substring(1);
                String yPercent = tokenizer.nextToken().substring(1);
                SpeakerConfig speaker = new SpeakerConfig(channelIds[i]);
                speaker.posX = Integer.parseInt(xPercent) * maxX / 100;
                speaker.posY = Integer.parseInt(yPercent) * maxY / 100;
                speakers.add(speaker);
                i++;
            }
        }
    }

    @Override
    public String toString() {
        return name;
    }

    public Position effectivePosition(Activity context) {
        Position position = overridePosition;
        return position == null ? currentMicrophone(context) : position;
    }

    /**
     * With no microphones, adds one at 1200 mm height (x and y unset) and selects it. An
     * out-of-range micIndex is logged, and Vector.get then throws ArrayIndexOutOfBoundsException.
     */
    public MicrophoneConfig currentMicrophone(Context context) {
        if (microphones.size() == 0) {
            MicrophoneConfig mic = new MicrophoneConfig();
            mic.posH = 1200;
            microphones.add(mic);
            micIndex = 0;
        } else if (micIndex >= microphones.size()) {
            Logger.logError(context, LOG_TAG, "34934", null);
        }
        return microphones.get(micIndex);
    }


    /**
     * Labels are the stored form: PositionRecipe.appendXml writes toString() and applyParam
     * matches it back, so changing a label stops existing files from restoring that behaviour.
     */
    public enum PositionType {
        SpeakerPos2D("Speaker pos. on an Area"), SpeakerRot("Speaker Rotation Angle"), Polardiag30("polardiagram 30 degree"), SubwooferPos2D("Subwoofer  pos. on an Area"), PosFree("free positioning"), PhaseSubwoofer("Subwoofer Phase");
        private final String label;

        PositionType(String reportCategory) {
            this.label = reportCategory;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    /**
     * Five per-object position modes plus the behaviour that selects guidance text and
     * next-position handling. kind is not set by the constructor and so starts at 0, which
     * buildStatusText and setNextPositions test.
     */
    public static class PositionRecipe implements Serializable {
        public PositionMode speakerMode, subwooferMode, micMode, absorberMode, wallMode;
        public int kind;
        public PositionType behaviour;


        PositionRecipe(PositionType beh, PositionMode p1, PositionMode p2, PositionMode p3, PositionMode p4, PositionMode p5) {
            behaviour = beh;
            subwooferMode = p1;
            speakerMode = p2;
            micMode = p3;
            absorberMode = p4;
            wallMode = p5;
        }

        /**
         * Modes are written by key and behaviour by label; applyParam reads the same names.
         */
        public void appendXml(Vector<NameValue> xmlData) {
            xmlData.add(new NameValue("speaker", speakerMode.key));
            xmlData.add(new NameValue("subwoofer", subwooferMode.key));
            xmlData.add(new NameValue("mic", micMode.key));
            xmlData.add(new NameValue("absorber", absorberMode.key));
            xmlData.add(new NameValue("wall", wallMode.key));
            xmlData.add(new NameValue("behaviour", behaviour.toString()));
        }

        public void applyParam(String name, String value) {
            if (name.equals("speaker")) {
                speakerMode = PositionMode.fromKey(value);
            } else if (name.equals("subwoofer")) {
                subwooferMode = PositionMode.fromKey(value);
            } else if (name.equals("mic")) {
                micMode = PositionMode.fromKey(value);
            } else if (name.equals("absorber")) {
                absorberMode = PositionMode.fromKey(value);
            } else if (name.equals("wall")) {
                wallMode = PositionMode.fromKey(value);
            } else if (name.equals("behaviour")) {
                // An unknown label leaves behaviour unchanged, which after parseRoom's base recipe
                // means PosFree.
                for (PositionType b_ : PositionType.values()) {
                    if (b_.toString().equals(value)) {
                        this.behaviour = b_;
                    }
                }
            }
        }

        @Override
        public String toString() {
            return this.behaviour + " sp=(" + speakerMode.name() + ") " + speakerMode.key + " sw=" + subwooferMode.key + " mic=" + micMode.key + " abs=" + absorberMode.key + " wall=(" + wallMode.name() + ") " + wallMode.key;
        }

    }

    /**
     * Coordinates in mm; the initial value marks a coordinate as unset, and appendXml leaves unset
     * ones out. New positions start in PM_FREE.
     */
    public static class Position implements Serializable {
        public int posX = -24680;
        public int posY = -24680;
        public int posH = -24680;

        public int alpha;

        public String positionName;

        public PositionMode positionMode = null;

        public Position() {
            positionMode = PositionMode.PM_FREE;
        }


        public void appendXml(Vector<NameValue> xmlData) {
            if (this.posX != -24680) {
                xmlData.add(new NameValue("x_mm", "" + this.posX));
            }
            if (this.posY != -24680) {
                xmlData.add(new NameValue("y_mm", "" + this.posY));
            }
            if (this.posH != -24680) {
                xmlData.add(new NameValue("h_mm", "" + this.posH));
            }

            // alpha starts at 0, not at the unset value, so it is written unless set to that
            // value.
            if (alpha != -24680) {
                xmlData.add(new NameValue("alpha", "" + alpha));
            }

            if (this.positionName != null) {
                xmlData.add(new NameValue("position_name", this.positionName));
            }
            if (this.positionMode != null) {
                xmlData.add(new NameValue("position_mode", this.positionMode.key));
            }
        }


        /**
         * 3D Euclidean distance truncated to whole mm: offsets 3, 4, 0 give 5, and offsets 1, 1, 1
         * give 1.
         */
        public double distanceTo(Position _o) {
            double dy = posY - _o.posY;
            double dx = posX - _o.posX;
            double dh = posH - _o.posH;
            return (int) Math.sqrt(dx * dx + dy * dy + dh * dh);
        }

        /**
         * Exact match on x, y and h; alpha and name do not count.
         */
        public boolean samePositionAs(Position _o) {
            return (_o.posX == posX) && (_o.posY == posY) && (_o.posH == posH);
        }

        public double xInMeters() {
            return posX / 1000.0;
        }

        public double yInMeters() {
            return posY / 1000.0;
        }


        public double yForBubble() {
            return yInMeters();
        }


        /**
         * set - may clip at 0 to 20000 and update the point in the series
         *
         * @param deltaX
         * @param deltaY
         * @param series
         * @param pointIndex
         */
        public void moveBy(int deltaX, int deltaY, int deltaH, int deltaAlpha, BubbleSeries series, int pointIndex) {
            // Coordinates are clamped to 0 to 20000 mm; alpha wraps into the range 0 to 359, e.g.
            // 350 + 20 gives 10 and 10 - 20 gives 350.
            int newX = Math.max(0, Math.min(this.posX + deltaX, 20000));
            int newY = Math.max(0, Math.min(this.posY + deltaY, 20000));
            int newH = Math.max(0, Math.min(this.posH + deltaH, 20000));

            int newAlpha = alpha + deltaAlpha;
            newAlpha = newAlpha < 0 ? (newAlpha + 360) : newAlpha;
            newAlpha = newAlpha % 360;

            this.alpha = newAlpha;
            this.posX = newX;
            this.posY = newY;
            this.posH = newH;

            // When a series is given, its point at pointIndex takes the new values in metres and
            // an empty text; no redraw happens here.
            if (series != null) {
                BubbleSeries.XYZT point = series.getVals().get(pointIndex);
                point.x = posX / 1000.0;
                point.y = posY / 1000.0;
                point.txt = "";
                point.alpha = alpha;
            }
        }

        /**
         * Returns false for unknown names so subclass parsers can try their own keys next.
         */
        public boolean applyParam(String name, String value) {
            if (name.equals("x_mm")) {
                this.posX = Integer.parseInt(value);
            } else if (name.equals("y_mm")) {
                this.posY = Integer.parseInt(value);
            } else if (name.equals("h_mm")) {
                this.posH = Integer.parseInt(value);
            } else if (name.equals("alpha")) {
                this.alpha = Integer.parseInt(value);
            } else if (name.equals("position_name")) {
                this.positionName = value;
            } else if (name.equals("position_mode")) {
                this.positionMode = PositionMode.fromKey(value);
            } else {
                return false;
            }
            return true;
        }


        public void setPosition(int i, int j, int k) {
            posX = i;
            posY = j;
            posH = k;
        }

        @Override
        public String toString() {
            return "xMm=" + posX + " yMm=" + posY + " hMm=" + posH + " alpha=" + alpha + " positionName=" + positionName + " positionMode=" + positionMode + " classname=" + getClass().getSimpleName();
        }
    }

    /**
     * Non-static so its XML writing and parsing can use the owning room's micIndex.
     */
    public class MicrophoneConfig extends Position implements Serializable {
        public int measurementIndex;

        public String placeName;

        public void toXml(Vector<NameValue> content) {
            appendXml(content);
            if ((placeName != null) && (placeName.length() > 0)) {
                content.add(new NameValue("measurement_place_name", placeName));
            }
            content.add(new NameValue("index_of_this_measurement", "" + measurementIndex));
            content.add(new NameValue("index_of_running_measurement", "" + micIndex));
            String sStatus = (measurementIndex < micIndex) ? "done" : ((measurementIndex == micIndex) ? "running" : "todo");
            content.add(new NameValue("measurement_status", sStatus));


        }

        public void applyParam2(String name, String value) {
            if (applyParam(name, value)) {
            } else if (name.equals("measurement_place_name")) {
                this.placeName = value;
            } else if (name.equals("index_of_this_measurement")) {
                this.measurementIndex = AppUtils.parseIntOrDefault(value, 1);
            } else if (name.equals("index_of_running_measurement")) {
                // Sets the owning room's micIndex; each microphone carries this entry, so the last
                // one read decides.
                Room.this.micIndex = AppUtils.parseIntOrDefault(value, 1);
            }
        }
    }

    /**
     * A speaker or subwoofer position with its channel id, display name, volume, crossover value
     * and box width in mm.
     */
    public static class SpeakerConfig extends Position implements Serializable {
        public String channelName; // e.g. Left, Right, Sub1
        public char channelId; // e.g. '1', '2', 'L', 'R'
        public int crossover;
        public double gain = 0;
        public double volume;
        public int width = 400;

        SpeakerConfig(char channelId1) {
            channelId = channelId1;
        }


        /**
         * withPower adds the volume entry. parseRoom needs "channelid" to construct the speaker,
         * so that entry must stay.
         */
        public void toXml(Vector<NameValue> content, boolean withPower) {
            appendXml(content);
            content.add(new NameValue("channelid", "" + channelId));
            content.add(new NameValue("channel", channelName));
            if (withPower) {
                content.add(new NameValue("volume", "" + volume));
            }
            content.add(new NameValue("XO", "" + crossover));
        }

        public void applyParam3(String name, String value) {
            if (applyParam(name, value)) {
            } else if (name.equals("volume")) {
                this.volume = AppUtils.parseDoubleLenient(value, 0);
            } else if (name.equals("channelid")) {
                this.channelId = value.charAt(0);
            } else if (name.equals("channel")) {
                this.channelName = value;
            } else if (name.equals("XO")) {
                this.crossover = Integer.parseInt(value);
            }
        }

        @Override
        public String toString() {
            return channelId + " (" + posX + ", " + posY + ") alpha=" + alpha + " volume=" + this.volume;
        }


    }

    /**
     * A frequency/level table parsed from text, one pair per line. maxLevel and minLevel start at
     * extreme values so the first parsed level replaces both.
     */
    public static class CalibrationData implements Serializable {
        public Vector<Double> frequencies = new Vector<>();
        public Vector<Double> levels = new Vector<>();
        public double maxLevel = -9.999999E06;
        public double minLevel = 9.999999E06;

        /**
         * compute a combination of both frequency sets
         */
        public static Vector<Double> interpolate(Vector<Double> micCalibFrequencies, Vector<Double> calibFrequencies) {
            // Merges two ascending grids: first the second grid's points below the first
            // microphone point, then each microphone point followed by the second grid's points
            // strictly between it and the next microphone point (after the last one, up to 99999).
            // Example: mic {100, 1000} and other {20, 50, 500, 2000} give {20, 50, 100, 500, 1000,
            // 2000}; equal values are not repeated.
            Vector<Double> outFrequencies = new Vector<>();
            int nextFrequencyMicIndex = 0;
            double dLowestLowFrequency = micCalibFrequencies.get(0);
            int nextFrequencyIndex = 0;
            for (int i = 0; i < calibFrequencies.size(); i++) {
                if (calibFrequencies.get(i) < dLowestLowFrequency) {
                    outFrequencies.add(calibFrequencies.get(i));
                    nextFrequencyIndex = i;
                } else {
                    break;
                }
            }
            while (nextFrequencyMicIndex < micCalibFrequencies.size()) {
                double frInterval1 = micCalibFrequencies.get(nextFrequencyMicIndex);
                nextFrequencyMicIndex++;
                double frInterval2 = (nextFrequencyMicIndex < micCalibFrequencies.size()) ? micCalibFrequencies.get(nextFrequencyMicIndex) : 99999.0;
                outFrequencies.add(frInterval1);
                int lastAddedIndex = nextFrequencyIndex;
                for (; nextFrequencyIndex < calibFrequencies.size(); nextFrequencyIndex++) {
                    double freqX = calibFrequencies.get(nextFrequencyIndex);
                    if ((freqX > frInterval1) && (freqX < frInterval2)) {
                        outFrequencies.add(freqX);
                        lastAddedIndex = nextFrequencyIndex;
                    } else {
                        if (freqX > frInterval2) {
                            break;
                        }
                    }

                }
                nextFrequencyIndex = lastAddedIndex;
            }

            return outFrequencies;
        }

        /**
         * A flat 0 dB table of four points from 20 Hz to 20 kHz, enough to pass isValid.
         */
        public void addDefaults() {
            maxLevel = minLevel = 0d;
            frequencies.add(20d);
            levels.add(0d);
            frequencies.add(200d);
            levels.add(0d);
            frequencies.add(2000d);
            levels.add(0d);
            frequencies.add(20000d);
            levels.add(0d);
        }

        /**
         * Holds the end levels outside the table; inside, a coarse pass in steps of 10 finds a
         * sampled point below df, then a linear scan interpolates between neighbours. Example:
         * points 100 Hz at 0 dB and 200 Hz at -6 dB give -3 dB at 150 Hz. An invalid table throws.
         */
        public double interpolateLevel(Context context, double df) {
            if (isValid() == false) {
                throw new IndexOutOfBoundsException("Error 39724 ");
            }

            int nEnd = frequencies.size();

            if (df <= frequencies.get(0)) {
                return levels.get(0);
            } else if (df >= frequencies.get(nEnd - 1)) {
                return levels.get(nEnd - 1);
            }

            int start = 0;
            for (int i = start; (i < nEnd); i += 10) {
                double freqAtStartOfMeasurement = frequencies.get(i);
                if (freqAtStartOfMeasurement < df) {
                    start = i;
                } else {
                    break;
                }
            }
            for (int i = start; i < nEnd; i++) {
                double freqAtStartOfMeasurement = frequencies.get(i);
                if (freqAtStartOfMeasurement <= df) {
                    if (frequencies.get(i + 1) >= df) {
                        double ifrac = (df - frequencies.get(i)) / (frequencies.get(i + 1) - frequencies.get(i));
                        return levels.get(i + 1) * ifrac + (1 - ifrac) * levels.get(i);
                    }
                }
            }

            // Reached when no segment matches, for example for a NaN frequency.
            Logger.logError(context, LOG_TAG, "29453 ", null);

            return 0;
        }


        /**
         * Needs at least three points, a stricter limit than the two that ensureCalibration checks
         * on the merged arrays.
         */
        public boolean isValid() {
            return frequencies.size() > 2 && levels.size() > 2 && frequencies.size() == levels.size();
        }


        /**
         * Splits on line breaks, so empty lines disappear; a line needs a frequency and a level
         * separated by whitespace, with an optional "," or ";" standing alone or attached to
         * either number, e.g. "100 -1.5", "100, -1.5" or "100 ;-1.5". "100,-1.5" without a space
         * is one token and is skipped, as are lines with unparsable numbers. Points are appended
         * in file order without sorting.
         */
        public void parseText(String text) {
            StringTokenizer st = new StringTokenizer(text, "\r\n");

            while (st.hasMoreTokens()) {
                String linie = st.nextToken();
                double fFrequency = Double.NaN;
                double fLevel = Double.NaN;
                try {
                    StringTokenizer st2 = new StringTokenizer(linie);
                    String s1 = st2.nextToken();
                    String s2 = st2.nextToken();
                    if (s2.equals(";") || s2.equals(",")) {
                        s2 = st2.nextToken();
                    }
                    // trim comma or semicolon
                    if (s1.endsWith(";") || s1.endsWith(",")) {
                        s1 = s1.substring(0, s1.length() - 1);
                    }
                    if (s2.startsWith(";") || s2.startsWith(",")) {
                        s2 = s2.substring(1);
                    }

                    fFrequency = AppUtils.parseDoubleLenient(s1, Double.NaN);
                    fLevel = AppUtils.parseDoubleLenient(s2, Double.NaN);
                    // A NaN level leaves both extremes unchanged because comparisons with NaN are
                    // false.
                    maxLevel = fLevel > maxLevel ? fLevel : maxLevel;
                    minLevel = fLevel < minLevel ? fLevel : minLevel;
                } catch (Exception e) {
                    // lines that cannot be parsed are skipped
                }

                if (Double.isNaN(fFrequency) == false && Double.isNaN(fLevel) == false) {
                    frequencies.add(fFrequency);
                    levels.add(fLevel);
                }

            }


        }
    }
}
