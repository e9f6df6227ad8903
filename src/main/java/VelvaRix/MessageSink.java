/*
 * Declares the callbacks an output target accepts: named fields and records, status and level,
 * coded messages and labels, plain text, byte blobs, indexed chunks, and payloads with flags.
 */
package VelvaRix;

public interface MessageSink {
  void writeField(String name, int value, String message);

  void writeRecord(String name, String value, boolean flag, long number, String extra);

  void setStatus(int status);

  void setMessage(int code, String message);

  void writeBlob(String name, byte[] data);

  void setLabel(int code, String label);

  void sendPayload(byte[] payload, String first, String second, String third, boolean[] flags);

  void writeText(String text);

  void setLevel(int level);

  void writeChunk(int index, long offset, int length, byte[] data);
}
