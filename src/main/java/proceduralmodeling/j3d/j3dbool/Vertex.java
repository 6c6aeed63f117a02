package proceduralmodeling.j3d.j3dbool;

import javax.vecmath.Color3f;
import javax.vecmath.Point3d;
import javax.vecmath.TexCoord2f;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

/**
 * A mesh vertex: its position and the attributes it carries.
 */
public class Vertex {

	private Point3d position;
	private Vector3f normal;
	private TexCoord2f texCoord;

	public Vertex(Point3d position)
	{
		// Normal and texture coordinate stay null until interpolate sets them.
		this(position, null, null, null, null);
	}

	// Color and tangent are accepted for callers that have them; nothing here uses them.
	public Vertex(Point3d position, Vector3f normal, TexCoord2f texCoord, Color3f color, Vector3f tangent)
	{
		this.position = position;
		this.normal = normal;
		this.texCoord = texCoord;
	}

	/**
	 * Sets this vertex's normal and texture coordinate to those of triangle v1, v2, v3 at this
	 * vertex's position, weighted by its barycentric coordinates (the position projected onto
	 * the triangle's plane).
	 */
	public void interpolate(Vertex v1, Vertex v2, Vertex v3)
	{
		Vector3d e1 = new Vector3d(), e2 = new Vector3d(), p = new Vector3d();
		e1.sub(v2.position, v1.position);
		e2.sub(v3.position, v1.position);
		p.sub(position, v1.position);
		double d11 = e1.dot(e1), d12 = e1.dot(e2), d22 = e2.dot(e2);
		double dp1 = p.dot(e1), dp2 = p.dot(e2);
		// Zero for a degenerate triangle, whose corners are collinear, and then b and c are not
		// finite.
		double denom = d11 * d22 - d12 * d12;
		// Example: corners (0,0,0), (3,0,0), (0,3,0), position (1,1,0): d11 = d22 = 9, d12 = 0,
		// dp1 = dp2 = 3, denom = 81, so a = b = c = 1/3.
		float b = (float) ((d22 * dp1 - d12 * dp2) / denom);
		float c = (float) ((d11 * dp2 - d12 * dp1) / denom);
		float a = 1 - b - c;

		normal = new Vector3f();
		// All three corners need a normal and texture coordinate here; a null one makes scaleAdd
		// throw.
		normal.scaleAdd(a, v1.normal, normal);
		normal.scaleAdd(b, v2.normal, normal);
		normal.scaleAdd(c, v3.normal, normal);
		// A blend of unit normals is shorter than unit, hence normalize.
		normal.normalize();

		texCoord = new TexCoord2f();
		texCoord.scaleAdd(a, v1.texCoord, texCoord);
		texCoord.scaleAdd(b, v2.texCoord, texCoord);
		texCoord.scaleAdd(c, v3.texCoord, texCoord);
	}

	public TexCoord2f getTexCoord()
	{
		return texCoord;
	}
}
