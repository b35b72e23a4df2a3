package unnamed;

public final class Channel {
	public String name;
	public String id;
	public String ptz;
	public int rights;

	public boolean armed;
	public boolean alarmed;
	public boolean detached;
	
	public boolean disabled;
	public boolean siglost;
	public boolean rec;
	
	public final boolean isPtz() {
		return (ptz != null);
	}
	
	/**
	 * True when bit value 2 of rights is set: the user may control the camera.
	 */
	public final boolean canControl() {
		if((rights & 2) != 0) {
			return true;
		}
		return false;
	}
}
