/*
 * Stores announcement texts in the record stores "an" and "an2" to "an5", and keeps in tables an
 * in-memory index from each id a record carries to that record's id, one table per store. store
 * splits one announcement into five parts across the stores. readText finds the parts through the
 * index, joins them, decompresses the body when it can and pulls out the text for one id. purge,
 * deleteNegativeRecords, deletePositiveRecords and deleteAll remove records and empty stores, and
 * the index is loaded lazily by whichever lookup first finds tables null.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * A record starts with an unsigned short count n and then n int ids. When n is more than 1, n
 * unsigned shorts follow giving the byte length of each id's section, and the rest is the body,
 * compressed or raw. The sign of the first id puts the record in a negative or a positive group,
 * and each group is removed separately.
 */
public class Announcement {

  /**
   * Null when readText found no record or failed with anything other than OutOfMemoryError.
   */
  public String text;
  /**
   * The sign groups pruneRecord may delete from; purge sets both on entry and clears both at its
   * normal end.
   */
  private static boolean positiveOn, negativeOn;

  // One table per "an" record store, mapping channel id to record id
  private static Hashtable tables[];
  
  /**
   * channelID is not kept; only the text is stored.
   */
  public Announcement(int channelID, String text) {
    this.text = text;
  }

  private Announcement() {
  }

  /**
   * Deletes record i when none of its ids is a key in channelIDs, the ids still referenced by
   * programs. Records that Settings.readRecord returns as null are left alone, and so are records
   * whose first id belongs to a sign group that is switched off.
   */
  private static synchronized void pruneRecord(RecordStore rs, int i, Hashtable channelIDs) throws RecordStoreException, IOException {
    byte[] record = Settings.readRecord(rs, i);
    if (record == null) return;
    ByteArrayInputStream byteStream = new ByteArrayInputStream(record);
    DataInputStream dataStream = new DataInputStream(byteStream);

    int channelCount = dataStream.readUnsignedShort();
    int channelIDsPresent[] = new int[channelCount];
    boolean[] channelIDsStored = new boolean[channelCount];
    for (int i2 = 0; i2 < channelCount; i2++) {
      channelIDsPresent[i2] = dataStream.readInt();
      channelIDsStored[i2] = false;
    }
    // A first id of 0 belongs to neither group, so such a record is always checked.
    if ((channelIDsPresent[0] > 0 && !positiveOn)
        || (channelIDsPresent[0] < 0 && !negativeOn)) return;

    int channelStarts[];
    if (channelCount > 1) {
      channelStarts = new int[channelCount];
      for (int i2 = 0; i2 < channelStarts.length; i2++) {
        channelStarts[i2] = dataStream.readUnsignedShort();
      }
    } else {
      channelStarts = new int[] { 0 };
    }

    // One referenced id keeps the whole record, because its body holds the sections of every id it
    // carries.
    boolean used = false;
    for (int i2 = 0; i2 < channelCount; i2++) {
      if (channelIDs.containsKey(new Integer(channelIDsPresent[i2]))) {
        channelIDsStored[i2] = true;
        used = true;
      }
    }
    dataStream.close();
    if (!used) {
      rs.deleteRecord(i);
    }
  }

