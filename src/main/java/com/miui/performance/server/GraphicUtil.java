/*
 * Collects per-package frame rendering statistics by running a shell command, parsing its text
 * output into GraphicRecord objects, and keeping one gzip-compressed serialized list per day under
 * the app's external graphics_stats directory. dumpAndMerge drives the flow: parseInputStream
 * turns the command output into records, readFromFile loads today's stored list, merge combines
 * the two, and writeToFile overwrites today's file. Combining two records sums their counters and
 * re-estimates the 90th, 95th and 99th percentile frame times through prepare and findPercentile.
 * getLatestFile and removeUploadedFile find or prune the daily files by their yyyyMMdd name, and
 * reading goes through an ObjectInputStream that accepts only a fixed set of classes.
 */
package com.miui.performance.server;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class GraphicUtil {
    /**
     * Text after the dot in daily file names; getLatestFile matches any name that ends with it.
     */
    private static final String STATS_FILE_SUFFIX = "graphics";
    /**
     * Classes a stats file may contain; newRecordInputStream rejects any other class name in the
     * stream, so a new field type in GraphicRecord must be added here or files holding it fail to
     * load and readFromFile returns null.
     */
    private static final Set<String> RECORD_FILE_CLASSES = new HashSet<>(Arrays.asList(
            ArrayList.class.getName(),
            GraphicRecord.class.getName(),
            Integer.class.getName(),
            Long.class.getName(),
            Number.class.getName(),
            String.class.getName()));

    /**
     * Each class descriptor is checked against RECORD_FILE_CLASSES before it is resolved; a
     * mismatch throws InvalidClassException, which is an IOException, from readObject.
     */
    private static ObjectInputStream newRecordInputStream(InputStream in) throws IOException {
        return new ObjectInputStream(in) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                if (!RECORD_FILE_CLASSES.contains(desc.getName())) {
                    throw new InvalidClassException(desc.getName(), "unexpected class in graphics stats file");
                }
                return super.resolveClass(desc);
            }
        };
    }

    /**
     * Runs cmd, parses its standard output, merges it with today's stored records and rewrites
     * today's file. An exec failure is only logged and nothing is written. A number too large for
     * int in the output makes the parser throw NumberFormatException, which is logged here and
     * leaves the day's file as it was. Once the process has started it is destroyed in every case.
     */
    public static void dumpAndMerge(String cmd, Context context) {
        ArrayList<GraphicRecord> graphicRecords;
        Process process = null;
        try {
            process = Runtime.getRuntime().exec(cmd);
        } catch (IOException e) {
            Log.e("MiuiPerf", "can't exec the cmd " + cmd, e);
        }

        if (process != null) {
            try {
                graphicRecords = parseInputStream(process.getInputStream());
                ArrayList<GraphicRecord> oldGraphicRecords = null;
                // Today's file, named yyyyMMdd.graphics, is the only one read and written by this
                // flow.
                File oldFile = new File(context.getExternalFilesDir("graphics_stats").getAbsolutePath() + File.separator + generateNameOfDay(STATS_FILE_SUFFIX));
                if (oldFile.exists()) {
                    oldGraphicRecords = readFromFile(oldFile);
                }
                // When there is no file, or it can't be read, oldGraphicRecords is null and merge
                // returns the new list as it is.
                graphicRecords = merge(graphicRecords, oldGraphicRecords);
                writeToFile(graphicRecords, context);
            } catch (NumberFormatException e) {
                Log.e("MiuiPerf", "String to Integer error ,check the format method", e);
            } finally {
                process.destroy();
            }
        }
    }

    /**
     * Builds the daily file name from the current local date in the form yyyyMMdd.graphics.
     */
    private static String generateNameOfDay(String suffix) {
        Calendar cal = Calendar.getInstance();
        return formatDate(cal.getTime()) + "." + suffix;
    }

    /**
     * Returns the stats file with the newest date in its name, or null when the directory has no
     * matching file or the rebuilt name does not exist.
     */
    public static File getLatestFile(Context context) {
        String filePath = context.getExternalFilesDir("graphics_stats").getAbsolutePath();
        File filesDir = new File(filePath);
        File[] datFiles = filesDir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(STATS_FILE_SUFFIX);
            }
        });
        File latestFile = null;
        if ((datFiles != null) && (datFiles.length != 0)) {
            ArrayList<Date> dateList = new ArrayList<>();
            for (int i = 0; i < datFiles.length; i++) {
                // The text before the first dot is parsed as yyyyMMdd; names that fail to parse
                // are skipped.
                Date temp = parse(datFiles[i].getName().split("\\.")[0]);
                if (temp != null) {
                    dateList.add(temp);
                }
            }
            Collections.sort(dateList);
            // The name is rebuilt from the newest date rather than taken from the listing, so the
            // file returned must carry exactly the yyyyMMdd.graphics name.
            latestFile = new File(filePath + File.separator + formatDate(dateList.get(dateList.size() - 1)) + "." + STATS_FILE_SUFFIX);
            if (!latestFile.exists()) {
                latestFile = null;
            }
        }
        return latestFile;

    }

    /**
     * Records are matched with equals. An unchanged statsSince means the dump covers the same
     * window as the stored record, so the new counts replace the stored ones. A different window
     * means the two are added, and the stored record is kept as what came before that reset, so
     * later dumps of the same window are added to it. When there are no old records, newRecords
     * itself is returned.
     */
    private static ArrayList<GraphicRecord> merge(ArrayList<GraphicRecord> newRecords, ArrayList<GraphicRecord> oldRecords) {
        ArrayList<GraphicRecord> result;
        if ((oldRecords == null) || oldRecords.isEmpty()) {
            result = newRecords;
        } else {
            result = new ArrayList<>();
            // Only records in newRecords reach the result; an old record with no match in the new
            // dump is not carried over.
            for (int i = 0; i < newRecords.size(); i++) {
                GraphicRecord newRecord = newRecords.get(i);
                if (oldRecords.contains(newRecord)) {
                    int index = oldRecords.indexOf(newRecord);
                    GraphicRecord oldRecord = oldRecords.get(index);
                    if (newRecord.statsSince == oldRecord.statsSince) {
                        GraphicRecord beforeReset = oldRecord.beforeReset;
                        if (beforeReset != null) {
                            // The fresh counts plus the totals kept from before the last reset;
                            // the link is reattached so the next dump of the same window can add
                            // them again.
                            newRecord = mergeRecord(beforeReset, newRecord);
                            newRecord.beforeReset = beforeReset;
                        }
                        result.add(newRecord);
                    } else {
                        GraphicRecord merged = mergeRecord(oldRecord, newRecord);
                        // Clearing the old record's own link keeps the chain at most one level
                        // deep, so stored records don't nest one record per reset.
                        oldRecord.beforeReset = null;
                        merged.beforeReset = oldRecord;
                        result.add(merged);
                    }
                } else {
                    result.add(newRecord);
                }
            }
        }
        return result;
    }

    /**
     * Counters are summed and statsSince takes the later value. The percentiles are re-estimated
     * from both frame totals rather than averaged; the two records keep their own lists.
     */
    private static GraphicRecord mergeRecord(GraphicRecord oldRecord, GraphicRecord newRecord) {
        GraphicRecord merged = new GraphicRecord(oldRecord.packageName);
        merged.statsSince = newRecord.statsSince > oldRecord.statsSince ? newRecord.statsSince : oldRecord.statsSince;
        merged.totalFrames = newRecord.totalFrames + oldRecord.totalFrames;
        merged.jankyFrames = newRecord.jankyFrames + oldRecord.jankyFrames;
        merged.missedVsync = newRecord.missedVsync + oldRecord.missedVsync;
        merged.highInputLatency = newRecord.highInputLatency + oldRecord.highInputLatency;
        merged.slowUIThread = newRecord.slowUIThread + oldRecord.slowUIThread;
        merged.slowBitmapUploads = newRecord.slowBitmapUploads + oldRecord.slowBitmapUploads;
        merged.slowDraw = newRecord.slowDraw + oldRecord.slowDraw;
        // Copies are passed because prepare consumes its lists by removing entries, which leaves
        // the records' own buckets intact.
        ArrayList<Integer> percentileBuckets = mergePercentile(newRecord.totalFrames, oldRecord.totalFrames
                , new ArrayList<>(newRecord.getPercentileBuckets()), new ArrayList<>(oldRecord.getPercentileBuckets()));
        merged.setPercentileBuckets(percentileBuckets);
        return merged;
    }

    /**
     * Returns the combined 90th, 95th and 99th percentile frame times, in that order.
     */
    private static ArrayList<Integer> mergePercentile(int newTotalFrames, int oldTotalFrames,
                                                      ArrayList<Integer> newPercentile, ArrayList<Integer> oldPercentile) {
        ArrayList<Integer> result = new ArrayList<>();
        // At most six slots, indexes four to nine, are filled; the rest stay zero and subtract
        // nothing in findPercentile.
        int[] frameCounts = new int[10];
        int[] frameTimeForFrameCountIndex = new int[10];
        prepare(frameCounts, frameTimeForFrameCountIndex, newTotalFrames, oldTotalFrames, newPercentile, oldPercentile);
        result.add(findPercentile(frameCounts, frameTimeForFrameCountIndex, 90, newTotalFrames, oldTotalFrames));
        result.add(findPercentile(frameCounts, frameTimeForFrameCountIndex, 95, newTotalFrames, oldTotalFrames));
        result.add(findPercentile(frameCounts, frameTimeForFrameCountIndex, 99, newTotalFrames, oldTotalFrames));
        return result;
    }

    /**
     * Merges two lists, each holding at most three entries in the order 90th, 95th, 99th, into
     * slots from index 9 downward, largest frame time first. Each slot gets a frame time and the
     * count of frames at or above it, taken as a tail share of that list's own total: size three
     * means the last entry is the 99th, so 1%, size two 5%, size one 10%. Example: new 1000 frames
     * [10,16,30] and old 500 frames [12,20,40] give slots 9..4 as 40/5, 30/10, 20/25, 16/50,
     * 12/50, 10/100.
     */
    private static void prepare(int[] frameCounts, int[] frameTimeForFrameCountIndex,
                                int newTotalFrames, int oldTotalFrames,
                                ArrayList<Integer> newPercentile, ArrayList<Integer> oldPercentile) {
        int k = 9;
        int[] tailPercent = new int[]{10, 5, 1};
        // Like the merge step of a merge sort, each pass takes the larger last value, so the slots
        // end up in descending order from index 9.
        while (!newPercentile.isEmpty() && !oldPercentile.isEmpty()) {
            int oldSize = oldPercentile.size();
            int newSize = newPercentile.size();
            int left = newPercentile.get(newSize - 1);
            int right = oldPercentile.get(oldSize - 1);
            if (left >= right) {
                frameTimeForFrameCountIndex[k] = left;
                // Integer division, e.g. 1 * 1000 / 100 = 10 frames; a total below 100 gives zero
                // frames for the 1% tail.
                frameCounts[k] = tailPercent[newSize - 1] * newTotalFrames / 100;
                k--;
                newPercentile.remove(newSize - 1);
            } else {
                frameTimeForFrameCountIndex[k] = right;
                frameCounts[k] = tailPercent[oldSize - 1] * oldTotalFrames / 100;
                k--;
                oldPercentile.remove(oldSize - 1);
            }
        }
        ArrayList<Integer> temp;
        int total;
        // At most one list still holds entries here and they are copied the same way; if both are
        // empty, temp is the empty old list and nothing is added.
        if (newPercentile.isEmpty()) {
            temp = oldPercentile;
            total = oldTotalFrames;
        } else {
            temp = newPercentile;
            total = newTotalFrames;
        }
        while (!temp.isEmpty()) {
            int tempSize = temp.size();
            int value = temp.get(tempSize - 1);
            frameCounts[k] = tailPercent[tempSize - 1] * total / 100;
            frameTimeForFrameCountIndex[k] = value;
            k--;
            temp.remove(tempSize - 1);
        }
    }

    /**
     * Walks the slots from the slowest down, subtracting each slot's frame count from the number
     * of frames that must lie above the percentile, and returns the frame time of the slot where
     * that number reaches zero, or 0 if it never does. With the prepare example, 1500 frames at
     * the 90th leave 150 above; minus 5, 10, 25, 50 and 50 leaves 10, and slot 4 (100) ends it,
     * giving 10. The 95th gives 16 and the 99th gives 30.
     */
    private static Integer findPercentile(int[] frameCounts, int[] frameTimeForFrameCountIndex,
                                          int percentile, int newTotalFrames, int oldTotalFrames) {
        int totalFrameCount = newTotalFrames + oldTotalFrames;
        // int arithmetic, so percentile times the total must stay below Integer.MAX_VALUE, which
        // holds for totals up to about 21 million frames.
        int pos = percentile * totalFrameCount / 100;
        int remaining = totalFrameCount - pos;
        for (int i = 9; i >= 0; i--) {
            remaining -= frameCounts[i];
            if (remaining <= 0) {
                return frameTimeForFrameCountIndex[i];
            }
        }
        return 0;
    }

    /**
     * Parses command output in blocks separated by blank lines; each nonblank line is keyed by its
     * text before the first colon, and unknown keys are ignored. A block is committed only when a
     * blank line follows it. A package seen twice is merged into its first entry with mergeRecord.
     * A read error is logged and the records collected so far are returned.
     */
    private static ArrayList<GraphicRecord> parseInputStream(InputStream input) throws NumberFormatException {
        InputStreamReader inputStreamReader = new InputStreamReader(input);
        BufferedReader reader = new BufferedReader(inputStreamReader);
        ArrayList<GraphicRecord> graphicRecords = new ArrayList<>();
        try {
            GraphicRecord newRecord = null;
            ArrayList<Integer> percentileBuckets = null;
            String line;
            boolean duplicate = false;// if the package is already in the arraylist
            while ((line = reader.readLine()) != null) {
                // Emptiness is checked before trimming, so a line of only spaces is not a
                // separator; it trims to an empty key and falls to default.
                if (!line.equals("")) {
                    line = line.trim();
                    switch (line.split(":")[0]) {
                        case "Package":
                            // The package name is the second space-separated token, e.g. "Package:
                            // com.example.app" gives com.example.app.
                            newRecord = new GraphicRecord(line.split(" ")[1]);
                            if (graphicRecords.contains(newRecord)) {
                                duplicate = true;
                            }
                            break;
                        case "Stats since":
                            // Field lines expect an earlier Package line in the same block, since
                            // newRecord is null until one is read.
                            newRecord.statsSince = getLongValue(line);
                            break;
                        case "Total frames rendered":
                            newRecord.totalFrames = getIntValue(line);
                            break;
                        case "Janky frames":
                            newRecord.jankyFrames = getIntValue(line);
                            break;
                        case "Number Missed Vsync":
                            newRecord.missedVsync = getIntValue(line);
                            break;
                        case "Number High input latency":
                            newRecord.highInputLatency = getIntValue(line);
                            break;
                        case "Number Slow UI thread":
                            newRecord.slowUIThread = getIntValue(line);
                            break;
                        case "Number Slow bitmap uploads":
                            newRecord.slowBitmapUploads = getIntValue(line);
                            break;
                        case "Number Slow draw":
                            newRecord.slowDraw = getIntValue(line);
                            break;
                        case "90th percentile":
                            // A 90th line starts a fresh list, and the 95th and 99th lines append
                            // to it. The list is attached only at the 99th, which gives the
                            // ascending three-entry order that prepare relies on.
                            percentileBuckets = new ArrayList<Integer>();
                            percentileBuckets.add(getIntValue(line));
                            break;
                        case "95th percentile":
                            if (percentileBuckets != null) {
                                percentileBuckets.add(getIntValue(line));
                            }
                            break;
                        case "99th percentile":
                            if (percentileBuckets != null) {
                                percentileBuckets.add(getIntValue(line));
                                newRecord.setPercentileBuckets(percentileBuckets);
                            }
                            break;
                        default:
                            break;
                    }
                    // Nonblank lines stop here; only a blank line reaches the commit step below.
                    continue;
                }
                if (duplicate) {
                    int index = graphicRecords.indexOf(newRecord);
                    GraphicRecord oldRecord = graphicRecords.get(index);
                    GraphicRecord merged = mergeRecord(oldRecord, newRecord);
                    graphicRecords.set(index, merged);
                    duplicate = false;
                } else if (newRecord != null) {
                    graphicRecords.add(newRecord);
                }
                // Reset so that a second blank line in a row commits nothing.
                newRecord = null;
            }
        } catch (IOException e) {
            Log.e("MiuiPerf", "parse the inputStream from process error", e);
        } finally {
            try {
                reader.close();
                inputStreamReader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return graphicRecords;
    }

    /**
     * Returns the first run of digits that follows a colon and one more character, normally a
     * space; for "Janky frames: 56 (4.5%)" that is 56. Returns 0 when there are no such digits,
     * and Integer.valueOf throws NumberFormatException when the digits exceed the int range.
     */
    private static int getIntValue(String s) {
        String regEx = "(?<=:.)\\d+";// a leading space
        Pattern p = Pattern.compile(regEx);
        Matcher m = p.matcher(s);
        if (m.find()) {
            return Integer.valueOf(m.group());
        }
        return 0;
    }

    /**
     * Same match as getIntValue but parsed as long; used for statsSince.
     */
    private static long getLongValue(String s) {
        String regEx = "(?<=:.)\\d+";
        Pattern p = Pattern.compile(regEx);
        Matcher m = p.matcher(s);
        if (m.find()) {
            return Long.valueOf(m.group());
        }
        return 0L;
    }

    /**
     * Serializes the list with gzip compression into today's file, replacing any earlier content;
     * failures are logged and no exception reaches the caller.
     */
    private static void writeToFile(ArrayList<GraphicRecord> graphicRecords, Context context) {
        String fileName = context.getExternalFilesDir("graphics_stats").getAbsolutePath() + File.separator + generateNameOfDay(STATS_FILE_SUFFIX);
        FileOutputStream fileOutputStream = null;
        GZIPOutputStream gzipOutputStream = null;
        ObjectOutputStream oos = null;
        try {
            fileOutputStream = new FileOutputStream(new File(fileName));
            gzipOutputStream = new GZIPOutputStream(fileOutputStream);
            oos = new ObjectOutputStream(gzipOutputStream);
            oos.writeObject(graphicRecords);
        } catch (FileNotFoundException e) {
            Log.e("MiuiPerf", "can't read or write file " + fileName, e);
        } catch (IOException e) {
            Log.e("MiuiPerf", "write file " + fileName + "error", e);
        } finally {
            try {
                // Closing the ObjectOutputStream first flushes buffered objects and writes the
                // gzip trailer through the chain; the later closes act on streams it has already
                // closed.
                if (oos != null) {
                    oos.close();
                }
                if (gzipOutputStream != null) {
                    gzipOutputStream.close();
                }
                if (fileOutputStream != null) {
                    fileOutputStream.close();
                }
            } catch (IOException e) {
                Log.e("MiuiPerf", "error when closing stream", e);
            }
        }
    }

    /**
     * Loads a list written by writeToFile. Returns null when the file is missing, is not gzip
     * data, or holds a class outside RECORD_FILE_CLASSES; the last case surfaces as an
     * IOException.
     */
    public static ArrayList<GraphicRecord> readFromFile(File f) {
        FileInputStream fileInputStream = null;
        GZIPInputStream gzipInputStream = null;
        ObjectInputStream ois = null;
        ArrayList<GraphicRecord> result = null;
        try {
            fileInputStream = new FileInputStream(f);
            gzipInputStream = new GZIPInputStream(fileInputStream);
            ois = newRecordInputStream(gzipInputStream);
            result = (ArrayList<GraphicRecord>) ois.readObject();
            // The finally block still runs and closes the streams after this value is chosen.
            return result;
        } catch (FileNotFoundException e) {
            Log.e("MiuiPerf", "can't read or write file " + f.getName(), e);
            return null;
        } catch (ClassNotFoundException e) {
            Log.d("MiuiPerf", "can't find class in path " + f.getName(), e);
            return null;
        } catch (IOException e) {
            Log.e("MiuiPerf", "write file " + f.getName() + "error", e);
            return null;
        } finally {
            try {
                if (ois != null) {
                    ois.close();
                }
                if (gzipInputStream != null) {
                    gzipInputStream.close();
                }
                if (fileInputStream != null) {
                    fileInputStream.close();
                }
            } catch (IOException e) {
                Log.e("MiuiPerf", "error when closing stream", e);
            }
        }
    }

    /**
     * A new SimpleDateFormat is built on each call, so no formatter instance is shared between
     * threads; this is the yyyyMMdd form used in file names.
     */
    public static String formatDate(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        return sdf.format(date);
    }

    /**
     * Returns null and logs at debug level when the text doesn't match yyyyMMdd; getLatestFile
     * relies on this to skip other names.
     */
    public static Date parse(String strDate) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        try {
            return sdf.parse(strDate);
        } catch (ParseException e) {
            Log.d("MiuiPerf", "parse " + strDate + " exception!", e);
            return null;
        }
    }

    /**
     * Deletes every entry in the stats directory except today's file, so only the day still being
     * built is kept; a failed delete is only logged and the loop goes on.
     */
    public static void removeUploadedFile(Context context) {
        String filePath = context.getExternalFilesDir("graphics_stats").getAbsolutePath();
        File dir = new File(filePath);
        File[] list = dir.listFiles();
        // listFiles returns null when the directory is missing or can't be read.
        if (list == null) {
            return;
        }
        String fileName = generateNameOfDay(STATS_FILE_SUFFIX);
        for (int i = 0; i < list.length; i++) {
            File file = list[i];
            if (!file.getName().equals(fileName)) {
                if (!file.delete()) {
                    Log.d("MiuiPerf", "Delete file fail!");
                }
            }
        }
    }
}
