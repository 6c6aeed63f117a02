/*
 * Checks that Vertex.interpolate reproduces texture coordinates at a corner of a triangle and at
 * its centroid.
 */
package proceduralmodeling.j3d.j3dbool;

import static org.junit.Assert.assertTrue;

import javax.vecmath.Point3d;
import javax.vecmath.TexCoord2f;
import javax.vecmath.Vector3f;

import org.junit.Test;

public class VertexTest {

	@Test
	public void testInterpolateAtACornerAndTheCentroid()
	{
		Vertex v1 = new Vertex(new Point3d(0, 0, 0), new Vector3f(1, 0, 0), new TexCoord2f(0, 0), null, null);
		Vertex v2 = new Vertex(new Point3d(3, 0, 0), new Vector3f(0, 1, 0), new TexCoord2f(1, 0), null, null);
		Vertex v3 = new Vertex(new Point3d(0, 3, 0), new Vector3f(0, 0, 1), new TexCoord2f(0, 1), null, null);

		// At v2 the weights are (0, 1, 0), so the result is v2's (1, 0).
		Vertex corner = new Vertex(new Point3d(3, 0, 0));
		corner.interpolate(v1, v2, v3);
		assertTrue(corner.getTexCoord().epsilonEquals(new TexCoord2f(1, 0), 1e-6f));

		// With edges (3,0,0) and (0,3,0) and p = (1,1,0): denom = 81, b = c = 27/81 = 1/3, and a =
		// 1/3.
		Vertex centroid = new Vertex(new Point3d(1, 1, 0));
		centroid.interpolate(v1, v2, v3);
		assertTrue(centroid.getTexCoord().epsilonEquals(new TexCoord2f(1 / 3f, 1 / 3f), 1e-6f));
	}
}