  /**
   * Deletes announcements that no program of the selected channels references, for the sign groups
   * switched on. Progress is in thousandths, from totalCompletion up to 1000: the first half of
   * the remaining range covers scanning the program stores and the second half covers pruning the
   * announcement stores. A cancelled task makes it return at once, without the final progress.
   */
  public static void purge(boolean negativeOn, boolean positiveOn, BackgroundTask task, int totalCompletion) {
    if (task != null) task.setProgress(totalCompletion);
    Announcement.negativeOn = negativeOn;
    Announcement.positiveOn = positiveOn;
    // With both groups off nothing could be deleted, so the scan is skipped.
    if (!Announcement.positiveOn && !Announcement.negativeOn) {
      if (task != null) task.setProgress(1000);
      return;
    }
    Hashtable channelIDs = new Hashtable();
    int channelIDArray[] = PageEntry.loadSelection();
    String programStores[] = RecordStore.listRecordStores();
    Vector prStores = new Vector();
    // Program stores are named "pr" followed by a four-digit year, a two-digit month and a day;
    // only that suffix is kept.
    if (programStores != null) for (int i = 0; i < programStores.length; i++) {
      if (!programStores[i].startsWith("pr")) continue;
      prStores.addElement(programStores[i].substring(2));
    }
    Enumeration elements = prStores.elements();
    int j = 0;
    while (elements.hasMoreElements()) {
      if (task != null && task.isCancelled()) return;
      String date = (String) elements.nextElement();
      // Starting from time 0 in GMT clears the hours, minutes and seconds, so the division gives
      // the whole number of days since the epoch that Alarm.loadChannelDay receives.
      Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
      c.setTime(new Date(0));
      c.set(Calendar.YEAR, Integer.parseInt(date.substring(0, 4)));
      c.set(Calendar.MONTH, Integer.parseInt(date.substring(4, 6)) - 1);
      c.set(Calendar.DAY_OF_MONTH, Integer.parseInt(date.substring(6)));
      int day = (int) (c.getTime().getTime() / 1000 / 60 / 60 / 24);

      for (int i = 0; i < channelIDArray.length; i++) {
        if (task != null && task.isCancelled()) return;
        TimedEntryItem[] programs = Alarm.loadChannelDay(day, channelIDArray[i]).programs;
        for (int i2 = 0; i2 < programs.length; i2++) {
          // Id 0 marks a program without an announcement and is not collected.
          if (programs[i2].announceId != 0
              && !channelIDs.containsKey(new Integer(programs[i2].announceId))) {
            channelIDs.put(new Integer(programs[i2].announceId),
                new Boolean(true));
          }
        }
        // With totalCompletion 200, two program stores and four channels, the second store's
        // second channel gives 500*1/2 + 500*2/8 = 375, so progress is 200 + 800*375/1000 = 500.
        if (task != null)
          task.setProgress(totalCompletion + ((1000 - totalCompletion) * (500 * j / prStores.size() + 500 * (i + 1) / (channelIDArray.length * prStores.size())) / 1000));
      }
      j++;
    }
    RecordStore rs = null;
    // The store list read before the scan is reused, so stores created since then are not pruned.
    String annStores[] = programStores;
    if (annStores != null)
      for (int i = 0; i < annStores.length; i++) {
        if (!annStores[i].startsWith("an"))
          continue;
        int announcements[];
        try {
          rs = RecordStore.openRecordStore(annStores[i], false);
          // All record ids are collected before any deletion, so pruning does not change the set
          // being enumerated.
          announcements = new int[rs.getNumRecords()];
          RecordEnumeration enumer = rs.enumerateRecords(null, null, false);
          int i2 = 0;
          while (enumer.hasNextElement() && !(task != null && task.isCancelled())) {
            announcements[i2++] = enumer.nextRecordId();
          }
          rs.closeRecordStore();
          rs = null;
          for (i2 = 0; i2 < announcements.length && !(task != null && task.isCancelled()); i2++) {
            rs = RecordStore.openRecordStore(annStores[i], false);
            pruneRecord(rs, announcements[i2], channelIDs);
            rs.closeRecordStore();
            rs = null;
            // Progress moves through the second half of the range with each pruned record and
            // reaches 1000 at each store's last record.
            if (task != null)
              task.setProgress(totalCompletion + ((1000 - totalCompletion) * (500 + 500 * (i2 + 1) / announcements.length) / 1000));
          }
          rs = RecordStore.openRecordStore(annStores[i], false);
          boolean empty = rs.getNumRecords() == 0;
          rs.closeRecordStore();
          rs = null;
          if (empty) {
            Settings.releaseStore(annStores[i]);
            RecordStore.deleteRecordStore(annStores[i]);
          }
          // The index is rebuilt after each store so that it no longer maps ids to deleted
          // records.
          loadTables();
        } catch (RecordStoreException e1) {
        } catch (IOException e1) {
        } finally {
          if (rs != null) {
            try {
              rs.closeRecordStore();
            } catch (RecordStoreException e) {
            }
          }
          rs = null;
        }
      }
    Announcement.negativeOn = false;
    Announcement.positiveOn = false;
    if (task != null) task.setProgress(1000);
  }

