/*
 * Lists the supported reader kinds with fixed integer codes 0 to 3. fromCode and getCode convert
 * between codes and constants, and toString gives short display labels.
 */
package unnamed;

public enum ReaderType {
   AUTO_DETECT(0),
   SHUTTLE_READER(1),
   RAMBLER_READER(2),
   WALKER_READER(3);

   private final int code;

   public static ReaderType[] allTypes() {
      return (ReaderType[]) values().clone();
   }

   ReaderType(int readerTypeCode) {
      this.code = readerTypeCode;
   }

   @Override
   public final String toString() {
      switch(this) {
         case WALKER_READER:
            return "WALKER";
         case RAMBLER_READER:
            return "RAMBLER";
         case SHUTTLE_READER:
            return "SHUTTLE";
         // AUTO_DETECT reaches this branch and shows as "NO READER".
         default:
            return "NO READER";
      }
   }

   public static ReaderType fromCode(int code, ReaderType defaultReader) {
      switch(code) {
         case 0:
            return AUTO_DETECT;
         case 1:
            return SHUTTLE_READER;
         case 2:
            return RAMBLER_READER;
         case 3:
            return WALKER_READER;
         default:
            // Unknown codes such as 7 return the caller's default, which may be null.
            return defaultReader;
      }
   }

   public static int getCode(ReaderType readerType) {
	   return readerType.code;
   }
}
