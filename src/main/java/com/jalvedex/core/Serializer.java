/*
 * dumps and loads are inverses. write emits one tag byte, then a fixed-width big-endian value for
 * numbers and booleans, or a 4-byte length followed by the bytes for strings and byte arrays,
 * while lists recurse element by element. Integer and Long stay distinct, any List comes back as a
 * Vector, and other types are rejected. The file helpers store raw byte arrays by name and log
 * failures instead of throwing.
 */
package com.jalvedex.core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Vector;

/**
 * The wire and file format of the socket protocol: a tag byte per value, then its data. Lists come
 * back as Vector. Small files are kept in the app's files dir.
 */
public final class Serializer {
  /**
   * These numbers are the tags in written data; changing one makes anything already written
   * unreadable.
   */
  private static final int T_NULL = 0;
  private static final int T_INT = 1;
  private static final int T_LONG = 2;
  private static final int T_STRING = 3;
  private static final int T_BYTES = 4;
  private static final int T_BOOLEAN = 5;
  private static final int T_LIST = 6;

  private Serializer() {
  }

  public static byte[] dumps(Object obj) {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    try {
      write(new DataOutputStream(bos), obj);
    } catch (IOException e) {
      // a ByteArrayOutputStream does not fail
      throw new IllegalStateException(e);
    }
    // toByteArray returns a new array, so later writes to bos cannot change it.
    return bos.toByteArray();
  }

  public static Object loads(byte[] data) throws IOException {
    return read(new DataInputStream(new ByteArrayInputStream(data)));
  }

  private static void write(DataOutputStream out, Object obj) throws IOException {
    if (obj == null) {
      out.writeByte(T_NULL);
    } else if (obj instanceof Integer) {
      out.writeByte(T_INT);
      out.writeInt((Integer) obj);
    } else if (obj instanceof Long) {
      out.writeByte(T_LONG);
      out.writeLong((Long) obj);
    } else if (obj instanceof String) {
      // The length prefix counts UTF-8 bytes, not chars, so "é" writes a length of 2.
      byte[] bytes = ((String) obj).getBytes("UTF-8");
      out.writeByte(T_STRING);
      out.writeInt(bytes.length);
      out.write(bytes);
    } else if (obj instanceof byte[]) {
      byte[] bytes = (byte[]) obj;
      out.writeByte(T_BYTES);
      out.writeInt(bytes.length);
      out.write(bytes);
    } else if (obj instanceof Boolean) {
      out.writeByte(T_BOOLEAN);
      out.writeBoolean((Boolean) obj);
    } else if (obj instanceof List) {
      List list = (List) obj;
      out.writeByte(T_LIST);
      out.writeInt(list.size());
      for (Object item : list)
        write(out, item);
    } else {
      // Other boxed numbers such as Short or Double are rejected, not widened.
      throw new IllegalArgumentException("cannot serialize " + obj.getClass().getName());
    }
  }

  private static Object read(DataInputStream in) throws IOException {
    // Example: the Integer 5 is read from the bytes 01 00 00 00 05, and the list [7] from 06 00 00
    // 00 01 01 00 00 00 07.
    int tag = in.readByte();
    switch (tag) {
      case T_NULL:
        return null;
      case T_INT:
        return in.readInt();
      case T_LONG:
        return in.readLong();
      case T_STRING: {
        // The length is used as read; a truncated stream makes readFully throw EOFException.
        byte[] bytes = new byte[in.readInt()];
        in.readFully(bytes);
        return new String(bytes, "UTF-8");
      }
      case T_BYTES: {
        byte[] bytes = new byte[in.readInt()];
        in.readFully(bytes);
        return bytes;
      }
      case T_BOOLEAN:
        return in.readBoolean();
      case T_LIST: {
        int size = in.readInt();
        Vector<Object> list = new Vector<Object>(size);
        for (int i = 0; i < size; i++)
          list.add(read(in));
        return list;
      }
      default:
        throw new IOException("unknown tag " + tag);
    }
  }

  private static File file(String name) {
    return new File(AppRuntime.getApplicationContext().getFilesDir(), name);
  }

  public static boolean exist(String name) {
    return file(name).exists();
  }

  /**
   * Returns null when the file cannot be read.
   */
  public static byte[] read(String name) {
    File f = file(name);
    FileInputStream in = null;
    try {
      in = new FileInputStream(f);
      // The array is sized from the file length, and readFully throws if fewer bytes arrive; that
      // is logged and gives null.
      byte[] data = new byte[(int) f.length()];
      new DataInputStream(in).readFully(data);
      return data;
    } catch (IOException e) {
      Logger.w(e, "Failed to read %s", name);
      return null;
    } finally {
      ZipUtil.close(in);
    }
  }

  public static void write(String name, byte[] data) {
    FileOutputStream out = null;
    try {
      // Overwrites any existing file of that name rather than appending.
      out = new FileOutputStream(file(name));
      out.write(data);
    } catch (IOException e) {
      Logger.w(e, "Failed to write %s", name);
    } finally {
      ZipUtil.close(out);
    }
  }
}
