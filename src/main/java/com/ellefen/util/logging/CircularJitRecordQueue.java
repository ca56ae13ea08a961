package com.ellefen.util.logging;

import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;

import com.ellefen.util.logging.JitQueueRecord.JitStreamRecord;
import com.ellefen.util.logging.JitQueueRecord.RecordType;

/**
 * The Circular JIT Record Queue maintains a queue of the same information being
 * trace-logged in the JIT record array without blocking or write-thrashing to
 * disk.
 * 
 * The queue array, old entries are removed to make room for newer entries and
 * as byte stream data cycles through the byte array, old byte arrays will be
 * removed from the record array.
 * 
 * Usage: 1) Create the queue with a record max and a byte max 2) Queue all
 * records into the object by calling the addRecord methods 3) Write the queue
 * content into a stream
 * 
 */
public class CircularJitRecordQueue {

    /**
     * Ring of records. queueNext is the next slot to write; once the ring has wrapped, that slot
     * also holds the oldest record. Slots fill from 0 in order, so a null slot means the ring has
     * not yet reached it.
     */
    private final JitQueueRecord[] recordQueue;        // Queue of JitQueueRecord queue records
    /**
     * Ring of stream bytes. Each stream record owns bytesInQueue bytes from its startOffset,
     * wrapping past the end of the array.
     */
    private final byte[]           streamQueue;        // byte array to queue stream bytes

    private int                    streamQueueNext = 0;
    private final int              maxStreamBytes;
    /**
     * Bytes not held by any record; starts at maxBytes.
     */
    private int                    freeStreamBytes = 0;

    private int                    queueNext = 0;

    private int                    formattedBytesPerLine = 16;

    /**
     * 
     * @return the formattedBytesPerLine
     */
    public int getFormattedBytesPerLine() {
        return formattedBytesPerLine;
    }

    /**
     * @param formattedBytesPerLine the formattedBytesPerLine to set
     */
    public void setFormatteBytesPerLine(int formattedBytesPerLine) {
        this.formattedBytesPerLine = formattedBytesPerLine;
    }

    private boolean          showEBCDIC = true;
    private int              totalRecordsAdded = 0;
    private OutputStreamWriter outputStreamWriter;

    /** All byte output through a separate JitStreamDumper object */
    JitStreamDumper          jitStreamDumper;

    /**
     * Return the total number of records added to the record
     * queue during the life of the queue instance.
     * @return count of records added since Circular Queue instance created
     */
    public int getTotalRecordsAdded() {
        return totalRecordsAdded;
    }

    /**
     * Get/set if the HEX string gets EBCDIC debug dump
     * 
     * @return the showEBCDIC
     */
    public boolean isShowEBCDIC() {
        return showEBCDIC;
    }

    /**
     * @param showEBCDIC the showEBCDIC to set
     */
    public void setShowEBCDIC(boolean showEBCDIC) {
        this.showEBCDIC = showEBCDIC;
        if (null != jitStreamDumper)
            jitStreamDumper.setShowEBCDIC(showEBCDIC);
    }

    /**
     * Create the byte stream queue with the maximum size of the record queue and the byte queue. 
     * 
     * @param maxRecords
     *            Maximum number of records to queue.
     * @param maxBytes
     *            Maximum number of bytes to cache.
     */
    public CircularJitRecordQueue(int maxRecords, int maxBytes) {
        // addRecord needs maxRecords of at least 1. A negative size throws
        // NegativeArraySizeException.
        this.maxStreamBytes = maxBytes;
        this.recordQueue = new JitQueueRecord[maxRecords];
        this.streamQueue = new byte[maxBytes];
        this.freeStreamBytes = maxBytes;
        // The writer is still null here; dumpToStream supplies the real one. The dumper gets this
        // same streamQueue array, so it sees every later copy into it.
        jitStreamDumper = new JitStreamDumper(outputStreamWriter, streamQueue, maxBytes, formattedBytesPerLine, showEBCDIC);
        
    }

