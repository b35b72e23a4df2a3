package gui;

/**
 * A screen that can be made current, optionally remembering the screen it was opened from.
 */
public interface Activatable {

	void activate();

	void activate(Activatable parent);

}
