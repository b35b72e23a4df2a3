package unnamed;

public final class Channel {
	public String name;
	public String url;
	public String localPath;
	public int flags;

	public boolean active;
	public boolean hidden;
	public boolean favorite;
	
	public boolean downloaded;
	public boolean playing;
	public boolean failed;
	
	public final boolean hasLocalPath() {
		return (localPath != null);
	}
	
	/**
	 * True when bit value 2 of flags is set.
	 */
	public final boolean isFlagSet() {
		if((flags & 2) != 0) {
			return true;
		}
		return false;
	}
}