    /**
     * Add a record to the end of the record queue without any associated stream
     * data
     * 
     * @param rec
     *            The JitQueueRecord to add to the record queue
     */
    public void addRecord(JitQueueRecord rec) {
        // Stores, then advances and wraps. totalRecordsAdded counts every add, including records
        // later overwritten.
        releaseOverwrittenRecord();
        recordQueue[queueNext++] = rec;

        if (queueNext >= recordQueue.length)
            queueNext = 0;

        ++totalRecordsAdded;
    }

    /**
     * Add a JitStreamRecord to the end of the record queue and copy the
     * associated byte[] of stream data into the stream queue.
     * 
     * Note: If the rec.byteCount is less than 1, the stream queue will not get
     * updated and none of the stream queue will be freed.
     * 
     * @param rec
     *            The JitStreamRecord being logged
     * @param byte_cache
     *            The byte array being copied into the stream queue
     */
    public void addRecord(JitQueueRecord.JitStreamRecord rec, byte[] byte_cache) {
        // Release the bytes of the stream record about to be overwritten
        // before processing this new record
        releaseOverwrittenRecord();

        // A record with no bytes is stored with startOffset -1, the same mark freeStreamBytes
        // leaves on an emptied record.
        if (rec.byteCount <= 0) {
            // Add the rec directly to the queue without a parent and return
            rec.startOffset = -1;
            rec.bytesInQueue = 0;
            addRecord(rec);
            return;
        }

        // 
        // Figure out the number of bytes that will be copied into the queue,
        // then add them to the queue
        //
        int bytesToCopy = rec.byteCount;

        // Data at least as large as the whole queue keeps only its first maxStreamBytes bytes,
        // written from offset 0. For example, 3000 bytes into a 1024-byte queue stores the first
        // 1024.
        if (bytesToCopy >= maxStreamBytes) {
            bytesToCopy = maxStreamBytes;
            streamQueueNext = 0; // We will take over the entire queue for this entry
        }

        // Must run before the copy so older records give up the bytes the copy overwrites.
        // Otherwise they would still point at the new data.
        makeRoomInStreamQueue(bytesToCopy);

        //
        // determine the offset into the queue that the copy is started at for
        // the new
        // record
        //
        int startOffset = streamQueueNext;

        // The queue start offset is taken before this call, which moves streamQueueNext past the
        // new bytes.
        copyBytesToQueue(rec, byte_cache, bytesToCopy);

        rec.bytesInQueue = bytesToCopy;
        // On entry, startOffset is the source offset inside byte_cache, and copyBytesToQueue reads
        // it that way. Only after the copy may it become the position in streamQueue.
        rec.startOffset = startOffset;

        //
        // Now we are ready to add the new stream record onto the queue pointing
        // back
        // to the bytes added into the stream queue
        //
        addRecord(rec);
    }

    /**
     * Returns to the free count the stream bytes of the record in the slot that the next add
     * overwrites.
     */
    private void releaseOverwrittenRecord() {
        JitQueueRecord last_rec = recordQueue[queueNext];
        if (null != last_rec
                && (last_rec.recordType == RecordType.IN_STREAM || last_rec.recordType == RecordType.OUT_STREAM)) {
            JitQueueRecord.JitStreamRecord before_last_rec = (JitStreamRecord) last_rec;

            freeStreamBytes += before_last_rec.bytesInQueue;
            before_last_rec.bytesInQueue = 0; // Make sure they are all
                                              // accounted for
        }
    }

