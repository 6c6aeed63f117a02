/*
 * Makes lit, optionally see-through Java3D appearances from one color.
 */
package datastructures.j3d.bsptree;

import javax.media.j3d.Appearance;
import javax.media.j3d.Material;
import javax.media.j3d.TransparencyAttributes;
import javax.vecmath.Color3f;

public class BSPTreeSandbox {

	// A lit appearance of the given color and transparency (0 opaque, 1 invisible).
	public static Appearance getAppearance(Color3f color, float transparency)
	{
		Appearance app = new Appearance();
		// Ambient and diffuse take the color, emission is black and the highlight white, with
		// shininess 64.
		app.setMaterial(new Material(color, new Color3f(), color, new Color3f(1f, 1f, 1f), 64f));
		// NICEST picks the higher-quality transparency mode.
		app.setTransparencyAttributes(new TransparencyAttributes(TransparencyAttributes.NICEST, transparency));
		return app;
	}
}
