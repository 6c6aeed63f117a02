package proceduralmodeling.shapes;

import com.sun.j3d.utils.geometry.Cylinder;

// A cylinder around the y axis, centred on the origin.
public class CylinderGroup extends PrimitiveGroup {

	public CylinderGroup(double radius, double height, String name)
	{
		// The ends lie at y = ±height / 2, so height is the full extent along y.
		super(new Cylinder((float) radius, (float) height, FLAGS, null), name);
	}
}
