/*
 * Camera record with public fields; isPtz is true exactly when ptz is non-null.
 */
package common;

public class Cam {

  public String name;
  public String id;
  public String ptz;
  public boolean armed;
  public boolean alarmed;
  public boolean detached;
  public boolean disabled;
  public boolean siglost;
  public boolean rec;

  public boolean isPtz() {
    return ptz!=null;
  }

}
