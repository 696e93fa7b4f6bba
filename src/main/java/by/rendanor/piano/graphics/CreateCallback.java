/*
 * Receives the surface size, plus whether the owner has blocked rebuilding.
 */
package by.rendanor.piano.graphics;

public interface CreateCallback
{
	void onCreate(int width, int height, boolean blocked);
}
