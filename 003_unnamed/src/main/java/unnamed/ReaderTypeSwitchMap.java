/*
 * Maps each ReaderType ordinal to a case number from 1 to 4 for switch statements, leaving 0 in
 * any slot that is not filled.
 */
package unnamed;

public final
class ReaderTypeSwitchMap
{
  public static final int[] $SwitchMap$unnamed$ReaderType = new int[ReaderType.allTypes().length];

  static
  {
    try
    {
      // Each assignment has its own try, so a NoSuchFieldError for one constant leaves only that
      // slot at 0.
      $SwitchMap$unnamed$ReaderType[ReaderType.AUTO_DETECT.ordinal()] = 1;
    }
    catch (NoSuchFieldError e)
    {
    }
    try
    {
      $SwitchMap$unnamed$ReaderType[ReaderType.SHUTTLE_READER.ordinal()] = 2;
    }
    catch (NoSuchFieldError e)
    {
    }
    try
    {
      $SwitchMap$unnamed$ReaderType[ReaderType.RAMBLER_READER.ordinal()] = 3;
    }
    catch (NoSuchFieldError e)
    {
    }
    try
    {
      $SwitchMap$unnamed$ReaderType[ReaderType.WALKER_READER.ordinal()] = 4;
    }
    catch (NoSuchFieldError e)
    {
    }
  }
}
