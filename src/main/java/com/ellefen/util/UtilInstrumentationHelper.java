package com.ellefen.util;

import java.io.PrintStream;
import java.util.HashMap;
import java.util.Iterator;

/**
 * This class has functions to manage diagnostic counters and deal with 
 * assertions. Use {@link #disable()} to turn instrumentation off.
 */
public final class UtilInstrumentationHelper {
    
    private static String footprint = "$Revision$";
    
    public static boolean disabled = false;

    /**
     * Holds the stream saved by the most recent disable.
     */
    private static PrintStream oldOut = null;

    public static PrintStream out = System.out;

    /**
     * Built on System.out, but its print, println, flush and close overrides do nothing.
     */
    private static PrintStream devnull = new DevNullPrintStream();
    
    /**
     * A map which will hold all of the counters being tracked. Each entry
     * in the map has the counter name as key, and the current counter value as
     * value.
     */
    private static HashMap<String, Integer> counters;

    static {
        counters = new HashMap<>();
    }

    /**
     * Make sure instrumentation is enabled.
     */
    public static void enable() {
        // If disable was never called, out stays as it is.
        disabled = false;
        if (oldOut != null) {
            out = oldOut;
        }
    }

    /**
     * Disable instrumentation in this JVM. The current destination for 
     * instrumentation output will be saved and new output discarded.
     */
    public static void disable() {
        disabled = true;
        // Calling disable twice in a row saves the discarding stream itself, so a later enable
        // keeps discarding output.
        oldOut   = out;
        out      = devnull;
    }

    /**
     * Get the value of a specific counter.
     *
     * @param counterName The name of the counter whose value must be retrieved.
     *
     * @return The value of the counter for a specified counter name.
     */
    public static int getCounterValue(final String counterName) {
        // A disabled helper or an unknown counter both read as 0.
        if (!disabled) {
            if (counters.containsKey(counterName)) {
                return counters.get(counterName);
            }
        }
        return 0;
    }

    /**
     * Set the value of a specific counter.
     *
     * @param counterName The name of the counter whose value must be set.
     * @param counterValue The new value of the counter.
     */
    public static void setCounterValue(final String counterName,
                                       final int    counterValue) {
        if (disabled) {
            return;
        }
        counters.put(counterName, counterValue);
    }

    /**
     * Increment the value of a specific counter. This method will read the 
     * existing value of the counter, increment it by 1, and store the new value 
     * in the counters Map
     *
     * @param counterName The name of the counter whose value must be incremented
     */
    public static void incrementCounterValue(final String counterName) {
        if (disabled) {
            return;
        }
        // A missing counter starts from 0, so the first increment stores 1 and the first decrement
        // stores -1.
        int counterValue = getCounterValue(counterName);
        counterValue++;
        setCounterValue(counterName, counterValue);
    }

    /**
     * Decrement the value of a specific counter. This method will read the 
     * existing value of the counter, decrement it by 1, and store the new value 
     * in the counters Map
     *
     * @param counterName The name of the counter whose value must be decremented
     */
    public static void decrementCounterValue(final String counterName) {
        if (disabled) {
            return;
        }
        int counterValue = getCounterValue(counterName);
        counterValue--;
        setCounterValue(counterName, counterValue);
    }

    /**
     * Print all the counter names and values.
     */
    public static void printAllCounterValues() {
        if (disabled) {
            return;
        }
        // HashMap gives no ordering, so the print order is not fixed.
        Iterator<String> iterator = counters.keySet().iterator();
        while (iterator.hasNext()) {
            String counterName = iterator.next();
            out.println(counterName + "=" + counters.get(counterName));
        }
    }

    /**
     * Execute a block unless instrumentation is disabled.
     * 
     * @param block The block to be executed.
     */
    public static final void executeBlock(final IBlock block) {
        if (disabled) {
            return;
        }
        block.execute();
    }
    
    /**
     * Set the destination of instrumentation output.
     * @param outStr    PrintStream to send data to.
     */
    public static final void setPrintStream(final PrintStream outStr) {
        // Output then goes to outStr even while disabled. A later enable replaces it with the
        // stream saved by disable.
        out = outStr;
    }
    
    /**
     * If the condition is false, print the information about
     * the failure to {@link #out} and cause a NullPointerException
     * to be thrown. Does nothing while disabled.
     * @param cond      false if a failure should be caught and dumped
     * @param dump      Information to store in the log during an assertion failure
     */
    public static final void assertThat(final boolean cond,
                                        final String  dump) {
       // When disabled nothing happens. Otherwise dump is printed, and the null dereference then
       // throws the NullPointerException.
       assertThatOrExecute(cond, new IBlock() {
               @Override
               public void execute() {
                  String tmp = dump;
                  out.println(tmp);
                  ((String) null).getBytes();
               }
           });
    }
    
    /**
     * Conditionally throw a NullPointerException, printing a generic
     * assertion failure message.
     * @param cond              Condition which should be true
     */
    public static final void assertThat(final boolean cond) {
       assertThat(cond, "Assertion failure.");
    }
    
    /**
     * If the condition is false, call a block with code to be executed conditionally.
     * @param cond  Whether or not the block should be called
     * @param block The block to be called
     */
    public static final void assertThatOrExecute(final boolean cond, final IBlock block) {
        // While disabled, even a false condition is ignored.
        if (disabled) {
            return;
        }
        if (! cond) {
           block.execute();
        }
    }
    
    /**
     * Interface to enable blocks to be passed in and invoked
     */
    public interface IBlock {
       void execute();
    }
    
    /**
     * PrintStream that throws away all output.
     */
    public static class DevNullPrintStream extends PrintStream {
      /**
       * PrintStream requires a target stream; the overrides stop the print methods from reaching
       * it.
       */
      public DevNullPrintStream() {
          super(System.out);
      }
      @Override
      public boolean checkError() {
          return(false);
      }
      @Override
      public void close() {
      }
      @Override
      public void flush() {
      }
      @Override
      public void print(float arg0) {
      }
      @Override
      public void print(long arg0) {
      }
      @Override
      public void print(int arg0) {
      }
      @Override
      public void print(double arg0) {
      }
      @Override
      public void print(Object arg0) {
      }
      @Override
      public void print(String arg0) {
      }
      @Override
      public void print(char[] arg0) {
      }
      @Override
      public void print(boolean arg0) {
      }
      @Override
      public void print(char arg0) {
      }
      @Override
      public void println(float arg0) {
      }
      @Override
      public void println(long arg0) {
      }
      @Override
      public void println(int arg0) {
      }
      @Override
      public void println(double arg0) {
      }
      @Override
      public void println(Object arg0) {
      }
      @Override
      public void println(String arg0) {
      }
      @Override
      public void println(char[] arg0) {
      }
      @Override
      public void println(char arg0) {
      }
      @Override
      public void println() {
      }
      @Override
      public void println(boolean arg0) {
      }
      public void write(String arg0,int arg1,int arg2) {
      }
      public void write(String arg0) {
      }
      public void write(char[] arg0) {
      }
      public void write(int arg0) {
      }
      public void write(char[] arg0,int arg1,int arg2) {
      }
    }
}