  /**
   * Switches the negative group off in Settings, deletes each record whose first id is negative
   * from every "an" store, and deletes stores left empty. tables is cleared first, so if a store
   * fails before loadTables runs, the next lookup rebuilds the index from the stores. Progress
   * restarts at 0 for each store, and a failing store is skipped.
   */
  public static synchronized void deleteNegativeRecords(BackgroundTask task) {
    tables = null;
    Settings.setNegativeOn(false);
    Settings.save();
    RecordStore rs = null;
    String[] names = RecordStore.listRecordStores();
    if (names != null)
      for (int i = 0; i < names.length; i++) {
        if (!names[i].startsWith("an"))
          continue;
        try {
          if (task != null) task.setProgress(0);
          rs = RecordStore.openRecordStore(names[i], false);
          int records = 1, totalRecords = rs.getNumRecords();
          RecordEnumeration enumer = rs.enumerateRecords(null, null, false);
          while (enumer.hasNextElement()) {
            int j = enumer.nextRecordId();
            
            byte[] record = Settings.readRecord(rs, j);
            if (record != null) {
              ByteArrayInputStream byteStream = new ByteArrayInputStream(
                  record);
              DataInputStream dataStream = new DataInputStream(byteStream);
              dataStream.readUnsignedShort();
              // Only the first id decides, so a record that holds ids of both signs follows its
              // first id.
              if (dataStream.readInt() < 0) rs.deleteRecord(j);
              dataStream.close();
            }
            // records counts from 1, so the last record of a store reports 1000.
            if (task != null) task.setProgress(1000 * records / totalRecords);
            records++;
          }
          
          boolean empty = rs.getNumRecords() == 0;
          rs.closeRecordStore();
          rs = null;
          if (empty) {
            Settings.releaseStore(names[i]);
            RecordStore.deleteRecordStore(names[i]);
          }
          loadTables();
        } catch (RecordStoreException e1) {
        } catch (IOException e1) {
        } finally {
          if (rs != null) {
            try {
              rs.closeRecordStore();
            } catch (RecordStoreException e) {
            }
          }
          rs = null;
        }
      }
  }

  /**
   * Same steps as deleteNegativeRecords, but for a positive first id; a record whose first id is 0
   * is kept by both methods.
   */
  public static synchronized void deletePositiveRecords(BackgroundTask task) {
    tables = null;
    Settings.setPositiveOn(false);
    Settings.save();
    RecordStore rs = null;
    String[] names = RecordStore.listRecordStores();
    if (names != null)
      for (int i = 0; i < names.length; i++) {
        if (!names[i].startsWith("an"))
          continue;
        try {
          if (task != null) task.setProgress(0);
          rs = RecordStore.openRecordStore(names[i], false);
          int records = 1, totalRecords = rs.getNumRecords();
          RecordEnumeration enumer = rs.enumerateRecords(null, null, false);
          while (enumer.hasNextElement()) {
            int j = enumer.nextRecordId();

            byte[] record = Settings.readRecord(rs, j);
            if (record != null) {
              ByteArrayInputStream byteStream = new ByteArrayInputStream(
                  record);
              DataInputStream dataStream = new DataInputStream(byteStream);
              dataStream.readUnsignedShort();
              if (dataStream.readInt() > 0) rs.deleteRecord(j);
              dataStream.close();
            }
            if (task != null) task.setProgress(1000 * records++ / totalRecords);
          }
          
          boolean empty = rs.getNumRecords() == 0;
          rs.closeRecordStore();
          rs = null;
          if (empty) {
            Settings.releaseStore(names[i]);
            RecordStore.deleteRecordStore(names[i]);
          }
          loadTables();
        } catch (RecordStoreException e1) {
        } catch (IOException e1) {
        } finally {
          if (rs != null) {
            try {
              rs.closeRecordStore();
            } catch (RecordStoreException e) {
            }
          }
          rs = null;
        }
      }
  }

