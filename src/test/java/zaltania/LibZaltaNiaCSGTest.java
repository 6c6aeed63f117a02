/*
 * Tests the CSG operations of LibZaltaNiaCSG.intersect on overlapping, disjoint and open cubes and
 * on Java3D primitives. Results are checked by geometry rather than by exact triangles: enclosed
 * volume, bounding box, closedness, where shared edges lie, and whether vertex and face mappings
 * point back to corners and planes of the inputs. Further tests check the normals and texture
 * coordinates carried into the Java3D result, and that both main programs report closed results.
 */
package zaltania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.media.j3d.GeometryArray;
import javax.media.j3d.IndexedGeometryArray;
import javax.media.j3d.IndexedTriangleArray;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import org.bridj.Pointer;
import org.junit.Test;

import proceduralmodeling.shapes.CylinderGroup;
import proceduralmodeling.shapes.SphereGroup;
import utils.Java3DGeometryUtils;

public class LibZaltaNiaCSGTest {

	// createCube2(), the unit cube, moved by shift along each axis.
	static ZaltaNiaMeshData cube(float shift)
	{
		ZaltaNiaMeshData cube = ZaltaNiaMeshData.createCube2();
		float coords[] = cube.coordData().getFloats(24);
		// The 24 floats are the 8 corners; adding shift to each moves the cube along the diagonal,
		// so cube(0.5f) spans [0.5, 1.5]^3.
		for (int i = 0; i < coords.length; i++)
			coords[i] += shift;
		return cube.coordData(Pointer.pointerToFloats(coords));
	}

	static Vector3f corner(float coords[], int i)
	{
		return new Vector3f(coords[i * 3], coords[i * 3 + 1], coords[i * 3 + 2]);
	}

	// Twice the area of the triangle, along its normal.
	static Vector3f normal(Vector3f p0, Vector3f p1, Vector3f p2)
	{
		Vector3f e1 = new Vector3f(), e2 = new Vector3f(), n = new Vector3f();
		e1.sub(p1, p0);
		e2.sub(p2, p0);
		n.cross(e1, e2);
		return n;
	}

	// The volume the triangles of the mesh bound, by the divergence theorem.
	static double volume(ZaltaNiaMeshData mesh)
	{
		float coords[] = mesh.coordData().getFloats(mesh.numCoords() * 3);
		// Reads three indices per face, so only triangle meshes are measured correctly.
		int idx[] = mesh.coordIndices().getInts(mesh.numFaces() * 3);
		double volume = 0;
		for (int t = 0; t < idx.length; t += 3)
			volume += corner(coords, idx[t]).dot(normal(new Vector3f(), corner(coords, idx[t + 1]), corner(coords, idx[t + 2]))) / 6;
		return volume;
	}

	// True when p lies on the surface of the cube [lo, lo + 1]^3.
	static boolean onCube(Vector3f p, float lo)
	{
		float e = 1e-5f, c[] = {p.x, p.y, p.z};
		boolean onFace = false;
		for (float v : c) {
			if (v < lo - e || v > lo + 1 + e)
				return false;
			// A point counts when it lies inside the box, within tolerance e, and at least one
			// coordinate sits on one of the box's two faces along that axis.
			onFace |= Math.abs(v - lo) < e || Math.abs(v - lo - 1) < e;
		}
		return onFace;
	}