    /**
     * Free up the stream queue and return at least the number of bytes
     * specified. Use this method before adding a new byte array to the stream
     * queue.
     * 
     * This method moves through the record queue starting at the oldest record
     * since those will have the oldest byte data first, freeing up byte data
     * until the number of bytes specified has been freed.
     * 
     * @param freeBytes
     *            The minimum number of bytes to attempt to free up.
     */
    void makeRoomInStreamQueue(int freeBytes) {
        // Frees from the oldest record onward, starting at slot 0 when the ring has not wrapped.
        // Stops once enough bytes are free or at a null slot. Each stream record gives up only the
        // remaining shortfall, taken from its front. Needing 100 with 40 free, an oldest record
        // holding 200 gives up 60 and keeps 140.
        int x;

        //
        // Move to the current oldest record in the queue, wrapping if necessary
        //
        x = recordQueue[queueNext] == null ? 0 : queueNext;

        //
        // If not all the bytes requested have been freed up, go through the
        // queue
        // looking for stream records to go to the end of the queue freeing up
        // bytes along the way.
        //
        while (freeStreamBytes < freeBytes && (x >= recordQueue.length ||  recordQueue[x] !=null )) {
            JitQueueRecord checkRec = recordQueue[x++];

            if (checkRec.recordType == RecordType.IN_STREAM || checkRec.recordType == RecordType.OUT_STREAM) {
                freeStreamBytes += freeStreamBytes((JitStreamRecord) checkRec, freeBytes - freeStreamBytes);
            }

            if (x >= recordQueue.length) {
                x = 0; // wrap to the beginning of queue
            }
        }
    }

    /**
     * Free up to the max bytes specified and get the stream record ready for
     * the byte data to later be copied into the byte queue
     * 
     * @param streamRec
     *            the JitStreamRecord ready bytes to be removed from
     * @param maxFreeBytes
     *            The maximum number of bytes to free
     * @return The number of stream bytes freed
     */
    private int freeStreamBytes(JitStreamRecord streamRec, int maxFreeBytes) {
        //
        // If the bytes in the record itself is less than 1, no bytes to free,
        // exit
        //
        if (streamRec.bytesInQueue < 1) {
            return 0;
        }

        //
        // set the byte count freed to the lowest of either bytes in the stream
        // queue for the record or bytes specified by the requestor
        //
        int actualFree = Math.min(streamRec.bytesInQueue, maxFreeBytes);
        // Bytes are dropped from the front of the record's range, so its start moves forward and
        // its end stays put.
        streamRec.bytesInQueue -= actualFree;

        //
        // If some or all of the bytes have been "freed" from the record, update
        // the record offset to point to the new starting point in the queue
        //
        if (streamRec.bytesInQueue > 0) {
            streamRec.startOffset += actualFree;

            // Wraps the start like the ring. With maxStreamBytes 1000, startOffset 950 and 80
            // freed, 1030 is stored as 30.
            if (streamRec.startOffset >= maxStreamBytes) {
                streamRec.startOffset -= maxStreamBytes;
            }
        }
        //
        // No bytes left in the record, ensure the startOffset is negative so
        // this is invalidated
        //
        else {
            streamRec.startOffset = -1;
        }

        return actualFree;
    }

    /**
     * Copy the byte[] associated with the JitStreamRecord into the byte queue.
     * 
     * @param streamRec
     *            The JitStreamRecord associated to the byte data to be copied
     * @param byte_cache
     *            The byte array of data associated with the JitStreamRecord to
     *            be copied into the byte queue.
     * @param bytesToCopy
     *            The of bytes from the byte array to copy into the byte queue.
     */
    private void copyBytesToQueue(JitStreamRecord streamRec, byte[] byte_cache, int bytesToCopy) {
        //
        // If the length of copy is greater than the remaining space in the
        // queue
        // we will not be able to move all the bytes to the queue at once.
        //
        int bytesToEOArray = Math.min(bytesToCopy, (maxStreamBytes - streamQueueNext));

        //
        // Do the base copy into the queue and update the record
        //
        if (bytesToEOArray > 0) {
            // Copies up to the end of the array first. With maxStreamBytes 1000, streamQueueNext
            // 900 and 250 bytes, 100 go to 900-999 here and 150 to 0-149 below, leaving
            // streamQueueNext at 150. byte_cache must hold startOffset plus bytesToCopy bytes, or
            // arraycopy throws IndexOutOfBoundsException.
            System.arraycopy(byte_cache, streamRec.startOffset, streamQueue, streamQueueNext, bytesToEOArray);
            freeStreamBytes -= bytesToEOArray;
            streamQueueNext += bytesToEOArray;
            if (streamQueueNext >= maxStreamBytes) {
                streamQueueNext = 0;
            }
        }

        // Only reached after the first part filled to the end, so streamQueueNext is back at 0.
        // The source continues where the first part stopped.
        if (bytesToEOArray < bytesToCopy) {
            int startSrcIndex = bytesToEOArray; // Startnext at where the last
                                                // copy left off
            int finalCopySize = (bytesToCopy - bytesToEOArray);

            System.arraycopy(byte_cache, (streamRec.startOffset + startSrcIndex), streamQueue, streamQueueNext,
                    finalCopySize);

            streamQueueNext += finalCopySize;
            freeStreamBytes -= finalCopySize;
            if (streamQueueNext >= maxStreamBytes) {
                streamQueueNext = 0;
            }
        }
    }

