package proceduralmodeling.shapes;

import javax.media.j3d.Appearance;

import com.sun.j3d.utils.geometry.Primitive;

import utils.Java3DGeometryUtils;

/**
 * A named Java3D primitive shape, made with normals and texture coordinates, and an appearance
 * to show it with.
 */
public class PrimitiveGroup {

	/**
	 * PrimitiveMesh reads normals and texture coordinates of every part, so both must be
	 * generated.
	 */
	protected static final int FLAGS = Primitive.GENERATE_NORMALS | Primitive.GENERATE_TEXTURE_COORDS;

	/**
	 * Each group gets its own appearance, so changing one leaves the others alone.
	 */
	private final Appearance appearance = Java3DGeometryUtils.defaultAppearance();
	private final PrimitiveMesh primitive;

	protected PrimitiveGroup(Primitive primitive, String name)
	{
		// The name is set on the Java3D primitive itself.
		primitive.setName(name);
		this.primitive = new PrimitiveMesh(primitive);
	}

	public Appearance getAppearance()
	{
		return appearance;
	}

	public PrimitiveMesh getPrimitive()
	{
		return primitive;
	}
}
