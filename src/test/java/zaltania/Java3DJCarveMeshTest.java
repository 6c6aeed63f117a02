/*
 * Tests the Java3D side of the CSG mesh: loading shapes, the bounding box and transform,
 * triangulating polygons of any size, line and point models of shared edges, and handing the
 * results to a RenderFrame. Meshes are either loaded from Java3D triangle arrays through load, or
 * filled field by field through BridJ pointers, as the polygon and shared-edge tests do.
 */
package zaltania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.media.j3d.BranchGroup;
import javax.media.j3d.IndexedGeometryArray;
import javax.media.j3d.IndexedLineArray;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.vecmath.Color3f;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import org.bridj.Pointer;
import org.junit.Test;

import app.RenderFrame;
import proceduralmodeling.shapes.CylinderGroup;
import proceduralmodeling.shapes.SphereGroup;
import utils.Java3DGeometryUtils;

public class Java3DJCarveMeshTest {

	static Java3DJCarveMesh load(IndexedGeometryArray geom)
	{
		Java3DJCarveMesh mesh = new Java3DJCarveMesh();
		mesh.addShape(geom, null);
		return mesh;
	}

	// Two shared edges: (0,0,0)-(1,0,0) and (1,0,0)-(1,1,0).
	static Java3DJCarveMesh withSharedEdges(Java3DJCarveMesh mesh)
	{
		// Each edge is two endpoints of three floats, so these 12 floats hold the 2 edges the
		// count names.
		mesh.sharedEdgeData(Pointer.pointerToFloats(0, 0, 0, 1, 0, 0, 1, 0, 0, 1, 1, 0));
		mesh.numSharedEdges(2);
		return mesh;
	}

	@Test
	public void testAddShapeGivesClosedMeshes()
	{
		// Both come from PrimitiveMesh, whose welding joins the seam and cap copies of points; the
		// loaded mesh must have no unmatched edges.
		for (IndexedGeometryArray geom : new IndexedGeometryArray[] {
				new CylinderGroup(1.0, 2.0, "c").getPrimitive().getIndexedTriangleArray(),
				new SphereGroup(1.0, "s").getPrimitive().getIndexedTriangleArray()}) {
			Java3DJCarveMesh mesh = load(geom);
			assertEquals(3, mesh.vPerFace());
			// Every vertex and every triangle of the array is kept: one mesh face for each three
			// indices.
			assertEquals(geom.getVertexCount(), mesh.numCoords());
			assertEquals(geom.getIndexCount() / 3, mesh.numFaces());
			assertTrue(mesh.testConnectivity2().isEmpty());
		}
	}

	@Test
	public void testTransformMovesTheBoundingBox()
	{
		Java3DJCarveMesh mesh = load(new CylinderGroup(1.0, 2.0, "c").getPrimitive().getIndexedTriangleArray());
		Vector3d scope = new Vector3d(), center = new Vector3d(), movedScope = new Vector3d();
		mesh.getScopeAndCenter(scope, center);
		// The cylinder is 2 high along y, so the box is too.
		assertEquals(2.0, scope.y, 1e-6);
		Transform3D t = new Transform3D();
		t.setTranslation(new Vector3f(1f, 2f, 3f));
		mesh.transform(t);
		Vector3d moved = new Vector3d(center);
		moved.add(new Vector3d(1, 2, 3));
		mesh.getScopeAndCenter(movedScope, center);
		// A translation moves the centre by (1, 2, 3) and keeps the size.
		assertTrue(movedScope.epsilonEquals(scope, 1e-5));
		assertTrue(center.epsilonEquals(moved, 1e-5));

		// An empty mesh leaves both as they are.
		Vector3d before = new Vector3d(center);
		new Java3DJCarveMesh().getScopeAndCenter(scope, center);
		assertEquals(before, center);
	}

