/*
 * Tests testConnectivity2 and findUnmatchedEdges on closed cubes, an empty mesh, a missing
 * triangle, a reversed triangle and faces of mixed size. Open edges are compared as sets of
 * strings, gathered in sorted order by names.
 */
package zaltania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Set;
import java.util.TreeSet;

import org.bridj.Pointer;
import org.junit.Test;

public class ZaltaNiaMeshDataTest {

	static Set<String> names(Set<ZaltaNiaMeshData.Edge> edges)
	{
		Set<String> names = new TreeSet<String>();
		for (ZaltaNiaMeshData.Edge e : edges)
			names.add(e.toString());
		return names;
	}

	@Test
	public void testCubesAreClosed()
	{
		assertTrue(ZaltaNiaMeshData.createCube2().testConnectivity2().isEmpty());
		assertTrue(ZaltaNiaMeshData.createCube().testConnectivity2().isEmpty());
		assertEquals(12, ZaltaNiaMeshData.createCube2().numFaces());
		assertEquals(6, ZaltaNiaMeshData.createCube().numFaces());
		// An empty mesh gives null, not an empty set.
		assertNull(new ZaltaNiaMeshData().testConnectivity2());
	}

	@Test
	public void testDroppedTriangleLeavesItsEdgesOpen()
	{
		ZaltaNiaMeshData cube = ZaltaNiaMeshData.createCube2();
		cube.numFaces(11); // the last triangle, {1, 7, 3}, is gone
		// Each edge of the missing triangle now has only one face.
		assertEquals(Set.of("{1,7}", "{3,7}", "{1,3}"), names(cube.testConnectivity2()));
	}

	@Test
	public void testFlippedTriangleConflictsAndMaxErrStopsEarly()
	{
		ZaltaNiaMeshData cube = ZaltaNiaMeshData.createCube2();
		int idx[] = cube.coordIndices().getInts(36);
		idx[1] = 4; // first triangle {0, 6, 4} becomes {0, 4, 6}
		idx[2] = 6;
		cube.coordIndices(Pointer.pointerToInts(idx));
		// Reversed, the triangle runs each of its edges the same way as its neighbour does, so all
		// three edges conflict.
		assertEquals(Set.of("{0,4}", "{4,6}", "{0,6}"), names(cube.testConnectivity2()));
		// A limit of 1 stops after the first error found.
		assertEquals(1, cube.testConnectivity2(1).size());
	}

	@Test
	public void testFacesOfDifferentSizes()
	{
		// A square pyramid: the base is a quad, the sides triangles; then one side left out.
		int idx[] = {0, 3, 2, 1, 0, 1, 4, 1, 2, 4, 2, 3, 4, 3, 0, 4};
		int sizes[] = {4, 3, 3, 3, 3};
		ZaltaNiaMeshData pyramid = new ZaltaNiaMeshData();
		// With 5 faces every edge pairs up; with 4, the side {3, 0, 4} is left out and its three
		// edges are open.
		assertTrue(pyramid.findUnmatchedEdges(idx, 5, -1, sizes).isEmpty());
		assertEquals(Set.of("{0,3}", "{0,4}", "{3,4}"), names(pyramid.findUnmatchedEdges(idx, 4, -1, sizes)));
	}
}
