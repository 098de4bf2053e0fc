/*
 * Reads, merges and writes a per-channel, per-day program list kept in MIDP record stores, along
 * with a per-day array of marked flags. A day number counts whole days since the epoch in GMT and
 * becomes a yyyymmdd suffix on store names. The "pr" stores hold one record per channel, the "sel"
 * stores hold the marked flags, and one "cpr" store holds compressed multi-day, multi-channel
 * records. loadChannelDay folds the matching cpr data into the channel's pr record and writes the
 * result back through saveChannelDay. Two static three-slot caches map channel ids to record ids
 * per day, so a lookup does not scan a store each time. Cut-off deletion runs through
 * cleanupOldRecords, and purgeOldStores runs when a write through writeRecordWithRetry finds the
 * device store full.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotOpenException;

import mobi.quamerio.main.Main;

/**
 * An instance is one channel's program list for one day. Its fields are public and are filled
 * either by loadChannelDay or by the caller, and saveSelection and setFlag write back to the
 * stores keyed by day and channelId.
 */
public class Alarm {

    /**
     * Days since 1970-01-01 in GMT. Multiplied by 86,400,000 ms it gives the calendar date used as
     * the store suffix, so day 10 maps to 19700111.
     */
    public int day;
    /**
     * Key inside every day store. It is written with writeShort and read back with
     * readUnsignedShort, so only its low 16 bits survive a save and a later comparison.
     */
    public int channelId;
    /**
     * saveSelection writes one flag per element in array order, and loadChannelDay applies stored
     * flags back by the same positions.
     */
    public TimedEntryItem[] programs;

    /**
     * Day tag for each pr cache slot. Zero marks a slot that is empty or being rebuilt, and
     * findPrSlot matches a requested day against these values.
     */
    private static int[] prSlotDays;
    /**
     * Per-slot map from a boxed channel id to the record id of that channel's record in the slot's
     * pr store. loadPrIndex creates all three slots on first use.
     */
    private static Hashtable[] prRecordIndex;
    /**
     * Slot that the next loadPrIndex overwrites. It cycles 0, 1, 2, so the day loaded longest ago
     * is replaced first.
     */
    private static int prNextSlot;

    /**
     * Same layout as the pr cache fields, but for the sel stores that hold marked flags.
     * loadSelIndex fills these fields and findSelSlot reads them.
     */
    private static int[] selSlotDays;
    private static Hashtable[] selRecordIndex;
    /**
     * Rotation pointer for the sel cache. Only a full resetCache rewinds it to 0.
     */
    private static int selNextSlot;

    // last reached step, reported in error messages
    private static int lastStep;

    /**
     * Creates an empty list with day and channelId left at 0. programs is non-null, so
     * saveSelection on such an instance writes a zero count instead of throwing on a null array.
     */
    public Alarm() {
        programs = new TimedEntryItem[0];
    }

    /**
     * The array reference is stored as given, not copied, so later changes the caller makes to its
     * elements show through this instance.
     */
    public Alarm(int dy, int ch, TimedEntryItem[] prgs) {
        day = dy;
        channelId = ch;
        programs = prgs;
    }

    /**
     * Evicts cache slots in both caches. Day 0 clears every slot and restarts the rotation. Any
     * other day clears only slots tagged with an earlier day: with tags 5, 7 and 9, a call with 8
     * empties the first two and keeps 9. Slots already tagged 0 are simply emptied again. A cache
     * that was never created stays null.
     */
    public static synchronized void resetCache(int day) {
        if (prRecordIndex != null) {
            for (int i = 0; i < prRecordIndex.length; i++) {
                if (day == 0 || prSlotDays[i] < day) {
                    prRecordIndex[i] = new Hashtable();
                    prSlotDays[i] = 0;
                }
            }
        }
        if (selRecordIndex != null) {
            for (int i = 0; i < selRecordIndex.length; i++) {
                if (day == 0 || selSlotDays[i] < day) {
                    selRecordIndex[i] = new Hashtable();
                    selSlotDays[i] = 0;
                }
            }
        }
        // Only a full reset rewinds the rotation. A partial reset keeps the pointer, so a freed
        // slot is refilled only when the rotation reaches it.
        if (day == 0) {
            prNextSlot = 0;
            selNextSlot = 0;
        }
    }

    /**
     * Rebuilds the slot at prNextSlot for reqday by reading the first unsigned short of every
     * record in that day's pr store. It then tags the slot, advances the rotation and returns the
     * slot index. A missing store still yields a tagged slot with an empty map, so later lookups
     * for that day answer 0 without reopening the store. When two records carry the same channel
     * id, the one enumerated later wins.
     */
    private static synchronized int loadPrIndex(int reqday) throws RecordStoreException, IOException {
        String pageKey = null;
        byte[] record = null;
        DataInputStream rdis = null;
        InputStream bis = null;
        // On the first load, all three slots of this cache are allocated at once.
        if (prRecordIndex == null) {
            prRecordIndex = new Hashtable[3];
            prSlotDays = new int[3];
            for (int i = 0; i < prRecordIndex.length; i++) {
                prRecordIndex[i] = new Hashtable();
                prSlotDays[i] = 0;
            }
        }
        // The slot is emptied and untagged before any I/O. If reading fails part way, the slot
        // keeps the entries added so far but carries no nonzero day, so lookups for real days do
        // not match it.
        prRecordIndex[prNextSlot] = new Hashtable();
        prSlotDays[prNextSlot] = 0;
        RecordStore pagesStore = null;
        try {
            // The day number is turned into a GMT calendar date and zero-padded to yyyymmdd. For
            // example, day 10 is 1970-01-11 and gives the store name pr19700111.
            Calendar dt = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            dt.setTime(new Date((long) reqday * 24L * 60L * 60L * 1000L));
            int year = dt.get(Calendar.YEAR);
            int month = dt.get(Calendar.MONTH) + 1;
            int d = dt.get(Calendar.DAY_OF_MONTH);
            StringBuffer sb = new StringBuffer();
            sb.append(year);
            if (month < 10) {
                sb.append("0");
            }
            sb.append(month);
            if (d < 10) {
                sb.append("0");
            }
            sb.append(d);
            pageKey = "pr" + sb.toString();
            // The store is opened without creating it. When it does not exist, the exception is
            // swallowed and pagesStore stays null.
            pagesStore = RecordStore.openRecordStore(pageKey, false);
        } catch (RecordStoreException e) {
        }
        if (pagesStore != null) {
            try {
                // A null filter and a null comparator enumerate every record in no defined order,
                // and the enumeration is not kept updated.
                RecordEnumeration sre = pagesStore.enumerateRecords(null, null, false);
                while (sre.hasNextElement()) {
                    int id = sre.nextRecordId();
                    // Settings.readRecord can return null here; such records are left out of the
                    // index.
                    if ((record = Settings.readRecord(pagesStore, id)) != null) {
                        bis = new ByteArrayInputStream(record);
                        rdis = new DataInputStream(bis);
                        int channelId = rdis.readUnsignedShort();
                        rdis.close();
                        prRecordIndex[prNextSlot].put(new Integer(channelId), new Integer(id));
                    }
                }
                // The store is closed and nulled on the normal path, so the finally block closes
                // it only after an exception, which still reaches the caller.
                pagesStore.closeRecordStore();
                pagesStore = null;
            } finally {
                if (pagesStore != null) {
                    try {
                        pagesStore.closeRecordStore();
                    } catch (RecordStoreException e1) {
                    }
                }
            }
        }
        // The slot is tagged even when the store was missing. The return value is the slot just
        // filled: loading into slot 2 returns 2 and moves prNextSlot to 0.
        prSlotDays[prNextSlot] = reqday;
        int ret = prNextSlot;
        prNextSlot = (prNextSlot + 1) % prRecordIndex.length;
        return ret;
    }

    /**
     * Linear search over the three tags. It returns the first slot tagged with day, or -1 when
     * there is none or the cache has not been created yet.
     */
    private static synchronized int findPrSlot(int day) {
        int slot = -1;
        if (prRecordIndex != null) {
            for (int i = 0; i < prRecordIndex.length; i++) {
                if (prSlotDays[i] == day) {
                    slot = i;
                    break;
                }
            }
        }
        return slot;
    }