	@Test
	public void testEveryOperationOfTwoOverlappingCubes()
	{
		// Indexed by ordinal, so the entries follow OP's declared order. The overlap is [0.5, 1]^3
		// of volume 0.125: 1 + 1 − 0.125 = 1.875, 1 − 0.125 = 0.875 for each difference, 0.875 +
		// 0.875 = 1.75, and 1 + 1 = 2.
		double volumes[] = {1.875, 0.125, 0.875, 0.875, 1.75, 2};
		// Bounding box per operation on each axis: [0, 1.5] for the whole pair, [0.5, 1] for the
		// overlap, and [0, 1] and [0.5, 1.5] for the two differences.
		double lows[] = {0, 0.5, 0, 0.5, 0, 0}, highs[] = {1.5, 1, 1, 1.5, 1.5, 1.5};
		for (LibZaltaNiaCSG.OP op : LibZaltaNiaCSG.OP.values()) {
			int o = op.ordinal();
			ZaltaNiaMeshData a = cube(0), b = cube(0.5f);
			Java3DJCarveMesh ab = new Java3DJCarveMesh();
			assertEquals(op.toString(), 0, LibZaltaNiaCSG.intersect(a, b, ab, op));

			assertEquals(op.toString(), volumes[o], volume(ab), 1e-5);
			Vector3d scope = new Vector3d(), center = new Vector3d();
			ab.getScopeAndCenter(scope, center);
			double size = highs[o] - lows[o], mid = (highs[o] + lows[o]) / 2;
			assertTrue(op.toString(), scope.epsilonEquals(new Vector3d(size, size, size), 1e-5));
			assertTrue(op.toString(), center.epsilonEquals(new Vector3d(mid, mid, mid), 1e-5));
			// Closedness is required of every operation except these two.
			if (op != LibZaltaNiaCSG.OP.SYMMETRIC_DIFFERENCE && op != LibZaltaNiaCSG.OP.ALL)
				assertTrue(op.toString(), ab.testConnectivity2().isEmpty());

			assertEquals(op.toString(), 6, ab.numSharedEdges());
			// 6 edges × 2 endpoints × 3 floats = 36; each endpoint must lie on the surfaces of
			// both cubes.
			float edges[] = ab.sharedEdgeData().getFloats(36);
			for (int p = 0; p < 12; p++)
				assertTrue(onCube(corner(edges, p), 0) && onCube(corner(edges, p), 0.5f));

			// Each vertex is a corner of the cube it names, or new; each face lies in the plane of
			// the triangle it names.
			float coords[] = ab.coordData().getFloats(ab.numCoords() * 3);
			// The mapping's mesh number indexes this array: 1 is a, 2 is b, and slot 0 is null.
			float inputs[][] = {null, a.coordData().getFloats(24), b.coordData().getFloats(24)};
			// b is a shifted copy of a, so a's indices serve for both.
			int inputIdx[] = a.coordIndices().getInts(36);
			int vertMap[] = ab.origVertMapping().getInts(ab.numCoords() * 2);
			for (int v = 0; v < ab.numCoords(); v++) {
				// A corner index of -1 marks a vertex the operation created.
				if (vertMap[v * 2 + 1] == -1)
					continue;
				assertEquals(corner(inputs[vertMap[v * 2]], vertMap[v * 2 + 1]), corner(coords, v));
			}
			// Each face maps to a mesh number and a triangle of that mesh; t is that triangle's
			// first index.
			int faceMap[] = ab.origFaceMapping().getInts(ab.numFaces() * 2);
			int idx[] = ab.coordIndices().getInts(ab.numFaces() * 3);
			for (int f = 0; f < ab.numFaces(); f++) {
				float in[] = inputs[faceMap[f * 2]];
				int t = faceMap[f * 2 + 1] * 3;
				Vector3f n = normal(corner(in, inputIdx[t]), corner(in, inputIdx[t + 1]), corner(in, inputIdx[t + 2]));
				for (int k = 0; k < 3; k++) {
					Vector3f d = corner(coords, idx[f * 3 + k]);
					d.sub(corner(in, inputIdx[t]));
					// n · (p − p0) = 0 puts p in the plane of the source triangle.
					assertEquals(0, n.dot(d), 1e-5);
				}
			}
		}
	}

