/*
 * Mutable pair of an error message and a numeric error code.
 */
package unnamed;

public final
class ErrorInfo
{
  public String message;
  public int code;

  public ErrorInfo(String paramString, int paramInt)
  {
    this.message = paramString;
    this.code = paramInt;
  }
}
