/*
 * Provides a PrintWriter whose overridden print, println, write, flush and close methods discard
 * what they are given. It can be passed wherever a writer is required when no output is wanted.
 */
package com.ellefen.util;

import java.io.PrintWriter;

/**
  A PrintWriter which does nothing.
  */
public class UtilDummyPrintWriter extends PrintWriter {

   private static String footprint = "$Revision$";

   public UtilDummyPrintWriter() {
      // PrintWriter needs a target stream, so System.out is supplied, but the overridden methods
      // never forward anything to it.
      super(System.out);
   }

   /**
    * Always reports no error, since nothing is ever written.
    */
   public boolean checkError() {return false;}
   public void close() {}
   public void flush() {}
   public void print(float x) {}
   public void print(long x) {}
   public void print(int x) {}
   public void print(double x) {}
   public void print(Object x) {}
   public void print(String x) {}
   public void print(char[] x) {}
   public void print(boolean x) {}
   public void print(char x) {}
   public void println(float x) {}
   public void println(long x) {}
   public void println(int x) {}
   public void println(double x) {}
   public void println(Object x) {}
   public void println(String x) {}
   public void println(char []x) {}
   public void println(char x) {}
   public void println() {}
   public void println(boolean x) {}
   public void write(String arg0,int arg1, int arg2) {}
   public void write(String s) {}
   public void write(char []buf) {}
	public void write(int c) {}
	public void write(char []buf, int offset, int leng) {}

}