    /**
     * Reset all the currently queued data.
     * Records and byte data are all discarded and the queue index pointers are initialized back to 0's.
     */
    public void reset() {
        // Stops at the first null slot, which marks the end of used slots since they fill in
        // order. The records themselves are not changed, and totalRecordsAdded is kept.
        for (int x =0; (x < recordQueue.length) && (null != recordQueue[x]) ; x++) {
            recordQueue[x] = null;
        }

        queueNext = 0; //After the loop, the index will back at 0 because null trapped. Reset to 0 in case no records.
        streamQueueNext =0;
        freeStreamBytes = maxStreamBytes;

    }

    /**
     * Write the content of the queue out to an outputStream so it can be
     * written out as a file or socket.
     * 
     * No exceptions are caught, all are passed through for further processing.
     * 
     * @param output
     *            The OutputStreamWriter used to log output to a destination.
     * @throws Exception
     */
    public void dumpToStream(OutputStreamWriter output) throws Exception {
        // The writer reaches the dumper before the empty check, so even an empty dump leaves the
        // dumper set to this output.
        outputStreamWriter = output;
        jitStreamDumper.setOutputStreamWriter(output);
        
        // Slot 0 is null only when nothing has been added since creation or reset.
        if (recordQueue[0] == null)
            return; // Nothing to do, queue is empty

        //
        // Line buffer that will be reused for each record logged
        //
        StringBuilder sb = new StringBuilder(formattedBytesPerLine*6);
        // Minutes and seconds are separated by '.', and SSSS pads milliseconds to four digits, so
        // 45 ms prints as 0045.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm.ss.SSSS");

        //
        // Read the array from the oldest element by traversing starting at 
        // where the next insert happens
        //
        int x = recordQueue[queueNext] == null ? 0 : queueNext;
        
        //
        // Search through to the end of the cached records
        //
        do { 
            sb.setLength(0); //Reset the size so we are writing only one line of data to the content
            // Starts at the oldest record. Stops after wrapping back to queueNext or on reaching a
            // null slot.
            JitQueueRecord rec = recordQueue[x++];

            // Stream and read-attempt records go to the dumper and leave sb empty. Only logger and
            // unknown records produce a text line here.
            switch (rec.recordType) {
                case ATTEMPTING_READ: {
                    jitStreamDumper.attemptingRead();
                    break;
                }
                case IN_STREAM:
                case OUT_STREAM: {
                    jitStreamDumper.writeStreamBytes((JitStreamRecord) rec);
                    break;
                }
                case LOGGER: {
                    
                    sb.append(sdf.format(rec.timeInMillisecs)).append(" - ").append(rec.timeInMillisecs).append(" - ").append(rec.context);
                    break;
                }
    
                default: {
                    sb.append("Unknown record type " + rec.recordType.toString());
                }
            }
            
            //
            // Write out a carriage return for the record logged and a newline 
            // so it can be easily viewed as a text file
            //
            if (sb.length() > 0) {
                // Pending dumper output is finished first, so it lands before this text line.
                jitStreamDumper.finishStream(true);  //Ensure any pending data has been logged to output
                sb.append("\r\n");  //End line written        
                output.write(sb.toString()); //push into the IO chain
            }

            //
            // Move to the next record, wrap if needed
            //
            if (x >= recordQueue.length) {
                x = 0; //wrap to the beginning of queue
            }
        } while (x != queueNext && (x >= recordQueue.length || recordQueue[x] !=null)  );
        
        jitStreamDumper.finishStream(true); //Make sure all data has been logged from JitStreamDumper

    }
}
