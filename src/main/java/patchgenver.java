/**
 * <b> centralized location for library name. </b>
 */
public class patchgenver
{
   /**
    * Suffix appended to the native library name.
    */
  public static final String libver = "";
}