    /**
     * Returns the record id of channelId in that day's pr store, loading the day's index into the
     * next rotation slot on a cache miss. It returns 0 when the channel has no record; record
     * store ids start at 1, so 0 never collides with a real id.
     */
    private static synchronized int findPrRecord(int day, int channelId) throws RecordStoreException, IOException {
        int slot = findPrSlot(day);

        // saveChannelDay sets lastStep to 100 before calling here, so a value above 100 selects
        // the 150-range markers. Calls from loadChannelDay use 2 to 4, which keeps the two paths
        // apart in error reports.
        if (lastStep > 100) {
            lastStep = 150;
        } else {
            lastStep = 2;
        }

        if (slot < 0) {
            if (lastStep > 100) {
                lastStep = 151;
            } else {
                lastStep = 3;
            }
            // Loading may evict another day's slot. The returned index is used directly, so no
            // second search is needed.
            slot = loadPrIndex(day);
        }

        if (lastStep > 100) {
            lastStep = 152;
        } else {
            lastStep = 4;
        }
        Integer recordId = null;
        // Keys are boxed Integer objects, so the lookup depends on Integer value equality, not on
        // object identity.
        if ((recordId = (Integer) prRecordIndex[slot].get(new Integer(channelId))) != null) {
            return recordId.intValue();
        }
        return 0;
    }

    /**
     * Runs the same procedure as loadPrIndex on the sel store of reqday and the sel cache.
     * saveSelection also calls it right after a full reset, so a store about to be created has an
     * empty, tagged index slot for its day.
     */
    private static synchronized int loadSelIndex(int reqday) throws RecordStoreException, IOException {
        String pageKey = null;
        byte[] record = null;
        DataInputStream rdis = null;
        InputStream bis = null;
        if (selRecordIndex == null) {
            selRecordIndex = new Hashtable[3];
            selSlotDays = new int[3];
            for (int i = 0; i < selRecordIndex.length; i++) {
                selRecordIndex[i] = new Hashtable();
                selSlotDays[i] = 0;
            }
        }
        // As in the pr cache, the slot is emptied and untagged before any I/O.
        selRecordIndex[selNextSlot] = new Hashtable();
        selSlotDays[selNextSlot] = 0;
        RecordStore pagesStore = null;
        try {
            Calendar dt = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            dt.setTime(new Date((long) reqday * 24L * 60L * 60L * 1000L));
            int year = dt.get(Calendar.YEAR);
            int month = dt.get(Calendar.MONTH) + 1;
            int day = dt.get(Calendar.DAY_OF_MONTH);
            StringBuffer sb = new StringBuffer();
            sb.append(year);
            if (month < 10) {
                sb.append("0");
            }
            sb.append(month);
            if (day < 10) {
                sb.append("0");
            }
            sb.append(day);
            pageKey = "sel" + sb.toString();
            pagesStore = RecordStore.openRecordStore(pageKey, false);
        } catch (RecordStoreException e) {
        }
        if (pagesStore != null) {
            try {
                RecordEnumeration sre = pagesStore.enumerateRecords(null, null, false);
                while (sre.hasNextElement()) {
                    int id = sre.nextRecordId();
                    if ((record = Settings.readRecord(pagesStore, id)) != null) {
                        bis = new ByteArrayInputStream(record);
                        rdis = new DataInputStream(bis);
                        int channelId = rdis.readUnsignedShort();
                        rdis.close();
                        selRecordIndex[selNextSlot].put(new Integer(channelId), new Integer(id));
                    }
                }
                pagesStore.closeRecordStore();
                pagesStore = null;
            } finally {
                if (pagesStore != null) {
                    try {
                        pagesStore.closeRecordStore();
                    } catch (RecordStoreException e1) {
                    }
                }
            }
        }
        // The slot is tagged and the rotation advances even when no sel store exists for reqday.
        selSlotDays[selNextSlot] = reqday;
        int ret = selNextSlot;
        selNextSlot = (selNextSlot + 1) % selRecordIndex.length;
        return ret;
    }

    /**
     * Returns the first sel slot tagged with day, or -1 when there is none or the cache has not
     * been created.
     */
    private static synchronized int findSelSlot(int day) {
        int slot = -1;
        if (selRecordIndex != null) {
            for (int i = 0; i < selRecordIndex.length; i++) {
                if (selSlotDays[i] == day) {
                    slot = i;
                    break;
                }
            }
        }
        return slot;
    }

    /**
     * Looks up the sel store with the same miss handling and the same 0 result as findPrRecord,
     * but without step markers.
     */
    private static synchronized int findSelRecord(int day, int channelId) throws RecordStoreException, IOException {
        int slot = findSelSlot(day);

        if (slot < 0) {
            slot = loadSelIndex(day);
        }

        Integer recordId = null;
        if ((recordId = (Integer) selRecordIndex[slot].get(new Integer(channelId))) != null) {
            return recordId.intValue();
        }
        return 0;
    }