	@Test
	public void testDisjointOpenAndDeletedMeshes()
	{
		ZaltaNiaMeshData ab = new ZaltaNiaMeshData();
		// [0,1]^3 and [2,3]^3 do not touch, so the union keeps all 24 triangles, has no shared
		// edges and has volume 2.
		assertEquals(0, LibZaltaNiaCSG.intersect(cube(0), cube(2), ab, LibZaltaNiaCSG.OP.UNION));
		assertEquals(24, ab.numFaces());
		assertEquals(0, ab.numSharedEdges());
		assertEquals(2, volume(ab), 1e-6);
		assertEquals(0, LibZaltaNiaCSG.deleteMesh(Pointer.pointerTo(ab)));
		assertEquals(0, ab.numFaces());
		assertNull(ab.coordData());

		// Dropping the last triangle makes b open; intersect then returns a non-zero code and the
		// result stays empty, for which testConnectivity2 gives null.
		ZaltaNiaMeshData open = cube(0.5f).numFaces(11);
		assertNotEquals(0, LibZaltaNiaCSG.intersect(cube(0), open, ab, LibZaltaNiaCSG.OP.UNION));
		assertTrue(ab.isEmpty());
		assertNull(ab.testConnectivity2());
	}

	// The result of op on the two geometries, loaded as meshes the way the program does.
	static Java3DJCarveMesh intersect(IndexedGeometryArray a, IndexedGeometryArray b, LibZaltaNiaCSG.OP op)
	{
		Java3DJCarveMesh meshAB = new Java3DJCarveMesh();
		assertEquals(0, LibZaltaNiaCSG.intersect(Java3DJCarveMeshTest.load(a), Java3DJCarveMeshTest.load(b), meshAB, op));
		return meshAB;
	}

	@Test
	public void testResultCarriesTheInputNormals()
	{
		IndexedGeometryArray cylinder = new CylinderGroup(1.0, 2.0, "a").getPrimitive().getIndexedTriangleArray();
		IndexedGeometryArray sphere = new SphereGroup(1.2, "b").getPrimitive().getIndexedTriangleArray();
		// The sphere of radius 1.2 misses the cylinder's rim corners, which lie at √2 ≈ 1.41 from
		// the origin, so the result keeps parts of the cylinder and gains faces cut from the
		// sphere.
		Java3DJCarveMesh meshAB = intersect(cylinder, sphere, LibZaltaNiaCSG.OP.A_MINUS_B);
		IndexedGeometryArray result = meshAB.getIndexedGeometryArray(cylinder, sphere, LibZaltaNiaCSG.OP.A_MINUS_B);
		float coords[] = Java3DGeometryUtils.getFloatData("coordinates", result);
		float normals[] = Java3DGeometryUtils.getFloatData("normals", result);
		int idx[] = Java3DGeometryUtils.getIndices("coordinates", result);
		int normalIdx[] = Java3DGeometryUtils.getIndices("normals", result);
		int faceMap[] = meshAB.origFaceMapping().getInts(meshAB.numFaces() * 2);
		int fromSphere = 0;
		for (int t = 0; t < idx.length / 3; t++) {
			Vector3f p0 = corner(coords, idx[t * 3]);
			Vector3f n = normal(p0, corner(coords, idx[t * 3 + 1]), corner(coords, idx[t * 3 + 2]));
			// On other faces, vertex normals must agree with the winding normal; slivers whose
			// cross product is shorter than 1e-4 are skipped.
			for (int k = 0; k < 3; k++) {
				Vector3f vn = corner(normals, normalIdx[t * 3 + k]);
				if (faceMap[t * 2] == 2) // the sphere's normals, flipped, point to its centre
					assertTrue(vn.dot(p0) < 0);
				else if (n.length() > 1e-4)
					assertTrue(vn.dot(n) > 0);
			}
			fromSphere += faceMap[t * 2] == 2 ? 1 : 0;
		}
		// At least one triangle must come from the sphere, or the sphere check would test nothing.
		assertTrue(fromSphere > 0);
	}