  /**
   * Switches both groups off and deletes every "an" store outright. A store that fails to delete
   * is skipped. The empty index installed at the end is not null, so later lookups answer false
   * without reading the stores.
   */
  public static synchronized void deleteAll() {
    Settings.setPositiveOn(false);
    Settings.setNegativeOn(false);
    Settings.save();
    String[] names = RecordStore.listRecordStores();
    if (names != null)
      for (int i = 0; i < names.length; i++) {
        if (!names[i].startsWith("an"))
          continue;
        try {
          Settings.releaseStore(names[i]);
          RecordStore.deleteRecordStore(names[i]);
        } catch (RecordStoreException e1) {
        }
      }
    resetTables();
  }

  public static synchronized void resetTables() {
    tables = new Hashtable[1];
    tables[0] = new Hashtable();
  }

  /**
   * Rebuilds tables from every "an" store: "an" fills slot 0, "anN" fills slot N-1, and names
   * whose suffix is not a number are skipped. For stores "an" and "an3" the array gets length 3,
   * with slot 1 left null. Each record maps its ids to its record id, and an id found in several
   * records of one store keeps whichever record the enumeration reaches last. Failures propagate
   * to the caller.
   */
  private static synchronized void loadTables() throws RecordStoreException, IOException {
    RecordStore rs = null;
    tables = new Hashtable[1];
    tables[0] = new Hashtable();
    String[] names = RecordStore.listRecordStores();
    if (names != null)
      for (int i = 0; i < names.length; i++) {
        if (!names[i].startsWith("an"))
          continue;
        int index;
        String s = names[i].substring(2);
        if (s.length() > 0) {
          try {
            index = Integer.parseInt(s) - 1;
          } catch (NumberFormatException e1) {
            continue;
          }

          if (index >= tables.length) {
            Hashtable[] oldtables = tables;
            tables = new Hashtable[index + 1];
            for (int j = 0; j < tables.length; j++) {
              if (j < oldtables.length) {
                tables[j] = oldtables[j];
              } else {
                tables[j] = null;
              }
            }
          }
          // A numbered store gets a fresh table, while the unnumbered "an" uses the one made at
          // the start.
          tables[index] = new Hashtable();
        } else {
          index = 0;
        }
        try {
          rs = RecordStore.openRecordStore(names[i], false);
          RecordEnumeration enumer = rs.enumerateRecords(null, null, false);
          
          while (enumer.hasNextElement()) {
            int j = enumer.nextRecordId();
            
            byte[] record = Settings.readRecord(rs, j);
            if (record == null) continue;
            ByteArrayInputStream byteStream = new ByteArrayInputStream(record);
            DataInputStream dataStream = new DataInputStream(byteStream);
            int channelCount = dataStream.readUnsignedShort();
            
            for (int i2 = 0; i2 < channelCount; i2++) {
              tables[index].put(new Integer(dataStream.readInt()), new Integer(j));
            }
            dataStream.close();
          }
          rs.closeRecordStore();
          rs = null;
        } finally {
          if (rs != null) {
            try {
              rs.closeRecordStore();
            } catch (RecordStoreException e1) {
            }
          }
        }
      }
  }

  /**
   * Any failure, including one while building the index, yields false.
   */
  public static synchronized boolean containsId(int id) {
    try {
      if (tables == null) loadTables();
      for (int i = 0; i < tables.length; i++) {
        if (tables[i] == null) continue;
        if (tables[i].containsKey(new Integer(id))) return true;
      }
    } catch (RecordStoreException e) {
    } catch (IOException e1) {
    } catch (Throwable e) {
    }
    return false;
  }

