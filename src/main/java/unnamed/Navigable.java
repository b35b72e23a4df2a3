package unnamed;

/**
 * A screen that can be shown again, for example when the user returns to it.
 */
public interface Navigable {

	void show();

}