    /**
     * Builds the Alarm for one channel and day in three stages. First it reads the channel's
     * record from the day's pr store. Then it merges in matching compressed data from the cpr
     * store and writes the merged list back through saveChannelDay. Finally it applies marked
     * flags from loadSelection. No checked exception escapes: memory, record store and I/O
     * failures each replace programs with one TimedEntryItem built from -1 and a message text.
     */
    public static synchronized Alarm loadChannelDay(int day, int channelId) {
        lastStep = 0;
        TimedEntryItem[] programs = new TimedEntryItem[0];
        byte[][] rawEntries = null;
        Alarm result = new Alarm(day, channelId, programs);
        String pageKey = null;
        RecordStore pagesStore = null;
        byte[] record = null;
        DataInputStream rdis = null;
        InputStream bis = null;
        try {
            // The channel's PageEntry supplies offset, which is copied into every entry's
            // timeZoneOffset, and count, which gates the cpr merge below.
            PageEntry entry = PageEntry.loadEntry(channelId);
            Calendar dt = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            dt.setTime(new Date((long) day * 24L * 60L * 60L * 1000L));
            int year = dt.get(Calendar.YEAR);
            int month = dt.get(Calendar.MONTH) + 1;
            int d = dt.get(Calendar.DAY_OF_MONTH);
            // timeOffset and selected keep their defaults of 0 and true when the channel has no pr
            // record. Both are passed on to saveChannelDay if the merge runs.
            int timeOffset = 0;
            boolean selected = true;
            StringBuffer sb = new StringBuffer();
            sb.append(year);
            if (month < 10) {
                sb.append("0");
            }
            sb.append(month);
            if (d < 10) {
                sb.append("0");
            }
            sb.append(d);
            // This only checks whether the day's pr store exists, and the store is closed again at
            // once. The flag gates both the cpr merge and the selection step, so a day with no pr
            // store returns an empty list.
            try {
                pageKey = "pr" + sb.toString();
                pagesStore = RecordStore.openRecordStore(pageKey, false);
            } catch (RecordStoreException e) {
            }
            boolean prStore = (pagesStore != null);
            if (pagesStore != null) {
                pagesStore.closeRecordStore();
                pagesStore = null;
            }

            lastStep = 1;
            // The lookup happens after the probing store is closed. On a miss, findPrRecord opens
            // the same store to build the index.
            int recordId = findPrRecord(day, channelId);
            if (recordId > 0) {
                lastStep = 5;
                // The store is reopened by the pr name still held in pageKey.
                pagesStore = RecordStore.openRecordStore(pageKey, false);
                bis = new ByteArrayInputStream(Settings.readRecord(pagesStore, recordId));
                rdis = new DataInputStream(bis);
                lastStep = 6;

                // the record starts with the channel id
                int id = rdis.readUnsignedShort();
                lastStep = 7;

                // A record whose stored id differs from channelId is read no further, and the list
                // stays as it was.
                if (id == channelId) {
                    lastStep = 8;
                    timeOffset = rdis.readInt(); // time offset
                    lastStep = 9;
                    selected = rdis.readBoolean(); // flag
                    lastStep = 10;

                    // After the header fields, a nonzero count byte means the entries follow
                    // directly (flat form). A zero byte means the real count follows, then that
                    // many skipped bytes, then a run of compressed pages (paged form).
                    int numentries = rdis.readUnsignedByte();
                    lastStep = 11;
                    if (numentries > 0) {
                        lastStep = 12;

                        // One TimedEntryItem and one raw block are kept per counted entry. A count
                        // byte caps the flat form at 255 entries.
                        programs = new TimedEntryItem[numentries];
                        rawEntries = new byte[numentries][];
                        for (int i = 0; i < numentries; i++) {
                            lastStep = 13;
                            programs[i] = new TimedEntryItem();
                            programs[i].minutes = rdis.readUnsignedShort();
                            lastStep = 14;
                            // A flat entry is an unsigned short of minutes, an optional 255 byte,
                            // an unsigned short length l, l further bytes, then an int. mark(3)
                            // lets the peeked byte be pushed back when it is not 255. mark(2) then
                            // re-marks the length, so the resets below return to the start of the
                            // block.
                            rdis.mark(3);
                            boolean slt = false;
                            int b = rdis.readUnsignedByte();
                            lastStep = 15;
                            if (b == 255) {
                                slt = true;
                            } else {
                                rdis.reset();
                                rdis.mark(2);
                            }
                            lastStep = 16;
                            int l = rdis.readUnsignedShort();
                            lastStep = 17;
                            // Worked sizes: with the 255 byte and l = 5, the block is 1 + 2 + 5 =
                            // 8 bytes; without it, 7. The block is copied raw into rawEntries so
                            // it can be written back unchanged. The stream is then reset so
                            // readEntryTitle parses the same bytes.
                            int schl = 2 + l + (slt ? 1 : 0);
                            rdis.reset();
                            lastStep = 18;
                            rdis.mark(schl);
                            rawEntries[i] = new byte[schl];
                            rdis.readFully(rawEntries[i]);
                            lastStep = 19;
                            rdis.reset();
                            lastStep = 20;
                            programs[i].title = Settings.readEntryTitle(rdis);
                            lastStep = 21;
                            programs[i].announceId = rdis.readInt();
                            lastStep = 22;
                            programs[i].timeZoneOffset = entry.offset;
                            lastStep = 23;
                        }
                    } else {
                        lastStep = 24;
                        // Paged form: this byte is the entry count of the first page, and that
                        // many bytes are then skipped. What remains is a sequence of pages, each
                        // prefixed by its compressed length.
                        numentries = rdis.readUnsignedByte();
                        lastStep = 25;
                        if (numentries > 0) {
                            programs = new TimedEntryItem[numentries];
                            rawEntries = new byte[numentries][];
                            for (int i = 0; i < numentries; i++) {
                                programs[i] = new TimedEntryItem();
                            }

                            lastStep = 26;
                            rdis.skip(numentries);
                            lastStep = 27;
                            // Each page holds numentries entries. After a page, any remaining data
                            // starts with an unsigned short giving the entry count of the next
                            // page.
                            while (rdis.available() > 0) {

                                lastStep = 28;
                                int l = rdis.readUnsignedShort();
                                lastStep = 29;
                                byte[] compPage = new byte[l];
                                rdis.readFully(compPage);

                                lastStep = 30;
                                byte[] page = null;
                                // When memory runs out, decompression is retried once after
                                // PageEntry.reset(). An IOException from decompression makes the
                                // raw stored bytes serve as the page.
                                try {
                                    try {
                                        page = ByteCompressor.decompress(compPage);
                                    } catch (OutOfMemoryError f) {
                                        PageEntry.reset();
                                        page = ByteCompressor.decompress(compPage);
                                    }
                                } catch (IOException f) {
                                    page = compPage;
                                }

                                lastStep = 31;
                                DataInputStream pageis = new DataInputStream(new ByteArrayInputStream(page));
                                int ei = 0;
                                // Page entries carry no 255 marker. Each is minutes, a
                                // length-prefixed string read with readUTF, then an int. The raw
                                // copy is the two-byte prefix plus l bytes, so l = 5 gives 7
                                // bytes.
                                for (int i = 0; i < numentries; i++) {
                                    lastStep = 32;
                                    int time = pageis.readUnsignedShort();
                                    lastStep = 33;
                                    pageis.mark(2);
                                    l = pageis.readUnsignedShort();
                                    lastStep = 34;
                                    l += 2;
                                    pageis.reset();
                                    lastStep = 35;
                                    pageis.mark(l);
                                    byte[] rawEntry = new byte[l];
                                    pageis.readFully(rawEntry);
                                    lastStep = 36;
                                    pageis.reset();
                                    lastStep = 37;
                                    String title = pageis.readUTF();
                                    lastStep = 38;
                                    int chanId = pageis.readInt();
                                    lastStep = 39;
                                    // Merge by time: the cursor ei skips slots whose minutes are
                                    // set and earlier than the incoming time. The entry then lands
                                    // on a free slot, on the slot with the same time, or on a
                                    // later slot, which it overwrites. With slots 480, 600, 0 and
                                    // incoming 600, slot 0 is skipped and slot 1 is updated in
                                    // place.
                                    while (programs[ei].minutes > 0 && programs[ei].minutes < time) {
                                        ++ei;
                                    }
                                    if (ei < programs.length) {
                                        programs[ei].minutes = time;
                                        // An empty incoming title never replaces an existing one.
                                        // Merging a page with empty titles therefore updates times
                                        // and ints while the earlier titles and their raw blocks
                                        // stay paired.
                                        if (!title.equals("") || programs[ei].title == null) {
                                            programs[ei].title = title;
                                            rawEntries[ei] = rawEntry;
                                        }
                                        programs[ei].announceId = chanId;
                                        programs[ei].timeZoneOffset = entry.offset;
                                        ++ei;
                                    }
                                }

                                lastStep = 40;
                                pageis.close();
                                lastStep = 41;
                                if (rdis.available() > 0) {
                                    lastStep = 42;
                                    numentries = rdis.readUnsignedShort();
                                    lastStep = 43;
                                }
                            }
                        }
                    }
                }
                lastStep = 44;
                rdis.close();
                lastStep = 45;
                pagesStore.closeRecordStore();
                lastStep = 46;
                pagesStore = null;
            }
            // The cpr merge and the selection step run whenever the day's pr store existed at the
            // check above, whether or not it held a record for this channel.
            if (prStore) {
                lastStep = 47;
                try {
                    pagesStore = RecordStore.openRecordStore("cpr", false);
                } catch (RecordStoreException e) {
                }
                // The merge runs only when the cpr store exists and the current timeOffset is
                // below the channel's count. Otherwise the pr record is not rewritten.
                if (pagesStore != null && timeOffset < entry.count) {
                    lastStep = 48;
                    boolean match = false;
                    // Records are visited in the order set by the comparator taken from the main
                    // screen object, not by record id.
                    RecordEnumeration sre = pagesStore.enumerateRecords(null,
                            Main.midlet.canvas.mainScreen, false);
                    while (sre.hasNextElement()) {
                        lastStep = 49;
                        int id = sre.nextRecordId();
                        lastStep = 50;
                        record = Settings.readRecord(pagesStore, id);
                        lastStep = 51;
                        if (record != null) {
                            lastStep = 52;
                            bis = new ByteArrayInputStream(record);
                            rdis = new DataInputStream(bis);

                            // The leading int of a cpr record is compared with timeOffset. Smaller
                            // values skip the record, and each accepted record raises timeOffset
                            // to its value, so the value finally saved comes from the last
                            // accepted record.
                            recordId = rdis.readInt();
                            lastStep = 53;
                            if (recordId >= timeOffset) {

                                lastStep = 54;
                                timeOffset = recordId;
                                match = false;
                                // Cpr layout: an int, a count byte of day numbers, those days as
                                // unsigned shorts, an unsigned short count of channel ids, those
                                // ids, a days-by-channels matrix of unsigned short lengths, and
                                // finally one compressed block that runs to the end of the record.
                                int bytetime = rdis.readUnsignedByte();
                                lastStep = 55;
                                int[] dates = new int[bytetime];
                                for (int i = 0; i < bytetime; i++) {
                                    lastStep = 56;
                                    dates[i] = rdis.readUnsignedShort();
                                    lastStep = 57;
                                    if (dates[i] == day) {
                                        match = true;
                                    }
                                }

                                // The rest of the record is read only when both this day and this
                                // channel appear in its lists.
                                if (match) {
                                    lastStep = 58;
                                    match = false;
                                    int chanTime = rdis.readUnsignedShort();
                                    lastStep = 59;
                                    int[] chanIdList = new int[chanTime];
                                    for (int i = 0; i < chanTime; i++) {
                                        lastStep = 60;
                                        chanIdList[i] = rdis.readUnsignedShort();
                                        lastStep = 61;
                                        if (chanIdList[i] == channelId) {
                                            match = true;
                                        }
                                    }

                                    if (match) {
                                        lastStep = 62;
                                        // The matrix is row-major: all channels for the first
                                        // listed day, then for the next day. The decompressed
                                        // block is walked below in the same order.
                                        int[][] itemsLengths = new int[bytetime][chanTime];
                                        for (int i = 0; i < bytetime; i++) {
                                            for (int j = 0; j < chanTime; j++) {
                                                lastStep = 63;
                                                itemsLengths[i][j] = rdis.readUnsignedShort();
                                                lastStep = 64;
                                            }
                                        }

                                        lastStep = 65;
                                        int crlen = rdis.available();
                                        lastStep = 66;
                                        byte[] complist = new byte[crlen];
                                        rdis.readFully(complist);
                                        byte[] list = null;
                                        lastStep = 67;
                                        // Only running out of memory is retried here. An
                                        // IOException from this decompression reaches the outer
                                        // handler and produces the error entry.
                                        try {
                                            lastStep = 68;
                                            list = ByteCompressor.decompress(complist);
                                            lastStep = 69;
                                        } catch (OutOfMemoryError f) {
                                            lastStep = 70;
                                            PageEntry.reset();
                                            lastStep = 71;
                                            list = ByteCompressor.decompress(complist);
                                            lastStep = 72;
                                        }

                                        lastStep = 73;
                                        rdis.close();
                                        lastStep = 74;
                                        // rdis now reads the decompressed block. Cells are visited
                                        // day by day and channel by channel, and every cell other
                                        // than the requested one is skipped by its listed length.
                                        // For example, lengths 40, 0 and 25 ahead of the target
                                        // cell skip 65 bytes in total.
                                        rdis = new DataInputStream(new ByteArrayInputStream(list));
                                        for (int i = 0; i < bytetime; i++) {
                                            for (int j = 0; j < chanTime; j++) {
                                                if (dates[i] == day && chanIdList[j] == channelId && itemsLengths[i][j] > 0) {

                                                    lastStep = 75;
                                                    int numentries = rdis.readUnsignedByte();
                                                    lastStep = 76;
                                                    if (numentries > 0) {
                                                        // A count larger than the current list replaces both
                                                        // arrays with fresh ones and drops the entries
                                                        // gathered so far. An equal or smaller count merges
                                                        // into the existing slots.
                                                        if (programs.length < numentries) {
                                                            rawEntries = new byte[numentries][];
                                                            programs = new TimedEntryItem[numentries];
                                                            for (int k = 0; k < programs.length; k++) {
                                                                programs[k] = new TimedEntryItem();
                                                            }
                                                        }

                                                        // Cell entries use the flat layout that can carry
                                                        // the 255 byte. They are merged with the same time
                                                        // cursor and title rule as above.
                                                        int ei = 0;
                                                        for (int k = 0; k < numentries; k++) {
                                                            lastStep = 77;
                                                            int time = rdis.readUnsignedShort();
                                                            lastStep = 78;
                                                            rdis.mark(3);
                                                            boolean slt = false;
                                                            int b = rdis.readUnsignedByte();
                                                            lastStep = 79;
                                                            if (b == 255) {
                                                                slt = true;
                                                            } else {
                                                                lastStep = 80;
                                                                rdis.reset();
                                                                lastStep = 81;
                                                                rdis.mark(2);
                                                            }
                                                            lastStep = 82;
                                                            int l = rdis.readUnsignedShort();
                                                            lastStep = 83;
                                                            int schl = 2 + l + (slt ? 1 : 0);
                                                            rdis.reset();
                                                            rdis.mark(schl);
                                                            byte[] rawEntry = new byte[schl];
                                                            rdis.readFully(rawEntry);
                                                            lastStep = 84;
                                                            rdis.reset();
                                                            lastStep = 85;
                                                            String title = Settings.readEntryTitle(rdis);
                                                            lastStep = 86;
                                                            int chanId = rdis.readInt();
                                                            lastStep = 87;
                                                            while (programs[ei].minutes > 0 && programs[ei].minutes < time) {
                                                                ++ei;
                                                            }
                                                            if (ei < programs.length) {
                                                                programs[ei].minutes = time;
                                                                if (!title.equals("") || programs[ei].title == null) {
                                                                    programs[ei].title = title;
                                                                    rawEntries[ei] = rawEntry;
                                                                }
                                                                programs[ei].announceId = chanId;
                                                                programs[ei].timeZoneOffset = entry.offset;
                                                                ++ei;
                                                            }
                                                        }
                                                    }
                                                } else {
                                                    lastStep = 88;
                                                    rdis.skip(itemsLengths[i][j]);
                                                    lastStep = 89;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            lastStep = 90;
                            rdis.close();
                            lastStep = 91;
                        }
                    }

                    // The merged list is re-encoded in flat form: a count byte, then minutes, raw
                    // block and int for each entry. A zero count gets a second zero byte, which
                    // readers treat as the paged form with zero entries.
                    ByteArrayOutputStream ubos = new ByteArrayOutputStream();
                    DataOutputStream udos = new DataOutputStream(ubos);
                    lastStep = 92;
                    udos.writeByte(programs.length);
                    lastStep = 93;
                    if (programs.length == 0) {
                        udos.writeByte(0);
                    }
                    for (int i = 0; i < programs.length; i++) {
                        lastStep = 94;
                        udos.writeShort(programs[i].minutes);
                        lastStep = 95;
                        udos.write(rawEntries[i]);
                        lastStep = 96;
                        rawEntries[i] = null;
                        udos.writeInt(programs[i].announceId);
                        lastStep = 97;
                    }
                    lastStep = 98;
                    udos.close();

                    lastStep = 99;
                    // The merge is persisted into the pr store. saveChannelDay merges it once more
                    // with whatever record is already stored there.
                    saveChannelDay(day, channelId, timeOffset, selected, ubos.toByteArray());

                    // The store is closed here only on success; on an exception, the finally block
                    // below closes it.
                    pagesStore.closeRecordStore();
                    pagesStore = null;

                }

                // Marked flags are applied by position: flag i marks programs[i], and any surplus
                // flags or entries are ignored.
                boolean[] selList = loadSelection(day, channelId);
                for (int i = 0; i < selList.length && i < programs.length; i++) {
                    if (selList[i]) {
                        programs[i].marked = true;
                    }
                }
                result.programs = programs;

            }

        } catch (OutOfMemoryError e) {
            // Each failure replaces programs with a single entry whose text reports the error and
            // lastStep, so the step number shows how far parsing got.
            programs = new TimedEntryItem[]{new TimedEntryItem(-1,
                "Недостаточно оперативной памяти для открытия телепрограммы. Уменьшите количество одновременно загружаемых каналов, "
                + "удалите и загрузите телепрограмму заново. " + e.toString() + ". Последняя операция №" + lastStep, 0, 0)};
            result.programs = programs;
        } catch (RecordStoreException e) {
            programs = new TimedEntryItem[]{new TimedEntryItem(-1, "Ошибка при открытии телепрограммы. " + e.toString() + ". Последняя операция №" + lastStep, 0, 0)};
            result.programs = programs;
        } catch (IOException e) {
            programs = new TimedEntryItem[]{new TimedEntryItem(-1, "Ошибка при считывании телепрограммы. " + e.toString() + ". Последняя операция №" + lastStep, 0, 0)};
            result.programs = programs;
        } finally {
            // This closes whichever store was still open when an exception occurred, and clears
            // lastStep so the next call starts from 0.
            if (pagesStore != null) {
                try {
                    pagesStore.closeRecordStore();
                } catch (RecordStoreException e1) {
                }
            }
            lastStep = 0;
        }
        return result;
    }

    /**
     * Returns the marked flags stored for this channel and day, one boolean per entry position. A
     * missing store or record, a channel id mismatch, a zero length byte, or any record store or
     * I/O error gives an empty array.
     */
    public static synchronized boolean[] loadSelection(int day, int channelId) {
        boolean[] selList = new boolean[0];
        RecordStore pStore = null;
        try {
            Calendar dt = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            dt.setTime(new Date((long) day * 24L * 60L * 60L * 1000L));
            int year = dt.get(Calendar.YEAR);
            int month = dt.get(Calendar.MONTH) + 1;
            int d = dt.get(Calendar.DAY_OF_MONTH);
            String pageKey = null;

            StringBuffer sb = new StringBuffer();
            sb.append(year);
            if (month < 10) {
                sb.append("0");
            }
            sb.append(month);
            if (d < 10) {
                sb.append("0");
            }
            sb.append(d);
            pageKey = "sel" + sb.toString();
            // looked up before the store is opened: the lookup may open and close the same store
            int recordId = findSelRecord(day, channelId);
            try {
                // Opening succeeds only if the store exists; a missing store leaves the empty
                // result.
                pStore = RecordStore.openRecordStore(pageKey, false);
            } catch (RecordStoreException e) {
            }

            if (pStore != null) {
                DataInputStream dis = null;
                ByteArrayInputStream bis = null;
                // The record is read only when the cache supplied an id. Reopening the store does
                // not refresh the index.
                if (recordId > 0) {
                    bis = new ByteArrayInputStream(Settings.readRecord(pStore, recordId));
                    dis = new DataInputStream(bis);
                    int id = dis.readUnsignedShort();
                    if (id == channelId) {
                        int arlen = dis.readUnsignedByte();
                        if (arlen > 0) {
                            selList = new boolean[arlen];
                            for (int i = 0; i < arlen; i++) {
                                selList[i] = dis.readBoolean();
                            }
                        }
                    }
                    dis.close();
                }
                pStore.closeRecordStore();
                pStore = null;
            }
        } catch (RecordStoreException e1) {
        } catch (IOException e1) {
        } finally {
            if (pStore != null) {
                try {
                    pStore.closeRecordStore();
                } catch (RecordStoreException e1) {
                }
            }
        }
        return selList;
    }

    /**
     * Writes the day's sel record for this channel: an unsigned short channel id, a count byte,
     * and one boolean per entry of programs. It overwrites the cached record or adds a new one. It
     * locks this.getClass(), which for a plain Alarm is the same monitor the static synchronized
     * methods hold. Record store and I/O errors reach the caller.
     */
    public final void saveSelection() throws RecordStoreException, IOException {
        synchronized (this.getClass()) {
            String pageKey = null;
            DataOutputStream dos = null;
            ByteArrayOutputStream baos = null;
            Calendar dt = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            dt.setTime(new Date((long) day * 24L * 60L * 60L * 1000L));
            int year = dt.get(Calendar.YEAR);
            int month = dt.get(Calendar.MONTH) + 1;
            int d = dt.get(Calendar.DAY_OF_MONTH);
            StringBuffer sb = new StringBuffer();
            sb.append(year);
            if (month < 10) {
                sb.append("0");
            }
            sb.append(month);
            if (d < 10) {
                sb.append("0");
            }
            sb.append(d);
            pageKey = "sel" + sb.toString();
            // looked up before the store is opened: the lookup may open and close the same store
            int recordId = findSelRecord(day, channelId);
            RecordStore pStore = null;
            try {
                pStore = RecordStore.openRecordStore(pageKey, false);
            } catch (RecordStoreException e) {
            }
            try {
                // A missing store is created. Before that, every cache slot is dropped and an
                // empty index slot is built for this day, so the record added below can be
                // registered in it.
                if (pStore == null) {
                    resetCache(0);
                    loadSelIndex(day);
                    pStore = RecordStore.openRecordStore(pageKey, true);
                }
                baos =new ByteArrayOutputStream();
                dos = new DataOutputStream(baos);
                dos.writeShort(channelId);

                int arlen = programs.length;
                // The count is written as one byte, so readers see programs.length modulo 256.
                dos.writeByte(arlen);
                for (int i = 0; i < programs.length; i++) {
                    dos.writeBoolean(programs[i].marked);
                }
                dos.close();
                if (recordId > 0) {
                    writeRecordWithRetry(pStore, recordId, baos.toByteArray(), 0, baos.size());
                } else {
                    recordId = writeRecordWithRetry(pStore, 0, baos.toByteArray(), 0, baos.size());
                    // A new id is registered only if the day still has a cache slot. A purge
                    // during the write clears all slots, and the next lookup then rebuilds the
                    // index from the store.
                    int slot = findSelSlot(day);
                    if (slot >= 0) {
                        selRecordIndex[slot].put(new Integer(channelId), new Integer(recordId));
                    }
                }
                pStore.closeRecordStore();
                pStore = null;

            } finally {
                if (pStore != null) {
                    try {
                        pStore.closeRecordStore();
                    } catch (RecordStoreException e) {
                    }
                }
            }
        }
    }

    /**
     * Stores dcnt, the flat entry list built by loadChannelDay, as this channel's record in the
     * day's pr store, prefixed by channel id, timeOffset and selected. When a record exists, its
     * entries (flat or paged) are read first and dcnt's entries are merged over them with the same
     * time cursor, and the whole record is rewritten in flat form. Otherwise a new record is added
     * and registered in the cache.
     */
    public static synchronized void saveChannelDay(int day, int chanId, int timeOffset, boolean selected, byte[] dcnt)
            throws RecordStoreException, IOException {
        lastStep = 100;
        RecordStore pagesStore = null;
        DataOutputStream dos = null;
        DataInputStream rdis = null;
        ByteArrayOutputStream baos = null;
        ByteArrayInputStream bais = null;
        String pageKey = "";

        Calendar dt = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        dt.setTime(new Date((long) day * 24L * 60L * 60L * 1000L));
        int year = dt.get(Calendar.YEAR);
        int month = dt.get(Calendar.MONTH) + 1;
        int d = dt.get(Calendar.DAY_OF_MONTH);
        StringBuffer sb = new StringBuffer();
        sb.append(year);
        if (month < 10) {
            sb.append("0");
        }
        sb.append(month);
        if (d < 10) {
            sb.append("0");
        }
        sb.append(d);
        pageKey = "pr" + sb.toString();

        try {
            // looked up before the store is opened: the lookup may open and close the same store
            int recordId = findPrRecord(day, chanId);
            // The store is opened with create, so a day without a pr store gets an empty one here.
            pagesStore = RecordStore.openRecordStore(pageKey, true);
            byte[][] databytes = null;
            int[] dataoffsets = null;
            int[] datatimes = null;
            int numentries = 0;

            baos =new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);
            lastStep = 101;
            dos.writeShort(chanId);

            lastStep = 102;

            lastStep = 103;
            if (recordId > 0) {
                bais = new ByteArrayInputStream(Settings.readRecord(pagesStore, recordId));
                rdis = new DataInputStream(bais);

                lastStep = 104;
                // The old header fields are read past. The new record takes timeOffset and
                // selected from the arguments.
                rdis.readUnsignedShort();   //channelId
                lastStep = 105;
                rdis.readInt();   //time offset
                lastStep = 106;
                rdis.readBoolean();   //selected
                lastStep = 107;

                numentries = rdis.readUnsignedByte();
                lastStep = 108;
                boolean isHeader = (numentries == 0);
                // a zero count marks a header with the real count and page offsets
                if (isHeader) {
                    lastStep = 109;
                    numentries = rdis.readUnsignedByte();
                    lastStep = 110;
                    // As many bytes as the real count are skipped, just as loadChannelDay does.
                    rdis.skip(numentries);
                    lastStep = 111;
                }

                // Slots start zeroed, and a time of 0 marks a free slot for the merge cursor.
                datatimes = new int[numentries];
                databytes = new byte[numentries][];
                dataoffsets = new int[numentries];

                for (int i = 0; i < numentries; i++) {
                    datatimes[i] = 0;
                    databytes[i] = null;
                    dataoffsets[i] = 0;
                }

                DataInputStream dis = null;
                // Two passes fill the same arrays: pass 0 reads the existing record and pass 1
                // reads dcnt. Entries from dcnt therefore land over stored ones with the same or a
                // later time.
                for (int pi = 0; pi < 2; pi++) {
                    lastStep = 112;
                    while (rdis.available() > 0) {
                        lastStep = 113;
                        // A later page or block whose count exceeds the arrays replaces them with
                        // empty ones, dropping what was merged so far.
                        if (datatimes.length < numentries) {
                            datatimes = new int[numentries];
                            databytes = new byte[numentries][];
                            dataoffsets = new int[numentries];
                            for (int i = 0; i < numentries; i++) {
                                datatimes[i] = 0;
                                databytes[i] = null;
                                dataoffsets[i] = 0;
                            }
                        }
                        // Only the pages of an existing paged record are decompressed. Flat
                        // records and dcnt are parsed straight from rdis.
                        if (isHeader && pi == 0) {
                            lastStep = 114;
                            int l = rdis.readUnsignedShort();
                            lastStep = 115;
                            byte[] compPage = new byte[l];
                            rdis.readFully(compPage);
                            byte[] page = null;
                            lastStep = 116;
                            try {
                                try {
                                    page = ByteCompressor.decompress(compPage);
                                } catch (OutOfMemoryError f) {
                                    PageEntry.reset();
                                    page = ByteCompressor.decompress(compPage);
                                }
                            } catch (IOException f) {
                                page = compPage;
                            }
                            dis = new DataInputStream(new ByteArrayInputStream(page));
                        } else {
                            dis = rdis;
                        }
                        int ei = 0;
                        for (int i = 0; i < numentries; i++) {
                            lastStep = 117;
                            int time = dis.readUnsignedShort();
                            lastStep = 118;
                            // Every source is parsed with the layout that can carry the 255 byte.
                            // The raw block and the trailing int are kept as read, and the title
                            // itself is not decoded.
                            dis.mark(3);
                            boolean slt = false;
                            int b1 = dis.readUnsignedByte();
                            lastStep = 119;
                            if (b1 == 255) {
                                slt = true;
                            } else {
                                lastStep = 120;
                                dis.reset();
                                lastStep = 121;
                                dis.mark(2);
                            }
                            lastStep = 122;
                            int l = dis.readUnsignedShort();
                            lastStep = 123;
                            int schl = 2 + l + (slt ? 1 : 0);
                            dis.reset();
                            lastStep = 124;
                            byte[] rawEntry = new byte[schl];
                            dis.readFully(rawEntry);
                            lastStep = 125;
                            int chanId1 = dis.readInt();
                            lastStep = 126;
                            // The merge matches loadChannelDay, except that the keep rule tests l.
                            // An incoming l = 0 at a slot that already holds a 9-byte block keeps
                            // that block while time and int are updated.
                            while (datatimes[ei] > 0 && datatimes[ei] < time) {
                                ++ei;
                            }
                            if (ei < datatimes.length) {
                                datatimes[ei] = time;
                                if (l > 0 || databytes[ei] == null) {
                                    databytes[ei] = rawEntry;
                                }
                                dataoffsets[ei] = chanId1;
                                ++ei;
                            }
                        }
                        lastStep = 127;
                        if (isHeader && pi == 0) {
                            dis.close();
                        }
                        lastStep = 128;
                        // A following unsigned short, when present, is the entry count of the next
                        // page or block.
                        if (rdis.available() > 0) {
                            lastStep = 129;
                            numentries = rdis.readUnsignedShort();
                            lastStep = 130;
                        }
                    }
                    lastStep = 131;
                    rdis.close();
                    lastStep = 132;
                    rdis = null;
                    // After the stored record, rdis switches to dcnt and reads its count byte. A
                    // zero is followed by the real count, matching the second zero byte
                    // loadChannelDay writes for an empty list.
                    if (pi == 0) {
                        bais = new ByteArrayInputStream(dcnt);
                        rdis = new DataInputStream(bais);
                        lastStep = 133;
                        numentries = rdis.readUnsignedByte();
                        lastStep = 134;
                        if (numentries == 0) {  // a zero count is followed by the real count
                            numentries = rdis.readUnsignedByte();
                        }
                    }
                }
                lastStep = 135;
                dos.writeInt(timeOffset);
                lastStep = 136;
                dos.writeBoolean(selected);
                lastStep = 137;
                // One flat entry is written per slot, so a paged record becomes flat after its
                // first save. The slot count is written as one byte.
                dos.writeByte(datatimes.length);
                lastStep = 138;
                for (int i = 0; i < datatimes.length; i++) {
                    lastStep = 139;
                    dos.writeShort(datatimes[i]);
                    lastStep = 140;
                    dos.write(databytes[i]);
                    lastStep = 141;
                    databytes[i] = null;
                    dos.writeInt(dataoffsets[i]);
                    lastStep = 142;
                }
                lastStep = 143;
                dos.close();
                lastStep = 144;
                // The existing id is overwritten. On a full store, the write is retried once after
                // purgeOldStores.
                writeRecordWithRetry(pagesStore, recordId, baos.toByteArray(), 0, baos.size());
            } else {
                lastStep = 145;
                dos.writeInt(timeOffset);
                lastStep = 146;
                dos.writeBoolean(selected);
                lastStep = 147;
                // dcnt is stored as given, so its own count byte follows the header fields
                // directly.
                dos.write(dcnt);
                lastStep = 148;
                dos.close();
                lastStep = 149;
                recordId = writeRecordWithRetry(pagesStore, 0, baos.toByteArray(), 0, baos.size());
                // The new id is registered only if the day's cache slot still exists. Otherwise
                // the next lookup reloads the index from the store.
                int slot = findPrSlot(day);
                if (slot >= 0) {
                    prRecordIndex[slot].put(new Integer(chanId), new Integer(recordId));
                }
            }

            pagesStore.closeRecordStore();
            pagesStore = null;
        } finally {
            if (pagesStore != null) {
                try {
                    pagesStore.closeRecordStore();
                } catch (RecordStoreException e) {
                }
            }
        }

    }

    /**
     * Overwrites the flag byte of this channel's pr record for the day and leaves the rest of the
     * record unchanged. Nothing happens when there is no record. Record store and I/O errors reach
     * the caller, and the store is closed in every case.
     */
    public final void setFlag(boolean selected) throws RecordStoreException, IOException {
        RecordStore pagesStore = null;
        String pageKey = null;
        synchronized (this.getClass()) {
            try {
                int recordId = findPrRecord(day, channelId);
                if (recordId > 0) {
                    int flag = (selected) ? 1 : 0;
                    Calendar dt = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
                    dt.setTime(new Date((long) day * 24L * 60L * 60L * 1000L));
                    int year = dt.get(Calendar.YEAR);
                    int month = dt.get(Calendar.MONTH) + 1;
                    int d = dt.get(Calendar.DAY_OF_MONTH);
                    StringBuffer sb = new StringBuffer();
                    sb.append(year);
                    if (month < 10) {
                        sb.append("0");
                    }
                    sb.append(month);
                    if (d < 10) {
                        sb.append("0");
                    }
                    sb.append(d);
                    pageKey = "pr" + sb.toString();
                    pagesStore = RecordStore.openRecordStore(pageKey, false);
                    byte[] rec = Settings.readRecord(pagesStore, recordId);
                    // the flag follows the channel id and the time offset
                    rec[6] = (byte) flag;
                    // Offset 6 comes from 2 bytes of unsigned short plus 4 bytes of int. The
                    // record is written with setRecord directly, so a full store gets no purge and
                    // retry here.
                    pagesStore.setRecord(recordId, rec, 0, rec.length);
                    pagesStore.closeRecordStore();
                    pagesStore = null;
                }
            } finally {
                if (pagesStore != null) {
                    try {
                        pagesStore.closeRecordStore();
                    } catch (RecordStoreException e1) {
                    }
                }
            }
        }
    }

    /**
     * Appends one record to the cpr store, creating the store if needed: the int date followed by
     * the three arrays concatenated in parameter order. Together the arrays must form what readers
     * parse after the int: day list, channel list, length matrix and compressed block. The store
     * is opened only after the bytes are built.
     */
    public static synchronized void saveCprRecord(int date, byte[] header, byte[] pages, byte[] channels)
            throws RecordStoreException, IOException {
        RecordStore pagesStore = null;
        DataOutputStream dos = null;
        ByteArrayOutputStream baos = null;
        try {
            baos =new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);
            dos.writeInt(date);
            dos.write(header);
            dos.write(pages);
            dos.write(channels);
            dos.close();
            pagesStore = RecordStore.openRecordStore("cpr", true);
            writeRecordWithRetry(pagesStore, 0, baos.toByteArray(), 0, baos.size());
        } finally {
            if (pagesStore != null) {
                try {
                    pagesStore.closeRecordStore();
                } catch (RecordStoreException e) {
                }
            }
        }
    }

    /**
     * Deletes every record whose flag byte is true in each store whose name starts with "pr", then
     * deletes and recreates any such store left empty. All caches are dropped first, since cached
     * record ids may no longer exist afterwards. A per-record I/O error skips that record, a
     * record store error skips that store, and nothing is thrown.
     */
    public static synchronized void purgeOldStores() {
        resetCache(0);
        // listRecordStores returns null when the suite has no stores, and the loop is then
        // skipped.
        String[] storeNames = RecordStore.listRecordStores();
        RecordStore store = null;
        if (storeNames != null) {
            for (int i = 0; i < storeNames.length; i++) {
                if (storeNames[i].startsWith("pr")) {
                    try {
                        store = RecordStore.openRecordStore(storeNames[i], false);
                        RecordEnumeration sre = store.enumerateRecords(null, null, false);
                        int id = -1, size = -1;
                        boolean selected = false;
                        ByteArrayInputStream bis = null;
                        DataInputStream showDataStream = null;
                        while (sre.hasNextElement()) {
                            try {
                                id = sre.nextRecordId();
                                bis = new ByteArrayInputStream(Settings.readRecord(store, id));
                                showDataStream = new DataInputStream(bis);
                                showDataStream.readUnsignedShort();
                                showDataStream.readInt();
                                // Reads past the unsigned short channel id and the int to the flag
                                // at offset 6, the byte that setFlag writes.
                                selected = showDataStream.readBoolean();
                                showDataStream.close();
                                if (selected) {
                                    store.deleteRecord(id);
                                }
                            } catch (IOException e) {
                            }
                        }
                        // The count is taken after the deletions, so a store whose records were
                        // all flagged now reads as empty.
                        size = store.getNumRecords();
                        store.closeRecordStore();
                        store = null;
                        if (size == 0) {
                            // an empty store is deleted and created again
                            Settings.releaseStore(storeNames[i]);
                            RecordStore.deleteRecordStore(storeNames[i]);
                            store = RecordStore.openRecordStore(storeNames[i], true);
                            store.closeRecordStore();
                            store = null;
                        }
                    } catch (RecordStoreException e) {
                    } finally {
                        if (store != null) {
                            try {
                                store.closeRecordStore();
                                store = null;
                            } catch (RecordStoreException e) {
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Deletes date-suffixed stores that fall before cut-off dates derived from date, then compacts
     * the cpr store. Cpr records whose days all precede the cut-off are deleted. When the
     * remaining live data is smaller than the stored bytes, the live days and channels are folded
     * into their pr records and the cpr store is removed. An epoch-zero date removes every d, pr
     * and sel store, and then the cpr store if any store was removed. Progress runs through
     * per-mille bands 0–334, 334–667 and 667–1000 of maxRate.
     */
    public static synchronized void cleanupOldRecords(Calendar date, BackgroundTask task, int maxRate) {
        int byName = 0;
        // date2 starts as a copy and is shifted separately: date sets the cut-off for pr, sel and
        // cpr, and date2 sets it for d stores.
        Calendar date2 = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        date2.setTime(date.getTime());
        if (date.getTime().getTime() > 0) {
            int endtime = Settings.getDayStart();
            // delta sums the source, time zone and day-end offsets plus the largest channel offset
            // among the selected channels, and that last term is at least 0. All are compared
            // against 24*60, so they count minutes.
            int delta = Settings.getSourceOffset() + Settings.getTimeZoneOffset() + Settings.getDayEndOffset();
            int maxtimezone = 0;
            int[] implicitChannels = PageEntry.loadSelection();
            for (int i = 0; i < implicitChannels.length; i++) {
                int timezone = PageEntry.loadEntry(implicitChannels[i]).offset;
                if (timezone > maxtimezone) {
                    maxtimezone = timezone;
                }
            }
            delta += maxtimezone;
            // date moves back two days, back one, forward two or forward one, depending on where
            // endtime sits relative to delta. With endtime 300 and delta 400, the first test fails
            // (1740 < 400) and the second passes, so date goes back one day. With endtime 300 and
            // delta -1500, only the last test passes (300 >= -60), so date goes forward one day.
            if (24 * 60 + endtime < delta) {
                date.setTime(new Date(date.getTime().getTime() - 2L * 24L * 60L * 60L * 1000L));
            } else if (endtime < delta) {
                date.setTime(new Date(date.getTime().getTime() - 1L * 24L * 60L * 60L * 1000L));
            } else if (delta < 0 && endtime >= delta + 2L * 24L * 60L) {
                date.setTime(new Date(date.getTime().getTime() + 2L * 24L * 60L * 60L * 1000L));
            } else if (delta < 0 && endtime >= delta + 24 * 60) {
                date.setTime(new Date(date.getTime().getTime() + 1L * 24L * 60L * 60L * 1000L));
            }

            // Local minute of day: epoch minutes plus the zone and daylight offsets, modulo 1440.
            // With offsets summing to 180 and a UTC minute of day of 1320, this is (1320 + 180) %
            // 1440 = 60. That is below 180, so the sum wrapped past midnight and date2 moves
            // forward a day.
            int currentTime = (int) ((System.currentTimeMillis() / (60L * 1000L) + Settings.getTimeZoneOffset() + Settings.getDaylightOffset()) % (24 * 60));
            if (currentTime < Settings.getTimeZoneOffset() + Settings.getDaylightOffset()) {
                date2.setTime(new Date(date2.getTime().getTime() + 1L * 24L * 60L * 60L * 1000L));
            } else if (currentTime >= 24 * 60 + Settings.getTimeZoneOffset() + Settings.getDaylightOffset()) {
                date2.setTime(new Date(date2.getTime().getTime() - 1L * 24L * 60L * 60L * 1000L));
            }
            // A local minute of day before getDayStart moves date2 back one more day,
            // independently of the shift above.
            if (currentTime < Settings.getDayStart()) {
                date2.setTime(new Date(date2.getTime().getTime() - 1L * 24L * 60L * 60L * 1000L));
            }
        }

        // Dates become yyyymmdd integers: a year times 10000, plus 302 for month 3, day 2. Numeric
        // order then matches date order and can be compared with the numeric suffix of a store
        // name.
        int marker = date.get(Calendar.YEAR) * 10000 + (date.get(Calendar.MONTH) + 1) * 100 + date.get(Calendar.DAY_OF_MONTH);
        int marker2 = date2.get(Calendar.YEAR) * 10000 + (date2.get(Calendar.MONTH) + 1) * 100 + date2.get(Calendar.DAY_OF_MONTH);

        String[] storeNames = RecordStore.listRecordStores();
        if (task != null) {
            task.setProgress(0);
        }

        if (storeNames != null) {
            for (int i = 0; i < storeNames.length; i++) {
                // A store is deleted when its name starts with d, pr or sel and the digits after
                // that prefix are below the matching marker. An epoch-zero date deletes all such
                // stores.
                if ((storeNames[i].startsWith("d") && (date.getTime().getTime() == 0 || Integer.parseInt(storeNames[i].substring(1)) < marker2))
                        || (storeNames[i].startsWith("pr") && (date.getTime().getTime() == 0 || Integer.parseInt(storeNames[i].substring(2)) < marker))
                        || (storeNames[i].startsWith("sel") && (date.getTime().getTime() == 0 || Integer.parseInt(storeNames[i].substring(3)) < marker))) {
                    // the store is outside the date range.  delete it.
                    try {
                        Settings.releaseStore(storeNames[i]);
                        RecordStore.deleteRecordStore(storeNames[i]);
                        byName = 1;
                    } catch (RecordStoreException e) {
                    }
                }
                if (task != null) {
                    // First band of progress. With 10 stores, i = 4 and maxRate 1000: 334*5/10 =
                    // 167, then 167*1000/1000 = 167.
                    task.setProgress(334 * (i + 1) / storeNames.length * maxRate / 1000);
                }
            }
        }

        // The cpr pass runs only if at least one store was deleted above.
        if (byName != 0) {
            // day is the adjusted date as days since the epoch. resetCache drops cache slots
            // tagged with earlier days.
            int day = (int) (date.getTime().getTime() / (24L * 60L * 60L * 1000L));
            resetCache(day);
            RecordStore uncompStore = null;
            try {
                Settings.releaseStore("cpr");
                int realSize = 0, claimSize = 0;
                Vector cprDates = new Vector();
                Vector cprChannels = new Vector();
                DataInputStream dis = null;
                // The store is opened without create. A missing cpr store throws, and the catch
                // below ends this pass.
                uncompStore = RecordStore.openRecordStore("cpr", false);
                int recordNo = 1;
                int numRecords = uncompStore.getNumRecords();
                RecordEnumeration sre = uncompStore.enumerateRecords(null, null, false);
                // With day 0, no record is read and the store is deleted further down.
                if (day > 0) {
                    while (sre.hasNextElement()) {
                        int id = sre.nextRecordId();
                        byte[] b = Settings.readRecord(uncompStore, id);
                        if (b != null) {
                            // claimSize adds each record's full length. realSize adds, for each
                            // kept day and each channel, the listed length plus 7: one kept day
                            // with lengths 100 and 50 adds 164.
                            claimSize += b.length;
                            dis = new DataInputStream(new ByteArrayInputStream(b));
                            dis.readInt();
                            boolean deplete = true;
                            int[] dates = new int[dis.readUnsignedByte()];
                            for (int i = 0; i < dates.length; i++) {
                                dates[i] = dis.readUnsignedShort();
                            }
                            int[] channels = new int[dis.readUnsignedShort()];
                            for (int i = 0; i < channels.length; i++) {
                                channels[i] = dis.readUnsignedShort();
                            }
                            int[][] datalengths = new int[dates.length][channels.length];
                            for (int i = 0; i < datalengths.length; i++) {
                                for (int j = 0; j < datalengths[i].length; j++) {
                                    datalengths[i][j] = dis.readUnsignedShort();
                                }
                            }
                            dis.close();
                            for (int i = 0; i < dates.length; i++) {
                                if (dates[i] >= day) {
                                    deplete = false;
                                    if (!cprDates.contains(new Integer(dates[i]))) {
                                        cprDates.addElement(new Integer(dates[i]));
                                    }
                                    for (int j = 0; j < channels.length; j++) {
                                        realSize += datalengths[i][j] + 7;
                                        if (!cprChannels.contains(new Integer(channels[j]))) {
                                            cprChannels.addElement(new Integer(channels[j]));
                                        }
                                    }
                                }
                            }
                            // A record whose days all precede day is deleted.
                            if (deplete) {
                                uncompStore.deleteRecord(id);
                            }
                        }
                        if (task != null) {
                            // Second band, scaled by record count. With 4 records, the third
                            // reports (334 + 333*3/4) * maxRate / 1000 = 583 * maxRate / 1000.
                            task.setProgress((334 + 333 * recordNo / numRecords) * maxRate / 1000);
                        }
                        recordNo++;
                    }
                }
                boolean deleteStore = false;
                // An empty store after the pass is marked for deletion even when no fold-in
                // happens.
                if (uncompStore.getNumRecords() == 0) {
                    deleteStore = true;
                }
                uncompStore.closeRecordStore();
                uncompStore = null;

                // the store holds outdated data: move the live part into the day stores
                if (realSize < claimSize) {
                    try {
                        int dateNo = 1;
                        // Every collected day is paired with every collected channel, including
                        // pairs that no single record held together. loadChannelDay merges the cpr
                        // data into that pr record and saves it. setFlag(false) then clears the
                        // flag byte, so purgeOldStores keeps the record.
                        for (Enumeration adate = cprDates.elements(); adate.hasMoreElements();) {
                            int pageDay = ((Integer) adate.nextElement()).intValue();
                            int chanNo = 1;
                            for (Enumeration aChanId = cprChannels.elements(); aChanId.hasMoreElements();) {
                                int channelId1 = ((Integer) aChanId.nextElement()).intValue();
                                loadChannelDay(pageDay, channelId1).setFlag(false);
                                if (task != null) {
                                    // Third band. With 2 days and 3 channels, the last pair gives
                                    // 333*3*2/6 = 333, so progress reaches 1000 * maxRate / 1000.
                                    task.setProgress((667 + 333 * chanNo * dateNo / (cprDates.size() * cprChannels.size())) * maxRate / 1000);
                                }
                                chanNo++;
                            }
                            dateNo++;
                        }
                        // The store is deleted only after every pair went through. An exception
                        // keeps it unless it was already empty.
                        deleteStore = true;
                    } catch (IOException e) {
                    } catch (RecordStoreException e) {
                    }
                }
                // Day 0 deletes the store whether or not it held records.
                if (deleteStore || day == 0) {
                    Settings.releaseStore("cpr");
                    RecordStore.deleteRecordStore("cpr");
                }
            } catch (IOException e1) {
            } catch (RecordStoreException e1) {
            } finally {
                if (uncompStore != null) {
                    try {
                        uncompStore.closeRecordStore();
                    } catch (RecordStoreException e1) {
                    }
                }
            }
        }
        if (task != null) {
            // Progress ends at the full rate on every path through this method.
            task.setProgress(maxRate);
        }
    }

    /**
     * Writes data at recordId when it is positive; otherwise it appends and returns the new id.
     * Ids not yet issued are reached by first appending empty records: with the next id at 5 and
     * recordId 7, records 5, 6 and 7 are added empty, then 7 is overwritten.
     */
    private static int writeRecord(RecordStore store, int recordId, byte[] data, int offset, int length)
            throws RecordStoreNotOpenException, RecordStoreException {
        if (recordId > 0) {
            // make sure the record id exists before it is overwritten
            while (store.getNextRecordID() <= recordId) {
                store.addRecord(new byte[0], 0, 0);
            }
            store.setRecord(recordId, data, offset, length);
            return recordId;
        }
        return store.addRecord(data, offset, length);
    }

    /**
     * Wraps writeRecord with one retry. On RecordStoreFullException, every pr store is purged of
     * flagged records and the write is tried again. A second failure, or any other exception,
     * reaches the caller. The purge clears both caches, so ids cached before the call may have to
     * be reloaded.
     */
    public static synchronized int writeRecordWithRetry(RecordStore store, int recordId, byte[] data, int offset, int length)
            throws RecordStoreNotOpenException, RecordStoreException {
        int written;
        try {
            written = writeRecord(store, recordId, data, offset, length);
        } catch (RecordStoreFullException e) {
            purgeOldStores();
            written = writeRecord(store, recordId, data, offset, length);
        }
        return written;
    }
}
