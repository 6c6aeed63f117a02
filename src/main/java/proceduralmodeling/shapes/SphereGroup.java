package proceduralmodeling.shapes;

import com.sun.j3d.utils.geometry.Sphere;

// A sphere centred on the origin.
public class SphereGroup extends PrimitiveGroup {

	public SphereGroup(double radius, String name)
	{
		// No appearance is given to the sphere; the group keeps its own.
		super(new Sphere((float) radius, FLAGS, null), name);
	}
}
