package loaders.obj;

import java.util.ArrayList;

import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

/**
 * Polygon helpers for faces of more than three corners.
 */
public class ObjectFile {

	// The normal of a planar polygon by Newell's method; its length is twice the polygon's area.
	private static Vector3f normal(ArrayList<Point3f> pts)
	{
		// Example: unit square (0,0,0), (1,0,0), (1,1,0), (0,1,0) gives (0, 0, 2), pointing +z for
		// counter-clockwise winding.
		Vector3f n = new Vector3f();
		for (int i = 0; i < pts.size(); i++) {
			Point3f p = pts.get(i), q = pts.get((i + 1) % pts.size());
			n.x += (p.y - q.y) * (p.z + q.z);
			n.y += (p.z - q.z) * (p.x + q.x);
			n.z += (p.x - q.x) * (p.y + q.y);
		}
		return n;
	}

	/**
	 * True when every corner of the planar polygon turns the same way around its normal
	 * (straight corners allowed).
	 */
	public static boolean isConvex(ArrayList<Point3f> pts)
	{
		// n follows the winding, so either winding of a convex polygon passes.
		Vector3f n = normal(pts);
		int size = pts.size();
		for (int i = 0; i < size; i++) {
			Vector3f in = new Vector3f(), out = new Vector3f(), turn = new Vector3f();
			in.sub(pts.get((i + 1) % size), pts.get(i));
			out.sub(pts.get((i + 2) % size), pts.get((i + 1) % size));
			turn.cross(in, out);
			// A straight corner gives a zero turn and passes; a degenerate polygon has n zero, and
			// then every corner passes.
			if (turn.dot(n) < 0)
				return false;
		}
		return true;
	}

	/**
	 * The corners of the planar polygon in 2D coordinates of its plane, as x, y pairs; the
	 * polygon's winding around its normal becomes counter-clockwise.
	 */
	public static float[] projectFace(ArrayList<Point3f> pts)
	{
		Vector3f n = normal(pts);
		n.normalize();
		Point3f origin = pts.get(0);
		// u along the first edge that has a length, v = n x u, so that u x v = n.
		Vector3f u = new Vector3f();
		for (int i = 1; i < pts.size() && u.lengthSquared() == 0; i++)
			u.sub(pts.get(i), origin);
		u.normalize();
		Vector3f v = new Vector3f();
		// u lies in the plane, so with unit n and u, v is unit too and (u, v) is an orthonormal
		// frame.
		v.cross(n, u);

		// Corner 0 becomes (0, 0) and the first distinct corner lies on the +x axis.
		float pts2D[] = new float[pts.size() * 2];
		Vector3f d = new Vector3f();
		for (int i = 0; i < pts.size(); i++) {
			d.sub(pts.get(i), origin);
			pts2D[i * 2] = d.dot(u);
			pts2D[i * 2 + 1] = d.dot(v);
		}
		return pts2D;
	}
}