  public static synchronized boolean hasEntries() {
    try {
      if (tables == null) loadTables();
      for (int i = 0; i < tables.length; i++) {
        if (tables[i] == null) continue;
        if (tables[i].size() > 0) return true;
      }
    } catch (RecordStoreException e) {
    } catch (IOException e1) {
    } catch (Throwable e) {
    }
    return false;
  }

  /**
   * Looks up channelID in each store's table in store order and joins the records found. The first
   * is kept whole and each later one loses its header, which restores the header-plus-body layout
   * that store split up. Sections before channelID's own are skipped, and Settings.readEntryTitle
   * reads the title from it. A new Announcement is always returned.
   */
  public static synchronized Announcement readText(int channelID) {
    Announcement result = null;
    String text = null;
    DataInputStream dataStream;
    RecordStore rs = null;
    byte[] announcements;
    try {
      if (tables == null) loadTables();
      announcements = null;
      for (int i = 0; i < tables.length; i++) {
        String name = "an";
        Integer id;
        if (tables[i] != null && (id = (Integer) tables[i].get(new Integer(channelID))) != null) {
          // Slot 0 is store "an", and slot i is "an" followed by i+1.
          if (i > 0) name += String.valueOf(i + 1);
          rs = RecordStore.openRecordStore(name, false);
          byte[] record = Settings.readRecord(rs, id.intValue());
          rs.closeRecordStore();
          rs = null;
          if (record != null) {
            if (announcements == null) {
              announcements = record;
            } else {
              // Append this part without its repeated channel header
              ByteArrayInputStream byteStream = new ByteArrayInputStream(record);
              DataInputStream din = new DataInputStream(byteStream);
              int length = din.readUnsignedShort();
              // The header has 2 bytes of count and 4 per id, plus 2 per id for the section
              // lengths when there is more than one id; for 3 ids that is 2 + 12 + 6 = 20 bytes.
              int base = 2 + 4 * length;
              if (length > 1) base += 2 * length;
              byte[] combined = new byte[announcements.length + record.length - base];
              System.arraycopy(announcements, 0, combined, 0, announcements.length);
              System.arraycopy(record, base, combined, announcements.length, record.length - base);
              announcements = combined;
            }
          }
        }
      }
      if (announcements != null) {
        ByteArrayInputStream byteStream = new ByteArrayInputStream(announcements);
        dataStream = new DataInputStream(byteStream);
        int channelIDs[] = new int[dataStream.readUnsignedShort()];
        for (int i = 0; i < channelIDs.length; i++) channelIDs[i] = dataStream.readInt();
        int starts[];
        if (channelIDs.length > 1) {
          starts = new int[channelIDs.length];
          for (int i = 0; i < starts.length; i++) starts[i] = dataStream.readUnsignedShort();
        } else {
          starts = new int[] { 0 };
        }
        byte[] announcement = new byte[dataStream.available()];
        // The mark sits right after the header, so the raw body can be read again if decompression
        // fails.
        dataStream.mark(dataStream.available());
        dataStream.readFully(announcement);

        // Fall back to the raw bytes when the body is not compressed
        try {
          byte[] newAnnouncement;
          try {
            newAnnouncement = ByteCompressor.decompress(announcement);
          } catch (OutOfMemoryError e1) {
            // PageEntry.reset drops the cached channel entries to free memory before this single
            // retry; a second OutOfMemoryError reaches the outer handler.
            PageEntry.reset();
            newAnnouncement = ByteCompressor.decompress(announcement);
          }
          dataStream.close();
          dataStream = null;
          dataStream = new DataInputStream(new ByteArrayInputStream(newAnnouncement));
        } catch (IOException e1) {
          dataStream.reset();
        }
        for (int i = 0; i < channelIDs.length; i++) {
          if (channelIDs[i] == channelID) {
            text = Settings.readEntryTitle(dataStream);
            break;
          } else {
            // starts[i] is the byte length of section i, so skipping it lands on the next section;
            // with a single id, a mismatch ends the loop and text stays null.
            dataStream.skip(starts[i]);
          }
        }
        dataStream.close();
      }
    } catch (OutOfMemoryError e1) {
      // On memory exhaustion the text becomes a message for the user with the error appended,
      // instead of null.
      text = "Недостаточно оперативной памяти для открытия анонса. Уменьшите количество одновременно загружаемых анонсов, удалите анонсы и загрузите телепрограмму заново. " + e1.toString();
    } catch (RecordStoreException e1) {
    } catch (IOException e1) {
    } catch (Throwable e1) {
    } finally {
      if (rs != null) {
        try {
          rs.closeRecordStore();
        } catch (RecordStoreException e1) {
        }
      }
      rs = null;
    }
    result = new Announcement(channelID, text);
    return result;
  }