	// createCube2() scaled by size and moved by (dx, dy, dz) as a Java3D triangle array, with the
	// texture coordinates (x + z, y + 2z), which interpolate to the same function everywhere.
	static IndexedTriangleArray cubeGeometry(float dx, float dy, float dz, float size)
	{
		ZaltaNiaMeshData cube = ZaltaNiaMeshData.createCube2();
		float coords[] = cube.coordData().getFloats(24), tex[] = new float[16];
		int idx[] = cube.coordIndices().getInts(36);
		// Texture coordinates are linear in position, so any correct barycentric interpolation
		// reproduces (x + z, y + 2z) exactly; corner (1,1,1) at size 1 gets (2, 3).
		for (int i = 0; i < 8; i++) {
			coords[i * 3] = coords[i * 3] * size + dx;
			coords[i * 3 + 1] = coords[i * 3 + 1] * size + dy;
			coords[i * 3 + 2] = coords[i * 3 + 2] * size + dz;
			tex[i * 2] = coords[i * 3] + coords[i * 3 + 2];
			tex[i * 2 + 1] = coords[i * 3 + 1] + 2 * coords[i * 3 + 2];
		}
		IndexedTriangleArray geom = new IndexedTriangleArray(8, GeometryArray.COORDINATES | GeometryArray.NORMALS | GeometryArray.TEXTURE_COORDINATE_2, 36);
		geom.setCoordinates(0, coords);
		geom.setCoordinateIndices(0, idx);
		geom.setTextureCoordinates(0, 0, tex);
		geom.setTextureCoordinateIndices(0, 0, idx);
		// One normal (0, 0, 1) serves all 36 normal indices.
		geom.setNormals(0, new float[] {0, 0, 1});
		geom.setNormalIndices(0, new int[36]);
		return geom;
	}

	@Test
	public void testTexturesWhereACornerOfOneMeshLiesOnTheOther()
	{
		// Corner (1,1,1) of the unit cube A lies on the face x = 1 of B, inside it; that vertex of
		// A has the same index as a corner of B.
		IndexedTriangleArray a = cubeGeometry(0, 0, 0, 1), b = cubeGeometry(-1, 0.5f, 0.5f, 2);
		IndexedGeometryArray result = intersect(a, b, LibZaltaNiaCSG.OP.UNION).getIndexedGeometryArray(a, b, LibZaltaNiaCSG.OP.UNION);
		float coords[] = Java3DGeometryUtils.getFloatData("coordinates", result);
		float tex[] = Java3DGeometryUtils.getFloatData("texturecoordinates", result);
		int idx[] = Java3DGeometryUtils.getIndices("coordinates", result);
		int texIdx[] = Java3DGeometryUtils.getIndices("texturecoordinates", result);
		for (int i = 0; i < idx.length; i++) {
			Vector3f p = corner(coords, idx[i]);
			assertEquals(p.x + p.z, tex[texIdx[i] * 2], 1e-5);
			assertEquals(p.y + 2 * p.z, tex[texIdx[i] * 2 + 1], 1e-5);
		}
	}

	@Test
	public void testMainPrograms() throws Exception
	{
		// Runs LibZaltaNiaCSG's program first, with its output left on the console.
		LibZaltaNiaCSG.main(new String[0]);

		PrintStream out = System.out;
		ByteArrayOutputStream console = new ByteArrayOutputStream();
		// Output is captured with autoflush; the finally block restores System.out and disposes
		// every open AWT frame.
		System.setOut(new PrintStream(console, true));
		try {
			Java3DJCarveMesh.main(new String[0]);
		} finally {
			System.setOut(out);
			for (Frame frame : Frame.getFrames())
				frame.dispose();
		}
		String printed = console.toString();
		System.out.print(printed);
		// split with limit -1 keeps trailing empty pieces, so pieces − 1 counts the occurrences
		// even at the very end: exactly 2.
		assertEquals(2, printed.split("ConnectivityCheck::MeshResult is closed", -1).length - 1);
		assertTrue(!printed.contains("open"));
	}
}
