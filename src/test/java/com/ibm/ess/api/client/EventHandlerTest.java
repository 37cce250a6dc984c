/*
 * Feeds bulk-event payloads straight into EventHandler.eventOccured and checks what the listener
 * receives. It gets one BulkEvent whose entries are decoded events, and an entry that is cut short
 * becomes an EventLostEvent. A payload whose count promises more entries than it holds yields a
 * single lost event. Each test starts the handler and, in finally, shuts it down and waits up to
 * five seconds on a latch.
 */
package com.ibm.ess.api.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.ess.api.events.BulkEvent;
import com.ibm.ess.api.events.Event;
import com.ibm.ess.api.events.EventLostEvent;
import com.ibm.ess.api.events.FlashCopyEvent;
import com.ibm.ess.api.tools.IOTools;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class EventHandlerTest {

  /**
   * Writes one volume identity in the order the handler reads it: two strings, a long, then three
   * ints, with the volume number last.
   */
  private static void writeVolume(ByteArrayOutputStream out, int volume) throws Exception {
    IOTools.writeStringToOutput(out, "2107");
    IOTools.writeStringToOutput(out, "75ABC01");
    IOTools.writeLongToOutput(out, 0x5005076303FFC1A5L);
    IOTools.writeIntToOutput(out, 0x10);
    IOTools.writeIntToOutput(out, 0xFF10);
    IOTools.writeIntToOutput(out, volume);
  }

  @Test
  void turnsABulkEventIntoItsEventsForTheListener() throws Exception {
    BlockingQueue<Event> received = new LinkedBlockingQueue<Event>();
    // The listener is the queue's add method, so each event the handler delivers lands in
    // received.
    EventHandler handler = new EventHandler(null, received::add, "test");
    handler.start();
    try {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      // The first int is the entry count, 2, but only one full entry follows, so the second entry
      // is cut short.
      IOTools.writeIntToOutput(out, 2);
      IOTools.writeIntToOutput(out, 60);
      IOTools.writeIntToOutput(out, 1);
      IOTools.writeIntToOutput(out, 1);
      // Volume 1 is written first and volume 2 second; the event reports 2 as its target volume.
      writeVolume(out, 1);
      writeVolume(out, 2);
      // Read back below as the flash-copy sequence number 77.
      IOTools.writeLongToOutput(out, 77);
      IOTools.writeLongToOutput(out, 5);
      out.write(new byte[] { (byte) 0xA0, 0 });
      IOTools.writeIntToOutput(out, 60);

      handler.eventOccured(50, out.toByteArray(), null);

      // Polling with a five-second bound keeps the test from hanging if no bulk event arrives.
      BulkEvent bulk = (BulkEvent) received.poll(5, TimeUnit.SECONDS);
      Event[] events = bulk.getBulkEventList();
      assertEquals(2, events.length);
      FlashCopyEvent fc = (FlashCopyEvent) events[0];
      // The sequence written by writeVolume comes back through the target volume's LSS and box.
      assertEquals("75ABC01", fc.getTargetVolume().getLss().getEss().getEssSequence());
      assertEquals(2, fc.getTargetVolume().getVolumeNumber());
      assertEquals(77, fc.getFcSequenceNumber());
      assertTrue(fc.isSource() && fc.isPersistent() && !fc.isTarget());
      // the second entry is cut short, so the handler reports lost events
      assertTrue(events[1] instanceof EventLostEvent);
    } finally {
      CountDownLatch done = new CountDownLatch(1);
      // shutdown counts the latch down, and waiting on it bounds how long the test waits for the
      // handler to stop.
      handler.shutdown(done);
      done.await(5, TimeUnit.SECONDS);
    }
  }

  @Test
  void aBulkEventCutShortEndsWithOneLostEvent() throws Exception {
    BlockingQueue<Event> received = new LinkedBlockingQueue<Event>();
    EventHandler handler = new EventHandler(null, received::add, "test");
    handler.start();
    try {
      // the count promises far more entries than the payload holds
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      // The count promises 100000 entries, but only one more int follows. The first entry is
      // already cut short, so the bulk holds one lost event rather than one per missing entry.
      IOTools.writeIntToOutput(out, 100000);
      IOTools.writeIntToOutput(out, 60);

      handler.eventOccured(50, out.toByteArray(), null);

      Event[] events = ((BulkEvent) received.poll(5, TimeUnit.SECONDS)).getBulkEventList();
      // Exactly one entry, showing that decoding stops at the first cut-short entry.
      assertEquals(1, events.length);
      assertTrue(events[0] instanceof EventLostEvent);
    } finally {
      CountDownLatch done = new CountDownLatch(1);
      handler.shutdown(done);
      done.await(5, TimeUnit.SECONDS);
    }
  }
}