	@Test
	public void testPolygonsAreTriangulated()
	{
		// An L-shaped hexagon (not convex), a square and a triangle, in the plane z = 0, wound
		// counter-clockwise around +z.
		float coords[] = {0, 0, 0, 2, 0, 0, 2, 1, 0, 1, 1, 0, 1, 2, 0, 0, 2, 0,
				3, 0, 0, 4, 0, 0, 4, 1, 0, 3, 1, 0};
		// 6 + 4 + 3 = 13 indices, one run per face in the order of faceSizes.
		int idx[] = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 6, 8, 9};
		Java3DJCarveMesh mesh = new Java3DJCarveMesh();
		mesh.coordData(Pointer.pointerToFloats(coords));
		mesh.coordIndices(Pointer.pointerToInts(idx));
		// -1 means the faces vary in size, their sizes read from faceSizes.
		mesh.vPerFace(-1);
		mesh.faceSizes(Pointer.pointerToInts(6, 4, 3));
		mesh.numCoords(10);
		mesh.numFaces(3);
		// Mappings take two ints per vertex and per face: 10 vertices give 20, 3 faces give 6.
		mesh.origVertMapping(Pointer.pointerToInts(new int[20]));
		mesh.origFaceMapping(Pointer.pointerToInts(new int[6]));

		IndexedGeometryArray tris = mesh.getIndexedGeometryArray();
		int triIdx[] = Java3DGeometryUtils.getIndices("coordinates", tris);
		// An n-sided polygon splits into n − 2 triangles: 4 + 2 + 1 = 7, each of three indices.
		assertEquals((4 + 2 + 1) * 3, triIdx.length);
		float area = 0;
		for (int t = 0; t < triIdx.length; t += 3) {
			Vector3f e1 = new Vector3f(), e2 = new Vector3f(), n = new Vector3f();
			Point3f p0 = corner(coords, triIdx[t]);
			e1.sub(corner(coords, triIdx[t + 1]), p0);
			e2.sub(corner(coords, triIdx[t + 2]), p0);
			n.cross(e1, e2);
			// A positive z of the cross product means counter-clockwise around +z, the way the
			// input was wound.
			assertTrue("triangle " + t / 3 + " keeps the winding", n.z > 0);
			area += n.z / 2;
		}
		// The L is a 2 by 2 square less a unit square, 3; then 1 for the square and 0.5 for the
		// triangle.
		assertEquals(3 + 1 + 0.5f, area, 1e-5);
	}

	static Point3f corner(float coords[], int i)
	{
		return new Point3f(coords[i * 3], coords[i * 3 + 1], coords[i * 3 + 2]);
	}

	@Test
	public void testSharedEdgeModels()
	{
		Java3DJCarveMesh mesh = withSharedEdges(new Java3DJCarveMesh());
		IndexedLineArray lines = (IndexedLineArray) mesh.constructSharedEdgeModel(new Color3f(1, 0, 0)).getGeometry();
		float pts[] = Java3DGeometryUtils.getFloatData("coordinates", lines);
		// Two edges give four line indices; point 3 is the second edge's far end.
		assertEquals(4, lines.getIndexCount());
		assertEquals(new Point3f(1, 1, 0), corner(pts, 3));
		// Four children for the four endpoints, the repeated (1,0,0) counted twice.
		assertEquals(4, mesh.constructEdgePointModel(new Color3f(1, 0, 0), 0.01f).numChildren());

		// With no shared edges, both models are null.
		mesh.numSharedEdges(0);
		assertNull(mesh.constructSharedEdgeModel(new Color3f(1, 0, 0)));
		assertNull(mesh.constructEdgePointModel(new Color3f(1, 0, 0), 0.01f));
	}

	@Test
	public void testShowResultAddsTheDataSets()
	{
		final List<String> shown = new ArrayList<String>();
		// Records each data set's id in the order showResult adds them.
		RenderFrame frame = new RenderFrame() {
			@Override
			public void addDataSet(String id, String name, String description, BranchGroup dataSet)
			{
				shown.add(id);
				super.addDataSet(id, name, description, dataSet);
			}
		};
		try {
			Java3DJCarveMesh mesh = withSharedEdges(new Java3DJCarveMesh());
			mesh.setGeometry(new SphereGroup(1.0, "s").getPrimitive().getIndexedTriangleArray());
			mesh.showResult(frame);
			assertEquals(List.of("meshResult", "edges", "points"), shown);
		} finally {
			// Disposes the window even when an assertion fails.
			frame.dispose();
		}
	}
}