  /**
   * Writes one announcement carrying channelIDs to all five stores and returns the record id from
   * the fifth store, "an5". With more than one id, the leading bytes of announcement must hold the
   * section-length table, because channelArrayLength counts that table as header. Alarm's lock is
   * taken before this class's lock, the same order PageEntry uses for its writes.
   */
  public static int store(int[] channelIDs, byte[] announcement)
      throws RecordStoreException, IOException {
    int announcement_id = 0;
    RecordStore rs = null;
    try {
      synchronized (Alarm.class) {
        synchronized (Announcement.class) {
          if (tables == null) {
            loadTables();
          }
          ByteArrayOutputStream array = new ByteArrayOutputStream();
          DataOutputStream stream = new DataOutputStream(array);
          stream.writeShort(channelIDs.length);
          for (int j = 0; j < channelIDs.length; j++)
            stream.writeInt(channelIDs[j]);
          stream.write(announcement);
          stream.close();
          byte[] b = array.toByteArray();
          int offset = 0;
          int channelArrayLength = 2 + 4 * channelIDs.length;
          if (channelIDs.length > 1)
            channelArrayLength += 2 * channelIDs.length;
          // The body is split over five stores, each part prefixed with the channel header
          int numBytes = (b.length - channelArrayLength)
              / 5;

          // Five slots are needed below, one per store, so a shorter index is grown with empty
          // tables.
          if (tables.length < 5) {
            Hashtable[] oldtables = tables;
            tables = new Hashtable[5];
            for (int j = 0; j < tables.length; j++) {
              if (j < oldtables.length) {
                tables[j] = oldtables[j];
              } else {
                tables[j] = new Hashtable();
              }
            }
          }

          // With one id the header is 6 bytes, and a 103-byte body gives numBytes 20, so the first
          // four parts carry 20 body bytes each and the fifth carries the last 23, each after its
          // own header.
          for (int i = 0; i < 5; i++) {
            if (i == 0) {
              rs = RecordStore.openRecordStore("an", true);
            } else {
              String name = "an" + String.valueOf(i + 1);
              rs = RecordStore.openRecordStore(name, true);
            }
            if (i < 4) {
              announcement_id = Alarm.writeRecordWithRetry(rs, 0, b, offset,
                  numBytes + channelArrayLength);
              offset += numBytes;
              // The header is copied over the last bytes just written, so the part that starts at
              // the new offset begins with it.
              for (int j = 0; j < channelArrayLength; j++)
                b[offset + j] = b[j];
            } else {
              announcement_id = Alarm.writeRecordWithRetry(rs, 0, b, offset, b.length - offset);
            }
            rs.closeRecordStore();
            rs = null;
            for (int j = 0; j < channelIDs.length; j++) {
              // Each id maps to the new record in this store's table, the same mapping loadTables
              // would read back.
              tables[i].put(new Integer(channelIDs[j]), new Integer(announcement_id));
            }
          }
        }
      }
    } finally {
      if (rs != null) {
        try {
          rs.closeRecordStore();
        } catch (RecordStoreException e) {
        }
      }
      rs = null;
    }
    return announcement_id;
  }
}
