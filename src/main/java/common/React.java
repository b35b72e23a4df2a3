/*
 * A Msg subtype that adds only constructors passing straight through to Msg.
 */
package common;

public class React extends Msg {

  public React() {
  }

  public React(String sourceType, String sourceId, String action) {
    super(sourceType,sourceId,action);
  }

}
