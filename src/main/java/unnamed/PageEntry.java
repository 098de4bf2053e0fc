/*
 * Holds one channel entry, a text with flags, count and offset, kept in the "ch" record store
 * under recordId, together with the selected channel ids kept in record 1 of "ch_sel". loadEntry
 * reads entries through caches indexed by id minus one, and save writes a record and updates those
 * caches when they cover it. loadSelection reads the selection once and keeps it until reset,
 * while saveSelection replaces it in memory before writing.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class PageEntry
{

   public PageEntry()
{
   recordId = 0;
   text = "";
   flags = 0;
   count = -1;
   offset = 0;
}


   /**
    * loadEntry builds its fallback with this constructor, so a failed read yields count -1 and
    * offset 0.
    */
   public PageEntry(int i, String s, int j)
{
   recordId = i;
   text = s;
   flags = j;
   count = -1;

   offset = 0;
}


   /**
    * Writes text as UTF, flags and offset as shorts and count as an int to record recordId of
    * "ch", creating the store if needed. The caches are updated first, and only when they exist
    * and reach recordId, so that loadEntry does not hand back the old values. Alarm's lock is held
    * outside this class's lock, the same order Announcement.store uses.
    */
   public final void save()
         throws RecordStoreException, IOException{
      RecordStore recordstore = null;

      try{
         synchronized(Alarm.class){
            {


               synchronized(getClass()){

                  {
                     recordstore = RecordStore.openRecordStore("ch", true);

                     if(textCache != null && recordId <= textCache.length)


                     {textCache[recordId - 1] = text;



                        flagsCache[recordId - 1] = flags;



                        countCache[recordId - 1] = count;



                        offsetCache[recordId - 1] = offset;}
                     ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
                     DataOutputStream dataoutputstream;


                     (dataoutputstream = new DataOutputStream(bytearrayoutputstream)).writeUTF(text);

                     // loadEntry reads flags back unsigned and offset signed, so they survive in
                     // the ranges 0 to 65535 and -32768 to 32767.
                     dataoutputstream.writeShort(flags);

                     dataoutputstream.writeInt(count);

                     dataoutputstream.writeShort(offset);

                     dataoutputstream.close();


                     Alarm.writeRecordWithRetry(recordstore,recordId,bytearrayoutputstream.toByteArray(),0,bytearrayoutputstream.size());





                     recordstore.closeRecordStore();
                     recordstore = null;}

                  return;
               }

            }}

      }
   finally{

      if (recordstore != null)
         try
      {
         recordstore.closeRecordStore();
      }
      catch (RecordStoreException _ex) {}}
   }

   /**
    * Reads record 1 of "ch_sel": a count, then that many ids, all unsigned shorts. A missing store
    * or any failure leaves an empty array and loaded still false, so the next call tries again;
    * loaded turns true only after a full read.
    */
   public static synchronized int[] loadSelection()

   {
      RecordStore recordstore = null;


      try
      {

         if(!loaded)
         {
            selection = new int[0];
            recordstore = RecordStore.openRecordStore("ch_sel", false);

            if(recordstore.getNumRecords() > 0)
            {
               DataInputStream datainputstream = new DataInputStream(new ByteArrayInputStream(Settings.readRecord(recordstore,1)));



               selection = new int[datainputstream.readUnsignedShort()];
               for(int i = 0; i < selection.length; i++)
               {
                  selection[i] = datainputstream.readUnsignedShort();
               }

               datainputstream.close();
            }


            recordstore.closeRecordStore();
            recordstore = null;
            loaded = true;
         }
      }

      catch(RecordStoreException _ex)
      {
      }
      catch(IOException _ex)
      {
      }
      catch(Throwable _ex)
      {
      }

      finally
      {

         if (recordstore != null)
            try
         {
            recordstore.closeRecordStore();
         }
         catch (RecordStoreException _ex) {}}

      return selection;
   }

   /**
    * The array is kept and marked loaded before the write, so the in-memory selection changes even
    * when the write fails. Ids are written as shorts and read back unsigned, so only values from 0
    * to 65535 survive a reload.
    */
   public static void saveSelection(int[] ai)
         {

      selection = ai;
      loaded = true;
      RecordStore recordstore = null;
      try{
         synchronized (Alarm.class) {
            {
               synchronized(PageEntry.class){ {
               ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
               DataOutputStream dataoutputstream;

               (dataoutputstream = new DataOutputStream(bytearrayoutputstream)).writeShort(selection.length);


               for(int i = 0;i < selection.length;i++){
                  dataoutputstream.writeShort(selection[i]);}


               dataoutputstream.close();


               recordstore = RecordStore.openRecordStore("ch_sel", true);






               Alarm.writeRecordWithRetry(recordstore,1,bytearrayoutputstream.toByteArray(),0,bytearrayoutputstream.size());






               recordstore.closeRecordStore();
               recordstore = null;}

               return;
            }
            }}
      }catch(RecordStoreException _ex)
      {

      }


      catch(IOException _ex)
      {
      }


      finally
      {

         if (recordstore != null)
            try
         {
            recordstore.closeRecordStore();
         }
         catch (RecordStoreException _ex) {}}

   }








   /**
    * With numbering on, entry 3 with text "News" gives "3) News".
    */
   public final String formatLabel(int i)
{

   if(Settings.isNumberingEnabled())
{

   return (new StringBuffer()).append(String.valueOf(i)).append(") ").append(text).toString();
}

   else
{

   return text;

}
}



   /**
    * Returns 0 when the "ch" store does not exist or cannot be opened.
    */
   public static synchronized int getRecordCount(){


      RecordStore recordstore = null;
      int i = 0;

      try{

      recordstore = RecordStore.openRecordStore("ch", false);
      i = recordstore.getNumRecords();
      recordstore.closeRecordStore();
      recordstore = null;


      }catch(RecordStoreException _ex){

      }
      catch(Throwable _ex){

      }


      finally
      {

         if (recordstore != null)
            try
         {
            recordstore.closeRecordStore();
         }
         catch (RecordStoreException _ex) {}}



      return i;
   }
   public static synchronized void clearCache()
{
   textCache = null;
   flagsCache = null;
   countCache = null;
   offsetCache = null;
}

   /**
    * Also drops the selection, so loadSelection reads it from the store again;
    * Announcement.readText calls this to free memory.
    */
   public static synchronized void reset()
{
   clearCache();
   loaded = false;
   selection = null;

}


   /**
    * Returns entry i from the caches and reads record i from "ch" on a miss, where a null text
    * marks an entry not yet read. The caches are sized to the next record id minus one and are
    * reallocated empty once the store grows past them, which drops every cached entry. Any
    * failure, including a missing store or an id outside the caches, returns an entry with empty
    * text, flags 0, count -1 and offset 0.
    */
   public static synchronized PageEntry loadEntry(int i)
{
   PageEntry pageentry = new PageEntry(i, "", 0);
   RecordStore recordstore = null;

   try
{

   recordstore = RecordStore.openRecordStore("ch", false);
   if(textCache == null || textCache.length < recordstore.getNextRecordID() - 1)
{

   textCache = new String[recordstore.getNextRecordID() - 1];
   flagsCache = new int[textCache.length];
   countCache = new int[textCache.length];
   offsetCache = new int[textCache.length];
   for(int j = 0; j < textCache.length; j++)
{
   textCache[j] = null;
   flagsCache[j] = 0;
   countCache[j] = 0;
   offsetCache[j] = 0;

}
}

   if(textCache[i - 1] == null && i < recordstore.getNextRecordID())
{
   ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(Settings.readRecord(recordstore, i));
   DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);



   textCache[i - 1] = Settings.readEntryTitle(datainputstream);
   flagsCache[i - 1] = datainputstream.readUnsignedShort();

   countCache[i - 1] = datainputstream.readInt();
   offsetCache[i - 1] = datainputstream.readShort();

   datainputstream.close();
}

   recordstore.closeRecordStore();
   recordstore = null;


   pageentry.text = textCache[i - 1];
   pageentry.flags = flagsCache[i - 1];


   pageentry.count = countCache[i - 1];

   pageentry.offset = offsetCache[i - 1];



   return pageentry;
   }catch(RecordStoreException _ex)
{
}
   catch(IOException _ex)
{
   }
   catch(Throwable _ex)
{
   }
   finally
      {

         if (recordstore != null)
            try
         {
            recordstore.closeRecordStore();
         }
         catch (RecordStoreException _ex) {}}

   return pageentry;
}

   /**
    * Record id in "ch", counted from 1.
    */
   public int recordId;
   public String text;
   public int flags;
   public int count;
   public int offset;
   /**
    * True once the selection has been fully read or saved; reset clears it.
    */
   private static boolean loaded = false;
   private static int selection[];
   // Record contents cached per record id (index is id - 1)
   private static String textCache[];
   private static int flagsCache[];

   private static int countCache[];
private static int offsetCache[];

}
